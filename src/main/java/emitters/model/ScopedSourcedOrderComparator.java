/*
 * Orders entities by the source position Platform.getSourcePos gives them within one scope: by
 * file name, then line, then column. Entities with no position sort first, and two such entities
 * compare as equal.
 */
package emitters.model;

import emitters.backend.Platform;

import java.util.Comparator;

public class ScopedSourcedOrderComparator implements Comparator<Entity> {
   final VmodlObject _scope;

   public ScopedSourcedOrderComparator(VmodlObject scope) {
      _scope = scope;
   }

   @Override
   public int compare(Entity lhs, Entity rhs) {
      if (lhs.equals(rhs)) return 0;
      SourcePos p1 = Platform.getSourcePos(_scope, lhs);
      SourcePos p2 = Platform.getSourcePos(_scope, rhs);
      if (p1 == null) {
         return p2 == null ? 0 : -1;
      }
      if (p2 == null) return 1;
      int order = p1.fileName.compareTo(p2.fileName);
      if (0 == order) {
         order = p1.line - p2.line;
         if (0 == order) {
            order = p1.column - p2.column;
            if (0 == order) {
               // At the same file, line and column, identity hash codes break the tie, so distinct
               // entities at one position usually do not compare as equal.
               order = System.identityHashCode(lhs) - System.identityHashCode(rhs);
            }
         }
      }
      return order;
   }
}

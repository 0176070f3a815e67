package emitters.model;

import emitters.backend.Platform;

import java.util.Comparator;

public class ObjectSourceOrderComparator implements Comparator<VmodlObject> {
   @Override
   public int compare(final VmodlObject lhs, final VmodlObject rhs) {
      // Equal objects compare as 0 before any position is read.
      if (lhs.equals(rhs)) {
         return 0;
      }

      final SourcePos p1 = Platform.getSourcePos(lhs);
      final SourcePos p2 = Platform.getSourcePos(rhs);
      if (p1 == null) {
         return p2 == null ? 0 : -1;
      } else if (p2 == null) {
         return 1;
      }

      int order = p1.absoluteName.compareTo(p2.absoluteName);
      if (order == 0) {
         order = p1.line - p2.line;
         if (order == 0) {
            order = p1.column - p2.column;
            if (order == 0) {
               // Same source position: fall back to object identity.
               order = Integer.compare(System.identityHashCode(lhs), System.identityHashCode(rhs));
            }
         }
      }
      return order;
   }

   public static final ObjectSourceOrderComparator objectSourceOrderComparator =
      new ObjectSourceOrderComparator();
}

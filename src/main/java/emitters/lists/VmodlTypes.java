/*
 * Hash set of type-name strings, pre-sized from the given array and filled by extend; a repeated
 * name is stored once.
 */
package emitters.lists;

import java.util.HashSet;

public class VmodlTypes extends HashSet<String> {

   public VmodlTypes(String list[])
   {
      super(list.length);
      extend(list);
   }

   public void extend(String[] list)
   {
      for (String type : list) {
         add(type);
      }
   }

   private static final long serialVersionUID = 1L;
}

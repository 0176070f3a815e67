/*
 * Hash set of model objects built from type names: each name is looked up in ObjectRegistry and
 * the result is added. extend can add more names after construction.
 */
package emitters.lists;

import emitters.ObjectRegistry;
import emitters.model.VmodlObject;

import java.util.HashSet;

/**
 * A set of VMODL objects
 */
public class ObjectSet extends HashSet<VmodlObject> {

   public ObjectSet(String list[])
   {
      // The array length is only a starting capacity hint for the set.
      super(list.length);
      extend(list);
   }

   public void extend(String[] list)
   {
      for (String objectName : list) {
         // An object equal to one already present is not added again, so repeated names add
         // nothing.
         add(ObjectRegistry.getObject(objectName));
      }
   }

   private static final long serialVersionUID = 1L;
}

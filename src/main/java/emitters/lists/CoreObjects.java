/*
 * Set of model objects made by resolving each of CoreTypes' names through the object registry.
 */
package emitters.lists;

public class CoreObjects extends ObjectSet {
   public CoreObjects()
   {
      super(CoreTypes.list);
   }

   private static final long serialVersionUID = 1L;
};

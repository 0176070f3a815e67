/*
 * Fixed string set of the four base class names taken from Utils, filled from the static array
 * below on each construction.
 */
package emitters.lists;

import emitters.Utils;

public class BuiltIns extends VmodlTypes {
   public BuiltIns()
   {
      super(list);
   }

   private final static String list[] = {
      Utils.DataObjectClassName,
      Utils.ManagedObjectClassName,
      Utils.MethodFaultClassName,
      Utils.RuntimeFaultClassName
   };

   private static final long serialVersionUID = 1L;
};

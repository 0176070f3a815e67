/*
 * String set of seven core type names; the public array is also reused by CoreObjects to build its
 * object set.
 */
package emitters.lists;

public class CoreTypes extends VmodlTypes {
   public CoreTypes()
   {
      super(list);
   }

   public final static String list[] = {
      "vmodl.Any",
      "vmodl.Binary",
      "vmodl.DateTime",
      "vmodl.MethodName",
      "vmodl.PropertyPath",
      "vmodl.TypeName",
      "vmodl.URI"
   };

   private static final long serialVersionUID = 1L;
};

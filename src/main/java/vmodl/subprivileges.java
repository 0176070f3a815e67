package vmodl;

/**
 * The privileges that a method requires on subclasses of its managed object.
 */
public @interface subprivileges {
   /**
    * No default, so every use must write its list, even an empty one.
    */
   subprivilege[] value();
}

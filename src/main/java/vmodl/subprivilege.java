package vmodl;

/**
 * The privilege that a method requires on one subclass.
 */
public @interface subprivilege {
   String className();
   String privilegeId();
}

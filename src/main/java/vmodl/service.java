package vmodl;

/**
 * The service, and its wire namespace, that the versions of a package or type belong to.
 */
public @interface service {
   String name();
   String namespace();
}

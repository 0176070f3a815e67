package vmodl;

/**
 * Marks an interface as a managed object type.
 */
public @interface managed {
}

package vmodl;

/**
 * Marks an array as a set.
 */
public @interface set {
}

package vmodl;

/**
 * Marks an array as an ordered list.
 */
public @interface list {
}

package vmodl;

/**
 * Marks a class as a data object type.
 */
public @interface data {
}

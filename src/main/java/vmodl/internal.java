package vmodl;

/**
 * Marks a declaration as internal.
 */
public @interface internal {
}

package vmodl;

/**
 * Marks a declaration as undocumented.
 */
public @interface undocumented {
}

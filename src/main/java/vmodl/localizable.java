package vmodl;

/**
 * Marks a value that is localizable.
 */
public @interface localizable {
}

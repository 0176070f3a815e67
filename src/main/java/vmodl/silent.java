package vmodl;

/**
 * Marks a field, parameter or return value that is not logged.
 */
public @interface silent {
}

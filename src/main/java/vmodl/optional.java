package vmodl;

/**
 * Marks a field, parameter or return value as optional.
 */
public @interface optional {
}

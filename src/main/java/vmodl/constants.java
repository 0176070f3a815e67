package vmodl;

/**
 * Marks an enum that holds constants and may not be referenced as a type.
 */
public @interface constants {
}

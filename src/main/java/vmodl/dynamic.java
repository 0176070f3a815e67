package vmodl;

/**
 * Marks a data object type that carries dynamic properties.
 */
public @interface dynamic {
}

package vmodl;

/**
 * Marks an array as a map.
 */
public @interface map {
}

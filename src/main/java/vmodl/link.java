package vmodl;

/**
 * Marks a field as a link to a linkable data object.
 */
public @interface link {
}

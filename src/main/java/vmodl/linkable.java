package vmodl;

/**
 * Marks a field whose data objects can be linked to by their key.
 */
public @interface linkable {
}

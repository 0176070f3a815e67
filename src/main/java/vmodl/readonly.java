package vmodl;

/**
 * Marks a managed object method as a read-only property.
 */
public @interface readonly {
}

package vmodl;

/**
 * The feature that a declaration belongs to.
 */
public @interface feature {
   String value();
}

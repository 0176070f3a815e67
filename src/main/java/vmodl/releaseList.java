package vmodl;

/**
 * The releases of a product class, oldest first.
 */
public @interface releaseList {
   String[] value();
}

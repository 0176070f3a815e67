package vmodl;

/**
 * The release of its namespace in which a declaration appeared.
 */
public @interface released {
   String value();
}

package vmodl;

/**
 * The features of a product class.
 */
public @interface featureList {
   featureSpec[] value();
}

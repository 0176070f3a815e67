package vmodl;

/**
 * A feature of a product and the features it depends on.
 */
public @interface featureSpec {
   String name();
   /**
    * Defaults to none, as the example's "grooming" feature has.
    */
   String[] dependencies() default {};
}

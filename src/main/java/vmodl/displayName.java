package vmodl;

/**
 * The display name of a class-based version.
 */
public @interface displayName {
   /**
    * No default, so every class-based version using this must give its display name.
    */
   String value();
}

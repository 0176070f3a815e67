package vmodl;

/**
 * The breaking changes of a meta-version namespace.
 */
public @interface breakingChangesList {
   /**
    * No default, so every use must list its breaking changes, even as an empty array.
    */
   breakingChanges[] value();
}

package vmodl;

/**
 * The wire id of a class-based version.
 */
public @interface versionId {
   String value();
}

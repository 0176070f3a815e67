package vmodl;

/**
 * The base types that a type takes in later versions.
 */
public @interface versionedSupertypes {
   versionedSupertype[] value();
}

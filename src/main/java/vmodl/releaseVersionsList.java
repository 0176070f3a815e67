package vmodl;

/**
 * The releases of a namespace, newest first.
 */
public @interface releaseVersionsList {
   releaseVersions[] value();
}

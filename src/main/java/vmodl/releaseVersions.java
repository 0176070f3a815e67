package vmodl;

/**
 * A release of a namespace and its LTS version.
 */
public @interface releaseVersions {
   String id();
   String ltsVersion();
}

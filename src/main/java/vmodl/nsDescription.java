package vmodl;

/**
 * Describes a VMODL namespace on its package: its product, releases and versions.
 */
public @interface nsDescription {
   Class<?> product();
   releaseVersionsList releases();
   /**
    * Defaults to none, so a namespace may describe its product and releases only.
    */
   versionDef[] versions() default {};
   boolean useLegacyVersions() default false;
}

package vmodl;

/**
 * Defines a version, inside @nsDescription or on a version @interface.
 * Empty strings leave the wire namespace, wire id and display name unset.
 */
public @interface versionDef {
   enum Kind {
      LTS,
      FEATURE
   }

   String id();
   Kind kind() default Kind.LTS;
   String wsdlName() default "";
   String versionId() default "";
   String displayName() default "";
   String[] compatible() default {};
   supportsManagedObjectsOf supportedMO() default @supportsManagedObjectsOf({});
}

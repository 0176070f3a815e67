package vmodl;

/**
 * Version settings of a namespace; an empty string leaves a setting unset.
 */
public @interface nsConfig {
   String oldestSupportedRelease() default "";
   String oldestSupported() default "";
   String legacyRelease() default "";
   String legacyVersion() default "";
   String onUnspecifiedRelease() default "";
   String onUnspecifiedVersion() default "";
}

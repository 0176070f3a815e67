package vmodl;

/**
 * Gives a namespace the dev, disabled and feature versions of its product,
 * with the namespaces whose meta-versions it is compatible with.
 */
public @interface metaVersion {
   String[] compatible() default {};
}

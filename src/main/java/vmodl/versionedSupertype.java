package vmodl;

import java.lang.annotation.Annotation;

/**
 * The base type of a type from a version, or a release of its namespace, on.
 */
public @interface versionedSupertype {
   Class<? extends Annotation> version() default Annotation.class;
   String release() default "";
   Class<?> baseClass();
}

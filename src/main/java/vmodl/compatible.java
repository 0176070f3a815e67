package vmodl;

import java.lang.annotation.Annotation;

/**
 * The parent versions of a class-based version.
 */
public @interface compatible {
   /**
    * Each parent is itself a version annotation type; with no default, every use must name them.
    */
   Class<? extends Annotation>[] value();
}

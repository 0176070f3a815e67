package vmodl;

import java.lang.annotation.Annotation;

/**
 * The version before which a declaration is internal.
 */
public @interface internalBefore {
   /**
    * Defaults to Annotation.class, because an annotation element cannot default to null.
    */
   Class<? extends Annotation> value() default Annotation.class;
}

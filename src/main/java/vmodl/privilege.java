package vmodl;

/**
 * The privilege required by a method, property or parameter.
 */
public @interface privilege {
   String value();
}

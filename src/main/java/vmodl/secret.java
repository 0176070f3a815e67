package vmodl;

/**
 * Marks a String whose value is secret.
 */
public @interface secret {
}

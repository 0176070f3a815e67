package vmodl;

/**
 * Gives a declaration the disabled version of its namespace.
 */
public @interface legacy {
}

package vmodl;

/**
 * Marks a managed object type whose instances belong to a session.
 */
public @interface sessionSpecific {
}

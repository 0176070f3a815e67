package vmodl;

/**
 * Marks a method whose request has several bodies.
 */
public @interface multibody {
}

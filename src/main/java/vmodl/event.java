package vmodl;

/**
 * The event types that a method raises.
 */
public @interface event {
   Class<?>[] value();
}

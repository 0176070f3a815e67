package vmodl.version;

/**
 * The oldest VMODL version, which every version without parents extends.
 */
public @interface version0 {
}

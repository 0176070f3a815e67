package vmodl;

/**
 * VMODL core type: The path of a property.
 */
public class PropertyPath {
}

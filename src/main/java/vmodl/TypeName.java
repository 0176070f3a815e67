package vmodl;

/**
 * VMODL core type: The name of a type.
 */
public class TypeName {
}

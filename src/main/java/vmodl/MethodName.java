package vmodl;

/**
 * VMODL core type: The name of a method.
 */
public class MethodName {
}

package vmodl;

/**
 * VMODL core type: Any VMODL value.
 */
public class Any {
}

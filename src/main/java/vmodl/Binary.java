package vmodl;

/**
 * VMODL core type: Binary data.
 */
public class Binary {
}

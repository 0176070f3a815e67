package vmodl;

/**
 * VMODL core type: A URI.
 */
public class URI {
}

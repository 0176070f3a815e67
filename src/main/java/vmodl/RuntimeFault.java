package vmodl;

/**
 * The base of faults that any method may throw.
 */
public class RuntimeFault extends MethodFault {
}

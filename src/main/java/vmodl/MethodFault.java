package vmodl;

/**
 * The base of all faults that a method throws.
 */
public class MethodFault extends DynamicData {
   @optional LocalizedMethodFault faultCause;
}

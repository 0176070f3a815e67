package vmodl;

/**
 * An array of values of any type.
 */
public class DynamicArray extends DataObject {
   @optional Any[] val;
}

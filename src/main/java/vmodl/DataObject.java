package vmodl;

/**
 * The base of all data object types.
 */
public class DataObject {
}

package vmodl;

/**
 * The base of data object types that can carry dynamic properties.
 */
public class DynamicData extends DataObject {
   @optional @skip(skip.reason.dynamic) DynamicProperty[] dynamicProperty;
}

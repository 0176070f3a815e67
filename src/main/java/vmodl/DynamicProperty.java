package vmodl;

/**
 * A property added to a data object at run time.
 */
public class DynamicProperty extends DataObject {
   PropertyPath name;
   Any val;
}

package vmodl;

/**
 * A reference to a managed object.
 */
public class ManagedObjectReference extends DataObject {
}

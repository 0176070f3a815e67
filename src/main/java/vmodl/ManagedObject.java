package vmodl;

/**
 * The base of all managed object types.
 */
public interface ManagedObject {
}

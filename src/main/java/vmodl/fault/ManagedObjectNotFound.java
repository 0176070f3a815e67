package vmodl.fault;

import vmodl.ManagedObject;
import vmodl.RuntimeFault;

/**
 * Thrown when a managed object that a call refers to does not exist.
 */
public class ManagedObjectNotFound extends RuntimeFault {
   ManagedObject obj;
}

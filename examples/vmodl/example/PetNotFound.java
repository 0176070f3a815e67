package example;

import vmodl.MethodFault;

/**
 * Thrown when no pet has the given name.
 */
public class PetNotFound extends MethodFault {
   String name;
}

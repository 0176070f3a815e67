package example;

import vmodl.optional;

/**
 * Someone who owns pets.
 */
public class Owner {
   String name;
   @optional Pet[] pets;
}

package example;

import vmodl.optional;

/**
 * A pet of the shop.
 */
public class Pet {
   /**
    * Its name, unique in the shop.
    */
   String name;
   Species species;
   @optional String[] tags;
   @optional Owner owner;
}

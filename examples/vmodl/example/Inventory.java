package example;

import vmodl.feature;
import vmodl.internal;
import vmodl.optional;
import vmodl.privilege;
import vmodl.readonly;
import vmodl.released;
import vmodl.task;

/**
 * The pets of the shop.
 */
public interface Inventory {
   /**
    * The pets in the shop.
    */
   @readonly @optional @privilege("System.View")
   Pet[] pets();

   /**
    * Finds a pet by its name.
    *
    * @param name the pet's name
    * @return the pet
    * @throws PetNotFound if no pet has that name
    */
   @privilege("Shop.Browse")
   Pet find(String name) throws PetNotFound;

   /**
    * Adds a pet to the shop.
    *
    * @param pet the new pet
    * @param note a note on where it comes from
    */
   @privilege("Shop.Manage")
   void add(Pet pet, @optional String note);

   /**
    * Sells a pet to an owner; runs as a task.
    *
    * @param name the pet's name
    * @param buyer its new owner
    */
   @task @privilege("Shop.Manage")
   void sell(String name, Owner buyer) throws PetNotFound;

   /**
    * Reserves a pet for an owner.
    */
   @released("2.0") @privilege("Shop.Browse")
   void reserve(String name, Owner owner) throws PetNotFound;

   /**
    * Grooms a pet.
    */
   @feature("grooming") @privilege("Shop.Manage")
   void groom(String name);

   /**
    * Checks the inventory against the shop's books.
    */
   @internal @privilege("dynamic")
   void audit();
}

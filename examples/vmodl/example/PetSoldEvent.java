package example;

/**
 * Recorded when a pet is sold.
 */
public class PetSoldEvent extends ShopEvent {
   Owner buyer;
}

package example;

/**
 * The base of the events that the shop records.
 */
public class ShopEvent {
   String petName;
}

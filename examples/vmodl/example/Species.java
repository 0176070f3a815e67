package example;

/**
 * The kinds of pets the shop keeps.
 */
public enum Species {
   cat,
   dog,
   parrot
}

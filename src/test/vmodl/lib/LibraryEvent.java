package lib;

/**
 * Something that happened in the library.
 */
public class LibraryEvent {
   /**
    * This is the event's only field, and it carries no annotations of its own.
    */
   String title;
}

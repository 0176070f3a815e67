package valromex;

/*
Extracts data from javadoc comments into type, property and method comment objects.
*/
public interface JavadocProcessor {
   void processTypeComment(String comment, TypeComment typeComment);
   void processPropertyComment(String comment, PropertyComment property);
   void processMethodComment(String comment, MethodComment method);

   /**
    * Mutable holder with Object's identity equality, so removing a pair from a collection needs
    * the same instance.
    */
   public static class Pair<First,Second> {
      public First first;
      public Second second;
   }
}

package vmodl;

/**
 * Leaves a field out of the model, for the reason given.
 */
public @interface skip {
   enum reason {
      dynamic
   }

   reason value();
}

/*
 * Holds a feature id, its Maturity level and its parent features; the fields are final and public,
 * and the parents list is stored exactly as passed.
 */
package emitters.model;

import java.util.List;

public class Feature {

   public final String id;

   public final Maturity maturity;

   public final List<Feature> parents;

   public Feature(String id, Maturity maturity, List<Feature> parents) {
      this.id = id;
      this.maturity = maturity;
      this.parents = parents;
   }
}

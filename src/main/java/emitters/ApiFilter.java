/*
 * Decides, per model Version, whether emitters should produce code for an API: subclasses supply
 * the version test, and entities are judged by their version. The three static getters each create
 * one filter on first call and return that same instance afterwards, cached in the static fields
 * at the bottom.
 */
package emitters;

import emitters.model.Entity;
import emitters.model.Version;

/**
 * ApiFilter is a class that presents an API to emitters, essentially limiting or filtering the APIs we want to
 * emit code for.
 */
public abstract class ApiFilter {
   public abstract boolean shouldEmit(Version v);

   /**
    * An entity check delegates to the abstract version test, so a subclass only has to implement
    * that one method.
    */
   public boolean shouldEmit(Entity entity) {
      return shouldEmit(entity.getVersion());
   }

   public static ApiFilter getReleasedAPIsFilter() {
      if (_releasedAPIsFilter == null) {
         _releasedAPIsFilter = new ReleasedAPIsFilter();
      }
      return _releasedAPIsFilter;
   }

   public static ApiFilter getPreviousReleaseAPIsFilter() {
      if (_previousReleaseAPIsFilter  == null) {
         _previousReleaseAPIsFilter = new PreviousReleaseAPIsFilter();
      }
      return _previousReleaseAPIsFilter;
   }

   public static ApiFilter getStableAPIsFilter() {
      if (_stableAPIsFilter  == null) {
         _stableAPIsFilter = new StableAPIsFilter();
      }
      return _stableAPIsFilter;
   }

   private static ReleasedAPIsFilter         _releasedAPIsFilter         = null;
   private static PreviousReleaseAPIsFilter  _previousReleaseAPIsFilter  = null;
   private static StableAPIsFilter           _stableAPIsFilter           = null;
}

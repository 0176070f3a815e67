package emitters;

import emitters.model.Version;

/**
 * Filter that accepts only released (LTS) APIs
 */
class ReleasedAPIsFilter extends ApiFilter {

   @Override
   public boolean shouldEmit(Version version) {
      // Accepts the LTS kind alone, unlike StableAPIsFilter, which accepts every kind ordered
      // before DEV.
      final Version.Kind kind = version.getKind();
      return (kind == Version.Kind.LTS);
   }
}

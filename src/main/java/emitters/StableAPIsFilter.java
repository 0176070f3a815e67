package emitters;

import emitters.model.Version;

/**
 * Filter that accepts only stable APIs (kinds ordered before DEV)
 */
class StableAPIsFilter extends ApiFilter {

   @Override
   public boolean shouldEmit(Version version) {
      // Depends on Version.Kind declaration order; moving a constant across DEV changes what
      // counts as stable.
      final Version.Kind kind = version.getKind();
      // compare against the ordinal of the DEV value
      // since that's the first NON-stable value
      return (kind.ordinal() < Version.Kind.DEV.ordinal());
    }
}

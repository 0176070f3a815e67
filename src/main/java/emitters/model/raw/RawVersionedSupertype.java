/*
 * Builds a version-to-base-class map for an element whose supertype changes across releases.
 * updateExtendVersion resolves the element's version from either a version tag or a namespace
 * release, then records its base class under that version in the map the caller supplies.
 */
package emitters.model.raw;

import emitters.Versions;
import emitters.core.SyntaxException;
import emitters.model.Version;

import java.util.Map;

public abstract class RawVersionedSupertype extends RawElement {
   public Version updateExtendVersion(Map<Version, String> extendMap) {
      String          versionTag = getVersionTag();
      ReleaseInNamespace relAndNs    = getReleaseInNamespace();
      String          superClass = getBaseClass();
      // A version tag and a namespace release on the same element are rejected together.
      if (versionTag != null && relAndNs != null) {
         throw SyntaxException.at(getSourcePos(), "Mixed release-related annotations");
      }
      Version version = (relAndNs != null) ? relAndNs.getVersion() : Versions.getVersion(versionTag);
      // An existing entry for the version is kept (first one wins). A null return tells the caller
      // this was a duplicate, and the loop should continue.
      if (extendMap.containsKey(version)) {
         return null; // duplicate annotation, continue
      }
      extendMap.put(version,superClass);
      return version;
   }

   protected abstract String getVersionTag();
   protected abstract ReleaseInNamespace getReleaseInNamespace();
   protected abstract String getBaseClass();
}

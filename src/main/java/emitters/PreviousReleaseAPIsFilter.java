package emitters;

import emitters.model.MetaVersion;
import emitters.model.Version;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * PreviousReleaseAPIsFilter is a class that presents API and emitters
 * the APIs that were released previously in a specific namespace.
 */
class PreviousReleaseAPIsFilter extends ApiFilter {
   /**
    * Keyed by service name, so a later meta version of the same service replaces the set of an
    * earlier one.
    */
   PreviousReleaseAPIsFilter() {
      for(MetaVersion metaVersion : Versions.getMetaVersions()) {
         String serviceName = metaVersion.getService().name();
         // Assumes every meta version has at least one release version; get(0) throws otherwise.
         Version ltsVersion = metaVersion.getReleaseVersions().get(0).ltsVersion();
         Set<Version> prevReleased = new HashSet<Version>(ltsVersion.getAllParents());

         _releasedVersions.put(serviceName, prevReleased);
      }
   }
   @Override
   public boolean shouldEmit(Version version) {
      String serviceName = version.getService().name();
      Set<Version> prevReleased = _releasedVersions.get(serviceName);
      if(prevReleased != null) {
         return prevReleased.contains(version);
      } else {
         // No release record for this service: only the LTS version is expected here
         Version.Kind kind = version.getKind();
         // The assertion runs only with -ea. Without it, any version of an unrecorded service is
         // emitted.
         assert(kind == Version.Kind.LTS);
         return true;
      }
   }

   private Map<String, Set<Version>> _releasedVersions = new HashMap<String, Set<Version>>();
}

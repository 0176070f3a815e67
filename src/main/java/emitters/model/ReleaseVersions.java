/*
 * Pairs a release id with the LTS version found by name at construction; an unknown name throws,
 * so ltsVersion() never returns null.
 */
package emitters.model;

import emitters.Versions;

public class ReleaseVersions {
   public ReleaseVersions(String id, String ltsVerName) {
      _id = id;
      _ltsVersion = Versions.getVersion(ltsVerName);
      if (_ltsVersion == null) {
         throw new RuntimeException("Release '" + _id + "': unknown version " + ltsVerName);
      }
   }

   public String id() {
      return _id;
   }

   public Version ltsVersion() {
      return _ltsVersion;
   }

   private final String _id;
   private final Version _ltsVersion;
}

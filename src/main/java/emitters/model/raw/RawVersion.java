/*
 * Works out the Version an element belongs to from its release annotations: an explicit version
 * tag, a release named in a namespace, a feature, or a legacy flag. getVersion reads all four from
 * the subclass's abstract getters and rejects inconsistent mixes with a SyntaxException at the
 * element's source position. A tag or release resolves directly, while a feature or the legacy
 * flag is resolved through the meta version of the element's context. processAnnotation sorts
 * annotation names and keeps at most one version annotation in _versionTag.
 */
package emitters.model.raw;

import emitters.Versions;
import emitters.core.SyntaxException;
import emitters.model.Maturity;
import emitters.model.MetaVersion;
import emitters.model.Version;

import vmodl.feature;

public abstract class RawVersion extends RawElement {
   /**
    * Version annotation name kept by processAnnotation; null until one is seen, and a second one
    * throws.
    */
   protected String _versionTag;

   public Version getVersion() {
      String          versionTag  = getVersionTag();
      ReleaseInNamespace relAndNs = getReleaseInNamespace();
      feature         feature     = getFeature();
      boolean         isLegacy    = isLegacy();

      // Past this if/else only four cases remain: no annotation at all (returns null), feature
      // only, legacy only, or both. The else-if branch always returns or throws, and the final
      // else always throws.
      if (versionTag == null && relAndNs == null) {
         if (feature == null && !isLegacy) {
            return null;  // No annotation
         }
      } else if (feature == null && !isLegacy) {
         // Setting both a version tag and a release is rejected; setting exactly one returns its
         // version.
         if (relAndNs != null && versionTag != null) {
            throw SyntaxException.at(getSourcePos(), "Mixed @versionX and @released tags");
         }
         return (relAndNs != null) ? relAndNs.getVersion() : Versions.getVersion(versionTag);
      } else {
         throw SyntaxException.at(getSourcePos(), "Mixed release-related annotations");
      }

      // With neither tag nor release present, setting both a feature and the legacy flag is an
      // error.
      if (feature != null && isLegacy) {
         throw SyntaxException.at(getSourcePos(), "Tagged with multiple dev versions");
      }

      String context = getContext();
      MetaVersion metaVersion = Versions.getMetaVersion(context);
      if (metaVersion == null) {
         throw SyntaxException.at(getSourcePos(), "No meta version for %s", context);
      }

      // Legacy elements take the meta version's disabled version without any feature lookup.
      if (isLegacy) {
         return metaVersion.getDisabledVersion();
      }

      String featureName = feature.value();
      Maturity featureMaturity = metaVersion.getFeatureMaturity(featureName);
      if (featureMaturity == null) {
         throw SyntaxException.at(getSourcePos(), "Unknown feature: %s", featureName);
      }

      // Only LTS and DEV maturities map to a version. Any other maturity throws a plain
      // RuntimeException rather than a SyntaxException with a source position.
      switch (featureMaturity) {
         case LTS:
         case DEV:
            return metaVersion.getFeatureVersion(featureName, featureMaturity);
         default:
            throw new RuntimeException("Unsupported maturity level: " + featureMaturity);
      }
   }

   protected abstract String getVersionTag();
   protected abstract ReleaseInNamespace getReleaseInNamespace();
   protected abstract feature getFeature();
   protected abstract boolean isLegacy();

   protected abstract String getContext();

   /**
    * Names that start with "vmodl." and contain no further dot are skipped, and so is any "java."
    * name; every other name counts as a version annotation. Since "vmodl." is six characters,
    * indexOf('.', 6) searches only after its dot. For example, "vmodl.deprecated" finds none and
    * is skipped. "vmodl.version.version1" finds one at index 13, so it is recorded.
    */
   protected void processAnnotation(String anno) {
      boolean updateVersion = false;
      if (anno.startsWith("vmodl.")) {
         // Dots ('.') inside anno? fooVersion.versionX will match schema,
         // name, but not version annotation.
         updateVersion = anno.indexOf('.', 6) == -1;
      }
      updateVersion = updateVersion || anno.startsWith("java.");

      if (updateVersion) {
         // OK
      } else if (anno.equals("vmodl.version.version0")) {
         // version0 is never accepted as a written annotation, even when it would be the only one.
         throw SyntaxException.at(getSourcePos(), "%s can only be implicit", "vmodl.version.version0");
      } else if (_versionTag != null) {
         // At most one version annotation per element; the error names the stored tag and the new
         // one.
         throw SyntaxException.at(getSourcePos(), "Multiple version annotations: %s and %s", _versionTag, anno);
      } else {
         _versionTag = anno;
      }
   }
}

/*
 * Builds, for one namespace, the synthetic versions that sit above its release versions: a dev
 * version that inherits the latest LTS version and each LTS feature version of the product, and a
 * disabled version that inherits the dev version and each dev feature version. The constructor
 * records namespace data and breaking-change counts. init then creates these versions, and it must
 * run before addMetaParent, which links a child namespace's dev, disabled and matching feature
 * versions under this one's. getFeatureVersion(String, Maturity) finds feature versions by
 * prefixed name through Versions and marks them used. pruneUnusedFeatures then drops the feature
 * versions that were never marked.
 */
package emitters.model;

import emitters.Versions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vmodl.breakingChanges;
import vmodl.breakingChangesList;
import vmodl.nsConfig;
import vmodl.service;

public class MetaVersion {
   public MetaVersion(service service,
                      Namespace ns,
                      nsConfig nsConfig,
                      breakingChangesList breakingChangesList) {
      _service = service;
      _namespace = ns;
      _nsConfig = nsConfig;
      _product = ns.getProduct();
      _versionsPrefix = ns.getName() + ".version.";  // e.g. vim.version.
      // Breaking changes are optional; a null list leaves the branch map empty.
      if (breakingChangesList != null) {
         setBreakingChanges(breakingChangesList);
      }
   }

   /**
    * Creates the synthetic dev, disabled and feature versions of this
    * meta-version on top of the given latest LTS version.
    */
   public void init(final Version latestVersion) {
      // init is meant to run once; with assertions enabled, a second call fails here because the
      // first call already filled _syntheticVersions.
      assert _syntheticVersions.size() == 0;   // For debugging only

      _wireNs = latestVersion.getWireNs();
      // The list follows the namespace's declaration order, so index 0 used below is the first
      // release listed.
      _releaseVersions = _namespace.getReleaseVersionsList();

      _devVersion = new Version(this, "unstable", Version.Kind.DEV);
      _disabledVersion = new Version(this, "disabled", Version.Kind.DISABLED);
      _latestLtsVersion = latestVersion;

      // Runs after _latestLtsVersion is assigned, so its fallback only takes effect when init
      // received null.
      setupProductProposedParents();

      // Dev inherits the latest LTS version directly; feature versions become further parents
      // below.
      _devVersion.addDirectParent(_latestLtsVersion);

      // Parentless feature versions are rooted at the first listed release's LTS version. An empty
      // release list throws IndexOutOfBoundsException here, and a null LTS version makes
      // createFeatureVersions throw when there are features.
      final Version lastLTS = _releaseVersions.get(0).ltsVersion();

      // LTS features hang under dev and dev features under disabled. Both calls share
      // _localVersionMap, so a dev feature that depends on an LTS feature reuses the same Version
      // object.
      createFeatureVersions(lastLTS, _devVersion, _product.getLtsFeatures());
      createFeatureVersions(lastLTS, _disabledVersion, _product.getDevFeatures());
      // Feature versions were appended during the calls above, so dev and then disabled come after
      // them in _syntheticVersions.
      _syntheticVersions.add(_devVersion);
      _syntheticVersions.add(_disabledVersion);
      // Disabled inherits dev, so it sees every LTS feature as well as the dev features.
      _disabledVersion.addDirectParent(_devVersion);
   }

   /**
    * True only for LTS-kind versions whose simple name does not start with 'm'; an empty simple
    * name makes charAt throw.
    */
   static boolean isLtsVersion(final Version version) {
      return version.getKind() == Version.Kind.LTS &&
            version.getSimpleName().charAt(0) != 'm';
   }

   /**
    * Scans releases in order for the first non-null LTS version and uses it only when
    * _latestLtsVersion is still null; the loop stops at the first one found.
    */
   private void setupProductProposedParents() {
      Version ltsVersion = null;
      // Obtain the first LTS version from the namespace's release versions
      for (int i = 0; i < _releaseVersions.size() && ltsVersion == null; i++) {
         final ReleaseVersions release = _releaseVersions.get(i);
         if (release.ltsVersion() != null && ltsVersion == null) {
            ltsVersion = release.ltsVersion();
            if (_latestLtsVersion == null) {
               _latestLtsVersion = ltsVersion;
            }
         }
      }
   }

   /**
    * Reached from the child's addMetaParent. It puts child dev under this dev and child disabled
    * under this disabled, then matches feature versions by id across both namespaces.
    */
   private void adoptMetaChild(final MetaVersion metaChild) {
      metaChild._devVersion.addDirectParent(_devVersion);
      metaChild._disabledVersion.addDirectParent(_disabledVersion);

      final String versionsPrefix = metaChild._versionsPrefix;

      // Only this product's features are tried, so a child feature id with no counterpart here
      // stays unlinked.
      adoptChildFeatures(versionsPrefix, _product.getLtsFeatures());
      adoptChildFeatures(versionsPrefix, _product.getDevFeatures());
   }

   /*
    * Given the versions prefix of a child meta-version, links each of its
    * feature versions to the matching feature version of this meta-version.
    */
   private void adoptChildFeatures(final String metaChildPackage,
                                   final Set<Feature> features) {
      for (final Feature desc : features) {
         // Example: with child prefix a.version. and this prefix b.version., feature id f links
         // a.version.f under b.version.f.
         final Version childFeature = Versions.getVersion(metaChildPackage + desc.id);
         if (childFeature == null) {
            // The feature is absent from the child.
            continue;
         }
         // There may be no matching parent version.
         final Version parentFeature = Versions.getVersion(_versionsPrefix + desc.id);
         if (parentFeature != null) {
            childFeature.addDirectParent(parentFeature);
         }
      }
   }

   /**
    * Makes sure each feature has a version, roots parentless ones at baseVersion, and makes each a
    * direct parent of hostVersion. An empty set returns before the null checks, so null arguments
    * pass in that case.
    */
   private void createFeatureVersions(final Version baseVersion,
                                      final Version hostVersion,
                                      final Set<Feature> features) {
      if (features.size() == 0) {
         return;
      }

      if (hostVersion == null) {
         throw new RuntimeException("Feature versions need a base version");
      }

      if (baseVersion == null) {
         throw new RuntimeException("Feature versions need a non-null base version");
      }

      final Set<Version> newDirectParents = new HashSet<Version>();
      for (final Feature feature : features) {
         final Version featureVersion = getFeatureVersion(feature);
         // If the version does not have a parent then make it dependent
         // on the baseline version, but otherwise respect existing parents.
         if (featureVersion.getDirectParents().size() == 0) {
            // Features with dependencies already received their parent feature versions in
            // getFeatureVersion, so only root features attach to the base. For example, if B
            // depends on A, A gets the base and B gets A.
            featureVersion.addDirectParent(baseVersion);
         }

         newDirectParents.add(featureVersion);
      }

      for (final Version featureParent : newDirectParents) {
         hostVersion.addDirectParent(featureParent);
      }
   }

   /*
    * Feature versions created by this meta-version, keyed by feature id.
    */
   private Map<String, Version> _localVersionMap = new HashMap<String, Version>();

   /**
    * Relies on Product having rejected circular feature dependencies, since this recursion has no
    * cycle check of its own. Each feature id maps to one Version, however many dependents ask for
    * it.
    */
   private Version getFeatureVersion(final Feature feature) {
      Version version = _localVersionMap.get(feature.id);

      if (version != null) {
         return version; // We have already defined this version.
      }

      version = new Version(this, feature.id, Version.Kind.FEATURE);
      // The feature is cached before recursing into its parents, so a child enters the map and
      // _syntheticVersions before its parents do.
      _localVersionMap.put(feature.id, version);
      _syntheticVersions.add(version);

      // Build the inheritance tree for the feature versions.
      for (final Feature parentFeature : feature.parents) {
         version.addDirectParent(getFeatureVersion(parentFeature));
      }

      return version;
   }

   private final service _service;
   private final Namespace _namespace;
   private final nsConfig _nsConfig;
   private final Product _product;
   private final String _versionsPrefix;          // prefix for version declarations in this namespace
   /**
    * _wireNs and _releaseVersions stay null until init runs.
    */
   private String _wireNs;
   private List<ReleaseVersions> _releaseVersions;

   /**
    * The parent must come from a different namespace. init must already have run on both
    * meta-versions, because adoption uses their dev and disabled versions.
    */
   public void addMetaParent(final MetaVersion metaParent) {
      if (_namespace.equals(metaParent._namespace)) {
         throw new RuntimeException("Invalid referral to the same namespace as a parent in " +
                                    _namespace + " meta-version");
      }

      _metaParents.add(metaParent);
      metaParent.adoptMetaChild(this);
   }

   public List<ReleaseVersions> getReleaseVersions() {
      return _releaseVersions;
   }

   /**
    * A branch listed more than once keeps its last count.
    */
   private void setBreakingChanges(breakingChangesList breakingChanges) {
      for (breakingChanges e : breakingChanges.value()) {
         _breakingChanges.put(e.branch(), e.count());
      }
   }

   /**
    * Reads from the product's feature map when a product is set, else from _features; an unknown
    * name gives null.
    */
   public Maturity getFeatureMaturity(final String featureName) {
      final Feature feature = _product != null ?
            _product.getFeature(featureName) : _features.get(featureName);
            return feature != null ? feature.maturity : null;
   }

   /**
    * Prepends this namespace's prefix, so featureName must be the bare feature id. Marking the
    * version used keeps it through pruneUnusedFeatures.
    */
   public Version getFeatureVersion(final String featureName, final Maturity maturity) {
      final Version featureVersion = Versions.getVersion(_versionsPrefix + featureName);
      if (featureVersion == null) {
         throw new  RuntimeException("The feature version '" + featureName + "' is undefined in namespace " + _namespace.getName());
      }
      featureVersion.setUsed();
      return featureVersion;
   }

   /*
    * Removes the feature versions that have not been used in the VMODL
    * data model from _syntheticVersions and returns them.
    */
   public Set<Version> pruneUnusedFeatures() {
      final Set<Version> unusedFeatures = new HashSet<Version>();
      // Walks backwards so that remove(i) only shifts entries already visited. Dev, disabled and
      // used feature versions stay.
      for (int i = _syntheticVersions.size() - 1; i >= 0; i--) {
         final Version version = _syntheticVersions.get(i);
         if (version.getKind() == Version.Kind.FEATURE && !version.isUsed()) {
            unusedFeatures.add(version);
            _syntheticVersions.remove(i);
         }
      }
      return unusedFeatures;
   }

   /**
    * A live view of the branch-to-count map.
    */
   public Set<Map.Entry<String, Integer>> getBreakingChanges() {
      return _breakingChanges.entrySet();
   }

   public service getService() {
      return _service;
   }

   public Namespace getNamespace() {
      return _namespace;
   }

   public nsConfig getNsConfig() {
      return _nsConfig;
   }

   public Product getProduct() {
      return _product;
   }

   public String getVersionsPrefix() {
      return _versionsPrefix;
   }

   public String getWireNs() {
      return _wireNs;
   }

   public List<MetaVersion> getMetaParents() {
      return _metaParents;
   }

   public List<Version> getSyntheticVersions() {
      return _syntheticVersions;
   }

   public Version getDevVersion() {
      return _devVersion;
   }

   public Version getDisabledVersion() {
      return _disabledVersion;
   }

   public Version getLatestLtsVersion() {
      return _latestLtsVersion;
   }

   private final List<MetaVersion> _metaParents = new ArrayList<MetaVersion>();

   /**
    * Versions created by init and getFeatureVersion, in creation order.
    */
   private final List<Version> _syntheticVersions = new ArrayList<Version>();
   private Version _devVersion;
   private Version _disabledVersion;
   private Version _latestLtsVersion;
   private Map<String, Feature> _features = null;
   /**
    * Maps a branch name to its breaking-change count, filled from the constructor's list.
    */
   private Map <String, Integer> _breakingChanges = new HashMap<String, Integer>();
}

/*
 * Keeps, in static state, the registry of VMODL versions, namespaces and meta-versions, and
 * derives from it the target version and the list of versions to emit. A loader given through
 * setBackend calls createNamespace, createVersion and createMetaVersion. Parent names are only
 * recorded at that point; init later links them, links meta parents, applies options, computes the
 * transitive ancestry, and picks the oldest supported, legacy and target versions and the defaults
 * for types without a version tag. Queries such as isTargetNewerThan, enumerateVersions and
 * onUnspecifiedReleaseTag depend on init having run. Once the object model exists,
 * processSyntheticWireIds gives dev and feature versions wire ids taken from a SHA-1 digest of all
 * objects, filtered per version through skipDigesting.
 */
package emitters;

import emitters.backend.VersionsLoader;
import emitters.core.SyntaxException;
import emitters.javac.Platform;
import emitters.model.MetaVersion;
import emitters.model.Namespace;
import emitters.model.Product;
import emitters.model.ReleaseVersions;
import emitters.model.Version;
import emitters.model.VmodlApi;
import emitters.model.VmodlObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import vmodl.breakingChangesList;
import vmodl.metaVersion;
import vmodl.nsConfig;
import vmodl.nsDescription;
import vmodl.service;
import vmodl.supportsManagedObjectsOf;

public class Versions {

   /**
    * Must be called before init and createMetaVersion, which both use the loader without a null
    * check.
    */
   public static void setBackend(VersionsLoader backend) {
      _versionsLoader = backend;
   }

   /*
    * Methods for building the versions model
    */

   public static void init(Map<String, String> options, String verTarget)
   {
      // Loading comes first so that every version and namespace exists before any parent name is
      // looked up; from here on, versions are found only by name.
      _versionsLoader.loadClassBasedVersions();
      _versionsLoader.loadNamespaces();

      // version0 becomes the parent of every version without parents in resolveVersionHeritage().
      _vmodlVersion0 = Versions.getVersion(Versions.VMODL_VERSION_0);

      // The steps below form a chain. Named parents are linked before meta-versions compute their
      // latest version. processOptions needs the registered meta-versions to choose _metaVersion.
      // The bridge adds an edge that resolveHeritage must see. The oldest supported version must
      // be known before setTargetVersion builds the versions list from it.
      resolveReleasedParents();
      initMetaVersions(); // Must be after resolveReleasedParents() but before resolveMetaParents()

      resolveMetaParents();
      processOptions(options);
      bridgeVSanDevModel();
      // Runs after every direct parent edge is in place, including the bridged one, so the cached
      // ancestor and descendant sets are complete.
      resolveHeritage();

      // Both steps read _metaVersion, set by processOptions. setLegacyVersion also reads
      // _vmodlNamespace before setTargetVersion may replace it from a legacy target.
      setOldestSupportedVersion();
      setLegacyVersion();

      setTargetVersion(verTarget);

      // Runs last because it resolves version names against the complete registry and does not
      // depend on the target.
      resolveOnUnspecifiedTagConfig();
   }

   /**
    * Each namespace with a meta-version initialises it with that namespace's latest LTS version,
    * then registers its synthetic versions. addVersion throws if a synthetic name clashes with an
    * existing version.
    */
   private static void initMetaVersions() {
      for (Map.Entry<String, Namespace> entry : _namespaces.entrySet()) {
         Namespace ns = entry.getValue();
         MetaVersion metaVersion = ns.getMetaVersion();
         if (metaVersion != null) {
            metaVersion.init(getLatestVersion(entry.getKey()));
            for (Version version : metaVersion.getSyntheticVersions()) {
               addVersion(version);
            }
         }
      }
   }

   /*
    * Create a versioned VMODL namespace.
    * From nsDescription.
    */
   public static void createNamespace(String name, nsDescription nsDescription,
         Product product)
   {
      // A namespace registered again under the same name silently replaces the earlier one, unlike
      // versions, which throw on duplicates.
      Namespace vmodlNS = new Namespace(name, nsDescription, product);
      _namespaces.put(name, vmodlNS);
   }

   /*
    * Create a VMODL version.
    * From vmodl.service and vmodl.version
    */
   public static void createVersion(String versionName, String wireNs, String wireId, String displayName, service svc,
         Iterable<String> parents, supportsManagedObjectsOf supportedMO, Version.Kind kind)
   {
      // The version is registered before its attributes are set, so a duplicate name fails here
      // before anything else is recorded.
      Version version = new Version(versionName, svc, kind);
      Versions.addVersion(version);

      version.setWireNs(wireNs);
      if (wireId != null) {
         version.setWireId(wireId);
      }
      if (displayName != null) {
         version.setDisplayName(displayName);
      }
      // Parents are kept only as names here and linked in resolveReleasedParents, because a parent
      // may be created after its child.
      if (parents != null) {
         setParents(version, parents);
      }
      if (supportedMO != null) {
         version.setSupportedMO(supportedMO);
      }

      // Legacy status is decided only at creation, so _legacyVersionNames must be filled before
      // this call; addLegacyVersion needs the wire namespace set a few lines above.
      if (_legacyVersionNames.contains(versionName)) {
         addLegacyVersion(version);
      }
   }

   /*
    * Methods for accessing the versions model
    */

   public static Iterable<String> getVersionPackages() {
      // Collects the distinct packages of all registered versions; a container package ending in
      // ".version" is cut to its enclosing package, e.g. "a.b.version" becomes "a.b".
      Set<String> packageList = new HashSet<String>();
      for (Version version : getVersions()) {
         String packageName = version.getPackage();
         if (isVersionsContainer(packageName)) {
            packageName = packageName.substring(0, packageName.lastIndexOf('.'));
         }
         packageList.add(packageName);
      }
      return packageList;
   }

   public static boolean isVersionsContainer(String fullName) {
      // Pure suffix check: "a.version" matches, while "a.versions" and a bare "version" do not.
      return fullName.endsWith(".version");  // Version container
   }

   public static boolean isVersion(String name) {
      return _versions.containsKey(name);
   }

   public static Version getVersion(String name) {
      // Exact names are tried first, so a version really registered under a name ending in
      // "latest." wins over the alias; a null name finds nothing in the HashMap and ends as null.
      Version version = _versions.get(name);
      if (version != null) {
         return version;
      }
      else {
         // Alias for querying latest VMODL API in a namespace.
         if (name != null && name.endsWith("latest.")) {
            // For "x.version.latest." the namespace is the text before the last ".version", here
            // "x"; a name ending in "latest." without ".version" makes substring throw. The result
            // is the LTS version of the first ReleaseVersions entry the namespace yields.
            Namespace ns = getNamespace(name.substring(0, name.lastIndexOf(".version")));
            if (ns == null) {
               throw new RuntimeException("ns.version.latest. alias is only available for @nsDescription namespaces");
            }
            return ns.getReleaseVersions().iterator().next().ltsVersion();
         }

         return null;
      }
   }

   public static Namespace getNamespaceCaching(String namespace) {
      // The empty name ends the recursion below at the top of a dotted name.
      if (namespace.isEmpty()) {
         return null;
      }

      Namespace ns = _namespaces.get(namespace);
      if (ns != null) {
         return ns;
      }

      // Fall back to the enclosing package and cache the result under this name.
      int dotPos = namespace.lastIndexOf('.');
      if (dotPos == -1) {
         return null;
      }
      // Recurses on the enclosing package and caches on the way back. For "a.b.c" with only "a"
      // registered, the lookups go "a.b.c", "a.b", "a", and both "a.b" and "a.b.c" are then stored
      // under the namespace of "a", so one Namespace can sit under several keys.
      ns = getNamespaceCaching(namespace.substring(0, dotPos));

      if (ns != null) {
         _namespaces.put(namespace, ns);
      }
      return ns;
   }

   public static Namespace getNamespace(String name) {
      return _namespaces.get(name);
   }

   public static Collection<Version> getVersions() {
      // Returns the live values view of the registry, so later additions and prunes show through
      // it; changing the registry while iterating this view throws
      // ConcurrentModificationException.
      return _versions.values();
   }

   public static Version getTargetVersion() {
      return _targetVersion;
   }

   public static String getVmodlNamespace() {
      return _vmodlNamespace;
   }

   private static void addVersion(Version version) {
      // put returns the previous mapping, so a second version with the same vmodl name throws; by
      // then the new version has already replaced the old one in the map.
      if (_versions.put(version.getVmodlName(), version) != null) {
         throw new RuntimeException("Version already defined: " + version.getVmodlName());
      }
   }

   private static void removeVersion(String versionName) {
      // Does nothing when the name is absent.
      _versions.remove(versionName);
   }

   public static void createMetaVersion(metaVersion mv, String namespace, breakingChangesList breakingChanges,
         service svc, Product product)
   {
      // Meta-versions need feature state configuration, and their namespace must already exist
      // through createNamespace, so namespaces must be loaded first.
      if (product.getFssConfig() == null) {
         throw new RuntimeException("Meta versions require Feature State Information");
      }

      Namespace ns = getNamespace(namespace);
      if (ns == null) {
         throw new RuntimeException("'" + namespace + "' is NOT annotated with @nsDescription");
      }

      // The config may be null when the loader has no entry for this namespace; later readers such
      // as setLegacyVersion check for that.
      nsConfig config = _versionsLoader.getNsConfigMap().get(namespace);

      MetaVersion metaVersion = new MetaVersion(svc, ns, config, breakingChanges);
      _metaVersions.put(namespace, metaVersion);
      ns.setMetaVersion(metaVersion);

      if (namespace.equals("vim")) {
         // hostd is an alias for vim
         _metaVersions.put("hostd", metaVersion);
      }

      // Compatible namespaces are kept as names and linked in resolveMetaParents, once all
      // meta-versions exist.
      setMetaParents(metaVersion, mv.compatible());
   }

   private static void setParents(Version version, Iterable<String> parents)
   {
      // Each version may declare its parents only once; a second declaration throws.
      if (_parentsUnresolved.containsKey(version)) {
         throw new RuntimeException(version.getVmodlName() + " parents are already defined");
      }
      _parentsUnresolved.put(version, parents);
   }

   private static void resolveReleasedParents()
   {
      // Each parent name must be a registered version or the "latest." alias that getVersion
      // accepts, otherwise this throws. The map is cleared afterwards, so a later call has nothing
      // to redo.
      for (Map.Entry<Version, Iterable<String>> entry : _parentsUnresolved.entrySet()) {
         Version version = entry.getKey();
         for (String parentName : entry.getValue()) {
            Version parent = getVersion(parentName);
            if (parent == null) {
               throw new RuntimeException(parentName + " is not a valid version name for " +
                     version.getVmodlName());
            }
            version.addDirectParent(parent);
         }
      }
      _parentsUnresolved.clear();
   }

   private static void setMetaParents(MetaVersion version, String[] nsList)
   {
      // A second call for the same meta-version replaces its earlier list.
      _metaParentsUnresolved.put(version, nsList);
   }

   private static void resolveMetaParents()
   {
      // Lookups go through getMetaVersion, so a sub-package name resolves to the meta-version of
      // an enclosing package and is cached under the full name.
      for (Map.Entry<MetaVersion, String[]> entry : _metaParentsUnresolved.entrySet()) {
         MetaVersion metaVersion = entry.getKey();

         for (String namespace : entry.getValue()) {
            MetaVersion metaParent = getMetaVersion(namespace);

            if (metaParent == null) {
               throw new RuntimeException("There is no meta-version in namespace " + namespace);
            }

            metaVersion.addMetaParent(metaParent);
         }
      }
      _metaParentsUnresolved.clear();
   }

   /**
    * Bridges vSAN dev version to vim latest developer version.
    */
   private static void bridgeVSanDevModel() {
      // Acts only when the target namespace is the one compared below. It gives that namespace's
      // latest LTS version the dev version of the other namespace's meta-version as an extra
      // direct parent. It runs before resolveHeritage so that this edge becomes part of the cached
      // ancestry.
      if ((_vmodlNamespace == null) || !_vmodlNamespace.equals("vsan")) {
         return;
      }

      Version vimDevVersion = getMetaVersion("vim").getDevVersion();
      Version vsanLatestVersion = getLatestVersion("vsan");
      vsanLatestVersion.addDirectParent(vimDevVersion);
   }

   /*
    * Resolve all implicit and transient dependencies.
    */
   private static void resolveHeritage()
   {
      // Two passes are needed. First, every parentless version except version0 is hung below
      // version0, so the graph has a single root. Only then are the transitive sets computed,
      // since a set cached earlier would miss edges added later.
      for (Version version : _versions.values()) {
         resolveVersionHeritage(version);
      }
      // Only once every version without parents has version0 are the parent sets computed and cached.
      for (Version version : _versions.values()) {
         findAllNeighbours(version, true);
         findAllNeighbours(version, false);
      }
   }

   private static void resolveVersionHeritage(Version version)
   {
      Set<Version> directParents = version.getDirectParents();
      if (directParents.isEmpty() && version != _vmodlVersion0) {
         directParents.add(_vmodlVersion0);
      }
   }

   /**
    * Holds the versions on the current recursion path; meeting one again means the parent or child
    * graph has a cycle. Entries are removed as each call returns, but a thrown cycle error leaves
    * them in place.
    */
   static Set<Version> _traversePath = new HashSet<Version>();
   /**
    * Computes the transitive parents or children of a version depth-first and caches them, so each
    * version is expanded once per direction. With v3 → v2 → v1 → version0, the parents of v3 come
    * out as {v2, v1, version0}.
    */
   private static Collection<Version> findAllNeighbours(Version version, boolean isParents)
   {
      Set<Version> immediateNeighbours;
      if (isParents) {
         Set<Version> allParents = version.getAllParents();
         if (allParents != null) {
            return allParents;
         }
         immediateNeighbours = version.getDirectParents();
      }
      else {
         Set<Version> allChildren = version.getAllChildren();
         if (allChildren != null) {
            return allChildren;
         }
         immediateNeighbours = version.getDirectChildren();
      }

      // The check comes after the cache lookup, so only versions still being expanded are on the
      // path.
      if (!_traversePath.add(version)) {
         throw new RuntimeException("Cyclic dependency for version " + version.getVmodlName());
      }

      Set<Version> allNeighbours = new HashSet<Version>(immediateNeighbours);
      for (Version neighbour : immediateNeighbours) {
         allNeighbours.addAll(findAllNeighbours(neighbour, isParents));
      }
      _traversePath.remove(version);

      if (isParents) {
         version.setAllParents(allNeighbours);
      }
      else {
         version.setAllChildren(allNeighbours);
      }

      return allNeighbours;
   }

   public static boolean isAncestor(Version version, Version possibleParent) {
      // Identity counts as ancestry, so a version is its own ancestor here. Two nulls compare
      // equal and give true; a null version with a non-null parent gives false.
      if (version == possibleParent) {
         return true;
      }
      else {
         return version != null && version.isAncestor(possibleParent);
      }
   }

   public static boolean isTargetNewerThan(String versionName) {
      // True when the given version is the target or one of its ancestors, that is, the target
      // includes it; needs setTargetVersion to have run.
      return _targetVersion.isAncestor(getVersion(versionName));
   }

   public static boolean isTargetNewerThan(Version version) {
      return version != null && _targetVersion.isAncestor(version);
   }

   public static boolean isTargetOlderThan(final Version version) {
      // True when the version is neither the target nor one of its ancestors, i.e. newer or on
      // another branch; null gives false.
      return version != null && !_targetVersion.isAncestor(version);
   }

   public static boolean isInternalAtTarget(VmodlApi vmodlApi) {
      // An API counts as internal either by its own flag or because the target predates the
      // version from which it is no longer internal.
      return vmodlApi.isInternal() || isTargetOlderThan(vmodlApi.getInternalBefore());
   }

   public static MetaVersion getMetaVersion(final String namespace) {
      // Works like getNamespaceCaching but iteratively. For "a.b.c" it tries "a.b" and then "a",
      // and caches the first match only under "a.b.c", not under the intermediate names.
      MetaVersion result = _metaVersions.get(namespace);
      if (result != null) {
         return result;
      }

      // For a namespace a.b.c, look up a.b and then a, caching the first match under a.b.c.
      String packageName = namespace;
      int dotPos;
      while ((dotPos = packageName.lastIndexOf('.')) != -1) {
         packageName = packageName.substring(0, dotPos);
         result = _metaVersions.get(packageName);
         if (result != null) {
            _metaVersions.put(namespace, result);
            return result;
         }
      }
      return null;
   }

   public static Iterable<MetaVersion> getMetaVersions() {
      // Values may hold the same MetaVersion more than once, since aliases and cached sub-packages
      // map to shared instances.
      return _metaVersions.values();
   }

   public static Set<Version> getSortedDirectParents(Version version) {
      // The TreeSet orders the parents with _comparator, older versions first within one
      // namespace.
      Set<Version> result = new TreeSet<Version>(_comparator);
      result.addAll(version.getDirectParents());
      return result;
   }

   /*
    * Methods for legacy support
    */
   private static void addLegacyVersion(Version version) {
      // A wire namespace is required. Each wire namespace and each VMODL namespace may hold only
      // one legacy version; the wire namespace is recorded before the namespace check.
      String wireNs = version.getWireNs();
      if (wireNs == null) {
         throw new RuntimeException("Wire NS required for legacy " + version.getVmodlName());
      }

      if (!_legacyWireNs.add(wireNs)) {
         throw new RuntimeException("Duplicate legacy versions for wire ns: " + wireNs);
      }

      String namespace = version.getNamespace();
      Version previousLegacy = _legacyVersions.put(namespace, version);
      if (previousLegacy == null) {
         version.setIsLegacy();
      }
      else {
         throw new RuntimeException("Two legacy versions defined for VMODL NS " + namespace +
               ": " + version.getVmodlName() + " and " + previousLegacy.getVmodlName());
      }
   }

   public static boolean haveLegacyVersions() {
      return !_legacyVersions.isEmpty();
   }

   public static Version getLegacyVersion(String namespace) {
      return _legacyVersions.get(namespace);
   }

   public static boolean hasLegacyChild(Version version) {
      // Needs the child sets cached by resolveHeritage; the version itself also counts as a legacy
      // child.
      for (Version childVersion : version.getAllChildren()) {
         if (childVersion.isLegacy()) {
            return true;
         }
      }
      return version.isLegacy();
   }

   private static VersionsLoader _versionsLoader;
   private static String _vmodlNamespace;
   private static MetaVersion _metaVersion;       // null for legacy development model
   private static Version _targetVersion;         //  meta-version's disabled/latest-lts/dev version, or legacy target version
   /**
    * Comes from the command line option, or otherwise from namespace configuration in
    * setOldestSupportedVersion; null means the versions list has no lower bound.
    */
   private static Version _oldestSupportedVersion;

   public static final String VMODL_OPTION = "vmodl";
   public static final String OLDEST_SUPPORTED_OPTION = "oldest.supported";
   public static final String COMPAT_FILENAME_OPTION = "compat.filename";

   private static void processOptions(Map<String, String> options) {
      _vmodlNamespace = options.get(VMODL_OPTION);     // Unversioned, used to set _metaVersion
      if (_vmodlNamespace != null) {
         // hostd is an alias for vim
         if (_vmodlNamespace.equals("hostd")) {
            _vmodlNamespace = "vim";
         }
         // getMetaVersion falls back to an enclosing package, so a sub-namespace uses its parent's
         // meta-version; null here selects the legacy development model.
         _metaVersion = getMetaVersion(_vmodlNamespace);
      }

      // A missing option passes null and yields null; an unknown name also yields null silently,
      // unlike an unknown target version name.
      _oldestSupportedVersion = getVersion(options.get(OLDEST_SUPPORTED_OPTION));
   }

   /**
    * Precedence: the explicit option, then the configuration of the meta-version or its meta
    * parents; the legacy model leaves it null.
    */
   private static void setOldestSupportedVersion() {
      if (_oldestSupportedVersion != null) {
         // Set by command line option, which takes precedence
         return;
      }
      if (_metaVersion == null) {
         // Retrieving from metaVersion config is not supported with legacy development model
         return;
      }

      // Find the oldest supported version configured in the meta-version or its meta parents
      Version hierarchyOldest = discoverOldestSupportedVersion(_metaVersion);
      if (hierarchyOldest == null) {
         return;
      }

      // A configured version from another wire namespace can't be used directly, so it is mapped
      // onto this namespace's LTS chain below.
      if (hierarchyOldest.getWireNs().equals(_metaVersion.getWireNs())) {
         // Same wire namespace as the meta-version: use it directly.
         _oldestSupportedVersion = hierarchyOldest;
      }
      else {
         // Walk the LTS chain back from the latest LTS version and take the oldest one
         // that still has hierarchyOldest as an ancestor.
         Version latest = _metaVersion.getLatestLtsVersion();
         // Example: latest LTS L3 with LTS parents L2 and then L1, where L3 and L2 have
         // hierarchyOldest as an ancestor but L1 does not. The walk stops at L1 and picks L2. If
         // even L3 lacks it, nothing is set.
         Version lastKnownAncestor = null;
         while (latest != null && latest.isAncestor(hierarchyOldest)) {
            lastKnownAncestor = latest;
            latest = latest.getNsLtsParent();
         }
         if (lastKnownAncestor != null) {
            _oldestSupportedVersion = lastKnownAncestor;
         }
      }
   }

  /*
   * Resolves either a release (to its LTS version) or a version name; setting both is an error.
   */
  private static Version getRelConfig(MetaVersion metaVersion, String releaseName, String versionName, String description) {
    // Example: release "R" set and version empty gives the LTS version of R in the meta-version's
    // namespace; both empty gives null; both set throws. An unknown release or version name also
    // throws.
    if (releaseName.isEmpty() && versionName.isEmpty()) {
      // It is typical that a namespace does not set oldest or legacy version/release.
      return null;
    }

    Namespace namespace = metaVersion.getNamespace();
    if (!releaseName.isEmpty() && !versionName.isEmpty()) {
      throw new RuntimeException("Either a version or a release may set as " + description +
                                 " for VMODL namespace " + namespace.getName());
    }
    if (!releaseName.isEmpty()) {
      Version ltsVersion = namespace.getLtsVersion(releaseName);
      if (ltsVersion != null) {
         return ltsVersion;
      }
      throw new RuntimeException("There is no LTS version in release " + releaseName +
                                 " of VMODL namespace " + namespace.getName());
    }
    else {
      Version result = getVersion(versionName);
      if (result != null) {
         return result;
      }
      throw new RuntimeException("Invalid " + description + " version: " + versionName);
    }
  }

  /*
   * Uses the meta-version's namespace config, falling back to its meta parents.
   */
  private static Version discoverOldestSupportedVersion(MetaVersion metaVersion) {
    // Depth-first: the meta-version's own config wins, then each meta parent's chain in the order
    // getMetaParents yields them.
    nsConfig config = metaVersion.getNsConfig();
    if (config != null) {
      Version version = getRelConfig(metaVersion, config.oldestSupportedRelease(), config.oldestSupported(), "oldest");
      if (version != null) {
         return version;
      }
    }
    for (MetaVersion parentMetaVersion : metaVersion.getMetaParents()) {
      Version result = discoverOldestSupportedVersion(parentMetaVersion);
      if (result != null) {
         return result;
      }
    }
    return null;
  }

  /*
   * If no legacy version is set for the target namespace, take it from the meta-version's namespace config.
   */
  private static void setLegacyVersion() {
    // Only when createVersion did not already register a legacy version for the target namespace;
    // a missing config is not an error.
    if (getLegacyVersion(_vmodlNamespace) == null  && _metaVersion != null) {
      nsConfig config = _metaVersion.getNsConfig();
      if (config == null) {
         return;
      }
      Version version = getRelConfig(_metaVersion, config.legacyRelease(), config.legacyVersion(), "legacy");
      if (version != null) {
         addLegacyVersion(version);
      }
    }
  }

  /*
   * For the legacy development model, the target VMODL API version may be given explicitly.
   * Otherwise the meta-version's disabled version is used, or without a meta-version
   * the latest VMODL API version of the target namespace.
   */
  private static void setTargetVersion(String verTarget) {
    // Legacy model with an explicit target: the target then decides _vmodlNamespace, overriding
    // the option.
    if (verTarget != null) {
      if (_metaVersion != null) {
         throw new RuntimeException("Legacy target version option is incompatible with the modern VMODL development model");
      }
      _targetVersion = getVersion(verTarget);
      if (_targetVersion == null) {
         throw new RuntimeException("Invalid target version name: " + verTarget);
      }
      _vmodlNamespace = _targetVersion.getNamespace();
    }
    else {
      // Without an explicit target, the namespace option is required. The meta-version model
      // targets its disabled version; otherwise the namespace's latest LTS version is used.
      if (_vmodlNamespace == null || _vmodlNamespace.isEmpty()) {
         throw new RuntimeException("Missing target VMODL version or namespace");
      }

      if (_metaVersion != null) {
         _targetVersion = _metaVersion.getDisabledVersion();
      }
      else {
         _targetVersion = getLatestVersion(_vmodlNamespace);
      }
   }

   // The versions list depends on the target and on the oldest supported version, so it is rebuilt
   // whenever the target changes.
   initVersionsList();
  }

  /**
   * Init onUnspecified versions for each namespace
   */
  private static void resolveOnUnspecifiedTagConfig() {
    // Set before the loop, so a config entry for "vmodl" is skipped by the containsKey check
    // below; keys here have no trailing dot.
    _onUnspecifiedVersion.put("vmodl", VMODL_VERSION_0);
    for (Map.Entry<String, nsConfig> entry : _versionsLoader.getNsConfigMap().entrySet()) {
      String ns = entry.getKey();    // '_onUnspecifiedVersion' keys must be without trailing '.'
      if (_onUnspecifiedVersion.containsKey(ns)) {
         continue;
      }

      nsConfig config = entry.getValue();
      String releaseName = config.onUnspecifiedRelease();
      String versionName = config.onUnspecifiedVersion();
      if (!releaseName.isEmpty() && !versionName.isEmpty()) {
         throw new RuntimeException("Only one onUnspecified* should be set for " + ns);
      }

      // A release is resolved at once to its LTS version; version names are collected and resolved
      // in the second loop.
      if (!releaseName.isEmpty()) {
         Namespace namespace = _namespaces.get(ns);
         if (namespace == null) {
            throw new RuntimeException("No namespace description for " + ns);
         }
         Version ltsVersion = namespace.getLtsVersion(releaseName);
         if (ltsVersion == null) {
            throw new RuntimeException("No LTS version for " + releaseName + " in " + ns);
         }

         // '_onUnspecifiedRelease' keys must have trailing '.'
         _onUnspecifiedRelease.put(ns + ".", ltsVersion);
      }

      if (!versionName.isEmpty()) {
         _onUnspecifiedVersion.put(ns, versionName);
      }
    }

    // Only versions remain to be resolved
    for (Map.Entry<String, String> entry : _onUnspecifiedVersion.entrySet()) {
       String ns = entry.getKey();
       String versionName = entry.getValue();
       Version version = getVersion(versionName);
       if (version == null) {
          throw new RuntimeException("Version " + versionName + " is unknown in " + ns);
       }
       // '_onUnspecifiedRelease' keys must have trailing '.'
       _onUnspecifiedRelease.put(ns + ".", version);
    }

   // Added after the configuration so that these two defaults override it, and only when their
   // versions exist.
   addOnUnspecifiedVersionIfExists("vmodl.query", QUERY_VERSION_1);
   addOnUnspecifiedVersionIfExists("vmodl.reflect", REFLECT_VERSION_1);
  }

  private static void addOnUnspecifiedVersionIfExists(String namespace, String versionName) {
    Version version = getVersion(versionName);
    if (version != null) {
      _onUnspecifiedVersion.put(namespace, versionName);
      _onUnspecifiedRelease.put(namespace + ".", version);
    }
  }

  /**
   * Default is legacy or meta-version's disabled, moves to dev
   */
  public static void moveToDevVersion() {
    // Does nothing in the legacy model; otherwise retargets and rebuilds the versions list.
    if (_metaVersion != null) {
      _targetVersion = _metaVersion.getDevVersion();
      initVersionsList();
    }
  }

  /**
   * Default is legacy or meta-version's disabled, moves to LTS
   */
  public static void moveToLtsVersion() {
    if (_metaVersion != null) {
      _targetVersion = _metaVersion.getLatestLtsVersion();
      initVersionsList();
    }
  }

  // Finds the namespace's LTS version that is not the LTS parent of another one.
  private static Version getLatestVersion(String namespace) {
    // Candidates are LTS versions whose namespace equals the argument exactly; the prefix test
    // only skips names cheaply. A version seen as another's LTS parent is dropped, whatever the
    // order. For L1 ← L2 ← L3 only L3 remains. Two unlinked heads throw, and no LTS version makes
    // iterator().next() throw NoSuchElementException.
    final String prefix = namespace + ".";
    Set<Version> candidateVersions = new HashSet<Version>();    // At most one
    Set<Version> nonLatestVersions = new HashSet<Version>();    // Versions already seen as the list's parents
    for (Map.Entry<String, Version> entry : _versions.entrySet()) {
       String name  = entry.getKey();
       if (! name.startsWith(prefix)) {
          continue;
       }

       Version version = entry.getValue();
       if (!namespace.equals(version.getNamespace()) || version.getKind() != Version.Kind.LTS)  {
         continue;
       }

       Version parent = version.getNsLtsParent();
       if (parent != null) {
          nonLatestVersions.add(parent);
          candidateVersions.remove(parent);
       }
       if (!nonLatestVersions.contains(version)) {
          candidateVersions.add(version);
       }
    }

    if (candidateVersions.size() > 1) {
       StringBuilder sb = new StringBuilder("Multiple latest versions in the same namespace:");
       for (Version version : candidateVersions)  {
          sb.append(' ');
          sb.append(version.getVmodlName());
       }
       throw new RuntimeException(sb.toString());
    }

    return candidateVersions.iterator().next();
 }


   public static List<Version> enumerateVersions() {
      return _versionsList;
   }

   private static void initVersionsList() {
      // Each call builds a new list, so a list already returned by enumerateVersions is not
      // updated. The model is chosen by the presence of a meta-version, then of a namespace
      // description, else legacy.
      _versionsList = new ArrayList<Version>();
      // Pick the list builder for the meta-version, namespace or legacy development model.
      if (_metaVersion != null) {
         createMetaVersionsList();
      }
      else {
         Namespace namespace = getNamespace(_vmodlNamespace);
         if (namespace != null) {
            createNamespaceVersionsList(namespace);
         }
         else {
            createLegacyVersionsList();
         }
      }

      // A new alias table is created after each rebuild, following the list.
      _nsVersionAliases = new NsVersionAliases();
   }

   private static void createMetaVersionsList() {
      // The dev version leads the list only when the target is DISABLED or DEV and
      // Platform.builtOnMain() returns true.
      switch (_targetVersion.getKind()) {
      case DISABLED:
      case DEV:
         if (Platform.builtOnMain()) {
            _versionsList.add(_metaVersion.getDevVersion());
         }
         break;

      default:
         break;
      }

      createNamespaceVersionsList(_metaVersion.getNamespace());
   }

   private static void createNamespaceVersionsList(Namespace ns) {
      // Adds each release's LTS version that the target includes, in the namespace's release
      // order. It stops after the oldest supported version is added, or at the end when that
      // version never appears.
      for (ReleaseVersions rv : ns.getReleaseVersions()) {
         Version ltsVersion = rv.ltsVersion();
         if (_targetVersion.isAncestor(ltsVersion)) {
            _versionsList.add(ltsVersion);
         }
         if (_oldestSupportedVersion != null && ltsVersion == _oldestSupportedVersion) {
            break;
         }
      }
   }

   private static void createLegacyVersionsList() {
      // Walks back from the target along the LTS parents. With target L3, parents L2 and L1, and
      // oldest supported L2, the list is [L3, L2]; without an oldest it runs to the end of the
      // chain.
      Version version = _targetVersion;
      while (version != null) {
         _versionsList.add(version);
         if (version == _oldestSupportedVersion) {
            break;
         }
         version = version.getNsLtsParent();
      }
   }

   public static NsVersionAliases getNsVersionAliases() {
      return _nsVersionAliases;
   }

   /**
    * Registry of all versions, keyed by vmodl name.
    */
   private static final Map<String, Version> _versions = new HashMap<String, Version>();
   /**
    * Also gains the alias keys cached by getNamespaceCaching.
    */
   private static final Map<String, Namespace> _namespaces = new HashMap<String, Namespace>();
   /**
    * Keyed by namespace, plus an alias key and the sub-package keys cached by getMetaVersion.
    */
   private static final Map<String, MetaVersion> _metaVersions = new HashMap<String, MetaVersion>();
   /**
    * Filled by callers before the matching createVersion calls.
    */
   public static final Set<String> _legacyVersionNames = new HashSet<String>();
   private static final Set<String> _legacyWireNs = new HashSet<String>();
   private static final Map<String, Version> _legacyVersions = new HashMap<String, Version>(); // key: VMODL namespace

   private static List<Version> _versionsList;
   private static NsVersionAliases _nsVersionAliases = null;

   /**
    * Pending parent names, emptied by resolveReleasedParents.
    */
   private static final Map<Version, Iterable<String>> _parentsUnresolved = new HashMap<Version, Iterable<String>>();
   private static final Map<MetaVersion, String[]> _metaParentsUnresolved = new HashMap<MetaVersion, String[]>();

   public static Version _vmodlVersion0 = null;  // The oldest version

   public static final String VMODL_VERSION_0 = "vmodl.version.version0";
   public static final String VMODL_VERSION_1 = "vmodl.version.version1";
   public static final String QUERY_VERSION_1 = "vmodl.query.version.version1";
   public static final String REFLECT_VERSION_1 = "vmodl.reflect.version.version1";

   // Names are without trailing '.' and sorted in reverse order, so that the most specific one comes first.
   public static final Map<String, String> _onUnspecifiedVersion = new TreeMap<String, String>(Collections.<String>reverseOrder());

   // Keys are the same as in '_onUnspecifiedVersion', but with the trailing '.'; the reverse order lets
   // onUnspecifiedReleaseTag return the most specific one.
   private static final Map<String, Version> _onUnspecifiedRelease = new TreeMap<String, Version>(Collections.<String>reverseOrder());

   public static Version onUnspecifiedReleaseTag(String typeName) {
      // Reverse order puts a longer key before any key that is its prefix, so "vmodl.query.Foo"
      // matches "vmodl.query." before "vmodl."; a name with no matching prefix throws.
      for (Map.Entry<String, Version> entry : _onUnspecifiedRelease.entrySet()) {
         if (typeName.startsWith(entry.getKey())) {
            return entry.getValue();
         }
      }
      throw new RuntimeException("No versioning info for " + typeName);
   }

   /**
    * A flag with default false that this class only stores and returns.
    */
   private static boolean _twoOperationsForTaskMethod = false;

   public static boolean getTwoOperationsForTaskMethod() {
      return _twoOperationsForTaskMethod;
   }

   public static void setTwoOperationsForTaskMethod(boolean b) {
      _twoOperationsForTaskMethod = b;
   }

   /**
    * Removes the feature versions that the meta-versions report as unused
    * and drops them from the parents of the remaining versions.
    */
   public static void pruneUnusedFeatures()
   {
      // The HashSet absorbs the duplicates that come from meta-versions shared under several keys.
      Set<Version> prunedFeatureVersions = new HashSet<Version>();
      for (MetaVersion metaVersion : _metaVersions.values()) {
         prunedFeatureVersions.addAll(metaVersion.pruneUnusedFeatures());
      }

      if (prunedFeatureVersions.isEmpty()) {
         return;
      }

      for (Version prunedFeature : prunedFeatureVersions) {
        // The assert is checked only when assertions are enabled.
        assert prunedFeature.getKind() == Version.Kind.FEATURE;
        removeVersion(prunedFeature.getVmodlName());
      }

      // The remaining versions drop the pruned features from their parents, so nothing refers to
      // removed entries.
      for (Version version : _versions.values()) {
        version.pruneUnusedParents(prunedFeatureVersions);
      }
   }

   // WireId for dev metaVersions and features.
   public static void processSyntheticWireIds(Map<String, String> expectedVersionIds) {
      // Runs once per process; the flag is set even in the legacy model, where nothing is
      // computed.
      if (_syntheticWireIdsSet) {
         return;
      }

      if (_metaVersion != null) {
         setSyntheticWireIds(expectedVersionIds);
      }

      _syntheticWireIdsSet = true;
   }

   private static boolean _syntheticWireIdsSet = false;

   private static final String VERSION_DIGEST = "SHA-1";

   private static void setSyntheticWireIds(Map<String, String> expectedVersionIds) {
      // Only dev versions and features without a wire id get one.
      List<Version> versions = new ArrayList<Version>();
      // Versions are collected first and digested one by one; each digest covers all objects,
      // filtered for that version.
      collectDigestableVersions(_metaVersion, versions);
      for (Version version : versions) {
         setDigestWireId(version, getVersionPrefix(version), expectedVersionIds);
      }
   }

   private static void collectDigestableVersions(MetaVersion metaVersion, List<Version> versions) {
      // Own synthetic versions come first, then those of the meta parents. A shared parent reached
      // twice does no harm, since setDigestWireId skips versions that already have an id.
      for (Version version : metaVersion.getSyntheticVersions()) {
         if (shouldCollectVersion(version)) {
            versions.add(version);
         }
      }

      // Meta parents' synthetic versions are collected as well
      for (MetaVersion metaParent : metaVersion.getMetaParents()) {
         collectDigestableVersions(metaParent, versions);
      }
   }

   private static boolean shouldCollectVersion(Version version) {
      // A wire id that is already set is kept and never recomputed.
      if (version.getWireId() != null) {
         // Already set
         return false;
      }

      switch (version.getKind()) {
      case DEV:
      case FEATURE:
         return true;
      default:
         return false;
      }
   }

   private static String getVersionPrefix(Version version) {
      Version.Kind kind = version.getKind();
      switch (kind) {
      case DEV:
         return "u";
      case FEATURE:
         return "f";
      default:
         throw new RuntimeException("Invalid version kind: " + kind);
      }
   }

   private static void setDigestWireId(Version version, String prefix, Map<String, String> expectedVersionIds) {
      // Also protects against versions that received an id earlier in the same pass.
      if (version == null || version.getWireId() != null) {
         return;
      }

      // The expected id is looked up under the name as it stood before any rename that setWireId
      // may cause.
      String expectedId = expectedVersionIds.get(version.getVmodlName());

      String wireId = calcVersionDigest(version, prefix);
      if (version.getWireId() == null) {
         // When setWireId reports a rename, the version is registered again through removeVersion
         // and addVersion under its current vmodl name.
         boolean isRenamed = version.setWireId(wireId);
         if (isRenamed) {
            removeVersion(version.getVmodlName());
            addVersion(version);
         }
      }
      // Checked after the id is assigned, so the computed id stays set when the mismatch throws.
      if (expectedId != null && !expectedId.equals(wireId)) {
         throw new SyntaxException("Version %s, expected wireId: %s actual: %s"
               , version.getVmodlName(), expectedId, wireId);
      }
   }

   private static String calcVersionDigest(Version version, String prefix) {
      // The TreeSet sorts the objects by their natural order, which makes the digest independent
      // of registry iteration order.
      Set<VmodlObject> allObjects = new TreeSet<VmodlObject>(ObjectRegistry.getAllObjects());

      // Set before digesting so that skipDigesting, which reads it, filters elements by this
      // version.
      _digestTarget = version;

      MessageDigest digest = initDigest();
      for (VmodlObject object : allObjects) {
         logDigesting("=== %s", object.getQualifiedVmodlType());
         object.updateDigestRecursive(digest);
      }

      byte[] result = digest.digest();
      // The id is the prefix plus the first four digest bytes as two uppercase hex digits each;
      // negative bytes print unsigned. Bytes 0A, FF, 10, 3C with prefix "f" give "f0AFF103C",
      // always nine characters.
      String versionDigest = String.format("%s%02X%02X%02X%02X", prefix, result[0], result[1], result[2], result[3]);
      logDigesting("%s wire id: %s/%s", version.getVmodlName(), version.getWireNs(), versionDigest);
      return versionDigest;
   }

   /**
    * Creates the message digest used to calculate version wire ids.
    */
   public static MessageDigest initDigest() {
      try {
         // Returns a new instance on each call, so digests never share state.
         return MessageDigest.getInstance(VERSION_DIGEST);
      }
      catch (NoSuchAlgorithmException e) {
         // No digester, raise an error.
         throw new RuntimeException("Message digest " + VERSION_DIGEST + " is not supported");
      }
   }

   /**
    * Orders versions of one namespace by ancestry and versions of different namespaces by name.
    *
    * Useful for sorting versions' sets for collections like TreeSet.
    */
   public static class VersionsComparator implements Comparator<Version> {
      @Override
      public int compare(Version v1, Version v2) {
         // Versions of one namespace are ordered by ancestry; versions of different namespaces by
         // name.
         if (v1.isSameNamespace(v2)) {
            return isAncestorDisjoint(v1, v2);
         }
         else {
            return v1.getVmodlName().compareTo(v2.getVmodlName());
         }
      }

      /**
       * Used to sort versions within a namespace. It is called with two versions of the same namespace only.
       */
      private static int isAncestorDisjoint(Version v1, Version v2) {
         // A version whose ancestor is the other sorts after it, so older versions come first; for
         // L1 ancestor of L2, compare(L2, L1) is 1.
         if (v1.isAncestor(v2)) {
            return 1;
         }
         if (v2.isAncestor(v1)) {
            return -1;
        }

        // Both disjoint
        Version v1Base = getLtsBase(v1);
        Version v2Base = getLtsBase(v2);

        // Two versions on the same LTS base, e.g. two features of one release, are ordered by
        // name.
        if (v1Base == v2Base) {
           // Same LTS base: order by name.
           return v1.getVmodlName().compareTo(v2.getVmodlName());
        }
        else {
           // Example: feature F1 on L1 and F2 on L2, with L1 an ancestor of L2, give bases L1 and
           // L2; L1.isAncestor(L2) is false, so F1 sorts before F2.
           return v1Base.isAncestor(v2Base) ? 1 : -1;
        }
     }

     private static Version getLtsBase(Version version) {
        // A non-LTS version is placed by the LTS parent of its namespace.
        return version.getKind() == Version.Kind.LTS ?
              version : version.getNsLtsParent();
     }
   }
   /**
    * Shared comparator used by getSortedDirectParents.
    */
   public static final Comparator<Version> _comparator = new VersionsComparator();

   // Expected to be not null only with wire id calculations
   private static Version _digestTarget;

   /**
    * _digestTarget is null before the first calcVersionDigest and stays set to the last digested
    * version afterwards.
    */
   public static boolean skipDigesting(Version elementVersion) {
      // Elements whose version is not an ancestor of the digest target are left out.
      return !_digestTarget.isAncestor(elementVersion);
   }

   public static void enableDigestLogging() {
      // Turns on the trace output of logDigesting for the rest of the run.
      _logDigesting = true;
   }
   private static boolean _logDigesting = false;

   public static void digestLoggerIncreaseNesting() {
      // Callers must pair increases and decreases; the counter only sets the indentation.
      ++_nestingLevel;
   }
   public static void digestLoggerDecreaseNesting() {
      --_nestingLevel;
   }
   private static int _nestingLevel = 0;

   public static void logDigesting(String format, Object... args) {
      // Returns at once while logging is off, so tracing costs nothing by default.
      if (!_logDigesting) {
         return;
      }
      // Indent by the current nesting level
      for (int i = 0; i < _nestingLevel; i++) {
         // One space of indentation per nesting level; three levels give three leading spaces.
         System.out.print(" ");
      }
      System.out.println(String.format(format, args));
   }
}

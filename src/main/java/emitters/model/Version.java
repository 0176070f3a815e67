/*
 * Represents one version in a version graph: its VMODL name is split into package, namespace and
 * simple name, and it also holds a kind, wire identifiers and a display name. addDirectParent
 * keeps parent and child links in step. The transitive sets come from setAllParents and
 * setAllChildren and must be set before isAncestor or pruneUnusedParents run. Pruning reconnects a
 * version past removed feature versions, and getNsLtsParent climbs same-namespace parents to the
 * nearest LTS one.
 */
package emitters.model;

import java.util.HashSet;
import java.util.Set;

import vmodl.service;
import vmodl.supportsManagedObjectsOf;

public class Version {

   public enum Kind {
      LTS,
      DEV,
      FEATURE,
      DISABLED
   }

   /**
    * The display name uses the namespace derived by the other constructor, so namespace 'a.b' and
    * simple name 'v1' give 'a.b v1 version'.
    */
   public Version(MetaVersion metaVersion, String simpleName, Kind kind) {
      this(metaVersion.getVersionsPrefix() + simpleName,
           metaVersion.getService(),
           kind);
      setWireNs(metaVersion.getWireNs());
      setDisplayName(_namespace + " " + simpleName + " version");
   }

   public Version(String vmodlName, service svc, Kind kind) {
      _vmodlName = vmodlName;
      _service = svc;
      _kind = kind;

      // Splits at the last dot: 'a.b.version.v1' gives package 'a.b.version', namespace 'a.b' once
      // the '.version' suffix is cut, and simple name 'v1'. With no dot, package and namespace are
      // empty and the whole name is the simple name.
      int pos = _vmodlName.lastIndexOf('.');
      _package = pos != -1 ? _vmodlName.substring(0, pos) : "";
      if (_package.endsWith(VERSION_SUFFIX)) {
         int ver_pos = _package.length() - VERSION_SUFFIX.length();
         _namespace = _package.substring(0, ver_pos);
      } else {
         _namespace = _package;
      }

      _simpleName = _vmodlName.substring(pos + 1);
   }

   public void setWireNs(String wireNs) {
      _wireNs = wireNs != null ? wireNs : "";
   }

   /**
    * An empty id is rejected with false and the old value is kept; null is accepted.
    */
   public boolean setWireId(String wireId) {
      if (wireId != null && wireId.length() <= 0) return false;
      _wireId = wireId;
      return true;
   }

   public void setDisplayName(String displayName) {
      _displayName = displayName;
   }

   public void setSupportedMO(supportsManagedObjectsOf supportedMO) {
      _supportedMO = supportedMO;
   }

   public void addDirectParent(Version parentVersion) {
      _directParents.add(parentVersion);
      parentVersion._directChildren.add(this);
   }

   public void setAllParents(Set<Version> allParents) {
      _allParents = allParents;
   }

   public void setAllChildren(Set<Version> allChildren) {
      _allChildren = allChildren;
   }

   public void setUsed() {
      _isUsed = true;
   }

   public void setIsLegacy() {
      _isLegacy = true;
   }

   /**
    * A pruned direct parent is replaced by its own parents, skipping further pruned feature
    * versions, so if C's parent B is pruned and B's parent is A, C becomes a direct child of A.
    * The pruned versions are then removed from every other set.
    */
   public void pruneUnusedParents(Set<Version> prunedFeatureVersions) {
      for (Version prunedVersion : prunedFeatureVersions) {
         if (_directParents.remove(prunedVersion)) {
            addToDirectParents(prunedVersion._directParents, prunedFeatureVersions);
         }
      }
      _directChildren.removeAll(prunedFeatureVersions);
      _allParents.removeAll(prunedFeatureVersions);
      _allChildren.removeAll(prunedFeatureVersions);
   }

   private void addToDirectParents(Set<Version> parents, Set<Version> prunedFeatureVersions) {
      for (Version parent : parents) {
         if (parent._kind == Kind.FEATURE && prunedFeatureVersions.contains(parent)) {
            addToDirectParents(parent._directParents, prunedFeatureVersions);
         } else {
            _directParents.add(parent);
            parent._directChildren.add(this);
         }
      }
   }

   /**
    * Follows only same-namespace parents upward, one level at a time, and returns the first LTS
    * one it meets, or null when that chain holds none.
    */
   public Version getNsLtsParent() {
      Set<Version> parents = _directParents;
      Set<Version> grandParents = null;
      while (parents != null && !parents.isEmpty()) {
         for (Version parent : parents) {
            if (isSameNamespace(parent)) {
               if (parent._kind == Kind.LTS) {
                  return parent;
               }
               // On the first pass grandParents is null, so the direct parents are scanned once
               // without collecting anything and then rescanned to gather the next level.
               if (grandParents != null) {
                  grandParents.addAll(parent._directParents);
               }
            }
         }
         if (grandParents != null) {
            parents = grandParents;
         }
         grandParents = new HashSet<Version>();
      }
      return null;
   }

   /**
    * Relies on the transitive set from setAllParents; a null argument gives false.
    */
   public boolean isAncestor(Version version) {
      // 'v.isAncestor(v)' intentionally returns 'true'
      return version == this ||
             (version != null && _allParents.contains(version));
   }

   public boolean isSameNamespace(Version version) {
      return _namespace.equals(version._namespace);
   }

   public String getVmodlName() {
      return _vmodlName;
   }

   public String getPackage() {
      return _package;
   }

   public String getNamespace() {
      return _namespace;
   }

   public String getSimpleName() {
      return _simpleName;
   }

   public service getService() {
      return _service;
   }

   public Kind getKind() {
      return _kind;
   }

   public String getWireNs() {
      return _wireNs;
   }

   public String getWireId() {
      return _wireId;
   }

   public String getPrintableWireId() {
      return _wireId != null ? _wireId : "";
   }

   /**
    * A non-LTS version without a wire id falls back to its simple name; an LTS version returns its
    * wire id even when that is null.
    */
   public String getUniqueWireId() {
      return (_wireId == null && _kind != Kind.LTS) ? _simpleName : _wireId;
   }

   public String getDisplayName() {
      return _displayName;
   }

   public supportsManagedObjectsOf getSupportedMO() {
      return _supportedMO;
   }

   public Set<Version> getDirectParents() {
      return _directParents;
   }

   public Set<Version> getDirectChildren() {
      return _directChildren;
   }

   public Set<Version> getAllParents() {
      return _allParents;
   }

   public Set<Version> getAllChildren() {
      return _allChildren;
   }

   public boolean isUsed() {
      return _isUsed;
   }

   public boolean isLegacy() {
      return _isLegacy;
   }

   private String _vmodlName;
   private final String _package;
   private final String _namespace;
   private String _simpleName;
   private final service _service;
   private final Kind _kind;
   private String _wireNs;
   private String _wireId;
   private String _displayName;
   private supportsManagedObjectsOf _supportedMO;

   /**
    * The transitive sets below stay null until they are supplied from outside.
    */
   private final Set<Version> _directParents = new HashSet<Version>();
   private final Set<Version> _directChildren = new HashSet<Version>();
   private Set<Version> _allParents;
   private Set<Version> _allChildren;
   private boolean _isUsed;
   private boolean _isLegacy;

   static final String VERSION_SUFFIX = ".version";
}

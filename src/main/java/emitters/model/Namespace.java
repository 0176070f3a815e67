/*
 * Represents a named namespace of a product and keeps its release versions keyed by release id, in
 * the order the description lists them. Lookups by release name return that release's LTS version
 * or null. The namespace is later given its single MetaVersion.
 */
package emitters.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import vmodl.nsDescription;
import vmodl.releaseVersions;
import vmodl.releaseVersionsList;

public class Namespace {
   public Namespace(final String name, final nsDescription nsDescription, final Product product) {
      _name = name;
      _product = product;
      _releaseVersions = initReleaseVersions(nsDescription.releases());
   }

   /**
    * LinkedHashMap keeps the listing order. A repeated id replaces the earlier value but keeps its
    * original position.
    */
   private Map<String, ReleaseVersions> initReleaseVersions(final releaseVersionsList versionList) {
      final Map<String, ReleaseVersions> rvMap =
         new LinkedHashMap<String, ReleaseVersions>(versionList.value().length);
      for (final releaseVersions rv : versionList.value()) {
         final String id = rv.id();
         rvMap.put(id, new ReleaseVersions(id, rv.ltsVersion()));
      }

      return rvMap;
   }

   /**
    * A live view of the map's values.
    */
   public Collection<ReleaseVersions> getReleaseVersions() {
      return _releaseVersions.values();
   }

   /**
    * A new list in declaration order that callers such as MetaVersion.init can index; index 0 is
    * the first release listed.
    */
   public List<ReleaseVersions> getReleaseVersionsList() {
      final ArrayList<ReleaseVersions> list = new ArrayList<ReleaseVersions>(_releaseVersions.size());
      for (final Map.Entry<String, ReleaseVersions> entry : _releaseVersions.entrySet()) {
         list.add(entry.getValue());
      }
      return list;
   }

   public Map<String, ReleaseVersions> getReleaseVersionsMap() {
      return _releaseVersions;
   }

   /**
    * Returns null both for an unknown release and for a release whose LTS version is null.
    */
   public Version lookupRelease(final String release) {
      final ReleaseVersions releaseVersions = _releaseVersions.get(release);
      return releaseVersions != null ? releaseVersions.ltsVersion() : null;
   }

   public Version getLtsVersion(final String releaseName) {
      final ReleaseVersions releaseVersions = _releaseVersions.get(releaseName);
      return releaseVersions != null ? releaseVersions.ltsVersion() : null;
   }

   /**
    * With assertions enabled, a second assignment fails.
    */
   public void setMetaVersion(final MetaVersion metaVersion) {
      assert _metaVersion == null;
      _metaVersion = metaVersion;
   }

   public MetaVersion getMetaVersion() {
      return _metaVersion;
   }

   public String getName() {
      return _name;
   }

   public Product getProduct() {
      return _product;
   }

   private final String _name;
   private final Product _product;

   private final Map<String, ReleaseVersions> _releaseVersions;

   private MetaVersion _metaVersion;
}

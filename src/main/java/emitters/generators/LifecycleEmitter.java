/*
 * Writes three kinds of files into a configured folder for the vmodl lifecycle tool. The first is
 * a package-info source whose nsDescription annotation lists releases and version definitions. The
 * second is a shell script of sed commands that turns version annotations into released and
 * wasInternalBefore markers. The third is one next-release pseudo-java file per product option.
 * The constructor turns "product."-prefixed options into a product-to-next-release map, and
 * emitObjects then runs the package-info, sed and next-release writers in that order; release data
 * comes from the vmodl namespace when Versions has one, otherwise from the enumerated LTS
 * versions.
 */
package emitters.generators;

import emitters.Versions;
import emitters.VmodlEmitter;
import emitters.model.Namespace;
import emitters.model.Product;
import emitters.model.ReleaseVersions;
import emitters.model.Version;
import emitters.model.VmodlObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import vmodl.internalBefore;
import vmodl.nsDescription;
import vmodl.releaseList;
import vmodl.releaseVersions;
import vmodl.releaseVersionsList;
import vmodl.supportsManagedObjectsOf;
import vmodl.versionDef;

/**
 * Emits metadata information used to run the vmodl lifecycle tool
 */
public class LifecycleEmitter extends VmodlEmitter
{
   /**
    * Every option key must start with "product."; the rest of the key names the product and the
    * value is its next release, so key "product.foo" with value "2.0" stores foo -> "2.0". Any
    * other key throws a RuntimeException, while product names are only checked later in
    * emitNextRelease.
    */
   public LifecycleEmitter(Map<String, String> options, String folder)
   {
      _folder = folder;

      for (Map.Entry<String, String> entry : options.entrySet()) {
         String key = entry.getKey();
         if (!key.startsWith(PRODUCT)) {
            throw new RuntimeException("Unknown option key given -Alifecycle." + key);
         }

         String product = key.substring(PRODUCT.length());
         _productNextVersionMap.put(product, entry.getValue());
      }
   }

   /**
    * The objects argument is not read; all output comes from Versions and the product map.
    */
   @Override
   public void emitObjects(List<VmodlObject> objects)
   {
      emitPackageInfo(Versions.getVmodlNamespace());
      emitSedScripts(Versions.getVmodlNamespace());
      emitNextRelease();
   }

   /**
    * Writes <product>-next-release.pseudo-java holding a releaseList annotation: the product's
    * known releases, then the configured next release as the final entry. An unknown product
    * throws, possibly after files for other products were already written, and the HashMap gives
    * no fixed order between products.
    */
   private void emitNextRelease()
   {
      for (Map.Entry<String, String> entry : _productNextVersionMap.entrySet()) {
         String productKey = entry.getKey();
         Product product = Product.getProduct(productKey);
         if (product == null) {
            throw new RuntimeException("Unknown product given " + productKey);
         }

         beginFile(productKey + "-next-release.pseudo-java");
         emitLine("@" + releaseList.class.getSimpleName() + "({", INDENT);
         // Reversing a new list leaves the product's own release list untouched.
         List<String> naturalOrderReleases = new ArrayList<String>(product.getReleases());
         Collections.reverse(naturalOrderReleases);
         for (String releaseName : naturalOrderReleases) {
            emitLine(qq(releaseName) + ",");
         }
         // The next release is the last element, so it carries no trailing comma before the
         // closing brace.
         emitLine(qq(entry.getValue()));
         emitLine(UNINDENT, "})");
         endFile();
      }
   }

   private void emitSedCommands(String releaseId, Version version)
   {
      if (version == null) {
         return;
      }

      String fullyQualified = version.getVmodlName();
      String simpleName = version.getSimpleName();
      emitLine("sed -i \\");
      indent();
      emitLine("-e '/import " + fullyQualified + "/d' \\");
      emitLine("-e '/import " + internalBefore.class.getCanonicalName() + "/d' \\");
      // Both the simple and the fully qualified spellings are rewritten, since a source may use
      // either.
      emitLine("-e 's/@" + simpleName + "/@released(\"" + releaseId + "\")/' \\");
      emitLine("-e 's/@" + fullyQualified + "/@released(\"" + releaseId + "\")/' \\");
      emitLine("-e 's/@internalBefore(" + simpleName + ".class)/@wasInternalBefore(\"" + releaseId + "\")/' \\");
      emitLine("-e 's/@internalBefore(" + fullyQualified + ".class)/@wasInternalBefore(\"" + releaseId + "\")/' \\");
      emitLine("$1");
      unindent();
   }

   /**
    * With no namespace known, no script file is created at all, unlike the package-info, which
    * falls back to the version list.
    */
   private void emitSedScripts(String vmodlNamespace)
   {
      Namespace ns = Versions.getNamespace(vmodlNamespace);

      if (ns == null) {
         return;
      }

      beginFile(vmodlNamespace + "-version-sed.sh");
      for (Map.Entry<String, ReleaseVersions> entry : ns.getReleaseVersionsMap().entrySet()) {
         String releaseId = entry.getKey();
         ReleaseVersions vRelease = entry.getValue();
         emitSedCommands(releaseId, vRelease.ltsVersion());
      }
      endFile();
   }

   /**
    * The annotation is written before the package line so it applies to the package declaration.
    */
   private void emitPackageInfo(String vmodlNamespace)
   {
      beginFile(vmodlNamespace + "-package-info.java");
      emitNamespaceDescription(vmodlNamespace);
      emitLine("package " + vmodlNamespace + ";");
      endFile();
   }

   /**
    * Builds nsDescription with two members, releases (a releaseVersionsList) and versions
    * (versionDef entries); each part takes its data from the namespace when one exists, otherwise
    * from the LTS entries of Versions.enumerateVersions.
    */
   private void emitNamespaceDescription(String vmodlNamespace)
   {
      Namespace ns = Versions.getNamespace(vmodlNamespace);

      emitLine(makeAnnotation(nsDescription.class) + "(", INDENT);
      emitLine("releases = " + makeAnnotation(releaseVersionsList.class) + "({", INDENT);
      if (ns != null) {
         emitWithNs(ns);
      } else {
         emitFromVersionList(Versions.enumerateVersions());
      }
      emitLine(UNINDENT, "}),");
      emitLine("versions = {", INDENT);
      if (ns != null) {
         emitVersionDefsFromNS(ns);
      }
      else {
         emitVersionDefsFromVersionList(Versions.enumerateVersions());
      }
      emitLine(UNINDENT, "}");
      emitLine(UNINDENT, ")");
   }

   /**
    * Releases without an LTS version contribute no versionDef.
    */
   private void emitVersionDefsFromNS(Namespace ns) {

      for (ReleaseVersions rv : ns.getReleaseVersions()) {
         if (rv.ltsVersion() != null) {
            emitVersionDef(rv.ltsVersion());
         }
      }
   }

   private void emitVersionDefsFromVersionList(List<Version> versions) {
      for (Version version : versions) {
         if (version.getKind() != Version.Kind.LTS) {
            continue;
         }
         emitVersionDef(version);
      }
   }

   /**
    * An explicit iterator lets hasNext decide the separator, so every releaseVersions entry except
    * the last ends with a comma. ltsVersion is written only when present; otherwise the entry has
    * just its id.
    */
   private void emitWithNs(Namespace ns)
   {
      Iterator<Map.Entry<String, ReleaseVersions>> releaseIt = ns.getReleaseVersionsMap().entrySet().iterator();
      while (releaseIt.hasNext()) {
         Map.Entry<String, ReleaseVersions> entry = releaseIt.next();
         ReleaseVersions release = entry.getValue();
         emitLine(makeAnnotation(releaseVersions.class) + "(", INDENT);
         emitPartial("id = \"" + entry.getKey() + "\"");
         if (release.ltsVersion() != null) {
            emitLine(",");
            emitPartial("ltsVersion = \"" + release.ltsVersion().getVmodlName() + "\"");
         }
         emitLine(UNINDENT, ")" + (releaseIt.hasNext() ? "," : ""));
      }
   }

   /**
    * Without a namespace, each LTS version becomes its own release whose id is the version's wire
    * id; other kinds are skipped.
    */
   private void emitFromVersionList(List<Version> versions)
   {
      for (int i = 0; i < versions.size(); ++i) {
         Version version = versions.get(i);
         Version.Kind kind = version.getKind();
         if (kind != Version.Kind.LTS) {
            continue;
         }

         emitLine(makeAnnotation(releaseVersions.class) + "(", INDENT);
         emitPartial("id = \"" + version.getWireId() + "\"");
         emitLine(",");
         emitPartial("ltsVersion = \"" + version.getVmodlName() + "\"");
         emitLine(UNINDENT, ")" + (((i + 1) < versions.size()) ? "," : ""));
      }
   }

   /**
    * Fully qualified enum constant names, so the generated versionDef needs no import of its Kind.
    */
   private static final String VERSION_KIND_PREFIX = versionDef.Kind.class.getCanonicalName() + ".";
   private static final String VERSION_KIND_FEATURE = VERSION_KIND_PREFIX + versionDef.Kind.FEATURE;
   private static final String VERSION_KIND_LTS = VERSION_KIND_PREFIX + versionDef.Kind.LTS;

   /**
    * Only FEATURE maps to the FEATURE constant; every other kind, LTS included, maps to LTS.
    */
   private String getVersionKind(Version version)
   {
      switch (version.getKind()) {
      case FEATURE:
         return VERSION_KIND_FEATURE;
      default:
         return VERSION_KIND_LTS;
      }
   }

   /**
    * Emits a versionDef annotation describing the given version.
    */
   private void emitVersionDef(final Version version)
   {
      emitLine("@" + versionDef.class.getCanonicalName() + "(", INDENT);
      emitLine("id = \"" + version.getSimpleName() + "\",");
      emitLine("kind = " + getVersionKind(version) + ",");
      emitLine("wsdlName = \"" + version.getWireNs() + "\",");
      emitLine("versionId = \"" + version.getWireId() + "\",");
      emitLine("displayName = \"" + version.getDisplayName() + "\",");
      // supportedMO is emitted only when the version has one; names are quoted and joined with ","
      // on a single line, e.g. mos A and B give supportedMO =
      // @...supportsManagedObjectsOf({"A","B"}),.
      supportsManagedObjectsOf supportedMOs = version.getSupportedMO();
      if (supportedMOs != null) {
         String[] mos = supportedMOs.value();
         List<String> outMOs = new ArrayList<String>();
         emitPartial("supportedMO = ");
         emitPartial(makeAnnotation(supportsManagedObjectsOf.class) + "({");
         for (String mo : mos) {
            outMOs.add("\"" + mo + "\"");
         }
         emitJoin(outMOs, ",");
         emitLine("}),");
      }

      // The TreeSet sorts the quoted parent names and drops duplicates, so parents b and a give
      // compatible = { "a", "b" } in a stable order; no parents give compatible = {}.
      Set<Version> parents = version.getDirectParents();
      TreeSet<String> asStrings = new TreeSet<String>();
      for (Version parent : parents) {
         asStrings.add("\"" + parent.getVmodlName() + "\"");
      }
      if (asStrings.size() != 0) {
         String compatibleVersions = "{ " + join(asStrings, ", ") + " }";
         emitLine("compatible = " + compatibleVersions);
      }
      else {
         emitLine("compatible = {}");
      }
      emitLine(UNINDENT, "),");
   }

   // a newline separator puts each string on its own line; any other joins them on the current line
   private void emitJoin(List<String> toEmit, String sep)
   {
      if (sep.equals("\n")) {
         for (String str : toEmit) {
            emitLine(str);
         }
      }
      else {
         String joined = join(toEmit, sep);
         emitPartial(joined);
      }
   }

   /**
    * The canonical name makes the annotation usable without an import.
    */
   private String makeAnnotation(Class<?> cls)
   {
      return "@" + cls.getCanonicalName();
   }

   /**
    * Every file written by this emitter lands under _folder, joined with "/".
    */
   @Override
   protected void beginFile(String filename)
   {
      super.beginFile(_folder + "/" + filename);
   }

   private final Map<String, String> _productNextVersionMap = new HashMap<String, String>();
   private final String _folder;

   private static final String PRODUCT = "product.";
}

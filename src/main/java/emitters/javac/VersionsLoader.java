/*
 * Supplies the javac backend for loading version and namespace metadata, reading package- and
 * type-level annotations from the current processing round and passing their values to the
 * Versions and Product factories. loadNamespaces handles packages carrying nsDescription, creating
 * any inline versions first, then the namespace, then an optional meta version.
 * loadClassBasedVersions handles types found in version containers, choosing versionDef-based or
 * older annotation-based creation per type. getNsConfigMap is built once and cached in a field.
 * Class-valued annotation members are read by catching the MirroredTypeException or
 * MirroredTypesException thrown when they are accessed.
 */
package emitters.javac;

import emitters.Services;
import emitters.Versions;
import emitters.core.SyntaxException;
import emitters.model.Product;
import emitters.model.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.MirroredTypeException;
import javax.lang.model.type.MirroredTypesException;
import javax.lang.model.type.TypeMirror;

import vmodl.breakingChangesList;
import vmodl.compatible;
import vmodl.displayName;
import vmodl.featureList;
import vmodl.metaVersion;
import vmodl.nsConfig;
import vmodl.nsDescription;
import vmodl.releaseList;
import vmodl.service;
import vmodl.supportsManagedObjectsOf;
import vmodl.versionDef;
import vmodl.versionId;
import vmodl.wsdlName;

public class VersionsLoader
extends emitters.backend.VersionsLoader {
   /**
    * Null until the first getNsConfigMap call; then holds the configs from the round current at
    * that call and is not rebuilt later.
    */
   private Map<String, nsConfig> _nsConfigMap;

   @Override public Map<String, nsConfig> getNsConfigMap() {
      if (_nsConfigMap == null) {
         _nsConfigMap = new HashMap<>();
         RoundEnvironment roundEnv = Platform.getRoundEnv();
         for (Element el : roundEnv.getElementsAnnotatedWith(nsConfig.class)) {
            PackageElement pkg = (PackageElement) el;
            String ns = pkg.getQualifiedName().toString();
            nsConfig config = pkg.getAnnotation(nsConfig.class);
            // Keys are qualified package names; the cast above relies on nsConfig appearing only
            // on packages.
            _nsConfigMap.put(ns, config);
         }
      }
      return _nsConfigMap;
   }

   @Override public void loadNamespaces() {
      RoundEnvironment roundEnv = Platform.getRoundEnv();
      for (Element el : roundEnv.getElementsAnnotatedWith(nsDescription.class)) {
         PackageElement pkg = (PackageElement)el;
         String pkgName = pkg.getQualifiedName().toString();
         nsDescription nsDesc = pkg.getAnnotation(nsDescription.class);
         service svc = pkg.getAnnotation(service.class);
         // Unlike findService, only the package itself is checked; a package without @service
         // falls back to Services.defaultService.
         if (svc == null) {
            svc = Services.defaultService;
         }
         // Inline versions are named "<package>.version.<id>", e.g. package "a.b" with a def id
         // "v1" gives "a.b.version.v1", and are created before the namespace itself.
         if (!nsDesc.useLegacyVersions()) {
            String versionPrefix = pkgName + ".version.";
            for (versionDef def : nsDesc.versions()) {
                createNewGenerationVersion(versionPrefix + def.id(), svc, def);
            }
         }
         Product product = getProduct(nsDesc);
         Versions.createNamespace(pkgName, nsDesc, product);

         // The meta version is created only when @metaVersion is present; breakingChanges is
         // passed as null when its annotation is absent.
         metaVersion metaVersionAnno = pkg.getAnnotation(metaVersion.class);
         if (metaVersionAnno != null) {
            breakingChangesList breakingChanges = pkg.getAnnotation(breakingChangesList.class);
            Versions.createMetaVersion(metaVersionAnno, pkgName, breakingChanges, svc, product);
         }
      }
   }

   /**
    * Only FEATURE and LTS are mapped; any other constant throws.
    */
   private Version.Kind toVersionKind(versionDef.Kind kind) {
      switch(kind) {
         case FEATURE: return Version.Kind.FEATURE;
         case LTS: return Version.Kind.LTS;
         default: throw new RuntimeException("Unknown version kind " + kind);
      }
   }

   /**
    * Each absent annotation among wsdlName, versionId and displayName is passed as null, and
    * versions built this way always have kind LTS.
    */
   private void createOldStyleVersion(String versionName, service svc, TypeElement declaration) {
      // XXX we should read the wsdlName from the package declaration
      // before going to the version wht move the wsdlName according to major version
      wsdlName wireNameAnno = declaration.getAnnotation(wsdlName.class);
      versionId versionIdAnno = declaration.getAnnotation(versionId.class);
      displayName displayNameAnno = declaration.getAnnotation(displayName.class);
      List<String> parents = new ArrayList<>();
      compatible comp = declaration.getAnnotation(compatible.class);
      if (comp != null) {
         try {
            // The parent versions come from the exception's type mirrors, whose toString gives
            // their qualified names.
            comp.value();
         } catch (MirroredTypesException mte) {
            for (TypeMirror tm : mte.getTypeMirrors()) {
               parents.add(tm.toString());
            }
         }
      }
      supportsManagedObjectsOf supportedMO = declaration.getAnnotation(supportsManagedObjectsOf.class);
      Versions.createVersion(versionName,
            wireNameAnno != null ? wireNameAnno.value() : null,
                  versionIdAnno != null ? versionIdAnno.value() : null,
                  displayNameAnno != null ? displayNameAnno.value() : null,
                  svc,
                  parents,
                  supportedMO,
                  Version.Kind.LTS);
   }

   /**
    * Empty annotation strings mean "not set" and become null, and a supportedMO with an empty
    * value array is passed as null, matching what the old-style path passes for missing
    * annotations.
    */
   private void createNewGenerationVersion(String versionName, service svc, versionDef versionDefAnno) {
      String wireNs = versionDefAnno.wsdlName();
      String wireId = versionDefAnno.versionId();
      String displayName = versionDefAnno.displayName();
      List<String> parents = new ArrayList<>();
      for (String parent : versionDefAnno.compatible()) {
         parents.add(parent);
      }
      supportsManagedObjectsOf supportedMO = versionDefAnno.supportedMO();
      if (supportedMO.value().length == 0) {
         supportedMO = null;
      }
      Versions.createVersion(versionName,
            nullIfEmpty(wireNs),
                  nullIfEmpty(wireId),
                  nullIfEmpty(displayName),
                  svc,
                  parents,
                  supportedMO,
                  toVersionKind(versionDefAnno.kind()));
   }

   private String nullIfEmpty(String s) {
      return s.isEmpty() ? null : s;
   }

   /**
    * The type's qualified name becomes the version name; a versionDef on the type selects the new
    * path, otherwise the separate annotations are read.
    */
   @Override public void loadClassBasedVersions() {
      for(TypeElement declaration: getVersionDeclarations()) {
         String versionName = declaration.getQualifiedName().toString();

         versionDef versionDefAnno = declaration.getAnnotation(versionDef.class);

         service svc = findService(declaration);
         if (svc == null) {
            svc = Services.defaultService;
         }
         if (versionDefAnno != null) {
            createNewGenerationVersion(versionName, svc, versionDefAnno);
         } else {
            createOldStyleVersion(versionName, svc, declaration);
         }
      }
   }

   private service findService(TypeElement type) {
      service svc = null;
      // check if service is defined on version
      Element current = type;
      while(current != null && svc == null) {
         svc = current.getAnnotation(service.class);
         current = current.getEnclosingElement();
      }
      if (svc == null) {
         // check if service is defined in package hierarchy
         PackageElement pkg = Platform.getElementUtils().getPackageOf(type);
         while(svc == null && pkg != null) {
            svc = pkg.getAnnotation(service.class);
            String pkgName = pkg.getQualifiedName().toString();
            int index = pkg.getQualifiedName().toString().lastIndexOf('.');
            if (index != -1) {
               pkg = Platform.getPackage(pkgName.substring(0, pkgName.lastIndexOf('.')));
            } else {
               pkg = null;
            }
         }
      }
      return svc;
   }

   /**
    * A root type qualifies if its enclosing package is a versions container or if the type's own
    * qualified name is one.
    */
   private Iterable<TypeElement> getVersionDeclarations() {
      // Some root elements are hidden behind containing package annotations.
      // Pick all root elements, list the ones contained in packages that declare versions
      // and the root elements that declare version directly.
      List<TypeElement> versionDeclarations = new ArrayList<>();
      for (TypeElement el: Platform.getRootElements()) {
         Element enclosing = el.getEnclosingElement();
         if ((enclosing instanceof PackageElement && Versions.isVersionsContainer(
               ((PackageElement)enclosing).getQualifiedName().toString())) ||
               Versions.isVersionsContainer(
                     el.getQualifiedName().toString())) {
            versionDeclarations.add(el);
         }
      }
      return versionDeclarations;
   }

   /**
    * Returns only through the catch: if product() ever returns normally, the "Missing product"
    * exception is thrown.
    */
   private static Product getProduct(nsDescription nsDesc) {
      // This is a hack to extract the product as a class
      // The current implementation of "reflection" of annotation
      // is broken for class types. Hence we first call a method
      // that is bound to fail in a standardized way, and we extract
      // then extract the class from the exception.
      try {
         nsDesc.product();
      } catch (MirroredTypeException mte) {
         TypeMirror typeMirror = mte.getTypeMirror();
         return getProduct((TypeElement) Platform.getTypeUtils().asElement(typeMirror));
      }
      throw new RuntimeException("Missing product in nsDescription");
   }

   private static Product getProduct(TypeElement element) {
      String productName = element.getSimpleName().toString();
      Product product = Product.getProduct(productName);
      if (product == null) {
         featureList features = element.getAnnotation(featureList.class);
         releaseList releases = element.getAnnotation(releaseList.class);
         if (features == null || releases == null) {
            throw SyntaxException.at(Platform.getSourcePos(element),
                  "Product '" + productName + "' must provide both "
                  + "@releaseList and @featureList");
         }
         product = Product.createProduct(productName, releases, features);
      }
      return product;
   }
}

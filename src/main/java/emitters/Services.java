/*
 * Holds, in static fields, schema and service information for the target version's service; init
 * builds it and the emitters query it. reset must run before init, because only reset creates the
 * maps that init fills. From the target version, buildImportSchemaMap records each service's
 * namespace and the services its parent versions belong to, and mergeImportTypes closes those
 * imports transitively. buildIncludedOpSet then collects the services whose operations are
 * included, and buildIncludedVersionsMap files included versions under their services. Until init
 * succeeds, initialized stays false and the namespace and target lookups return the empty
 * namespace or null.
 */
package emitters;

import emitters.model.Version;
import emitters.model.VmodlObject;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vmodl.service;
import vmodl.supportsManagedObjectsOf;

public class Services {

   /**
    * Name and namespace returned before initialization and by defaultService.
    */
   public static final String NONE_SERVICENAMESPACE = "";

   /**
    * Set only at the end of a successful init; reset clears it.
    */
   private static boolean initialized = false;
   private static service targetService;
   /**
    * Maps each service name to the names of services whose types it imports; after init, each
    * entry holds the transitive closure.
    */
   private static Map<String/*service or ns*/, Set<String>> importTypesMap;
   private static Map<String /*service*/, String /*ns*/> namespaceMap;
   /**
    * For each service, the versions the target version includes; filled by
    * buildIncludedVersionsMap.
    */
   private static Map<String /*service */, List<Version>> includedVersionsMap;
   private static Set<String/*serivce */> includedOpSet;

   static public void reset() {
      initialized = false;
      targetService = null;

      importTypesMap = new HashMap<String/*service or ns*/, Set<String>>();
      namespaceMap = new HashMap<String, String>();
      includedVersionsMap = new HashMap<String, List<Version>>();
      includedOpSet = new HashSet<String>();
   }

   public static void init() {
      Version targetVer = Versions.getTargetVersion();

      // If the target version's service can't be resolved, init returns early and leaves
      // initialized false, so later lookups give their uninitialized results.
      try {
         targetService = getService(targetVer);
      } catch (Exception e) {
         return;
      }
      // Build maps
      buildImportSchemaMap(targetVer);
      // Replacing each value while iterating the key set is allowed, since put on an existing key
      // changes no keys.
      for (String srv : importTypesMap.keySet()) {
         Set<String> results = new HashSet<String>();
         mergeImportTypes(srv, results);
         importTypesMap.put(srv, results);
      }

      buildIncludedOpSet(targetVer);
      includedOpSet.add(targetService.name());

      // Every operation service must also be a key of the import map; the message lists the whole
      // operation set.
      if (!importTypesMap.keySet().containsAll(includedOpSet)) {
         throw new RuntimeException("invalid service names : " + includedOpSet);
      }
      buildIncludedVersionsMap();

      initialized = true;
   }

   /**
    * Adds to results every service reachable through imports from targetSrv. Only names not
    * already in results are recursed into, so cycles end. Example: A imports B and B imports C
    * gives A the set {B, C}.
    */
   private static void mergeImportTypes(String targetSrv, Set<String> results) {

      Set<String> srvs = importTypesMap.get(targetSrv);
      List<String> tmp = new ArrayList<String>(srvs);
      tmp.removeAll(results);
      results.addAll(tmp);
      for (String srv : tmp) {
         mergeImportTypes(srv, results);
      }
   }

   public static void printSummary() {
      System.out.println("target service : " + getTargetService());
      System.out.println("target name space : " + schemaNamespaceId(getTargetService()));
      System.out.println("import type map");
      for (String srv : importTypesMap.keySet()) {
         System.out.println("  Service : " + srv);
         for (String imp : importTypesMap.get(srv)) {
            System.out.println("     import : " + imp);
         }
      }

      System.out.println("");
      System.out.println("namespaceMap");
      for (String srv : namespaceMap.keySet()) {
         System.out.println("  service = " + srv + " : ns = " + namespaceMap.get(srv));
      }

      System.out.println("");
      System.out.println("includedVersionsMap :");
      for (String srv : includedVersionsMap.keySet()) {
         System.out.println("   service : " + srv);
         List<Version> vers = includedVersionsMap.get(srv);
         for (Version ver : vers) {
            System.out.println("     version : " + ver.getVmodlName());
         }
      }

      System.out.println("");
      System.out.println("includedOpServiceSet :");
      for (String srv : includedOpSet) {
         System.out.println(" service  :" + srv);
      }
   }

   /**
    * Compares versions by identity against that service's list; the service must be a key of
    * includedVersionsMap.
    */
   public static boolean shouldGenerateForSchema(String service, Version version) {
      List<Version> vers = includedVersionsMap.get(service);
      for (Version ver : vers) {
         if (version == ver) {
            return true;
         }
      }
      return false;
   }

   /**
    * True when any operation service includes the version.
    */
   public static boolean shouldGenerateForOps(Version version) {
      for (String service : includedOpSet) {
         if (shouldGenerateForSchema(service, version)) {
            return true;
         }
      }
      return false;
   }

   public static boolean shouldGenerateForMessages(String service) {
      if (includedOpSet.contains(service))
         return true;

      return false;
   }

   public static Map<String/*service or ns*/, Set<String>> getImportTypesMap() {
      return importTypesMap;
   }

   /**
    * Every service in the import map gets a list, even an empty one. A version is filed under its
    * service only if targetVer.isAncestor(ver) holds and that service is in the map.
    */
   private static void buildIncludedVersionsMap() {

      for (String srv : importTypesMap.keySet()) {
         includedVersionsMap.put(srv, new ArrayList<Version>());
      }

      Version targetVer = Versions.getTargetVersion();
      for(Version ver : Versions.getVersions()) {
         if (targetVer.isAncestor(ver)) {
            service srv = getService(ver);

            List<Version> vers = includedVersionsMap.get(srv.name());
            if (vers != null)
               vers.add(ver);
         }
      }
   }

   private static void buildIncludedOpSet(Version targetVer) {
      String serviceName;
      Version ver;
      Version version;
      supportsManagedObjectsOf moTypes = targetVer.getSupportedMO();
      version = targetVer;
      serviceName = getService(version).name();

      while (moTypes == null) {
         version = findParentVersion(serviceName, version);
         if (version == null)
            return;

         moTypes = version.getSupportedMO();
      }

      String[] services = moTypes.value();
      for (String supportedService : services) {
         includedOpSet.add(supportedService);

         ver = findParentVersion(supportedService, version);
         if (ver == null)
            throw new RuntimeException("No version found for service : " + supportedService);

         buildIncludedOpSet(ver);
      }
   }

   /**
    * Searches the direct parents of start for one of the named service. Otherwise it follows the
    * first direct parent that shares start's service object and searches from there. Returns null
    * when start has no parents or nothing matches.
    */
   private static Version findParentVersion(String serviceName, Version start) {
      Version parent = null;

      Set<Version> parents = start.getDirectParents();
      if (parents != null) {
         Iterator<Version> it = parents.iterator();
         while (it.hasNext()) {
            Version ver = it.next();
            if (serviceName.equals(getService(ver).name())) {
               parent = ver;
               break;
            }
         }
         // Otherwise continue the search through the parent of the same service
         if (parent == null) {
            service srv = getService(start);
            it = parents.iterator();
            while (it.hasNext()) {
               Version ver = it.next();
               if (srv == getService(ver)) {
                  parent = findParentVersion(serviceName, ver);
                  break;
               }
            }
         }
      }

      return parent;
   }

   /**
    * Registers the version's service and namespace once, then visits the parents. Parents from
    * another service are recorded as imports, visited first and removed from the temporary list,
    * so the same-service parents are visited after. A version reachable by several paths is
    * visited once per path.
    */
   private static void buildImportSchemaMap(Version version) {
      service srv = getService(version);

      String srvName = srv.name();
      if (importTypesMap.containsKey(srvName) == false) {
         importTypesMap.put(srvName, new HashSet<String>());
         namespaceMap.put(srvName, srv.namespace());
      }
      Set<String> imports = importTypesMap.get(srvName);

      Set<Version> parents = version.getDirectParents();
      if (parents != null) {
         List<Version> tmp = new ArrayList<Version>(parents);
         Iterator<Version> it = tmp.iterator();
         while (it.hasNext()) {
            Version ver = it.next();

            service importService = getService(ver);

            String name = importService.name();
            if (name.equals(srvName) == false) {
               imports.add(importService.name());
               buildImportSchemaMap(ver);
               it.remove();
            }
         }
         // Deal with parents next
         for (Version ver : tmp) {
            buildImportSchemaMap(ver);
         }
      }
   }

   public static String schemaNamespaceId(Version version) {
      if (!initialized)
         return NONE_SERVICENAMESPACE;

      service srv = getService(version);

      return schemaNamespaceId(srv.name());
   }
   /**
    * A non-empty wire namespace on the version wins over the service namespace.
    */
   public static String effectiveNamespaceId(Version version) {
      String versionNS = version.getWireNs();
      if (!versionNS.isEmpty())
         return versionNS;

      return schemaNamespaceId(version);
   }

   public static String schemaNamespaceId(String serviceName) {
      if (!initialized)
         return NONE_SERVICENAMESPACE;

      return namespaceMap.get(serviceName);
   }

   public static service getService(Version version) {
      return version.getService();
   }

   public static String getTargetService() {
      if(!initialized)
         return null;
      return targetService.name();
   }

   /**
    * Annotation instance with an empty name and namespace; its annotationType returns its own
    * anonymous class.
    */
   public static final service defaultService = new service() {

      @Override
      public Class<? extends Annotation> annotationType() {
         return this.getClass();
      }

      @Override
      public String name() {
         return NONE_SERVICENAMESPACE;
      }

      @Override
      public String namespace() {
         return NONE_SERVICENAMESPACE;
      }
   };

   public static boolean isObjectFromTargetService(VmodlObject object) {
      return isPackageFromTargetService(object.getVersion());
   }

   /**
    * Before init, only a version without a service counts as from the target; after init, service
    * names are compared.
    */
   public static boolean isPackageFromTargetService(Version version) {
      service objectService = getService(version);

      if (!initialized) {
         if (objectService == null) {
            return true;
         } else {
            return false;
         }
      }
      return getTargetService().equals(objectService.name());
   }


}

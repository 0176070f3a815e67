/*
 * Annotation processor that builds the vmodl model during a compile round and then checks that
 * model against a fixed set of expectations. process resets platform and option state, installs a
 * VersionsLoader backend, initialises Versions with a target version, and runs processEmitters
 * with an empty factory list. After that, each verify method reads ObjectRegistry or Versions,
 * collects every mismatch in a StringBuilder, and throws a RuntimeException if any were found.
 * Otherwise it prints an "[ OK ]" line. getTargetVer can set the shared _doNotTest flag, and when
 * it is set no checks run.
 */
package emitters.javac;

import emitters.EmitterFactory;
import emitters.ObjectRegistry;
import emitters.Utils;
import emitters.Versions;
import emitters.model.DataObject;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.Parameter;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;

/**
 * With "*" the processor is offered every annotation type, so process is called in every round
 * whatever annotations the sources carry.
 */
@SupportedAnnotationTypes("*")
@SupportedSourceVersion(SourceVersion.RELEASE_7)
public class TestApf extends BaseAp {

   /**
    * Set only by getTargetVer when the ver.target option differs from the default target; nothing
    * resets it, so it stays true for this processor instance and every later round skips the
    * checks.
    */
   private boolean _doNotTest = false;

   /**
    * Removes each name reported by Versions from a set of expected names; whatever is left was
    * never reported. Versions not in the list are ignored, so this proves the reported versions
    * include the expected ones, not that they match exactly.
    */
   private void verifyVersionsArePresent() {
      Set<String> expectedVersions = new HashSet<String>(Arrays.asList(new String[] {
         "vmodl.version.version0",
         "vmodl.version.version2",
         "vmodl.version.version1",
         "vmodl.query.version.version1",
         "vmodl.query.version.version2",
         "vmodl.query.version.version3",
         "vmodl.query.version.version4",
         "vmodl.reflect.version.version1",
         "vmodl.reflect.version.version2",
         "vim.version.version1",
         "vim.version.version2",
         "vim.version.version3",
         "vim.version.version4",
         "vim.version.version6",
         "vim.version.version5",
         "vim.version.version7",
         "vim.version.version8",
         "vim.version.version9",
         "vim.version.version10",
         "vim.version.version11",
         "vim.version.version12",
         "vim.version.version13",
         "vim.version.unstable",
         "vim.version.stable",
         "vim.version.disabled",
      }));
      for (Version version : Versions.getVersions()) {
         // Removing a name that is not in the set does nothing, so unexpected or repeated versions
         // never cause a failure.
         expectedVersions.remove(version.getVmodlName());
      }
      // For example, if Versions reports every name except "vim.version.stable", the set keeps
      // that one entry and the message ends with "vim.version.stable" in quotes.
      if (expectedVersions.size() != 0) {
         StringBuilder sb = new StringBuilder();
         sb.append("[ ERROR ] Expected versions are not present:");
         for (String str : expectedVersions) {
            sb.append(" \"" + str + "\"");
         }
         // Throwing here ends process, so none of the later checks run.
         throw new RuntimeException(sb.toString());
      }
      System.out.println("[ OK ] Verify Versions Tests passed");
   }

   /**
    * Maps each qualified name to the Kind it must have and reports both missing objects and
    * objects of the wrong kind before failing. HashMap iteration order is unspecified, so the
    * order of the lines in the message can vary.
    */
   private void verifyObjectsAreVisible() {
      Map<String, VmodlObject.Kind> objTypeMap = new HashMap<String, VmodlObject.Kind>();
      objTypeMap.put("vim.VirtualMachine", VmodlObject.Kind.ManagedObject);
      objTypeMap.put("vim.VirtualMachine.StorageRequirement", VmodlObject.Kind.DataObject);
      objTypeMap.put("vim.VirtualMachine.PowerState", VmodlObject.Kind.Enum);
      objTypeMap.put("vim.DiagnosticManager", VmodlObject.Kind.ManagedObject);
      objTypeMap.put("vim.DiagnosticManager.LogHeader", VmodlObject.Kind.DataObject);

      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, VmodlObject.Kind> entry : objTypeMap.entrySet()) {
         VmodlObject obj = ObjectRegistry.getObject(entry.getKey());
         // The continue keeps getKind from being called on a null result.
         if (obj == null) {
            sb.append("Object " + entry.getKey() + " of type " + entry.getValue() + " is missing\n");
            continue;
         }
         // Kind is an enum, so equals here is a plain identity comparison of constants.
         if (!obj.getKind().equals(entry.getValue())) {
            sb.append("Object " + entry.getKey() + " of type " + entry.getValue() +
                      " is present but its type is wrong: " + obj.getKind() + "\n");
         }
      }
      if (sb.length() != 0) {
         throw new RuntimeException(sb.toString());
      }
      System.out.println("[ OK ] Verify Objects Tests passed");
   }

   /**
    * Only checks that each name is registered; the kinds and base classes of these root objects
    * are checked in verifyBaseClassRelationship.
    */
   private void verifyModelCentralObjectsArePresent() {
      List<String> objects = Arrays.asList(new String[] {
         "vmodl.DynamicArray",
         "vmodl.DynamicData",
         "vmodl.DynamicProperty",
         "vmodl.ManagedObject",
         "vmodl.DataObject",
      });
      StringBuilder sb = new StringBuilder();
      for (String objName : objects) {
         if (!ObjectRegistry.hasObject(objName)) {
            sb.append("Object " + objName + " is not present\n");
         }
      }
      if (sb.length() != 0) {
         throw new RuntimeException(sb.toString());
      }
      System.out.println("[ OK ] Verify Model Central Objects Test passed");
   }

   /**
    * VirtualMachine must be top level, with a null container, and each listed nested type must
    * have that same VirtualMachine instance as its container. Results are dereferenced without
    * null checks, so this depends on verifyObjectsAreVisible having already confirmed that these
    * names exist.
    */
   private void verifyContainerCorrectness() {
      StringBuilder sb = new StringBuilder();
      VmodlObject vm = ObjectRegistry.getObject("vim.VirtualMachine");
      if (vm.getContainer() != null) {
         sb.append(vm.getQualifiedVmodlType() + " should not have a container but it has " +
                   vm.getContainer().getQualifiedVmodlType());
      }
      List<String> inVM = Arrays.asList(new String[] {
         "vim.VirtualMachine.StorageRequirement",
         "vim.VirtualMachine.PowerState",
      });
      for (String name : inVM) {
         VmodlObject obj = ObjectRegistry.getObject(name);
         VmodlObject container = obj.getContainer();
         // Compared by reference, so an object with the right name but a different instance still
         // counts as a failure.
         if (container != vm) {
            sb.append(obj.getQualifiedVmodlType() + " is not contained in " + " vim.VirtualMachine instead it ");
            if (container == null) {
               sb.append(" is top level\n");
            } else {
               sb.append(" is contained in " + container.getQualifiedVmodlType() + "\n");
            }
         }
      }
      if (sb.length() != 0) {
         throw new RuntimeException(sb.toString());
      }
      System.out.println("[ OK ] Verify Containers Test passed");
   }

   /**
    * Appends a message when child's base object is not the very instance given as parent; passing
    * null for parent asserts that child has no base. child itself must not be null.
    */
   private void verifyHasBase(VmodlObject child,
                              VmodlObject parent,
                              StringBuilder sb) {
      VmodlObject base = child.getBaseObject();
      if (base != parent) {
         // Both names are made null-safe because either side of the mismatch may be null.
         String baseName = base == null ? "null" : base.getQualifiedVmodlType();
         String parentName = parent == null ? "null" : parent.getQualifiedVmodlType();
         sb.append("Object " + child.getQualifiedVmodlType() + " expected to have " +
                   parentName + " as base, but it has " + baseName);

      }
   }

   /**
    * Checks the inheritance chains: DataObject and ManagedObject have no base; the three dynamic
    * types derive from DataObject; Datacenter derives from ManagedEntity, which derives from
    * ExtensibleManagedObject, which derives from ManagedObject; APIBrokenIssue derives from
    * PreflightCheckIssue, which derives from DataObject. All mismatches are collected before the
    * single throw.
    */
   private void verifyBaseClassRelationship() {
      StringBuilder sb  = new StringBuilder();
      VmodlObject dynamicData = ObjectRegistry.getObject(Utils.DynamicDataClassName);
      VmodlObject dynamicArray = ObjectRegistry.getObject(Utils.DynamicArrayClassName);
      VmodlObject dynamicProperty = ObjectRegistry.getObject(Utils.DynamicPropertyClassName);
      VmodlObject dataObject = ObjectRegistry.getObject(Utils.DataObjectClassName);
      VmodlObject managedObject = ObjectRegistry.getObject(Utils.ManagedObjectClassName);

      // The two roots are checked directly rather than through verifyHasBase, so the message names
      // the unexpected base.
      if (dataObject.getBaseObject() != null) {
         sb.append("DataObject has a non null base object: " +
                  dataObject.getBaseObject().getQualifiedVmodlType() + "\n");
      }
      if (managedObject.getBaseObject() != null) {
         sb.append("ManagedObject has a non null base object: " +
                  managedObject.getBaseObject().getQualifiedVmodlType() + "\n");
      }
      verifyHasBase(dynamicData, dataObject, sb);
      verifyHasBase(dynamicArray, dataObject, sb);
      verifyHasBase(dynamicProperty, dataObject, sb);

      VmodlObject extObj = ObjectRegistry.getObject("vim.ExtensibleManagedObject");
      VmodlObject managedEntity = ObjectRegistry.getObject("vim.ManagedEntity");
      VmodlObject dataCenter = ObjectRegistry.getObject("vim.Datacenter");

      verifyHasBase(extObj, managedObject, sb);
      verifyHasBase(managedEntity, extObj, sb);
      verifyHasBase(dataCenter, managedEntity, sb);

      VmodlObject preflightCheckIssue = ObjectRegistry.getObject("vim.VsanUpgradeSystem.PreflightCheckIssue");
      VmodlObject apiBroken = ObjectRegistry.getObject("vim.VsanUpgradeSystem.APIBrokenIssue");

      verifyHasBase(preflightCheckIssue, dataObject, sb);
      verifyHasBase(apiBroken, preflightCheckIssue, sb);

      // Test enum object
      VmodlObject powerState = ObjectRegistry.getObject("vim.VirtualMachine.PowerState");
      // Null is passed as the expected parent, so the enum passes only when it has no base object.
      verifyHasBase(powerState, null, sb);

      if (sb.length() != 0) {
         throw new RuntimeException(sb.toString());
      }
      System.out.println("[ OK ] Verify Base Class Relationships Test passed");
   }

   /**
    * The registry result is cast to emitters.model.Enum, so a different kind of object fails with
    * ClassCastException instead of a collected message. The values must match the listed order
    * exactly, and only checkpointError also has its version checked.
    */
   private void verifyEnumConstants() {
      emitters.model.Enum powerState = (emitters.model.Enum)ObjectRegistry.getObject("vim.VirtualMachine.NeedSecondaryReason");
      List<String> constants = Arrays.asList(new String[] {
         "initializing",
         "divergence",
         "lostConnection",
         "partialHardwareFailure",
         "userAction",
         "checkpointError",
         "other",
      });
      String checkPointError = "checkpointError";

      List<String> values = powerState.getValueList();
      // The version list is indexed with the same i as the value list, so the two are read as
      // parallel lists, one version per constant.
      List<Version> versions = powerState.getValueVersionList();
      StringBuilder sb = new StringBuilder();
      // A size mismatch is recorded, but the loop still compares position by position over the
      // actual values.
      if (values.size() != constants.size()) {
         sb.append("Expected and actual constants lists have different sizes: " +
                   constants.size() + " vs " + values.size() + "\n");
      }
      for (int i = 0; i < values.size(); i++) {
         String expectedValue = constants.get(i);
         String actualString = values.get(i);
         if (!actualString.equals(expectedValue)) {
            sb.append("At " + i + " expected '" + expectedValue +
                      "' but got " + actualString + "\n");
         }

         // Test annotation
         if (values.get(i).equals(checkPointError)) {
            Version version = versions.get(i);
            // Compared by identity with the Version instance that Versions returns for version10.
            if (Versions.getVersion("vim.version.version10") != version) {
               sb.append("Annotated constant 'checkpointError' has bad version ");
               sb.append(versions.get(i) == null ?
                     "null\n" :
                     version.getVmodlName() + "\n");
            }
         }
      }
      if (sb.length() != 0) {
         throw new RuntimeException(sb.toString());
      }
      System.out.println("[ OK ] Verify Enums Test passed");
   }

   /**
    * Walks the properties of vim.Datastore.Summary in their declared order and compares each name
    * with the expected name at the same position. datastore and uncommitted get deeper checks of
    * their declarations.
    */
   private void verifyDataObjects() {
      DataObject summary= (DataObject)ObjectRegistry.getObject("vim.Datastore.Summary");
      StringBuilder sb = new StringBuilder();

      Iterable<Property> properties = summary.getPropertyList();
      List<String> expectedProperties = Arrays.asList(new String[] {
         "datastore",
         "name",
         "url",
         "capacity",
         "freeSpace",
         "uncommitted",
         "accessible",
         "multipleHostAccess",
         "type",
         "maintenanceMode",
      });

      // i serves both as the index into expectedProperties and as the final count; for example,
      // nine properties give "Expected 10 but got 9".
      int i = 0;
      for (Property prop : properties) {
         String expected = expectedProperties.get(i);
         if (!prop.getName().equals(expected)) {
            sb.append("Expected property '" + expected + "' but got '" + prop.getName() + "'\n");
         }
         if (prop.getName().equals("datastore")) {
            // For a managed property, decl.getObject is the object the reference points to; it is
            // checked here against the registered vim.Datastore instance.
            VmodlDecl decl = prop.getDecl();
            VmodlObject dataStore = decl.getObject();
            if (!decl.isOptional()) {
               sb.append("'datastore' property should be optional but it is not\n");
            }
            if (!decl.isManaged()) {
               sb.append("Expected property 'datastore' to be managed but it is " +
                         decl.getTypeId() + "\n");
            }
            // A null backing object is reported separately so the identity check below cannot
            // report it misleadingly.
            if(dataStore == null) {
               sb.append("Managed propert 'datastore' has null for backing object");
            }
            else if (dataStore != ObjectRegistry.getObject("vim.Datastore")) {
               sb.append("Datastore property is not pointing to a vmodl object of type vim.Datastore\n");
            }
         } else if (prop.getName().equals("uncommitted")) {
            VmodlDecl decl = prop.getDecl();
            if (!decl.isOptional()) {
               sb.append("'uncommitted' property should be optional but it is not\n");
            }
            // uncommitted must be an optional LONG, and its property version is compared by
            // identity with version5.
            if (!decl.getTypeId().equals(VmodlDecl.TypeId.LONG)) {
               sb.append("'uncommitted' property should be LONG but it is " +
                         decl.getTypeId());
            }
            // @version(version5)
            if (prop.getVersion() != Versions.getVersion("vim.version.version5")) {
               sb.append("'uncommitted' property should be in version5 but it is in " +
                         prop.getVersion().getVmodlName());
            }
         }
         ++i;
      }
      if (i != expectedProperties.size()) {
         sb.append("Expected " + expectedProperties.size());
         sb.append(" but got " + i + "\n");
      }

      if (sb.length() != 0) {
         throw new RuntimeException(sb.toString());
      }
      System.out.println("[ OK ] Verify DataObjects Test passed");
   }

   /**
    * Checks vim.ProxyService: httpsPort and httpPort must be required ints and endpointList an
    * optional MANAGED property backed by EndpointSpec, in that order. Its removeEndpoint method
    * must return void, list exactly one fault (NotFound), and take one optional managed parameter
    * backed by EndpointSpec.
    */
   private void verifyManagedObjects() {
      ManagedObject proxyService = (ManagedObject)ObjectRegistry.getObject("vim.ProxyService");
      StringBuilder sb = new StringBuilder();
      List<String> expectedProperties = Arrays.asList(new String[] {
         "httpsPort",
         "httpPort",
         "endpointList",
      });
      int i = 0;
      // Property names are matched by position, so a reordering is reported even when every
      // property is present.
      for (Property prop : proxyService.getPropertyList()) {
         String expected = expectedProperties.get(i);
         if (!prop.getName().equals(expected)) {
            sb.append("Expected property '" + expected + "' but got '" + prop.getName() + "'\n");
         }
         VmodlDecl decl = prop.getDecl();
         if (prop.getName().equals("httpsPort")) {
            if (decl.isOptional()) {
               sb.append("Property 'httpsPort' is optional\n");
            }
            if (!decl.getTypeId().equals(VmodlDecl.TypeId.INT)) {
               sb.append("Property 'httpsPort' should be an int but it is " +
                         decl.getTypeId().toString() + "\n");
            }
         } else if (prop.getName().equals("httpPort")) {
            if (decl.isOptional()) {
               sb.append("Property 'httpPort' is optional\n");
            }
            if (!decl.getTypeId().equals(VmodlDecl.TypeId.INT)) {
               sb.append("Property 'httpPort' should be an int but it is " +
                         decl.getTypeId().toString() + "\n");
            }
         } else if (prop.getName().equals("endpointList")) {
            if (!decl.isOptional()) {
               sb.append("Property 'endpointList' should be optional\n");
            }
            // getObject is only compared in the else branch, that is, once the type is known to be
            // MANAGED.
            if (!decl.getTypeId().equals(VmodlDecl.TypeId.MANAGED)) {
               sb.append("Property 'endpointList' should be MANAGED  but it is "
                         + decl.getTypeId().toString() + "\n");
            } else {
               VmodlObject expectedObj = ObjectRegistry.getObject("vim.ProxyService.EndpointSpec");
               if (expectedObj != decl.getObject()) {
                  sb.append("endpointList is not backed up by ProxySetvice.EndpointSpec");
                  sb.append(" but by " + decl.getObject().getClassName() + "\n");
               }
            }
         }
         i++;
      }

      // Only removeEndpoint is inspected; if no method has that name, nothing is recorded.
      List<Method> methods = proxyService.getMethodList();
      for (Method method : methods) {
         if (method.getName().equals("removeEndpoint")) {
            VmodlDecl returnDecl = method.getReturnDecl();
            if (!returnDecl.getTypeId().equals(VmodlDecl.TypeId.VOID)) {
               sb.append("removeEndpoint should return void, instead it  returns "
                         + returnDecl.getTypeId().toString() + "\n");
            }

            // check fault list
            List<DataObject> faults = method.getFaultList();
            // The fault count and the presence of NotFound are checked separately; two faults that
            // include NotFound produce only the count message.
            if (faults.size() != 1) {
               sb.append("remove faults should have only 1 fault instead");
               sb.append(" it has " + faults.size() + ": ");
               for (DataObject dobj : faults) {
                  sb.append(" " + dobj.getClassName());
               }
               sb.append("\n");
            }
            boolean found = false;
            for (DataObject fault : faults) {
               // Faults are matched by qualified vmodl type rather than class name.
               if (fault.getQualifiedVmodlType().equals("vim.fault.NotFound")) {
                  found = true;
               }
            }
            if (!found) {
               sb.append("Could not find fault 'NotFound' in fault list for 'removeEndpoint'\n");
            }

            List<Parameter> params = method.getParameterList();
            if (params.size() != 1) {
               sb.append("removeEndpint should have only 1 paramter instead");
               sb.append(" it has " + params.size() + ": ");
               for (Parameter param : params) {
                  sb.append(" " + param.getName());
               }
               sb.append("\n");
            }
            // The first parameter is checked even after a count mismatch has been recorded, so its
            // declaration is still reported on.
            Parameter param = params.get(0);
            VmodlDecl paramDecl = param.getDecl();
            if (!paramDecl.isOptional()) {
               sb.append("Parameter 'endpoint' should be optional\n");
            }
            if (!paramDecl.getTypeId().equals(VmodlDecl.TypeId.MANAGED)) {
               sb.append("Parameter 'endpoint' should be MANAGED " +
                         " but it is " + paramDecl.getTypeId().toString() + "\n");
            } else {
               VmodlObject expectedObj = ObjectRegistry.getObject("vim.ProxyService.EndpointSpec");
               if (expectedObj != paramDecl.getObject()) {
                  sb.append("endpointList is not backed up by ProxySetvice.EndpointSpec");
                  sb.append(" but by " + paramDecl.getObject().getClassName());
                  sb.append("\n");
               }
            }
         }
      }

      if (sb.length() != 0) {
         throw new RuntimeException(sb.toString());
      }
      System.out.println("[ OK ] Verify ManagedObjects Test passed");
   }

   private void verifyObjectWsdlNames() {
      VmodlObject configInfoEx = ObjectRegistry.getObject("vim.cluster.ConfigInfoEx");
      if (!configInfoEx.getWsdlName().equals("ClusterConfigInfoEx")) {
         throw new RuntimeException("Creation of WSDL names for objects without @wsdlName is wrong. " +
               "Expected 'ClusterConfigInfoEx' vs actual + '" + configInfoEx.getWsdlName() + "'");
      }
      VmodlObject opaqueNet = ObjectRegistry.getObject("vim.OpaqueNetwork");
      if (!opaqueNet.getWsdlName().equals("OpaqueNetwork")) {
         throw new RuntimeException("Creation of WSDL names for objects with @wsdlName is wrong. " +
               "Expected 'OpaqueNetwork' vs actual + '" + opaqueNet.getWsdlName() + "'");
      }
      System.out.println("[ OK ] Verify Object WsdlNames Test passed");
   }

   /**
    * Scans the processor options for "ver.target". If it is present and differs from
    * defaultVersion, its value is returned and _doNotTest is set; otherwise defaultVersion is
    * returned and the checks stay enabled. For example, ver.target=vim.version.version9 returns
    * that value and skips all checks, while ver.target=vim.version.version10 behaves as if the
    * option were absent.
    */
   private String getTargetVer(final String defaultVersion) {
      for (Map.Entry<String,String> entry : Platform.getOptions().entrySet()) {
         if (entry.getKey().equals("ver.target") && !entry.getValue().equals(defaultVersion)) {
            _doNotTest = true;
            return entry.getValue();
         }
      }

      return defaultVersion;
   }

   /**
    * Runs setup and then the checks in a fixed order, once per non-final round.
    */
   @Override public boolean process(Set<? extends TypeElement> elementSet,
                                    RoundEnvironment roundEnv)
   {
      // The final round gets no setup and no checks.
      if (roundEnv.processingOver()) {
         return true;
      }
      init();
      // setupRound comes before Options.Parse and getTargetVer, both of which read
      // Platform.getOptions.
      Platform.setupRound(roundEnv);
      // The backend is installed before Versions.init below uses it.
      Versions.setBackend(new VersionsLoader());
      _options = new Options();
      _options.Parse(Platform.getOptions());
      // getTargetVer is evaluated as an argument here, so _doNotTest is settled before the check
      // block runs.
      Versions.init(new HashMap<String, String>(),
                    getTargetVer("vim.version.version10"));
      // An empty factory list is passed, so only the processing inside processEmitters runs, with
      // no emitters.
      processEmitters(new ArrayList<EmitterFactory>(), false);

      // The order matters: each check throws on failure and stops the ones after it. The presence
      // checks come first because later checks dereference registry results without null checks.
      if(!_doNotTest) {
          verifyVersionsArePresent();
          verifyObjectsAreVisible();
          verifyModelCentralObjectsArePresent();
          verifyContainerCorrectness();
          verifyBaseClassRelationship();
          verifyEnumConstants();
          verifyDataObjects();
          verifyManagedObjects();
          verifyObjectWsdlNames();
      }
      // Returning true with "*" claims every annotation type, so processors later in the chain are
      // not asked to handle them.
      return true;
  }
}

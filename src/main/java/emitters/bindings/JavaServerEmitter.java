/*
 * Generates Java binding sources and loader metadata from a list of vmodl model objects. It writes
 * an annotation type per version, a versions.java listing them, and an interface or class for each
 * top-level data object, enum or managed object. It also writes Impl classes for data objects and
 * for managed objects' nested types, and context files that map wire names to those classes.
 * emitObjects drives the run: the version pass must come first because it fills _vmodlversions,
 * and the object pass fills _vmodltypes and _dataObjectDefaultImpl, which the Spring XML and
 * $ContextMetadata writers then read. Nested objects are written inline into their container's
 * file, so each emit method that would open a file indents instead when the object has a
 * container, and unindents to match at its end.
 */
package emitters.bindings;

import emitters.NsVersionAliases;
import emitters.Services;
import emitters.Utils;
import emitters.Versions;
import emitters.VmodlEmitter;
import emitters.backend.Platform;
import emitters.model.DataObject;
import emitters.model.Enum;
import emitters.model.ManagedObject;
import emitters.model.ManagedProperty;
import emitters.model.Method;
import emitters.model.Parameter;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import vmodl.service;

/**
 * The metadata lists below are only ever added to and sorted, and nothing in this class clears
 * them, so one instance serves a single emitObjects run.
 */
public class JavaServerEmitter extends VmodlEmitter {
   /**
    * Any value other than "struct", including a missing option, keeps data objects as interfaces
    * with separate Impl classes; this comparison is case-sensitive, unlike the enum options parsed
    * below.
    */
   private static String  DO_TYPE_OPTION  = "do.type";  // Valid values: class (default), struct
   private static String  DO_TYPE_STRUCT  = "struct";
   private static String  MO_TYPE_OPTION  = "mo.type";  // Valid values: async (default), sync, both
   private static String  CTX_LOADER_OPTION  = "ctx.loader.type"; // Valid values: both (default), spring, java
   /**
    * Read with Boolean.parseBoolean, so only a case-insensitive "true" turns it on and a missing
    * option means false.
    */
   private static String  HIDE_MOREF_OPTION = "hide.moref"; // Valid values: true and false (default)
   private static String  DO_PERSISTENCE_OPTION  = "do.persistence";  // Valid values: serialize (default), externalize
   /**
    * Public so callers can build the options map; a true value suppresses the ".internal" version
    * files and the internal versions.java.
    */
   public static String  HIDE_INTERNAL_VERSIONS = "hide.internal.versions"; 
   /**
    * A true value is handed to setHideInternalDecls in the constructor.
    */
   public static String  HIDE_INTERNAL_DECLS = "hide.internal.declarations";
   /**
    * The option's presence, not its value, enables backward-compatible overloads; the value names
    * the version those overloads must still support.
    */
   private static String BACKWARD_COMPAT = "backward.compat";
   /**
    * Prefix of built-in vmodl.* types; wrapPackageName prepends it, and resolvePropertyType and
    * vmodlTypeName compare generated names against strings built from it.
    */
   private static final String CORE_BINDING_PACKAGE_NAME = "com.vmware.vim.binding.";
   private static String  SECRET_FIELD_VALUE = "(not shown)"; //Field is @secret, but not null. Will instead show:
   /**
    * Name of the property that makes an array of data objects count as keyed in isKeyedObjectType.
    */
   private static final String KEY_PROP_NAME = "key";
   /**
    * Prepended to every package that is not built-in when naming generated interfaces, and
    * followed by ".impl" for Impl classes.
    */
   private final String   _packagePrefix;
   private final String   _filename;
   private final String   _javaVmomiPath;
   /**
    * Interfaces, version annotations, versions.java and context files go under interface/, Impl
    * classes under impl/.
    */
   private final String   _interfacePath;
   private final String   _implPath;
   /**
    * Dotted package of the generated context files: dots become slashes in their paths, and it is
    * also the package line of $ContextMetadata.
    */
   private final String   _rootContext;
   private final boolean  _structDataObjects;
   private final MoTypeOption _moType;
   private final PersistOption _persistence;
   private final ContextLoaderOption _ctxLoader;
   /**
    * When true, managed-object fields are typed with their managed interfaces instead of
    * ManagedObjectReference, are marked transient, and get custom serialization; the context files
    * also set hideMoRef.
    */
   private final boolean  _hideMoRef;
   /**
    * The inverse of the hide.internal.versions option.
    */
   private final boolean  _emitInternalVersions;

   /**
    * Chooses the accessor and method shapes a managed interface gets: asynchronous ones taking a
    * completion Future named _f, blocking ones returning the value, or both.
    */
   private static enum MoTypeOption
   {
      SYNC, ASYNC, BOTH;

      /**
       * Matching is case-insensitive and a missing option falls back to ASYNC; any other text
       * throws, so a misspelt option stops generation.
       */
      public static MoTypeOption parse(String value)
      {
         if (value == null) {
            return ASYNC;
         }

         if (SYNC.name().equalsIgnoreCase(value)) {
            return SYNC;
         } else if (ASYNC.name().equalsIgnoreCase(value)) {
            return ASYNC;
         } else if (BOTH.name().equalsIgnoreCase(value)) {
            return BOTH;
         }
         throw new IllegalArgumentException(
                  String.format("For java-%1$s acceptable values are %2$s, %3$s and %4$s",
                           MO_TYPE_OPTION, SYNC.name().toLowerCase(),
                           ASYNC.name().toLowerCase(), BOTH
                                    .name().toLowerCase()));
      }
   }

   /**
    * Chooses how generated data object classes persist: Java serialization with custom handling of
    * managed references, or Externalizable delegating to the vmomi XML streams.
    */
   private static enum PersistOption
   {
      EXTERNALIZE, SERIALIZE;

      /**
       * A missing option means SERIALIZE; unknown text throws.
       */
      public static PersistOption parse(String value)
      {
         if (value == null) {
            return SERIALIZE;
         }

         if (EXTERNALIZE.name().equalsIgnoreCase(value)) {
            return EXTERNALIZE;
         } else if (SERIALIZE.name().equalsIgnoreCase(value)) {
            return SERIALIZE;
         }
         throw new IllegalArgumentException(
                  String.format("For java-%1$s acceptable values are %2$s and %3$s",
                           DO_PERSISTENCE_OPTION, EXTERNALIZE.name().toLowerCase(),
                           SERIALIZE.name().toLowerCase()));
      }
   }

   /**
    * Selects the Spring XML variant; the suffix is appended to the file name, so V1 writes
    * context.xml and V2 writes context_v2.xml.
    */
   private static enum ContextVersion
   {
      V1(""), V2("_v2");

      private final String _suffix;

      private ContextVersion(String suffix) {
         _suffix = suffix;
      }

      public String getSuffix()
      {
         return _suffix;
      }
   }

   /**
    * Chooses which loaders are produced: the two Spring XML files, the $ContextMetadata Java
    * class, or both; a missing option means BOTH.
    */
   private static enum ContextLoaderOption
   {
      SPRING, JAVA, BOTH;

      public static ContextLoaderOption parse(String value)
      {
         if (value == null) {
            return BOTH;
         }

         if (SPRING.name().equalsIgnoreCase(value)) {
            return SPRING;
         } else if (JAVA.name().equalsIgnoreCase(value)) {
            return JAVA;
         } else if (BOTH.name().equalsIgnoreCase(value)) {
            return BOTH;
         }
         throw new IllegalArgumentException(
                  String.format("For java-%1$s acceptable values are %2$s, %3$s and %4$s",
                           CTX_LOADER_OPTION, SPRING.name().toLowerCase(),
                           JAVA.name().toLowerCase(), BOTH
                                    .name().toLowerCase()));
      }
   }

   // Metadata lists
   private final List<String> _vmodltypes = new ArrayList<String>();
   /**
    * Fully qualified names of the version annotation types, added by emitVersion and sorted in
    * emitObjects before either context writer reads them.
    */
   private final List<String> _vmodlversions = new ArrayList<String>();
   /**
    * Maps each registered data object's binary name, with '$' before nested class names, to its
    * default implementation: the Impl class for interface-style data objects or the class itself
    * in struct mode. It is a HashMap, so the context files list entries in its iteration order.
    */
   private final Map<String, String> _dataObjectDefaultImpl = new HashMap<String, String>();

   /**
    * Null unless the backward-compat option is present; otherwise every overload and extra
    * constructor is computed against it.
    */
   private final Version _backwardCompatVersion;
   private final boolean _backwardCompatible;

   private final APIAudit _apiAuditingType = APIAudit.initAPIAuditing();

   /**
    * Upper-cased namespace with dots turned into underscores; it prefixes the constant names in
    * versions.java.
    */
   private String _servicePrefix;

   /**
    * Reads every option once; a missing root.context, an unknown enum value or a compat version
    * the target does not accept throws, so a bad options map fails before emitObjects runs.
    */
   public JavaServerEmitter(Map<String, String> options, String packagePrefix) {
      _packagePrefix = packagePrefix;
      _filename = "java/";
      _javaVmomiPath = _filename;
      _interfacePath = _javaVmomiPath + "interface/";
      _implPath = _javaVmomiPath + "impl/";
      _rootContext = options.get("root.context");
      // The context files need a package and path, so construction cannot go on without this
      // option.
      if (_rootContext == null) {
         throw new RuntimeException("root." +"context option required");
      }
      _structDataObjects =  DO_TYPE_STRUCT.equals(options.get(DO_TYPE_OPTION));
      _moType = MoTypeOption.parse(options.get(MO_TYPE_OPTION));
      _persistence = PersistOption.parse(options.get(DO_PERSISTENCE_OPTION));
      _ctxLoader = ContextLoaderOption .parse(options.get(CTX_LOADER_OPTION));
      _hideMoRef = Boolean.parseBoolean(options.get(HIDE_MOREF_OPTION));
      // Inverted: hide.internal.versions=true means internal versions are not emitted.
      _emitInternalVersions = ! Boolean.parseBoolean(options.get(HIDE_INTERNAL_VERSIONS));
      setHideInternalDecls(Boolean.parseBoolean(options.get(HIDE_INTERNAL_DECLS)));

      // If the option is present for the generator, it means the user wants to generate stubs for the
      // backwards compatibility overloads
      if (options.containsKey(BACKWARD_COMPAT)) {
         String versionName = options.get(BACKWARD_COMPAT);
         _backwardCompatVersion = Versions.getVersion(versionName);
         _backwardCompatible = true;
         // The target version must report the compat version as an ancestor; otherwise the run is
         // rejected before anything is generated.
         if (!Versions.getTargetVersion().isAncestor(_backwardCompatVersion)) {
            throw new RuntimeException("Backward-compat version is newer than target version");
         }
      }
      else {
         _backwardCompatVersion = null;
         _backwardCompatible = false;
      }

      // Example: namespace "a.b" becomes "A_B", giving constants such as A_B_VERSION_<label> and
      // A_B_VERSIONS_LIST.
      _servicePrefix = Versions.getVmodlNamespace().toUpperCase().replace('.', '_');
   }

   // When targeting the vsan service, objects from the vim packages are emitted as well.
   private boolean isVimObjectForVsan(VmodlObject object) {
      if ("vsan".equals(Services.getTargetService())) {
         String pkgName = object.getPackage(); 
         // A null package yields false; "vim" matches as a whole name or when followed by a dot,
         // so a package such as "vimx" does not match.
         return "vim".equals(pkgName) || pkgName != null && pkgName.startsWith("vim.");
      }
      else {
         return false;
      }
   }
   
   /**
    * Runs the whole generation. Version files and versions.java come first so _vmodlversions is
    * populated; each object then writes its public type and its Impl, which fills _vmodltypes and
    * _dataObjectDefaultImpl; the context files come last and are built from those lists.
    */
   @Override
   public void emitObjects(List<VmodlObject> objects) {
      emitVersions();
      emitVersionInfo(false);
      if (_emitInternalVersions) {
         emitVersionInfo(true);
      }
    	  
      //filter non-root-service specific objects
      List<VmodlObject> filtered = new ArrayList<VmodlObject>(objects.size());
      // Keeps objects of the target service outside the vmodl package itself, plus those admitted
      // by the helper above; getPackage must not return null here.
      for(VmodlObject vo : objects) {
          if((!vo.getPackage().equals("vmodl") &&
                  Services.isObjectFromTargetService(vo)) || isVimObjectForVsan(vo)) {
              filtered.add(vo);
          }
      }
      // From here on the filtered list, not the input, feeds both the per-object pass and the
      // context writers.
      objects = filtered;
      
      for (VmodlObject obj : objects) {
         emitObject(obj);
         emitObjectImpl(obj);
      }
      
      // Sorted once so the XML version list and the versions array in $ContextMetadata come out in
      // a stable order.
      Collections.sort(_vmodlversions);

      if (_ctxLoader == ContextLoaderOption.BOTH || _ctxLoader == ContextLoaderOption.SPRING) {
         // Both variants share the collected metadata; V1 also sorts _vmodltypes in place.
         emitXmlConfigFile(objects, ContextVersion.V1);
         emitXmlConfigFile(objects, ContextVersion.V2);
      }

      if (_ctxLoader == ContextLoaderOption.BOTH || _ctxLoader == ContextLoaderOption.JAVA) {
         emitJavaConfigFile(objects);
      }
   }

   private boolean emitAPIAuditingAnnotations(boolean isDeprecated, boolean isInternal) {
      String annotation = null;
      switch (_apiAuditingType) {
         case INTERNAL:
            if (isInternal) {
               annotation = "@Deprecated";
            }

            break;
         default:
            if (isDeprecated) {
               annotation = "@Deprecated";
            }
            break;
      }

      boolean isAnnotated = (annotation != null);
      if (isAnnotated) {
         emitLine(annotation);
      }

      return isAnnotated;
   }

   /**
    * Uses the enclosing managed object's flags first, then the method's. A non-managed object
    * throws before the try block, so that error is not swallowed; failures while emitting are
    * printed to stderr and generation continues.
    */
   private void emitAPIAuditingAnnotations(VmodlObject obj, Method method) {
      if (obj instanceof ManagedObject == false) {
         throw new RuntimeException("Data object passed to emit method for "
                  + obj.getQualifiedVmodlType());
      }

      try {
         ManagedObject mobj = (ManagedObject) obj;
         boolean isAnnotated = emitAPIAuditingAnnotations(mobj.isDeprecated(), mobj.isInternal());
         if (!isAnnotated) {
            emitAPIAuditingAnnotations(method.isDeprecated(), method.isInternal());
         }
      } catch (Exception e) {
         // Annotation failures are reported but do not stop the generation
         System.err.println("Failed to emit deprecated or API auditing annotation: " +
                  e.getMessage());
      }
   }

   /**
    * Same object-then-member fallback for managed properties, using the property declaration's
    * flags; unlike the method variant it accepts any object and lets exceptions propagate.
    */
   private void emitAPIAuditingAnnotations(VmodlObject obj, ManagedProperty inputProp) {
      boolean isAnnotated = emitAPIAuditingAnnotations(obj.isDeprecated(), obj.isInternal());
      if (!isAnnotated) {
         VmodlDecl pd = inputProp.getDecl();
         emitAPIAuditingAnnotations(pd.isDeprecated(), pd.isInternal());
      }
   }

   private void emitImport(String importPackage) {
      emitLine("import " + importPackage + ";");
   }

   private void emitImportVmodl() {
      emitImport("com.vmware.vim.binding.vmodl.*");
   }

   /**
    * Writes a Spring beans file configuring the VmodlContextLoader bean. Both variants list the
    * data object defaults and the versions; V1 lists each top-level type name, while V2 maps each
    * wire name, nested objects included, to the top-level class that holds it.
    */
   private void emitXmlConfigFile(List<VmodlObject> objects, ContextVersion contextVersion) {
      // Example: root.context "a.b" with V2 gives java/interface/a/b/context_v2.xml.
      String contextPath = _interfacePath
                + _rootContext.replace('.', '/') + "/context"
                + contextVersion.getSuffix() + ".xml";

      // Calls the superclass directly and so skips this class's beginFile override, which would
      // put a Java comment line ahead of the XML declaration.
      super.beginFile(contextPath);
      emitLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      emitLine("<beans xmlns=\"http://www.springframework.org/schema/beans\"");
      indent();
      emitLine("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
      emitLine("xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-2.0.xsd\">");
      unindent();
      emitLine("<bean name=\"context\" class=\"com.vmware.vim.vmomi.core.types.impl.VmodlContextLoader\">");
      indent();
      if (_hideMoRef) {
         emitLine("<property name=\"hideMoRef\" value=\"true\" />");
      }

      if (contextVersion == ContextVersion.V1) {
         emitLine("<property name=\"vmodlTypeContext\">");
         indent();
         emitLine("<list>");
         indent();
         // Sorts the shared list in place; V1 is written before V2, so the list is already sorted
         // for any later reader.
         Collections.sort(_vmodltypes);
         for (String type : _vmodltypes) {
            emitLine("<value>", type, "</value>");
         }
         unindent();
         emitLine("</list>");
         unindent();
         emitLine("</property>");
      } else {
         // V2
         emitLine("<property name=\"wsdlNameContext\">");
         indent();
         emitLine("<map>");
         indent();
         // Each top-level object passes itself as the outer object, so every nested wire name maps
         // to the top-level class that contains it.
         for (VmodlObject obj : objects) {
            emitXmlNestedObjects(obj, obj);
         }
         unindent();
         emitLine("</map>");
         unindent();
         emitLine("</property>");
      }

      emitLine("<property name=\"vmodlDataObjects\">");
      indent();
      emitLine("<map>");
      indent();
      for (Entry<String, String> entry : _dataObjectDefaultImpl.entrySet()) {
         emitLine("<entry key=\"", entry.getKey(),
                           "\" value=\"", entry.getValue(), "\"/>");
      }
      unindent();
      emitLine("</map>");
      unindent();
      emitLine("</property>");
      emitLine("<property name=\"vmodlVersionContext\">");
      indent();
      emitLine("<list>");
      indent();
      for (String ver : _vmodlversions) {
         emitLine("<value>", ver, "</value>");
      }
      unindent();
      emitLine("</list>");
      unindent();
      emitLine("</property>");
      unindent();
      emitLine("</bean>");
      emitLine("</beans>");
      endFile();
   }

   /**
    * Writes $ContextMetadata, the Java counterpart of the XML files. Its constructor assigns the
    * versions array and calls four loader methods that fill parallel arrays: wsdlNames[i] is
    * served by types[i], and dataObjectNames[i] by dataObjectTypes[i].
    */
   private void emitJavaConfigFile(List<VmodlObject> objects) {
      // Example: root.context "a.b" gives java/interface/a/b/$ContextMetadata.java in package a.b;
      // like the XML writer it opens the file through super.beginFile.
      String path = _interfacePath + _rootContext.replace('.', '/')
               + "/$ContextMetadata.java";

      super.beginFile(path);
      emitLine("package ", _rootContext, ";");
      emitLine();
      emitLine("import com.vmware.vim.vmomi.core.types.impl.VmodlContextMetadata;");
      emitLine();
      emitLine("public class $ContextMetadata extends VmodlContextMetadata {");
      indent();
      final String WSDL_NAMES_METHOD = "loadWsdlNames";
      final String TYPES_METHOD = "loadTypes";
      final String DO_NAMES_METHOD = "loadDataObjectNames";
      final String DO_TYPES_METHOD = "loadDataObjectTypes";

      emitLine("public $ContextMetadata() {");
      indent();
      emitLine( "version = 1;");
      if (_hideMoRef) {
    	  emitLine( "hideMoRef = true;");
    	  emitLine();
      }
      emitAsArray("versions", _vmodlversions);
      emitLine();

      emitMethodCall(WSDL_NAMES_METHOD);
      emitMethodCall(TYPES_METHOD);
      emitMethodCall(DO_NAMES_METHOD);
      emitMethodCall(DO_TYPES_METHOD);
      
      unindent();
      emitLine("}");

      // loadWsdlNames
      emitMethodStart(WSDL_NAMES_METHOD);
      // Records how many wire names each generated object contributed, so loadTypes can repeat its
      // class name as many times and keep the two arrays aligned.
      List<Integer> numberOfClasses = new ArrayList<Integer>(objects.size());
      emitStringArrayInitialization("wsdlNames");
      // Only objects that pass shouldGenerate are kept, so index i here matches index i of
      // numberOfClasses.
      List<VmodlObject> generatedObjects = new ArrayList<VmodlObject>(objects.size());
      for (VmodlObject vo : objects) {
           if (!shouldGenerate(vo)) {
                continue;
           }
           generatedObjects.add(vo);
           numberOfClasses.add(emitJavaNestedObjectsWsdlName(vo));
      }
      emitArrayClosing();

      emitMethodEnd();

      // loadTypes
      emitMethodStart(TYPES_METHOD);
      emitStringArrayInitialization("types");
      for (int i = 0; i < generatedObjects.size(); i++)  {
         VmodlObject vo = generatedObjects.get(i);
         Integer voClasses = numberOfClasses.get(i);
         // Example: an object with two generated nested objects contributed 3 wire names, so its
         // outer class name is written 3 times.
         for (int j = 0; j < voClasses; j++) {
             emitArrayElement(_packagePrefix, ".", vo.getPackage(), ".",
                             vo.getClassName());
         }
      }
      emitArrayClosing();
      // Types
      emitMethodEnd();

      // loadDataObjectNames
      emitMethodStart(DO_NAMES_METHOD);
      // Both lists come from one pass over the same map, so dataObjectTypes follows the same order
      // as dataObjectNames.
      List<String> doTypes = new ArrayList<String>(_dataObjectDefaultImpl.size());
      emitStringArrayInitialization("dataObjectNames");
      for (Map.Entry<String, String> entry : _dataObjectDefaultImpl.entrySet()) {
         emitArrayElement(entry.getKey());
         doTypes.add(entry.getValue());
      }
      emitArrayClosing();
      emitMethodEnd();

      // loadDataObjectTypes
      emitMethodStart(DO_TYPES_METHOD);
      emitAsArray("dataObjectTypes", doTypes);
      emitMethodEnd();

      unindent();
      emitLine("}");
      endFile();   
   }
   
   /**
    * Opens a private no-argument method in the generated class and indents its body; emitMethodEnd
    * undoes the indent and closes it.
    */
   private void emitMethodStart(String name)
   {
      emitLine();
      emitLine("private void ", name, "() {");
      indent();
   }
   
   private void emitMethodEnd()
   {
      unindent();
      emitLine("}");
   }   
   
   private void emitMethodCall(String name)
   {
      emitLine(name, "();");
   }
   
   /**
    * Writes the wire name of vo and, recursively, of each nested object, and returns how many it
    * wrote. A skipped object returns 0 and hides its whole subtree. Example: A with nested B and
    * C, where C holds D, yields A, B, C, D and returns 4.
    */
   private int emitJavaNestedObjectsWsdlName(VmodlObject vo) {
      if (!shouldGenerate(vo)) {
         return 0;
      }

      int count = 1;
      emitArrayElement(vo.getWsdlName());
      for (VmodlObject nestedObj : vo.getNestedList()) {
         count += emitJavaNestedObjectsWsdlName(nestedObj);
      }
      
      return count;
   }
   
   /**
    * Writes a complete String[] assignment of the given values, as used for versions and
    * dataObjectTypes.
    */
   private void emitAsArray(String name, Iterable<String> strings) {
      emitStringArrayInitialization(name);
      for (String str : strings) {
         emitArrayElement(str);
      }
      emitArrayClosing();
   }

   /**
    * Concatenates the pieces inside one quoted literal followed by a comma; Java accepts a
    * trailing comma before the closing brace of an array initializer.
    */
   private void emitArrayElement(String... strings)
   {
      emitPartial("\"");
      emitPartial(strings);
      emitLine("\", ");
   } 
   
   private void emitStringArrayInitialization(String name)
   {
      emitLine(name, " = new String[] {");
      indent();
   }
   
   /**
    * Undoes the indent from emitStringArrayInitialization and leaves a blank line after the
    * statement.
    */
   private void emitArrayClosing() {
      unindent();
      emitLine(" };");
      emitLine();
   }

   /**
    * Emits one map entry per generated object in the nesting tree, each pointing at outerObj's
    * class; a skipped object also skips its subtree. Example: Bar nested in Foo of package x maps
    * Bar's wire name to <prefix>.x.Foo.
    */
   private void emitXmlNestedObjects(VmodlObject outerObj,
                     VmodlObject currObj) {
      if (!shouldGenerate(currObj)) {
         return;
      }

      emitLine("<entry key=\"", currObj.getWsdlName(),
                        "\" value=\"", _packagePrefix, ".",
                        outerObj.getPackage(), ".", outerObj.getClassName(),
                        "\"/>");

      for (VmodlObject nestedObj : currObj.getNestedList()) {
         emitXmlNestedObjects(outerObj, nestedObj);
      }
   }

   private void emitVersion(Version ver, boolean internal) {
      String packageName = ver.getPackage();
      String wireNs = ver.getWireNs();
      
      // The service lookup may fail for a version; svc stays null then.
      service svc = null;
      try {
         svc = Services.getService(ver);
      }
      catch (Exception e) {
      }

      if (internal) {
         packageName += ".internal";
      }

      // Only a warning: the mismatch is printed and the file is still written, with the service's
      // own namespace in @service.
      if (svc != null && !ver.getWireNs().isEmpty() && !svc.namespace().equals(wireNs)) {
         System.out.println(String.format("WARNING: Inconsistent version @wsdlName with the " +
                  "service namespace for %1$s.%2$s", packageName, ver.getSimpleName()));
      }

      // Example: package "x.v1" gives <prefix path>/x/v1/<SimpleName>.java under interface/, and
      // "<prefix>.x.v1.<SimpleName>" is recorded.
      String packagePath = wrapPackageName(packageName).replace('.', '/');
      _vmodlversions.add(wrapPackageName(packageName) + "." + ver.getSimpleName());
      beginFile(_interfacePath + packagePath + "/" + ver.getSimpleName() + ".java");
      emitLine("package " + wrapPackageName(packageName) + ";");
      emitLine("import java.lang.annotation.*;");
      emitImportVmodl();
      emitLine();

      if (ver.getWireId() != null) {
         emitLine("@versionId(\"" + ver.getWireId() + "\")");
      }

      if (ver.getDisplayName() != null) {
         emitLine("@displayName(\"" + ver.getDisplayName() + "\")");
      }

      // A null or empty wire namespace leaves out @wsdlName altogether.
      if (wireNs != null && wireNs.length() > 0) {
         if (internal) {
            wireNs = "internal" + wireNs;
         }

         emitLine("@wsdlName(\"" + wireNs + "\")");
      }

      if (internal) {
         emitLine("@internal");
      }

      // The added entry only matters for the internal variant, so the internal annotation also
      // names its public counterpart as compatible.
      if (ver.getDirectParents() != null) {
         Set<Version> parents = Versions.getSortedDirectParents(ver);

         if (internal) {
            parents.add(ver);
         }

         // length counts down so a separator follows each entry but the last; three parents print
         // A.class, B.class, C.class.
         int length = parents.size();
         if (length > 0) {
            emitPartial("@compatible({");
            for (Version version : parents) {
               emitPartial(wrapPackageName(version.getVmodlName()), ".class");
               if (--length > 0) {
                  emitPartial(", ");
               }
            }

            emitLine("})");
         }
       }

      if( svc != null ) {
         emitPartial("@service(name=\"");
         emitPartial(svc.name());
         emitPartial("\", namespace=\"");
         emitPartial(svc.namespace());
         emitLine("\")");
      }

      emitLine("@Documented");
      emitLine("@Retention(value=RetentionPolicy.RUNTIME)");
      emitLine("public @interface " + ver.getSimpleName() + " {}");
      endFile();
   }

   /**
    * Emits a version, and optionally its internal twin, only when the target version reports it as
    * an ancestor and its package belongs to the target service.
    */
   private void emitVersions() {
      Collection<Version> versions = Versions.getVersions();
      Version target = Versions.getTargetVersion();
      for (Version ver : versions) {
         if (target.isAncestor(ver)) {
            if (Services.isPackageFromTargetService(ver)) {
               emitVersion(ver, false);
               if (_emitInternalVersions) {
                  emitVersion(ver, true);
               }
            }
         }
      }
   }

   /**
    * Annotations derived from a declaration alone: link target, linkable, managed type, secret and
    * collection kind; link targets use '$' before nested class names, matching the binary names
    * used elsewhere.
    */
   private void emitAnnotations(VmodlDecl vd) {
      if (vd.isLink()) {
         emitLine("@link");
         emitLine("@linkType(\"", resolveClass(vd.getObject(), '$'), "\")");
      }

      if (vd.isLinkable()) {
         emitLine("@linkable");
      }

      if (vd.isManaged()) {
         emitLine("@managedObjectType(\"", resolveManagedObjectType(vd), "\")");
      }
      
      if (vd.isSecret()) {
          emitLine("@secret");
      }

      emitCollectionAnnotations(vd, false);
   }

   private void emitAnnotations(VmodlObject obj) {
      if (Versions.isInternalAtTarget(obj)) {
         emitLine("@internal");
      }

      emitLine("@versionClass(", wrapPackageName(obj.getVersion().getVmodlName()), ".class)");
      emitLine("@wsdlName(\"", obj.getWsdlName(), "\")");
      emitAPIAuditingAnnotations(obj.isDeprecated(), obj.isInternal());
   }

   private void emitAnnotations(VmodlObject parentObject, ManagedProperty obj) {
      emitLine("@readonly ");
      emitLine("@name(\"", obj.getName(), "\")");
      if (obj.getPrivilegeId() != null) {
         emitLine("@privilege(\"", obj.getPrivilegeId(), "\") ");
      }
      
      emitLine("@versionClass(", wrapPackageName(obj.getVersion().getVmodlName()), ".class)");
      if (obj.getDecl().isOptional()) {
         emitLine("@optional ");
      }
      if (obj.getDecl().isManaged()) {
         emitLine("@managedObjectType(\"", resolveManagedObjectType(obj.getDecl()), "\") ");
      }
      emitCollectionAnnotations(obj.getDecl(), false);
      emitAPIAuditingAnnotations(parentObject, obj);
   }

   /**
    * Each annotation goes on its own line ahead of the parameter type; only main signatures use
    * these, never backward-compat overloads.
    */
   private void emitAnnotations(Parameter param) {
      emitLine("@name(\"", param.getName(), "\") ");
      emitLine("@versionClass(", wrapPackageName(param.getVersion().getVmodlName()), ".class)");
      if (param.getDecl().isOptional()) {
         emitLine("@optional ");
      }
      if (param.getDecl().isManaged()) {
         emitLine("@managedObjectType(\"", resolveManagedObjectType(param.getDecl()), "\") ");
      }
      if (param.getPrivilegeId() != null) {
          emitLine("@privilege(\"", param.getPrivilegeId(), "\")");
      }
      if (param.getDecl().isSecret()) {
          emitLine("@secret");
      }
      emitCollectionAnnotations(param.getDecl(), false);
   }

   private void emitAnnotations(ManagedObject mo) {
      emitLine("@managed");
      emitAnnotations((VmodlObject) mo);
      if(mo.isSessionSpecific()) {
          emitLine("@sessionSpecific");
      }
   }

   private void emitAnnotations(VmodlObject obj, Property prop) {
      emitAnnotations(prop.getDecl());
      if (isOptionalProperty(prop.getDecl(), obj.getVersion(),
               prop.getVersion())) {
         emitLine("@optional");
      }
      emitLine("@versionClass(", wrapPackageName(prop.getVersion().getVmodlName()), ".class)");
      if (prop.getPrivilegeId() != null) {
         emitLine("@privilege(\"", prop.getPrivilegeId(), "\") ");
      }

      boolean isAnnotated = emitAPIAuditingAnnotations(obj.isDeprecated(), obj.isInternal());

      if (prop.getDecl().isSilent()) {
         emitLine("@silent");
      }

      if (prop.getDecl().isLocalizable()) {
         emitLine("@localizable");
      }

      if (!isAnnotated) {
         VmodlDecl pd = prop.getDecl();
         emitAPIAuditingAnnotations(pd.isDeprecated(), pd.isInternal());
      }
   }

   private void emitAnnotations(VmodlObject obj, Method method) {
      emitLine("@versionClass(", wrapPackageName(method.getVersion().getVmodlName()), ".class)");
      emitLine("@wsdlName(\"", method.getWsdlName(), "\")");

      if (method.getPrivilegeId() != null) {
         emitLine("@privilege(\"", method.getPrivilegeId(), "\") ");
      } else if (method.isDynamicPrivs()) {
         emitLine("@privilege(\"dynamic\")");
      } else {
         emitSubprivilege(method);
      }

      if (method.isTask()) {
         emitLine("@task");
      }

      // Being internal at target, for either the object or the method, produces a single
      // @internal.
      if (Versions.isInternalAtTarget(obj) || Versions.isInternalAtTarget(method)) {
         emitLine("@internal");
      }

      if (method.isMultibody()) {
         emitLine("@multibody");
      }

      emitCollectionAnnotations(method.getReturnDecl(), false);

      List<DataObject> faults = method.getFaultList();
      if (faults != null && faults.size() > 0) {
         emitPartial("@faults({");
         boolean isFirst = true;
         for (VmodlObject fault : faults) {
            if (!isFirst) {
               emitPartial(", ");
            } else {
               isFirst = false;
            }
            emitPartial("\"", fault.getWsdlName(), "\"");
         }
         emitLine("})");
      }
      
      emitAPIAuditingAnnotations(obj, method);
   }

   /**
    * A managed declaration with no specific object is typed as the core vmodl.ManagedObject;
    * otherwise the object's binary name with '$' is used.
    */
   private String resolveManagedObjectType(VmodlDecl decl) {
      VmodlObject obj = decl.getObject();
      if (obj == null) {
         return wrapPackageName("vmodl.ManagedObject");
      }


      return resolveClass(decl.getObject(), '$');
   }

   /**
    * Dispatches on the concrete model type and ignores anything else; it is called for top-level
    * objects and again for nested ones, which write into the file already open.
    */
   private void emitObject(VmodlObject obj) {
      if (obj instanceof DataObject) {
         emitDataObject((DataObject)obj);
      } else if (obj instanceof Enum) {
         emitEnumType((Enum)obj);
      } else if (obj instanceof ManagedObject) {
         emitManagedObject((ManagedObject)obj);
      }
   }

   /**
    * Enums get no Impl, and managed objects only get a holder for their nested types.
    */
   private void emitObjectImpl(VmodlObject obj) {
      if (obj instanceof DataObject) {
         emitDataObjectImpl((DataObject)obj);
      } else if (obj instanceof ManagedObject) {
         emitManagedObjectImpl((ManagedObject)obj);
      }
   }

   /**
    * Example: "vmodl.DynamicData" gets the core binding prefix, while "x.Foo" becomes
    * _packagePrefix + ".x.Foo"; a bare "vmodl" has no dot and takes the second branch.
    */
   private String wrapPackageName(String packageName) {
      if (isBuiltInVmodlType(packageName)) {
         return getBuiltInClassName(packageName);
      } else {
         return _packagePrefix + "." + packageName;
      }
   }

   /**
    * Unlike wrapPackageName, this tests "vmodl" without a trailing dot, so any package starting
    * with those letters goes under the core impl package.
    */
   private String wrapImplPackageName(String packageName) {
      if (packageName.startsWith("vmodl")) {
         return "com.vmware.vim.binding.impl." + packageName;
      } else {
         return _packagePrefix + ".impl." + packageName;
      }
   }

   private boolean isBuiltInVmodlType(String name) {
      return name.startsWith("vmodl.");
   }

   /**
    * Names outside vmodl.* come back unchanged.
    */
   private String getBuiltInClassName(String name) {
      if (isBuiltInVmodlType(name)) {
        return CORE_BINDING_PACKAGE_NAME + name;
      } else {
         return name;
      }
   }

   /**
    * A top-level enum gets its own file and an entry in _vmodltypes; a nested one is written
    * inline as a static member of the open container, one level deeper. Each value is followed by
    * a comma, which Java accepts before the closing brace.
    */
   private void emitEnumType(Enum obj) {
      if (!shouldGenerateFor(obj)) {
         return;
      }

      VmodlObject container = obj.getContainer();
      String staticPrefix = "";
      if (container == null) {
         String packagePath = wrapPackageName(obj.getPackage()).replace('.', '/');
         String fullFileName = _interfacePath + packagePath + "/" + obj.getClassName() + ".java";
         _vmodltypes.add(wrapPackageName(obj.getPackage()) + "." + obj.getClassName());
         beginFile(fullFileName);
         emitLine("package ", wrapPackageName(obj.getPackage()), ";");
         emitImportVmodl();
      } else {
         staticPrefix = " static";
         indent();
         emitLine();
      }

      emitComments(obj.getComment());
      emitAnnotations(obj);
      emitPartial("public" + staticPrefix + " enum ", obj.getClassName());

      if (obj.getBaseObject() != null) {
         String name = wrapPackageName(obj.getBaseObject().getQualifiedVmodlType());
         emitLine(" extends ", name);
      }

      emitLine(" {");
      indent();
      // Each value's comment comes from the enum's per-value lookup, and emitComments writes
      // nothing when it is null or empty.
      for (String value : obj.getValueList()) {
         String comment = obj.getComment(value);
         emitComments(comment);
         emitLine(value + ",");
      }

      unindent();
      emitLine("}");
      emitLine();
      if (container == null) {
         endFile();
      } else {
         unindent();
         emitLine();
      }
   }

   /**
    * Builds the completion Future type. Generic arguments must be reference types, so a scalar
    * primitive is boxed: int gives Future<Integer>, int[] stays Future<int[]> and void gives
    * Future<Void>.
    */
   private String getCompletionType(VmodlDecl specialization) {
      StringBuilder builder = new StringBuilder();
      builder.append("com.vmware.vim.vmomi.core.Future<");
      if (specialization.isVoid()) {
         builder.append("Void");
      } else {
         if (specialization.isPrimitive() && !specialization.isArray()) {
            builder.append(getPrimitiveParam(specialization));
         } else {
            builder.append(vmodlTypeName(specialization));
         }
      }
      return builder.append('>').toString();
   }

   private void emitManagedProperty(ManagedObject obj, ManagedProperty prop) {
      if (!shouldGenerateFor(obj, prop)) {
         return;
      }

      VmodlDecl decl = prop.getDecl();
      // The same prefix names the generated accessor here and the getter calls in generated
      // toString bodies.
      String accessor = getAccessorPrefix(prop, decl.isOptional());
      // Emit completion interface
      if (_moType != MoTypeOption.SYNC) {
         emitAnnotations(obj, prop);
         emitPartial("public void ");
         emitPartial(accessor, capitalize(prop.getName()), "(");
         if (decl.isOptional()) {
            emitPartial("@optional ");
         }
         if (decl.isManaged()) {
            emitPartial("@managedObjectType(\"", resolveManagedObjectType(decl), "\") ");
         }
         if (decl.isSecret()) {
            emitPartial("@secret ");
         }
         emitPartial(getCompletionType(decl));
         emitLine(" _f);");
      }
      // Emit blocking call
      if (_moType == MoTypeOption.SYNC || _moType == MoTypeOption.BOTH) {
         emitLine();
         if (_moType == MoTypeOption.SYNC) {
            emitAnnotations(obj, prop);
         } else {
            emitLine("@name(\"", prop.getName(), "\")");
         }
         emitPartial("public ");
         // Optional scalar primitives are boxed so an absent value can be returned as null.
         if (decl.isOptional() && decl.isPrimitive() && !decl.isArray()) {
            emitPartial(getPrimitiveParam(decl));
         } else {
            emitPartial(vmodlTypeName(decl));
         }
         emitPartial(" ", accessor, capitalize(prop.getName()));
         emitLine("();");
      }
   }

   /**
    * Emits the main signatures for the configured mode, then in backward-compat mode one extra
    * pair per computed version whose filtered parameter list differs from the full list; an equal
    * list would repeat the main signature, so it is skipped.
    */
   private void emitManagedMethod(ManagedObject obj, Method method) {
      if (!shouldGenerateFor(obj, method)) {
         return;
      }

      // Emit completion interface
      if (_moType == MoTypeOption.ASYNC || _moType == MoTypeOption.BOTH) {
         emitAsyncMethod(obj, method, method.getParameterList(), true);
      }

      // Emit blocking call
      if (_moType == MoTypeOption.SYNC || _moType == MoTypeOption.BOTH) {
         emitSyncMethod(obj, method, method.getParameterList(), true);
      }

      if (_backwardCompatible) {
         // Index i of versionParams holds the parameters kept for emittingVersions[i].
         List<Version> emittingVersions = buildVersionList(method);
         List<List<Parameter>> versionParams = buildParameterList(method, emittingVersions);
         for (int overload = 0; overload < emittingVersions.size(); overload++) {
            List<Parameter> params = versionParams.get(overload);
            if (!(params.equals(method.getParameterList()))) {
                // Emit completion interface
                if (_moType == MoTypeOption.ASYNC || _moType == MoTypeOption.BOTH) {
                  emitAsyncMethod(obj, method, params, false);
               }
               // Emit blocking call
               if (_moType == MoTypeOption.SYNC || _moType == MoTypeOption.BOTH) {
                  emitSyncMethod(obj, method, params, false);
               }
            }
         }
      }
   }

   /**
    * Writes a void method in which every parameter line ends with a comma, because the completion
    * Future _f always comes last. Main signatures carry the comment and full annotations;
    * overloads get only the backward-compat marker.
    */
   private void emitAsyncMethod(ManagedObject obj, Method method, List<Parameter> params, boolean isMainMethod) {
      // Checks for whether this method should be emitted with added comment/annotations for backwards compatibility
      if (isMainMethod) {
         emitComments(method.getComment());
         emitAnnotations(obj, method);
      } else {
         emitBackwardsCompatibility(params);
      }
      emitPartial("public void");
      emitLine(" ", method.getName(), "(");
      indent();

      //Emits parameters
      int paramsize = params.size();
      for (int i = 0; i < paramsize; i++) {
         Parameter param = params.get(i);
         // Filtered-out parameters are left out of the signature but stay in params.
         if (!shouldGenerateFor(param)) {
                continue;
         }
         if (isMainMethod) {
            emitAnnotations(param);
         }
         VmodlDecl paramDecl = param.getDecl();
         if (paramDecl.isOptional() && paramDecl.isPrimitive() && !paramDecl.isArray()) {
            emitPartial(getPrimitiveParam(paramDecl));
         } else {
            emitPartial(vmodlTypeName(paramDecl));
         }
         emitPartial(" ");
         emitPartial(param.getName());
         emitLine(", ");
      }
      // Task methods complete with Method.taskReturnDecl instead of their declared return.
      VmodlDecl returnDecl = (method.isTask()) ? Method.taskReturnDecl() : method.getReturnDecl();
      if (isMainMethod) {
         if (returnDecl.isOptional()) {
            emitPartial("@optional ");
         }
         if (returnDecl.isManaged()) {
            emitPartial("@managedObjectType(\"", resolveManagedObjectType(returnDecl), "\") ");
         }
         if (returnDecl.isSecret()) {
             emitPartial("@secret ");
         }
         emitCollectionAnnotations(returnDecl, false);
      }
      emitPartial(getCompletionType(returnDecl));

      emitLine(" _f);");
      unindent();
      emitLine();
   }

   /**
    * Writes the blocking signature. Since nothing follows the last parameter, the first flag puts
    * commas only between parameters actually written. Faults become a throws clause of wrapped
    * class names on an indented continuation line.
    */
   private void emitSyncMethod(ManagedObject obj, Method method, List<Parameter> params, boolean isMainMethod) {
      if (isMainMethod) {
         if (_moType == MoTypeOption.SYNC) {
            emitComments(method.getComment());
            emitAnnotations(obj, method);
         } else {
            emitLine("@wsdlName(\"", method.getWsdlName(), "\")");
            if (_apiAuditingType != null) {
               emitAPIAuditingAnnotations(obj, method);
            }
         }
      } else {
         emitBackwardsCompatibility(params);
      }

      VmodlDecl returnDecl =
                        (method.isTask()) ? Method.taskReturnDecl() : method.getReturnDecl();
      if (isMainMethod) {
         if (returnDecl.isOptional()) {
            emitLine("@optional");
         }
         if (returnDecl.isSecret()) {
             emitLine("@secret");
         }
         if (returnDecl.isManaged()) {
            emitLine("@managedObjectType(\"", resolveManagedObjectType(returnDecl), "\")");
         }
      }
      emitPartial("public ");
      if (returnDecl.isOptional() && returnDecl.isPrimitive() && !returnDecl.isArray()) {
         emitPartial(getPrimitiveParam(returnDecl));
      } else {
         emitPartial(vmodlTypeName(returnDecl));
      }
      emitPartial(" ", method.getName(), "(");
      boolean first = true;
      int paramsize = params.size();
      for (int i = 0; i < paramsize; i++) {
         Parameter param = params.get(i);
         if (!shouldGenerateFor(param)) {
                continue;
         }
         if (first) {
            first = false;
         } else {
            emitPartial(", ");
         }
         // Parameter annotations appear only when this is the sole signature, that is, the main
         // method in SYNC mode.
         if (_moType == MoTypeOption.SYNC && isMainMethod) {
            emitAnnotations(param);
         }
         VmodlDecl paramDecl = param.getDecl();
         if (paramDecl.isOptional() && paramDecl.isPrimitive() && !paramDecl.isArray()) {
            emitPartial(getPrimitiveParam(paramDecl));
         } else {
            emitPartial(vmodlTypeName(paramDecl));
         }
         emitPartial(" ");
         emitPartial(param.getName());
      }
      emitPartial(")");
      List<DataObject> faults = method.getFaultList();
      if (faults != null && faults.size() > 0) {
         emitLine();
         indent();
         emitPartial("throws ");
         boolean isFirst = true;
         for (VmodlObject fault : faults) {
            if (!isFirst) {
               emitPartial(", ");
            } else {
               isFirst = false;
            }
            // Example: a fault of vmodl type x.MyFault is thrown as _packagePrefix.x.MyFault.
            String faultName = wrapPackageName(fault.getQualifiedVmodlType());
            emitPartial(faultName);
         }
         emitLine(";");
         unindent();
      } else {
         emitLine(";");
      }
      emitLine();
   }

    /**
     * Returns the versions that get overloads. The first entry is the method's version when
     * Versions.isAncestor(methodVersion, compatVersion) holds, and the compat version otherwise;
     * each parameter version passing the same test is then handed to insertVersion.
     */
    private List<Version> buildVersionList(Method method) {
        // Create a list of ancestors that need overloads generated to support the backwards
        // compatibility version
        List<Version> emittingVersions = new ArrayList<Version>();
        // Start with the method's version if it is an ancestor of the compat version, else the compat version
        if (Versions.isAncestor(method.getVersion(), _backwardCompatVersion)) {
            emittingVersions.add(method.getVersion());
        }
        else {
            emittingVersions.add(_backwardCompatVersion);
        }
        // Add additional versions to emit that are various ancestors that support the compatibility version
        for (Parameter param : method.getParameterList()) {
            Version version = param.getVersion();
            // If one of the child versions is anywhere between the least ancestor and the compatible version,
            // an overload is generated
            if (Versions.isAncestor(version, _backwardCompatVersion)) {
                insertVersion(emittingVersions, version);
            }
        }

        return emittingVersions;
    }

    /**
     * Same construction for a data object, using its own property versions; it feeds
     * buildPropertyList and the extra constructors.
     */
    private List<Version> buildVersionList(DataObject obj) {
        List<Version> emittingVersions = new ArrayList<Version>();
        Version objVersion = obj.getVersion();
        if (Versions.isAncestor(objVersion, _backwardCompatVersion)) {
            emittingVersions.add(objVersion);
        }
        else {
            emittingVersions.add(_backwardCompatVersion);
        }
        for (Property p : obj.getPropertyList()) {
            Version version = p.getVersion();
            if (Versions.isAncestor(version, _backwardCompatVersion)) {
                insertVersion(emittingVersions, version);
            }
        }
        return emittingVersions;
    }
    
    /**
     * Returns one list per entry of emittingVersions, at the same index. A parameter joins list i
     * when Versions.isAncestor(emittingVersions[i], paramVersion) holds; parameters form the outer
     * loop, so each list keeps the declared order.
     */
    private List<List<Parameter>> buildParameterList(Method method, List<Version> emittingVersions) {
       List<List<Parameter>> versionParams = new ArrayList<List<Parameter>>();
       // Initialize the lists of overload parameters
       for (int overload = 0; overload < emittingVersions.size(); overload++) {
          versionParams.add(new ArrayList<Parameter>());
       }
       // Get the parameter list
       List<Parameter> paramList = method.getParameterList();
       for (int pIndex = 0; pIndex < paramList.size(); pIndex++) {
          Parameter param = paramList.get(pIndex);
          Version paramVersion = param.getVersion();
          for (int overload = 0; overload < emittingVersions.size(); overload++) {
             Version vPos = emittingVersions.get(overload);
             if (Versions.isAncestor(vPos, paramVersion)) {
                versionParams.get(overload).add(param);
             }
          }
       }
       return versionParams;
    }

    /**
     * Mirror of buildParameterList for a data object's own properties; list i belongs to
     * emittingVersions[i].
     */
    private List<List<Property>> buildPropertyList(DataObject obj, List<Version> emittingVersions) {
        List<List<Property>> versionProps = new ArrayList<List<Property>>();

        // Initialize the lists of overload properties.
        for (int overload = 0; overload < emittingVersions.size(); overload++) {
            versionProps.add(new ArrayList<Property>());
        }

        // Populate the lists with properties.
        for (Property property : obj.getPropertyList()) {
            Version propertyVersion = property.getVersion();
            for (int overload = 0; overload < emittingVersions.size(); overload++) {
                Version vPos = emittingVersions.get(overload);
                if (Versions.isAncestor(vPos, propertyVersion)) {
                    versionProps.get(overload).add(property);
                }
            }
        }
        return versionProps;
    }
    /**
     * True when at least one nested object would be generated, which keeps a container's type
     * alive even when the container itself is filtered out.
     */
    private boolean hasNestedObjectsToEmit(ManagedObject obj)
    {
        for (VmodlObject nestedObj : obj.getNestedList()) {
            if (shouldGenerateFor(nestedObj)) {
               return true;
            }
        }
        
        return false;
    }

   /**
    * Writes the managed interface. A filtered-out object with generatable nested objects still
    * gets a shell interface holding them, without its properties; methods are filtered one by one
    * inside emitManagedMethod.
    */
   private void emitManagedObject(ManagedObject obj) {
      boolean shouldGenerate = shouldGenerateFor(obj);
      if (!shouldGenerate && !hasNestedObjectsToEmit(obj)) {
         return;
      }

      VmodlObject container = obj.getContainer();
      if (container == null) {
         String packagePath = wrapPackageName(obj.getPackage()).replace('.', '/');
         String fullFileName = _interfacePath + packagePath + "/"
                  + obj.getClassName() + ".java";
         _vmodltypes.add(wrapPackageName(obj.getPackage()) + "." + obj.getClassName());
         beginFile(fullFileName);
         emitLine("package ", wrapPackageName(obj.getPackage()), ";");
         emitImportVmodl();
         emitLine();
      } else {
         indent();
         emitLine();
      }
      // Built from the unwrapped package and class name, for example "x.Foo".
      String fullyQualifiedVmodlName =  obj.getPackage() + "." + obj.getClassName();
      emitLine("@fullyQualifiedVmodlName(\""+ fullyQualifiedVmodlName+"\")");
      emitComments(obj.getComment());
      emitAnnotations(obj);
      emitPartial("public interface ", obj.getClassName());

      if (obj.getBaseObject() != null) {
         String name = wrapPackageName(obj.getBaseObject().getQualifiedVmodlType());
         emitLine(" extends ", name);
      }
      
      emitLine("{");
      indent();
      // Nested objects are written first, inline, so they precede the interface's own members.
      for (VmodlObject nestedObj : obj.getNestedList()) {
         emitObject(nestedObj);
         emitLine();
      }

      if (shouldGenerate) {
         for (Property property : obj.getPropertyList()) {
            emitManagedProperty(obj, (ManagedProperty)property);
            emitLine();
         }
      }

      for (Method method : obj.getMethodList()) {
         emitManagedMethod(obj, method);
      }

      unindent();
      emitLine("}");
      if (container == null) {
         endFile();
      } else {
         unindent();
         emitLine();
      }
   }

   // TODO: what do we do about this new usage using package for nested types?
   private void emitManagedObjectImpl(ManagedObject obj) {
      // Produces <Name>_Impl, a holder for the Impl classes of nested types only; resolveImplClass
      // adds the same underscore when a container is managed. Nothing is written in struct mode or
      // when there are no nested objects.
      boolean shouldGenerate = shouldGenerateFor(obj);
      if (!shouldGenerate && !hasNestedObjectsToEmit(obj)) {
         return;
      }

      if (_structDataObjects) {
         return;
      }

      if (obj.getNestedList().isEmpty()) {
         return;
      }

      VmodlObject container = obj.getContainer();
      if (container == null) {
         String packagePath = wrapImplPackageName(obj.getPackage()).replace('.', '/');
         String fullFileName = _implPath + packagePath + "/"
                  + obj.getClassName() + "_Impl.java";
         beginFile(fullFileName);
         emitLine("// This class does NOT implement the ManagedObject,");
         emitLine("// only the nested types defined by the ManagedObject");
         emitLine("package ", wrapImplPackageName(obj.getPackage()), ";");
         emitImportVmodl();
         emitLine();
      } else {
         indent();
         emitLine();
      }

      emitLine("public class ", obj.getClassName(), "_Impl");
      emitLine("{");
      indent();

      for (VmodlObject nestedObj : obj.getNestedList()) {
         emitObjectImpl(nestedObj);
         emitLine();
      }

      unindent();
      emitLine("}");
      if (container == null) {
         endFile();
      } else {
         unindent();
         emitLine();
      }
   }

   /**
    * Writes the Impl class behind an interface-style data object: private fields, accessors,
    * constructors, toString and persistence methods. Faults are classes already, so a fault with
    * nested types only gets a holder class for their Impls and one without gets nothing.
    */
   private void emitDataObjectImpl(DataObject obj) {
      if (obj.isFault() && obj.getNestedList().size() == 0) {
         // Faults without nested types get no Impl class
         return;
      }

      if (!shouldGenerateFor(obj)) {
         return;
      }

      if (_structDataObjects) {
         return;
      }

      VmodlObject container = obj.getContainer();
      String isStatic = "";
      if (container == null) {
         String packagePath = wrapImplPackageName(obj.getPackage()).replace('.', '/');
         String fullFileName = _implPath + packagePath + "/"
                  + obj.getClassName() + "Impl.java";
         beginFile(fullFileName);
         emitLine("package ", wrapImplPackageName(obj.getPackage()), ";");
         emitImportVmodl();
         emitLine();
      } else {
         // Nested Impl classes are static members of their container's Impl class, which matches
         // the names resolveImplClass builds.
         isStatic = "static ";
         indent();
         emitLine();
      }

      if (obj.isFault()) {
         emitPartial("public ", isStatic, "class ", obj.getClassName(), "Impl {");
         indent();
         for (VmodlObject nestedObj : obj.getNestedList()) {
            emitObjectImpl(nestedObj);
            emitLine();
         }
         unindent();
         emitLine("}");
         if (container == null) {
            endFile();
         } else {
            unindent();
            emitLine();
         }
         return;
      }

      emitPartial("public ", isStatic, "class ", obj.getClassName(),
               "Impl");
      if (obj.getBaseObject() != null) {
         // resolveImplClass with '.' gives a source-level name such as <impl package>.BaseImpl.
         emitLine(" extends ", resolveImplClass(obj.getBaseObject(), '.'));
      }

      // Example: data object x.Foo yields class FooImpl implementing _packagePrefix.x.Foo.
      emitLine("   implements ", wrapPackageName(obj.getQualifiedVmodlType()));
      emitLine("{");
      indent();
      emitDataObjectCtors(obj); 
      emitSerialUID();
      for (VmodlObject nestedObj : obj.getNestedList()) {
         emitObjectImpl(nestedObj);
         emitLine();
      }
      Map<String, VmodlDecl> managedProperties = new HashMap<String, VmodlDecl>();
      for (Property property : obj.getPropertyList()) {
         if (!shouldGenerateFor(obj, property)) {
                continue;
         }

         // Emit the field
         String propType = resolvePropertyType(property, obj);
         VmodlDecl decl = property.getDecl();
         String accessor = getAccessorPrefix(property, decl.isOptional());
         String propName = property.getName();
         // Body of the data accessor
         String getterBody = null;
         String setterBody = null;
         String modifier = null;
         String transientKeyword = "";
         // With hidden references a managed field is transient, so default serialization skips it,
         // and its name is collected for the custom writeObject and readObject.
         if (_hideMoRef && decl.isManaged()) {
            transientKeyword = "transient ";
            managedProperties.put(propName, decl);
         }
         emitLine("private ",
                  transientKeyword,
                  propType,
                  " ",
                  propName,
                  ";");
         getterBody =
                           "{ return " + propName + "; }";
         setterBody =
                           "{ this." + propName + " = " + propName + "; }";
         modifier = "public ";

         // Emit the getter
         emitLine(modifier,
                           propType,
                           " ",
                           Utils.uncapitalize(accessor),
                           capitalize(propName),
                           "() ",
                           getterBody);
         emitLine();

         // Boxed Boolean properties also get get<Name> beside is<Name>, matching the interface.
         boolean emitBothBooleanGetters = propType.equals("Boolean");
         if (emitBothBooleanGetters) {
            emitLine(modifier, propType, " ", "get", capitalize(propName),
                     "() ", getterBody);
            emitLine();
         }
         
         // Emit setter
         emitLine(modifier, "void set" + capitalize(propName) + "(" + propType
                  + " " + propName + ") ", setterBody);
         emitLine();
      }
      emitLine();
      emitToString(obj);
      emitLine();
      emitPersistenceMethods(managedProperties, obj);

      emitLine();

      unindent();
      emitLine("}");
      emitLine();
      if (container == null) {
         endFile();
      } else {
         unindent();
         emitLine();
      }
   }

   /**
    * SERIALIZE adds custom stream methods only when some field is a transient managed reference;
    * EXTERNALIZE adds the Externalizable methods whether or not such fields exist.
    */
   private void emitPersistenceMethods(Map<String, VmodlDecl> managedProperties, DataObject obj) {
      if(managedProperties.size() > 0 && _persistence == PersistOption.SERIALIZE) {
         emitSerializableMethods( managedProperties);
      } else if (_persistence == PersistOption.EXTERNALIZE) {
         emitExternalizableMethods(obj);
      }
   }
   
   /**
    * Generated readExternal unmarshals a whole object from the vmomi XML input into tmp, and
    * readResolve returns tmp, so the deserialized instance is replaced by the unmarshalled one.
    * The cast targets the Impl class for interface-style data objects and the class itself for
    * faults and struct data.
    */
   private void emitExternalizableMethods(DataObject obj) {
      String clazz = "";
      if (!_structDataObjects && !obj.isFault()) {
         clazz = resolveImplClass(obj, '.');
      } else {
         clazz = resolveClass(obj, '.');
      }

      emitLine("private ", clazz, " tmp = null;");

      emitLine("public void readExternal(java.io.ObjectInput in)");
      emitLine("{");
      indent();
      emitLine("tmp = (", clazz, ")((com.vmware.vim.vmomi.core.serialize.XmlObjectInput)in).unmarshal();");
      unindent();
      emitLine("}");
      emitLine();

      emitLine("public Object readResolve() throws java.io.ObjectStreamException");
      emitLine("{");
      indent();
      emitLine("return tmp;");
      unindent();
      emitLine("}");
      emitLine();

      emitLine("public void writeExternal(java.io.ObjectOutput out)");
      emitLine("{");
      indent();
      emitLine("((com.vmware.vim.vmomi.core.serialize.XmlObjectOutput)out).marshal(this);");
      unindent();
      emitLine("}");
   
   }
   
   /**
    * Generated writeObject writes the default fields, then each managed field as a
    * ManagedObjectReference or array of them via _getRef, keeping null as null. readObject reads
    * them back and resolves them only when the stream is a MoRefResolver; both loops walk the same
    * map's keySet with no change between, so read order matches write order.
    */
   private void emitSerializableMethods(Map<String, VmodlDecl> managedProperties) {
      emitLine("private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException");
      emitLine("{");
      indent();
      emitLine("stream.defaultWriteObject();");
      // The moRefs local is declared once per generated method, before the first array field, so
      // later array fields reuse it instead of redeclaring it.
      boolean emitMoRefArrayDecl = true;
      for (String p : managedProperties.keySet()) {
         if (managedProperties.get(p).isArray()) {
            if (emitMoRefArrayDecl) {
               emitLine("ManagedObjectReference[] moRefs = null;");
               emitMoRefArrayDecl = false;
            }
            emitLine("if (", p, " == null) {");
            indent();
            emitLine("stream.writeObject(null);");
            unindent();
            emitLine("} else {");
            indent();
            emitLine("moRefs = new ManagedObjectReference[", p, ".length];");
            emitLine("for (int i = 0; i < ", p, ".length; i++) {");
            indent();
            emitLine("moRefs[i] = (", p, "[i] == null)?null:", p, "[i]._getRef();");
                     unindent();      
            emitLine("}");
            emitLine("stream.writeObject(moRefs);");
            unindent();
            emitLine("}");
         } else {
            emitLine("stream.writeObject((", p, " == null)?null:", p, "._getRef());");
         }
      }
      unindent();
      emitLine("}");

      emitLine();
      
      emitLine("private void readObject(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException");
      emitLine("{");
      indent();
      emitLine("stream.defaultReadObject();");
      emitLine("if (stream instanceof com.vmware.vim.vmomi.core.serialize.MoRefResolver) {");
      indent();
      boolean emitMoRefDecl = true;
      emitMoRefArrayDecl = true;
      for (String p : managedProperties.keySet()) {
         String vmodlTypeName = vmodlTypeName(managedProperties.get(p));
         if (managedProperties.get(p).isArray()) {
            if (emitMoRefArrayDecl) {
               emitLine("ManagedObjectReference[] moRefs = null;");
               emitMoRefArrayDecl = false;
            }
            emitLine("moRefs = (ManagedObjectReference[])stream.readObject();");
            emitLine("if (moRefs != null) {");
            indent();
            // Strips the trailing "[]": "x.Vm[]" becomes "x.Vm" for the element array allocation
            // and the cast.
            String arrayElementType = vmodlTypeName.substring(0, 
                     (vmodlTypeName.length() - "[]".length()));
            emitLine(p, " = new ", arrayElementType, "[moRefs.length];");
            emitLine("for (int i = 0; i < moRefs.length; i++) {");
            indent();
            emitResolve("moRefs[i]", p + "[i]", arrayElementType);
            unindent();
            emitLine("}");
            unindent();
            emitLine("}");
         } else {
               if (emitMoRefDecl) {
                  emitLine("ManagedObjectReference moRef = null;");
                  emitMoRefDecl = false;
               }
               emitLine("moRef = (ManagedObjectReference)stream.readObject();");
            emitResolve("moRef", p, vmodlTypeName);
         }
      }
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
   }

   /**
    * The generated line refers to a variable named stream, so it only compiles inside the
    * generated readObject; a null reference sets the field to null without calling resolve.
    */
   private void emitResolve(String moRefField, String moField, String cast) {
      emitLine("if (", moRefField, " == null) {");
      indent();
      emitLine(moField, " = null;");
      unindent();
      emitLine("} else {");
      indent();
      emitLine(moField, " = (", cast, ")", "((com.vmware.vim.vmomi.core.serialize.MoRefResolver)stream).resolve(", moRefField, ");");
      unindent();
      emitLine("}");
   }

   /**
    * Return true if property should be skipped in the data object constructor.
    * 
    * @param p
    *           Property defined within obj
    */
   private boolean shouldSkipPropertyInCtor(boolean isFault, Property p) {
      // If the prop is MethodFault.faultCause or MethodFault.faultMessage
      // skip generating it in ctor.
      return isFault
               && (p.getName().equals("faultCause") || p.getName().equals(
                        "faultMessage"));
   }

   /**
    * Always emits a public no-argument constructor, then an all-properties constructor for the
    * target version, and in backward-compat mode one more per version whose own property list
    * differs from the full one. Impl classes use <Name>Impl as the constructor name; faults and
    * struct data use the plain name.
    */
   private void emitDataObjectCtors(DataObject obj) {
      // Create a list of data objects, starting with the object itself (obj), plus all ancestors
      // up to but excluding com.vmware.vim.binding.vmodl.DynamicData
      List<DataObject> hierarchy = new ArrayList<DataObject>();
      for (DataObject currentObject = obj;
           currentObject != null && !currentObject.getQualifiedVmodlType().equals(Utils.DynamicDataClassName);
           currentObject = (DataObject)currentObject.getBaseObject())
      {
         hierarchy.add(currentObject);
      }
      // Reversed so the base-most type comes first. Example: C extends B extends A extends
      // DynamicData gives [A, B, C], and constructor parameters follow that base-to-derived order.
      Collections.reverse(hierarchy);

      // Impl classes carry the Impl suffix in their constructor names.
      String clazz = "";
      if (!_structDataObjects && !obj.isFault()) {
         clazz = obj.getClassName() + "Impl";
      } else {
         clazz = obj.getClassName();
      }

      emitLine("public ", clazz , "() { }");
      // Emit the default data object CTOR that supports all versions of properties
      emitDataObjectCtor(obj, clazz, hierarchy, Versions.getTargetVersion());

      if (_backwardCompatible) {
         List<Version> emittingVersions = buildVersionList(obj);
         List<List<Property>> versionProps = buildPropertyList(obj, emittingVersions);
         for (int overload = 0; overload < emittingVersions.size(); overload++) {
            List<Property> properties = versionProps.get(overload);
            Version vPos = emittingVersions.get(overload);
            // Compares the object's own property list, not inherited ones; an equal list would
            // repeat the target-version constructor.
            if (!(obj.getPropertyList().equals(properties))) {
               emitDataObjectCtor(obj, clazz, hierarchy, vPos);
            }
         }
      }
   }

   /**
    * Emits a constructor taking each hierarchy property that exists at vPos, passes the inherited
    * ones to super and assigns the object's own. Example: A{x}, B{y}, C{z} gives C(x, y, z) {
    * super(x, y); this.z = z; }. When no property qualifies nothing is written, leaving only the
    * no-argument constructor.
    */
   private void emitDataObjectCtor(DataObject obj, String clazz, List<DataObject> hierarchy, Version vPos) {
      // Emit the constructor parameters for the whole hierarchy
      boolean ctorOpened = false;
      boolean emitComma = false;
      for (DataObject o : hierarchy) {
         for (Property p : o.getPropertyList()) {
            // For faults skip faultCause & faultMessage prop in ctor
            if (shouldSkipPropertyInCtor(o.isFault(), p)) {
               continue;
            }

            Version propertyVersion = p.getVersion();
            if (!Versions.isAncestor(vPos, propertyVersion)) {
               continue;
            }

            if (!ctorOpened) {
               emitLine();
               emitLine("public ", clazz, "(");
               indent();
               ctorOpened = true;
            }

            if (!emitComma) {
               emitComma = true;
            } else {
               emitLine(",");
            }

            // Types are resolved against obj, so boxing of inherited primitives is decided with
            // obj's version rather than the declaring type's.
            String propType = resolvePropertyType(p, obj);
            emitPartial(propType, " ", p.getName());
         }
      }

      if (ctorOpened) {
         emitLine(") {");
         emitLine();
         // Emit the call to the base class constructor if necessary
         if (hierarchy.size() > 1) {
            emitPartial("super(");

            // Variable to keep track of the first parameter to the constructor
            // to keep us from emitting "," when it is unneeded.
            boolean justOpened = true;

            // Walk the ancestor types emitting each propertyName
            for (int i = 0; i < hierarchy.size() - 1; i++) {
               // For faults skip faultCause & faultMessage prop in ctor
               boolean classIsFault = hierarchy.get(i).isFault();

               for (Property p : hierarchy.get(i).getPropertyList()) {
                   // For faults skip faultCause & faultMessage prop in ctor
                   if (shouldSkipPropertyInCtor(classIsFault, p)) {
                      continue;
                   }

                  Version propertyVersion = p.getVersion();
                  if (!Versions.isAncestor(vPos, propertyVersion)) {
                     continue;
                  }

                  // Emit the comma if not 1st parameter otherwise indent()
                  if (justOpened) {
                     indent();
                     justOpened = false;
                  } else {
                     emitLine(",");
                  }

                  // Emit the parameter name
                  emitPartial(p.getName());
               }
            }
            // With no inherited parameters this writes super(); and no indent was opened, hence
            // the guarded unindent below.
            emitLine(");");

            if (!justOpened) {
               unindent();
            }

         }
         // Emit the assignments of the parameters to the member variables
         for (Property p : obj.getPropertyList()) {
            // For faults skip faultCause & faultMessage prop in ctor
            if (shouldSkipPropertyInCtor(obj.isFault(), p)) {
               continue;
            }
            Version propertyVersion = p.getVersion();
            if (!Versions.isAncestor(vPos, propertyVersion)) {
               continue;
            }

            emitLine("this.", p.getName(), " = ", p.getName(), ";");
         }
         unindent();
         emitLine("}");
         emitLine();
      }
   }

   private void emitToString(DataObject obj) {

      emitLine("public String toString() {");
      indent();

      // The generated toString prints the qualified vmodl name, then one "name = value" entry per
      // generated property of the full property list, with secret primitives masked and nested
      // objects indented.
      int numberProps = obj.getFullPropertyList().size();
      // The separator follows each generated property but the last one
      int lastProp = numberProps - 1;
      // Finds the last generated property so no separator follows it. Example: four properties
      // with the fourth filtered out give lastProp 2, so separators follow properties 0 and 1
      // only.
      while (lastProp >= 0 && !shouldGenerateFor(obj, obj.getFullPropertyList().get(lastProp))) {
         lastProp--;
      }
      // Rough capacity estimate of 40 chars per property
      emitLine("StringBuilder objString = new StringBuilder(" + 
              numberProps * 40 + ");");
      emitLine();
      emitLine("objString.append(\"(" + obj.getPackage() + "." + obj.getClassName() + ") {\\n\");");
      for(int i = 0; i < numberProps; i++) {
         Property property = obj.getFullPropertyList().get(i);
         
        	 if (!shouldGenerateFor(obj, property)) {
                 continue;
         }
        	 
         VmodlDecl decl = property.getDecl();
         String getterPropertyName = getAccessorPrefix(property, decl.isOptional()) + capitalize(property.getName()) + "()"; 
         emitIndentation(false);
         emitLine("objString.append(\""+property.getName() + " = \");");
         if(decl.isArray()) {
            // Print Data[] = null if the array is null
            emitLine("if ("+getterPropertyName+" == null) {");
            indent();
            emitLine("objString.append(\"null\");");
            unindent();
            emitLine("} else {");
            indent();
            // Print out the vmodl type
            if(decl.getObject() != null) {
               emitLine("objString.append(\"" + "(" + decl.getObject().getPackage() + "." + decl.getObject().getClassName() + ") [\\n\");" );
            } else {
               emitLine("objString.append(\"" + "(" + decl.getTypeId() + ") [\\n\");" );
            }
            // Iterate over the elements and print them all out 
            emitLine("for (int i = 0; i < "+ getterPropertyName+".length; i++) {");
            indent();
            emitIndentation(true);
            // For primitives use the value, for objs indent
            if(decl.isPrimitive()) { 
               // Primitive elements are appended as they are; object elements are indented with
               // the array flag set.
               emitLine("objString.append("+getterPropertyName+"[i]);");
            }
            else {
               emitLine("objString.append(com.vmware.vim.vmomi.core.util.StringUtil.indent(\"\"+"+getterPropertyName+"[i], true));");
            }
            emitLine("if (i < "+getterPropertyName+".length - 1) {");
            indent();
            emitLine("objString.append(\",\");");
            unindent();
            emitLine("}");
            emitLine("objString.append(\"\\n\");");
            unindent();
            emitLine("}");
            emitIndentation(false);
            emitLine("objString.append(\"]\");");
            unindent();
            emitLine("}"); 
         }
         else {
            // If the type is primitive use it
            if(decl.isPrimitive()) { 
               // A secret primitive prints "null" when unset and the placeholder text otherwise,
               // never its value.
               if(!decl.isSecret()) {
                  emitLine("objString.append(this."+getterPropertyName+");");
               }
               else {
                  emitLine("if (this."+getterPropertyName+" == null) {");
                  indent();
                  emitLine("objString.append(\"null\");");
                  unindent();
                  emitLine("} else {");
                  indent();
                  emitLine("objString.append(\"" + SECRET_FIELD_VALUE + "\");");
                  unindent();
                  emitLine("}");
               }
               
            }
            else {
               // Check to see if the value is null to avoid NPEs
               emitLine("if (this."+getterPropertyName+" == null) {");
               indent();
               emitLine("objString.append(\"null\");");
               unindent();
               emitLine("} else {");
               indent();
               // For objects just indent the toString
               emitLine("objString.append(com.vmware.vim.vmomi.core.util.StringUtil.indent(\"\"+this."+getterPropertyName+", false));");
               unindent();
               emitLine("}");
            }
         }
         if (i < lastProp) {
            emitLine("objString.append(\",\\n\");");
         }
      }
      emitLine("objString.append(\"\\n}\");");
      emitLine("return objString.toString();");
      unindent(); 
      emitLine("}");
   }
   
   // Emit the string indentation necessary to produce the proper output for Data Object properties
   private void emitIndentation(boolean isArray) {
      // Example: false gives three spaces and true six, for array elements one level deeper.
      StringBuilder sb = new StringBuilder();
      //Uses 3 characters of indentation
      int indentSize = 3;
      if(isArray) {
         indentSize *= 2;
      }
      for(int i = 0; i < indentSize; i++) {
         sb.append(' ');   
      }
      emitLine("objString.append(\""+sb.toString()+"\");");
   }

   private void emitDataObject(DataObject obj) {
      if (!shouldGenerateFor(obj)) {
         return;
      }

      VmodlObject container = obj.getContainer();
      if (container == null) {
         String packagePath = wrapPackageName(obj.getPackage()).replace('.', '/');
         String fullFileName = _interfacePath + packagePath + "/"
                  + obj.getClassName() + ".java";
         _vmodltypes.add(wrapPackageName(obj.getPackage()) + "." + obj.getClassName());
         beginFile(fullFileName);
         emitLine("package ", wrapPackageName(obj.getPackage()), ";");
         emitImportVmodl();
         emitLine();
      } else {
         indent();
         emitLine();
      }

      emitComments(obj.getComment());
      emitAnnotations(obj);
      String classType = null;
      boolean isInterface = false;
      if (obj.isFault()) {
         classType = "public class ";
      } else if (_structDataObjects) {
         // A struct class nested in a container is static so it can be created without an outer
         // instance.
         classType = (obj.getContainer() == null) ? "public class " : "public static class ";
         // Register the datatype as both the default and "canonical" implementation.
         String fqn = resolveClass(obj, '$');
         _dataObjectDefaultImpl.put(fqn, fqn);
         emitLine("@data");      
      } else {
         classType = "public interface ";
         isInterface = true;
         // Add the datatype along with the default implementation to the list.
         _dataObjectDefaultImpl.put(resolveClass(obj, '$'),
                           resolveImplClass(obj, '$'));
         emitLine("@data");
      }

      // @propertyOrder lists only generated properties, in declaration order, quoted and
      // comma-separated.
      if (obj.hasProperties()) {
          emitPartial("@propertyOrder({");
          boolean needComma = false;
          for (Property property: obj.getPropertyList()) {
              if (!shouldGenerateFor(obj, property)) {
                  continue;
              }
              if (needComma) {
                  emitPartial(",");
              } else {
                  needComma = true;
              }
              emitPartial("\"", property.getName(), "\"");
          }
          emitLine("})");          
      }
      
      if(obj.isFault()) {
          String fullyQualifiedVmodlName =  obj.getPackage() + "." + obj.getClassName();
          emitLine("@fullyQualifiedVmodlName(\"" + fullyQualifiedVmodlName + "\")");
      }
      
      emitPartial(classType, obj.getClassName());
      if (obj.getBaseObject() != null) {
         String name = wrapPackageName(obj.getBaseObject()
                  .getQualifiedVmodlType());
         // Only direct children of vmodl.DynamicData get the persistence interface. Struct mode
         // replaces the base with the core DynamicDataImpl and adds implements; interface mode
         // appends the interface after a comma in the extends list. With SERIALIZE the interface
         // is null and nothing is appended.
         if (!obj.isFault()
                  && obj.getBaseObject().getPackage().equals("vmodl")
                  && obj.getBaseObject().getClassName().equals("DynamicData")) {
            String persistenceInterface = getPersistenceInterface();
            String prefix;
            if (_structDataObjects) {
               name = CORE_BINDING_PACKAGE_NAME + "impl.vmodl.DynamicDataImpl ";
               prefix = "implements";
            } else {
               prefix = ",";
            }
            if (null != persistenceInterface) {
               name = name + prefix + persistenceInterface;
            }
         }
         emitPartial(" extends ", name);
      }

      emitLine("{");
      indent();
      // Interfaces get no constructors, serialVersionUID or persistence methods; the Impl class
      // carries them.
      if (!isInterface) {
         emitDataObjectCtors(obj); 
         emitSerialUID();
      }
      for (VmodlObject nestedObj : obj.getNestedList()) {
         emitObject(nestedObj);
         emitLine();
      }

      Map<String, VmodlDecl> managedProperties = new HashMap<String, VmodlDecl>();
      for (Property property : obj.getPropertyList()) {
         if (!shouldGenerateFor(obj, property)) {
                continue;
         }

         if (obj.isFault()) {
            // Fault fields carry the property comment and annotations
            emitComments(property.getComment());
            emitAnnotations(obj, property);
         }
         String propType = resolvePropertyType(property, obj);
         VmodlDecl decl = property.getDecl();
         String accessor = getAccessorPrefix(property, decl.isOptional());
         String propName = property.getName();
         // Body of the data accessor
         String getterBody = null;
         String setterBody = null;
         String modifier = null;
         String transientKeyword = "";
         if (_hideMoRef && decl.isManaged()) {
            transientKeyword = "transient ";
            // Interfaces have no fields to serialize, so only classes collect managed properties.
            if (!isInterface) {
            managedProperties.put(propName, decl);
         }
         }
         if (obj.isFault()) {
            // Faults get a private field with public accessors
            emitLine("private ",
                     transientKeyword,
                     propType,
                     " ",
                     propName,
                     ";");
            emitLine();
            getterBody =
                              " {return " + propName + "; }";
            setterBody =
                              " {this." + propName + " = " + propName + "; }";
            modifier = "public ";
         } else if (_structDataObjects) {
            // Struct models get public fields plus accessors
            emitLine("public ",
                     transientKeyword,
                     propType,
                     " ",
                     propName,
                     ";");
            emitLine();
            getterBody =
                              " { return " + propName + "; }";
            setterBody =
                              " { this." + propName + " = " + propName + "; }";
            modifier = "public ";
         } else {
            // Interface accessors are abstract declarations, so each ends with a semicolon and has
            // no modifier.
            getterBody = ";";
            setterBody = ";";
            modifier = "";
         }

         // Example: an optional Boolean property enabled yields isEnabled, noted as deprecated in
         // its comment and, in NOTSET auditing mode, annotated @Deprecated, followed by
         // getEnabled.
         boolean emitBothBooleanGetters = propType.equals("Boolean");

         // Deprecate is<prop> in favour of get<prop> for boxed booleans
         boolean emitDeprecatedAnnotation = emitBothBooleanGetters && // boolean prop
                  !obj.isDeprecated() && // obj is not deprecated
                  !property.getDecl().isDeprecated(); // property is not deprecated
         String comment = property.getComment();
         if (emitDeprecatedAnnotation) {
            // Append the deprecation note to the property comment of is<prop>
            if (comment == null) {
               comment = "";
            }

            comment = comment + "\n@deprecated Use the {@link #get"
                     + capitalize(propName) + "()} instead.";
         }

         // Emit the getter
         emitComments(comment);
         emitAnnotations(obj, property);

         if (emitDeprecatedAnnotation && (_apiAuditingType == APIAudit.NOTSET)) {
            emitLine("@Deprecated"); // deprecated annotation
         }

         emitLine(modifier,
                  propType,
                  " ",
                  Utils.uncapitalize(accessor),
                  capitalize(propName),
                  "()",
                  getterBody);
         emitLine();

         if (emitBothBooleanGetters) {
            emitComments(property.getComment());
            emitAnnotations(obj, property);
            emitLine(modifier, propType, " ", "get", capitalize(propName),
                     "()", getterBody);
            emitLine();
         }

         // Emit the setter
         emitComments(property.getComment());
         emitAnnotations(obj, property);
         emitLine(modifier, "void set" + capitalize(propName) + "(" + propType
                  + " " + propName + ")", setterBody);
         emitLine();
      }
      emitLine();
      if(!isInterface) {
         emitPersistenceMethods(managedProperties, obj);
         emitLine();
      }
      // Interface-style data objects get toString in their Impl class instead.
      if(_structDataObjects || obj.isFault()) {
         emitToString(obj);
         emitLine();
      }
      unindent();
      emitLine("}");
      emitLine();
      if (container == null) {
         endFile();
      } else {
         unindent();
         emitLine();
      }
   }

   /**
    * Links are carried as String ids, optional or newer primitives are boxed, and a type resolving
    * to the core vmodl.MethodFault is replaced by Exception.
    */
   private String resolvePropertyType(Property property, DataObject obj) {
      VmodlDecl decl = property.getDecl();
      String propType = null;
      if (decl.isLink()) {
         propType = (decl.isArray()) ? "String []" : "String";
      } else if (shouldBoxProperty(decl, obj.getVersion(),
               property.getVersion())) {
         propType = getPrimitiveParam(decl);
      } else {
         propType = vmodlTypeName(decl);
      }

      if (propType.equals(CORE_BINDING_PACKAGE_NAME + "vmodl.MethodFault")) {
         propType = "Exception";
      }

      return propType;
   }

   /**
    * Returns the text appended after extends or implements, padded with spaces, or null when
    * nothing is appended.
    */
   private String getPersistenceInterface() {
      if (_persistence == PersistOption.EXTERNALIZE) {
         return " java.io.Externalizable ";
      }
      return null;
   }

   /**
    * Builds a qualified name by prepending each container. Example: Bar nested in Foo of package x
    * gives _packagePrefix.x.Foo$Bar with '$' and the source form _packagePrefix.x.Foo.Bar with
    * '.'.
    */
   private String resolveClass(VmodlObject obj, char nestedClassSeparator) {
      StringBuilder buf = new StringBuilder();
      buf.append(obj.getClassName());
      for (VmodlObject container = obj.getContainer(); container != null; container = container
               .getContainer()) {
         buf.insert(0, nestedClassSeparator);
         buf.insert(0, container.getClassName());
      }
      buf.insert(0, '.');
      buf.insert(0, wrapPackageName(obj.getPackage()));
      return buf.toString();
   }

   /**
    * Impl counterpart: each level gets Impl, and a managed container gets _Impl. Example: Bar
    * nested in managed Foo gives <impl>.x.Foo_Impl.BarImpl, while Bar nested in data object Baz
    * gives <impl>.x.BazImpl.BarImpl.
    */
   private String resolveImplClass(VmodlObject obj, char nestedClassSeparator) {
      StringBuilder buf = new StringBuilder();
      buf.append(obj.getClassName());
      buf.append("Impl");
      for (VmodlObject container = obj.getContainer(); container != null; container = container
               .getContainer()) {
         buf.insert(0, nestedClassSeparator);
         buf.insert(0, "Impl");
         if (container instanceof ManagedObject) {
            // Nested types of a managed object live in its <Name>_Impl holder class,
            // which only defines the nested types and does not implement the managed object.
            buf.insert(0, '_');
         }
         buf.insert(0, container.getClassName());
      }
      buf.insert(0, '.');
      buf.insert(0, wrapImplPackageName(obj.getPackage()));
      return buf.toString();
   }

   /**
    * Maps a declaration's type id to the Java type used in signatures and fields; unknown ids
    * throw. Arrays get [] after the mapping, so an INT array becomes int[].
    */
   private String vmodlTypeName(VmodlDecl decl) {
      String typeName;
      switch (decl.getTypeId()) {
         case BOOLEAN:
            typeName = "boolean";
            break;
         case BYTE:
            typeName = "byte";
            break;
         case SHORT:
            typeName = "short";
            break;
         case INT:
            typeName = "int";
            break;
         case LONG:
            typeName = "long";
            break;
         case FLOAT:
            typeName = "float";
            break;
         case DOUBLE:
            typeName = "double";
            break;
         case STRING:
         case PROPPATH:
            typeName = "String";
            break;
         case DATETIME:
            typeName = "java.util.Calendar";
            break;
         case TYPENAME:
            typeName = "TypeName";
            break;
         case METHODNAME:
            typeName = "MethodName";
            break;
         case URI:
            typeName = "java.net.URI";
            break;
         case BINARY:
            typeName = "Binary";
            break;
         case ANY:
            typeName = "java.lang.Object";
            break;
         case VOID:
            typeName = "void";
            break;
         case ENUM: {
            VmodlObject enumobj = decl.getObject();
            typeName = wrapPackageName(enumobj.getQualifiedVmodlType());
            break;
         }
         // With hidden references the declared managed interface is used, or the ManagedObject
         // simple name when none is given; otherwise every managed value is a
         // ManagedObjectReference.
         case MANAGED:
            if (_hideMoRef) {
            VmodlObject moobj = decl.getObject();
               if(moobj != null) {
               typeName = wrapPackageName(moobj.getQualifiedVmodlType());
               } else {
                  // For when we have a property with generic managed refs...
                  typeName = vmodl.ManagedObject.class.getSimpleName();
               }
            } else {
               typeName = wrapPackageName("vmodl.ManagedObjectReference");
            }
            break;
         case DATA: {
            VmodlObject obj = decl.getObject();
            if (obj != null) {
              typeName = wrapPackageName(obj.getQualifiedVmodlType());
            } else {
               // For when we have a property with DataObjects...
               typeName = vmodl.DataObject.class.getSimpleName();
            }
            break;
         }
         default:
            throw new RuntimeException("Unexpected object type : "
                     + decl.getTypeId());
      }

      if (typeName.equals(CORE_BINDING_PACKAGE_NAME + "vmodl.MethodFault")) {
         typeName = "Exception";
      }

      if (decl.isArray()) {
         typeName += "[]";
      }

      return typeName;
   }

   /**
    * Boxes scalar primitive ids so they can hold null, keeping [] for arrays (an INT array gives
    * Integer[]); every other id goes to vmodlTypeName.
    */
   private String getPrimitiveParam(VmodlDecl decl) {
      String objType;
      switch (decl.getTypeId()) {
         case BOOLEAN:
            objType = "Boolean";
            break;
         case BYTE:
            objType = "Byte";
            break;
         case SHORT:
            objType = "Short";
            break;
         case INT:
            objType = "Integer";
            break;
         case LONG:
            objType = "Long";
            break;
         case FLOAT:
            objType = "Float";
            break;
         case DOUBLE:
            objType = "Double";
            break;
         default:
            return vmodlTypeName(decl);
      }
      if (decl.isArray()) {
        objType = objType + "[]";
      }      
      return objType;
   }

   /**
    * Turns a model comment into a Javadoc block, splitting on CRLF, CR or LF and rewriting link
    * targets line by line; null or empty comments write nothing.
    */
   private void emitComments(String comments) {
      if (comments == null || comments.isEmpty()) {
         return;
      }

      Pattern genericEol = Pattern.compile("\r\n?|\n" );
      emitLine("/**");
      for (String line : genericEol.split(comments)) {
         emitLine(" * " + wrapLinkInComment(line));
      }
      emitLine(" */");
   }
   
   private String wrapLinkInComment(String line) {
       String retval = line.replaceAll("\\{@link vim", "{@link " + wrapPackageName("vim"));
       retval = retval.replaceAll("\\{@link vmodl", "{@link " + wrapPackageName("vmodl"));
       retval = retval.replaceAll("@see vim", "@see " + wrapPackageName("vim"));
       retval = retval.replaceAll("@see vmodl", "@see " + wrapPackageName("vmodl"));
       
       return retval;
   }
   

   private void emitSubprivilege(Method method) {
      Map<String, String> subprivileges = method.getSubclassPrivileges();
      if (subprivileges != null) {
         emitLine("@subprivileges({");
         indent();
         Set<Entry<String, String>> entries = subprivileges.entrySet();
         Iterator<Entry<String, String>> it = entries.iterator();
         int size = entries.size();
         for (int i = 0; i < size; i++) {
            Entry<String, String> entry = it.next();
            String className = wrapPackageName(entry.getKey());
            String privilegeId = entry.getValue();
            emitLine("@subprivilege (");
               indent();
               emitLine("className = \"", className, "\",");
               emitLine("privilegeId = \"", privilegeId, "\"");
                  unindent();
                  if (i < size - 1) {
                  emitLine("),");
                  } else {
                  emitLine(")");
            }
         }
         unindent();
         emitLine("})");
      }
   }
   
   /**
    * Every file opened through this override starts with the do-not-modify line; the context
    * writers call super.beginFile to leave it out.
    */
   @Override
   protected void beginFile(String filename) {
      super.beginFile(filename);
      emitLine("// DO NOT modify, this class is auto-generated");
   }

   /**
    * Names starting with two capitals, such as "URL", are kept unchanged, others go through
    * Utils.uncapitalize; the input needs at least two characters.
    */
   protected String uncapitalize(String str) {
      // Is not uncapitalize if the first two letters are both uppercase
      if (('A' <= str.charAt(0) && str.charAt(0) <= 'Z') && ('A' <= str.charAt(1) && str
               .charAt(1) <= 'Z')) {
         return str;
      }
      return Utils.uncapitalize(str);
   }

   /**
    * Boolean declarations use the is prefix, all others get.
    */
   private String getAccessorPrefix(Property property, boolean isOptional) {
       if (property.getDecl().isBoolean()) {
         return "is";
       }
       return "get";
   }
   

   /**
    * Every generated class uses the same fixed serialVersionUID.
    */
   private void emitSerialUID()
   {
      emitLine("private static final long serialVersionUID = 1L;");
   }

   private boolean shouldBoxProperty(VmodlDecl decl, Version objectVersion,
                     Version propertyVersion) {
      // Non-array primitives are boxed when the property is optional, either by declaration
      // or because it was added in a later version than its object.
      return decl.isPrimitive() && !decl.isArray()
               && isOptionalProperty(decl, objectVersion, propertyVersion);
   }

   /**
    * A declared optional always counts; otherwise a property is optional when its version differs
    * from its object's, Versions.isAncestor(propertyVersion, objectVersion) holds and
    * Versions.hasLegacyChild(propertyVersion) is false.
    */
   private boolean isOptionalProperty(VmodlDecl decl, Version objectVersion,
                     Version propertyVersion) {
      if (decl.isOptional()) {
         return true;
      }
      // new property by the same object
      // not non-legacy super type of the object
      // then must be optional
      return !objectVersion.equals(propertyVersion)
               && Versions.isAncestor(propertyVersion, objectVersion)
               && !Versions.hasLegacyChild(propertyVersion);
   }

   private void emitCollectionAnnotations(VmodlDecl decl, boolean emitPartial) {
        String ann = null;
        if (decl.isList()) {
            ann = "@list";
        } else if (decl.isMap()) {
            ann = "@map";
        } else if (decl.isSet()) {
            ann = "@set";
        } else if (decl.isArray()) {
            if (isKeyedObjectType(decl)) {
                ann = "@map";
            } else {
                ann = "@list";
            }
        }
        if (ann != null) {
            if (emitPartial) {
                emitPartial(ann + " ");
            } else {
                emitLine(ann);
            }
        }
   }

    /**
     * Marks an overload with a Javadoc note and the names of the parameters it keeps, in order and
     * comma-separated.
     */
    private void emitBackwardsCompatibility(List<Parameter> params) {
        emitLine("/**");
        emitLine(" * Backwards compatibility overload.");
        emitLine(" */");
        emitPartial("@backwardCompatibility({");
        for (int i = 0; i < params.size(); i++) {
            emitPartial("\"", params.get(i).getName(), "\"");
            if (i < params.size() - 1) {
                emitPartial(", ");
            }
        }
        emitLine("})");
    }

    /**
     * Writes versions.java with a BUILT_ON_MAIN flag, one Class constant per namespace alias and a
     * list of all enumerated versions filled in a static block. The package comes from the first
     * alias's version, so at least one alias must exist.
     */
    private void emitVersionInfo(boolean isInternal) {
        NsVersionAliases nsVersionAliases = Versions.getNsVersionAliases();
        
        String package_ =
                 _packagePrefix + "."
                          + nsVersionAliases.iterator().next().version.getPackage()
                          + (isInternal ? ".internal" : "");
        // Joins the path with the platform file separator, whereas other paths here use '/'.
        String filePath = package_.replace('.', File.separatorChar) + File.separator
                 + "versions.java";
        beginFile(_interfacePath + filePath);
        emitLine("package " + package_ + ";");
        emitLine("import java.util.ArrayList;");
        emitLine("public class versions {");
        indent();
        emitLine("public final static boolean BUILT_ON_MAIN = ", Boolean.toString(Platform.builtOnMain()), ";");
        for (NsVersionAliases.Entry entry : nsVersionAliases) {
            // Example: service prefix A_B and alias label L give the constant A_B_VERSION_L, set
            // to the class literal of that alias's version simple name.
            emitLine(
                     "public final static Class<?> " + _servicePrefix + "_VERSION_" + entry.label
                              + " = " + entry.version.getSimpleName() + ".class;");
        }

        String versionsList = _servicePrefix + "_VERSIONS_LIST";
        emitLine("public final static ArrayList<Class<?>> " + versionsList
                 + " = new ArrayList<Class<?>>();");

        emitLine("static {");
        indent();
        for (Version version : Versions.enumerateVersions()) {
            emitLine(versionsList + ".add(" + version.getSimpleName() + ".class);");
        }
 
        unindent();
        emitLine("}");

        unindent();
        emitLine("};");
        
        endFile();
    }

   /**
    * An array counts as keyed when its element type can serve as a key: int, String and managed
    * references directly, or a data object whose own property named key has one of those types. A
    * generic data object, or one without that property, is not keyed.
    */
   public boolean isKeyedObjectType(VmodlDecl decl) {
      // These mimic the valid types for a key in a keyed array
      switch (decl.getTypeId()) {
         case INT:
         case STRING:
         case MANAGED:
            return true;
         case DATA:
            DataObject dataObjectType = (DataObject) decl.getObject();
            if (dataObjectType == null) {
               // A generic data object has no key property
               return false;
            }

            // Now use this to see if it has a key property
            Property keyProperty = null;
            for (Property property : dataObjectType.getPropertyList()) {
               if (property.getName().equals(JavaServerEmitter.KEY_PROP_NAME)) {
                  keyProperty = property;
                  break;
               }
            }

            // Without a key property the array is not keyed.
            if (keyProperty == null) {
               return false;
            }

            // Verify that the keyProperty is string, int or managed object
            VmodlDecl keyPropDecl = keyProperty.getDecl();
            if (keyPropDecl.getTypeId() != VmodlDecl.TypeId.INT &&
                  keyPropDecl.getTypeId() != VmodlDecl.TypeId.STRING &&
                  keyPropDecl.getTypeId() != VmodlDecl.TypeId.MANAGED) {
               return false;
            }
            return true;
         default:
            return false;
      }
   }
}

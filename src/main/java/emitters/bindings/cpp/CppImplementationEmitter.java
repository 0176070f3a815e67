/*
 * Generates the C++ implementation sources for a set of model types: typeinfo.cpp, stub.cpp and
 * impl.cpp, all written under the configured directory. emitObjects first collects headers and
 * flattens nested types into per-kind lists through VmodlObjects. It then writes the runtime type
 * tables and accessor functions, fills an sTypes array in a fixed kind order, and writes the
 * version and parent tables. After that it writes the client stub methods and the per-class member
 * definitions. Every emit step relies on shared emitter state from the base class: the current C++
 * namespace, which each step sets before writing, and the indentation level, which each indent()
 * must balance with an unindent().
 */
package emitters.bindings.cpp;

import emitters.NsVersionAliases;
import emitters.Services;
import emitters.Versions;
import emitters.backend.Platform;
import emitters.model.DataObject;
import emitters.model.DataProperty;
import emitters.model.ManagedObject;
import emitters.model.ManagedProperty;
import emitters.model.Method;
import emitters.model.Parameter;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class generates the C++ implementation files.
 */
public class CppImplementationEmitter extends CppEmitter {
   /**
    * Output directory. beginImplFile prefixes it to every file name, and shouldSkipVersionsLoader
    * compares its path segments with the target namespace.
    */
   private final String _cppDirectory;
   /**
    * Read from the "always.emit.version.info" option, with false passed as the fallback. When
    * true, shouldSkipVersionsLoader emits the version tables without comparing directory and
    * namespace.
    */
   private final boolean _alwaysEmitVersionInfo;

   /**
    * Requires the "hpp.dir" option and throws a RuntimeException without it. The fixed runtime
    * headers, plus _apiHeaderFile when set, are registered here, before emitObjects adds the
    * model-specific headers.
    */
   public CppImplementationEmitter(Map<String, String> options, String directory) {
      super(options);

      _cppDirectory = directory;
      _alwaysEmitVersionInfo = parseOptionalBoolean(options.get("always.emit.version.info"), false);

      String headerDir = options.get("hpp.dir");
      if (headerDir != null) {
         setHeadersDir(headerDir);

         // Add implementation specific headers.
         addHeader("vmomi/emitter.h");
         addHeader("vmomi/client.h");
         addHeader("vmomi/Validator.h");
         addHeader("vmomi/MethodFault.h");
         if (_apiHeaderFile != null) {
            addHeader(_apiHeaderFile);
         }
      } else {
         throw new RuntimeException("The headers directory is mandatory for C++ emitters");
      }
   }

   /**
    * Generates the implementation files for the given VmodlObject objects.
    *
    * @param objects
    *           List of VmodlObject objects
    */
   @Override
   public void emitObjects(List<VmodlObject> objects) {
      // Add additional C++ specific headers.
      for (String header : findHeaderSet(objects)) {
         // findHeaderSet returns a TreeSet, so model headers arrive deduplicated and in sorted
         // order.
         addHeader(header);
      }

      // typeinfo.cpp
      beginImplFile("typeinfo.cpp");

      // Get declarations for types.
      VmodlObjects vmodlObjects = new VmodlObjects(objects);
      // VmodlObjects drops builtins and adds nested types depth-first, right after their
      // container. That list order fixes each type's slot in the generated sTypes array.
      Collection<DataObject> dataObjects = vmodlObjects.getDataObjects();
      Iterable<emitters.model.Enum> enumObjects = vmodlObjects.getEnums();
      Iterable<ManagedObject> managedObjects = vmodlObjects.getManagedObjects();

      // DataObjects.
      for (DataObject dobj : dataObjects) {
         emitDataObjectTypeInfo(dobj);
      }
      // sDataTypeInfo refers by name to the sXxxGet, sXxxSet and similar functions. C++ needs
      // those names declared first, so this array must follow the per-object loop above.
      emitDataObjectTypeInfoArray(dataObjects);

      // Enums.
      for (emitters.model.Enum eobj : enumObjects) {
         emitEnumObjectTypeInfo(eobj);
      }

      // ManagedObjects.
      for (ManagedObject mobj : managedObjects) {
         // The Methods, Properties and Dispatch tables are defined here. The ManagedTypeInfo
         // written in the stub loop below refers to them, so this loop has to run first.
         emitManagedObjectTypeInfo(mobj);
      }

      // Stubs.
      for (ManagedObject obj : managedObjects) {
         // The namespace is reset for each object, because emitManagedTypeInfo would otherwise
         // inherit whatever namespace the previous emit step opened.
         setNamespace(""); // Generate global namespace.
         emitStubFactory(obj);
         emitManagedTypeInfo(obj);
      }

      int numTypes = vmodlObjects.getNumTypes();

      // With no types, nothing is written: no sTypes declaration (a zero-length array is not valid
      // C++), no getTypes and no GetType specializations. The loader at the end is skipped by the
      // same test.
      if (numTypes > 0) {
         setNamespace("unnamed namespace sentinel");
         // One slot per collected type. Generated getTypes fills the slots, and the GetType
         // specializations read them back by the same indices.
         emitLine("Type * sTypes[", Integer.toString(numTypes), "];");
         emitLine();
         emitGetTypes(vmodlObjects);
         // The specializations are emitted after getTypes so that sTypes is already declared when
         // they index it.
         emitGetTypeSpecializations(vmodlObjects);
      }

      // Gets TypeInfo that describes Versions and Parents.
      emitVersionsInfo();

      // In the unnamed namespace add type info loader.
      if (numTypes > 0) {
         setNamespace("unnamed namespace sentinel");
         // A static loader object holds the address of this namespace's sVmodlVersions and the
         // getTypes function. Dots in _capitalizedNamespace become C++ scope separators, so "A.B"
         // yields "&A::B::sVmodlVersions".
         emitLine("const TypeInfoLoader sTypeInfoLoader(&", _capitalizedNamespace.replace(".", "::"), "::sVmodlVersions, getTypes);");
      }
      endImplFile();

      // stub.cpp
      beginImplFile("stub.cpp");

      setNamespace(""); // Generate global namespace

      // Create stub method(s)
      for (ManagedObject obj : managedObjects) {
         // The array size is methods plus properties with overrides, plus one more slot. For
         // example, 3 methods and 2 properties give a 6-element array. Slots 0 to 4 match the ids
         // that emitManagedObjectStubImpl assigns: methods first, then property accessors. Nested
         // managed objects are in the list too, so each one gets its own array.
         int methodCount = obj.getMethodList().size() + obj.getPropertyListWithOverrides().size();
         emitLine("ManagedMethod *", formatMethodObjects(obj), "[", Integer.toString(methodCount + 1), "];");
      }
      emitLine();

      // Stub
      for (ManagedObject obj : managedObjects) {
         // Only top-level managed objects start here. emitManagedObjectStubImpl recurses into
         // nested managed objects itself, so starting them here as well would define their stubs
         // twice.
         if (obj.getContainer() == null) {
            setNamespace(obj.getNamespace());
            emitManagedObjectStubImpl(obj);
            emitLine();
         }
      }

      endImplFile();

      // Implementation
      beginImplFile("impl.cpp");

      // Type method.
      for (DataObject obj : dataObjects) {
         // For each data object this writes the constructors, destructor and member functions,
         // then the _GetType overrides.
         setNamespace(obj.getNamespace());
         emitDataObjectImpl(obj);
         emitDataObjectTypeMethod(obj);
      }

      for (ManagedObject obj : managedObjects) {
         setNamespace(obj.getNamespace());
         emitManagedObjectTypeMethod(obj);
      }

      // Method name constants.
      for (ManagedObject obj : managedObjects) {
         // emitMethodNameConstants also recurses into nested managed objects, so only top-level
         // ones are passed in.
         if (obj.getContainer() == null) {
            setNamespace(obj.getNamespace());
            emitMethodNameConstants(obj);
         }
      }

      // Enums.
      for (emitters.model.Enum obj : enumObjects) {
         setNamespace(obj.getNamespace());
         emitEnumConstants(obj);
      }
      endImplFile();
   }

   /**
    * Helper class for holding various VmodlObjects by type.
    */
   static class VmodlObjects {
      /**
       * The three lists are filled in discovery order. getTypes, GetTypeEmitter and sDataTypeInfo
       * all assume this same order.
       */
      private final List<DataObject> _doList = new ArrayList<DataObject>();
      private final List<emitters.model.Enum> _enumList = new ArrayList<emitters.model.Enum>();
      private final List<ManagedObject> _moList = new ArrayList<ManagedObject>();
      /**
       * Fixed at construction as the total of the three lists. For example, 4 data objects, 2
       * enums and 3 managed objects give 9. It is the size of sTypes and the value getTypes
       * reports.
       */
      private final int _numTypes;

      VmodlObjects(Iterable<VmodlObject> objects) {
         for (VmodlObject obj : objects) {
            findObjects(obj);
         }
         _numTypes = _doList.size() + _enumList.size() + _moList.size();
      }

      Collection<DataObject> getDataObjects() {
         return _doList;
      }

      Iterable<emitters.model.Enum> getEnums() {
         return _enumList;
      }

      Collection<ManagedObject> getManagedObjects() {
         return _moList;
      }

      int getNumTypes() {
         return _numTypes;
      }

      /**
       * Finds various VmodlObjects for implementation. Note that some types have nested types, so we
       * have to walk the entire list including nested types.
       */
      private void findObjects(VmodlObject obj) {
         // Skip builtins.
         if (isBuiltin(obj)) {
            // A builtin returns before its nested list is walked, so types nested inside a builtin
            // are never collected.
            return;
         }
         // Called on every non-builtin object during collection, so it has run before any emit
         // pass reads the object.
         obj.setupEnabledLists();
         switch (obj.getKind()) {
            case DataObject:
               _doList.add((DataObject) obj);
               break;
            case Enum:
               _enumList.add((emitters.model.Enum) obj);
               break;
            case ManagedObject:
               _moList.add((ManagedObject) obj);
               break;
            default:
               // Other kinds are ignored.
               break;
         }
         // Depth-first recursion: a container comes before its nested types within each kind's
         // list.
         for (VmodlObject nestedObj : obj.getNestedList()) {
            findObjects(nestedObj);
         }
      }
   }

   /**
    * Emit type specialized overloads of GetType function.
    *
    * @param vmodlObjects
    *           VmodlObject instance.
    */
   private void emitGetTypeSpecializations(VmodlObjects vmodlObjects) {
      setNamespace("Vmomi");
      // A single GetTypeEmitter serves all three kinds, so its index keeps counting across setup
      // calls. With d data objects and e enums, data objects use slots 0 to d-1, enums d to d+e-1,
      // and managed objects follow. This matches the order getTypes fills sTypes. A new emitter
      // per kind would restart at 0 and point at the wrong types.
      GetTypeEmitter getTypeEmitter = new GetTypeEmitter();
      getTypeEmitter.setup("DataObjectType *", "GetDoType");
      for (VmodlObject obj : vmodlObjects.getDataObjects()) {
         getTypeEmitter.emit(obj);
      }
      getTypeEmitter.setup("EnumType *", "GetEnumType");
      for (VmodlObject obj : vmodlObjects.getEnums()) {
         getTypeEmitter.emit(obj);
      }
      getTypeEmitter.setup("ManagedObjectType *", "GetMoType");
      for (VmodlObject obj : vmodlObjects.getManagedObjects()) {
         getTypeEmitter.emit(obj);
      }
   }

   /**
    * Functor used to emit template specializations for GetType family of functions.
    */
   class GetTypeEmitter {
      /**
       * Changes only the return type and function name. _index is left alone, so the numbering
       * continues from the previous kind.
       */
      void setup(String returnType, String methodName) {
         _returnType = returnType;
         _methodName = methodName;
      }

      /**
       * Writes one explicit specialization, such as GetDoType<Ns::Foo>(). It asserts the slot is
       * filled, then returns sTypes[n] cast to the kind-specific type pointer.
       */
      void emit(VmodlObject object) {
         emitLine("template<> ", _apiDecl, _returnType);
         emitLine(formatTemplate(_methodName, getQualifiedClassName(object)), "()");
         emitLine("{");
         indent();
         emitLine("ASSERT(nullptr != sTypes[", Integer.toString(_index), "]);");
         // The post-increment comes after the assert line, so both lines use the same slot, and
         // the next call moves on by one. For example, with 4 data objects the first enum asserts
         // and returns sTypes[4].
         emitLine("return static_cast<", _returnType, ">(sTypes[", Integer.toString(_index++), "]);");
         unindent();
         emitLine("}");
         emitLine();
      }

      private String _returnType;
      private String _methodName;
      /**
       * Starts at 0 for each emitter instance. Only one instance is created per emitObjects call.
       */
      private int _index = 0;
   }

   /**
    * Emits list of version and parent info.
    */
   private void emitVersionsInfo() {
      setNamespace(_capitalizedNamespace);
      // The extern declaration is written even when the tables below are skipped, so the loader's
      // reference to sVmodlVersions still compiles. This method defines the object only when it
      // does not skip.
      emitLine("extern const VmodlVersions sVmodlVersions;");

      if (shouldSkipVersionsLoader()) {
         return;
      }

      // The version set for the target namespace, in TreeSet order. The rows below are written in
      // the reverse of that order through descendingSet.
      TreeSet<Version> versionSet = getVersionSet(_targetNs);

      int numVersions = versionSet.size();
      // Starts at the total number of versions and loses one for each FEATURE or DISABLED version.
      // It sizes the LTS+dev pointer arrays and is emitted as their count.
      int ltsDevCount = numVersions;

      // Number of LTS and dev versions listed before the newest version.
      boolean offsetKnown = false;
      // The number of LTS or DEV rows written before the newest version is reached. It is added to
      // each alias index below. For example, a descending walk of DEV, DEV(newest), FEATURE, LTS
      // gives offset 1 and ltsDevCount 3.
      int offset = 0;

      setNamespace("unnamed namespace sentinel");
      emitLine("const VersionInfo sVersions[] = {", INDENT);
      for (Version version : versionSet.descendingSet()) {
         String printableWireId = version.getPrintableWireId();
         // If task return type isn't specified just set it to an empty string.
         VmodlDecl taskReturnDecl = Method.taskReturnDecl();
         String taskReturnTypeName = taskReturnDecl == null ? "" : taskReturnDecl.getObject().getQualifiedVmodlType();
         String serviceNamespace = Services.schemaNamespaceId(version);

         // Each row holds the vmodl name, wire namespace, printable wire id, task return type,
         // service namespace, kind and attributes. The task return type does not depend on the
         // version, so every row gets the same value.
         emitLine("{", qq(version.getVmodlName()), ", ", qq(version.getWireNs()), ", ", qq(printableWireId), ", ", qq(taskReturnTypeName), ", ", qq(serviceNamespace),
               ", ", versionKind(version), ", ", versionAttributes(version), "},");

         // FEATURE and DISABLED versions don't count as LTS or dev versions.
         Version.Kind kind = version.getKind();
         if (kind == Version.Kind.FEATURE || kind == Version.Kind.DISABLED) {
            ltsDevCount--;
         } else {
            // Once the newest version is found, offset is frozen, so later LTS and DEV rows do not
            // shift the indices.
            if (!offsetKnown) {
               if (isNewestVersion(version)) {
                  offsetKnown = true;
               } else {
                  ++offset;
               }
            }
         }
      }
      emitLine(UNINDENT, "};");

      int numParents = 0;
      Set<String> parentNamespaces = new HashSet<String>();
      emitLine("const VersionParent sParents[] = {", INDENT);
      // Parent rows are written in ascending set order. Each version contributes one row for each
      // of its direct parents that it also reports as an ancestor.
      for (Version version : versionSet) {
         Set<Version> directParents = Versions.getSortedDirectParents(version);
         boolean isDevVersion = (version.getKind() == Version.Kind.DEV);
         boolean isFeatureVersion = (version.getKind() == Version.Kind.FEATURE);
         for (Version parent : directParents) {
            if (version.isAncestor(parent)) {
               String parentNs = parent.getNamespace();
               if (parentNs.equals(_targetNs)) {
                  // Within the target namespace, skip dev versions with a
                  // feature parent and feature versions with a non-feature
                  // parent.
                  if ((parent.getKind() == Version.Kind.FEATURE) ? isDevVersion : isFeatureVersion) {
                     continue;
                  }
               } else {
                  // Parent namespaces outside the target go into a HashSet, so the order of
                  // sParentNamespaces follows HashSet iteration, not discovery order. Duplicates
                  // collapse into one entry.
                  parentNamespaces.add(parentNs);
               }
               emitLine("{", qq(version.getVmodlName()), ", ", qq(parent.getVmodlName()), "},");
               // Counted only for rows actually written, so the count emitted below equals the
               // length of sParents.
               ++numParents;
            }
         }
      }
      emitLine(UNINDENT, "};");

      boolean hasParentNamespaces = !parentNamespaces.isEmpty();
      // The array is defined only when at least one foreign parent exists. Otherwise
      // sVmodlVersions gets nullptr in its place.
      if (hasParentNamespaces) {
         emitLine("const char * sParentNamespaces[] = {", INDENT);
         for (String parentNs : parentNamespaces) {
            emitLine(qq(parentNs), ",");
         }
         emitLine(UNINDENT, "};");
      }

      setNamespace("");
      // The versions header is included in the global namespace, after the static arrays and
      // before the definitions that use its types.
      emitInclude(getVersionsHeader());

      setNamespace(_capitalizedNamespace);
      // For every API name except VMODL_HOSTD_API, this defines the namespace id and the two
      // LTS+dev pointer arrays, each sized by ltsDevCount.
      if( !_apiName.equals("VMODL_HOSTD_API")){
         emitLine("NamespaceId vmodlNamespaceId;");
         emitLine("const OfficialVersion *ltsDevOfficialVersions[", Integer.toString(ltsDevCount), "];");
         emitLine("const InternalVersion *ltsDevInternalVersions[", Integer.toString(ltsDevCount), "];");
         emitLine();
      }

      NsVersionAliases nsVersionAliases = Versions.getNsVersionAliases();
      // This is a positional aggregate initializer, so each value lands in a field by position.
      // Reordering these lines changes which field each value fills.
      emitLine("const VmodlVersions sVmodlVersions = {", INDENT);
      emitLine(qq(_targetNs), ", &vmodlNamespaceId,");
      emitLine(hasParentNamespaces ? "sParentNamespaces" : "nullptr", ", sVersions, sParents", ", ltsDevOfficialVersions, ltsDevInternalVersions, ");
      emitLine(itos(numVersions), " /* version defs count */, ", itos(ltsDevCount), " /* LTS+dev versions count */,");
      emitLine(itos(numParents), " /* parent defs count */, ", itos(parentNamespaces.size()), " /* num parent namespaces */, ");

      // Indices of the newest, LTS, oldest and legacy versions.
      emitLine(itos(nsVersionAliases.newestVersionIndex + offset), " /* newest index */, ", itos(nsVersionAliases.ltsVersionIndex + offset), " /* LTS index */, ");
      emitPartial(itos(nsVersionAliases.oldestVersionIndex + offset), " /* oldest index */, ");

      // Walk up the LTS parents from the oldest version to the legacy one.
      Version legacyIt = nsVersionAliases.oldestVersion;
      int legacyIndex = nsVersionAliases.oldestVersionIndex + offset;
      while (legacyIt != null && !legacyIt.isLegacy()) {
         legacyIt = legacyIt.getNsLtsParent();
         ++legacyIndex;
      }
      emitLine(itos((legacyIt != null) ? legacyIndex : -1), " /* legacy index */");
      emitLine(UNINDENT, "};");
   }

   /**
    * Whether skip generate the versions loader or not.
    */
   private boolean shouldSkipVersionsLoader() {
      // Always allow to emit version info for vmodl namespace and core libs.
      if (_targetNs.equals("vmodl") && _cppDirectory.equals("vmodl/core")) {
         // The vmodl namespace built into the vmodl/core directory always gets version tables,
         // whatever the later checks would decide.
         return false;
      }
      // Always emit version info for hostd.
      if (_cppDirectory.equals("hostd")) {
         return false;
      }

      if (_alwaysEmitVersionInfo) {
         return false;
      }

      // The directory is split on '/' or '\' and the namespace on '.'. For example, "foo/bar"
      // becomes [foo, bar] and "x.foo.bar" becomes [x, foo, bar]. A directory with more segments
      // than the namespace skips the tables.
      String[] pathElements = _cppDirectory.split("/|\\\\");
      String[] nsElements = _targetNs.split("\\.");
      // Don't emit version info if the target directory has more elements
      // than target ns.
      if (pathElements.length > nsElements.length) {
         return true;
      }
      // Check if the elements match one by one from the end.
      Collections.reverse(Arrays.asList(pathElements));
      // Arrays.asList is backed by the array, so Collections.reverse reverses both arrays in
      // place. The loop then compares the last segments first, ignoring case: "foo/bar" against
      // "x.foo.bar" compares bar/bar and foo/foo, matches, and returns false (emit).
      Collections.reverse(Arrays.asList(nsElements));
      for (int i = 0; i < pathElements.length; i++) {
         if (!pathElements[i].equalsIgnoreCase(nsElements[i])) {
            return true;
         }
      }

      return false;
   }

   /**
    * Maps each version kind to its C++ enumerator. Any other kind throws, so a new Version.Kind
    * needs a case added here.
    */
   private String versionKind(Version version) {
      switch (version.getKind()) {
         case LTS:
            return "VersionKind::kLts";
         case DEV:
            return "VersionKind::kDev";
         case FEATURE:
            return "VersionKind::kFeature";
         case DISABLED:
            return "VersionKind::kDisabled";
         default:
            throw new RuntimeException("Unhandled version kind: " + version.getKind());
      }
   }

   /**
    * The legacy flag is per version. The two-operations flag is a global setting, so it appears on
    * every row or on none. With both set the result is "VersionAttr::kLegacy |
    * VersionAttr::kHasTwoOpsForTasks"; with neither it is "VersionAttr::kNone".
    */
   private String versionAttributes(Version version) {
      StringBuilder attributes = new StringBuilder();
      if (version.isLegacy()) {
         addAttribute(attributes, "VersionAttr::kLegacy");
      }
      if (Versions.getTwoOperationsForTaskMethod()) {
         addAttribute(attributes, "VersionAttr::kHasTwoOpsForTasks");
      }

      return (attributes.length() != 0) ? attributes.toString() : "VersionAttr::kNone";
   }

   /**
    * The separator is added only once an attribute is already present, so no leading " | " is ever
    * written.
    */
   private void addAttribute(StringBuilder attributes, String attr) {
      if (attributes.length() > 0) {
         attributes.append(" | ");
      }
      attributes.append(attr);
   }

   /**
    * Returns true if 'version' is the most recent version supported by the current api server.
    */
   private boolean isNewestVersion(Version version) {
      // When the target version is not DISABLED, the test is reference identity: only that same
      // Version instance counts as newest. Otherwise the first DEV (on main builds) or LTS version
      // reached in the descending walk of emitVersionsInfo matches.
      Version targetVersion = Versions.getTargetVersion();
      if (targetVersion.getKind() != Version.Kind.DISABLED) {
         return (version == targetVersion);
      }

      Version.Kind kind = version.getKind();
      return Platform.builtOnMain() ? (kind == Version.Kind.DEV) : (kind == Version.Kind.LTS);
   }

   /**
    * Create a lazy-init getTypes method that creates the type objects on its first call.
    *
    * @param vmodlObjects
    *           VmodlObject.
    */
   private void emitGetTypes(VmodlObjects vmodlObjects) {
      // Writes getTypes, which fills sTypes and reports the count. Data object slots are filled by
      // a loop over sDataTypeInfo starting at 0. Enum and managed object slots follow at explicit
      // indices starting after the data objects, e.g. with 3 data objects the first enum goes into
      // sTypes[3].
      emitLine("Type * const *getTypes(int& size)");
      emitLine("{", INDENT);
      int index = vmodlObjects.getDataObjects().size();
      // The loop is written only when sDataTypeInfo exists. emitDataObjectTypeInfoArray uses the
      // same non-zero count test.
      if (index != 0) {
         emitLine("for (unsigned int i = 0; i < sizeof(sDataTypeInfo) / sizeof(sDataTypeInfo[0]); ++i) {");
         indent();
         emitTypeArrayInitializerPrefix("i");
         emitLine("CreateDataObjectType(&sDataTypeInfo[i]);");
         unindent();
         emitLine("}");
      }
      for (VmodlObject obj : vmodlObjects.getEnums()) {
         emitTypeArrayInitializerPrefix(index++);
         emitLine(formatTemplate("CreateEnumType", getQualifiedClassName(obj)), "(&s", formatPrefix(obj), "EnumInfo);");
      }
      for (VmodlObject obj : vmodlObjects.getManagedObjects()) {
         emitTypeArrayInitializerPrefix(index++);
         emitLine("CreateManagedObjectType(&s", formatPrefix(obj), "ManagedInfo);");
      }
      emitLine("size = ", Integer.toString(vmodlObjects.getNumTypes()), ";");
      emitLine("return sTypes;");
      emitLine(UNINDENT, "};");
      emitLine();
   }

   /**
    * The int overload writes a fixed literal slot. The String overload writes the C++ loop
    * variable name used inside the generated for-loop.
    */
   private void emitTypeArrayInitializerPrefix(int index) {
      emitPartial("sTypes[", Integer.toString(index++), "] = ");
   }

   private void emitTypeArrayInitializerPrefix(String index) {
      emitPartial("sTypes[", index, "] = ");
   }

   private void emitDataObjectTypeInfo(DataObject dobj) {
      // Faults are tagged Type::FAULT and other data objects Type::DATA_OBJECT. The record and all
      // the helper functions written below must exist before sDataTypeInfo refers to them.
      emitType(dobj, dobj.isFault() ? "Type::FAULT" : "Type::DATA_OBJECT");
      emitDataProperties(dobj);

      emitGetMethod(dobj);
      emitPeekMethod(dobj);
      emitSetMethod(dobj);
      emitSwapMethod(dobj);
      emitIsSetMethod(dobj);
      emitUnsetMethod(dobj);
      emitFactoryMethods(dobj);
      emitLine();
   }

   private void emitEnumObjectTypeInfo(emitters.model.Enum eobj) {
      emitType(eobj, "Type::ENUM");
      emitEnumTypeInfo(eobj);
      emitLine();
   }

   private void emitManagedObjectTypeInfo(ManagedObject mobj) {
      emitType(mobj, "Type::MOREF");
      // Parameter, fault and privilege tables come first, because the Methods array written next
      // refers to them by name.
      emitMethodInfo(mobj);
      emitMethodsAndProperties(mobj);
      emitPropertyIndexLookupMethod(mobj);
      emitDispatchMethod(mobj);
      emitLine();
   }

   private void emitGetMethod(DataObject obj) {
      // Nothing is written for an object without properties. emitDataTypeInfo checks the same
      // hasProperties() flag and writes nullptr instead of the function name.
      if (!obj.hasProperties()) {
         return;
      }

      emitLine("static void");
      emitLine("s", formatPrefix(obj), "Get(DataObject *dobj, int id, void *valueOut)");
      emitLine("{");
      indent();

      String typePtr = getQualifiedClassName(obj) + " * const";
      emitLine(formatDecl(typePtr, "_obj"), " =");
      indent();
      emitLine(formatTemplate("static_cast", typePtr), "(dobj);");
      unindent();

      emitLine("switch (id) {");
      for (Property p : obj.getPropertyList()) {
         DataProperty property = (DataProperty) p;
         VmodlDecl decl = property.getDecl();
         String cast;
         // The cast matches how each property is stored. Multi-valued properties go through
         // Ref<Any>, enums through their C++ class, links as Vmomi::String, and everything else
         // through the primitive type string.
         if (!decl.isSingleValue()) {
            cast = "(Ref<Any> *)";
         } else if (decl.isEnum()) {
            cast = "(" + getQualifiedClassName(decl.getObject()) + " *)";
         } else if (decl.isLink()) {
            cast = "(Vmomi::String *)";
         } else {
            cast = "(" + getTypeString(decl.getTypeId()) + " *)";
         }
         // Case labels come from getPropIndex, unlike Peek, Set and Swap, which number properties
         // by their position in the list. The generated code writes through valueOut, so the
         // caller must supply storage of the matching type.
         emitLine("case ", Integer.toString(property.getPropIndex()), ": *", cast, "valueOut = _obj->", property.getAccessor().getName(), "(); break;");
      }
      emitLine("default: NOT_REACHED();");
      emitLine("}");
      unindent();
      emitLine("}");
      emitLine();
   }

   private void emitPeekMethod(DataObject obj) {
      if (!obj.hasProperties()) {
         return;
      }

      emitLine("static const void *");
      emitLine("s", formatPrefix(obj), "Peek(const DataObject * const dobj, int id)");
      emitLine("{");
      indent();

      String typePtr = "const " + getQualifiedClassName(obj) + " * const";
      emitLine(formatDecl(typePtr, "_obj"), " =");
      indent();
      emitLine(formatTemplate("static_cast", typePtr), "(dobj);");
      unindent();

      // Ids count from 0 in getPropertyList order, so case n is the n-th declared property of this
      // class.
      int propertyId = 0;
      emitLine("switch (id) {");
      for (Property property : obj.getPropertyList()) {
         emitLine("case ", Integer.toString(propertyId), ": return _obj->", property.getPeeker().getName(), "()", ";");
         ++propertyId;
      }

      emitLine("default: NOT_REACHED();");
      emitLine("}");
      // The return after the switch gives every path a value. In release builds NOT_REACHED may
      // become a compiler unreachable hint, set up in beginImplFile.
      emitLine("return nullptr;");
      unindent();
      emitLine("}");
      emitLine();
   }

   private void emitSetMethod(DataObject obj) {
      // Don't emit set method for objects with no properties.
      if (!obj.hasProperties()) {
         return;
      }

      String typePrefix = formatPrefix(obj);
      emitLine("static void");
      emitLine("s", typePrefix, "Set(DataObject *dobj, int id, void *valuePtr)");
      emitLine("{");
      indent();

      String typePtr = getQualifiedClassName(obj) + " * const";
      emitLine(formatDecl(typePtr, "_obj"), " =");
      indent();
      emitLine(formatTemplate("static_cast", typePtr), "(dobj);");
      unindent();

      int propertyId = 0;
      emitLine("switch (id) {");
      for (Property property : obj.getPropertyList()) {
         VmodlDecl decl = property.getDecl();
         String valueExpr;
         if (!decl.isSingleValue()) {
            // Multi-valued values arrive as an Any pointer and are narrowed to the concrete array
            // type. Scalars are dereferenced directly from valuePtr as their C++ type.
            valueExpr = formatNarrow(decl, "(*(Any **)valuePtr)");
         } else if (decl.isEnum()) {
            VmodlObject propObj = decl.getObject();
            valueExpr = "*(" + getQualifiedClassName(propObj) + " *)valuePtr";
         } else if (decl.isLink()) {
            valueExpr = "*(Vmomi::String *)valuePtr";
         } else {
            valueExpr = "*(" + getTypeString(decl.getTypeId()) + " *)valuePtr";
         }
         emitLine("case ", Integer.toString(propertyId), ": ", "_obj->", property.getMutator().getName(), "(", valueExpr, "); ", "break;");
         ++propertyId;
      }
      emitLine("default: NOT_REACHED();");
      emitLine("}");
      unindent();
      emitLine("}");
      emitLine();
   }

   private void emitSwapMethod(DataObject obj) {
      if (!obj.hasProperties()) {
         return;
      }

      String typePrefix = formatPrefix(obj);
      emitLine("static void");
      emitLine("s", typePrefix, "Swap(DataObject * const dobj, int id, void * const ptrValueInOut)");
      emitLine("{");
      indent();

      String typePtr = getQualifiedClassName(obj) + " * const";
      emitLine(formatDecl(typePtr, "_obj") + " =");
      indent();
      emitLine(formatTemplate("static_cast", typePtr) + "(dobj);");
      unindent();

      int propertyId = 0;
      emitLine("switch (id) {");
      for (Property property : obj.getPropertyList()) {
         VmodlDecl decl = property.getDecl();
         // The pointer type for each case comes from getSwapPropertyInParamString, and void* is
         // converted to it with static_cast.
         String paramType = getSwapPropertyInParamString(decl);
         String valueExpr = formatTemplate("static_cast", paramType) + "(ptrValueInOut)";
         emitLine("case ", Integer.toString(propertyId), ": ", "_obj->", property.getSwapper().getName(), "(", valueExpr, "); ", "break;");
         ++propertyId;
      }
      emitLine("default: NOT_REACHED();");
      emitLine("}");

      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * IsSet is written for every data object, even one without properties, because emitDataTypeInfo
    * always refers to sXxxIsSet.
    */
   private void emitIsSetMethod(DataObject obj) {
      String typePrefix = formatPrefix(obj);
      emitLine("static bool");
      emitLine("s", typePrefix, "IsSet(const DataObject *dobj, int id)");
      emitLine("{");
      indent();

      // Check whether any property is optional or multi-valued. Otherwise
      // IsSet always returns true.
      boolean hasCase = false;
      for (Property property : obj.getPropertyList()) {
         VmodlDecl decl = property.getDecl();
         if (decl.isOptional() || !decl.isSingleValue()) {
            hasCase = true;
            break;
         }
      }

      // If every property is a required single value, the body is just "return true" and no cast
      // or switch is written.
      if (hasCase) {
         String typePtr = "const " + getQualifiedClassName(obj) + " * const";
         emitLine(formatDecl(typePtr, "_obj"), " =");
         indent();
         emitLine(formatTemplate("static_cast", typePtr), "(dobj);");
         unindent();

         int propertyId = 0;
         emitLine("switch (id) {");
         for (Property property : obj.getPropertyList()) {
            VmodlDecl decl = property.getDecl();
            if (decl.isOptional() || !decl.isSingleValue()) {
               String accessorName = property.getAccessor().getName();
               String valueExpr;
               // Arrays use their generated IsSet method. Value types check HasValue(). Other
               // optional references compare against nullptr.
               if (decl.isArray()) {
                  DataProperty p = (DataProperty) property;
                  valueExpr = "return _obj->" + p.getIsSet().getName() + "();";
               } else if (decl.isValue()) {
                  valueExpr = "return _obj->" + accessorName + "().HasValue();";
               } else {
                  valueExpr = "return _obj->" + accessorName + "() != nullptr;";
               }
               emitLine("case ", Integer.toString(propertyId), ": ", valueExpr);
            }
            // The id advances for every property, including skipped ones, so case labels keep the
            // positional numbering shared with Peek and Set.
            ++propertyId;
         }
         emitLine("default:");
         indent();
         emitLine("// All other properties are non-optional primitives");
         emitLine("return true;");
         unindent();
         emitLine("}");
      } else {
         emitLine("// All properties are non-optional primitives");
         emitLine("return true;");
      }
      unindent();
      emitLine("}");
      emitLine();
   }

   private void emitUnsetMethod(DataObject obj) {
      // Don't emit unset method for objects with no properties.
      if (!obj.hasProperties()) {
         return;
      }

      // Check for optional properties.
      boolean hasOptional = false;
      for (Property property : obj.getPropertyList()) {
         VmodlDecl decl = property.getDecl();
         if (decl.isOptional()) {
            hasOptional = true;
            break;
         }
      }

      // If there are no optional properties, don't emit the unset method.
      if (!hasOptional) {
         // The function is written only when the object has properties and at least one is
         // optional. emitDataTypeInfo uses the same two tests to choose between sXxxUnset and
         // nullptr, so the two checks must stay in step.
         return;
      }

      String typePrefix = formatPrefix(obj);
      emitLine("static void");
      emitLine("s", typePrefix, "Unset(DataObject *dobj, int id)");
      emitLine("{");
      indent();

      String typePtr = getQualifiedClassName(obj) + " * const";
      emitLine(formatDecl(typePtr, "_obj"), " =");
      indent();
      emitLine(formatTemplate("static_cast", typePtr), "(dobj);");
      unindent();

      int propertyId = 0;
      emitLine("switch (id) {");
      for (Property property : obj.getPropertyList()) {
         VmodlDecl decl = property.getDecl();
         if (decl.isOptional()) {
            String valueExpr;
            // An optional scalar value is cleared through its unsetter. Arrays and references are
            // cleared by passing nullptr to the mutator.
            if (decl.isValue() && !decl.isArray()) {
               String unsetterName = property.getUnsetter().getName();
               valueExpr = "_obj->" + unsetterName + "();";
            } else {
               String mutatorName = property.getMutator().getName();
               valueExpr = "_obj->" + mutatorName + "(nullptr);";
            }
            emitLine("case ", Integer.toString(propertyId), ": ", valueExpr, " break;");
         }
         ++propertyId;
      }
      emitLine("default:");
      indent();
      emitLine("// All other properties are non-optional");
      emitLine("NOT_REACHED();");
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
      emitLine();
   }

   private void emitPropertyIndexLookupMethod(VmodlObject obj) {
      if (!obj.hasProperties()) {
         return;
      }

      // First group all properties by length
      TreeMap<Integer, List<Pair>> data = new TreeMap<Integer, List<Pair>>();
      // Indices follow first appearance across the base chain, base first. For example, a base
      // with "name" and "key" gives 0 and 1; a derived class that overrides "name" and adds
      // "value" then gives "value" 2, and the override keeps 0. The TreeMap orders the length
      // groups ascending.
      int index = 0;
      for (String name : listProperties(obj)) {
         int size = name.length();

         List<Pair> pairs = data.get(size);
         if (pairs == null) {
            pairs = new ArrayList<Pair>();
            data.put(size, pairs);
         }

         // Check if the property is already added.
         boolean alreadyExisting = false;
         for (Pair pair : pairs) {
            if (pair.label.equals(name)) {
               alreadyExisting = true;
               break;
            }
         }

         if (!alreadyExisting) {
            // The index advances only for names not yet seen, so indices stay dense.
            pairs.add(new Pair(name, Integer.toString(index++)));
         }
      }

      emitIndexLookupMethod(obj, data);
   }

   /**
    * Basic listing of properties (including overrides and property sets).
    */
   private List<String> listProperties(VmodlObject obj) {
      List<String> properties;
      VmodlObject baseObject = obj.getBaseObject();
      if (baseObject == null) {
         properties = new ArrayList<String>();
      } else {
         // Recursion puts every ancestor's names ahead of this object's, in base-to-derived order.
         properties = listProperties(baseObject);
      }

      for (Property property : obj.getPropertyListWithOverrides()) {
         properties.add(property.getName());
      }

      return properties;
   }

   /**
    * Two factories are written: one creates a default-constructed instance, the other an empty
    * DataArray of the type.
    */
   private void emitFactoryMethods(DataObject obj) {
      String typePrefix = formatPrefix(obj);
      String className = getQualifiedClassName(obj);

      emitLine("static DataObject *");
      emitLine("s", typePrefix, "Factory()");
      emitLine("{");
      emitLine("   return new ", getQualifiedClassName(obj), "();");
      emitLine("}");
      emitLine();

      emitLine("static DataArrayBase *");
      emitLine("s", typePrefix, "ArrayFactory()");
      emitLine("{");
      emitLine("   return new ", formatTemplate("DataArray", className), "();");
      emitLine("}");
      emitLine();
   }

   private void emitDispatchMethod(ManagedObject obj) {
      String typePrefix = formatPrefix(obj);
      String dispatchName = "s" + typePrefix + "Dispatch";
      String typeName = getQualifiedClassName(obj);

      emitLine("static void");
      emitLine(dispatchName, "(ManagedObject *mobj, int id, ", "RefVector<Any>& params, Ref<Any>& resultObj /* OUT */)");
      emitLine("{");
      indent();
      // The result is cleared before dispatch, so void and disabled paths leave it null.
      emitLine("resultObj = nullptr;");
      if (obj.getEnabledMethodList().isEmpty() && obj.getPropertyListWithOverrides().isEmpty()) {
         emitLine("// No methods defined for type");
         emitLine("NOT_REACHED();");
      } else {
         emitLine(formatDecl(typeName + " *", "_obj") + " = " + formatTemplate("NarrowToType", typeName) + "(mobj);");

         // Every method uses up an id, but DISABLED methods get no case. Property accessors
         // continue the numbering after the methods. For example, methods A, B (disabled), C and
         // one property give cases 0, 2 and 3, matching the stub ids.
         int methodId = 0;
         emitLine("switch (id) {");
         for (Method method : obj.getMethodList()) {
            if (method.getVersion().getKind() != Version.Kind.DISABLED) {
               emitMethodDispatchCase(method, methodId);
            }
            ++methodId;
         }
         for (Property property : obj.getPropertyListWithOverrides()) {
            emitMethodDispatchCase(property.getAccessor(), methodId++);
         }
         emitLine("default: NOT_REACHED();");
         emitLine("}");
      }
      unindent();
      emitLine("}");
      emitLine();
   }

   private void emitType(VmodlObject obj, String kind) {
      // The TypeInfo record holds the kind, qualified vmodl type name, WSDL name and introducing
      // version name.
      emitLine(formatDecl("const TypeInfo", formatTypeInfo(obj)), " = {", kind, ", ", qq(obj.getQualifiedVmodlType()), ", ", qq(obj.getWsdlName()), ", ", qq(obj.getVersion()
            .getVmodlName()), "};");
   }

   private void emitDataProperties(DataObject obj) {
      String typePrefix = formatPrefix(obj);
      emitLine("static const MemberEntityDecl s" + typePrefix + "Properties[] = {");
      indent();
      for (Property property : obj.getPropertyList()) {
         // Link properties are typed by the object they link to; all others by their declaration.
         String typeExpr = property.getDecl().isLink() ? formatTypePtr(property.getDecl().getObject()) : formatTypePtr(property.getDecl());
         String privId = property.getPrivilegeId();
         emitLine("{" + typeExpr + ", " + formatFlags(property) + ", " + qq(property.getName()) + ", " + (privId != null ? qq(privId) : "nullptr") + ", "
               + qq(property.getVersion().getVmodlName()) + "}, ");
      }
      emitLine("{}"); // Termination entry.
      unindent();
      emitLine("};");
      emitLine();
   }

   private void emitMethodInfo(ManagedObject obj) {
      String typePrefix = formatPrefix(obj);
      // Each method gets tables named s + prefix + capitalized method name + Params, Faults or
      // SubclassPrivileges. emitMethodsAndProperties rebuilds the same names, so both places must
      // agree.
      for (Method method : obj.getMethodList()) {
         // Parameter info.
         String paramInfo = "s" + typePrefix + capitalize(method.getName()) + "Params";
         emitLine("static const NamedEntityDecl " + paramInfo + "[] = {");
         indent();
         for (Parameter param : method.getParameterList()) {
            emitLine(formatTypeInit(param.getDecl(), param.getName(), param.getPrivilegeId(), param.getVersion()) + ",");
         }
         emitLine("{}");
         unindent();
         emitLine("};");

         // FaultInfo
         String faultInfo = "s" + typePrefix + capitalize(method.getName()) + "Faults";
         emitLine("static const TypeInfo * const ", faultInfo, "[] = {");
         indent();
         for (DataObject faultObj : method.getFaultList()) {
            emitLine("&", formatTypeInfo(faultObj), ",");
         }
         // The fault list ends with nullptr and the parameter list with an empty {} entry. An
         // empty list still has its terminator.
         emitLine("nullptr");
         unindent();
         emitLine("};");

         // SubclassPrivilegeTypeInfo
         Map<String, String> subclassPrivs = method.getSubclassPrivileges();
         // Without a subclass privilege map no table is written, and the Methods row gets nullptr
         // instead.
         if (subclassPrivs != null) {
            String privInfo = "s" + typePrefix + capitalize(method.getName()) + "SubclassPrivileges";
            emitLine("static const SubclassPrivilegeTypeInfo " + privInfo + "[] = {");
            indent();
            for (Map.Entry<String, String> entry : subclassPrivs.entrySet()) {
               emitLine("{" + qq(entry.getKey()) + ", " + qq(entry.getValue()) + "},");
            }
            emitLine("{nullptr, nullptr}");
            unindent();
            emitLine("};");
         }
         emitLine();
      }
   }

   private void emitMethodsAndProperties(ManagedObject obj) {
      String typePrefix = formatPrefix(obj);
      emitLine("static const MethodTypeInfo s", typePrefix, "Methods[] = {");
      indent();
      for (Method method : obj.getMethodList()) {
         String methodName = method.getName();
         String wsdlMethodName = method.getWsdlName();
         String privId = method.getPrivilegeId();
         // A method with no explicit privilege but dynamic privileges is recorded with the string
         // "dynamic".
         if (privId == null && method.isDynamicPrivs()) {
            privId = "dynamic";
         }

         String paramInfo = "s" + typePrefix + capitalize(methodName) + "Params";
         String faultInfo = "s" + typePrefix + capitalize(methodName) + "Faults";
         String privInfo = (method.getSubclassPrivileges() != null) ? "s" + typePrefix + capitalize(methodName) + "SubclassPrivileges" : "nullptr";

         // The return version defaults to _vmodlVersion0 and is replaced by the version of the
         // return type's object when the return declaration has one.
         Version returnVersion = Versions._vmodlVersion0;
         if (method.getReturnDecl().getObject() != null) {
            returnVersion = method.getReturnDecl().getObject().getVersion();
         }

         // Each row holds the name, WSDL name, privilege, subclass privilege table, return
         // declaration, parameter table, fault table, task flag, internal flag and version.
         emitLine("{" + qq(methodName) + ", " + qq(wsdlMethodName) + ", " + (privId != null ? qq(privId) : "nullptr") + ", " + privInfo + ", "
               + formatTypeInit(method.getReturnDecl(), "result", null, returnVersion) + ", " + paramInfo + ", " + faultInfo + ", "
               + ((method.isTask()) ? "true" : "false") + ", " + ((method.isInternal()) ? "true" : "false") + ", " + qq(method.getVersion().getVmodlName()) + "},");
      }
      emitLine("{}");
      unindent();
      emitLine("};");
      emitLine();

      // Write out the properties for the interface.
      emitLine("static const MemberEntityDecl s" + typePrefix + "Properties[] = {");
      indent();
      for (Property property : obj.getPropertyListWithOverrides()) {
         String privId = ((ManagedProperty) property).getPrivilegeId();
         emitLine("{" + formatTypePtr(property.getDecl()) + ", " + formatFlags(property) + ", " + qq(property.getName()) + ", " + (privId != null ? qq(privId) : "nullptr")
               + ", " + qq(property.getVersion().getVmodlName()) + "}, ");
      }
      emitLine("{}"); // Termination entry.
      unindent();
      emitLine("};");
      emitLine();
   }

   /**
    * The label is a property name. The value is its lookup index as text, ready to paste into the
    * generated return statement.
    */
   static class Pair {
      Pair(String label, String value) {
         this.label = label;
         this.value = value;
      }

      final String label;
      final String value;
   }

   private void emitIndexLookupMethod(VmodlObject obj, Map<Integer, List<Pair>> data) {
      emitLine("static int");
      // The generated function switches on the key length, then on characters. It returns -1 for
      // any key that matches no property. The key must hold at least size readable bytes, because
      // the compares load whole words.
      emitLine("s", formatPrefix(obj), "PropertyIndexLookup(const char * const key, const int size)");
      emitLine("{");
      indent();

      emitIndexLookup(data);

      emitLine("return -1;");
      unindent();
      emitLine("}");
      emitLine();
   }

   private void emitIndexLookup(Map<Integer, List<Pair>> data) {
      if (data.isEmpty()) {
         return;
      }

      emitLine("switch (size) {");
      for (Map.Entry<Integer, List<Pair>> entry : data.entrySet()) {
         int keySize = entry.getKey().intValue();
         List<Pair> pairs = entry.getValue();

         emitLine("case ", Integer.toString(keySize), ":");
         indent();
         emitPairsRecognition(keySize, pairs);
         unindent();
      }
      emitLine("}");
   }

   private static class AnalysisResult {
      AnalysisResult(int index, List<Pair> pairs) {
         this.index = index;
         unique = pairs;
         multiple = null;
      }

      AnalysisResult(int index, List<Pair> unique, Collection<List<Pair>> multiple) {
         this.index = index;
         this.unique = unique;
         this.multiple = multiple;
      }

      final int index;
      final List<Pair> unique;
      final Collection<List<Pair>> multiple;
   }

   private void emitPairsRecognition(int keySize, List<Pair> pairs) {
      // A single candidate needs only a full comparison. Otherwise the code switches on the most
      // distinguishing character and recurses into groups that still share a character.
      if (pairs.size() == 1) {
         // Generate only comparison.
         emitIndexLookupMethodCompareCase(pairs.get(0));
      } else {
         // First analyze chars to determine the best prefix to switch.
         AnalysisResult analysisResult = analyzePairs(keySize, pairs);
         int index = analysisResult.index;

         // Generate the switch.
         emitLine("switch (key[" + index + "]) {");
         for (Pair pair : analysisResult.unique) {
            emitLine("case '", pair.label.substring(index, index + 1), "':");
            indent();
            emitIndexLookupMethodCompareCase(pair);
            unindent();
         }
         if (analysisResult.multiple != null) {
            for (List<Pair> list : analysisResult.multiple) {
               Pair pair = list.get(0);
               emitLine("case '", pair.label.substring(index, index + 1), "':");
               indent();
               // A group is handled by a nested switch on another position. Each level ends with
               // break, so a mismatch falls through to the final return -1.
               emitPairsRecognition(keySize, list);
               unindent();
            }
         }
         emitLine("}");
         emitLine("break;");
      }
   }

   private AnalysisResult analyzePairs(int keySize, List<Pair> pairs) {
      // Find the position where most strings differentiate. We start from the
      // best result = 1 so the lowest accepted value is 2 (a char compared with
      // other has 2 possible outcomes equal or not equal).
      int counterSize = 77; // '.' to 'z' from ASCII Table
      // Positions are scanned left to right. The strict > comparison means that, on a tie in
      // distinct-character count, the earliest position wins.
      int bestResult = 1;
      int bestIndex = 0;
      byte[] bestCharCount = null;
      for (int index = 0; index < keySize; ++index) {
         // Count the number of chars and how many of them differentiates the
         // given position.
         byte[] charCount = new byte[counterSize];
         int uniqueCount = 0;
         for (Pair pair : pairs) {
            // Calculate the index by subtracting '.' from the char.
            int countIndex = (pair.label.charAt(index) - '.');
            if (charCount[countIndex] == 0) {
               ++uniqueCount;
            }
            ++charCount[countIndex];
         }
         // Check if results are unique.
         if (uniqueCount == pairs.size()) {
            // Example: for "host", "hint" and "port", position 0 has two distinct chars (h, p),
            // while position 2 has s, n and r. That is unique, so it returns index 2 at once.
            return new AnalysisResult(index, pairs);
         }
         // Check if this result is better.
         if (uniqueCount > bestResult) {
            // Labels were deduplicated before grouping, so any two labels of one length differ
            // somewhere. At least one position therefore has two or more distinct chars, and
            // bestCharCount gets set.
            bestIndex = index;
            bestCharCount = charCount;
            bestResult = uniqueCount;
         }
      }

      // Group by unique and multiple.
      List<Pair> unique = new ArrayList<Pair>();
      // Groups are keyed by character offset, so nested cases come out in character order.
      // Example: "aa", "ab", "ba", "bb" split at position 0 into {aa, ab} and {ba, bb}, and each
      // group then becomes unique at position 1.
      Map<Integer, List<Pair>> multiple = new TreeMap<Integer, List<Pair>>();
      for (Pair pair : pairs) {
         int countIndex = (pair.label.charAt(bestIndex) - '.');
         if (bestCharCount[countIndex] == 1) {
            unique.add(pair);
         } else {
            List<Pair> list = multiple.get(countIndex);
            if (list == null) {
               list = new ArrayList<Pair>();
               multiple.put(countIndex, list);
            }
            list.add(pair);
         }
      }

      return new AnalysisResult(bestIndex, unique, multiple.values());
   }

   private void emitIndexLookupMethodCompareCase(Pair pair) {
      String label = pair.label;
      // The generated C++ comment holds the property name so the hex compares can be read.
      emitLine("/* ", label, " */");
      emitIndexLookupMethodValueCompare(label);
      indent();
      emitLine("return ", pair.value, ";");
      unindent();
      emitLine("break;");
   }

   private void emitIndexLookupMethodValueCompare(String value) {
      // Compare all words.
      int size = value.length();

      int i = 0;
      emitPartial("if (true");
      indent();

      // Whole 8-byte chunks are compared first as 64-bit loads. For example, an 11-char name uses
      // one chunk (bytes 0 to 7) and leaves a remainder of 3.
      for (; i + 8 <= size; i += 8) {
         // Compare as 64-bit value.
         emitHexString8(value, i);
      }

      // Compare the rest. Past the first word, a remainder is compared as a
      // wider value overlapping the preceding chars.
      int stepsBack = 0;
      // The missing breaks are what move stepsBack along. With i at 8, a remainder of 3 compares 4
      // bytes starting at 7. A remainder of 5, 6 or 7 compares 8 bytes starting at i-3, i-2 or
      // i-1, so a 13-char name checks bytes 5 to 12. When i is 0, short remainders are split into
      // 4-, 2- and 1-byte compares instead.
      switch (size - i) {
         case 1: {
            // Just one tag left.
            emitHexString1(value, i);
            break;
         }
         case 2: {
            // Just one tag left.
            emitHexString2(value, i);
            break;
         }
         case 3: {
            if (i < 4) {
               emitHexString2(value, i);
               emitHexString1(value, i + 2);
               break;
            }
            ++stepsBack;
         }
         case 4: {
            emitHexString4(value, i - stepsBack);
            break;
         }
         case 5: {
            if (i < 8) {
               emitHexString4(value, i);
               emitHexString1(value, i + 4);
               break;
            }
            ++stepsBack;
         }
         case 6: {
            if (i < 8) {
               emitHexString4(value, i);
               emitHexString2(value, i + 4);
               break;
            }
            ++stepsBack;
         }
         case 7: {
            if (i < 8) {
               emitHexString4(value, i);
               emitHexString2(value, i + 4);
               emitHexString1(value, i + 6);
               break;
            }
            ++stepsBack;
            emitHexString8(value, i - stepsBack);
            break;
         }
         default: {
            // Nothing to do.
            break;
         }
      }

      emitLine(")");
      unindent();
   }

   private void emitHexString1(String value, int index) {
      emitLine();
      // A single trailing character is compared as a char literal.
      emitPartial(" && ", "key[", Integer.toString(index), "] == '", value.substring(index, index + 1), "'");
   }

   private void emitHexString2(String value, int index) {
      emitLine();
      emitPartial(" && *reinterpret_cast<const int16*>(&key[", Integer.toString(index), "]) == static_cast<int16>(");
      emitIndexLookupMethodHexValue(value, index, index + 2);
      emitPartial(" /* ", value.substring(index, index + 2), " */)");
   }

   private void emitHexString4(String value, int index) {
      emitLine();
      emitPartial(" && *reinterpret_cast<const int32*>(&key[", Integer.toString(index), "]) == static_cast<int32>(");
      emitIndexLookupMethodHexValue(value, index, index + 4);
      emitPartial(" /* ", value.substring(index, index + 4), " */)");
   }

   private void emitHexString8(String value, int index) {
      emitLine();
      emitPartial(" && *reinterpret_cast<const int64*>(&key[", Integer.toString(index), "]) == static_cast<int64>(CONST64(");
      emitIndexLookupMethodHexValue(value, index, index + 8);
      emitPartial(") /* ", value.substring(index, index + 8), " */)");
   }

   private void emitIndexLookupMethodHexValue(String value, int i, int j) {
      emitPartial("0x");
      // Characters are written from last to first, so the first character becomes the low byte.
      // For example, "ab" yields 0x6261, which equals a little-endian load of those key bytes.
      // Each character in the '.' to 'z' range gives exactly two hex digits.
      for (int k = j - 1; k >= i; --k) {
         emitPartial(Integer.toHexString(value.charAt(k)));
      }
   }

   private void emitDataObjectTypeInfoArray(Collection<DataObject> dataObjects) {
      int doCount = dataObjects.size();
      // Nothing is written with no data objects. getTypes skips its loop on the same condition.
      if (doCount != 0) {
         emitLine("static const DataTypeInfo sDataTypeInfo[] = {");
         indent();
         for (DataObject dobj : dataObjects) {
            emitDataTypeInfo(dobj);
         }
         unindent();
         emitLine("};");
      }
   }

   private void emitDataTypeInfo(DataObject obj) {
      // Check for optional properties.
      boolean hasOptional = false;
      for (Property property : obj.getPropertyList()) {
         VmodlDecl decl = property.getDecl();
         if (decl.isOptional()) {
            hasOptional = true;
            break;
         }
      }

      String typePrefix = formatPrefix(obj);
      VmodlObject baseObj = obj.getBaseObject();
      String basePtr = formatTypePtr(baseObj);
      // Each function slot uses the same conditions as its emit method: Get, Peek, Set and Swap
      // need properties, and Unset also needs an optional property. Properties, IsSet and both
      // factories are always written, so they are always named here.
      emitLine("{", formatTypePtr(obj), ", ", basePtr, ", ", "s", typePrefix, "Properties, ", (obj.hasProperties()) ? "s" + typePrefix + "Get" : "nullptr", ", ",
            (obj.hasProperties()) ? "s" + typePrefix + "Peek" : "nullptr", ", ", (obj.hasProperties()) ? "s" + typePrefix + "Set" : "nullptr", ", ",
            (obj.hasProperties()) ? "s" + typePrefix + "Swap" : "nullptr", ", ", "s", typePrefix, "IsSet, ", (obj.hasProperties() && hasOptional) ? "s" + typePrefix
                  + "Unset" : "nullptr", ", ", "s", typePrefix, "Factory, ", "s", typePrefix, "ArrayFactory, ", Boolean.toString(obj.hasDynamicProperties()), "},");
   }

   private void emitStubFactory(ManagedObject obj) {
      emitLine("static Stub *");
      emitLine("s", formatPrefix(obj), "StubFactory(Vmomi::MoRef *moref, ", "Vmomi::StubAdapter *adapter, Vmomi::RequestContext *context)");
      emitLine("{");
      // The stub class is constructed from the moref, adapter and request context passed to the
      // factory.
      emitLine("   return new ", getQualifiedStubName(obj), "(moref, adapter, context);");
      emitLine("}");
      emitLine();
   }

   private void emitManagedTypeInfo(ManagedObject obj) {
      String typePrefix = formatPrefix(obj);
      VmodlObject baseObj = obj.getBaseObject();
      String basePtr = formatTypePtr(baseObj);
      emitLine("static const ManagedTypeInfo s" + typePrefix + "ManagedInfo = ");
      indent();
      // PropertyIndexLookup is named only when the object has properties, because
      // emitPropertyIndexLookupMethod returns early on the same check.
      emitLine("{", formatTypePtr(obj), ", ", basePtr, ", ", "s", typePrefix, "Properties, ", "s", typePrefix, "Methods, ", obj.hasProperties() ? "s" + typePrefix
            + "PropertyIndexLookup" : "nullptr", ", ", "s", typePrefix, "Dispatch, ", "s", typePrefix, "StubFactory, ", formatMethodObjects(obj), "};");
      unindent();
      emitLine();
   }

   private void emitEnumTypeInfo(emitters.model.Enum obj) {
      String typePrefix = formatPrefix(obj);
      String values = "s" + typePrefix + "EnumValues";
      emitLine("static const char * const ", values, "[] = {");
      indent();
      String fullEnumType = getQualifiedClassName(obj);
      // The container is the qualified class name with its last "::" segment removed. For example,
      // "A::B::Color" gives "A::B", and each entry is "A::B::" plus the value's string name.
      // Without "::" the prefix is just "::".
      int end = fullEnumType.lastIndexOf("::");
      String container = (end > -1) ? fullEnumType.substring(0, end) : "";
      for (String key : obj.getValueList()) {
         String valueString = container + "::" + obj.getValueString(key);
         emitLine(valueString + ",");
      }
      emitLine("nullptr"); // Termination entry.
      unindent();
      emitLine("};");
      emitLine("static const EnumTypeInfo s" + typePrefix + "EnumInfo = {");
      indent();
      emitLine(formatTypePtr(obj) + ", " + values);
      emitLine("};");
      unindent();
   }

   private void emitEnumConstants(emitters.model.Enum obj) {
      // Enum value string definitions.
      String prefix = "";
      VmodlObject container = obj.getContainer();
      if (container != null) {
         prefix = getFullClassName(container) + "::";
      }

      for (String key : obj.getValueList()) {
         String valueString = obj.getValueString(key);
         // Each value gets a char array sized for the key plus its terminator. For example, key
         // "on" gives [3] with the initializer "on". Nested enums are prefixed with their
         // container's full class name.
         emitLine(String.format("const char %s%s[%d] = %s;", prefix, valueString, key.length() + 1, qq(key)));
      }
   }

   private void emitMethodDispatchCase(Method method, int id) {
      emitLine("case " + id + ":");
      emitLine("{");
      indent();
      List<String> paramList = new ArrayList<String>();
      int paramId = 0;
      for (Parameter param : method.getParameterList()) {
         VmodlDecl decl = param.getDecl();
         String name = "_p" + paramId;
         // Each parameter is unpacked from params[i] into a local _pi. Optional scalar primitives
         // are narrowed only when the Any pointer is non-null.
         emitLine(formatDecl(getDeclString(decl, false), name) + ";");
         emitNarrowSafe(decl, "params[" + paramId + "]", name);
         paramList.add(name);
         ++paramId;
      }
      String resultName = "_result";

      // Task methods dispatch with the shared task return declaration instead of their own.
      VmodlDecl returnDecl = method.isTask() ? Method.taskReturnDecl() : method.getReturnDecl();
      if (!returnDecl.isPrimitive() || returnDecl.isArray()) {
         emitLine(formatDecl(getDeclString(returnDecl), resultName) + ";");
         // Non-primitive and array results are passed as an extra output argument after the
         // parameters, then boxed into resultObj.
         paramList.add(resultName);
      }

      String methodExpr = "_obj->" + capitalize(method.getName()) + "(" + join(paramList, ", ") + ")";
      if (returnDecl.isPrimitive() && !returnDecl.isArray()) {
         // An optional scalar primitive is first stored in a local, so emitBox can test HasValue()
         // on it before boxing.
         if (returnDecl.isOptional() && returnDecl.isPrimitive() && !returnDecl.isArray()) {
            String typeName = getDeclString(returnDecl);
            emitLine(formatDecl(typeName, resultName) + " = " + methodExpr + ";");
            emitBox(returnDecl, resultName, "resultObj");
         } else {
            // A required scalar primitive is boxed straight from the call expression, with no
            // temporary.
            emitBox(returnDecl, methodExpr, "resultObj");
         }
      } else {
         emitLine(methodExpr + ";");
         emitBox(returnDecl, resultName, "resultObj");
      }

      emitLine("break;");
      unindent();
      emitLine("}");
   }

   /**
    * The constant names are joined with " | " into the generated C++, so each one must also exist
    * as a C++ constant. EnumSet iterates in declaration order, so the joined text is stable.
    */
   private enum Flag {
      F_STRING_LINK,
      F_LINKABLE,
      F_OPTIONAL,
      F_ARRAY,
      F_LIST,
      F_SET,
      F_MAP,
      F_READ_ONLY,
      F_SECRET,
      F_SILENT
   }

   private String formatFlags(Property property) {
      Set<Flag> flags = getFlags(property.getDecl());
      // Read-only status comes from the property, not the declaration, so only this overload adds
      // F_READ_ONLY.
      if (property.isReadonly()) {
         flags.add(Flag.F_READ_ONLY);
      }
      return flags.isEmpty() ? "0" : join(flags, " | ");
   }

   private String formatFlags(VmodlDecl decl) {
      Set<Flag> flags = getFlags(decl);
      return flags.isEmpty() ? "0" : join(flags, " | ");
   }

   private Set<Flag> getFlags(VmodlDecl decl) {
      // A new set is returned on each call, so callers can add flags without affecting other
      // declarations.
      Set<Flag> flags = EnumSet.noneOf(Flag.class);

      if (decl.isLink()) {
         flags.add(Flag.F_STRING_LINK);
      }
      if (decl.isLinkable()) {
         flags.add(Flag.F_LINKABLE);
      }
      if (decl.isOptional()) {
         flags.add(Flag.F_OPTIONAL);
      }
      if (decl.isArray()) {
         flags.add(Flag.F_ARRAY);
      }
      // List, set and map are mutually exclusive here; list takes precedence, then set.
      if (decl.isList()) {
         flags.add(Flag.F_LIST);
      } else if (decl.isSet()) {
         flags.add(Flag.F_SET);
      } else if (decl.isMap()) {
         flags.add(Flag.F_MAP);
      }
      if (decl.isSecret()) {
         flags.add(Flag.F_SECRET);
      }
      if (decl.isSilent()) {
         flags.add(Flag.F_SILENT);
      }

      return flags;
   }

   private void emitDataObjectTypeMethod(DataObject dobj) {
      String fullClassName = getFullClassName(dobj);
      String qualifiedClassName = getQualifiedClassName(dobj);
      // Object implements.
      emitLine("Vmomi::Type *");
      emitLine(fullClassName, "::_GetType() const");
      emitLine("{");
      indent();
      // Both _GetType and _GetDataType return the same GetDoType specialization, which reads the
      // type's sTypes slot.
      emitLine("return Vmomi::GetDoType< ", qualifiedClassName, " >();");
      unindent();
      emitLine("}");
      emitLine();

      // DataObject implements.
      emitLine("Vmomi::DataObjectType *");
      emitLine(fullClassName, "::_GetDataType() const");
      emitLine("{");
      indent();
      emitLine("return Vmomi::GetDoType< ", qualifiedClassName, " >();");
      unindent();
      emitLine("}");
      emitLine();
   }

   private void emitManagedObjectTypeMethod(ManagedObject mobj) {
      emitLine("Vmomi::ManagedObjectType *");
      emitLine(getFullClassName(mobj), "::_GetType() const");
      emitLine("{");
      indent();
      emitLine("return Vmomi::GetMoType< ", getQualifiedClassName(mobj), " >();");
      unindent();
      emitLine("}");
      emitLine();
   }

   //
   // Generates _IsEqual method.
   //
   private void emitIsEqualMethod(DataObject obj) {
      String className = getFullClassName(obj);

      emitLine("bool");
      // The generated _IsEqual casts obj to this class only when there are properties to compare.
      // It chains to the base _IsEqual unless the base is DataObject or DynamicData, then joins
      // one term per property with &&.
      emitLine(className, "::_IsEqual(const Any *obj, bool looseMatch) const");
      emitLine("{");
      indent();
      if (obj.hasProperties()) {
         emitLine("const " + className, " *that = static_cast< const " + className + "* >(obj);");
      }

      // Call _IsEqual after we cast 'that'.
      VmodlObject baseObj = obj.getBaseObject();
      if (!baseObj.getWsdlName().equals("DataObject") && !baseObj.getWsdlName().equals("DynamicData")) {
         String baseClassName = getQualifiedClassName(baseObj);
         emitPartial("if (", baseClassName, "::_IsEqual(obj, looseMatch)");
      } else {
         emitPartial("if (true");
      }

      for (Property property : obj.getPropertyList()) {
         String memberName = getMemberName(property);
         VmodlDecl decl = property.getDecl();

         emitLine(" &&");

         if (decl.isSingleValue()) {
            if (decl.isOptional()) {
               // Optional single values match when equal, or when looseMatch is set and the other
               // side has no value.
               emitPartial("   (", memberName, " == that->", memberName, " || (looseMatch && !that->", memberName, ".HasValue()))");
            } else {
               emitPartial("   ", memberName, " == that->", memberName);
            }
         } else {
            // Multi-valued properties are compared through AreEqualAnysInt, using the
            // declaration's flag mask.
            emitPartial("   AreEqualAnysInt(", memberName, ", that->", memberName + ", ", formatFlags(decl), ", looseMatch)");
         }
      }
      emitLine(") {");
      indent();
      emitLine("return true;");
      unindent();
      emitLine("} else {");
      indent();
      emitLine("return false;");
      unindent();
      emitLine("}");
      unindent();
      emitLine("}");
      emitLine();
   }

   //
   // Generates _DiffProperties method.
   //
   private void emitDiffPropertiesMethod(DataObject obj) {
      // No _DiffProperties is emitted for faults.
      if (obj.isFault()) {
         // Fault types get no _DiffProperties.
         return;
      }

      String className = getFullClassName(obj);

      emitLine("void");
      emitLine(className, "::_DiffProperties(const Any *obj, const String& ppath, ", "PropertyDiffSet& diffSet) const");
      emitLine("{");
      indent();
      if (obj.hasProperties()) {
         emitLine("const " + className, " *that = static_cast< const ", className, "* >(obj);");
      }

      // Call _DiffProperties after we cast 'that'.
      VmodlObject baseObj = obj.getBaseObject();
      if (!baseObj.getWsdlName().equals("DataObject") && !baseObj.getWsdlName().equals("DynamicData")) {
         String baseClassName = getQualifiedClassName(baseObj);
         // The base differences are collected first, using the same path prefix and diff set.
         emitLine(baseClassName, "::_DiffProperties(obj, ppath, diffSet);");
      }

      for (Property property : obj.getPropertyList()) {
         String memberName = getMemberName(property);
         String propName = property.getName();
         VmodlDecl decl = property.getDecl();
         if (decl.isSingleValue()) {
            String methodName = "DiffPrimitiveProperties";
            // Single values use DiffPrimitiveProperties, and multi-valued ones
            // DiffAnyPropertiesInt with flags. Each property path is ppath plus "." plus the
            // property name.
            emitLine(methodName, "(", memberName, ", that->", memberName, ", ppath, \".", propName, "\", diffSet);");
         } else {
            String flags = formatFlags(decl);
            emitLine("DiffAnyPropertiesInt(", memberName, ", that->", memberName, ", ppath, \".", propName, "\", ", flags, ", diffSet);");
         }
      }
      unindent();
      emitLine("}");
      emitLine();
   }

   private void emitDataObjectImpl(DataObject obj) {
      String className = getFullClassName(obj);
      String simpleName = obj.getClassName();
      String baseClassName = getQualifiedClassName(obj.getBaseObject());

      // Constructor.
      String prototype = className + "::" + simpleName + "()";
      emitConstructor(prototype);
      emitLine();

      emitLine(className + "::" + simpleName + "(const " + simpleName + "& rhs)");
      indent();
      // The base part is copied first through a static_cast to the base reference. Single values
      // are copied, and multi-valued members get rhs's _Clone() result or nullptr when rhs holds
      // none.
      emitLine(": " + baseClassName + "(static_cast<const " + baseClassName + "&>(rhs))");
      for (Property property : obj.getPropertyList()) {
         VmodlDecl decl = property.getDecl();
         String memberName = getMemberName(property);
         if (decl.isSingleValue()) {
            emitLine(", " + memberName + "(rhs." + memberName + ")");
         } else {
            emitLine(", " + memberName + "(rhs." + memberName + " ? rhs." + memberName + "->_Clone() : nullptr)");
         }
      }
      unindent();
      emitLine("{");
      emitLine("}");
      emitLine();

      // Destructor.
      emitLine(className + "::~" + simpleName + "()");
      emitLine("{");
      emitLine("}");
      emitLine();

      // _IsEqual and _DiffProperties are written only when the _emitDiffMethod setting is on.
      if (_emitDiffMethod) {
         // _IsEqual
         emitIsEqualMethod(obj);

         // _DiffProperties
         emitDiffPropertiesMethod(obj);
      }

      if (obj.isFault()) {
         // Faults get ThrowInternal, which throws their nested Exception type, and that
         // Exception's Throw, which throws a copy of itself.
         emitFaultMethods(obj);
         emitFaultException(obj);
      }

      for (Property property : obj.getPropertyList()) {
         emitDataMethods(obj, (DataProperty) property);
      }
   }

   private void emitConstructor(String prototype) {
      emitLine(prototype);
      emitLine("{");
      emitLine("}");
   }

   private void emitDataMethods(VmodlObject obj, DataProperty property) {
      // DataProperty methods.
      VmodlDecl decl = property.getDecl();
      // Only array properties get an out-of-line accessor. It returns the member's Get() result.
      if (decl.isArray()) {
         String memberName = getMemberName(property);
         String returnTypeName = getPropertyReturnString(decl);
         String className = getFullClassName(obj);
         // Object implements.
         emitLine(returnTypeName);
         emitLine(className, "::", property.getAccessor().getName(), "() {");
         indent();
         emitLine("return " + memberName + ".Get();");
         unindent();
         emitLine("}");
         emitLine();
      }
   }

   private void emitMethodNameConstants(ManagedObject obj) {
      for (Method method : obj.getMethodList()) {
         String methodName = method.getName();
         String className = getFullClassName(obj);
         // Each method becomes a constant named METHOD_ plus the upper-cased method name, holding
         // its qualified name. The code then recurses into nested managed objects only.
         emitLine("const char " + className + "::METHOD_" + methodName.toUpperCase() + "[] = " + qq(method.getQualifiedName()) + ";");
      }

      for (VmodlObject nestedObj : obj.getNestedList()) {
         if (nestedObj.getKind() == VmodlObject.Kind.ManagedObject) {
            emitMethodNameConstants((ManagedObject) nestedObj);
         }
      }
   }

   /**
    * Emits a default stub implementation, including those of nested managed objects.
    *
    * @param obj
    *           ManagedObject for which stub is being emitted
    */
   private void emitManagedObjectStubImpl(ManagedObject obj) {
      ManagedObject base = (ManagedObject) obj.getBaseObject();
      // Class declaration.
      String className = getFullStubName(obj);
      String simpleName = getStubName(obj);
      // The first stub in a chain derives from Vmomi::StubImpl when its base is builtin. Otherwise
      // it derives from the base type's stub class.
      String baseImpl = isBuiltin(base) ? "Vmomi::StubImpl" : getQualifiedStubName(base);

      emitLine();
      emitLine(className, "::", simpleName, "(Vmomi::MoRef *moref, StubAdapter *adapter, Vmomi::RequestContext *context) :");
      indent();
      emitLine(baseImpl + "(moref, adapter, context) {}");
      unindent();
      emitLine(className, "::~", simpleName, "() {}");
      emitLine();

      // Methods + properties
      int id = 0;
      // Ids run over methods, then property accessors. They must match the dispatch case ids and
      // the method object array indices. Nested managed objects are handled afterwards by
      // recursion.
      for (Method method : obj.getMethodList()) {
         emitStubImpl(obj, method, id++);
      }
      for (Property property : obj.getPropertyListWithOverrides()) {
         emitStubImpl(obj, property.getAccessor(), id++);
      }
      for (VmodlObject nestedObj : obj.getNestedList()) {
         if (nestedObj.getKind() == VmodlObject.Kind.ManagedObject) {
            emitManagedObjectStubImpl((ManagedObject) nestedObj);
         }
      }
   }

   /**
    * Emits the implementation of a stub method.
    *
    * @param mo
    *           Owner ManagedObject
    * @param method
    *           Method for stub impl emission
    * @param id
    *           Method id
    */
   private void emitStubImpl(ManagedObject mo, Method method, int id) {
      // DISABLED methods get a stub that is never reached.
      if (method.getVersion().getKind() != Version.Kind.DISABLED) {
         // Async variants are written only when _emitAsyncStubMethods is on. DISABLED methods
         // still use up their id, but their body is just NOT_REACHED.
         emitStubMethod(mo, method, id, false);
         if (_emitAsyncStubMethods) {
            emitStubMethod(mo, method, id, true);
         }
      } else {
         emitDisabledStubMethod(mo, method, false);
         if (_emitAsyncStubMethods) {
            emitDisabledStubMethod(mo, method, true);
         }
      }
   }

   private void emitStubMethod(ManagedObject obj, Method method, int id, boolean isAsync) {
      emitStubMethodHeader(obj, method, isAsync);
      // The parameters are boxed into _params in declaration order, which is the order the
      // dispatcher reads them back.
      emitLine("RefVector<Any> _params(" + method.getParameterList().size() + ");");
      int paramId = 0;
      for (Parameter param : method.getParameterList()) {
         emitBox(param.getDecl(), param.getName(), "_params[" + paramId++ + "]");
      }
      String methodRef = formatMethodObjects(obj) + "[" + id + "]";

      if (isAsync) {
         // The async form starts the call with the func and si arguments and does not handle any
         // result here.
         emitLine("_StartInvoke_Task(" + methodRef + ", _params, func, si);");
      } else {
         VmodlDecl returnDecl = method.isTask() ? Method.taskReturnDecl() : method.getReturnDecl();
         if (returnDecl.isVoid()) {
            emitLine("_Invoke_Task(" + methodRef + ", _params);");
         } else {
            String tmpResult = "_resultObj";
            emitLine("Ref<Any> _resultObj;");
            emitLine("_Invoke_Task(" + methodRef + ", _params, " + tmpResult + ");");
            if (returnDecl.isArray()) {
               emitLine("if (nullptr != _resultObj) {");
               indent();
               emitNarrow(returnDecl, "_resultObj", "result");
               unindent();
               emitLine("} else {");
               indent();
               // An array result that comes back null is replaced by a new empty array, so callers
               // never get null for an array return.
               emitLine("result = new " + getTypeString(returnDecl) + "();");
               unindent();
               emitLine("}");
            } else if (returnDecl.isPrimitive()) {
               String result = "_result";
               // A primitive result is narrowed into a local and returned. Optional scalars are
               // narrowed only when _resultObj is non-null.
               emitLine(formatDecl(getDeclString(returnDecl), "_result") + ";");
               emitNarrowSafe(returnDecl, "_resultObj", "_result");
               emitLine("return _result;");
            } else {
               emitNarrow(returnDecl, "_resultObj", "result");
            }
         }
      }
      emitStubMethodFooter();
   }

   void emitDisabledStubMethod(ManagedObject obj, Method method, boolean isAsync) {
      emitStubMethodHeader(obj, method, isAsync);
      emitLine("NOT_REACHED();");
      emitStubMethodFooter();
   }

   private void emitStubMethodHeader(ManagedObject obj, Method method, boolean isAsync) {
      emitMethodDef(method, getFullStubName(obj), isAsync);
      emitLine("{");
      indent();
   }

   private void emitStubMethodFooter() {
      unindent();
      emitLine("}");
      emitLine();
   }

   private void emitNarrow(VmodlDecl decl, String src, String dst) {
      emitLine(dst + " = " + formatNarrow(decl, src) + ";");
   }

   private void emitNarrowSafe(VmodlDecl decl, String src, String dst) {
      // Only optional scalar primitives get the null guard. Arrays and object types are narrowed
      // unguarded.
      boolean checkOptForNull = decl.isOptional() && decl.isPrimitive() && !decl.isArray();
      if (checkOptForNull) {
         emitLine("if (" + src + " != nullptr) {");
         indent();
      }
      emitNarrow(decl, src, dst);
      if (checkOptForNull) {
         unindent();
         emitLine("}");
      }
   }

   private String formatNarrow(VmodlDecl decl, String val) {
      // Create type name.
      String narrowExpr = null;
      String typeName = null;
      String className = null;
      if (decl.getObject() != null) {
         className = getQualifiedClassName(decl.getObject());
      }
      // Value types narrow to Vmomi::Primitive<T> and unwrap with GetValue(), or narrow to
      // Vmomi::Array<T>. For example, an enum Color becomes
      // NarrowToType<Vmomi::Primitive<Color>>(x)->GetValue().
      if (decl.isValue()) {
         typeName = decl.isEnum() ? className : decl.isLink() ? "Vmomi::String" : getTypeString(decl.getTypeId());
         if (decl.isArray()) {
            typeName = formatTemplate("Vmomi::Array", typeName);
         } else {
            typeName = formatTemplate("Vmomi::Primitive", typeName);
         }
         narrowExpr = formatTemplate("NarrowToType", typeName) + "(" + val + ")";
         if (!decl.isArray()) {
            narrowExpr += "->GetValue()";
         }
      } else {
         // Non-value types narrow to their class, to MoRef for managed references, or to Any.
         // Arrays use Vmomi::DataArray of that class.
         if (decl.isManaged()) {
            className = "Vmomi::MoRef";
         } else if (decl.isAny()) {
            className = "Vmomi::Any";
         }
         if (decl.isArray()) {
            typeName = formatTemplate("Vmomi::DataArray", className);
         } else {
            // Handle the case of Any and DataObject.
            typeName = className;
         }
         narrowExpr = formatTemplate("NarrowToType", typeName) + "(" + val + ")";
      }
      return narrowExpr;
   }

   private void emitBox(VmodlDecl decl, String expr, String var) {
      if (decl.isVoid()) {
         // A void result is emitted as a plain expression statement and nothing is assigned.
         emitLine(expr + ";");
      } else if (decl.isOptional() && decl.isPrimitive() && !decl.isArray()) {
         // The declaration is rebuilt from just its type id and object before boxing. The
         // generated ternary boxes only when the value is present and yields nullptr otherwise.
         decl = new VmodlDecl(decl.getTypeId(), decl.getObject());
         emitLine(var + " = " + expr + ".HasValue() ? " + formatBox(decl, expr) + " : nullptr;");
      } else {
         emitLine(var + " = " + formatBox(decl, expr) + ";");
      }
   }

   private void emitFaultMethods(DataObject fault) {
      String className = getFullClassName(fault);

      emitLine();
      emitLine("NORETURN void");
      emitLine(className, "::ThrowInternal()");
      emitLine("{");
      indent();
      emitLine("throw ", className, "::Exception(this);");
      unindent();
      emitLine("}");
   }

   private void emitFaultException(DataObject fault) {
      emitLine();
      String exceptionClass = getFullClassName(fault) + "::Exception::";
      emitLine("NORETURN void " + exceptionClass + "Throw() { throw *this; }");
      emitLine();
   }

   private String formatBox(VmodlDecl decl, String val) {
      // Only scalar primitives are wrapped, with Vmomi::NewPrimitive<T>. Arrays and object types
      // are already Any-compatible and pass through unchanged.
      if (decl.isPrimitive() && !decl.isArray()) {
         String cppType = getTypeString(decl);
         return formatTemplate("Vmomi::NewPrimitive", cppType) + "(" + val + ")";
      }
      return val;
   }

   private String formatTypeInit(VmodlDecl type, String name, String privId, Version version) {
      // A NamedEntityDecl-style row holds the type pointer, flags, name, privilege (or nullptr)
      // and version name.
      return "{" + formatTypePtr(type) + ", " + formatFlags(type) + ", " + qq(name) + ", " + (privId != null ? qq(privId) : "nullptr") + ", "
            + qq(version.getVmodlName()) + "}";
   }

   private TreeSet<String> findHeaderSet(List<VmodlObject> objects) {
      TreeSet<String> headerSet = new TreeSet<String>();
      for (VmodlObject obj : objects) {
         findHeaderSetInt(obj, headerSet);
      }
      return headerSet;
   }

   /**
    * Recursion stops at a header already in the set, so each dependency subtree is walked at most
    * once per non-builtin header. Builtins are never recorded, so they are walked again each time
    * they are reached.
    */
   private void findHeaderSetInt(VmodlObject obj, TreeSet<String> headerSet) {
      String dependHeader = getHeaderFile(obj);
      if (headerSet.contains(dependHeader)) {
         return;
      }

      // We don't add builtin headers into the header set.
      if (!isBuiltin(obj)) {
         headerSet.add(dependHeader);
      }

      // Recursive call for dependencies.
      for (VmodlObject tobj : obj.getAllDependencies()) {
         findHeaderSetInt(tobj, headerSet);
      }
   }

   /**
    * Starts emission of the specified implementation source file.
    *
    * @param filename
    *           File name to start
    */
   private void beginImplFile(String filename) {
      // VMOMI_EMITTER is defined before the includes so the included headers see it. In non-debug
      // builds with a recent GCC or clang, or with MSVC, NOT_REACHED is redefined as the
      // compiler's unreachable hint, which changes how the generated default cases compile.
      beginCppFile(_cppDirectory + "/" + filename);

      emitLine("#define VMOMI_EMITTER");
      emitLine();
      emitIncludes();
      emitLine();
      emitLine("// Workaround bug 1744611.");
      emitLine("#if !defined VMX86_DEBUG");
      emitLine("#   if defined __clang__ || (defined __GNUC__ && (__GNUC__ > 4 || __GNUC__ == 4 && __GNUC_MINOR__ >= 5))");
      emitLine("#      undef NOT_REACHED");
      emitLine("#      define NOT_REACHED() (__builtin_unreachable())");
      emitLine("#   elif defined _MSC_VER && _MSC_VER >= 1500");
      emitLine("#      undef NOT_REACHED");
      emitLine("#      define NOT_REACHED() (__assume(0))");
      emitLine("#   endif");
      emitLine("#endif");
      emitLine();
      emitLine("using namespace Vmomi;");
      emitLine();
   }

   /**
    * Ends emission of the current implementation file.
    */
   private void endImplFile() {
      // Resetting here closes any namespace left open by the last emit step inside this file, so
      // the next file starts at global scope.
      setNamespace(""); // Clean the namespace stack.
      endFile();
   }
}

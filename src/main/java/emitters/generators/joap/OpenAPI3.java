/*
 * Generates one OpenAPI 3.0 YAML document in which managed-object operations become HTTP paths,
 * and data objects, enums and boxed primitives become component schemas. The constructor parses
 * the opid.flavor and url.flavor options and enumerates the non-core objects once into arrays. For
 * the hashed flavors it also writes custom names onto methods and properties before anything is
 * emitted. emitObjects then walks the managed objects, writing a POST path for each method and a
 * GET path for each property, and follows them with the schemas and the shared path parameters.
 * getOpId reads the custom names written during preprocessing, so preprocessing has to finish
 * before emission starts.
 */
package emitters.generators.joap;

import emitters.ObjectRegistry;
import emitters.Versions;
import emitters.model.DataObject;
import emitters.model.ManagedObject;
import emitters.model.ManagedProperty;
import emitters.model.Method;
import emitters.model.Property;
import emitters.model.VmodlApi;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Emit the OpenAPI 3 schema file.
 */
public class OpenAPI3 extends JoapEmitter
{
   /**
    * An unrecognized option value throws at once, while an absent option keeps the default:
    * DEFAULT operation ids and fixed namespace and version path segments.
    */
   public OpenAPI3(Map<String, String> options, String folder)
   {
      super(folder);
      OP_ID_FLAVOR flavor = OP_ID_FLAVOR.DEFAULT;
      String opIdFlavor = options.get("opid.flavor");
      if (opIdFlavor != null) {
         if (opIdFlavor.equals("with.hash")) {
            flavor = OP_ID_FLAVOR.WITH_HASH;
         } else if (opIdFlavor.equals("optimized")) {
            flavor = OP_ID_FLAVOR.OPTIMIZED;
         } else {
            throw new RuntimeException("Unkwnown opid.flavor: " + opIdFlavor);
         }
      }
      _opIdFlavor = flavor;
      boolean variableNamespaceFlag = false;
      boolean variableVersionFlag = false;
      String urlFlavor = options.get("url.flavor");
      if (urlFlavor != null) {
         if (urlFlavor.equals("variable.namespace")) {
            variableNamespaceFlag = true;
         } else if (urlFlavor.equals("variable.version")) {
            variableVersionFlag = true;
         } else if (urlFlavor.equals("variable.schema")) {
            // variable.schema sets both flags, which is the same as combining variable.namespace
            // and variable.version.
            variableNamespaceFlag = true;
            variableVersionFlag = true;
         } else {
            throw new RuntimeException("Unkown url.flavor: " + urlFlavor);
         }
      }
      _variableNamespace = variableNamespaceFlag;
      _variableVersion = variableVersionFlag;

      // Enumeration has to come before preprocessManagedObjects, because that method iterates
      // _managedObjects to assign the hashed names.
      ObjectsEnumerator enumerator = enumerateObjects();
      _managedObjects = enumerator.getManagedObjects();
      _dataObjects = enumerator.getDataObjects();
      _enums = enumerator.getEnums();

      preprocessManagedObjects();

      setIndentSpaces("  ");
   }

   void preprocessManagedObjects()
   {
      // Only the two hashed flavors change the model; DEFAULT leaves custom names untouched
      // because getOpId then builds ids from the type name.
      switch (_opIdFlavor) {
      case WITH_HASH:
         setOpIdHashes();
         break;
      case OPTIMIZED:
         setOnDemandOpIdHashes();
         break;
      default:
         break;
      }
   }

   private void setOpIdHashes()
   {
      // Each released method and property name gets its owner's four-character hash as a suffix.
      // For example, method Destroy on an object whose hash is "ab12" gets the custom name
      // "Destroy_ab12".
      for (ManagedObject managedObject : _managedObjects) {
         String hash = calcHash(managedObject);
         for (Method method : managedObject.getMethodList()) {
            String opId = getNameHashCombo(method.getName(), hash);
            method.setCustomName(opId);
         }
         for (Property property : getReleasedProperties(managedObject)) {
            String opId = getNameHashCombo(property.getName(), hash);
            ((ManagedProperty) property).setCustomName(opId);
         }
      }
   }

   /**
    * Add the hash suffix only to operation names that are shared by several operations.
    */
   private void setOnDemandOpIdHashes()
   {
      // The capacity is only an initial size estimate; the list grows as needed.
      List<OperationId> opList = new ArrayList<>(_managedObjects.length * 4);
      for (ManagedObject managedObject : _managedObjects) {
         String hash = calcHash(managedObject);
         for (Method method : managedObject.getMethodList()) {
            opList.add(new OperationId(hash, method));
         }
         for (Property property : getReleasedProperties(managedObject)) {
            opList.add(new OperationId(hash, property));
         }
      }

      OperationId[] operations = opList.toArray(new OperationId[0]);
      // Sorting by plain name puts every operation that shares a name into one contiguous run,
      // whatever its owner and whether it is a method or a property.
      Arrays.sort(operations, OperationId.getComparator());

      String lastName = null;
      int startIndex = 0;
      int size = operations.length;
      // The loop scans runs of equal names. When the name changes, the run [startIndex, i) is
      // closed and gets suffixes only if it holds more than one entry. Example: sorted names
      // Create, Destroy, Destroy, Reset form runs of 1, 2 and 1, so only the two Destroy entries
      // get hashed names. The others keep a null custom name, and getOpId falls back to the plain
      // name for them.
      for (int i = 0; i < size; i++) {
         String name = operations[i].getName();
         if (!name.equals(lastName)) {
            if (i - startIndex > 1) {
               setOpIdHashes(operations, startIndex, i);
            }
            startIndex = i;
            lastName = name;
         }
      }
      // The last run never meets a name change inside the loop, so it is checked here.
      if (size - startIndex > 1) {
         setOpIdHashes(operations, startIndex, size);
      }
   }

   /**
    * Assigns hashed names to the half-open range [index, endIndex).
    */
   private void setOpIdHashes(OperationId[] operations, int index, int endIndex)
   {
      while (index < endIndex) {
         operations[index++].setName();
      }
   }

   @Override
   public void emitObjects(List<VmodlObject> objects)
   {
      // Paths are written before the schemas, so registerMethodParams has already run for every
      // method by the time emitMethodParamsObjects reads _methodParams.
      beginFile(_folderPrefix + _targetVersion.getNamespace() + ".yaml");
      emitHeader("vSphere " + _targetVersion.getNamespace().toUpperCase() + " APIs");

      emitLine("paths:", INDENT);
      for (ManagedObject managedObject : _managedObjects) {
         emitMethods(managedObject);
         emitManagedPropertyGetters(managedObject);
      }
      // Each unindent closes the block opened by the INDENT on its matching key line.
      unindent();

      emitLine("components:", INDENT);

      emitLine("schemas:", INDENT);
      {
         emitCoreObjects();
         emitMethodParamsObjects();
         emitDataObjects();
         emitEnums();
      }
      unindent();

      emitLine("parameters:", INDENT);
      {
         emitMoIdParameter();
         // The namespace and version parameter definitions are emitted only for the flavors whose
         // paths reference them.
         if (_variableNamespace) {
            emitNamespaceParameter();
         }
         if (_variableVersion) {
            emitVersionParameter();
         }
      }
      unindent();

      // This unindent closes the components block.
      unindent();

      emitLine("externalDocs:", INDENT);
      emitLine("description: The online vSphere management API documentation");
      emitLine("url: https://code.vmware.com/apis/1131/vsphere");
      unindent();

      endFile();
   }

   private void emitHeader(String title)
   {
      // The info version is the target wire id, and the servers entry is fixed.
      emitLine("openapi: 3.0.0");

      emitLine("info:", INDENT);
      {
         emitLine("title: ", qs(title));
         emitLine("version: ", _targetVersion.getWireId());
      }
      unindent();

      emitGap();

      emitLine("servers:", INDENT);
      {
         emitLine("- url: http://localhost/sdk");
      }
      unindent();

      emitGap();
   }

   private void emitMethods(ManagedObject managedObject)
   {
      // Methods are sorted by name so the output order stays the same from run to run.
      List<Method> methodList = getReleasedMethods(managedObject);
      Method[] methods = methodList.toArray(METHOD_ARRAY);
      Arrays.sort(methods, NameComparator);
      String moType = getJsonName(managedObject);
      for (Method method : methods) {
         if (!shouldEmit(method)) {
            continue;
         }

         // pushIndent and popIndent bracket each operation, so indentation opened inside one
         // operation does not carry into the next path.
         pushIndent();

         emitOperation(moType, method, getOpId(moType, method), "post");

         DataObject methodParams = registerMethodParams(managedObject, method);
         // A request body is written only when registerMethodParams returns a parameters object
         // for the method.
         if (methodParams != null) {
            emitRequestBody(getJsonName(methodParams));
         }

         // Task methods document the shared task return declaration instead of their own.
         VmodlDecl result = method.isTask() ? Method.taskReturnDecl() : method.getReturnDecl();
         List<DataObject> faultList = method.getFaultList();
         emitResponse(result, faultList);

         popIndent();

         emitGap();
      }
   }

   private void emitManagedPropertyGetters(ManagedObject managedObject)
   {
      // Each released property becomes a GET path whose response is the property's declaration.
      // Getters declare no faults, so no failure response is written for them.
      List<Property> propertyList = getReleasedProperties(managedObject);
      Property[] properties = propertyList.toArray(PROPERTY_ARRAY);
      Arrays.sort(properties, NameComparator);
      String moType = getJsonName(managedObject);
      for (Property property : properties) {
         if (!shouldEmit(property)) {
            continue;
         }

         pushIndent();

         emitOperation(moType, property, getOpId(moType, property), "get");

         emitResponse(property.getDecl(), NO_FAULTS);

         popIndent();

         emitGap();
      }
   }

   /**
    * Writes the path key, for example "/<namespace>/<wireId>/<MoType>/{moId}/<name>:" when neither
    * url flag is set, then the operation with its tag, id, description and parameter references.
    * The prefix is written as partial output so the rest of the key continues on the same line.
    */
   private void emitOperation(String moTypeId, VmodlApi vmodlApi, String opId, String httpMethod)
   {
      emitOperationSchema();
      emitLine("/", moTypeId, "/{", "moId", "}/", vmodlApi.getName(), ":");
      {
         emitLine(INDENT, httpMethod, ":");
         {
            emitLine(INDENT, "tags: [", moTypeId, "]");
            emitLine("operationId: ", opId);
            emitComment(vmodlApi.getComment());

            emitLine("parameters:", INDENT);
            {
               // Path
               emitLine("- $ref: '#/components/parameters/", "moId", "'");
               // Each template placeholder in the path needs a matching parameter reference, and
               // those are added only for the variable flavors.
               emitOperationSchemaParams();
            }
            unindent();
         }
      }
   }

   private void emitOperationSchema()
   {
      // Each of the two segments is either a literal from the target version or a path-template
      // placeholder, chosen independently by its own url flag.
      if (_variableNamespace) {
         emitPartial("/{", NAMESPACE_PARAM_SCHEMA_NAME, "}");
      } else {
         emitPartial("/", _targetVersion.getNamespace());
      }

      if (_variableVersion) {
         emitPartial("/{", VERSION_PARAM_SCHEMA_NAME, "}");
      } else {
         emitPartial("/", _targetVersion.getWireId());
      }
   }

   private void emitOperationSchemaParams()
   {
      if (_variableNamespace) {
         emitLine("- $ref: '#/components/parameters/", NAMESPACE_PARAM_SCHEMA_NAME, "'");
      }
      if (_variableVersion) {
         emitLine("- $ref: '#/components/parameters/", VERSION_PARAM_SCHEMA_NAME, "'");
      }
   }

   private String getOpId(String moType, Method method)
   {
      String opId;
      // WITH_HASH relies on setOpIdHashes having named every method. OPTIMIZED uses the hashed
      // name only for methods whose names collided and the bare name otherwise. DEFAULT qualifies
      // the name with the type, as in "MoType.Reboot".
      switch (_opIdFlavor) {
      case WITH_HASH:
         opId = method.getCustomName();
         break;
      case OPTIMIZED:
         opId = method.getCustomName();
         if (opId == null) {
            opId = method.getName();
         }
         break;
      case DEFAULT:
      default:
         opId = moType + "." + method.getName();
         break;
      }
      return opId;
   }

   private String getOpId(String moType, Property property)
   {
      String opId;
      ManagedProperty managedProperty = (ManagedProperty) property;
      // Follows the same scheme as the method overload, with the result passed through getterName
      // so that every property id starts with "get".
      switch (_opIdFlavor) {
      case WITH_HASH:
         opId = getterName(managedProperty.getCustomName());
         break;
      case OPTIMIZED:
         String customName = managedProperty.getCustomName();
         if (customName == null) {
            customName = managedProperty.getName();
         }
         opId = getterName(customName);
         break;
      case DEFAULT:
      default:
         opId = moType + "." + getterName(managedProperty.getName());
         break;
      }
      return opId;
   }

   private String getterName(String name)
   {
      return "get" + capitalize(name);
   }

   private void emitRequestBody(String schemaId)
   {
      // Request bodies are always marked required and reference the parameters schema by its JSON
      // name.
      pushIndent();

      emitLine("requestBody:", INDENT);
      {
         emitLine("required: true");
         emitContentTags();
         emitRef(schemaId);
      }
      popIndent();
   }

   private void emitResponse(VmodlDecl result, List<DataObject> faults)
   {
      emitLine("responses:", INDENT);
      pushIndent();
      // A void result maps to 204 with no body; anything else maps to 200 with a JSON schema.
      if (result.getTypeId() == VmodlDecl.TypeId.VOID) {
         emitLine("'204':", INDENT);
         emitOpenAPI_description("No Content");
      } else {
         emitLine("'200':", INDENT);
         emitOpenAPI_description("OK");
         emitContentTags();
         // An optional result is wrapped as nullable plus a one-element allOf. The $ref written by
         // emitDecl then sits inside a list entry instead of beside nullable, because in OpenAPI
         // 3.0 keys next to a $ref are ignored.
         if (result.isOptional()) {
            emitLine("nullable: true");
            emitLine("allOf:", INDENT);
            emitPartial("- ");
            indent();
         }
         emitDecl(result);
      }
      // popIndent returns to the level under responses, so the 500 entry lines up with 200 or 204.
      popIndent();

      // Emit the fault object
      if (faults.size() > 0) {
         emitLine("'500':", INDENT);
         emitOpenAPI_description("Failure");
         emitContentTags();
         // A single 500 response can reference only one schema, so several faults are represented
         // by their nearest shared ancestor.
         emitRef(getCommonAncestor(faults));
      }
   }

   /**
    * Get the common base class or interface for the faults.
    *
    * @param faults List of faults
    * @return Nearest common ancestor
    */
   VmodlObject getCommonAncestor(List<DataObject> faults)
   {
      VmodlObject fault = faults.get(0);
      if (faults.size() == 1) {
         // A single fault is its own common ancestor
         return fault;
      }

      // Each fault's ancestor chain is compared with the first fault's chain, starting from the
      // root end. index is the deepest position in the first chain still shared by every fault
      // seen so far. Example: with first chain [A, B, C] and f chain [D, B, C], C and B match but
      // A differs from D, so index becomes 1 and B is returned.
      ArrayList<VmodlObject> parentsListValues = getParentsList(fault);
      int index = 0;
      for (DataObject f : faults) {
         ArrayList<VmodlObject> curParents = getParentsList(f);
         int parentIndex = parentsListValues.size();
         int curIndex = curParents.size();
         // Walking stops at index, since positions below it are already known to differ for some
         // earlier fault.
         while (parentIndex > index && curIndex > 0) {
            parentIndex--;
            if (parentsListValues.get(parentIndex) != curParents.get(--curIndex)) {
               index = parentIndex + 1;
               break;
            }
         }
         // Example: with first chain [A, B, C] and f chain [B, C], f's chain runs out at
         // parentIndex 1, so index moves up to B.
         if (curIndex == 0 && parentIndex > index) {
            // f is itself an ancestor of the first fault
            index = parentIndex;
         }
      }
      return parentsListValues.get(index);
   }

   /**
    * Get the list of base classes or interfaces for the given object.
    *
    * @param object VmodlObject
    * @return The object followed by its ancestors
    */
   ArrayList<VmodlObject> getParentsList(VmodlObject object)
   {
      // Builds the chain from the object itself up to the root by following getBaseObject until it
      // returns null, so the result is never empty.
      ArrayList<VmodlObject> result = new ArrayList<>();
      while (true) {
         result.add(object);
         object = object.getBaseObject();
         if (object == null) {
            return result;
         }
      }
   }

   private void emitContentTags()
   {
      // Leaves the writer three levels deep under schema, so the caller's next line is the schema
      // body; the caller's popIndent undoes those levels.
      emitLine("content:", INDENT);
      emitLine(APPLICATION_JSON, INDENT);
      emitLine("schema:", INDENT);
   }

   private void emitCoreObjects()
   {
      // These schemas are built by the emitter itself; enumerateObjects excludes the core objects
      // so they are not written twice.
      emitAnySchema();
      emitMoRefSchema();
      for (Primitive primitive : PRIMITIVES) {
         emitBoxedPrimitive(primitive);
      }
   }

   private void emitAnySchema()
   {
      emitSchemaObject(_Any);
      {
         pushIndent();
         {
            // The discriminator lets a value typed as Any select its concrete schema through its
            // className property.
            emitLine(INDENT, "discriminator:");
            {
               emitLine(INDENT, "propertyName: ", "className");
            }
         }
         popIndent();
      }
   }

   private void emitMoRefSchema()
   {
      emitSchemaObject(_MoRef);

      // The MoRef schema is followed by an enum schema filled from the managed objects, which
      // lists their type names.
      emitEnumSchema(_moTypesList.fillEnum(_managedObjects));
   }

   private void emitBoxedPrimitive(Primitive primitive)
   {
      // Each primitive gets a boxed object schema and a boxed array schema.
      BoxedPair boxedPair = createBoxedPrimitive(primitive);
      emitSchemaObject(boxedPair._boxedObject);
      emitSchemaObject(boxedPair._boxedArray);
   }

   private void emitMethodParamsObjects()
   {
      DataObject[] methodParamsList = _methodParams.toArray(DATA_OBJECT_ARRAY);
      // Sorted by JSON name so the parameter schemas appear in a stable order.
      Arrays.sort(methodParamsList, VmodlObjectComparator);
      for (DataObject methodParams : methodParamsList) {
         emitSchemaObject(methodParams);
      }
   }

   private void emitDataObjects()
   {
      for (DataObject dataObject : _dataObjects) {
         if (shouldEmit(dataObject)) {
            emitSchemaObject(dataObject);
            // Each emitted data object is followed by the array schema that createBoxedArray
            // builds for it.
            emitSchemaObject(createBoxedArray(dataObject));
         }
      }
   }

   private void emitEnums()
   {
      for (emitters.model.Enum enum_ : _enums) {
         if (shouldEmit(enum_)) {
            emitEnumSchema(enum_);

            // Emit a boxed enum
            BoxedPair boxedPair = createBoxedEnum(enum_);
            emitSchemaObject(boxedPair._boxedObject);
            emitSchemaObject(boxedPair._boxedArray);
         }
      }
   }

   private void emitEnumSchema(emitters.model.Enum enum_)
   {
      pushIndent();
      emitSchemaEntry(getJsonName(enum_));
      {
         emitLine("type: string");
         emitLine("enum:", INDENT);
         {
            // Enum values are written in the model's order as a list of strings.
            for (String value : enum_.getValueList()) {
               emitLine("- ", value);
            }
         }
         emitGap();
      }
      popIndent();
   }

   private void emitSchemaObject(DataObject object)
   {
      // emitSchemaEntry indents under the key, and the popIndent here undoes both that indent and
      // the pushIndent level.
      pushIndent();
      emitSchemaEntry(getJsonName(object));
      emitOpenAPI_object(object);
      emitGap();
      popIndent();
   }

   private void emitSchemaEntry(String id)
   {
      emitLine(id, ":");
      indent();
   }

   private void emitDashRef(VmodlObject object)
   {
      // Writes a list item whose content is a $ref, the form used inside allOf.
      emitPartial("- ");
      emitRef(object);
   }

   private void emitRef(VmodlObject object)
   {
      emitRef(getJsonName(object));
   }

   private void emitRef(String typeName)
   {
      emitPartial("$ref: ");
      emitSchemaRef(typeName);
   }

   private void emitSchemaRef(String schemaId)
   {
      // The reference is quoted because an unquoted '#' would start a YAML comment.
      emitLine("'#/components/schemas/", schemaId, "'");
   }

   private void emitDecl(VmodlDecl decl)
   {
      // Arrays wrap the element type in items, so the switch below always describes the element.
      if (decl.isArray()) {
         emitLine("type: array");
         emitLine("items:", INDENT);
      }
      VmodlDecl.TypeId typeId = decl.getTypeId();
      switch (typeId) {
      case BOOLEAN:
         emitOpenAPI_type("boolean");
         break;

      case BINARY:
         emitOpenAPI_type("string", "byte");
         break;
      case BYTE:
         // Byte and short get explicit bounds because the OpenAPI integer formats cover only 32
         // and 64 bits.
         emitOpenAPI_int(BYTE_MIN, BYTE_MAX);
         break;

      case SHORT:
         emitOpenAPI_int(SHORT_MIN, SHORT_MAX);
         break;

      case INT:
         emitOpenAPI_type("integer", "int32");
         break;

      case LONG:
         emitOpenAPI_type("integer", "int64");
         break;

      case FLOAT:
         emitOpenAPI_type("number", "float");
         break;

      case DOUBLE:
         emitOpenAPI_type("number", "double");
         break;

      case DATETIME:
         emitOpenAPI_type("string", "date-time");
         break;

      case URI:
      case METHODNAME:
      case PROPPATH:
      case TYPENAME:
         emitOpenAPI_type("string");
         break;

      case STRING:
         if (decl.isSecret()) {
            // Secret strings use the password format.
            emitOpenAPI_type("string", "password");
         } else {
            emitOpenAPI_type("string");
         }
         break;

      case ANY:
         emitRef("Any");
         break;
      case ENUM:
      case DATA:
         emitRef(decl.getObject());
         break;
      case MANAGED:
         emitRef("MoRef");
         break;

      default:
         // Any type id not listed above is rejected instead of being written out.
         throw new RuntimeException("Unexpected object type: " + typeId);
      }
   }

   private void emitOpenAPI_type(String type)
   {
      emitLine("type: ", type);
   }

   private void emitOpenAPI_type(String type, String format)
   {
      emitOpenAPI_type(type);
      emitLine("format: ", format);
   }

   private void emitOpenAPI_int(String min, String max)
   {
      emitOpenAPI_type("integer");
      emitLine("minimum: ", min);
      emitLine("maximum: ", max);
   }

   private void emitOpenAPI_object(VmodlObject object)
   {
      VmodlObject base = object.getBaseObject();

      // A derived object is written as allOf: a $ref to its base, followed by an inline object
      // holding its own properties, overrides included.
      if (base != null) {
         emitLine("allOf:", INDENT);
         emitDashRef(base);

         emitPartial("- ");
         indent();
      }

      emitLine("type: object");
      emitComment(object.getComment());

      List<Property> properties = object.getPropertyListWithOverrides();

      // Skip the properties section when no property would be emitted
      boolean isEmpty = true;
      // This check runs first, so an object with no emittable property writes neither a properties
      // key nor a required list.
      for (Property property : properties) {
         if (shouldEmit(property)) {
            isEmpty = false;
            break;
         }
      }
      if (isEmpty) {
         return;
      }

      List<String> requiredFields = new ArrayList<>();

      emitLine("properties:", INDENT);
      {
         for (Property property : properties) {
            if (!shouldEmit(property)) {
               continue;
            }

            VmodlDecl decl = property.getDecl();
            String name = property.getName();
            // Non-optional properties go into the required list; for example, a mandatory key and
            // an optional name give a required list of just key.
            if (!decl.isOptional()) {
               requiredFields.add(name);
            }

            pushIndent();
            {
               emitLine(name, ":");
               indent();
               emitComment(property.getComment());
               emitDecl(decl);
            }
            popIndent();
         }
      }
      unindent();

      if (!requiredFields.isEmpty()) {
         emitLine("required:", INDENT);
         for (String name : requiredFields) {
            emitLine("- ", name);
         }
         unindent();
      }
   }

   private void emitOpenAPI_description(String description)
   {
      // Descriptions are double-quoted so colons and other YAML punctuation stay part of one
      // string; emitComment escapes backslashes and quotes for this.
      emitLine("description: \"", description, "\"");
   }

   private void emitMoIdParameter()
   {
      // The moId parameter is written unconditionally because every path's template contains
      // {moId}.
      pushIndent();
      emitLine("moId", ":");
      {
         emitLine(INDENT, "name: ", "moId");
         emitLine("in: path");
         emitLine("required: true");
         emitLine("schema:", INDENT);
         {
            emitLine("type: string");
         }
         emitGap();
      }
      popIndent();
   }

   private void emitNamespaceParameter()
   {
      pushIndent();
      emitLine(NAMESPACE_PARAM_NAME, ":");
      {
         emitLine(INDENT, "name: ", NAMESPACE_PARAM_NAME);
         emitLine("in: path");
         emitLine("required: true");
         emitLine("schema:", INDENT);
         {
            emitLine("type: string");
         }
         emitGap();
      }
      popIndent();
   }

   private void emitVersionParameter()
   {
      pushIndent();
      emitLine(VERSION_PARAM_NAME, ":");
      {
         emitLine(INDENT, "name: ", VERSION_PARAM_NAME);
         emitLine("in: path");
         emitLine("required: true");
         emitLine("schema:", INDENT);
         {
            emitLine("type: string");
         }
         emitGap();
      }
      popIndent();
   }

   private void emitComment(String comment)
   {
      if (comment == null) {
         return;
      }

      // Reduces a model comment to one line of description. It keeps text up to and including the
      // first '.', drops the comment entirely if that text contains '@', and trims spaces and
      // newlines at both ends. It then walks backwards, escaping backslashes and double quotes and
      // collapsing each run of spaces and newlines into one space. Example: "Reboots\n  the host.
      // More." becomes "Reboots the host.".
      StringBuilder sb = new StringBuilder();
      // Keep only the first sentence
      int dotPos = comment.indexOf('.');
      if (dotPos != -1) {
         sb.append(comment.substring(0, dotPos + 1));
      } else {
         sb.append(comment);
      }

      // Avoid any documentation tags
      if (sb.indexOf("@") != -1) {
         return;
      }

      // Strip spaces
      while (sb.length() > 0) {
         char c = sb.charAt(0);
         if (c != ' ' && c != '\n') {
            break;
         }
         sb.deleteCharAt(0);
      }
      while (sb.length() > 0) {
         char c = sb.charAt(sb.length() - 1);
         if (c != ' ' && c != '\n') {
            break;
         }
         sb.deleteCharAt(sb.length() - 1);
      }

      boolean isWhiteSpace = false;
      // Walking backwards means an inserted escape or a deleted character shifts only positions
      // that have already been visited.
      for (int i = sb.length() - 1; i >= 0; --i) {
         char ch = sb.charAt(i);
         if (ch == '\\' || ch == '\"') {
            sb.insert(i, '\\');
         }
         if (isWhiteSpace) {
            if (ch == ' ' || ch == '\n') {
               sb.deleteCharAt(i);
            } else {
               isWhiteSpace = false;
            }
         } else {
            if (ch == ' ') {
               isWhiteSpace = true;
            } else if (ch == '\n') {
               sb.setCharAt(i, ' ');
               isWhiteSpace = true;
            }
         }
      }

      // A comment made only of whitespace produces no description.
      if (sb.length() == 0) {
         return;
      }
      emitOpenAPI_description(sb.toString());
   }

   @Override
   protected String getLink(VmodlObject object)
   {
      // Links resolve to the schema's JSON name.
      return getJsonName(object);
   }

   //
   // Inner classes
   //

   enum OP_ID_FLAVOR {
      /**
       * DEFAULT gives type-qualified ids, WITH_HASH hashes every id, and OPTIMIZED hashes only
       * names that clash.
       */
      DEFAULT,
      WITH_HASH,
      OPTIMIZED
   }

   //
   // Static members
   //

   private static ObjectsEnumerator enumerateObjects()
   {
      // Core objects are filtered out in addition to the shared shouldEmit rule.
      class EnumeratorFilter implements ObjectsEnumerator.Filter {
         @Override
         public boolean shouldEmit(VmodlObject object)
         {
            // We do not want the core classes from the API
            return JoapEmitter.shouldEmit(object)
                  && !CORE_OBJECTS.contains(object);
         }
      }

      return new ObjectsEnumerator(ObjectRegistry.getAllObjects(), new EnumeratorFilter());
   }

   private static String calcHash(ManagedObject managedObject)
   {
      // Derives a short suffix for each type from the digest of its JSON name: the first two
      // digest bytes as four lowercase hex characters. Formatter prints a negative byte as its
      // unsigned value, so each byte always gives exactly two characters.
      MessageDigest digest = Versions.initDigest();
      digest.update(VmodlDecl.toBytes(getJsonName(managedObject)));
      byte[] result = digest.digest();
      return String.format("%02x%02x", result[0], result[1]);
   }

   static String getNameHashCombo(String name, String hash)
   {
      return name + "_" + hash;
   }

   protected static List<Method> getReleasedMethods(ManagedObject managedObject)
   {
      // Returns a new list of the methods that pass shouldEmit, in model order.
      List<Method> allMethods = managedObject.getMethodList();
      List<Method> methods = new ArrayList<>(allMethods.size());
      for (Method method : allMethods) {
         if (shouldEmit(method)) {
            methods.add(method);
         }
      }
      return methods;
   }

   protected static List<Property> getReleasedProperties(ManagedObject object)
   {
      // Overridden properties are included through getPropertyListWithOverrides, then filtered by
      // shouldEmit.
      List<Property> allProperties = object.getPropertyListWithOverrides();
      List<Property> properties = new ArrayList<>(allProperties.size());
      for (Property property : allProperties) {
         if (shouldEmit(property)) {
            properties.add(property);
         }
      }
      return properties;
   }

   //
   // Static inits
   //

   private static final Comparator<VmodlApi> NameComparator = new Comparator<VmodlApi>()
   {
      @Override
      public int compare(VmodlApi lhs, VmodlApi rhs)
      {
         // Orders by raw name with String.compareTo, so uppercase names sort before lowercase
         // ones.
         return lhs.getName().compareTo(rhs.getName());
      }
   };

   private static final Comparator<VmodlObject> VmodlObjectComparator = new Comparator<VmodlObject>()
   {
      @Override
      public int compare(VmodlObject lhs, VmodlObject rhs)
      {
         // Orders by JSON name with String.compareTo.
         return getJsonName(lhs).compareTo(getJsonName(rhs));
      }
   };

   /**
    * Each constant serves as both the parameter name and its components key, so the placeholder
    * and the $ref stay in step.
    */
   private static final String NAMESPACE_PARAM_NAME = "urlNamespace";
   private static final String NAMESPACE_PARAM_SCHEMA_NAME = NAMESPACE_PARAM_NAME;
   private static final String VERSION_PARAM_NAME = "urlVersion";
   private static final String VERSION_PARAM_SCHEMA_NAME = VERSION_PARAM_NAME;

   /**
    * These zero-length arrays only pass the element type to toArray.
    */
   private static final Method[] METHOD_ARRAY = new Method[0];
   private static final Property[] PROPERTY_ARRAY = new Property[0];
   private static final DataObject[] DATA_OBJECT_ARRAY = new DataObject[0];

   /**
    * Passed for property getters so emitResponse writes no 500 entry.
    */
   private static final List<DataObject> NO_FAULTS = new ArrayList<>();

   private static final String BYTE_MIN = "-128";
   private static final String BYTE_MAX = "127";

   private static final String SHORT_MIN = "-32768";
   private static final String SHORT_MAX = "32767";

   /**
    * Includes the trailing colon because it is written as a YAML key.
    */
   private static final String APPLICATION_JSON = "application/json:";

   //
   // Instance members
   //

   private final OP_ID_FLAVOR _opIdFlavor;

   /**
    * Set once from url.flavor; together these flags decide both the path prefix and which
    * parameter definitions are emitted.
    */
   private final boolean _variableNamespace;
   private final boolean _variableVersion;

   /**
    * Filled once by enumerateObjects; hashing and emission both iterate these arrays.
    */
   private final ManagedObject[] _managedObjects;
   private final DataObject[] _dataObjects;
   private final emitters.model.Enum[] _enums;
}

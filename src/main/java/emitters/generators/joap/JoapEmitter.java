/*
 * Base for emitters that map the model to a JSON-oriented type set. It supplies the synthetic
 * types that output needs: an Any root, a MoRef reference type, a MoTypes enum, boxed wrappers for
 * primitives, enums and arrays, and one parameter type per method. Construction builds Any, the
 * MoTypes enum and MoRef, then makes Any the base of every registered data object that has none.
 * getJsonName computes each model object's JSON name once and caches it in the object's custom
 * name, while helper types have theirs set directly. Subclasses supply getLink, which
 * updateJavadocLinks uses to rewrite {@link} and @see references in comments.
 */
package emitters.generators.joap;

import emitters.ObjectRegistry;
import emitters.Versions;
import emitters.VmodlEmitter;
import emitters.lists.CoreObjects;
import emitters.model.DataObject;
import emitters.model.DataProperty;
import emitters.model.Entity;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.Parameter;
import emitters.model.Version;
import emitters.model.VmodlApi;
import emitters.model.VmodlDecl;
import emitters.model.VmodlDecl.TypeId;
import emitters.model.VmodlObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class JoapEmitter extends VmodlEmitter {

   protected JoapEmitter(final String folder) {
      this(folder, false);
   }

    protected JoapEmitter(final String folder, final boolean isVmodl2) {
      _folderPrefix = folder + File.separator;
      // _targetVersion is static, so each construction resets it for all instances, and the static
      // shouldEmit checks read whichever value was set last.
      _targetVersion = Versions.getTargetVersion();
      _Any = createAnyType();
      final emitters.model.Enum moTypesEnum = MoTypesList.createEnum();
      _moTypesList = new MoTypesList(moTypesEnum);
      // With isVmodl2, the MoRef type field is a plain string instead of the MoTypes enum; the
      // enum and its list are built either way.
      _MoRef = createMoRef(isVmodl2 ? null : moTypesEnum);
      // This must run after _Any exists, because it attaches _Any as the base of every registered
      // data object that lacks one, changing objects held by the registry.
      setDefaultBase(_Any);
      _methodParams = new ArrayList<DataObject>(128);
   }

   private static DataObject createAnyType() {
      final DummyRawObject rawAny = new DummyRawObject("Any", "",
            "The base of all data types. Not to be used directly on the wire.");
      final DataObject Any = new DataObject(rawAny, null);
      Any.setVersion(Versions._vmodlVersion0);
      final VmodlDecl stringDecl = new VmodlDecl(TypeId.STRING);
      // Any carries a single string property, the className discriminator.
      addDataProperty(Any, DISCRIMINATOR, stringDecl);
      return Any;
   }

   private static DataObject createMoRef(final emitters.model.Enum moTypes) {
      final DummyRawObject rawMoRef = new DummyRawObject("MoRef", "",
            "A reference to a managed object on the server.");
      final DataObject moRef = new DataObject(rawMoRef, null);
      moRef.setVersion(Versions._vmodlVersion0);
      final VmodlDecl stringDecl = new VmodlDecl(TypeId.STRING);
      final VmodlDecl moTypesDecl = moTypes != null ? new VmodlDecl(TypeId.ENUM, moTypes)
            : stringDecl;
      addDataProperty(moRef, "type", moTypesDecl);
      addDataProperty(moRef, MOID_PARAM_SCHEMA_NAME, stringDecl);
      return moRef;
   }

   private static void setDefaultBase(final DataObject defaultBase) {
      for (final VmodlObject object : ObjectRegistry.getAllObjects()) {
         if (object.getKind() != VmodlObject.Kind.DataObject) {
            continue;
         }
         final DataObject dataObject = (DataObject) object;
         if (dataObject.getBaseObject() == null) {
            dataObject.setBaseObject(defaultBase);
         }
      }
   }

   private DataObject createParamsType(final ManagedObject managedObject, final Method method) {
      // For a managed object named x.Vm and method powerOn, the JSON name x.Vm.powerOn goes to
      // createHelperType, giving the custom name x.Vm.powerOn.params in package x.Vm.
      final String jsonName = getJsonName(managedObject) + "." + method.getName();
      final String comment = "The parameters of {@link " + managedObject.getQualifiedVmodlType()
            + "#" + method.getName() + "}";
      final DataObject paramsType = createHelperType(jsonName, PARAMS, PARAMS_SUFFIX, comment);
      for (final Parameter parameter : method.getParameterList()) {
         addDataProperty(paramsType, parameter.getName(), parameter.getDecl());
      }
      return paramsType;
   }

   private DataObject createHelperType(final String jsonName, final String suffix,
         final String dottedSuffix, final String comment) {
      // The last dot splits the name. For a.b.Foo with ARRAY and .array, the raw type is Foo plus
      // the capitalized suffix in package a.b, with custom name a.b.Foo.array. A name without a
      // dot makes substring throw.
      final int dotPos = jsonName.lastIndexOf('.');
      final String packageName = jsonName.substring(0, dotPos);
      final String typeName = jsonName.substring(dotPos + 1) + capitalize(suffix);
      final DummyRawObject rawHelper = new DummyRawObject(typeName, packageName, comment);
      final DataObject helperType = new DataObject(rawHelper, null);
      setJsonName(helperType, jsonName + dottedSuffix);
      return helperType;
   }

   protected class BoxedPair {
      final DataObject _boxedObject;
      final DataObject _boxedArray;

      BoxedPair(final DataObject boxedObject, final DataObject boxedArray) {
         _boxedObject = boxedObject;
         _boxedArray = boxedArray;
      }
   }

   protected BoxedPair createBoxedPrimitive(final Primitive primitive) {
      final String typeName = primitive.typeName;
      // For Int, the raw type is IntValue in package core, but its custom JSON name is core.Int,
      // and the array built from that name is core.Int.array.
      final DummyRawObject rawObject = new DummyRawObject(typeName + "Value", CORE_NAMESPACE,
            "A boxed " + primitive.typeName + " primitive"
            + IN_ANY_PLACEHOLDER);
      final DataObject boxedPrimitive = new DataObject(rawObject, null);
      setJsonName(boxedPrimitive, CORE_PACKAGE + typeName);// overrides core.*Value
      final VmodlDecl primitiveDecl = new VmodlDecl(primitive.typeId);
      initBoxedType(boxedPrimitive, primitiveDecl);
      // No model object is passed here, so the array's comment is null.
      final DataObject boxedPrimitiveArray = createBoxedArray(primitive.typeId, null,
            getJsonName(boxedPrimitive));
      return new BoxedPair(boxedPrimitive, boxedPrimitiveArray);
   }

   protected BoxedPair createBoxedEnum(final emitters.model.Enum enum_) {
      final String enumName = getJsonName(enum_);
      // Strips the .enum ending that evalJsonName adds, so the enum's JSON name must end with it.
      // x.Color.enum gives the boxed enum the custom name x.Color, since both suffixes are empty,
      // and its array x.Color.array.
      final String jsonName = enumName.substring(0, enumName.length() - ENUM_SUFFIX.length());
      final String comment = "A boxed {@link " + enum_.getQualifiedVmodlType() + "} enum"
            + IN_ANY_PLACEHOLDER;
      final DataObject boxedEnum = createHelperType(jsonName, "", "", comment);
      final VmodlDecl enumDecl = new VmodlDecl(TypeId.ENUM, enum_);
      initBoxedType(boxedEnum, enumDecl);
      return new BoxedPair(boxedEnum, createBoxedArray(TypeId.ENUM, enum_, jsonName));
   }

   protected DataObject createBoxedArray(final DataObject dataObject) {
      return createBoxedArray(TypeId.DATA, dataObject, getJsonName(dataObject));
   }

   private DataObject createBoxedArray(final TypeId typeId, final VmodlObject object, final String jsonName) {
      final String comment =
            object == null ? null : "A boxed array of {@link " + object.getQualifiedVmodlType()
            + "}" + IN_ANY_PLACEHOLDER;
      final DataObject boxedArray = createHelperType(jsonName, ARRAY, ARRAY_SUFFIX, comment);
      final VmodlDecl arrayDecl = new VmodlDecl(typeId, object);
      // Every boxed array holds one value property, an array of the given element type.
      arrayDecl.setArray();
      initBoxedType(boxedArray, arrayDecl);
      return boxedArray;
   }

   private void initBoxedType(final DataObject boxedType, final VmodlDecl decl) {
      // A boxed type takes the version of the wrapped object, or version zero when there is none,
      // and always derives from Any.
      boxedType.setVersion(getVersion(decl));
      boxedType.setBaseObject(_Any);
      addDataProperty(boxedType, "value", decl);
   }

   private static void addDataProperty(final VmodlObject container, final String name, final VmodlDecl decl) {
      final DataProperty dataProperty = new DataProperty(container, name, null, decl, false,
            null, getVersion(decl), null, -1);
      container.addProperty(dataProperty);
   }

   private static Version getVersion(final VmodlDecl decl) {
      final VmodlObject object = decl.getObject();
      return object != null ? object.getVersion() : Versions._vmodlVersion0;
   }

   public static String getJsonName(final VmodlObject object) {
      final String jsonName = object.getCustomName();
      // The first call computes the name and stores it as the custom name. Later calls, and names
      // already set through setJsonName, return the stored value.
      return jsonName != null ? jsonName : setJsonName(object, evalJsonName(object));
   }

   private static String setJsonName(final VmodlObject object, final String jsonName) {
      object.setCustomName(jsonName);
      return jsonName;
   }

   private static String evalJsonName(final VmodlObject object) {
      String fqdn = object.getQualifiedVmodlType();
      // The query prefix is tested first because it also begins with vmodl. So vmodl.query.Filter
      // becomes query.Filter, vmodl.Foo becomes core.Foo, and other names are kept.
      if (fqdn.startsWith(VMODL_QUERY_PREFIX)) {
         fqdn = QUERY_PREFIX + fqdn.substring(VMODL_QUERY_PREFIX.length());
      } else if (fqdn.startsWith(VMODL_PREFIX)) {
         fqdn = CORE_PACKAGE + fqdn.substring(VMODL_PREFIX.length());
      }
      if (object.getKind() == VmodlObject.Kind.Enum) {
         fqdn += ".enum";
      }
      return fqdn;
   }

   protected static boolean shouldEmit(final VmodlApi vmodlApi) {
      // API members must also not be internal; the version test uses the static target version.
      return shouldEmit((Entity) vmodlApi) && !vmodlApi.isInternal();
   }

   protected static boolean shouldEmit(final Entity versioned) {
      return shouldEmit(versioned.getVersion());
   }

   protected static boolean shouldEmit(final Version version) {
      return _targetVersion.isAncestor(version);
   }

   protected DataObject registerMethodParams(final ManagedObject managedObject, final Method method) {
      final List<Parameter> parameters = method.getParameterList();
      // Methods without parameters get no parameters type, and the caller receives null.
      if (parameters.isEmpty()) {
         return null;
      }
      final DataObject methodParams = createParamsType(managedObject, method);
      // Each created type is also recorded in _methodParams, which subclasses can read.
      _methodParams.add(methodParams);
      return methodParams;
   }

   protected String updateJavadocLinks(final String comment, final VmodlObject context) {
      if (comment == null) {
         return null;
      }
      String updatedComment = comment;
      // Links are rewritten before @see references. Each pass returns its input unchanged when the
      // prefix does not occur.
      updatedComment = updateLinks(updatedComment, context, AT_LINK, AT_LINK_TERMINATORS);
      updatedComment = updateLinks(updatedComment, context, AT_SEE, AT_SEE_TERMINATORS);
      return updatedComment;
   }

   private String updateLinks(final String comment, final VmodlObject context, final String prefix, final String terminators) {
      final StringBuilder result = new StringBuilder();
      int offset = 0;
      int pos;
      // Each match copies the text up to the identifier, skipping spaces after the prefix, then
      // scans to the first terminator. For "see {@link Foo#bar}", the identifier runs from index
      // 11 to the # at 14, so Foo is resolved and replaced by getLink's text, and "#bar}" is
      // copied afterwards. An empty identifier adds nothing, and the search resumes past the
      // prefix.
      while ((pos = comment.indexOf(prefix, offset)) != -1) {
         int idStart = pos + prefix.length();
         while (comment.charAt(idStart) == ' ') {
            ++idStart;
         }
         result.append(comment.substring(offset, idStart));
         offset = idStart;
         pos = idStart;
         while (terminators.indexOf(comment.charAt(pos)) == -1) {
            ++pos;
         }
         if (pos != idStart) {
            final String vmodlName = comment.substring(idStart, pos);
            final VmodlObject object = getObject(vmodlName, context);
            result.append(getLink(object));
            offset = pos;
         }
      }
      if (offset == 0) {
         return comment;
      }
      result.append(comment.substring(offset));
      return result.toString();
   }

   protected abstract String getLink(VmodlObject object);

   /**
    * Names resolve in this order: the Any name, then a fully qualified registry lookup, then
    * outward from the context's own name. With context a.b.C and name D, it tries a.b.C.D, then
    * a.b.D, then a.D, and then throws.
    */
   private VmodlObject getObject(final String vmodlName, final VmodlObject context) {
      if (ANY_SCHEMA_NAME.equals(vmodlName)) {
         return _Any;
      }
      VmodlObject result = ObjectRegistry.getObject(vmodlName);
      if (result != null) {
         return result;
      }
      String path = context.getQualifiedVmodlType();
      while ((result = ObjectRegistry.getObject(path + "." + vmodlName)) == null) {
         final int pos = path.lastIndexOf(".");
         if (pos == -1) {
            throw new RuntimeException("Unknown reference to " + vmodlName + " in " +
                  context.getQualifiedVmodlType());
         }
         path = path.substring(0, pos);
      }
      return result;
   }

   protected final String _folderPrefix;

   protected static Version _targetVersion;

   protected final MoTypesList _moTypesList;

   protected final DataObject _Any;
   protected final DataObject _MoRef;

   /**
    * Holds every parameters type created by registerMethodParams, in the order they were created.
    */
   protected final List<DataObject> _methodParams;

   protected static final String CORE_NAMESPACE = "core";
   protected static final String CORE_PACKAGE = CORE_NAMESPACE + ".";

   protected static final String ANY_SCHEMA_NAME = "Any";
   protected static final String MOREF_SCHEMA_NAME = "MoRef";

   protected static final String MOID_PARAM_NAME = "moId";
   protected static final String MOID_PARAM_SCHEMA_NAME = "moId";

   protected static final String DISCRIMINATOR = "className";

   protected static final String ARRAY_SUFFIX = ".array";
   protected static final String ENUM_SUFFIX = ".enum";
   protected static final String PARAMS_SUFFIX = ".params";

   protected static final String ARRAY = capitalize(ARRAY_SUFFIX.substring(1));
   protected static final String ENUM = capitalize(ENUM_SUFFIX.substring(1));
   protected static final String PARAMS = capitalize(PARAMS_SUFFIX.substring(1));

   protected static final CoreObjects CORE_OBJECTS = new CoreObjects();

   protected static class Primitive {
      Primitive(final String typeName_, final TypeId typeId_) {
         typeName = typeName_;
         typeId = typeId_;
      }
      String typeName;
      TypeId typeId;
   }

   /**
    * Each primitive covered by the boxed wrappers, with the name used for its boxed types; MoRef
    * boxes managed references.
    */
   protected static final Primitive[] PRIMITIVES = new Primitive[] {
      new Primitive("Boolean", TypeId.BOOLEAN),
      new Primitive("Byte", TypeId.BYTE),
      new Primitive("Short", TypeId.SHORT),
      new Primitive("Int", TypeId.INT),
      new Primitive("Long", TypeId.LONG),
      new Primitive("Float", TypeId.FLOAT),
      new Primitive("Double", TypeId.DOUBLE),
      new Primitive("String", TypeId.STRING),
      new Primitive("DateTime", TypeId.DATETIME),
      new Primitive("URI", TypeId.URI),
      new Primitive("Binary", TypeId.BINARY),
      new Primitive("TypeName", TypeId.TYPENAME),
      new Primitive("PropPath", TypeId.PROPPATH),
      new Primitive("MethodName", TypeId.METHODNAME),
      new Primitive("MoRef", TypeId.MANAGED),
   };

   private static final String IN_ANY_PLACEHOLDER = ". To be used in {@link " +
      ANY_SCHEMA_NAME + "} placeholders";

   private static final String VMODL_QUERY_PREFIX = "vmodl.query.";
   private static final String QUERY_PREFIX = "query.";
   private static final String VMODL_PREFIX = "vmodl.";

   private static final String AT_LINK = "{@link ";
   private static final String AT_LINK_TERMINATORS = " #}\n";
   private static final String AT_SEE = "@see ";
   private static final String AT_SEE_TERMINATORS = " #)\n";
}

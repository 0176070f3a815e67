/*
 * Turns the compiler's root type declarations into VMODL model objects and hands them to every
 * emitter. processEmitters drives a fixed sequence: each root type becomes a ManagedObject, Enum
 * or DataObject registered by qualified name; then container links, nested ordering and
 * base-object links are filled in; then versions are computed; then fields, methods, parameters,
 * faults and enum values are read with version and annotation checks that throw on any violation.
 * State is shared through the static ObjectRegistry, Services and Method task type, plus this
 * instance's element map, top-level list and MethodsRegistrar, which init() recreates, so the
 * passes must run in the order processEmitters uses. Finally unwanted and out-of-version types are
 * dropped, the rest are sorted, and each factory's emitter receives the same list.
 */
package emitters.javac;

import emitters.EmitterFactory;
import emitters.ObjectRegistry;
import emitters.Processor;
import emitters.Services;
import emitters.Utils;
import emitters.Versions;
import emitters.VmodlEmitter;
import emitters.core.MethodsRegistrar;
import emitters.core.SyntaxException;
import emitters.core.VmodlProcessor;
import emitters.lists.CoreTypes;
import emitters.model.DataObject;
import emitters.model.DataProperty;
import emitters.model.ManagedObject;
import emitters.model.ManagedProperty;
import emitters.model.Method;
import emitters.model.ObjectSourceOrderComparator;
import emitters.model.Parameter;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlDecl;
import emitters.model.VmodlDecl.TypeId;
import emitters.model.VmodlObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.MirroredTypesException;
import javax.lang.model.type.NoType;
import javax.lang.model.type.PrimitiveType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.SimpleTypeVisitor7;

import vmodl.constants;
import vmodl.data;
import vmodl.dynamic;
import vmodl.event;
import vmodl.internal;
import vmodl.link;
import vmodl.linkable;
import vmodl.managed;
import vmodl.multibody;
import vmodl.privilege;
import vmodl.readonly;
import vmodl.ssoToken;
import vmodl.subprivilege;
import vmodl.subprivileges;
import vmodl.task;
import vmodl.undocumented;
import vmodl.versionedSupertype;
import vmodl.versionedSupertypes;
import vmodl.wsdlName;

/**
 * Annotation processor
 *
 */
@SupportedAnnotationTypes(value = {"*"})
@SupportedSourceVersion(SourceVersion.RELEASE_7)
public abstract class BaseAp extends AbstractProcessor implements VmodlProcessor {
   // Static, so every processor instance shares one comparator; it is the one processEmitters
   // hands to sortNestedObjects to order each object's nested list.
   final private static ObjectSourceOrderComparator _objectSourceOrderComparator = new ObjectSourceOrderComparator();

   // Holds only types whose enclosing element is not a type and whose source passes
   // _options.shouldEmit. It is rebuilt by init() and may be replaced by a narrower list in
   // filterOutUnwantedTypes.
   private Collection<VmodlObject>    _topLevelObjects;
   // Filled with one entry per root type by fillObjectRegistry, then grown lazily by
   // getObject(TypeElement) for referenced types such as supertypes. A key mapped to null means a
   // known java.* type with no model object, which differs from a missing key.
   // collectMethodsAndProperties and computeVersionOverrideBaseclass iterate its keys.
   private Map<TypeElement, VmodlObject> _objElementMap = new HashMap<TypeElement, VmodlObject>();
   // Read by several passes without a null check, and no code in this class assigns it, so it must
   // be set before processEmitters runs.
   protected Options _options;
   // Collects every non-property managed method together with its optional @wsdlName. Wire names
   // can then be assigned in one later pass, after all objects have been processed.
   private MethodsRegistrar _methodsRegistrar = new MethodsRegistrar();

   // Holds the core type names. They are kept out of the top-level list and, when skipCoreObjects
   // is set, unregistered before emission.
   private final CoreTypes  _coreTypes = new CoreTypes();


   /**
    * Return true if the type file should be skipped
    */
   private boolean shouldSkip(TypeElement el, String fullName) {
      // Every pass over root elements applies this same test, so all passes agree on which types
      // have model objects. Version declaration types and annotation types never get one.
      return Versions.isVersion(fullName) || el.getKind().equals(ElementKind.ANNOTATION_TYPE);
   }

   /**
    * initialize per-processor related stuff
    */
   public void init() {
      // ObjectRegistry and Services are static and outlive a processor instance. Clearing them
      // here keeps objects from an earlier run from being resolved in the next one.
      Services.reset();
      ObjectRegistry.reset();
      // The per-instance collections are replaced rather than cleared, so a re-init starts from
      // empty state.
      _topLevelObjects = new ArrayList<VmodlObject>();
      _objElementMap   = new HashMap<TypeElement, VmodlObject>();
      _methodsRegistrar = new MethodsRegistrar();
   }

   public void reset() {
      // Beyond init(), reset also clears the task return declaration that setupTaskType stores
      // statically on Method.
      Method.resetTaskReturnDecl();
      init();
   }

   /**
    * Override interface method to initialize required structures.
    */
   @Override
   public void init(ProcessingEnvironment procEnvironment) {
      super.init(procEnvironment);
      // Root elements, type and element utilities and source positions are all taken from Platform
      // later, so it must be initialized before any pass runs.
      Platform.init(procEnvironment);
      init();
   }

   /**
    * Create a vmodl object for the given type declaration.
    */
   private VmodlObject createObject(TypeElement typeElement) {
      // The type element is passed as both the declaration and its context when its version is
      // read.
      RawObject   rawObject = new RawObject(typeElement);
      RawVersion rawVersion = new RawVersion(typeElement, typeElement);
      boolean isEnum = typeElement.getKind().equals(ElementKind.ENUM);
      // For example, an interface or a @managed type counts as managed, and a class or a @data
      // type counts as data. An enum matches neither by kind alone.
      boolean isManaged = Tools.isType(typeElement, managed.class)
            || typeElement.getKind().equals(ElementKind.INTERFACE);
      boolean isData = Tools.isType(typeElement, data.class)
            || typeElement.getKind().equals(ElementKind.CLASS);

      // This catches conflicts such as an interface tagged @data or a class tagged @managed.
      if (isManaged && isData) {
         throw new Tools.SyntaxException("Type declaration " + typeElement.toString()
               + " is both @managed/interface and @data/class/enum"
               + Tools.getDeclarationInfo(typeElement));
      }

      // Managed is tested before enum, and enum before data. An enum tagged @data therefore still
      // becomes an Enum, while an enum tagged @managed becomes a ManagedObject.
      if (isManaged) {
         return new ManagedObject(rawObject, rawVersion);
      } else if (isEnum) {
         return new emitters.model.Enum(rawObject, rawVersion);
      } else if (isData) {
         return new DataObject(rawObject, rawVersion);
      } else {
         // Reached only when the element is not an interface, class or enum and carries neither
         // tag.
         throw new Tools.SyntaxException("Type declaration " + typeElement.toString()
               + " is neither @managed/interface nor @data/class/enum"
               + Tools.getDeclarationInfo(typeElement));
      }
   }

   /**
    * Preprocess VMODL and fill various registries.
    */
   private void fillObjectRegistry() {
      // First pass: each non-skipped root gets exactly one object, stored both by element and by
      // qualified name. Later passes can then resolve a type either way.
      for (TypeElement el : Platform.getRootElements()) {
         String fullName = el.getQualifiedName().toString();
         if (shouldSkip(el, fullName)) {
            continue;
         }
         VmodlObject vmodlObject = createObject(el);
         _objElementMap.put(el, vmodlObject);
         ObjectRegistry.registerObject(fullName, vmodlObject);
      }

      // Check for WsdlName Inconsistency
      ObjectRegistry.verifyWSDLNameConsistency();
   }

   /**
    * Get a VMODL object for a given VMODL type name.
    * The object gets looked up from the object registry.
    * If Not found, an exception is thrown.
    */
   private VmodlObject getObject(String vmodlTypeName, TypeElement typeDecl) {
      // Resolves by qualified name against the registry. typeDecl only feeds the error location,
      // and callers such as setupTaskType pass null for it.
      VmodlObject result = ObjectRegistry.getObject(vmodlTypeName);
      if (result != null) {
         return result;
      } else {
         throw new Tools.SyntaxException("Can't find declaration of class " + vmodlTypeName+ Tools.getDeclarationInfo(typeDecl));
      }
   }

   /**
    * Get the VMODL object for a given type declaration.
    * Non-VMODL java.* types map to a null object; other unknown types
    * cause an exception.
    */
   VmodlObject getObject(TypeElement el) {
      // Types outside the root set are resolved on first use. The result, null included, is
      // cached, so each element is resolved at most once.
      if (!_objElementMap.containsKey(el)) {
         String name = el.getQualifiedName().toString();
         final VmodlObject obj;
         // The element named Utils.ObjectClassName resolves to the object registered under
         // Utils.DynamicDataClassName. A data class that declares no superclass, and any reference
         // to that class, therefore maps to the dynamic data type.
         if (name.equals(Utils.ObjectClassName)) {
            obj = getObject(Utils.DynamicDataClassName, el);
         } else if (name.startsWith("java.")) {
            // create null object for non-vmodl objects (such as java.lang.String)
            obj = null;
         } else {
            throw new Tools.SyntaxException("Can't find declaration of class '"+ name + "'" + Tools.getDeclarationInfo(el));
         }
         // Caching null for java.* types lets later lookups return at once. Callers that need an
         // object must check for null.
         _objElementMap.put(el, obj);
      }
      return _objElementMap.get(el);
   }

   /**
    * Create a list of top level objects and setup container links.
    */
   private void createTopLevelListAndSetContainers() {
      // Second pass. It needs the first pass complete, because getObject throws for any
      // unregistered non-java.* element, and enclosing types are looked up through it.
      for (TypeElement el : Platform.getRootElements()) {
         String fullName = el.getQualifiedName().toString();
         if (shouldSkip(el, fullName)) {
            continue;
         }
         // Core types are neither added as top-level objects nor linked to a container.
         if (_coreTypes.contains(fullName)) {
            continue;
         }
         VmodlObject obj = getObject(el);
         Element containerDecl = el.getEnclosingElement();
         // A type enclosed by something other than a type, such as a package, is top level and is
         // kept only if its source passes shouldEmit. A nested type is instead linked to the
         // object of its enclosing type.
         if (containerDecl == null || !(containerDecl instanceof TypeElement)) {
            if (_options.shouldEmit(obj.getSource())) {
               _topLevelObjects.add(obj);
            }
         } else {
            VmodlObject containerObj = getObject((TypeElement)containerDecl);
            obj.setContainer(containerObj);
         }
      }
   }

   /**
    * Get a superclass for the given type class declaration.
    */
   private TypeElement getSuperclass(TypeElement el) {
      // When the superclass mirror has no element, as the compiler reports for interfaces and for
      // Object, this yields null; computeBaseClassRelationships handles that case.
      return asElement(el.getSuperclass());
   }

   /**
    * Use Platform functionality to get a typelement for a given type mirror.
    */
   private TypeElement asElement(TypeMirror mirror) {
      // The cast assumes the mirror denotes a type; callers pass superclass, interface and
      // thrown-type mirrors.
      return (TypeElement)Platform.getTypeUtils().asElement(mirror);
   }

   /**
    * Compute the "extends" relationships.
    */
   private void computeBaseClassRelationships() {
      // Third pass. It relies on every non-skipped root already mapping to an object, and it sets
      // base links only for data and managed objects; enums get none.
      for (TypeElement el : Platform.getRootElements()) {
         String name = el.getQualifiedName().toString();
         if (shouldSkip(el, name)) {
            continue;
         }
         VmodlObject obj = getObject(el);
         switch (obj.getKind()) {
            case DataObject:
               // Check base class
               TypeElement base = getSuperclass(el);
               final VmodlObject baseObj;
               // The base data object has no base. The dynamic types are attached straight to the
               // base data object whatever their Java superclass is. Every other data class uses
               // its Java superclass through getObject, so a class extending Object gets the
               // dynamic data type as its base.
               if (name.equals(Utils.DataObjectClassName)) {
                  baseObj = null;
               } else if (name.equals(Utils.DynamicDataClassName) ||
                     name.equals(Utils.DynamicPropertyClassName) || name.equals(Utils.DynamicArrayClassName)) {
                  baseObj = getObject(Utils.DataObjectClassName, el);
               } else if (base == null) {
                  throw new RuntimeException("Can't find base declaratio for <" + name + ">");
               } else {
                  baseObj = getObject(base);
               }
               obj.setBaseObject(baseObj);
               break;
            case ManagedObject:
               // Check base interface
               Collection<? extends TypeMirror> baseTypes = el.getInterfaces();
               // A managed interface may extend at most one interface. With none, it defaults to
               // the base managed object, except the base managed object itself, which is left
               // without a base.
               if (baseTypes.size() > 1) {
                  throw new RuntimeException("ManagedObject can't have multiple superinterfaces");
               } else if (baseTypes.size() == 1) {
                  TypeElement baseMO = asElement(baseTypes.iterator().next());
                  obj.setBaseObject(getObject(baseMO));
               } else {
                  // default to the base managed object
                  if (!name.equals(Utils.ManagedObjectClassName)) {
                     obj.setBaseObject(getObject(Utils.ManagedObjectClassName, el));
                  }
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Ensure that a vmodl object exists for every type declated in vmodl files.
    */
   private void verifyAllTypesHaveAnObject() {
      for (TypeElement el : Platform.getRootElements()) {
         String name = el.getQualifiedName().toString();
         if (shouldSkip(el, name)) {
            continue;
         }
         // The later passes call methods on these objects without null checks, so a root mapped to
         // null is rejected here.
         VmodlObject obj = getObject(el);
         if (obj == null) {
            throw new RuntimeException("Type " + name + " does not have an object");
         }
      }
   }

   /**
    * Setup the task type of the method declaration
    */
   private void setupTaskType() {
      // With no task type name configured nothing is stored, and any @task method later fails in
      // processManagedObject.
      if (Options.taskTypeName != null) {
         final VmodlObject taskTypeObj = getObject(Options.taskTypeName, null);
         final VmodlDecl.TypeId taskTypeId;
         // Only data or managed types can be a task return type. The resulting declaration is
         // stored statically on Method, which is why reset() clears it.
         switch (taskTypeObj.getKind()) {
            case DataObject:
               taskTypeId = VmodlDecl.TypeId.DATA;
               break;
            case ManagedObject:
               taskTypeId = VmodlDecl.TypeId.MANAGED;
               break;
            default:
               throw SyntaxException.at(taskTypeObj, "Task return type %s is not a data or managed type",
                     taskTypeObj.getQualifiedVmodlType());
         }
         final VmodlDecl taskDecl = new VmodlDecl(taskTypeId, taskTypeObj);
         Method.setTaskReturnType(taskDecl);
      }
   }

   /**
    * Create method list.
    */
   private void collectMethodsAndProperties(Map<String, ManagedObject> managedObjects, Map<String, DataObject> dataObjects,
                                            List<DataObject> doWithDynamicProps, boolean skipDynamic) {

      // Cache for speed
      final boolean filterCmdLine = _options.mustFilterCmdLineFiles();
      // Keys include elements cached lazily by getObject, not only roots, and come in hash order
      // rather than source order. Entries for java.* types map to null and are skipped just below.
      for (TypeElement el : _objElementMap.keySet()) {
         String  fullName = el.getQualifiedName().toString();
         if (shouldSkip(el, fullName)) {
            continue;
         }
         VmodlObject obj = getObject(el);
         if (obj == null) {
            continue;
         }
         // When output is restricted to command-line files, types from other source files get no
         // properties, methods or enum values.
         if (filterCmdLine) {
            String filePath = Platform.getSourcePos(obj).absoluteName;
            if (!_options.shouldEmitCmdLineFile(filePath)) {
               // Skip types from files that are not to be emitted
               continue;
            }
         }

         // skip top level type if it is past the target version
         if (!Versions.isTargetNewerThan(obj.getVersion())) {
            continue;
         }

         // An object passes the version check only when Versions.isTargetNewerThan accepts its
         // version. Each kind is then filled from its own element by the matching process method.
         switch (obj.getKind()) {
            case DataObject:
               DataObject dobj = (DataObject) obj;
               // With skipDynamic, a dynamic data object also has its dynamic property set up and
               // is queued. setupDynamicProperties binds it after all objects are processed, and
               // processEmitters removes it after emission.
               if (Tools.hasTag(el, dynamic.class)) {
                  dobj.setDynamic();
                  if (skipDynamic) {
                     dobj.setupDynamicProperty();
                     doWithDynamicProps.add(dobj);
                  }
               }
               processDataObject(dobj, el, skipDynamic);
               // Both maps are keyed by qualified VMODL type and later feed
               // Processor.validateLinkableFields and validateSubclassPrivileges.
               dataObjects.put(dobj.getQualifiedVmodlType(), dobj);
               break;
            case ManagedObject:
               ManagedObject mobj = (ManagedObject) obj;
               processManagedObject(mobj, el);
               managedObjects.put(mobj.getQualifiedVmodlType(), mobj);
               break;
            case Enum:
               // Enums get their values but, unlike data and managed objects, are not collected
               // into a map.
               final emitters.model.Enum eobj = (emitters.model.Enum)obj;
               processEnum(eobj, el);
               break;
            default:
               break;
         }
      }
   }

   /**
    * Process enum values.
    */
   private void processEnum(emitters.model.Enum eobj, TypeElement enumElement) {
      // One RawVersion is reused and reset for each constant rather than allocated per value.
      final RawVersion rawVersion = new RawVersion();
      for (Element el : enumElement.getEnclosedElements()) {
         if (!el.getKind().equals(ElementKind.ENUM_CONSTANT)) {
            continue;
         }

         // TODO: Should add code to test for the presence of annotations (e.g., @deprecated, @xxx)
         // similar to DataObject field handling

         if (Tools.hasTag(el, wsdlName.class)) {
            throw new Tools.SyntaxException("Enum value " + eobj.getClassName() + "." + el.getSimpleName() +
                  " has @wsdlName annotation" + Tools.getDeclarationInfo(el));
         }

         String docComment = Platform.getElementUtils().getDocComment(el);
         // Each value's version is read with the enum as its context. It is stored with the value
         // name and the doc comment, which the element utilities return as null when there is
         // none.
         rawVersion.reset(el, enumElement);
         eobj.addValue(el.getSimpleName().toString(), docComment, rawVersion.getVersion());
      }
   }

   boolean enforceReadonlyCorrectness() {
      // @readonly on data fields is rejected unless an unspecified-version entry is registered
      // under the key "converter".
      return ! Versions._onUnspecifiedVersion.containsKey("converter");
   }

   // Maps a type mirror to a VmodlDecl; the Element argument is used only to locate errors. Kinds
   // without an override fall to the SimpleTypeVisitor7 default of null, which callers report as
   // an unparsable declaration.
   class VmodlTypeVisitor extends SimpleTypeVisitor7<VmodlDecl, Element> {
      @Override
      public VmodlDecl visitArray(ArrayType t, Element p) {
         // The element type is visited first and then marked as an array. For example, long[]
         // yields a LONG declaration with the array flag set.
         VmodlDecl decl = t.getComponentType().accept(this, p);
         decl.setArray();
         return decl;
      }

      @Override
      public VmodlDecl visitNoType(NoType t, Element p) {
         // NoType is what a void return type visits, giving a VOID declaration.
         return new VmodlDecl(TypeId.VOID);
      }
      @Override
      public VmodlDecl visitPrimitive(PrimitiveType t, Element p) {
         // Only the seven listed primitives have VMODL types; char or any other primitive kind is
         // rejected.
         VmodlDecl decl = null;
         switch (t.getKind()) {
            case BOOLEAN:
               decl = new VmodlDecl(TypeId.BOOLEAN);
               break;
            case BYTE:
               decl = new VmodlDecl(TypeId.BYTE);
               break;
            case SHORT:
               decl = new VmodlDecl(TypeId.SHORT);
               break;
            case INT:
               decl = new VmodlDecl(TypeId.INT);
               break;
            case LONG:
               decl = new VmodlDecl(TypeId.LONG);
               break;
            case FLOAT:
               decl = new VmodlDecl(TypeId.FLOAT);
               break;
            case DOUBLE:
               decl = new VmodlDecl(TypeId.DOUBLE);
               break;
            default:
               throw new Tools.SyntaxException("Unknown primitive type: " + t);
         }
         return decl;
      }

      @Override
      public VmodlDecl visitDeclared(DeclaredType t, Element p) {
         TypeElement typeElement = asElement(t);
         String fullName = typeElement.getQualifiedName().toString();
         // Core type names take precedence over the registry. Otherwise the type must already be
         // registered, so this visitor depends on fillObjectRegistry having run.
         VmodlDecl decl = VmodlDecl.getCoreType(fullName);
         if (decl == null) {
            VmodlObject obj = ObjectRegistry.getObject(fullName);
            if (obj == null) {
               throw new Tools.SyntaxException("Can't find declaration of class '" + fullName + "'"
                     + Tools.getDeclarationInfo(p));
            }
            // An enum tagged @constants cannot be used as a field, parameter or return type.
            if ((obj.getKind() == VmodlObject.Kind.Enum) &&
                   Tools.hasTag(typeElement, constants.class)) {
               throw SyntaxException.at(obj, "Cannot reference a @constants type");
            }

            switch (obj.getKind()) {
               case DataObject:
                  decl = new VmodlDecl(TypeId.DATA, obj);
                  break;
               case ManagedObject:
                  // A reference to the base managed object becomes a MANAGED declaration with no
                  // object. The version checks in the process methods then treat it as version 0,
                  // like core types and primitives.
                  if (obj.getQualifiedVmodlType().equals(Utils.ManagedObjectClassName)) {
                     obj = null;
                  }                  decl = new VmodlDecl(TypeId.MANAGED, obj);
                  break;
               case Enum:
                  decl = new VmodlDecl(TypeId.ENUM, obj);
                  break;
               // Any other kind leaves decl null, which callers report as an unparsable
               // declaration.
               default:
                  break;
            }
         }

         return decl;
      }
   }
   
   boolean shouldSkip(Element declaration, boolean skipDynamic) {
      // Tag-based skipping is consulted only when skipDynamic is requested; otherwise no field is
      // skipped.
      return skipDynamic ? Tools.shouldSkip(declaration) : false;
   }

   private void processDataObject(DataObject dobj, TypeElement typeElement, boolean skipDynamic) {
      final RawVersion rawVersion = new RawVersion();
      
      // Only fields become data properties; methods and nested types inside a data class are
      // ignored here.
      for (Element child : typeElement.getEnclosedElements()) {
         if (!child.getKind().equals(ElementKind.FIELD)) {
            continue;
         }
         
         final VariableElement field = (VariableElement)child;

         if (Tools.hasTag(field, readonly.class) && enforceReadonlyCorrectness()) {
            throw new Tools.SyntaxException("Data property " + dobj.getClassName() + "." + child + 
                  " is improperly tagged as @readonly. This tag can be used only to denote managed " +
                  "properties." + Tools.getDeclarationInfo(field));
         }

         final privilege priv = field.getAnnotation(privilege.class);
         final String privId  = priv != null ? priv.value() : null;

         final VmodlDecl vmodlDecl;
         try {
            // Errors from the visitor are rethrown with the owning class and field name attached.
            vmodlDecl = field.asType().accept(new VmodlTypeVisitor(), field);
         } catch (Tools.SyntaxException ex) {
            throw new Tools.SyntaxException("Parsing field " + dobj.getClassName() + "." + field
                  + " caught: " + ex.toString() + Tools.getDeclarationInfo(field));
         }
         if (vmodlDecl == null) {
            throw new Tools.SyntaxException("Can't parse field declaration " + field
                  + Tools.getDeclarationInfo(field));
         }
         if (Tools.hasTag(field, wsdlName.class)) {
            throw new Tools.SyntaxException("Field " + dobj.getClassName() + "." + field +
                  " has @wsdlName annotation" + Tools.getDeclarationInfo(field));
         }
         if (Tools.hasTag(field, link.class)) {
            vmodlDecl.setLink();
         }
         if (Tools.hasTag(field, linkable.class)) {
            vmodlDecl.setLinkable();
         }
         // Flags such as optional are applied before the version checks, because needsValidation
         // reads isOptional from this declaration.
         Tools.setFieldFlags(field, vmodlDecl);

         rawVersion.reset(field, typeElement);
         Version fieldVersion = rawVersion.getVersion();
         // Without an annotation the field takes its object's version. For example, a field with
         // no version on an object at version V gets V, and it then passes the ancestor check
         // below trivially.
         if (fieldVersion == null) {
            fieldVersion = dobj.getVersion();
         } else if (!fieldVersion.isAncestor(dobj.getVersion())) {
            throw new Tools.SyntaxException("Version of field " + dobj.getClassName() + "." + field
                  + " (" + fieldVersion.getVmodlName() + ") is not a child of " + dobj.getClassName()
                  + " version (" + dobj.getVersion().getVmodlName() + ")"
                  + Tools.getDeclarationInfo(field));
         }

         // Check if the field type is compatible with the field
         Version typeVersion = null;
         // A type with no model object, such as a core type, a primitive or the base managed
         // object, counts as version 0.
         if (vmodlDecl.getObject() != null) {
            typeVersion = vmodlDecl.getObject().getVersion();
         } else {
            typeVersion = Versions._vmodlVersion0;
         }

         if (!fieldVersion.isAncestor(typeVersion)) {
            throw new Tools.SyntaxException("Version of field " + dobj.getClassName() + "." + field
                  + " (" + fieldVersion.getVmodlName() + ") is not a child of the type "
                  + vmodlDecl.getObject().getClassName()
                  + " version (" + typeVersion.getVmodlName() + ")"
                  + Tools.getDeclarationInfo(field));
         }

         // Applies only to a required field in a version kind other than DISABLED or LTS. Such an
         // array is always rejected. A scalar is rejected only when its version differs from the
         // object's, that is, when a required field is added after the object itself.
         if (needsValidation(vmodlDecl, fieldVersion)) {
            if (vmodlDecl.isArray()) {
               throw new Tools.SyntaxException("The array \"" + field + "\" in " + dobj.getClassName()
                     + " must be declared as @optional");
            } else {
               if (fieldVersion != dobj.getVersion()) {
                  throw new Tools.SyntaxException("The field \"" + field + "\" in " + dobj.getClassName()
                        + " must be declared as @optional");
               }
            }
         }

         final String name = field.getSimpleName().toString();
         final String comment = Platform.getElementUtils().getDocComment(field);
         // getNextPropIndex runs only inside this branch, so fields past the target version use up
         // no property index.
         if (Versions.isTargetNewerThan(fieldVersion)) {
            DataProperty property = new DataProperty(dobj, name, Tools.vmodlName(field), vmodlDecl,
                  false, privId, fieldVersion, comment, dobj.getNextPropIndex());
            // Skipped fields still become properties, but they are kept apart through
            // addSkippedProperty.
            if (shouldSkip(field, skipDynamic)) {
               dobj.addSkippedProperty(property);
            } else {
               dobj.addProperty(property);
            }
         }
      }
   }

   private void processManagedObject(ManagedObject mobj, TypeElement typeElement) {
      final RawVersion rawVersion = new RawVersion();
      // Each method is either a property getter tagged @readonly or an operation; other members
      // are ignored.
      for (Element child : typeElement.getEnclosedElements()) {
         if (!child.getKind().equals(ElementKind.METHOD)) {
            continue;
         }

         final ExecutableElement methodDecl = (ExecutableElement)child;
         final String name = methodDecl.getSimpleName().toString();

         final VmodlTypeVisitor tv = new VmodlTypeVisitor();
         // The same visitor instance is reused for parameters below, which is fine because it has
         // no fields.
         final VmodlDecl returnDecl = methodDecl.getReturnType().accept(tv, methodDecl);
         if (returnDecl == null) {
            throw new Tools.SyntaxException("Can't parse property method declaration " + methodDecl
                  + Tools.getDeclarationInfo(methodDecl));
         }

         final VmodlObject returnObj = returnDecl.getObject();
         // Flags must be set before needsValidation checks the return declaration further down.
         Tools.setFieldFlags(methodDecl, returnDecl);

         String comment = Platform.getElementUtils().getDocComment(methodDecl);

         privilege priv = methodDecl.getAnnotation(privilege.class);
         String privId  = priv != null ? priv.value() : null;

         // Handle dynamic privileges
         final boolean isDynamicPrivs;
         // A privilege of "dynamic", in any letter case, becomes a flag and leaves no privilege
         // id.
         if (privId != null && privId.equalsIgnoreCase("dynamic")) {
            isDynamicPrivs = true;
            privId = null;
         } else {
            isDynamicPrivs = false;
         }

         // Handle subclass privileges
         final subprivileges subPrivArray = methodDecl.getAnnotation(subprivileges.class);
         Map<String, String> subclassPrivs = null;
         // Each entry maps a class name to a privilege id. An empty array, a repeated class name
         // or an unresolvable class is an error. Only entries whose class version passes
         // isTargetNewerThan are kept, so the map can end up empty.
         if (subPrivArray != null) {
            subprivilege[] subPrivs = subPrivArray.value();
            if (subPrivs.length == 0) {
               throw new Tools.SyntaxException("Method " + mobj.getClassName() + "." + methodDecl
                     + ": @subprivileges array must have at least one element"
                     + Tools.getDeclarationInfo(methodDecl));
            }
            subclassPrivs = new HashMap<String, String>();
            for (int i = 0; i < subPrivs.length; ++i) {
               String className = subPrivs[i].className();
               String subPrivId = subPrivs[i].privilegeId();
               if (subclassPrivs.containsKey(className)) {
                  throw new Tools.SyntaxException("Method " + mobj.getClassName() + "." + methodDecl
                        + ": @subprivileges: duplicate subclass"
                        + Tools.getDeclarationInfo(methodDecl));
               }
               TypeElement td = Platform.getElementUtils().getTypeElement(className);
               if (td == null) {
                  throw new Tools.SyntaxException("Method " + mobj.getClassName() + "." + methodDecl
                        + ": unknown className " + className + " in subprivilege"
                        + Tools.getDeclarationInfo(methodDecl));
               }
               if (Versions.isTargetNewerThan(getObject(td).getVersion())) {
                  subclassPrivs.put(className, subPrivId);
               }
            }
         }

         // Method version
         rawVersion.reset(methodDecl, (TypeElement)methodDecl.getEnclosingElement());
         Version methodVersion = rawVersion.getVersion();
         if (methodVersion == null) {
            methodVersion = mobj.getVersion();
         } else if (!methodVersion.isAncestor(mobj.getVersion())) {
            throw new Tools.SyntaxException("Version of method " + mobj.getClassName() + "." + methodDecl
                  + " (" + methodVersion.getVmodlName() + ") is not a child of " + mobj.getClassName()
                  + " (" + mobj.getVersion().getVmodlName() + ")"
                  + Tools.getDeclarationInfo(methodDecl));
         }

         // Check if the method return type is compatible with the method version
         wsdlName wsdlName = methodDecl.getAnnotation(wsdlName.class);

         Version returnVersion = null;
         // A return with no object, such as void, a primitive, a core type or the base managed
         // object, counts as version 0.
         if (returnObj == null) {
            returnVersion = Versions._vmodlVersion0;
         } else {
            returnVersion = returnObj.getVersion();
         }

         if (!methodVersion.isAncestor(returnVersion)) {
            throw new Tools.SyntaxException("Version of method " + mobj.getClassName() + "." + methodDecl
                  + " (" + methodVersion.getVmodlName() + ") not a child of the return type "
                  + returnObj.getClassName() + " (" + returnVersion.getVmodlName() + ")"
                  + Tools.getDeclarationInfo(methodDecl));
         }

         // Only required array returns are rejected; a required scalar return is not checked here.
         if (needsValidation(returnDecl, methodVersion) && returnDecl.isArray()) {
            throw new Tools.SyntaxException("The array returned from method " + mobj.getClassName() + "."
                  + methodDecl + " must be declared as @optional");
         }

         // A method should not be marked as a link
         if (Tools.hasTag(methodDecl, link.class)) {
            throw new Tools.SyntaxException("Managed object method " 
                  + mobj.getClassName() + "." + methodDecl + " cannot be a link"
                  + Tools.getDeclarationInfo(methodDecl));
         }

         // or a linkable field
         if (Tools.hasTag(methodDecl, linkable.class)) {
            throw new Tools.SyntaxException("Managed object method " 
                  + mobj.getClassName() + "." + methodDecl + " cannot be linkable"
                  + Tools.getDeclarationInfo(methodDecl));
         }

         // Property getters take no arguments and allow neither subprivileges nor @wsdlName.
         if (Tools.hasTag(methodDecl, readonly.class)) {
            if (!methodDecl.getParameters().isEmpty()) {
               throw new Tools.SyntaxException("Property method " + mobj.getClassName() + "." + methodDecl
                  + " cannot take any arguments" + Tools.getDeclarationInfo(methodDecl));
            }

            if (subclassPrivs != null) {
               throw new Tools.SyntaxException("Property method " + mobj.getClassName() + "." + methodDecl
                     + ": @subprivileges/@contextDependentPrivs only valid for managed methods"
                     + Tools.getDeclarationInfo(methodDecl));
            }
            if (Tools.hasTag(methodDecl, wsdlName.class)) {
               throw new Tools.SyntaxException("Property method " + mobj.getClassName() + "." + methodDecl
                     + ": @wsdlName only valid for managed methods"
                     + Tools.getDeclarationInfo(methodDecl));
            }

            // A method that is marked as a property. Adds it and be done.
            if (Versions.isTargetNewerThan(methodVersion)) {
               // Since @wsdlName was rejected above, getMethodName receives null for it here along
               // with the Java method name.
               String wireName = MethodsRegistrar.getMethodName(wsdlName, name);
               ManagedProperty property = new ManagedProperty(mobj, name, wireName, returnDecl,
                     privId, methodVersion, comment);
               // Set internalBefore before adding the property to the object.
               Version internalBeforeVersion = Tools.getInternalBefore(methodDecl);
               property.setInternalBefore(internalBeforeVersion);
               mobj.addProperty(property);
            }
            // Properties leave the loop here. They are not registered with the MethodsRegistrar
            // and get no parameters, faults or method flags.
            continue;
         }

         // Registration happens before the target-version check at the end of the loop. Every
         // operation therefore takes part in wire naming even when it is not added to the object.
         Method method = new Method(mobj, name, returnDecl, privId, methodVersion, comment);

         // Register it now. Later processing steps will setup wire names.
         _methodsRegistrar.register(name, wsdlName, method);

         method.setSubclassPrivileges(subclassPrivs);
         method.setIsDynamicPrivs(isDynamicPrivs);
         method.setSSOToken(methodDecl.getAnnotation(ssoToken.class));
         // Reading a Class-array annotation member during annotation processing throws
         // MirroredTypesException. Catching it is how the referenced types are obtained, and each
         // is added to the method by qualified name.
         if (methodDecl.getAnnotation(event.class) != null) {
            final event ev = methodDecl.getAnnotation(event.class);
            try {
               ev.value();
            } catch (MirroredTypesException mte) {
               for (TypeMirror mirror : mte.getTypeMirrors()) {
                  TypeElement el = (TypeElement)Platform.getTypeUtils().asElement(mirror);
                  method.addEvent(el.getQualifiedName().toString());
               }
            }
         }

         // Process parameters
         for (VariableElement paramDecl : methodDecl.getParameters()) {
            // Parameters reuse the stateless visitor and are checked much like fields, with their
            // own version rules.
            VmodlDecl paramVmodlDecl = paramDecl.asType().accept(tv, paramDecl);
            if (paramVmodlDecl == null) {
               throw new Tools.SyntaxException("Can't parse method declaration " + methodDecl
                     + Tools.getDeclarationInfo(methodDecl));
            }
            if (Tools.hasTag(paramDecl, wsdlName.class)) {
               throw new Tools.SyntaxException("Method " + mobj.getClassName() + "." + methodDecl +
                     " has wsdlName annotation for a parameter " + paramDecl
                     + Tools.getDeclarationInfo(paramDecl));
            }

            Tools.setFieldFlags(paramDecl, paramVmodlDecl);

            priv = paramDecl.getAnnotation(privilege.class);
            privId  = priv != null ? priv.value() : null;

            // Disallow "dynamic" on any parameter
            if (privId != null && privId.equalsIgnoreCase("dynamic")) {
               throw new Tools.SyntaxException("Property method " + mobj.getClassName() + "." + methodDecl
                  + ": @privilege(\"dynamic\") is only valid on methods" + Tools.getDeclarationInfo(methodDecl));
            }

            final String paramName = paramDecl.getSimpleName().toString();

            final Version paramVersion;
            Version paramTypeVersion = null;
            // As with returns, a parameter type with no model object counts as version 0.
            if (paramVmodlDecl.getObject() == null) {
               paramTypeVersion = Versions._vmodlVersion0;
            } else {
               paramTypeVersion = paramVmodlDecl.getObject().getVersion();
            }

            rawVersion.reset(paramDecl, typeElement);
            Version paramAnnotVersion = rawVersion.getVersion();
            // With no annotation, the parameter inherits the method version, and that version must
            // accept the parameter type's version.
            if (paramAnnotVersion == null) {
               // Case #1: no version on the parameter
               if (!methodVersion.isAncestor(paramTypeVersion)) {
                  throw new Tools.SyntaxException("Version of method " + mobj.getClassName() + "."
                        + methodDecl + " (" + methodVersion.getVmodlName()
                        + ") is not a child of the parameter's type "
                        + paramVmodlDecl.getObject().getClassName()
                        + " version (" + paramTypeVersion.getVmodlName() + ")"
                        + Tools.getDeclarationInfo(methodDecl));
               }
               paramVersion = methodVersion;
            } else {
               // Case #2: Optional parameter with version annotation
               if (!paramVmodlDecl.isOptional()) {
                  throw new Tools.SyntaxException("Method " + mobj.getClassName() + "." + methodDecl +
                        " has version annotation for a non-optional parameter " + paramDecl
                        + Tools.getDeclarationInfo(paramDecl));
               }
               paramVersion = paramAnnotVersion;
               // Check (1): must be >= the parameter type's version
               if (!paramVersion.isAncestor(paramTypeVersion)) {
                  throw new Tools.SyntaxException("Version of method parameter " + mobj.getClassName() + "."
                        + methodDecl + ":" + paramDecl + " (" + paramVersion.getVmodlName()
                        + ") is not a child of the parameter's type "
                        + paramVmodlDecl.getObject().getClassName()
                        + " version (" + paramTypeVersion.getVmodlName() + ")"
                        + Tools.getDeclarationInfo(paramDecl));
               }
               // Check (2): must be >= the method's version
               if (!paramVersion.isAncestor(methodVersion)) {
                  throw new Tools.SyntaxException("Version of method parameter " + mobj.getClassName() + "."
                        + methodDecl + ":" + paramDecl + " (" + paramVersion.getVmodlName()
                        + ") is not a child of the methods's version (" + methodVersion.getVmodlName()
                        + ")" + Tools.getDeclarationInfo(paramDecl));
               }
            }

            // check the array parameter is optional
            if (needsValidation(paramVmodlDecl, paramVersion) && paramVmodlDecl.isArray()) {
               throw new Tools.SyntaxException("The array parameter \"" + paramName + "\" in "
                     + mobj.getClassName() + "." + methodDecl + " must be declared as @optional");
            }

            // The final step
            if (Versions.isTargetNewerThan(paramVersion)) {
               Parameter param = new Parameter(paramName, paramVmodlDecl, privId,
                     paramVersion, comment);
               method.addParameter(param);
            }
         }

         //
         // Process faults
         //
         for (TypeMirror refType : methodDecl.getThrownTypes()) {
            // Only declared thrown types are treated as faults; other kinds, such as type
            // variables, are ignored. Each fault must resolve to an object whose version the
            // method version accepts, and it is cast to DataObject.
            if (refType.getKind().equals(TypeKind.DECLARED)) {
               TypeElement faultDecl = asElement(refType);
               if (faultDecl == null) {
                  // Should not happen since it is an error in java code.
                  throw new Tools.SyntaxException("Method " + mobj.getClassName() +"."
                        + methodDecl + " (" + methodVersion.getVmodlName()
                        + ") throw unknown fault type: " + refType
                        + Tools.getDeclarationInfo(methodDecl));
               }

               final VmodlObject faultObj = getObject(faultDecl);
               if (!methodVersion.isAncestor(faultObj.getVersion())) {
                  throw new Tools.SyntaxException("Version of method " + mobj.getClassName() + "."
                        + methodDecl + " (" + methodVersion.getVmodlName()
                        + ") is not a child of the fault type " + faultObj.getClassName()
                        + " version (" + faultObj.getVersion().getVmodlName() + ")"
                        + Tools.getDeclarationInfo(methodDecl));
               }
               method.addFault((DataObject)faultObj);
            }
         }

         // Is it a task
         if (Tools.hasTag(methodDecl, task.class)) {
            // A @task method requires a configured task type; setupTaskType has already stored the
            // matching return declaration on Method.
            if (Options.taskTypeName == null) {
               throw new Tools.SyntaxException(
                     "Method " + method.getQualifiedName() + " is @task, but no task type is defined"
                     + Tools.getDeclarationInfo(methodDecl));
            }
            method.setTask();
         }

         // Is method internal?
         final boolean isExplicitlyInternal = Tools.hasTag(methodDecl, internal.class);
         method.setExplicitlyInternal(isExplicitlyInternal);

         // A method is internal if it is tagged itself or if its owning object is internal, while
         // the explicit flag records only the tag.
         if (isExplicitlyInternal || mobj.isInternal()) {
            method.setInternal();
         }

         if (Tools.hasTag(methodDecl, java.lang.Deprecated.class)) {
            method.setDeprecated();
         }

         if (Tools.hasTag(methodDecl, multibody.class)) {
            method.setMultibody();
         }

         if (Tools.hasTag(methodDecl, undocumented.class)) {
            method.setUndocumented();
         }

         // Add the method to the object if its version is >= target version
         if (Versions.isTargetNewerThan(methodVersion)) {
            mobj.addMethod(method);
         }

         // Sets internal before value from an annotation value.
         Version internalBeforeVersion = Tools.getInternalBefore(methodDecl);
         method.setInternalBefore(internalBeforeVersion);
      }
   }

   /**
    * Returns true if a non-optional declaration must be validated for the given version.
    */
   private boolean needsValidation(VmodlDecl vmodlDecl, Version fieldVersion) {
      // DISABLED and LTS versions never require validation. Otherwise a declaration needs
      // validation exactly when it is not optional; for example, a required array in any other
      // version kind returns true.
      switch (fieldVersion.getKind()) {
         case DISABLED:
         case LTS:
            return false;
         default:
            return !vmodlDecl.isOptional();
      }
   }

   /**
    * Setup dynamic property which is set for every dynamic DO.
    */
   private void setupDynamicProperties(List<DataObject> doWithDynamicProps) {
      // Finds the property named dynamicProperty among the dynamic data object's digested
      // properties. If none matches, null is passed to each queued object.
      VmodlObject dynamicData = getObject(Utils.DynamicDataClassName, null);
      Property dynamicProperty = null;
      for (Property property : dynamicData._propertyListDigest) {
         if (property.getName().equals("dynamicProperty")) {
            dynamicProperty = property;
            break;
         }
      }

      // Runs only after all data objects have been processed, so each queued dynamic data object
      // is bound to the same property.
      for (DataObject dataObject : doWithDynamicProps) {
         dataObject.updateDynamicProperty(dynamicProperty);
      }
   }

   /**
    * Compute version override baseclasses
    */
   private void computeVersionOverrideBaseclass() {
      // Iterates the same element map as collectMethodsAndProperties, so java.* entries appear
      // here too.
      for (TypeElement typeDecl : _objElementMap.keySet()) {
         String fullName = typeDecl.getQualifiedName().toString();
         if (shouldSkip(typeDecl, fullName)) {
            continue;
         }

         VmodlObject obj = getObject(typeDecl);
         versionedSupertypes versionedSupertypesArray = typeDecl.getAnnotation(versionedSupertypes.class);
         if (versionedSupertypesArray != null) {
            // Versioned supertype defined
            versionedSupertype[] baseVersions = versionedSupertypesArray.value();
            if (baseVersions.length == 0) {
               throw new Tools.SyntaxException("Class " + obj.getClassName() +
                     ": @versionedSupertypes array must have at least one element"
                     + Tools.getDeclarationInfo(typeDecl));
            }

            // Maps each version to a base class name across all entries. A null version from
            // updateExtendVersion is reported as a non-unique array.
            Map<Version, String> extendMap = new HashMap<Version, String>();
            for (versionedSupertype vst : baseVersions) {
               RawVersionedSupertype rvst = new RawVersionedSupertype(typeDecl, vst);
               Version version = rvst.updateExtendVersion(extendMap);
               if (version == null) {
                  throw new Tools.SyntaxException("Class " + obj.getClassName() +
                        ": @versionedSupertypes array is not unique"
                        + Tools.getDeclarationInfo(typeDecl));

               }

               String baseClass = extendMap.get(version);
               // Each versioned base must be a registered type. A false return from
               // addVersionedBaseObject is reported as a base providing no methods or properties,
               // which is why this pass runs after methods and properties are collected.
               VmodlObject baseObj = getObject(baseClass, typeDecl);
               if (baseObj == null) {
                  throw new Tools.SyntaxException("Class " + obj.getClassName()
                        + ": Unknown base class "
                        + baseClass + Tools.getDeclarationInfo(typeDecl));
               }
               if (!obj.addVersionedBaseObject(baseObj, version)) {
                  throw new Tools.SyntaxException("Versioned (" + version.getVmodlName()
                        + ") base class " + baseClass
                        + " does not provide any methods or properties"
                        + Tools.getDeclarationInfo(typeDecl));
               }
            }
         }
      } 
   }

   /**
    * Sorts all nested objects.
    */
   private void sortNestedObjects(Iterable<VmodlObject> objs, ObjectSourceOrderComparator cmp) {
      // Replaces each object's nested list with a sorted copy and recurses depth-first. It is
      // called on every registered object, so nested objects are sorted both as registry entries
      // and through recursion.
      for (VmodlObject obj : objs) {
         Collection<VmodlObject> nested = obj.getNestedList();
         List<VmodlObject> sorted = new ArrayList<VmodlObject>();
         sorted.addAll(nested);
         Collections.sort(sorted, cmp);
         obj.setNestedList(sorted);
         sortNestedObjects(sorted, cmp);
      }
   }

   /**
    * Remove all core types, or everything but types that will be actually emitted.
    */
   private void filterOutUnwantedTypes() {
      // Every core name is unregistered when skipCoreObjects is set, whether or not it was
      // registered.
      if (_options.skipCoreObjects) {
         // Filter out all core objects
         for (String typeName : _coreTypes) {
            ObjectRegistry.unregisterObject(typeName);
         }
      }

      // Top-level objects from files not being emitted are unregistered as well as removed from
      // the list. Later registry lookups and emitters then no longer see them.
      if (_options.mustFilterCmdLineFiles()) {
         // Remove anything from the global registry that will not emitted
         Collection<VmodlObject> topLevelObjects = new ArrayList<VmodlObject>();
         for (VmodlObject obj : _topLevelObjects) {
            String path = Platform.getSourcePos(obj).absoluteName;
            if (_options.shouldEmitCmdLineFile(path)) {
               topLevelObjects.add(obj);
            } else {
               ObjectRegistry.unregisterObject(obj.getQualifiedVmodlType());
            }
         }
         _topLevelObjects = topLevelObjects;
      }
   }

   @Override
   public void processEmitters(Iterable<EmitterFactory> factories, boolean skipDynamic) {
      // Services are initialized before any pass reads the registry.
      Services.init();

      fillObjectRegistry();
      // Container links need every root object registered first, since enclosing types are
      // resolved through getObject.
      createTopLevelListAndSetContainers();
      // Nested lists exist only after containers are set, so sorting must follow
      // createTopLevelListAndSetContainers.
      sortNestedObjects(ObjectRegistry.getAllObjects(), _objectSourceOrderComparator);
      computeBaseClassRelationships();
      verifyAllTypesHaveAnObject();
      // Versions are computed before the task type and member passes, which compare versions
      // throughout.
      Processor.computeVersions();
      setupTaskType();
      Map<String, ManagedObject> managedObjects = new HashMap<String, ManagedObject>();
      Map<String, DataObject> dataObjects = new HashMap<String, DataObject>();
      List<DataObject> doWithDynamicProps = new ArrayList<DataObject>();
      // The maps and dynamic list are filled here and read by the validation, dynamic-property and
      // cleanup steps below.
      collectMethodsAndProperties(managedObjects, dataObjects, doWithDynamicProps, skipDynamic);
      if (skipDynamic) {
         setupDynamicProperties(doWithDynamicProps);
      }
      // Wire names are assigned only after every operation of every object has been registered.
      _methodsRegistrar.setMethodsWireNames();
      computeVersionOverrideBaseclass();

      // Validation runs on the full maps before filtering, so core and non-emitted types are still
      // present.
      Processor.validateLinkableFields(dataObjects);
      Processor.validateSubclassPrivileges(managedObjects);

      // Remove core types or unwanted types
      filterOutUnwantedTypes();

      Versions.pruneUnusedFeatures();
      Versions.processSyntheticWireIds(_options.expectedVersionIds);

      // Keep only top level objects (and their nested objects) within the target version
      List<VmodlObject> visibleTopLevelObjects = new ArrayList<VmodlObject>();
      // Top-level objects past the target version are dropped, and those kept have their nested
      // lists pruned recursively.
      for (VmodlObject topLevelObject : _topLevelObjects) {
         if (Versions.isTargetNewerThan(topLevelObject.getVersion())) {
            filterNestedObjects(topLevelObject);
            visibleTopLevelObjects.add(topLevelObject);
         }
      }

      // Sort top level objects before emitting
      Collections.sort(visibleTopLevelObjects);
      final List<VmodlObject> sortedObjects = Utils.sortObjects(visibleTopLevelObjects);
      for (EmitterFactory factory : factories) {
         final VmodlEmitter  emitter = factory.newInstance();
         // Process each file
         emitter.emitObjects(sortedObjects);
      }

      // Undoes the dynamic property set up during collection, after all emitters have run.
      if (skipDynamic) {
         for (DataObject dataObject : doWithDynamicProps) {
            dataObject.removeDynamicProperty();
         }
      }
   }

   /**
    * Remove nested objects past the target version.
    */
   private void filterNestedObjects(VmodlObject obj) {
      // Builds a new list rather than removing in place, recursing into each nested object that is
      // kept.
      List<VmodlObject> nestedList = new ArrayList<VmodlObject>();
      for (VmodlObject nestedObject : obj.getNestedList()) {
         if (Versions.isTargetNewerThan(nestedObject.getVersion())) {
            filterNestedObjects(nestedObject);
            nestedList.add(nestedObject);
         }
      }
      obj.setNestedList(nestedList);
   }

   @Override
   public Set<String> getSupportedOptions() {
      // Returns a fresh set on each call. javac checks -A options against these names and warns
      // about unrecognized ones.
      return new HashSet<String>(Arrays.asList(_supportedOptions));
   }

   /**
    * The list of supported options
    */
   final String[] _supportedOptions = new String[] {
      // package structure
      "package.query", "package.vmodl", "task.return.type", "emit", "emit.dir",

      // Versions.
      "versions", "versions.vmodl", "ver.is.legacy", "ver.target", "ver.prefix.vmodl.infra",
      "ver.prefix.sca", "ver.prefix.hmsdrs", "ver.prefix.eam", "ver.prefix.sso", "ver.prefix.lookup", "ver.prefix.phonehome",
      "ver.prefix.integrity", "ver.prefix.dataservice", "ver.prefix.vasa", "ver.prefix.cis.license",
      "ver.prefix.cis.kv", "ver.prefix.cis.data.provider", "ver.prefix.dp", "ver.prefix.vim",
      "ver.prefix.vpx", "ver.prefix.vpxapi", "ver.prefix.csi", "ver.prefix.ehp", "ver.prefix.vsm", "ver.prefix.cis.cm",
      "ver.prefix.cis.metadata","ver.prefix.vorb","ver.prefix.imagefactory", "ver.prefix.license","ver.prefix.hostd",
      "ver.prefix.dodo", "ver.prefix.hoho", "ver.prefix.vim.vsandp", "ver.prefix.hgw","ver.prefix.hbr",
      "ver.prefix.imagebuilder", "ver.prefix.rbd","ver.prefix.vsan", "ver.prefix.b2btest", "ver.prefix.test",

      // CPP emitter options.
      "hpp.dir", "cpp.aggregate.hpp", "cpp.dir", "cpp.hpp.dir", "cpp.include",
      "cpp.emit.inline.api", "cpp.api", "cpp.emit.async.stub.methods",
      "cpp.always.emit.version.info", "two.operations.for.task.methods", "privhpp",

      // Python emitter
      "py", "oss.py", "reemit.filter", "reemit.folder",

      // Priv hpp XML emitter
      "privhpp.xml",

      // common Java emitter options
      "java.vmomi", "java.root.context", "java.mo.type", "java.do.type", "java.hide.moref",
      "java.hide.internal.declarations", "java.hide.internal.versions", "java.ctx.loader.type", "java.do.persistence",
      "java.backward.compat",
      // JAXWS wsdl options
      "wsdl.interface", "wsdl.name", "wsdl.outputDir", "wsdl.service", "wsdl.service.location",
      "wsdl.sharing", "wsdl.show.internal",

      // XML dynamic emitter options
      "xml", "xml.report", "xml.doc.templates", "xml.show.internal.decls", "xti"
   };
}

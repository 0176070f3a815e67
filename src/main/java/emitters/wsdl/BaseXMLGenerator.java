/*
 * Shared base for XML and WSDL emitters. It holds generation options, output helpers that track an
 * indentation level, and a pre-pass over all VMODL objects that finds which declarations occur as
 * arrays. collectSynthesizedArrayTypes walks _vmodlObjects and fills the sets that the need*
 * queries read, so those queries report nothing until it has run. schemaTypeReference turns a
 * declaration into a qualified schema type name. It uses the static primitive map filled by the
 * subclass's fillPrimitiveTypeMap and the abstract prefix and schema-id methods.
 */
package emitters.wsdl;

import emitters.Services;
import emitters.Versions;
import emitters.VmodlEmitter;
import emitters.model.Entity;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.Parameter;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlDecl;
import emitters.model.VmodlDecl.TypeId;
import emitters.model.VmodlObject;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class BaseXMLGenerator extends VmodlEmitter
{

   // Generation options
   static class OptionException extends RuntimeException {
      /**
       * Name of the generation option the error concerns.
       */
      private String _option;
      public OptionException(String option) {
         _option = option;
      }
      public String getOption() {
         return _option;
      }
   }
   /**
    * Marks a required generation option that was not given.
    */
   static class MissingRequiredOptionException extends OptionException {
      public MissingRequiredOptionException(String option) {
         super(option);
      }
   }
   /**
    * Carries both the option name and the value that was rejected.
    */
   public static class InvalidOptionValueException extends OptionException {
      private String _value;
      public InvalidOptionValueException(String option, String value) {
         super(option);
         _value = value;
      }
      public String getValue() {
         return _value;
      }
   }
   /**
    * Defaults: synthesize array types and add a this parameter and a runtime fault to operations;
    * all other options start off.
    */
   boolean _synthesizeArrayTypes = true;
   boolean _wrapArrayTypeParameters = false;
   boolean _importAutoPrepTypes = false;
   /**
    * When set, managed-object declarations map to a plain string type instead of
    * ManagedObjectReference (see schemaTypeReference).
    */
   boolean _mapManagedObjectsToXsdString = false;
   boolean _addThisParameterToOperations = true;
   boolean _addRuntimeFaultToOperations = true;
   boolean _singleFault = false;

   // Cached statistics
   boolean _needManagedObjectReferenceType;
   /**
    * Reset to false by each constructor; _needManagedObjectReferenceType is not reset there.
    */
   boolean _needStringArrayType;
   boolean _needAnyTypeArrayType;
   boolean _needDateTimeArrayType;
   boolean _needUriArrayType;
   boolean _needManagedObjectReferenceArrayType;
   boolean _needBinaryArrayType;


   public BaseXMLGenerator() throws InvalidOptionValueException
   {

      // _initialized is an instance field whose initializer sets it false, so this branch runs on
      // every construction and fillPrimitiveTypeMap is called each time.
      if (!_initialized) {
         _initialized = true;
         fillPrimitiveTypeMap();
      }

      // Initialize (or re-initialize) internal state...
      // Initialize all the variables that we compute while processing objects
      // to a known state first.
      _needStringArrayType = false;
      _needAnyTypeArrayType = false;
      _needDateTimeArrayType = false;
      _needUriArrayType = false;
      _needManagedObjectReferenceArrayType = false;
      _needBinaryArrayType = false;

   }

   abstract void fillPrimitiveTypeMap();

   /**
    * Each need* query reads sets filled by collectSynthesizedArrayTypes. For example, any
    * generated array-of-string declaration adds TypeId.STRING, so this returns true afterwards.
    */
   boolean needStringArray() {
      return _vmodlDeclPrimitivesNeedingArrayType.contains(TypeId.STRING);
   }
   boolean needAnyArray() {
      return _vmodlDeclPrimitivesNeedingArrayType.contains(TypeId.ANY);
   }
   boolean needDateTimeArray() {
      return _vmodlDeclPrimitivesNeedingArrayType.contains(TypeId.DATETIME);
   }
   boolean needURIArray() {
      return _vmodlDeclPrimitivesNeedingArrayType.contains(TypeId.URI);
   }
   boolean needBinaryArray() {
      return _vmodlDeclPrimitivesNeedingArrayType.contains(TypeId.BINARY);
   }
   boolean needMoRefArray() {
      return _needVmodlDeclMoArrayType;
   }
   boolean needArrayOf(VmodlObject vmodlObj) {
      return _vmodlDeclNeedingArrayType.contains(vmodlObj);
   }

   // Implementation..
   private boolean _initialized = false;

   /**
    * Static, so it is shared by all generator instances; schemaTypeReference checks it before the
    * managed, data and enum cases.
    */
   static Map<TypeId, String> _vmodlDeclTypeMap;

   boolean _needVmodlDeclMoArrayType = false;
   private Set<VmodlObject> _vmodlDeclNeedingArrayType = new HashSet<VmodlObject>();
   /**
    * TreeSet, so repeated type ids collapse and iteration is ordered.
    */
   Set<TypeId> _vmodlDeclPrimitivesNeedingArrayType = new TreeSet<TypeId>();

   /**
    * Sorts one declaration into a bucket; non-array declarations are ignored.
    */
   private void collectVmodlDecl(VmodlDecl vmodlDecl) {
      if (!vmodlDecl.isArray()) {
         return;
      }
      // Primitive arrays other than enum arrays, and arrays of ANY, are tracked by type id.
      // Managed arrays set a single flag. Everything else, enum arrays included, adds its
      // referenced object.
      if ((vmodlDecl.isPrimitive() && !vmodlDecl.getTypeId().equals(TypeId.ENUM))
          || vmodlDecl.getTypeId().equals(TypeId.ANY)) {
         _vmodlDeclPrimitivesNeedingArrayType.add(vmodlDecl.getTypeId());
         return;
      }
      if (vmodlDecl.isManaged()) {
         _needVmodlDeclMoArrayType = true;
         return;
      }
      _vmodlDeclNeedingArrayType.add(vmodlDecl.getObject());
   }

   // Returns whether this api should be directly generated or not
   private boolean relaxedShouldGenerateFor(Method api) {
      if (api.isExplicitlyInternal() && hideInternalDecls()) {
         return false;
      }
      if (api.isUndocumented() && hideUndocumentedDecls()) {
         return false;
      }
      // The method is kept when isTargetNewerThan holds for its version and its internal-before
      // version is absent, is the target version itself (compared by reference), or passes
      // isTargetNewerThan too.
      Version internalBefore = api.getInternalBefore();
      Version 	 targetVersion = Versions.getTargetVersion();
      return Versions.isTargetNewerThan(api.getVersion()) &&
         (internalBefore == null ||
          internalBefore == targetVersion ||
          Versions.isTargetNewerThan(internalBefore));
   }

   // Processes the given managed object and collects the names of types
   // for which we will need to synthesize array types.
   private void collectMoNeededArray(ManagedObject mobj){
      // Methods filtered out contribute nothing. For kept methods, the return declaration is
      // always collected, while parameters are filtered one by one.
      for (Method method : mobj.getMethodList()) {
         if (! relaxedShouldGenerateFor(method)) {
            continue;
         }
         collectVmodlDecl(method.getReturnDecl());
         for (Parameter param : method.getParameterList()) {
            if (shouldGenerateFor(param)) {
               collectVmodlDecl(param.getDecl());
            }
         }
      }
      collectPropertiesNeedingArray(mobj);
   }

   // Returns whether code is generated for the object referenced by def.
   private boolean shouldGenerateForDecl(VmodlDecl def){
      // Declarations with no object, such as primitives, always count as generated.
      if (def.getObject() != null && !shouldGenerateFor(def.getObject())) {
         return false;
      }
      return true;
   }

   // Processes the properties for the given data object and collects the
   // names of the types for which we will need to synthesize array types.
   private void collectPropertiesNeedingArray(VmodlObject dobj) {
      for (Property prop : dobj.getPropertyList()) {
         if (shouldGenerateFor(dobj, prop) && shouldGenerateForDecl(prop.getDecl())) {
            collectVmodlDecl(prop.getDecl());
         }
      }
   }

   // Processes the given objects and collects the names of the types
   // for which we will need to synthesize array types.
   private void collectSynthesizedArrayTypesImpl(
      Collection<VmodlObject> nestedObjList
      )
   {
      // Recurses into nested objects after handling each object itself, so arrays declared on
      // nested types are found too.
      for (VmodlObject dobj : nestedObjList) {
         switch (dobj.getKind()) {
         default:
            throw new RuntimeException("Internal error: VmodlObject is of "
                                       + "unknown kind");
         // Managed objects fall through to the enum break, so enums collect nothing.
         // Managed-object properties are handled inside collectMoNeededArray.
         case ManagedObject:
            collectMoNeededArray((ManagedObject)dobj);
            // Fall through
         case Enum:
            break;
         case DataObject:
            collectPropertiesNeedingArray(dobj);
            break;
         }
         if (dobj.getNestedList().size() != 0) {
            collectSynthesizedArrayTypesImpl(dobj.getNestedList());
         }
      }
   }

   // Collects the types for which array types need to be synthesized.
   void collectSynthesizedArrayTypes() {
      collectSynthesizedArrayTypesImpl(_vmodlObjects);
   }

   // Return a constant for namespace id
   //
   String schemaNamespaceId(VmodlObject dobj){
      String serviceNS = Services.schemaNamespaceId(dobj.getVersion());
      // The "internal" prefix is added only when internal declarations are shown.
      if (!hideInternalDecls()) {
         serviceNS = "internal" + serviceNS;
      }
      return serviceNS;
   }

   /**
    * Roots walked by collectSynthesizedArrayTypes; must be set before it is called.
    */
   protected Collection<VmodlObject> _vmodlObjects;
   protected String _outputDirPath;

   ////////////////////////////////////////
   // These methods implement VmodlObject.Emitter increase and decrease
   // indentation level.
   int _indentationLevel;

   @Override
   protected void indent() {
      ++_indentationLevel;
   }

   @Override
   protected void unindent() {
      // The level is decremented before the check, so an unbalanced unindent throws, while more
      // indents than unindents go unnoticed here.
      --_indentationLevel;
      if (_indentationLevel < 0) {
         throw new IllegalStateException("negative indentation level");
      }
   }

   void emitIndentation(PrintWriter out) {
      // Three spaces per indentation level.
      for (int i = 0; i < _indentationLevel; ++i) {
         out.print("   ");
      }
   }

   static void emitNewline(PrintWriter out) {
      // Always writes "\n", whatever the platform line separator is.
      out.print("\n");
   }

   static void emitString(PrintWriter out, String s) {
      out.print(s);
   }

   static void emitFormattedString(PrintWriter out, String format, Object... args) {
      out.printf(format, args);
   }

   void emitIndentedLine(PrintWriter out, String format, Object... args) {
      emitIndentation(out);
      out.printf(format, args);
      emitNewline(out);
   }

   ////////////////////////////////////////

   protected String schemaTypeReferenceDo(VmodlObject obj) {
      return schemaId(obj) + ':' + obj.getWsdlName();
   }

   // Returns the qualified schema type name used for a declaration of the
   // given object.  Links are always passed as strings.
   protected String schemaTypeReference(VmodlObject obj,
                                       VmodlDecl decl)
   {
      // Order matters: a linked object becomes a string before the primitive map is consulted.
      // schemaDefaultNS() is joined with no ':' added, unlike schemaArrayPrefix(). Other
      // primitives get their type id lowercased; a TypeId printing as INT yields schemaDefaultNS()
      // + "int".
      if (obj != null && decl.isLink()) {
         return schemaDefaultNS() + "string";
      } else if (_vmodlDeclTypeMap.containsKey(decl.getTypeId())) {
         return _vmodlDeclTypeMap.get(decl.getTypeId());
      } else if (decl.isManaged()) {
         String result;
         if (_mapManagedObjectsToXsdString) {
            result = schemaDefaultNS() + "string";
         } else {
            result = schemaArrayPrefix() + ":ManagedObjectReference";
         }
         return result;

      } else if (decl.isData() || decl.isEnum()) {
         return schemaTypeReferenceDo(obj);
      } else if (decl.isPrimitive()) {
         return schemaDefaultNS() + (decl.getTypeId().toString()).toLowerCase();
      } else {
         throw new RuntimeException("Unknown VmodlDecl and VmodlObject for "
                                    + decl.getTypeId() + " " +
                                    ((obj == null) ? "" : obj.getQualifiedVmodlType()));
      }
   }



   // Returns the name of the non-task method corresponding to its task specific name
   protected static String getNonTaskWsdlName(final String wsdlName) {
        // Cuts at the last "_Task" and drops everything after it, so "PowerOnVM_Task" gives
        // "PowerOnVM". Names without "_Task" come back unchanged.
        final int index = wsdlName.lastIndexOf("_Task");
        if (index < 0) return wsdlName;
        return wsdlName.substring(0, index);
   }
   abstract String schemaId(VmodlObject dobj);


   // Return array prefix
   //
   abstract String schemaArrayPrefix();


   // Return schema prefix
   //
   abstract String schemaDefaultNS();

   /**
    * Elements the comparator treats as equal collapse into one entry of the returned set.
    */
   static <T> SortedSet<T> sortedSet(Comparator<? super T> comparator, Collection<T> c) {
      TreeSet<T> result = new TreeSet<T>(comparator);
      result.addAll(c);
      return result;
   }

   static <T extends Entity> SortedSet<T> sortedLocatables(Collection<T> c, Comparator<Entity> comparator) {
      return sortedSet(comparator, c);
   }

   static<T extends VmodlObject> SortedSet<T> sortedVmodlObjects(Collection<T> c,
                                                               Comparator<VmodlObject> comparator) {
      return sortedSet(comparator, c);
   }

}

package emitters.bindings.cpp;

import emitters.Services;
import emitters.Utils;
import emitters.Versions;
import emitters.VmodlEmitter;
import emitters.model.Field;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

public abstract class CppEmitter extends VmodlEmitter {
   CppEmitter(Map<String, String> options) {
      super();

      _targetNs = Versions.getTargetVersion().getNamespace();

      _namespace = Versions.getVmodlNamespace();
      _capitalizedNamespace = getNamespace(_namespace);

      _apiName = options.get("api");
      if (_apiName == null) {
         throw new RuntimeException(
               "The 'api' parameter is mandatory for C++ emitters");
      }

      _apiDecl = _apiName + " ";
      _emitAsyncStubMethods = parseOptionalBoolean(options.get("emit.async.stub.methods"), true);
      _emitDiffMethod = parseOptionalBoolean(options.get("emit.diff.method"), true);

      final String includeList = options.get("include");
      if (includeList != null) {
         for (final String header : includeList.split(",")) {
            addHeader(header);
         }
      }
   }

   protected void setHeadersDir(final String dir) {
      _headersDir = dir + "/";

      if (!_apiName.equals("VMOMI_API")) {
         final StringBuilder sb = new StringBuilder(_headersDir + "Api/");
         for (final String s : _apiName.split("_")) {
            sb.append(Character.toUpperCase(s.charAt(0)));
            sb.append(s.substring(1).toLowerCase());
         }
         sb.append(".h");
         _apiHeaderFile = sb.toString();
      }
   }

   protected void addHeader(final String header) {
      _includeList.add(header);
   }

   protected String getModuleName(final String suffix) {
      final String filename = getFilename();
      final int end = filename.lastIndexOf(suffix);

      String name = "";
      int index;
      for (int begin = 0; begin < end; begin = index + 1) {
         index = filename.indexOf('/', begin);
         if (index < 0) {
            index = end;
         }
         name += capitalize(filename.substring(begin, index));
      }

      return name;
   }

   protected void beginCppFile(final String filename) {
      beginFile(filename);
      emitLine(
            "/******** AUTOMATICALLY GENERATED CODE - DO NOT EDIT ********/");
      emitLine();
      _currentNamespace = "";
   }

   protected void beginHeader(final String filename) {
      beginCppFile(filename);
      emitLine("#pragma once");
      emitLine();
   }

   protected void emitIncludes() {
      emitIncludes(_includeList);
   }

   protected void emitIncludes(final Iterable<String> list) {
      for (final String header : list) {
         emitInclude(header);
      }
   }

   protected void emitInclude(final String header) {
      emitLine("#include <", header, ">");
   }

   protected String getNamespace() {
      return _currentNamespace;
   }

   protected void setNamespace(final String namespace) {
      if (!_currentNamespace.equals(namespace)) {
         emitNamespaceFooter();
         _currentNamespace = namespace;
         emitNamespaceHeader();
      }
   }

   private void emitNamespaceHeader() {
      if (_currentNamespace.length() > 0) {
         emitLine();

         if (_currentNamespace.equals(kUnnamed)) {
            emitLine("namespace {");
         } else {
            for (final String ns : _currentNamespace.split("[.]")) {
               emitLine("namespace " + ns + " {");
            }
         }

         emitLine();
      }
   }

   private void emitNamespaceFooter() {
      if (_currentNamespace.length() > 0) {
         emitLine();

         if (_currentNamespace.equals(kUnnamed)) {
            emitLine("} // namespace");
         } else {
            final List<String> nsList = new ArrayList<String>();
            for (final String ns : _currentNamespace.split("[.]")) {
               nsList.add(0, ns);
            }

            for (final String ns : nsList) {
               emitLine("} // namespace " + ns);
            }
         }

         emitLine();
      }
   }

   protected TreeSet<Version> getVersionSet(final String targetNs) {
      final TreeSet<Version> versionSet = new TreeSet<Version>(
            Versions._comparator);
      for (final Version version : Versions.getVersions()) {
         if (!version.getNamespace().equals(targetNs)) {
            continue;
         }

         if (Services.schemaNamespaceId(version) != null) {
            versionSet.add(version);
         }
      }

      return versionSet;
   }

   protected String formatMethodDecl(final Method method) {
      return formatMethod(method, null, false);
   }

   protected String formatAsyncMethodDecl(final Method method) {
      return formatMethod(method, null, true);
   }

   protected void emitMethodDecl(final String methodDecl,
         final String apiAuditMsg) {
      if (apiAuditMsg != null) {
         emitPartial("APIAUDIT(\"" + apiAuditMsg + "\", ");
         emitPartial(methodDecl);
         emitPartial(")");
      } else {
         emitPartial(methodDecl);
      }
   }

   protected void emitFunctionDecl(final String functionDecl,
         final String apiAuditMsg) {
      if (apiAuditMsg != null) {
         emitPartial("APIAUDITFUNCTION(\"" + apiAuditMsg + "\", ");
         emitPartial(functionDecl);
         emitPartial(")");
      } else {
         emitPartial(functionDecl);
      }
   }

   protected void emitMethodDef(final Method method, final String className) {
      emitPartial(formatMethod(method, className, false));
   }

   protected void emitMethodDef(final Method method, final String className,
         final boolean async) {
      emitPartial(formatMethod(method, className, async));
   }

   private String formatMethod(final Method method, final String className,
         final boolean async) {

      final List<String> paramNames = new ArrayList<String>();
      for (final Field param : method.getParameterList()) {
         final String paramName = param.getName();
         final String typeName = getInParamString(param.getDecl());
         paramNames.add(formatDecl(typeName, paramName));
      }

      String returnTypeName;
      if (async) {
         returnTypeName = "void";
         paramNames.add("const Vmomi::Stub::CompletionFunctor& func");
         paramNames.add("Vmacore::Ref<Vmacore::System::ScheduledItem>& si");
      } else {
         final VmodlDecl returnDecl = method.isTask() ? Method.taskReturnDecl() : method.getReturnDecl();

         if (returnDecl.isVoid()) {
            returnTypeName = "void";
         } else if (returnDecl.isPrimitive() && !returnDecl.isArray()) {
            returnTypeName = getMethodReturnString(returnDecl);
         } else {
            returnTypeName = "void";
            final String paramName = "result /* OUT */";
            final String typeName = getOutParamString(returnDecl);
            paramNames.add(formatDecl(typeName, paramName));
         }
      }

      final String methodName = capitalize(method.getName());

      final String result;
      if (className == null) {
         result = formatDecl(returnTypeName, methodName) + "("
               + join(paramNames, ", ") + ")";
      } else {
         result = returnTypeName + "\n" + className + "::" + methodName + "("
               + join(paramNames, ", ") + ")";
      }

      return result;
   }

   protected static String formatDecl(final String typeName,
         final String declName) {
      return typeName + (typeName.endsWith("*") ? "" : " ") + declName;
   }

   protected static String formatTemplate(final String templateName,
         final String typeName) {
      if (!typeName.endsWith(">") && !typeName.startsWith("::")) {
         return templateName + "<" + typeName + ">";
      }
      return templateName + "< " + typeName + " >";
   }

   protected static String formatPrefix(final VmodlDecl decl) {
      switch (decl.getTypeId()) {
         case BOOLEAN:
            return "Bool";
         case BYTE:
            return "Byte";
         case SHORT:
            return "Short";
         case INT:
            return "Int";
         case LONG:
            return "Long";
         case FLOAT:
            return "Float";
         case DOUBLE:
            return "Double";
         case STRING:
            return "String";
         case DATETIME:
            return "DateTime";
         case TYPENAME:
            return "TypeName";
         case METHODNAME:
            return "MethodName";
         case PROPPATH:
            return "PropertyPath";
         case URI:
            return "Uri";
         case BINARY:
            return "Binary";
         case ANY:
            return "Any";
         case MANAGED:
            // No vmodlType for VmodlManagedObject
            if (decl.getObject() == null) {
               return "VmodlManagedObject";
            }
            //NOTE: purposeful fallthrough
         case ENUM:
            return formatPrefix(decl.getObject());
         case DATA:
            if (decl.isLink()) {
               return "String";
            } else {
               return formatPrefix(decl.getObject());
            }
      }
      throw new RuntimeException("Invalid type");
   }

   protected static String formatPrefix(final VmodlObject obj) {
      final StringBuffer prefix = new StringBuffer("");
      final String vmodlTypeName = obj.getQualifiedVmodlType();
      for (final String pkg : vmodlTypeName.split("[.]")) {
         prefix.append(capitalize(pkg));
      }
      return prefix.toString();
   }

   protected static String formatTypeInfo(final VmodlDecl decl) {
      return "g" + formatPrefix(decl) + "TypeInfo";
   }

   protected static String formatTypeInfo(final VmodlObject obj) {
      return "g" + formatPrefix(obj) + "TypeInfo";
   }

   protected static String formatMethodObjects(final ManagedObject obj) {
      return "g" + formatPrefix(obj) + "MethodObjects";
   }

   protected static String formatTypePtr(final VmodlDecl decl) {
      if (decl.isVoid()) {
         return "nullptr";
      }
      return "&" + formatTypeInfo(decl);
   }

   protected static String formatTypePtr(final VmodlObject obj) {
      return "&" + formatTypeInfo(obj);
   }

   protected static List<String> getPropArgList(final VmodlObject obj) {
      final List<String> argList = new ArrayList<String>();

      if (!obj.getQualifiedVmodlType().equals(Utils.DynamicDataClassName)) {
         for (final Property property : obj.getPropertyList()) {
            if (shouldSkipPropInConstructor(obj, property)) {
               continue;
            }
            argList.add(getFormalName(property));
         }
      }

      final VmodlObject baseObj = obj.getBaseObject();
      if (baseObj != null
            && baseObj.getKind() == VmodlObject.Kind.DataObject) {
         argList.addAll(0, getPropArgList(baseObj));
      }

      return argList;
   }

   protected static List<String> getPropDeclList(final VmodlObject obj) {
      final List<String> declList = new ArrayList<String>();

      if (!obj.getQualifiedVmodlType().equals(Utils.DynamicDataClassName)) {
         for (final Property property : obj.getPropertyList()) {
            if (shouldSkipPropInConstructor(obj, property)) {
               continue;
            }

            final String name = getFormalName(property);
            final VmodlDecl decl = property.getDecl();
            final String typeString = getInParamString(decl);
            declList.add(formatDecl(typeString, name));
         }
      }

      final VmodlObject baseObj = obj.getBaseObject();
      if (baseObj != null
            && baseObj.getKind() == VmodlObject.Kind.DataObject) {
         declList.addAll(0, getPropDeclList(baseObj));
      }

      return declList;
   }

   protected static List<Property> getConstructorProperties(final VmodlObject obj) {
      final List<Property> result = new ArrayList<Property>();
      if (obj != null
            && obj.getKind() == VmodlObject.Kind.DataObject
            && !obj.getQualifiedVmodlType().equals(Utils.DynamicDataClassName)) {
         for (final Property property : obj.getPropertyList()) {
            if (shouldSkipPropInConstructor(obj, property)) {
               continue;
            }
            result.add(property);
         }
      }

      return result;
   }

   protected static List<Property> getRecursiveConstructorProperties(
         final VmodlObject obj) {
      final List<Property> result = new ArrayList<Property>();

      final VmodlObject baseObj = obj.getBaseObject();
      if (baseObj != null
            && baseObj.getKind() == VmodlObject.Kind.DataObject) {
         result.addAll(getRecursiveConstructorProperties(baseObj));
      }

      result.addAll(getConstructorProperties(obj));

      return result;
   }

   protected static String getMemberName(final Property property) {
      if (property.getName().equals("rdtscp")) {
         return "_rdtscp_";
      } else {
         return "_" + property.getName();
      }
   }

   protected static String getFormalName(final Property property) {
      return property.getName() + "_";
   }

   protected static String getTypeString(final VmodlDecl.TypeId typeId) {
      switch (typeId) {
         case BOOLEAN:
            return "bool";
         case BYTE:
            return "int8";
         case SHORT:
            return "int16";
         case INT:
            return "int32";
         case LONG:
            return "int64";
         case FLOAT:
            return "float";
         case DOUBLE:
            return "double";
         case STRING:
            return "Vmomi::String";
         case DATETIME:
            return "Vmomi::DateTime";
         case TYPENAME:
            return "Vmomi::TypeName";
         case METHODNAME:
            return "Vmomi::MethodName";
         case PROPPATH:
            return "Vmomi::PropertyPath";
         case URI:
            return "Vmomi::Uri";
         case BINARY:
            return "Vmomi::Binary";
         case VOID:
            return "void";
         default:
            throw new RuntimeException(
                  "C++ type unknown for non-primitive typeId");
      }
   }

   protected static String getTypeString(final VmodlDecl decl) {
      String typeName = getBaseTypeString(decl);

      if (!decl.isArray()) {
         if (decl.isValue() && decl.isOptional()) {
            typeName = formatTemplate("Optional", typeName);
         }
         return typeName;
      } else if (decl.isValue()) {
         return formatTemplate("Vmomi::Array", typeName);
      } else {
         return formatTemplate("Vmomi::DataArray", typeName);
      }
   }

   protected static String getPeekTypeString(final VmodlDecl decl) {
      String typeName = getBaseTypeString(decl);
      if (decl.isArray()) {
         if (decl.isValue()) {
            typeName = formatTemplate("Vmomi::Array", typeName);
         } else {
            typeName = formatTemplate("Vmomi::DataArray", typeName);
         }
      }
      return typeName;
   }

   protected static String getBaseTypeString(final VmodlDecl decl) {
      String typeName;

      if (decl.isLink()) {
         return "Vmomi::String";
      } else if (decl.isData() || decl.isEnum()) {
         typeName = getQualifiedClassName(decl.getObject());
      } else if (decl.isAny()) {
         typeName = "Vmomi::Any";
      } else if (decl.isManaged()) {
         typeName = "Vmomi::MoRef";
      } else {
         typeName = getTypeString(decl.getTypeId());
      }
      return typeName;
   }

   protected static String getDeclString(final VmodlDecl decl) {
      return getDeclString(decl, true);
   }

   protected static String getDeclString(final VmodlDecl decl, boolean useRef) {
      final String typeName = getTypeString(decl);
      if (decl.isSingleValue()) {
         return typeName;
      } else if (useRef) {
         return formatTemplate("Ref", typeName);
      } else {
         return typeName + " *";
      }
   }

   protected static String getClassVariableDeclString(final VmodlDecl decl) {
      final String typeName = getTypeString(decl);
      if (decl.isSingleValue()) {
         return typeName;
      } else if (decl.isArray()) {
         return formatTemplate("ArrayField", typeName);
      } else {
         return formatTemplate("Ref", typeName);
      }
   }

   protected static String getInParamString(final VmodlDecl decl) {
      return getPropertyReturnOrInParamString(decl);
   }

   /**
    * Return string for an out param.
    */
   protected static String getOutParamString(final VmodlDecl decl) {
      final String typeName = getTypeString(decl);
      if (decl.isPrimitive() && !decl.isArray()) {
         throw new RuntimeException(
               "Tried to return a primitive as an out param");
      }
      if (decl.isLink()) {
         throw new RuntimeException(
               "Tried to return a link as an out param");
      }
      return formatTemplate("Ref", typeName) + "&";
   }

   /**
    * Return string for the return of a property.
    */
   protected static String getPropertyReturnString(final VmodlDecl decl) {
      return getPropertyReturnOrInParamString(decl);
   }

   /**
    * Return string for the return of a method.
    */
   protected static String getMethodReturnString(final VmodlDecl decl) {
      final String typeName = getTypeString(decl);
      if (decl.isPrimitive() && !decl.isArray()) {
         return typeName;
      } else {
         return typeName + " *";
      }
   }

   /**
    * Return string for the property return and method in param.
    */
   private static String getPropertyReturnOrInParamString(
         final VmodlDecl decl) {
      final String typeName = getTypeString(decl);
      if (!decl.isSingleValue()) {
         return typeName + " *";
      }

      if (decl.isOptional() || decl.isLink()) {
         // Optional or link field
         return "const " + typeName + "&";
      }
      switch (decl.getTypeId()) {
         case STRING:
         case DATETIME:
         case TYPENAME:
         case METHODNAME:
         case PROPPATH:
         case URI:
         case BINARY:
            // ...and not an optional or link field
            return "const " + typeName + "&";
         default:
            // Remaining types are passed by value
            return typeName;
      }
   }

   protected static String getGetPtrPropertyReturnString(final VmodlDecl decl) {
      return getPeekTypeString(decl) + " *";
   }

   protected static String getPeekPropertyReturnString(final VmodlDecl decl) {
      return "const " + getPeekTypeString(decl) + " *";
   }

   protected static String getSwapPropertyInParamString(final VmodlDecl decl) {
      if (decl.isSingleValue()) {
         return getTypeString(decl) + " * const";
      }
      return "Ref< " + getTypeString(decl) + " > * const";
   }

   protected static String getFullClassName(final VmodlObject obj) {
      String fullName = obj.getClassName();
      if (obj.getContainer() != null) {
         fullName = join(obj.getContainerNameList(), "::") + "::" + fullName;
      }
      return fullName;
   }

   protected static String getFullStubName(final ManagedObject mobj) {
      String fullName = getStubName(mobj);
      if (mobj.getContainer() != null) {
         fullName = join(mobj.getContainerNameList(), "::") + "::" + fullName;
      }
      return fullName;
   }

   protected static String getQualifiedClassName(final VmodlObject obj) {
      return qualifyClassName(obj, getFullClassName(obj));
   }

   protected static String getStubName(final ManagedObject mobj) {
      return mobj.getClassName() + "Stub";
   }

   protected String getHeaderFile(final VmodlObject obj) {
      return getHeaderFilePrefix(obj) + ".h";
   }

   protected String getHeaderFilePrefix(VmodlObject obj) {
      if (obj.getContainer() != null) {
         obj = obj.getContainer();
      }
      String className = getQualifiedClassName(obj);
      if (className.startsWith("::")) {
         className = className.replaceFirst("::", "");
      }
      final String filename = className.replaceAll("::", "/");
      return _headersDir + filename;
   }

   protected static String getQualifiedStubName(final ManagedObject mobj) {
      return qualifyClassName(mobj, getFullStubName(mobj));
   }

   private static String qualifyClassName(final VmodlObject obj,
         final String className) {
      String namespace = obj.getNamespace();
      if (namespace.length() > 0) {
         namespace = namespace.replace(".", "::");
         return "::" + namespace + "::" + className;
      } else {
         return "::" + className;
      }
   }

   // The faultCause_ and faultMessage_ properties of fault classes are left
   // out of generated constructors.
   protected static boolean shouldSkipPropInConstructor(
         final VmodlObject obj,
         final Property prop) {
      if (obj.isFault()
            && (getFormalName(prop).equals("faultCause_") ||
                  getFormalName(prop).equals("faultMessage_"))) {
         return true;
      }
      return false;
   }

   protected void emitValidation(final String val, final int propIndex) {
      emitLine("DEBUG_ONLY(Vmomi::Validate(" + val + ", this, " +
            Integer.toString(propIndex) + "));");
   }

   protected void emitComment(final String comment) {
      emitComment(comment, null);
   }

   protected void emitComment(String comment,
         String supplementalComment) {
      emitGap();

      if (comment != null) {
         comment = comment.trim();
         if (comment.length() == 0) {
            comment = null;
         }
      }

      if (supplementalComment != null) {
         supplementalComment = supplementalComment.trim();
         if (supplementalComment.length() == 0) {
            supplementalComment = null;
         }
      }

      final Pattern genericEol = Pattern.compile("\r\n?|\n");

      if ((comment != null) || (supplementalComment != null)) {
         emitLine("/**");
         if (comment != null) {
            for (final String line : genericEol.split(comment)) {
               emitLine(" * " + line);
            }
         }
         if (supplementalComment != null) {
            for (final String line : genericEol.split(supplementalComment)) {
               emitLine(" * " + line);
            }
         }
         emitLine(" */");
      }
   }

   protected String getVersionsHeader() {
      return _headersDir + _capitalizedNamespace.replace(".", "/") + "/Versions.h";
   }

   // High-level flags
   protected final String _targetNs;
   protected final String _namespace;
   protected final String _capitalizedNamespace;

   // Dependencies
   protected final String _apiName;
   protected final String _apiDecl;

   // Basic configuration
   protected final boolean _emitAsyncStubMethods;
   protected final boolean _emitDiffMethod;

   // Key config files and their locations
   protected String _headersDir;
   protected String _apiHeaderFile;

   // Class members
   private final List<String> _includeList = new ArrayList<String>();
   private String _currentNamespace = "";

   protected static final String kUnnamed = "unnamed namespace sentinel";
}

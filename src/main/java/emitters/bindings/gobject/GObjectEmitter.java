package emitters.bindings.gobject;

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
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class GObjectEmitter extends VmodlEmitter
{
   protected static final String _managedObjectType = "VMODL_TYPE_VMOMI_MANAGED_OBJECT";
   protected static final String _managedObjectCast = "VMODL_VMOMI_MANAGED_OBJECT";
   protected static final String _managedObjectInstance = "VmodlVmomiManagedObject";
   protected static final String _dataObjectCast = "VMODL_VMOMI_DATA_OBJECT";
   protected static final String _exceptionCast = "VMODL_VMOMI_METHOD_FAULT";
   protected static final String _managedTypeSuffix = "_managed_type";

   protected String getModuleName(String suffix)
   {
      String filename = getFilename();
      int begin = 0;
      int end = filename.lastIndexOf(suffix);
      String name = "";

      while (begin < end) {
         int index = filename.indexOf('/', begin);

         if (index < 0) {
            index = end;
         }

         name = name + capitalize(filename.substring(begin, index));
         begin = index + 1;
      }

      return name;
   }

   @Override
   protected void beginFile(String filename)
   {
      super.beginFile(filename);
   }

   protected void emitFileHeader()
   {
      emitLine("#ifdef _WIN32");
      emitLine("#pragma once");
      emitLine("#endif");
      emitLine("/******** AUTOMATICALLY GENERATED CODE - DO NOT EDIT ********/");
      emitLine();
   }

   protected String formatVirtualMethod(Method method, VmodlObject obj)
   {
      List<String> paramNames = new ArrayList<String>();

      for (Field param : method.getParameterList()) {
         String paramName = param.getName();
         String typeName = getInParamString(param.getDecl());

         paramNames.add(formatDecl(typeName, paramName));
      }

      String methodPrefix = "void (* " + getUnderscoreCase(method.getName()).toLowerCase() + ") (";
      String padding = getPadding(methodPrefix);
      StringBuffer result = new StringBuffer();

      // Function pointer form: no export marker and no separate return line.
      result.append(methodPrefix + getGInstanceName(obj) + " *vmodlObj,\n");

      for (String param : paramNames) {
         result.append(padding + param + ",\n");
      }

      result.append(padding + "GVmomiListener *listener);");

      return result.toString();
   }

   protected String formatMethodDecl(Method method, VmodlObject obj)
   {
      return formatMethod(method, obj, true);
   }

   protected String formatMethodDef(Method method, VmodlObject obj)
   {
      return formatMethod(method, obj, false);
   }

   private String formatMethod(Method method, VmodlObject obj, boolean isDecl)
   {
      List<String> paramNames = new ArrayList<String>();

      for (Field param : method.getParameterList()) {
         String paramName = param.getName();
         String typeName = getInParamString(param.getDecl());

         paramNames.add(formatDecl(typeName, paramName) + (param.getDecl().isOptional() ? " /* Optional */" : ""));
      }

      VmodlDecl returnDecl = method.getReturnDecl();
      String returnTypeName;

      if (returnDecl.isVoid()) {
         returnTypeName = "void";
      }
      else if (returnDecl.isPrimitive() && !returnDecl.isArray()) {
         returnTypeName = getReturnString(returnDecl);
      }
      else {
         returnTypeName = getReturnString(returnDecl);
      }

      String methodName = getMethodName(method, obj);
      String padding = getPadding(methodName + "(");
      StringBuffer result = new StringBuffer();

      if (isDecl) {
         result.append("GVMOMI_EXPORT\n");
      }

      result.append("void\n");
      result.append(methodName + "(" + getGInstanceName(obj) + " *vmodlObj,\n");

      for (String param : paramNames) {
         result.append(padding + param + ",\n");
      }

      result.append(padding + "GVmomiListener *listener)");

      if (isDecl) {
         result.append(";");
      }

      result.append(" /* Returns: " + returnTypeName.replaceAll("[/*][*/]", "") + " */");

      return result.toString();
   }

   protected String formatDecl(String typeName, String declName)
   {
      return typeName + (typeName.endsWith("*") ? "" : " ") + declName;
   }

   protected String getMemberName(Property property)
   {
      return "_" + property.getName();
   }

   protected String getFormalName(Property property)
   {
      return property.getName() + "_";
   }

   protected String getTypeString(VmodlDecl.TypeId typeId)
   {
      switch (typeId) {
         case VOID:
            return "void";

         case BOOLEAN:
            return "gboolean";

         case BYTE:
            return "gint8";

         case SHORT:
            return "gint16";

         case INT:
            return "gint32";

         case LONG:
            return "gint64";

         case FLOAT:
            return "gfloat";

         case DOUBLE:
            return "gdouble";

         case STRING:
            return "gchar *";

         case DATETIME:
            return "GTimeVal *";

         case TYPENAME:
            return "gchar *";

         case METHODNAME:
            return "gchar *";

         case PROPPATH:
            return "gchar *";

         case URI:
            return "gchar *";

         case BINARY:
            return "GByteArray *";

         default:
            throw new RuntimeException("C type unknown for non-primitive typeId");
      }
   }

   protected String getTrueTypeString(VmodlDecl decl)
   {
      String typeName;

      if (decl.isData() || decl.isEnum()) {
         typeName = getGInstanceName(decl.getObject());
      }
      else if (decl.isAny()) {
         typeName = "GValue";
      }
      else if (decl.isManaged()) {
         if (decl.getObject() != null) {
            typeName = getGInstanceName(decl.getObject());
         }
         else {
            typeName = _managedObjectInstance;
         }
      }
      else {
         typeName = getTypeString(decl.getTypeId());
      }

      return typeName;
   }

   protected String getTypeString(VmodlDecl decl)
   {
      String typeName = getTrueTypeString(decl);

      if (decl.isArray()) {
         if (decl.isAny()) {
            typeName = "Any";
         }

         return "/* " + typeName + " */ GArray";
      }
      else {
         return typeName;
      }
   }

   protected String getTypeDesc(VmodlDecl decl)
   {
      String typeName = getTrueTypeString(decl);

      if (decl.isArray()) {

         if (decl.isAny()) {
            typeName = "Any";
         }

         return "Array of " + qq("#" + typeName);
      }
      else {
         return typeName;
      }
   }

   protected String getDeclString(VmodlDecl decl)
   {
      String typeName = getTypeString(decl);

      if (decl.isPrimitive() && !decl.isArray()) {
         return typeName;
      }
      else if ((decl.isLink() && !decl.isArray()) || decl.isManaged() || decl.isData()) {
         return typeName + " *";
      }
      else if (decl.isArray()) {
         return typeName + " *";
      }
      else if (decl.isAny()) {
         return typeName;
      }
      else {
         throw new RuntimeException("Unhandled type passed to getDeclString");
      }
   }

   protected String getPropDeclString(VmodlDecl decl)
   {
      String typeName = getDeclString(decl);

      if (decl.isManaged() && !decl.isArray()) {
         typeName = "gchar *";
      }

      return typeName;
   }

   protected String getInParamString(VmodlDecl decl)
   {
      String typeName = getDeclString(decl);

      switch (decl.getTypeId()) {
         case STRING:
         case DATETIME:
         case TYPENAME:
         case METHODNAME:
         case PROPPATH:
         case URI:
         case BINARY:
            typeName = "const " + typeName;
            break;
         default:
            break;
      }

      if (decl.isOptional()) {
         switch (decl.getTypeId()) {
            case BOOLEAN:
            case BYTE:
            case SHORT:
            case INT:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case ENUM:
            case ANY:
               typeName = typeName + " *";
               break;
            default:
               break;
         }
      }

      return typeName;
   }

   protected String getReturnString(VmodlDecl decl)
   {
      return getDeclString(decl);
   }

   protected String getFullClassName(VmodlObject obj)
   {
      String fullName = obj.getClassName();

      if (obj.getContainer() != null) {
         fullName = join(obj.getContainerNameList(), "::") + "::" + fullName;
      }

      return fullName;
   }

   protected String getQualifiedClassName(VmodlObject obj)
   {
      return qualifyClassName(obj, getFullClassName(obj));
   }

   protected String getHeaderFileBasename(VmodlObject obj, String directory)
   {
      String className = getQualifiedClassName(obj);

      if (className.startsWith("::")) {
         className = className.replaceFirst("::", "");
      }

      String filename = className.replaceAll("::", "/");

      if (directory.length() > 0) {
         filename = directory + "/" + filename;
      }

      return filename;
   }

   protected String getHeaderFile(VmodlObject obj, String directory)
   {
      return getHeaderFileBasename(obj, directory) + ".h";
   }

   protected String getClassDeclFile(VmodlObject obj, String directory)
   {
      return getHeaderFileBasename(obj, directory) + "Decl.h";
   }

   private String qualifyClassName(VmodlObject obj, String className)
   {
      String namespace = obj.getNamespace();

      if (namespace.length() > 0) {
         // Convert namespace separators to C++ scope separators.
         namespace = namespace.replace(".", "::");

         // Prepend the namespace path.
         className = namespace + "::" + className;
      }

      return "::" + className;
   }

   private String getObjectName(VmodlObject obj)
   {
      String objName;

      if (obj instanceof emitters.model.Enum) {
         if (obj.getContainer() == null) {
            // If the enum is top-level, use the namespace.
            objName = obj.getNamespace();
         }
         else {
            // If the enum is nested, get the name from its parent.
            objName = getObjectName(obj.getContainer());
         }
      }
      else {
         // Start with the namespace.
         objName = obj.getNamespace();

         // Append the names of all enclosing objects, outermost first.
         VmodlObject parent = obj;
         String containerNames = "";

         while ((parent = parent.getContainer()) != null) {
            containerNames = parent.getClassName() + containerNames;
         }
         objName += containerNames;
      }

      // Append the actual object name.
      objName += obj.getClassName();

      return objName.replace(".", "");
   }

   private String getUnderscoreCase(String name)
   {
      Pattern capitals = Pattern.compile("(.)([A-Z]+)");
      Matcher regexMatcher = capitals.matcher(name);
      StringBuffer buffer = new StringBuffer();

      while (regexMatcher.find()) {
         String group1 = regexMatcher.group(1);
         String group2 = regexMatcher.group(2);

         regexMatcher.appendReplacement(buffer, group1 + "_" + group2);
      }

      regexMatcher.appendTail(buffer);

      return (buffer.length() == 0) ? name : buffer.toString();
   }

   protected String getUnderscoreName(VmodlObject obj)
   {
      return getUnderscoreCase(getObjectName(obj));
   }

   protected String getGTypeName(VmodlObject obj)
   {
      return "VMODL_TYPE_" + getUnderscoreName(obj).toUpperCase();
   }

   protected String getGTypeCast(VmodlObject obj)
   {
      return "VMODL_" + getUnderscoreName(obj).toUpperCase();
   }

   protected String getBaseGTypeCast(VmodlObject obj)
   {
      if (obj.isFault()) {
         return _exceptionCast;
      }
      else if (obj instanceof ManagedObject) {
         return _managedObjectCast;
      }
      else {
         return _dataObjectCast;
      }
   }

   protected String getGInstanceName(VmodlObject obj)
   {
      return "Vmodl" + getObjectName(obj);
   }

   protected String getGClassName(VmodlObject obj)
   {
      return getGInstanceName(obj) + "Class";
   }

   protected String getMethodPrefix(VmodlObject obj)
   {
      return getGTypeCast(obj).toLowerCase();
   }

   protected String getMethodName(Method method, VmodlObject obj)
   {
      return getMethodPrefix(obj) + "_" + getUnderscoreCase(method.getName()).toLowerCase();
   }

   protected String getGetType(VmodlObject obj)
   {
      String usLName = getMethodPrefix(obj);

      return usLName + "_get_type";
   }

   protected String getGEnumValue(String value, emitters.model.Enum obj)
   {
      String scope = (obj.getContainer() == null) ? obj.getNamespace().replace(".", "") : getObjectName(obj.getContainer());
      return "VMODL_" + ((getUnderscoreCase(scope) + "_" + value).toUpperCase());
   }

   protected String getPropertyID(VmodlObject obj, Property property)
   {
      return "PROP_" + (getGInstanceName(obj) + getMemberName(property)).toUpperCase();
   }

   protected String getGType(VmodlDecl decl)
   {
      if (decl.isPrimitive()) {
         switch (decl.getTypeId()) {
            case VOID:
               return "G_TYPE_NONE";

            case BOOLEAN:
               return "G_TYPE_BOOLEAN";

            case BYTE:
               return "G_TYPE_CHAR";

            case SHORT:
            case INT:
               return "G_TYPE_INT";

            case LONG:
               return "G_TYPE_INT64";

            case FLOAT:
               return "G_TYPE_FLOAT";

            case DOUBLE:
               return "G_TYPE_DOUBLE";

            case STRING:
            case TYPENAME:
            case METHODNAME:
            case PROPPATH:
               return "G_TYPE_STRING";

            case DATETIME:
               return "GVMOMI_TYPE_TIMEVAL";

            case URI:
               return "GVMOMI_TYPE_URI";

            case BINARY:
               return "GVMOMI_TYPE_BYTE_ARRAY";

            case ENUM:
               return getGTypeName(decl.getObject());

            default:
               throw new RuntimeException("C type unknown for primitive typeId " + decl.getTypeId());
         }
      }
      else if (decl.isData() || decl.isManaged()) {
         if (decl.getObject() == null) {
            return "VMODL_TYPE_VMOMI_MANAGED_OBJECT";
         }
         else {
            return getGTypeName(decl.getObject());
         }
      }
      else if (decl.isAny()) {
         return "G_TYPE_VALUE";
      }
      else {
         throw new RuntimeException("C type unknown for unexpected typeId");
      }
   }

   protected String getPadding(String source)
   {
      StringBuffer padding = new StringBuffer();

      for (int i = 0; i < source.length(); i++) {
         padding.append(" ");
      }

      return padding.toString();
   }

   protected List<VmodlObject> collectNestedObjects(Collection<VmodlObject> objects)
   {
      List<VmodlObject> ret = new ArrayList<VmodlObject>();

      for (VmodlObject obj : objects) {
         ret.addAll(obj.getNestedList());
         ret.addAll(collectNestedObjects(obj.getNestedList()));
      }

      return ret;
   }

   private String getVersionSuffix(Version version)
   {
      String wireNs = version.getWireNs();
      String wireId = version.getUniqueWireId();
      String suffix = wireNs + ((wireId == null) ? "" : ("_" + wireId));

      return suffix.replace(".", "_");
   }

   protected String getVersionQuarkName(Version version)
   {
      return getVersionSuffix(version).isEmpty() ? "" : "GVMOMI_QUARK_VERSION_" + getVersionSuffix(version).toUpperCase();
   }

   protected String getVersionName(Version version)
   {
      return getVersionSuffix(version).isEmpty() ? "" : "GVMOMI_VERSION_" + getVersionSuffix(version).toUpperCase();
   }

   protected boolean shouldEmitVersionForClass(Version version, String vmodlNs)
   {
      // Make sure version is used by this class (this also guarantees that the version is not empty).
      if (!version.getVmodlName().startsWith(vmodlNs + ".") && !version.getVmodlName().startsWith("vmodl." + vmodlNs + ".")) {
         return false;
      }

      // Skip versions without a wire namespace.
      if (version.getWireNs().isEmpty()) {
         return false;
      }

      return true;
   }

   static List<Version> getTargetVersions()
   {
      List<Version> result = new ArrayList<Version>();
      final Version targetVersion = Versions.getTargetVersion();

      for (Version version : Versions.getVersions()) {
         if (targetVersion.isAncestor(version)) {
            result.add(version);
         }
      }

      return result;
   }
}

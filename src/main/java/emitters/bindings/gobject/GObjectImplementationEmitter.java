package emitters.bindings.gobject;

import emitters.model.DataObject;
import emitters.model.Field;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GObjectImplementationEmitter extends GObjectEmitter {
   public GObjectImplementationEmitter(Map<String, String> options,
                                       String directory)
   {
      _directory = directory;

      _headerDirectory = options.get("header.dir");

      if (_headerDirectory == null) {
         throw new RuntimeException("The header dir in mandatory for C " +
                                    "emitters");
      }

      _packageName = options.get("package.name");

      if (_packageName == null) {
         throw new RuntimeException("The package name in mandatory for C " +
                                    "emitters");
      }

      String includeList = options.get("include");

      if (includeList != null) {
         for (String header : includeList.split(",")) {
            _includeList.add(header);
         }
      }
   }

   @Override
   public void emitObjects(List<VmodlObject> objects)
   {
      List<VmodlObject> allObjects = new ArrayList<VmodlObject>();

      /* Add all nested objects to the list */
      allObjects.addAll(objects);
      allObjects.addAll(collectNestedObjects(objects));

      objects = allObjects;

      for (VmodlObject obj : objects) {
         /* Begin the output file */
         beginFile(obj);

         /* Emit the object */
         emitObject(obj);

         /* End the output file */
         endFile(obj);
      }

      /* Emit the name map */
      emitNameMap(objects);

      /* Emit the version map */
      emitVersionMap();

      /* Emit the wrapInit file */
      emitWrapInit(objects);

      /* Emit the pdef file */
      emitPDef(objects);

      /* Emit the subdir.mk file */
      emitSubdirMk(objects);
   }

   private void beginFile(VmodlObject obj)
   {
      String filename = getCFile(obj);

      beginFile(filename);
      emitFileHeader();

      for (String includeFile : _includeList) {
         emitLine("#include " + qq(includeFile));
      }

      TreeSet<String> includeSet = new TreeSet<String>();
      findHeaderSet(obj, includeSet);

      for (String includeFile : includeSet) {
         emitLine("#include " + qq(includeFile));
      }

      emitLine();
      emitLine("#include " + qq(_headerDirectory + "/" +
                               _packageName + "VersionMap.h"));
      emitLine();
   }

   private void emitObject(VmodlObject obj)
   {
      if (obj instanceof ManagedObject) {
         emitManagedObject((ManagedObject) obj);
      } else if (obj instanceof DataObject) {
         emitDataObject((DataObject) obj);
      } else if (obj instanceof emitters.model.Enum) {
         emitEnum((emitters.model.Enum) obj);
      } else {
         throw new RuntimeException("Unexpected object type");
      }
   }

   private void emitDataObject(DataObject obj)
   {
      emitLine("/**");
      emitLine(" * " + getGInstanceName(obj) + ":");
      emitLine(" *");
      emitComment(obj.getComment());
      emitLine(" */");
      emitLine();

      /* Emit the GObject type definition */
      emitGDefineType(obj);

      /* Only emit the signal enum for base objects. */
      if (obj.getBaseObject() == null) {
         emitSignalEnum(obj, true);
      }

      /* Emit the list of enums for properties */
      emitPropertyIDs(obj);

      /* Emit the getter/setter methods */
      emitGetSetProperty(obj);

      /* Emit the _init method */
      emitInit(obj);

      /* Emit the _finalize method */
      emitFinalize(obj);

      /* Emit the class_init method */
      emitClassInit(obj, true);

      emitLine();
   }

   private void emitManagedObject(ManagedObject obj)
   {
      emitLine("/**");
      emitLine(" * " + getGInstanceName(obj) + ":");
      emitLine(" *");
      emitComment(obj.getComment());
      emitLine(" */");
      emitLine();

      /* Emit the GObject type definition */
      emitGDefineType(obj);

      /* Only emit the signal enum for base objects. */
      if (obj.getBaseObject() == null) {
         emitSignalEnum(obj, false);
      }

      /* Emit the list of enums for properties */
      emitPropertyIDs(obj);

      /* Emit the getter/setter methods */
      emitGetSetProperty(obj);

      /* Emit the _init method */
      emitInit(obj);

      /* Emit the _finalize method */
      emitFinalize(obj);

      /* Emit the class_init method */
      emitClassInit(obj, false);

      emitLine();

      /* Emit the methods */
      for (Method method : obj.getMethodList()) {
         emitMethodImpl(method, obj);
         emitLine();
      }
   }

   private void endFile(VmodlObject obj)
   {
      emitLine();
      emitLine("/* The End */");
      endFile();
   }

   private void emitEnum(emitters.model.Enum obj)
   {
      emitLine("/**");
      emitLine(" * " + getGInstanceName(obj) + ":");
      emitLine(" *");
      emitComment(obj.getComment());
      emitLine(" */");
      emitLine();
      emitLine("GType ");
      emitLine(getGetType(obj) + "(void)");
      emitLine("{");
      indent(); {
         emitLine("static GType eType = 0;");
         emitLine("static const gchar *wsdlName = " +
                  qq(obj.getWsdlName()) + ";");
         emitLine("if (G_UNLIKELY(eType == 0)) {");
         indent(); {
            emitLine("static const GEnumValue values[] = {");
            indent(); {
               for (String value : obj.getValueList()) {
                  String valueString = getGEnumValue(value, obj);
                  emitLine("{ " + valueString + ", " +
                           "\"" + valueString + "\", " +
                           "\"" + value + "\", " +
                           "}," );
               }

               emitLine("{ 0, NULL, NULL, }," );
            } unindent();
            emitLine("};");
            emitLine("eType = g_enum_register_static(" +
                     qq(getGInstanceName(obj)) + ", " +
                     "values);");
            emitLine();
            emitLine("g_type_set_qdata(eType, GVMOMI_QUARK_WSDLNAME, " +
                     "(gpointer)wsdlName);");
          } unindent();
         emitLine("}");
         emitLine("return eType;");
      } unindent();
      emitLine("}");

      emitLine();
   }

   private void emitGDefineType(VmodlObject obj)
   {
      String baseParent = (obj instanceof ManagedObject) ?
                          "G_TYPE_INITIALLY_UNOWNED" : "G_TYPE_OBJECT";
      String baseType = (obj.getBaseObject() != null) ?
                        getGTypeName(obj.getBaseObject()) : baseParent;

      emitLine("G_DEFINE_TYPE_WITH_CODE(" + getGInstanceName(obj) + ", " +
               getMethodPrefix(obj) + ", " + baseType + ", \\");
      emitLine("                        static const gchar *wsdlName = " +
               qq(obj.getWsdlName()) + "; \\");
      emitLine("                        g_type_set_qdata(g_define_type_id, " +
               "GVMOMI_QUARK_WSDLNAME, (gpointer)wsdlName););");
      emitLine();
   }

   private void emitPropertyIDs(VmodlObject obj)
   {
      if (!obj.hasProperties()) {
         return;
      }

      emitLine("enum {");
      indent(); {
         emitLine("PROP_" + getGInstanceName(obj).toUpperCase() + "_0,");

         for (Property property : obj.getPropertyList()) {
            emitLine(getPropertyID(obj, property) + ",");
         }
      } unindent();

      emitLine("};");
      emitLine();
   }

   private void emitPropertyMethod(VmodlObject obj, boolean isSetter)
   {
      String methodStr = getMethodPrefix(obj) +
                         (isSetter ? "_set" : "_get") +
                         "_property(";
      String padding = getPadding(methodStr);

      emitLine("static void");
      emitLine(methodStr + "GObject *self,");
      emitLine(padding + "guint prop_id,");
      emitLine(padding + (isSetter ? "const " : "") + "GValue *value,");
      emitLine(padding + "GParamSpec *pspec)");
      emitLine("{");
      indent(); {
         emitLine(getGInstanceName(obj) + "* obj = " + getGTypeCast(obj) +
                  "(self);");
         emitLine();
         emitLine("switch (prop_id) {");

         for (Property property : obj.getPropertyList()) {
            emitLine("case " + getPropertyID(obj, property) + ":");
            indent(); {
               if (isSetter) {
                  emitParamSetImpl(property, getBaseGTypeCast(obj));
               } else {
                  emitParamGetImpl(property, getBaseGTypeCast(obj));
               }
               emitLine("break;");
            } unindent();
         }

         emitLine("default:");
         indent(); {
            emitLine("g_warning(\"Invalid property %d on object of type %s.\\n\", " +
                     "prop_id, " +
                     qq(getGInstanceName(obj)) + ");");
            emitLine("break;");
         } unindent();
         emitLine("}");
      } unindent();
      emitLine("}");
      emitLine();
   }

   private void emitGetSetProperty(VmodlObject obj)
   {
      if (!obj.hasProperties()) {
         return;
      }

      /*
       * Add the get_property implementation.
       */
      emitPropertyMethod(obj, false);

      /*
       * Add the set_property implementation.
       */
      emitPropertyMethod(obj, true);
   }

   private void emitClassInit(VmodlObject obj, boolean isData)
   {
      /*
       * Add the class_init implementation.
       */
      emitLine("static void");
      emitLine(getMethodPrefix(obj) + "_class_init(" +
               getGClassName(obj) + " *klass)");
      emitLine("{");
      indent(); {
         if (obj.hasProperties()) {
            emitLine("GParamSpec *paramSpec;");
         }

         emitLine("GObjectClass *object_class = G_OBJECT_CLASS(klass);");
         emitLine();
         emitLine(getMethodPrefix(obj) + "_parent_class = " +
                  "g_type_class_peek_parent(klass);");
         emitLine();
         emitLine("object_class->finalize = " +
                  getMethodPrefix(obj) + "_finalize;");
         emitLine();

         if (obj.hasProperties()) {
            emitLine("object_class->get_property = " +
                     getMethodPrefix(obj) + "_get_property;");
            emitLine("object_class->set_property = " +
                     getMethodPrefix(obj) + "_set_property;");
            emitLine();
         }

         for (Property property : obj.getPropertyList()) {
            emitParamSpec(property, obj, isData);

            String func = "g_object_class_install_property(";
            String padding = getPadding(func);

            emitLine(func + "object_class,");
            emitLine(padding + getPropertyID(obj, property) + ",");
            emitLine(padding + "paramSpec);");
            emitLine();
         }

         if (obj.getBaseObject() == null) {
            /* Emit the LEAVE signal for managed objects only. */
            if (!isData) {
               emitLeaveImpl(obj);
            }

            /* Emit the ARRAY_NOTIFY signal for all objects. */
            emitArrayNotifyImpl(obj);
         }
      } unindent();
      emitLine("}");
      emitLine();
   }

   private void emitInit(VmodlObject obj)
   {
      emitLine("static void");
      emitLine(getMethodPrefix(obj) + "_init(" +
               getGInstanceName(obj) + " *self)");
      emitLine("{");
      indent(); {
         if (obj.hasProperties()) {
            emitLine();

            for (Property property : obj.getPropertyList()) {
               emitParamInit(property);
            }
         }
      } unindent();
      emitLine("}");
      emitLine();
   }

   private void emitFinalize(VmodlObject obj)
   {
      emitLine("static void");
      emitLine(getMethodPrefix(obj) + "_finalize(GObject *self)");
      emitLine("{");
      indent(); {
         if (needsParamFinalize(obj)) {
            emitLine(getGInstanceName(obj) + "* obj;");
            emitLine("obj = " + getGTypeCast(obj) + "(self);");
            emitLine();

            for (Property property : obj.getPropertyList()) {
               emitParamFinalize(property, getBaseGTypeCast(obj));
            }
         }

         if (obj.getBaseObject() == null) {
            if (obj instanceof ManagedObject) {
               emitLine("g_free(" + getGTypeCast(obj) + "(self)->instanceID);");
            } else if (obj.isFault()) {
               emitLine("g_free(" + getGTypeCast(obj) + "(self)->code);");
               emitLine("g_free(" + getGTypeCast(obj) + "(self)->string);");
            }
         }

         emitLine();
         emitLine("G_OBJECT_CLASS(" + getMethodPrefix(obj) +
                  "_parent_class)->finalize(self);");
      } unindent();
      emitLine("}");
      emitLine();
   }


   private void emitParamSpec(Property property, VmodlObject container,
                              boolean isData)
   {
      VmodlDecl decl = property.getDecl();
      String flags = "G_PARAM_READWRITE" +
         (decl.isOptional() ? " | GVMOMI_PARAM_OPTIONAL" : "");

      emitLine("/**");
      emitLine(" * " + getGInstanceName(container) + ":" + property.getName() +
               ":");
      emitLine(" *");
      if (decl.isArray()) {
         emitLine(" * " + getTypeDesc(decl));
         emitLine(" *");
      }
      emitComment(property.getComment());
      emitLine(" */");

      if (decl.isArray()) {
         String func = "paramSpec = g_param_spec_boxed(";
         String padding = getPadding(func);

         emitLine(func + qq(property.getName()) + ",");
         emitLine(padding + qq("") + ",");
         emitLine(padding + qq("Array of '" + getTrueTypeString(decl) +
                               "'") + ",");
         emitLine(padding + "G_TYPE_ARRAY,");
         emitLine(padding + flags + ");");
      } else {
         switch (decl.getTypeId()) {
         case BOOLEAN: {
            String func = "paramSpec = g_param_spec_boolean(";
            String padding = getPadding(func);

            emitLine(func + qq(property.getName()) + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + "FALSE,"); // Default
            emitLine(padding + flags + ");");
            }
            break;
         case BYTE: {
            String func = "paramSpec = g_param_spec_char(";
            String padding = getPadding(func);

            emitLine(func + qq(property.getName()) + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + "G_MININT8,");
            emitLine(padding + "G_MAXINT8,");
            emitLine(padding + "0,"); // Default
            emitLine(padding + flags + ");");
            }
            break;
         case SHORT: {
            String func = "paramSpec = g_param_spec_int(";
            String padding = getPadding(func);

            emitLine(func + qq(property.getName()) + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + "G_MININT16,");
            emitLine(padding + "G_MAXINT16,");
            emitLine(padding + "0,"); // Default
            emitLine(padding + flags + ");");
            }
            break;
         case INT: {
            String func = "paramSpec = g_param_spec_int(";
            String padding = getPadding(func);

            emitLine(func + qq(property.getName()) + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + "G_MININT32,");
            emitLine(padding + "G_MAXINT32,");
            emitLine(padding + "0,"); // Default
            emitLine(padding + flags + ");");
            }
            break;
         case LONG: {
            String func = "paramSpec = g_param_spec_int64(";
            String padding = getPadding(func);

            emitLine(func + qq(property.getName()) + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + "G_MININT64,");
            emitLine(padding + "G_MAXINT64,");
            emitLine(padding + "0,"); // Default
            emitLine(padding + flags + ");");
            }
            break;
         case FLOAT: {
            String func = "paramSpec = g_param_spec_float(";
            String padding = getPadding(func);

            emitLine(func + qq(property.getName()) + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + "-G_MAXFLOAT,");
            emitLine(padding + "G_MAXFLOAT,");
            emitLine(padding + "0.0,"); // Default
            emitLine(padding + flags + ");");
            }
            break;
         case DOUBLE: {
            String func = "paramSpec = g_param_spec_double(";
            String padding = getPadding(func);

            emitLine(func + qq(property.getName()) + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + "-G_MAXDOUBLE,");
            emitLine(padding + "G_MAXDOUBLE,");
            emitLine(padding + "0.0,"); // Default
            emitLine(padding + flags + ");");
            }
            break;
         case TYPENAME:
         case METHODNAME:
         case PROPPATH:
         case STRING: {
            String func = "paramSpec = g_param_spec_string(";
            String padding = getPadding(func);

            emitLine(func + qq(property.getName()) + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + qq("") + ","); // Default
            emitLine(padding + flags + ");");
            }
            break;
         case ENUM: {
            String func = "paramSpec = g_param_spec_enum(";
            String padding = getPadding(func);

            emitLine(func + qq(property.getName()) + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + qq("") + ",");

            emitLine(padding + getGTypeName(decl.getObject()) + ",");
            emitLine(padding + "0,"); // Default
            emitLine(padding + flags + ");");
            }
            break;
         case DATA:
         case MANAGED: {
            String object;
            if (decl.getObject() == null) {
               object = "VMODL_TYPE_VMOMI_MANAGED_OBJECT";
            } else {
               object = getGTypeName(decl.getObject());
            }

            String func = "paramSpec = g_param_spec_object(";
            String padding = getPadding(func);

            emitLine(func + qq(property.getName()) + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + object + ",");
            emitLine(padding + flags + ");");
            }
            break;
         case URI: {
            String func = "paramSpec = g_param_spec_boxed(";
            String padding = getPadding(func);

            emitLine(func + qq(property.getName()) + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + "GVMOMI_TYPE_URI,");
            emitLine(padding + flags + ");");
            }
            break;
         case DATETIME: {
            String func = "paramSpec = g_param_spec_boxed(";
            String padding = getPadding(func);

            emitLine(func + qq(property.getName()) + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + "GVMOMI_TYPE_TIMEVAL,");
            emitLine(padding + flags + ");");
            }
            break;
         case BINARY: {
            String func = "paramSpec = g_param_spec_boxed(";
            String padding = getPadding(func);

            emitLine(func + qq(property.getName()) + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + "GVMOMI_TYPE_BYTE_ARRAY,");
            emitLine(padding + flags + ");");
            }
            break;
         case ANY: {
            String func = "paramSpec = g_param_spec_boxed(";
            String padding = getPadding(func);

            emitLine(func + qq(property.getName()) + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + qq("") + ",");
            emitLine(padding + "G_TYPE_VALUE,");
            emitLine(padding + flags + ");");
            }
            break;
         default:
            throw new RuntimeException("Invalid type");
         }
      }

      String version = getVersionName(property.getVersion());
      if (version.isEmpty()) {
         version = "GVMOMI_VERSION_VIM0";
      }

      emitLine("g_param_spec_set_qdata(paramSpec, GVMOMI_QUARK_VERSION, " +
               "(gpointer)" + version + ");");

      if (decl.isArray()) {
         String gArrayType = decl.isLink() ? "G_TYPE_STRING" :
                                             getGType(decl);

         emitLine("g_param_spec_set_qdata(paramSpec, GVMOMI_QUARK_ARRAYTYPE, " +
                  "(gpointer)" + gArrayType + ");");
      }
   }

   private void emitGValueSet(VmodlDecl decl, String gValue, String value,
                              boolean checkOptional, boolean initAll)
   {
      String gType;
      String initType = "";
      boolean deref = false, ref = false;

      initType = getGType(decl);

      if (decl.isArray()) {
         emitLine("/* Array of '" + getTrueTypeString(decl) + "' */");

         gType = "boxed";
         initType = "G_TYPE_ARRAY";
      } else {
         switch (decl.getTypeId()) {
         case BOOLEAN:
            gType = "boolean";
            deref = true;
            break;
         case BYTE:
            gType = "schar";
            deref = true;
            break;
         case SHORT:
         case INT:
            gType = "int";
            deref = true;
            break;
         case LONG:
            gType = "int64";
            deref = true;
            break;
         case FLOAT:
            gType = "float";
            deref = true;
            break;
         case DOUBLE:
            gType = "double";
            deref = true;
            break;
         case TYPENAME:
         case METHODNAME:
         case PROPPATH:
         case STRING:
            gType = "string";
         break;
         case ENUM:
            gType = "enum";
            deref = true;
            break;
         case DATA:
         case MANAGED:
            gType = "object";
            break;
         case URI:
         case DATETIME:
         case BINARY:
            gType = "boxed";
            break;
         case ANY:
            gType = "boxed";
            ref = true;
            break;
         default:
            throw new RuntimeException("Invalid type");
         }
      }

      /*
       * If the field is optional, we need to deference it.
       */
      String qualifier = ref ? "&" :
         (checkOptional && deref) ? "*" : "";

      if (initAll) {
         emitLine("g_value_init(" + gValue + ", " + initType + ");");
      }

      emitLine("g_value_set_" + gType + "(" + gValue + ", " +
               qualifier + value + ");");
   }

   private void emitParamGetImpl(Property property, String cast)
   {
      VmodlDecl decl = property.getDecl();
      String propVar = "obj->" + getMemberName(property);

      if (decl.isManaged()) {
         if (decl.isArray()) {
            emitGetManagedObjectArray(propVar, cast);
         } else {
            emitGetManagedObject(propVar, propVar + "_managed_type", "value",
                                 cast);
         }
      } else if (decl.isAny()) {
         if (decl.isArray()) {
            /* Array of anyType */
            emitLine("if (" + propVar + "_managed_type) {");
            indent();

            emitGetManagedObjectArray(propVar, cast);
         } else {
            /* anyType */
            emitLine("if (" + propVar + "_managed_type" +
                     " != G_TYPE_INVALID) {");
            indent();

            emitLine("const gchar *instanceID = g_value_get_string(&" +
                     propVar + ");");

            emitLine("GValue moValue = { 0, };");

            emitLine("g_value_init(&moValue, " + propVar + "_managed_type" +
                     ");");

            emitGetManagedObject("instanceID", propVar + "_managed_type",
                                 "&moValue", cast);

            emitGValueSet(decl, "value", "moValue", false, false);

            emitLine("g_value_unset(&moValue);");
         }

         unindent();
         emitLine("} else {");

         indent();
         emitGValueSet(decl, "value", propVar, false, false);
         unindent();

         emitLine("}");
      } else {
         emitGValueSet(decl, "value", propVar, false, false);
      }
   }

   private void emitParamSetImpl(Property property, String cast)
   {
      VmodlDecl decl = property.getDecl();
      String propVar = "obj->" + getMemberName(property);

      /*
       * Release the old value before overwriting it.
       */
      emitParamFinalize(property, cast);

      if (decl.isArray()) {
         emitLine("/* Array of '" + getTrueTypeString(decl) + "' */");

         if (decl.isManaged()) {
            emitLine("{");
            indent();
            emitSetManagedObjectArray(propVar, cast);
            unindent();
            emitLine("}");
         } else if (decl.isAny()) {
            emitLine("{");
            indent();

            emitLine("GArray *array = g_value_get_boxed(value);");
            emitLine("if (array->len > 0 &&\n" +
                     "    G_VALUE_HOLDS(&g_array_index(array, GValue, 0), VMODL_TYPE_VMOMI_MANAGED_OBJECT)) {");

            indent();
            emitSetManagedObjectArray(propVar, cast);
            unindent();

            emitLine("} else {");

            indent();
            emitLine(propVar + " = g_value_dup_boxed(value);");
            unindent();

            emitLine("}");

            unindent();
            emitLine("}");
         } else {
            emitLine(propVar + " = g_value_dup_boxed(value);");
         }
      } else {
         switch (decl.getTypeId()) {
         case BOOLEAN:
            emitLine(propVar + " = g_value_get_boolean(value);");
            break;
         case BYTE:
            emitLine(propVar + " = g_value_get_schar(value);");
            break;
         case SHORT:
         case INT:
            emitLine(propVar + " = g_value_get_int(value);");
            break;
         case LONG:
            emitLine(propVar + " = g_value_get_int64(value);");
            break;
         case FLOAT:
            emitLine(propVar + " = g_value_get_float(value);");
            break;
         case DOUBLE:
            emitLine(propVar + " = g_value_get_double(value);");
            break;
         case TYPENAME:
         case METHODNAME:
         case PROPPATH:
         case STRING:
            /*
             * Always make a copy of the string.
             */
            emitLine(propVar + " = g_value_dup_string(value);");
            break;
         case ENUM:
            emitLine(propVar + " = g_value_get_enum(value);");
            break;
         case DATA: {
            String propCast = getGTypeCast(decl.getObject());

            if (decl.isLink()) {
               emitLine(propVar + " = " + propCast +
                        "(g_value_get_object(value));");
            } else {
               emitLine(propVar + " = " + propCast +
                        "(g_value_dup_object(value));");
            }
            }
            break;
         case MANAGED:
            emitLine("{");
            indent();

            emitSetManagedObject(propVar, "value", cast, true);

            unindent();
            emitLine("}");
            break;
         case URI:
         case DATETIME:
         case BINARY:
            emitLine(propVar + " = g_value_dup_boxed(value);");
            break;
         case ANY:
            emitLine("{");
            indent();

            emitLine("GValue *newValue = (GValue *)g_value_get_boxed(value);");

            emitLine();
            emitLine("if (G_IS_VALUE(newValue)) {");
            indent();

            emitLine("if (G_VALUE_HOLDS(newValue, VMODL_TYPE_VMOMI_MANAGED_OBJECT)) {");
            indent();

            emitLine("gchar *instanceID = NULL;");

            emitSetManagedObject("instanceID", "newValue", cast, false);

            emitLine("g_value_init(&" + propVar + ", G_TYPE_STRING);");
            emitLine("g_value_take_string(&" + propVar + ", instanceID);");
            emitLine(propVar + "_managed_type = G_VALUE_TYPE(newValue);");

            unindent();

            emitLine("} else {");
            indent();

            emitLine("g_value_init(&" + propVar + ", G_VALUE_TYPE(newValue));");
            emitLine("g_value_copy(newValue, &" + propVar + ");");

            unindent();

            emitLine("}");

            unindent();
            emitLine("}");

            unindent();
            emitLine("}");
            break;
         default:
            throw new RuntimeException("Invalid type");
         }
      }

      if (decl.isOptional()) {
         emitLine("g_object_set_data(self, " + qq(getMemberName(property)) +
                  ", (gpointer)(TRUE));");
      }
   }

   private void emitParamInit(Property property)
   {
      VmodlDecl decl = property.getDecl();

      if (!decl.isArray()) {
         switch (decl.getTypeId()) {
         case BOOLEAN:      /* Fall through. */
         case BYTE:         /* Fall through. */
         case SHORT:        /* Fall through. */
         case INT:          /* Fall through. */
         case LONG:         /* Fall through. */
         case FLOAT:        /* Fall through. */
         case DOUBLE:       /* Fall through. */
         case TYPENAME:     /* Fall through. */
         case METHODNAME:   /* Fall through. */
         case PROPPATH:     /* Fall through. */
         case STRING:       /* Fall through. */
         case ENUM:         /* Fall through. */
         case DATA:         /* Fall through. */
         case MANAGED:      /* Fall through. */
         case URI:          /* Fall through. */
         case DATETIME:     /* Fall through. */
         case BINARY:       /* Fall through. */
         case ANY:          /* Nothing to do. */
            break;
         default:
            throw new RuntimeException("Invalid type");
         }
      }
   }

   private boolean needsParamFinalize(VmodlObject obj)
   {
      for (Property property : obj.getPropertyList()) {
         VmodlDecl decl = property.getDecl();

         if (decl.isArray()) {
            /* All arrays get freed. */
            return true;
         }

         switch (decl.getTypeId()) {
         case TYPENAME:
         case METHODNAME:
         case PROPPATH:
         case STRING:
         case DATA:
         case MANAGED:
         case URI:
         case DATETIME:
         case BINARY:
         case ANY:
            return true;
         default:
            ;
         }
      }
      return false;
   }

   private void emitParamFinalize(Property property, String cast)
   {
      VmodlDecl decl = property.getDecl();
      String propVar = "obj->" + getMemberName(property);

      if (decl.isArray()) {
         emitLine("if (" + propVar + ") {");
         indent();

         if (decl.isManaged()) {
            emitFinalizeManagedObjectArray(propVar, cast);
         } else if (decl.isAny()) {
            emitLine("if (" + propVar + "_managed_type" +") {");
            indent();

            emitFinalizeManagedObjectArray(propVar, cast);

            unindent();
            emitLine("}");
         }

         emitLine("g_array_unref(" + propVar + ");");
         emitLine(propVar + " = NULL;");
         unindent();
         emitLine("}");
      } else {
         switch (decl.getTypeId()) {
         case BOOLEAN:      /* Fall through. */
         case BYTE:         /* Fall through. */
         case SHORT:        /* Fall through. */
         case INT:          /* Fall through. */
         case LONG:         /* Fall through. */
         case FLOAT:        /* Fall through. */
         case DOUBLE:       /* Fall through. */
         case ENUM:         /* Nothing to do for primitive types. */
            break;
         case TYPENAME:     /* Fall through. */
         case METHODNAME:   /* Fall through. */
         case PROPPATH:     /* Fall through. */
         case STRING:       /* Fall through. */
         case URI:          /* Fall through. */
         case DATETIME:
            emitLine("g_free(" + propVar + ");");
            break;
         case DATA:
            if (!decl.isLink()) {
               emitLine("if (" + propVar + ") {");
               indent();
               emitLine("g_object_unref(" + propVar + ");");
               unindent();
               emitLine("}");
            }
            break;
         case MANAGED:
            emitFinalizeManagedObject(propVar, cast, true);
            String gType = getGType(decl);
            emitLine(propVar + "_managed_type = " + gType + ";");
            break;
         case BINARY:
            emitLine("if (" + propVar + ") {");
            indent();
            emitLine("g_byte_array_free(" + propVar + ", TRUE);");
            unindent();
            emitLine("}");
            break;
         case ANY:
            emitLine("if (G_IS_VALUE(&" + propVar + ")) {");
            indent();
            emitLine("if (" + propVar + "_managed_type" +
                     " != G_TYPE_INVALID) {");
            indent();

            emitLine("const gchar *instanceID = g_value_get_string(&" +
               propVar + ");");

            emitFinalizeManagedObject("instanceID", cast, false);

            emitLine(propVar + "_managed_type = G_TYPE_INVALID;");

            unindent();
            emitLine("}");

            emitLine("g_value_unset(&" + propVar + ");");
            unindent();
            emitLine("}");
            break;
         default:
            throw new RuntimeException("Invalid type");
         }
      }
   }

   private void emitMethodImpl(Method method, VmodlObject obj)
   {
      /*
       * Emit the method.
       */
      String invokeStr = "gvmomi_session_invoke_method(";
      String padding = getPadding(invokeStr);


      emitMethodComment(method, obj);

      emitLine(formatMethodDef(method, obj));
      emitLine("{");
      indent(); {
         for (Field param: method.getParameterList()) {
            emitLine("GValue " + param.getName() + "Value = { 0, };");
         }

         emitLine();

         for (Field param: method.getParameterList()) {
            if (param.getDecl().isOptional()) {
               emitLine("if (" + param.getName() + " != NULL) {");
               indent(); {
                  emitGValueSet(param.getDecl(), "&" + param.getName() + "Value",
                                param.getName(), true, true);
               } unindent();
               emitLine("}");
            } else {
               emitGValueSet(param.getDecl(), "&" + param.getName() + "Value",
                             param.getName(), false, true);
            }
         }

         emitLine();

         emitLine("if (listener) {");
         indent(); {
            if (method.isTask()) {
               emitLine("gvmomi_listener_set_return_type(listener, VMODL_TYPE_VIM_TASK, FALSE);");
            } else {
               emitLine("gvmomi_listener_set_return_type(listener, " +
                        getGType(method.getReturnDecl()) + ", " +
                        (method.getReturnDecl().isArray() ? "TRUE" :
                         "FALSE") + ");");
            }
         } unindent();
         emitLine("}");

         emitLine();

         emitLine(invokeStr + "VMODL_VMOMI_MANAGED_OBJECT(vmodlObj)->session,");
         emitLine(padding + "G_OBJECT(vmodlObj),");
         emitLine(padding + qq(method.getWsdlName()) + ",");
         emitLine(padding + "listener,");

         for(Field param: method.getParameterList()) {
            emitLine(padding + qq(param.getName()) + ",");
            emitLine(padding + "&" + param.getName() + "Value,");
         }

         emitLine(padding + "NULL);");
         emitLine();

         for (Field param: method.getParameterList())
         {
            if (param.getDecl().isOptional()) {
               emitLine("if (" + param.getName() + " != NULL) {");
               indent();
            }

            emitLine("g_value_unset(&" + param.getName() + "Value);");

            if (param.getDecl().isOptional()) {
               unindent();
               emitLine("}");
            }
         }
      } unindent();
      emitLine("}");
   }

   private void emitComment(String comment)
   {
      if (comment != null) {
         comment = comment.trim();
         if (comment.isEmpty()) {
            comment = null;
         }
      }

      Pattern generic_eol = Pattern.compile("\r\n?|\n");

      if (comment != null) {
         /* Remove all xml tags. */
         comment = comment.replaceAll("<[^>]*>","");

         /* Replace all eol. */
         for (String line : generic_eol.split(comment)) {
            emitLine(" * " + line);
         }
      }
   }

   private void emitMethodComment(Method method, VmodlObject obj)
   {
      String comment = method.getComment();
      if (comment != null) {
         comment = comment.trim();
         if (comment.isEmpty()) {
            comment = null;
         }
      }

      String mainDesc = null;
      Hashtable<String, String> paramDescs = new Hashtable<String, String>();
      Hashtable<String, String> faultDescs = new Hashtable<String, String>();
      String returnDesc = null;

      /* Generic regex to process various eol formats */
      Pattern generic_eol = Pattern.compile("\r\n?|\n");

      /* Comment text with 'Returns' rewritten */
      String rewrittenComment = "";

      if (comment != null) {
         /* Change the <p> tags to para tags. */
         comment = comment.replaceAll("<p>","@para");

         /* Remove all the xml tags. */
         comment = comment.replaceAll("<[^>]*>","");

         /* Replace the Returns in the comment. */
         for (String line : generic_eol.split(comment)) {
            line = line.replaceAll("Returns", "Return-s");
            rewrittenComment += line + "\n";
         }

         String source = rewrittenComment;
         Pattern regex = Pattern.compile(
            "(.+?)((@param|@throws|@return|@para|@see|\\z).*)",
            Pattern.DOTALL);

         Matcher matcher = regex.matcher(source);

         if (matcher.find()) {
            /* Process the description of the main function. */
            mainDesc = matcher.group(1);

            source = matcher.group(2);
            regex = Pattern.compile(
               "(@param|@throws|@task|@return|@para|@see)(.+?)(?=@param|@throws|@task|@return|@para|@see|\\z)",
               Pattern.DOTALL);

            matcher = regex.matcher(source);

            /*
             * Process the remaining descriptions.
             */
            while (matcher.find()) {
               String type = matcher.group(1);
               String desc = matcher.group(2).trim();

               if (type.equals("@param")) {
                  Matcher nameMatcher = Pattern.compile("(.+?)[\\s](.*)", Pattern.DOTALL).matcher(desc);
                  if (nameMatcher.find()) {
                     /* Find the parameter name. */
                     String name = nameMatcher.group(1).trim();

                     /* The remaining is the description. */
                     desc = nameMatcher.group(2).trim();

                     paramDescs.put(name, desc);
                  }
               } else if (type.equals("@throws")) {
                  Matcher nameMatcher = Pattern.compile("(.+?)[\\s](.*)", Pattern.DOTALL).matcher(desc);
                  if (nameMatcher.find()) {
                     /* Find the name of the fault thrown. */
                     String name = nameMatcher.group(1).trim();

                     /* The remaining is the description. */
                     desc = nameMatcher.group(2).trim();

                     faultDescs.put(name, desc);
                  }
               } else if (type.equals("@return")) {
                  returnDesc = desc;
               } else if (type.equals("@see")) {
                  mainDesc = mainDesc + "<para/>\n" +
                     "<i>See:</i> " + desc;
               } else if (type.equals("@para")) {
                  mainDesc = mainDesc + "<para/>\n" + desc;
               } else if (type.equals("@task")) {
                  /* @task descriptions are ignored. */
               }
            }
         }
      }

      emitLine("/**");
      emitLine(" * " + getMethodName(method, obj) + ":");
      emitLine(" * @vmodlObj: self (#" + getGInstanceName(obj) + ")");

      for (Field param: method.getParameterList()) {
         emitLine(" * @" + param.getName() + ": #" +
               getTypeDesc(param.getDecl()) + " " +
               (param.getDecl().isOptional() ? "(Optional)" : ""));

         String desc;
         desc = paramDescs.get(param.getName());

         if (desc == null) {
            emitLine(" *      " + "Undocumented.");
         } else {
            Matcher formatter = Pattern.compile("(\r\n?|\n)").matcher(desc);
            emitLine(" *      " + formatter.replaceAll("$1 * "));
         }
      }

      emitLine(" * @listener: #GVmomiListener to receive completion and update" +
               " events");

      emitLine(" *");

      if (mainDesc == null) {
         emitLine(" *   " + "Method is undocumented.");
      } else {
         Matcher formatter = Pattern.compile("(\r\n?|\n)").matcher(mainDesc);
         emitLine(" *   " + formatter.replaceAll("$1 * "));
      }

      emitLine(" *");
      emitLine(" * WSDL Name: " + qq(method.getWsdlName()));
      emitLine(" *");
      emitLine(" * Faults thrown:");
      emitLine(" * <itemizedlist>");

      for (VmodlObject fault : method.getFaultList()) {
         emitLine(" * <listitem>" + fault.getClassName() + ": #" +
            getGInstanceName(fault));

         String desc;
         desc = faultDescs.get(fault.getClassName());

         if (desc == null) {
            emitLine(" *      " + "Undocumented.</listitem>");
         } else {
            Matcher formatter = Pattern.compile("(\r\n?|\n)").matcher(desc);
            emitLine(" *      " + formatter.replaceAll("$1 * ") + "</listitem>");
         }
      }
      emitLine(" * </itemizedlist>");
      emitLine(" *");
      emitLine(" * Return type: #" + getTypeDesc(method.getReturnDecl()));

      if (!getTypeDesc(method.getReturnDecl()).equals("void") &&
          returnDesc == null) {
         emitLine(" *   " + "Return type is undocumented.");
      } else if (returnDesc != null) {
         Matcher formatter = Pattern.compile("(\r\n?|\n)").matcher(returnDesc);
         emitLine(" *   " + formatter.replaceAll("$1 * "));
      }

      if (method.isInternal()) {
         emitLine(" *");
         emitLine(" * This is an internal method.\n");
      }

      emitLine(" */");
      emitLine();
   }

   private String getHeaderFile(VmodlObject obj)
   {
      return getHeaderFile(obj, _headerDirectory);
   }

   private void findHeaderSet(VmodlObject obj, TreeSet<String> headerSet)
   {
      String dependHeader = getHeaderFile(obj);

      /*
       * If the header is already in the set, then we don't need to recurse.
       */
      if (headerSet.contains(dependHeader)) {
         return;
      }

      /*
       * Add this header to the list.
       */
      headerSet.add(dependHeader);

      /*
       * Recurse into all dependencies.
       */
      for (VmodlObject tobj : obj.getAllDependencies()) {
         findHeaderSet(tobj, headerSet);
      }
   }

   /*
    * Builds the C file name from the qualified class name, with the
    * "::" separators removed.
    */
   private  String getCFile(VmodlObject obj, String directory)
   {
      String className = getQualifiedClassName(obj);

      if (className.startsWith("::")) {
         className = className.replaceFirst("::", "");
      }

      String filename = className.replaceAll("::", "") + ".c";

      if (directory.length() > 0) {
         filename = directory + "/" + filename;
      }

      return filename;
   }

   private String getCFile(VmodlObject obj)
   {
      return getCFile(obj, _directory);
   }

   private void emitNameMap(List<VmodlObject> objects)
   {
      beginFile(_directory + "/nameMap.c");
      emitFileHeader();

      emitLine("#include " + qq(_headerDirectory + "/" +
                                _packageName + "NameMap.h"));
      emitLine();

      for (VmodlObject obj : objects) {
         if (obj.getContainer() == null) {
            emitLine("#include " + qq(getHeaderFile(obj)));
         }
      }

      emitLine();
      emitLine("void");
      emitLine("vmodl_" + _packageName + "_populate_name_map(GHashTable *table)");
      emitLine("{");
      indent(); {
         emitLine("GType type;");
         emitLine("const gchar *name;");

         for (VmodlObject obj : objects) {
            emitLine();
            emitLine("type = " + getGTypeName(obj) + ";");
            emitLine("name = g_type_get_qdata(type, GVMOMI_QUARK_WSDLNAME);");
            emitLine("g_hash_table_insert(table, " +
                     "(gpointer)name, (gpointer)type);");
         }
      } unindent();
      emitLine("}");
      emitLine();

      endFile();
   }

   private void emitVersionEntry(Version version, String key, String varName,
                                 String taskTypeName)
   {
      emitLine("entry = g_new(GVmomiVersionEntry, 1);");
      emitLine("entry->vmodlName = " + varName + ";");
      emitLine("entry->taskReturnType = " + taskTypeName + ";");
      emitLine("entry->versions = g_ptr_array_new();");

      for (Version parent : GObjectEmitter.getTargetVersions()) {
         if (version.isAncestor(parent)) {
            emitLine("g_ptr_array_add(entry->versions, " +
                     "(gpointer)" + parent.getVmodlName().replace(".", "") +
                     "wsdl);");
         }
      }

      emitLine("g_hash_table_insert(table, (gpointer)" + key + ", " +
               "(gpointer)entry);");
      emitLine();
   }

   private void emitVersionMap()
   {
      VmodlDecl taskDecl = Method.taskReturnDecl();
      String taskTypeName = (taskDecl == null) ? "G_TYPE_NONE" :
                            getGTypeName(taskDecl.getObject());
      List<Version> targetVersions = GObjectEmitter.getTargetVersions();

      beginFile(_directory + "/versionMap.c");
      emitFileHeader();

      emitLine("#include " + qq(_headerDirectory + "/" +
                                _packageName + "VersionMap.h"));
      emitLine("#include " + qq("gvmomi/gvmomiInt.h"));

      if (taskDecl != null) {
         emitLine("#include " + qq(getHeaderFile(taskDecl.getObject())));
      }

      emitLine();

      for (Version version : targetVersions) {
         String vmodlName = version.getVmodlName().replace(".", "");
         String wireId = version.getUniqueWireId();

         /* Declare vmodl names and wire IDs */
         emitLine("static const gchar *" + vmodlName +
                  " = " + qq(version.getVmodlName()) + ";");

         emitLine("static const gchar *" + vmodlName + "wsdl" +
                  " = " + qq(version.getWireNs() + (wireId == null ?
                                                    "" : "/" + wireId)) + ";");

         /* Handle legacy namespaces for the same vmodl versions */
         if (version.isLegacy()) {
            emitLine("static const gchar *" + vmodlName + "Legacy" +
                     " = " + qq(version.getWireNs()) + ";");
         }
      }

      emitLine();
      emitLine("void");
      emitLine("vmodl_" + _packageName + "_populate_version_map(GHashTable *table)");
      emitLine("{");
      indent(); {
         emitLine("GVmomiVersionEntry *entry = NULL;");
         emitLine();

         for (Version version : targetVersions) {
            String varName = version.getVmodlName().replace(".", "");

            /* Populate the version map with the wire ID for this version */
            emitVersionEntry(version, varName + "wsdl", varName, taskTypeName);

            /* Handle legacy versions */
            if (version.isLegacy()) {
               emitVersionEntry(version, varName + "Legacy", varName,
                                taskTypeName);
            }
         }
      } unindent();
      emitLine("}");
      emitLine();

      for (Version version : targetVersions) {
         if (!shouldEmitVersionForClass(version, _packageName)) {
            continue;
         }

         String varName = version.getVmodlName().replace(".", "") + "wsdl";

         emitLine("GQuark");
         emitLine(getVersionQuarkName(version).toLowerCase() + "(void)");
         emitLine("{");
         indent(); {
            emitLine("return g_quark_from_static_string(" + varName + ");");
         } unindent();
         emitLine("}");
         emitLine();
      }

      endFile();
   }

   private void emitPDef(List<VmodlObject> objects)
   {
      beginFile(_directory + "/exports.pdef");

      emitLine("# Generated File. Do not Edit");
      emitLine();

      indent(); {
         for (VmodlObject obj : objects) {
            emitLine(getGetType(obj));

            /*
             * Export all methods.
             */
            if (obj instanceof ManagedObject) {
               indent(); {
                  for(Method method : ((ManagedObject) obj).getMethodList()) {
                        emitLine(getMethodName(method, obj));
                  }
               } unindent();
            }

            emitLine();
         }

         for (Version version : GObjectEmitter.getTargetVersions()) {
            if (!shouldEmitVersionForClass(version, _packageName)) {
               continue;
            }

            emitLine(getVersionQuarkName(version).toLowerCase());
         }
      } unindent();

      endFile();
   }

   private void emitSubdirMk(List<VmodlObject> objects)
   {
      beginFile(_directory + "/Subdir.mk");

      emitLine("SUBDIR_FILES :=");

      for (VmodlObject obj : objects) {
         emitLine("SUBDIR_FILES += " + getCFile(obj, ""));
      }

      emitLine("SUBDIR_FILES += nameMap.c");
      emitLine("SUBDIR_FILES += versionMap.c");
      endFile();
   }

   /*
    * Helper functions
    */

   private void emitGetManagedObject(String propVar, String gType,
                                     String value, String cast)
   {
      emitLine("if (" + propVar + ") {");
      indent(); {
         emitLine("GVmomiMOMgr *moMgr = gvmomi_session_get_momgr(" +
                  cast + "(obj)->session);");
         emitLine("if (moMgr == NULL) {");
         indent(); {
            emitLine("g_warning(\"Failed to get the GVmomiMOMgr to get " +
                     "property %s of type %s.\\n\", " +
                     propVar + ", g_type_name(" + gType + "));");
         } unindent();
         emitLine("} else {");
         indent(); {
            emitLine("GObject *mo = gvmomi_momgr_lookup_or_create(moMgr, " +
                     propVar + ", " + gType + ");");
            emitLine("g_value_set_object(" + value + ", mo);");
         } unindent();
         emitLine("}");
      } unindent();
      emitLine("}");
   }

   private void emitGetManagedObjectArray(String propVar, String cast)
   {
      emitLine("if (" + propVar + ") {");
      indent(); {
         emitLine("guint i;");
         emitLine("GVmomiMOMgr *moMgr = gvmomi_session_get_momgr(" +
                  cast + "(obj)->session);");
         emitLine("if (moMgr == NULL) {");
         indent(); {
            emitLine("g_warning(\"Failed to get the GVmomiMOMgr to get " +
                     "an array\\n\");");
         } unindent();
         emitLine("} else {");
         indent(); {
            emitLine("GArray *moArray = g_array_new(FALSE, TRUE, sizeof(GValue));");
            emitLine("g_array_set_clear_func(moArray, (GDestroyNotify)g_value_unset);");
            emitLine("for (i = 0; i < " + propVar + "->len; i++) {");
            indent(); {
               emitLine("GValue item = { 0, };");
               emitLine("const gchar *instanceID = g_value_get_string(&g_array_index(" +
                        propVar + ", GValue, i));");
               emitLine("GObject *mo = gvmomi_momgr_lookup_or_create(moMgr, " +
                        "instanceID, g_array_index(" +
                        propVar + "_managed_type" +
                        ", GType, i));");
               emitLine("g_value_init(&item, G_OBJECT_TYPE(mo));");
               emitLine("g_value_set_object(&item, mo);");
               emitLine("g_array_append_val(moArray, item);");
            } unindent();
            emitLine("}");
            emitLine("g_value_take_boxed(value, moArray);");
         } unindent();
         emitLine("}");
      } unindent();
      emitLine("}");
   }

   private void emitSetManagedObject(String propVar, String value,
                                     String cast, boolean emitType)
   {
      emitLine("GObject *mo = g_value_get_object(" + value + ");");
      emitLine("if (mo) {");
      indent(); {
         emitLine(propVar + " = g_strdup(" + "VMODL_VMOMI_MANAGED_OBJECT" + "(mo)->instanceID);");
         emitLine(cast + "(obj)->session = " +
                  "VMODL_VMOMI_MANAGED_OBJECT" + "(mo)->session;");
         if (emitType) {
            emitLine(propVar + "_managed_type" + " = G_OBJECT_TYPE(mo);");
         }
      } unindent();
      emitLine("}");
   }

   private void emitSetManagedObjectArray(String propVar, String cast)
   {
      emitLine("GArray *moArray = g_value_get_boxed(value);");
      emitLine("if (moArray) {");
      indent(); {
         emitLine("guint i;");
         emitLine(propVar + " = g_array_new(FALSE, TRUE, sizeof(GValue));");
         emitLine("g_array_set_clear_func(" + propVar +
                  ", (GDestroyNotify)g_value_unset);");
         emitLine(propVar + "_managed_type" +
                  " = g_array_new(FALSE, FALSE, sizeof(GType));");
         emitLine("for (i = 0; i < moArray->len; i++) {");
         indent(); {
            emitLine("GObject *mo = g_value_get_object(&g_array_index(moArray, GValue, i));");
            emitLine("if (mo) {");
            indent(); {
               emitLine("GValue item = { 0, };");
               emitLine("g_value_init(&item, G_TYPE_STRING);");
               emitLine("g_value_set_string(&item, " +
                        "VMODL_VMOMI_MANAGED_OBJECT" + "(mo)->instanceID);");
               emitLine("g_array_append_val(" + propVar + ", item);");
               emitLine("g_array_append_val(" + propVar + "_managed_type" +
                        ", G_OBJECT_TYPE(mo));");
               emitLine("if (i == 0) {");
               indent(); {
                  emitLine(cast + "(obj)->session = " +
                           "VMODL_VMOMI_MANAGED_OBJECT" + "(mo)->session;");
               } unindent();
               emitLine("}");
            } unindent();
            emitLine("}");
         } unindent();
         emitLine("}");
      } unindent();
      emitLine("}");
   }

   private void emitFinalizeManagedObject(String propVar, String cast,
                                          boolean freeVar)
   {
      emitLine("if (" + propVar + ") {");
      indent(); {
         emitLine("GVmomiMOMgr *moMgr = " +
            "gvmomi_session_get_momgr(" + cast + "(obj)->session);");
         emitLine("if (moMgr) {");
         indent(); {
            emitLine("GObject *mo = gvmomi_momgr_lookup(moMgr, " +
               propVar + ");");
            emitLine("if (mo) {");
            indent(); {
               emitLine("g_object_ref_sink(mo);");
               emitLine("g_object_unref(mo);");
            } unindent();
            emitLine("}");
         } unindent();
         emitLine("}");

         if (freeVar) {
            emitLine("g_free(" + propVar + ");");
            emitLine(propVar + " = NULL;");
         }
      } unindent();
      emitLine("}");
   }

   private void emitFinalizeManagedObjectArray(String propVar, String cast)
   {
      emitLine("guint i;");
      emitLine("GVmomiMOMgr *moMgr = gvmomi_session_get_momgr(" +
               cast + "(obj)->session);");
      emitLine("if (moMgr) {");
      indent(); {
         emitLine("for (i = 0; i < " + propVar + "->len; i++) {");
         indent(); {
            emitLine("GValue *value = &g_array_index(" + propVar + ", GValue, i);");
            emitLine("const gchar *instanceID = g_value_get_string(value);");
            emitLine("GObject *mo = gvmomi_momgr_lookup(moMgr, instanceID);");
            emitLine("if (mo) {");
            indent(); {
               emitLine("g_object_ref_sink(mo);");
               emitLine("g_object_unref(mo);");
            } unindent();
            emitLine("}");
         } unindent();
         emitLine("}");
      } unindent();
      emitLine("}");

      emitLine("g_array_free(" + propVar + "_managed_type" + ", TRUE);");
      emitLine(propVar + "_managed_type" + " = NULL;");
   }

   private void emitSignalEnum(VmodlObject obj, boolean isData)
   {
      emitLine("/* Signals */");
      emitLine("enum {");
      indent(); {
         if (!isData) {
            emitLine(getGTypeCast(obj) + "_LEAVE,");
         }
         emitLine(getGTypeCast(obj) + "_ARRAY_NOTIFY,");
         emitLine(getGTypeCast(obj) + "_LAST_SIGNAL,");
      } unindent();

      emitLine("};");
      emitLine();

      emitLine("static guint " + getMethodPrefix(obj) + "_signals[" +
               getGTypeCast(obj) + "_LAST_SIGNAL] = { 0, };");
      emitLine();
   }

   private void emitLeaveImpl(VmodlObject obj)
   {
      emitLine("/**");
      emitLine(" * " + getGInstanceName(obj) + "::leave:");
      emitLine(" * @object: The object on which the signal was emitted");
      emitLine(" * ");
      emitLine(" * The leave signal is emitted when a managed object is destroyed");
      emitLine(" * on the server. From this point on, clients will no longer receive");
      emitLine(" * updates on the object's properties, and attempts to invoke methods");
      emitLine(" * on it will result in a fault being returned by the server.");
      emitLine(" */");

      emitLine(getMethodPrefix(obj) + "_signals[" +
               getGTypeCast(obj) + "_LEAVE" + "] =");
      emitLine("   g_signal_new(\"leave\",");
      emitLine("                G_TYPE_FROM_CLASS(klass),");
      emitLine("                G_SIGNAL_RUN_FIRST | G_SIGNAL_NO_RECURSE | " +
               "G_SIGNAL_ACTION,");
      emitLine("                G_STRUCT_OFFSET(" + getGClassName(obj) +
               ", leave),");
      emitLine("                NULL, NULL,");
      emitLine("                g_cclosure_marshal_VOID__VOID,");
      emitLine("                G_TYPE_NONE,");
      emitLine("                0);");
   }

   private void emitArrayNotifyImpl(VmodlObject obj)
   {
      emitLine("/**");
      emitLine(" * " + getGInstanceName(obj) + "::array_notify:");
      emitLine(" * @object: The object on which the signal was emitted");
      emitLine(" * @pspec: The #GParamSpec of the property which changed");
      emitLine(" * @added: Whether the notification is of an add or a remove");
      emitLine(" * @value: The added or removed value");
      emitLine(" * ");
      emitLine(" * The array_notify signal is emitted when an element is added");
      emitLine(" * or removed from an array property.");
      emitLine(" */");

      emitLine(getMethodPrefix(obj) + "_signals[" +
               getGTypeCast(obj) + "_ARRAY_NOTIFY" +"] =");
      emitLine("   g_signal_new(\"array_notify\",");
      emitLine("                G_TYPE_FROM_CLASS(klass),");
      emitLine("                G_SIGNAL_RUN_FIRST | G_SIGNAL_NO_RECURSE | " +
               "G_SIGNAL_DETAILED |");
      emitLine("                G_SIGNAL_NO_HOOKS | G_SIGNAL_ACTION,");
      emitLine("                G_STRUCT_OFFSET(" + getGClassName(obj) +
               ", array_notify),");
      emitLine("                NULL, NULL,");
      emitLine("                gvmomi_marshal_VOID__PARAM_BOOLEAN_BOXED,");
      emitLine("                G_TYPE_NONE,");
      emitLine("                3, G_TYPE_PARAM, G_TYPE_BOOLEAN, G_TYPE_VALUE);");
   }

   private void emitWrapInit(List<VmodlObject> objects)
   {
      beginFile(_directory + "/wrapInit.cc");
      emitFileHeader();

      emitLine("#include <glibmm.h>");
      emitLine();

      for (VmodlObject obj : objects) {
         if (obj.getContainer() == null) {
            emitLine("#include " + qq(getHeaderFile(obj)));
         }
      }

      emitLine();
      emitLine("static void");
      emitLine("vmodl_" + _packageName + "_wrap_init(Glib::WrapNewFunction wrapNew)");
      emitLine("{");

      indent(); {
         for (VmodlObject obj : objects) {
            if (!(obj instanceof DataObject || obj instanceof ManagedObject)) {
               continue;
            }

            emitLine("Glib::wrap_register(" + getGTypeName(obj) + ", wrapNew);");
         }
      } unindent();

      emitLine("}");
      emitLine();

      endFile();
   }

   private final String _directory;
   private final String _packageName;
   private final String _headerDirectory;
   private List<String> _includeList = new ArrayList<String>();
}

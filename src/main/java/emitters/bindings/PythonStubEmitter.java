package emitters.bindings;

import emitters.NsVersionAliases;
import emitters.Services;
import emitters.Versions;
import emitters.VmodlEmitter;
import emitters.model.DataObject;
import emitters.model.ManagedObject;
import emitters.model.MetaVersion;
import emitters.model.Method;
import emitters.model.Parameter;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlApi;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Emitter class that generates a Python stub file that will be used by the
 * Core Python Library to discover the managed object/data objects in the
 * VSphere library
 *
 */
public class PythonStubEmitter extends VmodlEmitter {

   private final String _filename;

   private final boolean _emitDevVersions;

   public PythonStubEmitter(String filename, boolean isInternal) {
      _filename = filename;
      _emitDevVersions = isInternal;
      setHideInternalDecls(!isInternal);
      setHideUndocumentedDecls(!isInternal);
   }

   public boolean shouldEmitVersion(Version version) {
      return _emitDevVersions || version.getKind() == Version.Kind.LTS;
   }

   @Override
   public boolean shouldGenerateFor(Parameter param) {
      Version paramVersion = param.getVersion();
      if (paramVersion == null) {
         // Null means unset, needs to be bypassed.
         return true;
      }
      return shouldEmitVersion(paramVersion) && Versions.isTargetNewerThan(paramVersion);
   }

   @Override
   protected boolean shouldGenerate(VmodlApi vmodlApi) {
      Version vmodlVersion = vmodlApi.getVersion();
      if (hideUndocumentedDecls() && vmodlApi.isUndocumented()) {
         return false;
      }
      if (hideInternalDecls() && Versions.isInternalAtTarget(vmodlApi)) {
         return false;
      }
      return shouldEmitVersion(vmodlVersion) && Versions.isTargetNewerThan(vmodlVersion);
   }

   private String privqq(String privilegeId) {
      if (privilegeId == null) {
         return "None";
      }
      return qq(privilegeId);
   }

   @Override
   public void emitObjects(List<VmodlObject> objects) {
      beginFile(_filename);
      emitLine("# ******* WARNING - AUTO GENERATED CODE - DO NOT EDIT *******");
      emitLine("from .VmomiSupport import CreateDataType, CreateManagedType");
      emitLine("from .VmomiSupport import CreateEnumType");
      emitLine("from .VmomiSupport import AddVersion, AddVersionParent");
      emitLine("from .VmomiSupport import AddBreakingChangesInfo");
      emitLine("from .VmomiSupport import F_LINK, F_LINKABLE");
      emitLine("from .VmomiSupport import F_OPTIONAL, F_SECRET");
      emitLine("from .VmomiSupport import newestVersions, ltsVersions");
      emitLine("from .VmomiSupport import dottedVersions, oldestVersions");
      emitLine();
      MetaVersion mv = Versions.getMetaVersion(Versions.getVmodlNamespace());
      if (mv != null) {
         for (Map.Entry<String, Integer> e : mv.getBreakingChanges()) {
            emitLine("AddBreakingChangesInfo("
                  + qq(e.getKey()) + ", "
                  + qq(Versions.getVmodlNamespace()) + ", "
                  + e.getValue() + ")");
         }
      }
      Version targetVersion = Versions.getTargetVersion();
      for (Version version: Versions.getVersions()) {
         if (!shouldEmitVersion(version) || !targetVersion.isAncestor(version)) {
            continue;
         }
         String printableWireId = version.getPrintableWireId();
         emitLine("AddVersion("
                  + qq(version.getVmodlName()) + ", "
                  + qq(version.getWireNs()) + ", "
                  + qq(printableWireId)
                  + ", " + (version.isLegacy() ? "1" : "0")
                  + ", " + qq(Services.schemaNamespaceId(version))
                  + ")");
      }

      for (Version version: Versions.getVersions()) {
         if (!shouldEmitVersion(version) || !targetVersion.isAncestor(version)) {
            continue;
         }
         for (Version parent: Versions.getVersions()) {
            if (!version.isAncestor(parent) || !shouldEmitVersion(parent)) {
               continue;
            }
            emitLine("AddVersionParent("
                     + qq(version.getVmodlName()) + ", "
                     + qq(parent.getVmodlName())
                     + ")");
         }
      }

      // Emit maturity info on version
      if (emitMaturityInfo()) {
         emitLine();
         for (NsVersionAliases.Entry entry : Versions.getNsVersionAliases()) {
            if (!shouldEmitVersion(entry.version)) continue;
            emitLine(entry.label.toLowerCase() + "Versions.Add("
                     + qq(entry.version.getVmodlName())
                     + ")");
         }
      }

      emitLine();
      // Emit the vmodls
      for (VmodlObject obj : objects) {
         emitObject(obj);
      }
      endFile();
   }

   private boolean emitMaturityInfo() {
      // Skip maturity info for a few vmodl namespaces
      boolean isBlacklisted = _filename.contains("_typeinfo_core")
                              || _filename.contains("_typeinfo_query")
                              || _filename.contains("_typeinfo_hostd");
      return !isBlacklisted;
   }

   private void emitObject(VmodlObject obj)
   {
      switch (obj.getKind()) {
         case DataObject:
            emitDataObject((DataObject)obj);
            break;
         case Enum:
            emitEnum((emitters.model.Enum)obj);
            break;
         case ManagedObject:
            emitManagedObject((ManagedObject)obj);
            break;
         default:
            throw new RuntimeException("Unexpected object type");
      }

      for (VmodlObject nestedObj : obj.getNestedList()) {
         emitObject(nestedObj);
      }
   }

   private void emitManagedObject(ManagedObject obj)
   {
      if (!shouldGenerateFor(obj)) {
         return;
      }

      String str = "CreateManagedType(";
      str += qq(obj.getQualifiedVmodlType()) + ", ";
      str += qq(obj.getWsdlName()) + ", ";
      str += qq(obj.getBaseObject().getQualifiedVmodlType()) + ", ";
      str += qq(obj.getVersion().getVmodlName()) + ", ";

      List<String> properties = new ArrayList<String>();
      List<String> methods = new ArrayList<String>();

      for (Property property : obj.getPropertyList()) {
         if (!shouldGenerateFor(obj, property)) {
            continue;
         }
         properties.add("("
               + qq(property.getName()) + ", "
               + qq(vmodlTypeName(property.getDecl())) + ", "
               + qq(property.getVersion().getVmodlName()) + ", "
               + fieldFlags(property.getDecl()) + ", "
               + privqq(property.getPrivilegeId())
               + ")");
      }
      for (Method method : obj.getMethodList()) {
         if (!shouldGenerateFor(obj, method)) {
            continue;
         }
         String s = "(" + qq(method.getName()) + ", ";
         s += qq(method.getWsdlName()) + ", ";
         s += qq(method.getVersion().getVmodlName()) + ", ";

         s += "(";
         for (Parameter param: method.getParameterList()) {
            if (!shouldGenerateFor(param)) {
               continue;
            }
            s += "("
                 + qq(param.getName()) + ", "
                 + qq(vmodlTypeName(param.getDecl())) + ", "
                 + qq((param.getVersion() != null ? param.getVersion() : method.getVersion()).getVmodlName()) + ", "
                 + fieldFlags(param.getDecl()) + ", "
                 + privqq(param.getPrivilegeId())
                 + "),";
         }
         s += "), ";

         VmodlDecl methodReturnDecl = method.getReturnDecl();
         VmodlDecl decl = method.isTask() && Method.taskReturnDecl() != null ?
                             Method.taskReturnDecl() : methodReturnDecl;
         s += "("
                 + fieldFlags(methodReturnDecl) + ", "
                 + qq(vmodlTypeName(decl)) + ", "
                 + qq(vmodlTypeName(methodReturnDecl))
                 + ")" + ", ";
         s += privqq(method.getPrivilegeId()) + ", ";

         List<DataObject> faults = method.getFaultList();
         if (faults != null && faults.size() > 0) {
            s += "[";
            for (VmodlObject fault : faults) {
               s += qq(fault.getQualifiedVmodlType()) + ", ";
            }
            s += "]";
         } else {
            s += "None";
         }
         s += ")";

         methods.add(s);
      }

      if (properties.size() > 0) {
         str += "[" + join(properties, ", ") + "]";
      } else {
         str += "None";
      }
      str += ", ";

      if (methods.size() > 0) {
         str += "[" + join(methods, ", ") + "]";
      } else {
         str += "None";
      }
      str += ")";
      emitLine(str);
   }

   private void emitDataObject(DataObject obj)
   {
      if (!shouldGenerateFor(obj)) {
         return;
      }

      String str = "CreateDataType(";
      str += qq(obj.getQualifiedVmodlType()) + ", ";
      str += qq(obj.getWsdlName()) + ", ";
      str += qq(obj.getBaseObject().getQualifiedVmodlType()) + ", ";
      str += qq(obj.getVersion().getVmodlName()) + ", ";

      List<String> properties = new ArrayList<String>();
      for (Property property : obj.getPropertyList()) {
         if (!shouldGenerateFor(obj, property)) {
            continue;
         }
         VmodlDecl decl = property.getDecl();

         properties.add("("
               + qq(property.getName()) + ", "
               + qq(vmodlTypeName(decl)) + ", "
               + qq(property.getVersion().getVmodlName()) + ", "
               + fieldFlags(decl)
               + ")");
     }

      if (properties.size() > 0) {
         str += "[" + join(properties, ", ") + "]";
      } else {
         str += "None";
      }

      str += ")";
      emitLine(str);
   }

   private String fieldFlags(VmodlDecl decl) {
      List<String> flags = new ArrayList<String>();
      if (decl.isLink()) {
         flags.add("F_LINK");
      }
      if (decl.isLinkable()) {
         flags.add("F_LINKABLE");
      }
      if (decl.isOptional()) {
         flags.add("F_OPTIONAL");
      }
      if (decl.isSecret()) {
         flags.add("F_SECRET");
      }
      String result = join(flags, " | ");
      return result.isEmpty() ? "0" : result;
   }

   private void emitEnum(emitters.model.Enum obj)
   {
      if (!shouldGenerateFor(obj)) {
         return;
      }

      String str = "CreateEnumType(";
      str += qq(obj.getQualifiedVmodlType()) + ", ";
      str += qq(obj.getWsdlName()) + ", ";
      str += qq(obj.getVersion().getVmodlName()) + ", ";

      List<String> values = new ArrayList<String>();
      for (String value : obj.getValueList()) {
         values.add(qq(value));
      }

      str += "[" + join(values, ", ") + "])";
      emitLine(str);
   }

   public static String vmodlTypeName(VmodlDecl decl) {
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
            typeName = "string";
            break;
         case DATETIME:
            typeName = "vmodl.DateTime";
            break;
         case TYPENAME:
            typeName = "vmodl.TypeName";
            break;
         case METHODNAME:
            typeName = "vmodl.MethodName";
            break;
         case PROPPATH:
            typeName = "vmodl.PropertyPath";
            break;
         case URI:
            typeName = "vmodl.URI";
            break;
         case BINARY:
            typeName = "vmodl.Binary";
            break;
         case ANY:
            typeName = "anyType";
            break;
         case VOID:
            typeName = "void";
            break;
         case ENUM:
         case MANAGED:
         case DATA:
            VmodlObject obj = decl.getObject();
            if (obj != null) {
               typeName = obj.getQualifiedVmodlType();
            } else {
               if (decl.isData()) {
                  typeName = "vmodl.DataObject";
               } else {
                  typeName = "vmodl.ManagedObject";
               }
            }
            break;
         default:
            throw new RuntimeException("Unexpected object type");
      }

      if (decl.isArray()) {
         typeName += "[]";
      }
      return typeName;
   }
}

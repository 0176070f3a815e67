/*
 * Writes the loaded VMODL model back out as Java-style source files, with one full pass for each
 * API filter named in the options. The constructor turns the colon-separated filter option into a
 * map of filters. For each filter, emitObjects sets the shared _folder, _filter and _versionSet
 * fields, then writes one file per top-level object that passes the filter, and nested objects are
 * written inside their parent. Annotation builders record each object's, property's and method's
 * version into _versionSet as a side effect, so version declarations and package-info files can
 * only be written after all objects of that pass. All text is built as strings and written through
 * the inherited emitLine, emitPartial and indent calls.
 */
package emitters.generators.vmodl;

import emitters.ApiFilter;
import emitters.ObjectRegistry;
import emitters.Services;
import emitters.Utils;
import emitters.VmodlEmitter;
import emitters.model.DataObject;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.Parameter;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlApi;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import vmodl.dynamic;
import vmodl.internal;
import vmodl.internalBefore;
import vmodl.link;
import vmodl.linkable;
import vmodl.localizable;
import vmodl.map;
import vmodl.optional;
import vmodl.privilege;
import vmodl.readonly;
import vmodl.secret;
import vmodl.service;
import vmodl.sessionSpecific;
import vmodl.set;
import vmodl.silent;
import vmodl.subprivilege;
import vmodl.subprivileges;
import vmodl.supportsManagedObjectsOf;
import vmodl.task;
import vmodl.undocumented;
import vmodl.versionDef;
import vmodl.versionedSupertype;
import vmodl.versionedSupertypes;
import vmodl.wsdlName;

public class SourceEmitter extends VmodlEmitter {
   /**
    * Option keys read from the options map, followed by the three filter names the filter option
    * accepts.
    */
   private static final String FILTER = "filter";
   private static final String FOLDER_EXT = "folder.ext";
   private static final String STABLE_VMODL = "stable";
   private static final String RELEASED_ONLY = "released";
   private static final String PREV_RELEASE = "previous.release";

   /**
    * Splits the filter option on ':'. For example, "stable:released" yields two map entries, and
    * "stable:stable" collapses into one. Any other name throws at once, before any output is
    * written.
    */
   public SourceEmitter(final Map<String, String> options, final String folder) {
      _originalFolder = folder;
      _folderExt = options.get(FOLDER_EXT);
      String rawFilterOption = options.get(FILTER);
      String[] filters = rawFilterOption.split(":");
      for (String filter: filters) {
         if (filter.equals(STABLE_VMODL)) {
            _filterMap.put(filter, ApiFilter.getStableAPIsFilter());
         } else if (filter.equals(RELEASED_ONLY)) {
            _filterMap.put(filter, ApiFilter.getReleasedAPIsFilter());
         } else if (filter.equals(PREV_RELEASE)) {
            _filterMap.put(filter, ApiFilter.getPreviousReleaseAPIsFilter());
         } else {
            throw new RuntimeException(
                  "Unknown filter option given: \"" + filter + "\"");
         }
      }
      if (_filterMap.isEmpty()) {
         throw new RuntimeException("No filter given for VmodlReemitter");
      }
      // These base objects are looked up once so emitHeader can compare against them by identity
      // and leave out an extends clause that names one of them.
      _managedObject =
            ObjectRegistry.getObject(Utils.ManagedObjectClassName);
      _dataObject = ObjectRegistry.getObject(Utils.DataObjectClassName);
      _dynamicData = ObjectRegistry.getObject(Utils.DynamicDataClassName);
   }

   @Override
   public void emitObjects(List<VmodlObject> objects) {
      // Each filter writes into its own subfolder. For example, folder "out" with folder.ext "src"
      // gives "out/stable/src". The filters come from a HashMap, so the order of the passes is not
      // fixed.
      for (Map.Entry<String, ApiFilter> entry: _filterMap.entrySet()) {
         _folder = _originalFolder + "/" + entry.getKey();
         if (_folderExt != null) {
            _folder = _folder + "/" + _folderExt;
         }
         _filter = entry.getValue();
         // The set is rebuilt for every pass and compares only namespaces. A second version with
         // an already seen namespace counts as a duplicate and is dropped, which leaves one
         // representative per namespace.
         _versionSet = new TreeSet<Version>(new Comparator<Version>() {
            public int compare(Version lhs, Version rhs) {
               return lhs.getNamespace().compareTo(rhs.getNamespace());
            }
         });

         for (VmodlObject obj: objects) {
            if (!_filter.shouldEmit(obj)) {
               continue;
            }
            // Objects reached from here are top level, so they get a package line and a plain
            // public header.
            beginFileForObject(obj);
            dispatchEmitObject(obj, true);
            endFile();
         }
         // This must come after the object loop, because _versionSet is filled only while
         // annotations are being built.
         emitVersions();
      }
   }
   
   /**
    * For each namespace representative, writes that namespace's package-info file, then one
    * declaration file for each related version that passes the filter. The HashSet removes
    * versions that are reachable both as a parent and as the version itself.
    */
   private void emitVersions() {
      for (Version version: _versionSet) {
         emitPackageInfo(Services.getService(version), version.getNamespace());

         // Emit every related version, not only the directly related ones
         Set<Version> allVersionsOfNs = new HashSet<Version>(version.getAllParents());
         allVersionsOfNs.addAll(version.getAllChildren());
         allVersionsOfNs.add(version);

         for (Version ver: allVersionsOfNs) {
            if (!_filter.shouldEmit(ver)) {
               continue;
            }
            beginFileForVersion(ver);
            emitVersion(ver);
            endFile();
         }
      }
   }

   /**
    * Source text for a versionDef.Kind constant: the enum's canonical name, a dot, and the
    * constant's string form.
    */
   private static final String VERSION_KIND_PREFIX = versionDef.Kind.class.getCanonicalName() + ".";
   private static final String VERSION_KIND_FEATURE = VERSION_KIND_PREFIX + versionDef.Kind.FEATURE;
   private static final String VERSION_KIND_LTS = VERSION_KIND_PREFIX + versionDef.Kind.LTS;

   /**
    * Only FEATURE and LTS have a source form, and any other kind stops the whole emission with an
    * exception.
    */
   private String getVersionKind(Version version) {
      switch (version.getKind()) {
         case FEATURE:
            return VERSION_KIND_FEATURE;
         case LTS:
            return VERSION_KIND_LTS;
         default:
            throw new RuntimeException("Unsupported version kind: " + version.getVmodlName()); 
      }
   }

   private void emitVersion(final Version version) {
      emitLine("package " + version.getPackage() + ";");
      emitGap();
      emitLine("@" + versionDef.class.getCanonicalName() + "(", INDENT);
      emitLine("id = \"" + version.getSimpleName() + "\",");
      emitLine("kind = " + getVersionKind(version)  + ",");
      emitLine("wsdlName = \"" + version.getWireNs() + "\",");
      emitLine("versionId = \"" + version.getPrintableWireId() + "\",");
      emitLine("displayName = \"" + (version.getDisplayName() != null ? version.getDisplayName() : "") + "\",");

      supportsManagedObjectsOf supportedMOs = version.getSupportedMO();
      if (supportedMOs != null) {
         String[] mos = supportedMOs.value();
         List<String> outMOs = new ArrayList<String>();
         // Produces, for example, supportedMO = @vmodl.supportsManagedObjectsOf({"A","B"}), on a
         // single line.
         emitPartial("supportedMO = ");
         emitPartial(makeAnnotation(supportsManagedObjectsOf.class) + "({");
         for (String mo: mos) {
            outMOs.add("\"" + mo + "\"");
         }
         emitJoin(outMOs, ",");
         emitLine("}),");
      }

      // Only direct parents that pass the filter are listed, quoted and sorted by the TreeSet. For
      // example, parents b and a give { "a", "b" }.
      Set<Version> parents = version.getDirectParents();
      TreeSet<String> asStrings = new TreeSet<String>();
      for (Version parent: parents) {
         if (!_filter.shouldEmit(parent)) {
            continue;
         }
         asStrings.add("\"" + parent.getVmodlName() + "\"");
      }
      // The compatible list closes the members, even when it is empty
      String compatibleVersions =  "{ " + join(asStrings, ", ") + " }";
      emitLine("compatible = " + compatibleVersions);

      emitLine(UNINDENT, ")");
      emitLine("public @interface " + version.getSimpleName() + " {}");
   }

   /**
    * Managed objects become interfaces, so their properties are written as no-argument methods.
    */
   private void emitMo(ManagedObject obj, boolean topLevel) {
      emitHeader(obj, "interface", "extends", topLevel);
      emitLine("{", INDENT);
      emitNestedObjects(obj);
      emitProperties(obj, true);
      emitMethods(obj);
      emitLine(UNINDENT, "}");
   }

   /**
    * Sorting by wsdl name makes the output order independent of getMethodList. Two methods with
    * the same wsdl name count as equal, so only one of them is written.
    */
   private void emitMethods(ManagedObject obj) {
      SortedSet<Method> methods = new TreeSet<Method>(new MethodComparator());
      methods.addAll(obj.getMethodList());
      for (Method meth: methods) {
         if (!_filter.shouldEmit(meth)) {
            continue;
         }
         emitGap();
         emitAnnotations(meth);
         emitPartial(vmodlTypeName(meth.getReturnDecl()));
         List<Parameter> params = meth.getParameterList();
         String methodHeader = " " + meth.getName() + "(";
         // The size check counts every parameter, including ones the filter drops, so with
         // parameters present the parameter list starts on its own line.
         if (params.size() != 0) {
            emitLine(methodHeader);
         } else {
            emitPartial(methodHeader);
         }
         // A double indent sets the parameter lines and the throws clause apart from the method's
         // annotations.
         indent();
         indent();
         boolean needComma = false;
         for (Parameter param: meth.getParameterList()) {
            if (!_filter.shouldEmit(param)) {
               continue;
            }
            // A comma is written before every kept parameter except the first, so the last
            // parameter gets none. For example, int a then String b becomes "int a," on one line
            // and "String b" on the next.
            if (needComma) {
               emitLine(",");
            }
            emitAnnotations(param);
            emitPartial(vmodlTypeName(param.getDecl()));
            emitPartial(" ");
            emitPartial(param.getName());
            needComma = true;
         }
         emitLine(")");
         // Faults are filtered like parameters, and the throws clause is left out when none
         // remain. The following ";" closes the declaration either way.
         ArrayList<String> faults = new ArrayList<String>();
         for (VmodlObject fault: meth.getFaultList()) {
            if (!_filter.shouldEmit(fault)) {
               continue;
            }
            faults.add(fault.getQualifiedVmodlType());
         }
         if (faults.size() != 0) {
            emitPartial("throws ");
            emitJoin(faults, ", ");
         }
         emitLine(";");
         unindent();
         unindent();
      }
   }

   /**
    * The value list and the version list are parallel and read by the same index. A value with a
    * null version is always written without an annotation. A value whose version fails the filter
    * is skipped. Every written value ends with a comma, including the last one.
    */
   private void emitEnum(emitters.model.Enum obj, boolean topLevel) {
      emitHeader(obj, "enum", null, topLevel);
      emitLine("{", INDENT);
      List<Version> vers = obj.getValueVersionList();
      List<String> values = obj.getValueList();
      for (int i=0; i<values.size(); i++) {
         Version ver = vers.get(i);
         if (ver != null && !_filter.shouldEmit(ver)) {
            continue;
         }
         if (ver != null) {
            emitPartial(makeAnnotation(ver.getVmodlName()));
            emitPartial(" ");
         }
         emitLine(values.get(i) + ",");
      }
      emitLine(UNINDENT, "}");
   }

   /**
    * Data objects become classes, and their properties become fields ending in ";".
    */
   private void emitDo(DataObject obj, boolean topLevel) {
      emitHeader(obj, "class", "extends", topLevel);
      emitLine("{", INDENT);
      emitNestedObjects(obj);
      emitProperties(obj, false);
      emitLine(UNINDENT, "}");
   }

   /**
    * Orders nested objects by class name, so nested objects with equal class names collapse into
    * one.
    */
   private static class VmodlObjectComparator implements Comparator<VmodlObject> {
      public int compare(VmodlObject lhs, VmodlObject rhs) {
         return lhs.getClassName().compareTo(rhs.getClassName());
      }
   }

   /**
    * Nested objects are written inside the parent's braces as non-top-level, which means a "static
    * public" header and no package line.
    */
   private void emitNestedObjects(VmodlObject obj) {
      SortedSet<VmodlObject> nestedObjects = new TreeSet<VmodlObject>(new VmodlObjectComparator());
      nestedObjects.addAll(obj.getNestedList());
      for (VmodlObject nested: nestedObjects) {
         if (!_filter.shouldEmit(nested)) {
            continue;
         }
         dispatchEmitObject(nested, false);
      }
   }

   /**
    * Properties keep the order of getPropertyListWithOverrides, and the isManaged flag chooses
    * between method form "();" and field form ";".
    */
   private void emitProperties(VmodlObject obj, boolean isManaged) {
      for (Property prop: obj.getPropertyListWithOverrides()) {
         if (!_filter.shouldEmit(prop)) {
            continue;
         }
         emitGap();
         emitAnnotations(prop);
         emitPartial(vmodlTypeName(prop.getDecl()));
         emitPartial(" " + prop.getName());
         if (isManaged) {
            emitLine("();");
         } else {
            emitLine(";");
         }
      }
   }

   /**
    * Parameter annotations are joined by spaces on the same line as the type. Only optional
    * parameters also get their version annotation.
    */
   private void emitAnnotations(Parameter param) {
      List<String> annotations = new ArrayList<String>();
      String priv = param.getPrivilegeId();
      if ( priv != null) {
         annotations.add(makeParametrizedAnnotation(privilege.class, priv));
      }
      VmodlDecl decl = param.getDecl();
      emitAnnotationsVmodlDecl(annotations, decl);
      if (decl.isOptional()) {
         annotations.add(makeAnnotation(param.getVersion().getVmodlName()));
      }
      // Trailing empty entry leaves a space between the annotations and the type
      annotations.add("");
      emitJoin(annotations, " ");
   }

   /**
    * Property annotations are each written on their own line through emitJoin's "\n" branch, in
    * the order privilege, readonly, declaration flags, then API flags and version.
    */
   private void emitAnnotations(Property prop) {
      List<String> annotations = new ArrayList<String>();
      String priv = prop.getPrivilegeId();
      if (priv != null) {
         annotations.add(makeParametrizedAnnotation(privilege.class, priv));
      }
      if (prop.isReadonly()) {
         annotations.add(makeAnnotation(readonly.class));
      }
      emitAnnotationsVmodlDecl(annotations, prop.getDecl());
      emitAnnotationsVmodlApi(annotations, prop);
      emitJoin(annotations, "\n");
   }

   private void emitAnnotations(Method meth) {
      List<String> annotations = new ArrayList<String>();
      String priv = meth.getPrivilegeId();
      // A method with no privilege id but with dynamic privileges is written as
      // @privilege("dynamic").
      if (priv == null && meth.isDynamicPrivs()) {
         priv = "dynamic";
      }
      if (priv != null) {
         annotations.add(makeParametrizedAnnotation(privilege.class, priv));
      }
      Map<String,String> subPrivs = meth.getSubclassPrivileges();
      // Builds a multi-line @subprivileges block in which each class name and privilege id pair is
      // one indented entry ending in a comma.
      if (subPrivs != null && subPrivs.size() != 0) {
         annotations.add("@" + subprivileges.class.getCanonicalName() + "({");
         for (Map.Entry<String, String> entry: subPrivs.entrySet()) {
            String subpriv = "     @" + subprivilege.class.getCanonicalName() + "(";
            subpriv += "className = \"" + entry.getKey() + "\", ";
            subpriv += "privilegeId = \"" + entry.getValue() + "\"";
            subpriv += "),";
            annotations.add(subpriv);
         }
         annotations.add("})");
      }
      String wsdl = meth.getWsdlName();
      // Task methods drop everything from the last "_Task" onward. For example, "PowerOn_Task"
      // becomes "PowerOn", and @task marks the method instead. A task wsdl name must contain
      // "_Task", or substring(0, -1) throws.
      if (meth.isTask()) {
         wsdl = wsdl.substring(0, wsdl.lastIndexOf("_Task"));
      }
      annotations.add(makeParametrizedAnnotation(wsdlName.class, wsdl));
      if (meth.isTask()) {
         annotations.add(makeAnnotation(task.class));
      }
      if (meth.isDeprecated()) {
         annotations.add(makeAnnotation("Deprecated"));
      }
      emitAnnotationsVmodlDecl(annotations, meth.getReturnDecl());
      emitAnnotationsVmodlApi(annotations, meth);
      emitJoin(annotations, "\n");
   }

   /**
    * Object annotations come out one per line in a fixed order: dynamic, versioned supertypes,
    * wsdlName, API flags and version, and sessionSpecific last.
    */
   private void emitAnnotations(VmodlObject obj, boolean isDynamic) {
      List<String> annotations = new ArrayList<String>();
      if (isDynamic) {
         annotations.add(makeAnnotation(dynamic.class));
      }
      List<VmodlObject.SuperTypePair> superTypes = obj.getVersionedSuperTypes();
      if (superTypes != null) {
         annotations.add(makeAnnotation(versionedSupertypes.class) + "({");
         for (VmodlObject.SuperTypePair pair: superTypes) {
            // Each entry has the form @vmodl.versionedSupertype(version = V.class, baseClass =
            // B.class), with a trailing comma.
            String superType = "    " + makeAnnotation(versionedSupertype.class) + "(";
            superType += "version = " + pair.version.getVmodlName() + ".class, ";
            superType += "baseClass = " + pair.object.getQualifiedVmodlType() + ".class";
            superType += "),";
            annotations.add(superType);
         }
         annotations.add("})");
      }
      annotations.add(makeParametrizedAnnotation(wsdlName.class, obj.getWsdlName()));
      emitAnnotationsVmodlApi(annotations, obj);
      if (obj.getKind() == VmodlObject.Kind.ManagedObject &&
            ((ManagedObject)obj).isSessionSpecific()) {
         annotations.add(makeAnnotation(sessionSpecific.class));
      }
      emitJoin(annotations, "\n");
   }

   /**
    * Declaration flags are written in a fixed order. Parameters, properties and method return
    * types all share this list.
    */
   private void emitAnnotationsVmodlDecl(final List<String> annotations, final VmodlDecl decl) {
      if (decl.isSet()) {
         annotations.add(makeAnnotation(set.class));
      }
      if (decl.isMap()) {
         annotations.add(makeAnnotation(map.class));
      }
      if (decl.isSecret()) {
         annotations.add(makeAnnotation(secret.class));
      }
      if (decl.isOptional()) {
         annotations.add(makeAnnotation(optional.class));
      }
      if (decl.isSilent()) {
         annotations.add(makeAnnotation(silent.class));
      }
      if (decl.isLink()) {
         annotations.add(makeAnnotation(link.class));
      }
      if (decl.isLinkable()) {
         annotations.add(makeAnnotation(linkable.class));
      }
      if (decl.isLocalizable()) {
         annotations.add(makeAnnotation(localizable.class));
      }
   }

   /**
    * Every property, method and object passes through here, so this is the only place _versionSet
    * gets filled. The version annotation is always added, after the internal, internalBefore and
    * undocumented flags.
    */
   private void emitAnnotationsVmodlApi(final List<String> annotations, final VmodlApi api) {
      if (api.isInternal()) {
         annotations.add(makeAnnotation(internal.class));
      }
      Version ib = api.getInternalBefore();
      if (ib != null) {
         // The raw form writes a class literal without quotes, for example
         // @vmodl.internalBefore(x.y.V1.class).
         annotations.add(makeRawParamAnnotation(internalBefore.class, ib.getVmodlName() + ".class"));
      }
      if (api.isUndocumented()) {
         annotations.add(makeAnnotation(undocumented.class));
      }
      Version version = api.getVersion();
      annotations.add(makeAnnotation(version.getVmodlName()));
      _versionSet.add(version);
   }

   private String makeParametrizedAnnotation(Class<?> annotation, String param) {
      return makeAnnotation(annotation.getCanonicalName() + "(\"" + param + "\")" );
   }

   private String makeRawParamAnnotation(Class<?> annotation, String param) {
      return makeAnnotation(annotation.getCanonicalName() + "(" + param + ")" );
   }

   /**
    * The string overload is used for version names and "Deprecated", which are written as given.
    */
   private String makeAnnotation(String text) {
      return "@" + text;
   }

   private String makeAnnotation(final Class<?> annotationClass) {
      return "@" + annotationClass.getCanonicalName();
   }

   /**
    * The namespace's dots become path separators, so "a.b" is written to a/b/package-info.java
    * under the current filter folder.
    */
   private void emitPackageInfo(final service serviceInfo, final String ns) {
      beginFile(ns.replace('.', '/') + "/package-info");
      emitPartial("@" + service.class.getCanonicalName() + "(");
      emitPartial("name=\"" + serviceInfo.name() + "\", ");
      emitPartial("namespace=\"" + serviceInfo.namespace() + "\"");
      emitLine(")");
      emitLine("package " + ns + ";");
      endFile();
   }

   /**
    * Every emitter for a single object goes through this switch, and kinds other than the three
    * shown stop the run.
    */
   private void dispatchEmitObject(VmodlObject obj, boolean topLevel) {
      switch (obj.getKind()) {
         case DataObject : emitDo((DataObject)obj, topLevel);
                           break;
         case ManagedObject: emitMo((ManagedObject)obj, topLevel);
                             break;
         case Enum:          emitEnum((emitters.model.Enum)obj, topLevel);
                             break;
         default:
                             throw new RuntimeException("Unexpected VmodlObject Kind");
      }
   }

   /**
    * Maps a declaration to its source type name. Enum declarations need an attached object. For
    * managed and data declarations, a missing object falls back to the generic vmodl base type. An
    * array declaration adds "[]", so a STRING array becomes "String[]".
    */
   private String vmodlTypeName(VmodlDecl decl) {
      String typeName;
      switch(decl.getTypeId()) {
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
            typeName = "String";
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
            typeName = "vmodl.Any";
            break;
         case VOID:
            typeName = "void";
            break;
         case ENUM:
            VmodlObject enumobj = decl.getObject();
            typeName = enumobj.getQualifiedVmodlType();
            break;
         case MANAGED:
            VmodlObject moobj = decl.getObject();
            if (moobj != null) {
               typeName = moobj.getQualifiedVmodlType();
            } else {
               typeName = vmodl.ManagedObject.class.getCanonicalName();
            }
            break;
         case DATA:
            VmodlObject obj = decl.getObject();
            if (obj != null) {
               typeName = obj.getQualifiedVmodlType();
            } else {
               typeName = vmodl.DataObject.class.getCanonicalName();
            }
            break;
         default:
            throw new RuntimeException("Unexpected object type : "
                  + decl.getTypeId());
      }
      if (decl.isArray()) {
         typeName += "[]";
      }
      return typeName;
   }

   private void emitHeader(VmodlObject obj, String decltype, String inheritance, boolean topLevel) {
      String pub = "static public ";
      if (topLevel) {
         emitLine("package " + obj.getPackage() + ";");
         pub = "public ";
      }
      emitGap();

      boolean isDynamic = false;
      if (obj.getKind() == VmodlObject.Kind.DataObject &&
            ((DataObject)obj).hasDynamicProperties()) {
        isDynamic = true;
      }
      emitAnnotations(obj, isDynamic);

      emitLine(pub + decltype + " " + obj.getName());
      VmodlObject baseObj = obj.getBaseObject();
      // Extending one of the three base objects, or extending nothing, writes no extends line.
      // Because the check is by identity, a different instance with the same name would still be
      // written.
      if (baseObj != null && baseObj != _managedObject &&
            baseObj != _dataObject && baseObj != _dynamicData) {
         emitLine("        " + inheritance + " " +
               obj.getBaseObject().getQualifiedVmodlType());
      }
   }

   private void beginFileForVersion(Version ver) {
      beginFile(ver.getVmodlName().replace('.', '/'));
   }

   private void beginFileForObject(VmodlObject obj) {
      beginFile(obj.getQualifiedVmodlType().replace('.', '/'));
   }

   /**
    * Every output file passes through here, so _folder must already be set by emitObjects before
    * any file is begun.
    */
   @Override
   protected void beginFile(String filename) {
      super.beginFile(_folder + '/' + filename + ".java");
   }

   /**
    * With "\n", each item becomes its own line and no separator text is inserted. Any other
    * separator joins the items into a single partial line.
    */
   private void emitJoin(List<String> toEmit, String sep) {
      if (sep.equals("\n")) {
         for (String str: toEmit) {
            emitLine(str);
         }
      } else {
         String joined = join(toEmit, sep);
         emitPartial(joined);
      }
   }

   /**
    * Filled once in the constructor, with one entry per distinct filter name.
    */
   private final Map<String, ApiFilter> _filterMap = new HashMap<String, ApiFilter>();
   private final String _originalFolder;
   private final String _folderExt;
   private final VmodlObject _managedObject;
   private final VmodlObject _dataObject;
   private final VmodlObject _dynamicData;

   /**
    * Per-pass state that emitObjects overwrites at the start of each filter pass, and that every
    * emitter reads.
    */
   private String _folder;
   private ApiFilter _filter;
   private Set<Version> _versionSet;

   /**
    * Orders methods by wsdl name for emitMethods. Equal wsdl names compare as equal, so only one
    * such method is kept.
    */
   private static class MethodComparator implements Comparator<Method> {
      public int compare(Method lhs, Method rhs) {
         return lhs.getWsdlName().compareTo(rhs.getWsdlName());
      }
   }
}

/*
 * Generates C header files for GObject bindings from a VMODL object model. emitObjects is the
 * entry point: it appends nested objects to the list and writes a full header for each object
 * (include guard, shared includes, instance and class structs, type getter, dependency includes).
 * Each non-enum object also gets a small typedef-only header. Optionally, aggregate headers per
 * namespace prefix follow, and then a name-map header and a version-map header. All text goes
 * through beginFile, emitLine and endFile inherited from GObjectEmitter, so every beginFile must
 * be matched by an endFile. Every indent opened by a struct header must be closed by
 * emitStructFooter.
 */
package emitters.bindings.gobject;

import emitters.model.DataObject;
import emitters.model.Enum;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Builds one header per object, so that including the typedef file, the object header and the
 * aggregate headers in that order gives compilers the declarations they need.
 */
public class GObjectInterfaceEmitter extends GObjectEmitter
{
    /**
     * The directory and options are read once here and kept in final fields used by every emit
     * method.
     */
    public GObjectInterfaceEmitter(Map<String, String> options, String directory)
    {
        _directory = directory;

        _packageName = options.get("package.name");
        // A missing package.name fails construction immediately, because the name-map and
        // version-map file names and function names are built from it.
        if (_packageName == null) {
            throw new RuntimeException("The package name in mandatory for C emitters");
        }

        // Aggregate headers are emitted unless the option says otherwise, since true is passed as
        // the default.
        _emitAggregateHeader = parseOptionalBoolean(options.get("aggregate.header"), true);

        // These three includes always come first in every object header, ahead of any headers from
        // the include option.
        _includeList.add("gvmomi/gvmomi.h");
        _includeList.add("gVmomi/Vmodl/Vmomi/DataObject.h");
        _includeList.add("gVmomi/Vmodl/Vmomi/ManagedObject.h");

        final String includeList = options.get("include");
        if (includeList != null) {
            // The include option is split on commas only, so whitespace around names is kept as
            // written and repeated names produce repeated #include lines.
            for (final String header : includeList.split(",")) {
                _includeList.add(header);
            }
        }
    }

    /*
     * Emitter methods
     */

    @Override
    public void emitObjects(List<VmodlObject> objects)
    {
        // Include nested objects as well
        List<VmodlObject> allObjects = new ArrayList<VmodlObject>();
        allObjects.addAll(objects);
        // Nested objects go after all the given objects, and the aggregate loop below relies on
        // this order to stop at the first object that has a container.
        allObjects.addAll(collectNestedObjects(objects));
        objects = allObjects;

        // Files for the individual objects
        for (VmodlObject obj : objects) {
            beginFile(obj);
            emitObject(obj);
            endFile(obj);

            // Enums get no typedef-only file, because getClassDeclFile maps an enum to its own
            // full header.
            if (!(obj instanceof Enum)) {
                writeClassDeclFile(obj);
            }
        }

        if (_emitAggregateHeader) {
            // Aggregate headers: one per sub-package
            // e.g. Vim, Vim.Datastore, Vim.Vm, etc.
            // NB: top-level objects grouped with the package itself
            TreeMap<String,Set<String>> headerMap = new TreeMap<String,Set<String>>();
            // Worked example with directory "out" and qualified name Vim::Vm::Foo. The first
            // segment only sets prefixPath to "Vim". Then "out/Vim.h" gains "out/Vim/Vm.h", and
            // "out/Vim/Vm.h" gains "out/Vim/Vm/Foo.h". A single-segment name adds nothing.
            for (VmodlObject obj : objects) {
                if (obj.getContainer() != null) {
                    // Nested objects follow all top-level objects
                    break;
                }

                final String className = getQualifiedClassName(obj);
                String dirPath = _directory.length() > 0 ? _directory + "/" : "";
                String prefixPath = "";
                for (final String dir : className.split("::")) {
                    if (prefixPath.length() > 0) {
                        final String aggHeader = dirPath + prefixPath + ".h";
                        // Retrieve the header set
                        final Set<String> headerSet;
                        // The map is keyed by aggregate header path, and each key gets its set on
                        // first use. TreeMap and TreeSet keep both the files and their includes
                        // sorted and free of duplicates.
                        if (headerMap.containsKey(aggHeader)) {
                            headerSet = headerMap.get(aggHeader);
                        }
                        else {
                            headerSet = new TreeSet<String>();
                            headerMap.put(aggHeader, headerSet);
                        }
                        // Add an entry to the header set
                        if (className.equals(obj.getClassName())) {
                            headerSet.add(getHeaderFile(obj));
                        }
                        else {
                            prefixPath += "/" + dir;
                            headerSet.add(dirPath + prefixPath + ".h");
                        }
                    }
                    else {
                        prefixPath = dir;
                    }
                }
            }
            // Each aggregate header holds only an include guard and its sorted includes, with no
            // G_BEGIN_DECLS block, because it declares nothing itself.
            for (final String aggHeader : headerMap.keySet()) {
                beginFile(aggHeader);
                emitFileHeader();
                final String poundDefine = getPoundDefine(aggHeader);
                emitLine("#ifndef " + poundDefine);
                emitLine("#define " + poundDefine);
                emitLine();
                final Set<String> headerSet = headerMap.get(aggHeader);
                for (final String objHeader : headerSet) {
                    emitLine("#include " + qq(objHeader));
                }
                emitLine("#endif");
                endFile();
            }
        }

        // Vmodl Name Map
        emitNameMapHeader();

        // Vmodl Version Map
        emitVersionMapHeader();
    }

    /**
     * Enums write their dependency includes before their body, while managed and data objects
     * write them after their structs. Any other subtype throws.
     */
    private void emitObject(VmodlObject obj)
    {
        if (obj instanceof ManagedObject) {
            emitManagedObject((ManagedObject)obj);
        }
        else if (obj instanceof DataObject) {
            emitDataObject((DataObject)obj);
        }
        else if (obj instanceof Enum) {
            emitDependencyHeaders(obj);
            emitEnum((Enum)obj);
        }
        else {
            throw new RuntimeException("Unexpected object type");
        }
    }

    /**
     * Writes a managed object header in this order: type macros, typedef includes for
     * dependencies, the instance struct with properties, the class struct, the type getter, method
     * prototypes, then full dependency headers.
     */
    private void emitManagedObject(ManagedObject obj)
    {
        // Print type requirements macros
        emitBoilerPlate(obj);

        // Print dependent class declarations
        emitDependencyClassDecls(obj);

        // Struct declaration
        emitInstanceHeader(obj);
        emitLine();

        // Print property declarations
        emitPropDecls(obj);

        // Print private data
        if (obj.getBaseObject() == null) {
            emitLine("/* <private> */");
            emitLine("GVmomiSession *session;");
            emitLine("gchar *instanceID;");
            emitLine("guint loaded;");
            emitLine("gboolean partialUpdates;");
        }
        // Closes the instance struct that emitInstanceHeader opened, undoing its indent.
        emitStructFooter(obj);

        // Class declaration
        emitClassHeader(obj);

        // Print virtual methods
        if (obj.getBaseObject() == null) {
            emitLine();
            emitLeaveDecl();
            emitArrayNotifyDecl();
        }
        emitStructFooter(obj);

        // Type method
        emitTypeMethod(obj);
        emitLine();
        emitLine();

        // Print method signatures
        for (Method method : obj.getMethodList()) {
            emitLine(formatMethodDecl(method, obj));
            emitLine();
        }

        // Emit more dependents
        emitDependencyHeaders(obj);
    }

    /**
     * Follows the same order as emitManagedObject, but without method prototypes and without the
     * leave slot.
     */
    private void emitDataObject(DataObject obj)
    {
        // Print type requirements macros
        emitBoilerPlate(obj);

        // Print dependent class declarations
        emitDependencyClassDecls(obj);

        // Struct declaration
        emitInstanceHeader(obj);
        emitLine();

        // Print property declarations
        emitPropDecls(obj);

        // Print private data
        if (obj.getBaseObject() == null) {
            emitLine("/* <private> */");
            emitLine("GVmomiSession *session;");
            // Only a root fault type gets the code and string members. Derived faults inherit them
            // through the parent struct.
            if (obj.isFault()) {
                emitLine("/*<public read only>*/");
                emitLine("char *code;");
                emitLine("char *string;");
            }
        }
        emitStructFooter(obj);

        // Class declaration
        emitClassHeader(obj);

        // Print virtual methods
        if (obj.getBaseObject() == null) {
            emitLine();
            emitArrayNotifyDecl();
        }
        emitStructFooter(obj);

        // Type method
        emitTypeMethod(obj);
        emitLine();
        emitLine();

        // Emit more dependents
        emitDependencyHeaders(obj);
    }

    /**
     * Enum values are written without explicit numbers, so C numbers them from zero in list order,
     * and each carries its VMODL value in a comment. Reordering getValueList changes the numeric
     * values.
     */
    private void emitEnum(Enum obj)
    {
        final String enumType = getGInstanceName(obj);

        emitLine("#define " + getGTypeName(obj) + "\t(" + getGetType(obj) + "())");
        emitLine();
        emitLine("typedef enum {");
        indent();

        for (String value : obj.getValueList()) {
            final String valueString = getGEnumValue(value, obj);
            emitLine(valueString + ", /* " + value + " */");
        }

        unindent();
        emitLine("} " + enumType + ";");
        emitLine();
        emitTypeMethod(obj);
        emitLine();
    }

    private void emitTypeMethod(VmodlObject obj)
    {
        emitLine("GVMOMI_EXPORT GType " + getGetType(obj) + "(void);");
    }

    /**
     * Opens the instance struct and leaves it indented. The caller must close it with
     * emitStructFooter.
     */
    private void emitInstanceHeader(VmodlObject obj)
    {
        // Struct declaration
        emitLine("struct _" + getGInstanceName(obj));
        emitLine("{");
        indent();

        // Parent slot
        final String baseParent = obj instanceof ManagedObject ? "GInitiallyUnowned" : "GObject";
        final String baseObj = obj.getBaseObject() != null ? getGInstanceName(obj.getBaseObject()) : baseParent;
        emitLine(baseObj + " parent;");
    }

    /**
     * Writes one member per property, marking optional ones with a trailing comment.
     */
    private void emitPropDecls(VmodlObject obj)
    {
        // Print property declarations
        for (Property property : obj.getPropertyList()) {
            final String memberName = getMemberName(property);
            final VmodlDecl decl = property.getDecl();
            emitLine(formatDecl(getPropDeclString(decl), memberName) + ";" + (decl.isOptional() ? " /* Optional */" : ""));

            // Properties declared as any or managed get a companion member ending in
            // _managed_type: a GArray pointer for arrays and a single GType otherwise.
            if (decl.isAny() || decl.isManaged()) {
                if (decl.isArray()) {
                    emitLine(formatDecl("GArray *", memberName + "_managed_type") + ";");
                }
                else {
                    emitLine(formatDecl("GType", memberName + "_managed_type") + ";");
                }
            }
        }
    }

    /**
     * Mirrors emitInstanceHeader for the class struct, with the parent class as the first member,
     * and also leaves the indent open.
     */
    private void emitClassHeader(VmodlObject obj)
    {
        // Class declaration
        emitLine("struct _" + getGClassName(obj));
        emitLine("{");
        indent();

        // Parent slot
        final String baseParent = obj instanceof ManagedObject ? "GInitiallyUnownedClass" : "GObjectClass";
        final String baseObj = obj.getBaseObject() != null ? getGClassName(obj.getBaseObject()) : baseParent;
        emitLine(baseObj + " parent_class;");
    }

    private void emitLeaveDecl()
    {
        emitLine("void (*leave) (GObject *object);");
    }

    private void emitArrayNotifyDecl()
    {
        emitLine("void (*array_notify) (GObject *object,");
        emitLine("                      GParamSpec *psec,");
        emitLine("                      gboolean added,");
        emitLine("                      const GValue *value);");
    }

    private void emitStructFooter(VmodlObject obj)
    {
        unindent();
        emitLine("};");
        emitLine();
    }

    /**
     * Writes the standard GObject cast and type-check macros. It then leaves the G_BEGIN_DECLS
     * block to include the typedef file and reopens the block, so that the struct typedefs exist
     * before the structs are defined.
     */
    private void emitBoilerPlate(VmodlObject obj)
    {
        final String usUName = getUnderscoreName(obj).toUpperCase();
        final String typeName = getGTypeName(obj);
        final String instanceName = getGInstanceName(obj);
        final String className = getGClassName(obj);

        /* GObject type query macros */
        emitLine("/* GObject type query macros */");
        emitLine();
        emitLine("#define " + typeName + "\t(" + getGetType(obj) + "())");
        emitLine("#define " + getGTypeCast(obj) + "(obj)\t(G_TYPE_CHECK_INSTANCE_CAST((obj), " + typeName + ", " + instanceName + "))");
        emitLine("#define " + getGTypeCast(obj) + "_CLASS(klass)\t(G_TYPE_CHECK_CLASS_CAST((klass), " + typeName + ", " + className + "))");
        emitLine("#define VMODL_IS_" + usUName + "(obj)\t(G_TYPE_CHECK_INSTANCE_TYPE((obj), " + typeName + "))");
        emitLine("#define VMODL_IS_" + usUName + "_CLASS(klass)\t(G_TYPE_CHECK_CLASS_TYPE((klass), " + typeName + "))");
        emitLine("#define " + getGTypeCast(obj) + "_GET_CLASS(obj)\t(G_TYPE_INSTANCE_GET_CLASS_((obj), " + typeName + ", " + className + "))");
        emitLine();
        emitLine("G_END_DECLS");
        emitLine();

        // class declarations
        emitLine("/* Class declaration */");
        emitLine();
        emitLine("#include " + qq(getClassDeclFile(obj)));
        emitLine();
        emitLine("G_BEGIN_DECLS");
        emitLine();
    }

    /**
     * The typedef-only header lets other headers name this object's instance and class types
     * without pulling in the full definition.
     */
    private void writeClassDeclFile(VmodlObject obj)
    {
        final String filename = getClassDeclFile(obj);
        final String instanceName = getGInstanceName(obj);
        final String className = getGClassName(obj);

        beginFile(filename);
        emitFileHeader();

        final String poundDefine = getPoundDefine(filename);
        emitLine("#ifndef " + poundDefine);
        emitLine("#define " + poundDefine);
        emitLine();

        // glib.h is included with 8-byte packing on WIN32, and the previous packing is restored
        // afterwards.
        emitLine("#ifdef WIN32");
        emitLine("#pragma pack(push, 8)");
        emitLine("#endif // WIN32");
        emitLine("#include <glib.h>");
        emitLine("#ifdef WIN32");
        emitLine("#pragma pack(pop)");
        emitLine("#endif // WIN32");
        emitLine();

        emitLine("G_BEGIN_DECLS");
        emitLine();
        emitLine("typedef struct _" + instanceName + "\t" + instanceName + ";");
        emitLine("typedef struct _" + className + "\t" + className + ";");
        emitLine();
        emitLine("G_END_DECLS");
        emitLine();

        emitLine("#endif");
        endFile();
    }

    /**
     * Opens an object header: it starts the file, writes the guard and the configured includes,
     * and opens the declaration block that endFile(VmodlObject) closes.
     */
    private void beginFile(VmodlObject obj)
    {
        final String filename = getHeaderFile(obj);
        beginFile(filename);
        emitFileHeader();

        final String poundDefine = getPoundDefine(filename);
        emitLine("#ifndef " + poundDefine);
        emitLine("#define " + poundDefine);
        emitLine();

        for (String includeFile : _includeList) {
            emitLine("#include " + qq(includeFile));
        }
        emitLine("G_BEGIN_DECLS");
        emitLine();
    }

    /**
     * Full headers of dependencies go after this object's structs. This object's own header and
     * dependencies in the ignored set are skipped, but nested objects are always included.
     */
    private void emitDependencyHeaders(VmodlObject obj)
    {
        final String filename = getHeaderFile(obj);

        final Set<VmodlObject> ignored = getIgnoredDependencies(obj);
        final TreeSet<String> includeSet = new TreeSet<String>();
        for (VmodlObject dependObj : obj.getAllAsToplevelDependencies(false)) {
            String dependHeader = getHeaderFile(dependObj);
            if (!dependHeader.equals(filename) && !ignored.contains(dependObj)) {
                includeSet.add(dependHeader);
            }
        }
        for (VmodlObject dependObj : obj.getNestedList()) {
            String dependHeader = getHeaderFile(dependObj);
            if (!dependHeader.equals(filename)) {
                includeSet.add(dependHeader);
            }
        }
        // The declaration block is closed around the includes so that each included header opens
        // and closes its own block.
        emitLine("G_END_DECLS");
        for (String includeFile : includeSet) {
            emitLine("#include " + qq(includeFile));
        }
        emitLine("G_BEGIN_DECLS");
        emitLine();

        emitLine();
    }

    /**
     * Before the structs, only typedef headers of dependencies are needed, because members refer
     * to them by type name.
     */
    private void emitDependencyClassDecls(VmodlObject obj)
    {
        final String filename = getClassDeclFile(obj);

        final Set<VmodlObject> ignored = getIgnoredDependencies(obj);
        final TreeSet<String> includeSet = new TreeSet<String>();
        for (VmodlObject dependObj : obj.getAllAsToplevelDependencies(false)) {
            String dependHeader = getClassDeclFile(dependObj);
            if (!dependHeader.equals(filename) && !ignored.contains(dependObj)) {
                includeSet.add(dependHeader);
            }
        }
        emitLine("G_END_DECLS");
        for (String includeFile : includeSet) {
            emitLine("#include " + qq(includeFile));
        }
        // The base object's full header is included because its instance and class structs are
        // embedded by value as the first member.
        if (obj.getBaseObject() != null) {
            emitLine("#include " + qq(getHeaderFile(obj.getBaseObject())));
        }
        emitLine("G_BEGIN_DECLS");
        emitLine();

        emitLine();
    }

    private void endFile(VmodlObject obj)
    {
        emitLine("G_END_DECLS");
        emitLine();
        emitLine("#endif");

        endFile();
    }

    private String getHeaderFile(VmodlObject obj)
    {
        return this.getHeaderFile(obj, _directory);
    }

    /**
     * Enums have no typedef-only file, so both this method and emitDependencyClassDecls use their
     * full header.
     */
    private String getClassDeclFile(VmodlObject obj)
    {
        if (obj instanceof Enum) {
            return getHeaderFile(obj);
        }
        return this.getClassDeclFile(obj, _directory);
    }

    private String getPoundDefine(String filename)
    {
        // Example: "out/Vim/Vm.h" becomes "_OUT_VIM_VM_H_". Only dots and slashes are replaced, so
        // other characters stay in the macro name.
        return "_" + filename.toUpperCase().replaceAll("[./]", "_") + "_";
    }

    private Set<VmodlObject> getIgnoredDependencies(VmodlObject obj)
    {
        // The returned set holds the dependencies that can be ignored: objects
        // referenced only through arrays, and objects used only as method
        // return values.  Any non-array reference (including the base object)
        // keeps an object off the set.
        final Set<VmodlObject> refs = new HashSet<VmodlObject>();
        final Set<VmodlObject> unRefs = new HashSet<VmodlObject>();

        // Objects used as method return values
        final Set<VmodlObject> rets = new HashSet<VmodlObject>();

        // Seeding unRefs with the base object stops a later array reference from putting the base
        // into refs.
        final VmodlObject baseObj = obj.getBaseObject();
        if (baseObj != null) {
            unRefs.add(baseObj);
        }
        if (obj instanceof ManagedObject) {
            final ManagedObject mobj = (ManagedObject)obj;
            for (Method m : mobj.getMethodList()) {
                final VmodlObject retObj = m.getReturnDecl().getObject();
                if (retObj != null) {
                    rets.add(retObj);
                }
            }
        }
        final Collection<VmodlDecl> referencedDecls;
        if (obj instanceof ManagedObject) {
            referencedDecls = ((ManagedObject) obj).getReferencedDecls(true, false);
        }
        else {
            referencedDecls = obj.getReferencedDecls(true);
        }
        // The result depends on order. For Foo[] then Foo, Foo enters refs and is then removed.
        // For Foo then Foo[], unRefs blocks the array reference. Either way Foo is not ignored.
        for (VmodlDecl decl : referencedDecls) {
            VmodlObject refObj = decl.getObject();
            if (refObj != null) {
                if (decl.isArray() && !unRefs.contains(refObj)) {
                    // If this is an array, keep it on the set
                    refs.add(refObj);
                }
                else {
                    // Otherwise explicitly remove it
                    // Remove it from the Set if present
                    unRefs.add(refObj);
                    if (refs.contains(refObj)) {
                        refs.remove(refObj);
                    }
                    // A return type that is also referenced outside an array is dropped from rets
                    // so it is not ignored.
                    if (rets.contains(refObj)) {
                        rets.remove(refObj);
                    }
                }
            }
        }
        // Objects used only as return values are ignored as well
        refs.addAll(rets);

        return refs;
    }

    /**
     * Declares the package's name-map populate function, which takes a GHashTable, inside its own
     * guarded header.
     */
    private void emitNameMapHeader()
    {
        final String filename = _directory + "/" + _packageName + "NameMap.h";

        beginFile(filename);
        emitFileHeader();

        final String poundDefine = getPoundDefine(filename);
        emitLine("#ifndef " + poundDefine);
        emitLine("#define " + poundDefine);
        emitLine();

        emitLine("#ifdef WIN32");
        emitLine("#pragma pack(push, 8)");
        emitLine("#endif // WIN32");
        emitLine("#include <glib.h>");
        emitLine("#ifdef WIN32");
        emitLine("#pragma pack(pop)");
        emitLine("#endif // WIN32");
        emitLine("#include " + qq("gvmomi/gvmomiExport.h"));
        emitLine();

        emitLine("G_BEGIN_DECLS");
        emitLine();

        emitLine("void vmodl_" + _packageName + "_populate_name_map(GHashTable *table);");
        emitLine();

        emitLine("G_END_DECLS");
        emitLine();

        emitLine("#endif");
        endFile();
    }

    /**
     * The version-map header declares the populate function plus, for each target version emitted
     * for this package, a quark macro, a version-name macro and an exported quark function.
     */
    private void emitVersionMapHeader()
    {
        final String filename = _directory + "/" + _packageName + "VersionMap.h";

        beginFile(filename);
        emitFileHeader();

        final String poundDefine = getPoundDefine(filename);
        emitLine("#ifndef " + poundDefine);
        emitLine("#define " + poundDefine);
        emitLine();

        emitLine("#ifdef WIN32");
        emitLine("#pragma pack(push, 8)");
        emitLine("#endif // WIN32");
        emitLine("#include <glib.h>");
        emitLine("#ifdef WIN32");
        emitLine("#pragma pack(pop)");
        emitLine("#endif // WIN32");
        emitLine("#include " + qq("gvmomi/gvmomiExport.h"));
        emitLine();

        emitLine("G_BEGIN_DECLS");
        emitLine();

        emitLine("void vmodl_" + _packageName + "_populate_version_map(GHashTable *table);");
        emitLine();

        emitLine("/* Version Quarks */");
        for (final Version version : getTargetVersions()) {
            // Versions that do not belong to this package, or that have an empty quark name,
            // produce no declarations.
            if (!shouldEmitVersionForClass(version, _packageName)) {
                continue;
            }
            final String quarkName = getVersionQuarkName(version);
            if (quarkName.isEmpty()) {
                continue;
            }
            final String quarkLower = quarkName.toLowerCase();
            // If the quark name were VMODL_Q, this writes a macro VMODL_Q that calls vmodl_q(),
            // and a version-name macro that turns the quark back into its string with
            // g_quark_to_string.
            emitLine("#define " + quarkName + " (" + quarkLower + "())");
            emitLine("#define " + getVersionName(version) + " (g_quark_to_string(" + quarkName + "))");
            emitLine("GVMOMI_EXPORT GQuark " + quarkLower + "(void);");
            emitLine();
        }

        emitLine();
        emitLine("G_END_DECLS");
        emitLine();

        emitLine("#endif");
        endFile();
    }

    /**
     * Output root, joined ahead of every generated path, including those in the aggregate headers.
     */
    private final String _directory;
    private final String _packageName;
    private final boolean _emitAggregateHeader;
    /**
     * Includes written at the top of every object header, in insertion order: the three fixed
     * headers first, then those from the include option.
     */
    private final List<String> _includeList = new ArrayList<String>();
}

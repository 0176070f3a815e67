/*
 * Checks the privilege ids used by a tree of model objects against a loaded privilege list and a
 * set of system-defined ids, then writes a GLib C header, a C source and a makefile fragment.
 * emitObjects first fills _privList, _privs and _systemPrivs. It then walks each object through
 * processObject, which dispatches to the data or managed object checks; these call checkPrivilege
 * and fill _noPrivMethods. Only after every object is walked are the three files written. An
 * unknown id, a privilege on a non-managed parameter or on a session-specific method fails at
 * once, while managed methods lacking any privilege are collected and reported together.
 */
package emitters.bindings.gobject;

import emitters.core.PrivilegeDefinitionBuilder;
import emitters.model.DataObject;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.Parameter;
import emitters.model.Privilege;
import emitters.model.Property;
import emitters.model.VmodlObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GObjectPrivilegeEmitter extends GObjectEmitter {

    private final String _directory;
    /**
     * Source handed to loadPrivileges, taken from the "xml" option; it is null when that option is
     * absent from the map.
     */
    private final String _privXml;

    // Methods that do not have any privilege, and the known and not yet referenced privilege ids
    private final List<String> _noPrivMethods = new ArrayList<String>();
    private final Set<String> _privs = new HashSet<String>();
    private final Set<String> _unusedPrivs = new HashSet<String>();

    /**
     * Ids that checkPrivilege accepts in addition to _privs; they are never emitted into the
     * generated files.
     */
    private final Set<String> _systemPrivs = new HashSet<String>();
    /**
     * The order of this list sets the order of the #define lines and table entries in the
     * generated code; it stays null until emitObjects runs.
     */
    private List<Privilege> _privList;         // priv list

    public GObjectPrivilegeEmitter(Map<String, String> options,
                                   String directory)
    {
        _directory = directory;
        _privXml = options.get("xml");
    }

    @Override
    public void emitObjects(List<VmodlObject> objects) {
        // Load system defined privileges
        PrivilegeDefinitionBuilder privBuilder = new PrivilegeDefinitionBuilder();
        // Both sets must be filled before the object walk, because checkPrivilege rejects any id
        // absent from them.
        _systemPrivs.addAll(privBuilder.systemDefinedPrivileges());

        // Load privilege elements from given privileges source
        _privList = privBuilder.loadPrivileges(_privXml);

        // Add ids from the list of privilege elements into the hash
        for (Privilege priv : _privList) {
            _privs.add(priv.GetId());
            _unusedPrivs.add(priv.GetId());
        }

        // Reading VMODL desc and throwing details in a hash and a list.
        for (VmodlObject obj : objects) {
            processObject(obj);
        }

        // If the 'noPrivMethods' list is not empty
        // list out the entries and throw an error
        if (_noPrivMethods.size() > 0) {
            System.out.println("Methods without a privilege annotation:");
            for (String method : _noPrivMethods) {
                System.out.println("    " + method);
            }

            // Thrown before any beginFile call, so no output file is begun when some method lacks
            // a privilege.
            throw new RuntimeException("Fix managed methods missing privileges.");
        }


        // generate priv files from the privilege list
        beginFile(_directory + "/VmodlPrivilege.h");
        emitHeader();
        emitPrivilegeDecl();
        emitFooter();
        endFile();

        beginFile(_directory + "/VmodlPrivilege.c");
        emitLine("#include " + qq("VmodlPrivilege.h"));
        emitLine();
        emitPrivilegeInit();
        emitLine();
        emitPrivilegeUpdate();
        emitLine();
        emitPrivilegeCheck();
        emitLine();
        endFile();

        beginFile(_directory + "/Subdir.mk");
        emitLine("SUBDIR_FILES += VmodlPrivilege.c");
        endFile();
    }

// Private methods
    private void emitHeader() {
        emitFileHeader();
        emitLine();
        emitLine("#ifndef _VMODL_PRIVILEGE_H_");
        emitLine("#define _VMODL_PRIVILEGE_H_");
        emitLine("#include <glib-object.h>");
        emitLine();
        emitLine("G_BEGIN_DECLS");
        emitLine();
    }

    private void emitFooter() {
        emitLine();
        emitLine("G_END_DECLS");
        emitLine();
        emitLine("#endif /* _VMODL_PRIVILEGE_H_ */");
    }

    // Emit privilege declaration
    private void emitPrivilegeDecl() {
        emitLine();
        for (Privilege priv : _privList) {
            // Uppercases the id and turns each dot into an underscore, e.g. id "a.b" gives
            // PRIV_A_B; ids differing only in case, or in dot versus underscore, map to the same
            // macro.
            String privConstant = priv.GetId().toUpperCase().replaceAll("\\.", "_");
            emitLine("#define PRIV_" + privConstant + " " + qq(priv.GetId()));
        }
        emitLine();
        emitLine("GHashTable *vmodl_privilege_create_table(void);");
        emitLine();
        emitLine("void vmodl_privilege_update(GHashTable *table, const gchar *privilege, gboolean value);");
        emitLine();
        emitLine("gboolean vmodl_privilege_check(GHashTable *table, const gchar *privilege);");
    }

    private void emitPrivilegeInit() {
        emitLine("GHashTable *");
        emitLine("vmodl_privilege_create_table(void)");
        emitLine("{");
        indent();
        emitLine("GHashTable *table;");
        // The table owns its keys and frees them with g_free, which is why every insert here and
        // in the update function passes a g_strdup copy; values are booleans packed into the
        // pointer, so no value destructor is set.
        emitLine("table = g_hash_table_new_full(g_str_hash, g_str_equal, g_free, NULL);");
        emitLine("g_return_val_if_fail(table != NULL, table);");
        emitLine();
        for (Privilege priv : _privList) {
            // Seeds each privilege with its IsOnParent flag as the initial value; a later
            // duplicate id in the list replaces the earlier entry.
            emitLine("g_hash_table_replace(table, g_strdup(" + qq(priv.GetId()) + "), (gpointer)" +
                                  (priv.IsOnParent() ? "TRUE" : "FALSE") + ");");
        }
        emitLine();
        emitLine("return table;");
        unindent();
        emitLine("}");
    }

    private void emitPrivilegeUpdate() {
        emitLine("void");
        emitLine("vmodl_privilege_update(GHashTable *table,");
        emitLine("                       const gchar *privilege,");
        emitLine("                       gboolean value)");
        emitLine("{");
        indent();
        emitLine("g_assert(table != NULL);");
        emitLine();
        // g_hash_table_replace also swaps in the new key and frees the old copy through g_free, so
        // repeated updates of one privilege do not leak.
        emitLine("g_hash_table_replace(table, g_strdup(privilege), (gpointer)(size_t)value);");
        unindent();
        emitLine("}");
    }

    private void emitPrivilegeCheck() {
        emitLine("gboolean");
        emitLine("vmodl_privilege_check(GHashTable *table,");
        emitLine("                      const gchar *privilege)");
        emitLine("{");
        indent();
        emitLine("g_assert(table != NULL);");
        emitLine();
        // A privilege that was never inserted looks up as NULL and so reads as FALSE; the size_t
        // cast turns the pointer back into an integer before the gboolean cast.
        emitLine("return (gboolean)(size_t)g_hash_table_lookup(table, privilege);");
        unindent();
        emitLine("}");
    }

    // Checking the validity of privilege id and throwing errors for method/properties
    private void checkPrivilege(String objName, String method, String privId) {
        // Known means present in the loaded list or in the system set; a known id is also struck
        // from _unusedPrivs.
        if (!(this._privs.contains(privId) || this._systemPrivs.contains(privId))) {
            throw new RuntimeException("Method/Property \"" + objName + "." + method +
                                            "\" refers to unknown privilege " + privId);
        } else if (_unusedPrivs.contains(privId)) {
            _unusedPrivs.remove(privId);
        }
    }

    private void processObject(VmodlObject obj)
    {
        // Depth first, nested objects are checked before their container, so an error inside a
        // nested object surfaces before one in its parent.
        for (VmodlObject nestedObj : obj.getNestedList()) {
            processObject(nestedObj);
        }

        // Objects that are neither data nor managed objects are only walked for their nested
        // objects.
        if (obj instanceof DataObject) {
            processDataObject((DataObject) obj);
        } else if (obj instanceof ManagedObject) {
            processManagedObject((ManagedObject) obj);
        }
    }

    private void processDataObject(DataObject dobj)
    {
        // Obtaining all the privilege id's from all properties of the data object
        // and checking for their validity, throwing errors in case they aren't valid.
        for (Property prop : dobj.getPropertyList()) {
            String privId = prop.getPrivilegeId();
            if (privId != null) {
                // Properties without an id are skipped; data object properties never feed
                // _noPrivMethods.
                checkPrivilege(dobj.getQualifiedVmodlType(), prop.getName(), privId);
            }
        }
    }

    private void processManagedObject(ManagedObject mobj)
    {
        String objName = mobj.getQualifiedVmodlType();

        for (Method method : mobj.getMethodList()) {

            // Set when either the method or any of its parameters names a privilege, so one
            // privileged parameter is enough to keep the method off the missing-privilege list.
            boolean hasPrivilege = false;

            // Examine the method element
            String methodPrivId = method.getPrivilegeId();
            if (methodPrivId != null) {
                hasPrivilege = true;
                checkPrivilege(objName, method.getName(), methodPrivId);
            }

            // Examine the parameters of the method
            for (Parameter param : method.getParameterList()) {
                String privId = param.getPrivilegeId();
                if (privId != null) {
                    hasPrivilege = true;
                    // This test runs before checkPrivilege, so an unknown id on a non-managed
                    // parameter reports the managed-object error instead.
                    if (!param.getDecl().isManaged()) {
                        throw new RuntimeException(
                                method.getName() + "." + param.getName() +
                                ": not a managed object and cannot have an" +
                                " associated privilege");
                    }
                    checkPrivilege(objName,
                                   method.getName() + "." + param.getName(),
                                   privId);
                }
            }

            // Session-specific objects may not put a privilege on the method itself, though
            // parameter privileges still pass, and their methods are never added to
            // _noPrivMethods.
            if (mobj.isSessionSpecific()) {
                if (methodPrivId != null) {
                    throw new RuntimeException(objName + "." + method.getName() +
                            ": Session specific managed object methods cannot declare privileges");
                }
            } else {
                // Check for methods that don't have any privilege annotation
                // defined at all, these are the ones that make it to the error list.
                // exception for the methods that define privilege derived from property values
                // & the ones that are dynamic
                if (!hasPrivilege && method.getSubclassPrivileges() == null &&
                    !method.isDynamicPrivs()) {
                    _noPrivMethods.add(objName + "." + method.getName());
                }
            }
        }
    }
}

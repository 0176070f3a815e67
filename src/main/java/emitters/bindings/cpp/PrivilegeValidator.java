/*
 * Checks every privilege that the object model refers to against the privileges loaded from an XML
 * file and the system-defined privileges, and only then lets a subclass write the output file.
 * emitObjects fills the privilege sets and walks each object, nested ones first. It checks data
 * object properties, and managed object methods and their parameters. An unknown privilege, or a
 * privilege on a non-managed parameter, throws at once. Methods with no privilege are gathered and
 * reported together before any file is begun. Subclasses implement emitPrivileges and may read
 * _privList.
 */
package emitters.bindings.cpp;

import emitters.VmodlEmitter;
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

abstract class PrivilegeValidator extends VmodlEmitter
{
    /**
     * Only the "xml" option is read and other keys are ignored; if it is absent, _privXml stays
     * null and is passed to loadPrivileges unchanged.
     */
    public PrivilegeValidator(Map<String, String> options, String filename)
    {
        _filename = filename;

        for (Map.Entry<String, String> entry : options.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key.equals("xml")) {
                _privXml = value;
            }
        }
    }

    @Override public void emitObjects(List<VmodlObject> objects)
    {
        PrivilegeDefinitionBuilder privBuilder = new PrivilegeDefinitionBuilder();

        // System privileges count as known in checkPrivilege, but they are never put into
        // _unusedPrivs.
        _systemPrivs.addAll(privBuilder.systemDefinedPrivileges());
        _privList = privBuilder.loadPrivileges(_privXml);
        for (Privilege priv : _privList)
        {
            // Each loaded id goes into both sets; checkPrivilege later removes ids from
            // _unusedPrivs as references to them are found.
            _privs.add(priv.GetId());
            _unusedPrivs.add(priv.GetId());
        }

        for (VmodlObject obj : objects)
        {
            processObject(obj);
        }
        
        // Every object has been walked by now, so one run lists all offending methods, and the
        // exception stops generation before beginFile is called.
        if (_noPrivMethods.size() > 0) {
            System.out.println("Methods without a privilege annotation:");
            for (String method: _noPrivMethods) {
                System.out.println("    " + method);
            }

            throw new RuntimeException("Fix managed methods missing privileges.");
        }

        beginFile(_filename);

        emitPrivileges();

        endFile();
    }

    private void checkPrivilege(String objName, String method, String privId)
    {
        // A reference passes if it is in the loaded set or the system set; objName and method are
        // used only to build the error text.
        if (!_privs.contains(privId) && !_systemPrivs.contains(privId)) {
            throw new RuntimeException("Method/Property \"" + objName + "." + method + "\" refers to unknown privilege " + privId);
        }

        if (_unusedPrivs.contains(privId))
            _unusedPrivs.remove(privId);
    }

    private void processObject(VmodlObject obj)
    {
        // Recursively process all the nested objects
        for (VmodlObject nestedObj : obj.getNestedList())
        {
            // Nested objects are handled before their container, so their methods come first in
            // _noPrivMethods.
            processObject(nestedObj);
        }

        // Process this object
        if (obj instanceof DataObject)
        {
            processDataObject((DataObject)obj);
        }
        else if (obj instanceof ManagedObject)
        {
            processManagedObject((ManagedObject)obj);
        }
    }

    private void processDataObject(DataObject dobj)
    {
        // Check the data object properties for valid privileges
        for (Property prop : dobj.getPropertyList())
        {
            String privId = prop.getPrivilegeId();
            // Properties without a privilege are skipped, and data objects never add entries to
            // _noPrivMethods.
            if (privId != null)
            {
                checkPrivilege(dobj.getQualifiedVmodlType(), prop.getName(), privId);
            }
        }
    }

    private void processManagedObject(ManagedObject mobj)
    {
        String objName = mobj.getQualifiedVmodlType();

        // Check the MO methods and method parameters for valid privileges
        for (Method method : mobj.getMethodList())
        {
            // Set only by a method privilege or a parameter privilege; subclass privileges are
            // checked separately in the final test.
            boolean hasPrivilege = false;

            // check for privilege on the method
            String methodPrivId = method.getPrivilegeId();
            if (methodPrivId != null) {
                hasPrivilege = true;
                checkPrivilege(objName, method.getName(), methodPrivId);
            }
            
            Map<String, String> subclassPrivs = method.getSubclassPrivileges();
            if (subclassPrivs != null) {
                // Only the map values are validated, and failures are reported under the method
                // name.
                for(String subPrivId : subclassPrivs.values()) {
                    checkPrivilege(objName, method.getName(), subPrivId);
                }
            }

            // check for privilege on the method parameters
            for (Parameter param : method.getParameterList())
            {
                String privId = param.getPrivilegeId();
                if (privId != null)
                {
                    hasPrivilege = true;
                    // Parameter privileges are allowed only when the parameter's declared type is
                    // managed; any other type stops generation.
                    if (param.getDecl().isManaged())
                    {
                        checkPrivilege(objName, method.getName() + "." + param.getName(), privId);
                    }
                    else
                    {
                        throw new RuntimeException(method.getName() + "." + param.getName() + ": not a managed object and cannot have an associated privilege");
                    }
                }
            }

            // For session-specific objects only a method-level privilege is rejected; parameter
            // and subclass privileges above were still validated, and methods without a privilege
            // are not reported.
            if (mobj.isSessionSpecific()) {
                // Session-specific objects must not declare method privileges
                if (methodPrivId != null) {
                    throw new RuntimeException(objName + "." + method.getName() + ": Session-specific managed object methods can't declare privileges");
                }
            } else if (!hasPrivilege && method.getSubclassPrivileges() == null && !method.isDynamicPrivs()) {
                _noPrivMethods.add(objName + "." + method.getName());
            }

        }
    }

    /**
     * Runs only after validation has passed, while the output file is open.
     */
    protected abstract void emitPrivileges();

    private final List<String> _noPrivMethods = new ArrayList<String>();
    private final Set<String> _privs = new HashSet<String>();
    private final Set<String> _unusedPrivs = new HashSet<String>();
    private final Set<String> _systemPrivs = new HashSet<String>();
    private final String _filename;
    private String _privXml;
    /**
     * Replaced in emitObjects by the list from loadPrivileges; subclasses read it while emitting.
     */
    protected List<Privilege> _privList = new ArrayList<Privilege>();
}

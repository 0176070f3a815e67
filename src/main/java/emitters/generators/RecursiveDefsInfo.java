/*
 * Finds cycles among data object types linked through data-typed properties and writes each loop
 * into one report file. emitObjects opens the file and visits every object and its nested objects;
 * each data object starts a depth-first walk from a placeholder property standing for the object
 * itself. The walk tracks the current path as a property list plus a set of its data objects, and
 * a processed set ensures each type is fully walked once across the whole run. A property whose
 * type is already on the path is reported as a loop instead of followed.
 */
package emitters.generators;

import emitters.VmodlEmitter;
import emitters.model.DataObject;
import emitters.model.DataProperty;
import emitters.model.Property;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class RecursiveDefsInfo extends VmodlEmitter {
    String _fileName;

    public RecursiveDefsInfo(String fileName)
    {
        _fileName = fileName;
    }

    @Override
    public void emitObjects(List<VmodlObject> objects)
    {
        beginFile(_fileName);
        for (VmodlObject obj : objects) {
            verifyObject(obj);
        }
        endFile();
    }

    void verifyObject(VmodlObject obj)
    {
        if (obj.getKind() == VmodlObject.Kind.DataObject) {
            // Placeholder property whose declaration points at obj, so the first path entry
            // resolves to obj when a loop back to it is reported.
            Property dummyProperty = new DataProperty(
                null,
                obj.getQualifiedVmodlType(),
                obj.getWsdlName(),
                new VmodlDecl(VmodlDecl.TypeId.DATA, obj),
                false, null, null, null, -1);
            verifyProperties(dummyProperty, (DataObject) obj);
        }
        for (VmodlObject nestedObject : obj.getNestedList()) {
            verifyObject(nestedObject);
        }
    }


    /**
     * Pushes the property and type onto the path, follows data-typed properties, then pops and
     * marks the type processed. Example: A has b:B and B has a:A; walking A recurses into B, whose
     * property a hits A on the path and is reported, then B and A finish as processed.
     */
    void verifyProperties(Property parentProperty, DataObject dataObject)
    {
        if (_processedDO.contains(dataObject)) {
            return;
        }

        _propertyList.add(parentProperty);
        _dataObjects.add(dataObject);

        for (Property property : dataObject.getFullPropertyList()) {
            VmodlDecl vmodlDecl = property.getDecl();
            if (vmodlDecl.getTypeId() != VmodlDecl.TypeId.DATA) {
                continue;
            }

            DataObject propertyType = (DataObject) vmodlDecl.getObject();

            if (_processedDO.contains(propertyType)) {
                continue;
            }

            if (_dataObjects.contains(propertyType)) {
                reportTypeLoop(property, propertyType);
                continue;
            }
            verifyProperties(property, propertyType);
        }
        // Popping restores the caller's path for its next property; once processed, later walks
        // skip the type, so a loop is reported only by the first walk that reaches it.
        _propertyList.remove(_propertyList.size() - 1);
        _dataObjects.remove(dataObject);
        _processedDO.add(dataObject);
    }

    /**
     * propertyType is on the path, so some entry declares it. For the A/B loop, the path is
     * [placeholder(A), b], and next() consumes the placeholder; output is the header for A, then
     * "B b", then the closing "A a".
     */
    void reportTypeLoop(Property property, DataObject propertyType)
    {
        ListIterator<Property> lit = _propertyList.listIterator();
        // skip ahead to the property where the loop starts
        while (lit.next().getDecl().getObject() != propertyType)
        {}
        emitLine("Encountered loop for ", propertyType.getQualifiedVmodlType());
        indent();
        while (lit.hasNext()) {
            printDecl(lit.next());
        }
        printDecl(property);
        unindent();
    }

    /**
     * Prints the declared type of the property followed by its name.
     */
    void printDecl(Property property)
    {
        emitLine(property.getDecl().getObject().getQualifiedVmodlType(), " ", property.getName());
    }

    /**
     * Path properties in order, the same path's data objects as a set for fast lookup, and types
     * whose walk has completed.
     */
    List<Property> _propertyList = new ArrayList<Property>();
    Set<DataObject> _dataObjects = new HashSet<DataObject>();
    Set<DataObject> _processedDO = new HashSet<DataObject>();
}

/*
 * Builds an in-memory XML tree that lists managed objects and their properties, then writes it to
 * one file. emitObjects walks each object and its nested objects depth-first, so nested objects
 * come before the objects that contain them. Each managed object becomes an element holding its
 * name, wsdlName, optional base name and one element per property. beginTag and endTag push and
 * pop _curNode on _nodeStack, so every beginTag must be matched by an endTag. The layout comes
 * from whitespace text nodes added alongside the elements, three spaces per _indent level.
 */
package emitters.wsdl;

import emitters.Utils;
import emitters.VmodlEmitter;
import emitters.backend.Platform;
import emitters.core.PrivilegeDefinitionBuilder;
import emitters.model.ManagedObject;
import emitters.model.Property;
import emitters.model.VmodlObject;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Emitter that dumps essential information about the managed objects and
 * their properties in an XML format.
 */

public class XMLTypeInfoEmitter extends VmodlEmitter {
    private final String _filename;
    private Document _doc;
    /**
     * Holds the parents of the elements currently open; its depth tracks _indent minus the root's
     * one level.
     */
    private Stack<Node> _nodeStack;
    private Node _curNode;
    private int _indent = 0;

    public XMLTypeInfoEmitter(String filename) {
        _filename = filename;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            _doc = builder.newDocument();
        } catch (ParserConfigurationException pce) {
            // Only the message is kept in the wrapper; the original exception is not attached as a
            // cause.
            throw new RuntimeException("Parse configuration error: " + pce.getMessage());
        }
        _curNode = _doc.createElement("vmodl");
        _doc.appendChild(_curNode);
        _nodeStack = new Stack<Node>();
        // After the root element the level starts at 1, so top-level managedObject elements are
        // indented by three spaces.
        appendNewline();
        _indent++;
    }

    private void appendIndent() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _indent * 3; i++) {
            sb.append(" ");
        }
        Node textNode = _doc.createTextNode(sb.toString());
        _curNode.appendChild(textNode);
    }

    private void appendNewline() {
        Node textNode = _doc.createTextNode("\n");
        _curNode.appendChild(textNode);
    }

    // creates a sub-element with given name, making it the current node
    private void beginTag(String name) {
        appendIndent();
        Node elemNode = _doc.createElement(name);
        _curNode.appendChild(elemNode);
        _nodeStack.push(_curNode);
        _curNode = elemNode;
        appendNewline();
        _indent++;
    }

    // makes an upwards transition in the Dom tree
    private void endTag() {
        // The level drops before the closing whitespace is written, so the closing tag lines up
        // with its opening tag. That whitespace is added as the last child of the element being
        // closed.
        _indent--;
        appendIndent();
        _curNode = _nodeStack.pop();
        appendNewline();
    }

    /**
     * Adds a leaf element at the current level without changing the level or the current node.
     */
    private void valueTag(String tagName, String value) {
        Node elemNode = _doc.createElement(tagName);
        Node textNode = _doc.createTextNode(value);
        elemNode.appendChild(textNode);
        appendIndent();
        _curNode.appendChild(elemNode);
        appendNewline();
    }

    @Override
    public void emitObjects(List<VmodlObject> objects) {
        for (VmodlObject obj : objects) {
            processObject(obj);
        }
        try {
            TransformerFactory tranFactory = TransformerFactory.newInstance();
            // A transformer created without a stylesheet copies the DOM unchanged, so the layout
            // is only the whitespace text nodes built up above.
            Transformer aTransformer = tranFactory.newTransformer();
            Source src = new DOMSource(_doc);
            File file = new File(_filename);
            PrintWriter writer = Platform.createTextFile(file);
            Result dest = new StreamResult(writer);
            aTransformer.transform(src, dest);
            writer.close();
        } catch (Exception e) {
            throw new RuntimeException("XML transform error: " + e.getMessage());
        }
    }

    private void processObject(VmodlObject obj) {
        for (VmodlObject nestedObj : obj.getNestedList()) {
            processObject(nestedObj);
        }
        if (obj instanceof ManagedObject) {
            processManagedObject((ManagedObject) obj);
        }
    }

    private void processManagedObject(ManagedObject mobj) {
        beginTag("managedObject");
        valueTag("name", mobj.getQualifiedVmodlType());
        valueTag("wsdlName", mobj.getWsdlName());
        // The base object is cast to ManagedObject without a type check.
        ManagedObject base = (ManagedObject) mobj.getBaseObject();
        // The base is recorded only when it exists and is not the root managed object class
        // itself.
        if (base != null && !base.getQualifiedVmodlType().equals(Utils.ManagedObjectClassName)) {
            valueTag("base", base.getQualifiedVmodlType());
        }
        for (Property prop : mobj.getPropertyList()) {
            beginTag("property");
            valueTag("name", prop.getName());
            valueTag("wsdlName", prop.getWsdlName());
            String privId = prop.getPrivilegeId();
            // A property without its own privilege id is listed with the system-read privilege.
            if (null == privId) {
                // default privilege
                privId = PrivilegeDefinitionBuilder.PRIV_SYSTEM_READ;
            }
            valueTag("privilege", privId);
            endTag();
        }
        endTag();
    }
}

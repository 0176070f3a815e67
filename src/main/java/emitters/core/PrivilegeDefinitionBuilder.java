package emitters.core;

import emitters.model.Privilege;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a privilege tree: a <privileges> root, nested <group> elements each with a <name>, and
 * leaf groups holding <privilege> elements with an <id> and an optional <onParent>. Each privilege
 * gets a dotted id built from the group path.
 */
public class PrivilegeDefinitionBuilder
{
   /** String constant for system defined privileges **/
   public static final String PRIV_SYSTEM_ANONYMOUS = "System.Anonymous";
   public static final String PRIV_SYSTEM_VIEW = "System.View";
   public static final String PRIV_SYSTEM_READ = "System.Read";

   public PrivilegeDefinitionBuilder() {
      _systemPrivs.add(PRIV_SYSTEM_ANONYMOUS);
      _systemPrivs.add(PRIV_SYSTEM_VIEW);
      _systemPrivs.add(PRIV_SYSTEM_READ);
   }

   /**
    * Defined system privileges.
    *
    * @return A list of system defined privilege names
    */
   public List<String> systemDefinedPrivileges() {
      // Returns the internal list itself, so changes made by a caller show up in later calls.
      return _systemPrivs;
   }

   /**
    * Load privileges form a file with privilege definitions
    *
    * @param privXml
    *           The privilege definitions
    * @return A list of privilege objects
    */
   public List<Privilege> loadPrivileges(String privXml) {
      Document document;

      if (privXml == null)
         throw new RuntimeException("Privilege definition xml file not specified");

      // start a new list: a previous one stays with its caller
      _privList = new ArrayList<Privilege>();

      // build a document
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

      try {
         // do not resolve external entities
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         factory.setExpandEntityReferences(false);
         DocumentBuilder builder = factory.newDocumentBuilder();
         // A relative path resolves against the working directory.
         document = builder.parse(new File(privXml));
      }
      catch (SAXException sxe) {
         throw new RuntimeException("Parse error: " + sxe.getMessage());
      }
      catch (ParserConfigurationException pce) {
         throw new RuntimeException("Parse configuration error: " + pce.getMessage());
      }
      catch (IOException ioe) {
         ioe.printStackTrace();
         throw new RuntimeException(ioe);
      }

      Element root = document.getDocumentElement();
      if (!root.getNodeName().equals("privileges")) {
         throw new RuntimeException(privXml + ": <privileges> node not found");
      }

      // A null parent path marks the top level, which may hold only groups; an empty root
      // therefore fails.
      findPrivileges(root, null);

      return _privList;
   }

   /**
    * Find privilege elements in privilege tree definitions
    *
    * @param e
    *           Privilege group element
    * @param parentPath
    *           parent privilege path
    */
   private void findPrivileges(Element e, String parentPath) {
      // get the group elements
      List<Element> groups = getChildElements(e, "group");
      // get the priv elements
      List<Element> privs = getChildElements(e, "privilege");

      // A group holds either groups or privileges, never both. A group holding neither adds
      // nothing.
      if (groups.size() > 0) {
         if (privs.size() > 0)
            throw new RuntimeException("A privilege group can hold either groups or privileges, but not both");
         // process the group elements
         for (int i = 0; i < groups.size(); i++) {
            Element group = groups.get(i);
            // find the group name
            String groupName = getElementValue(group, "name");
            if (groupName == null)
               throw new RuntimeException("Missing group name tag");
            // Nested names join with dots, e.g. group "B" inside "A" gets path "A.B".
            if (parentPath == null)
               findPrivileges(group, groupName);
            else
               findPrivileges(group, parentPath + "." + groupName);
         }
      } else {
         if (parentPath == null)
            throw new RuntimeException("Privileges must be contained in a group");

         // list the privileges
         for (int j = 0; j < privs.size(); j++) {
            Element priv = privs.get(j);
            String privId = getElementValue(priv, "id");
            if (privId == null)
               throw new RuntimeException("Missing privilege id tag");
            boolean onParent = false;
            String onParentTag = getElementValue(priv, "onParent");
            // Only "true", in any case, sets the flag; any other text means false.
            if (onParentTag != null && onParentTag.equalsIgnoreCase("true")) {
               onParent = true;
            }
            // E.g. path "A.B" with id "Edit" gives "A.B.Edit".
            String privReferenceId = parentPath + "." + privId;
            _privList.add(new Privilege(privReferenceId, parentPath, onParent));
         }
      }
   }

   /**
    * Get child elements with the tag name
    *
    * @param e
    *           Element
    * @param name
    *           Child tag name
    * @return A list of child elements with the given tag name
    */
   private List<Element> getChildElements(Element e, String name) {
      // Scans direct children only, unlike getElementsByTagName, which would also match nested
      // groups.
      List<Element> list = new ArrayList<Element>();

      NodeList children = e.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         Node child = children.item(i);
         if (child.getNodeType() == Node.ELEMENT_NODE) {
            if (child.getNodeName().equals(name))
               list.add((Element) child);
         }
      }

      return list;
   }

   /**
    * Get a tag's value from an element
    *
    * @param e
    *           Element containing tag
    * @param tag
    *           Tag element
    * @return String The tag's content
    */
   private String getElementValue(Element e, String tag) {
      // The tag may appear at most once as a direct child. Absent returns null; present but blank
      // after trimming fails.
      NodeList children = e.getChildNodes();
      Element sub = null;
      for (int i = 0; i < children.getLength(); i++) {
         Node child = children.item(i);
         if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(tag)) {
            if (sub != null) {
               throw new RuntimeException("Multiple values for \"" + tag + "\"");
            }
            sub = (Element) child;
         }
      }

      if (sub == null)
         return null;

      // getTextContent joins all nested text, and surrounding whitespace is trimmed.
      String text = sub.getTextContent().trim();
      if (text.isEmpty()) {
         throw new RuntimeException("Missing value for \"" + tag + "\"");
      }

      return text;
   }

   /** list of privileges **/
   private List<Privilege> _privList = new ArrayList<Privilege>();

   /** list of system defined privileges **/
   private List<String> _systemPrivs = new ArrayList<String>();

}

package emitters.bindings.csharp;

import emitters.VmodlEmitter;
import emitters.core.PrivilegeDefinitionBuilder;
import emitters.model.Privilege;
import emitters.model.VmodlObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CsPrivilegeEmitter extends VmodlEmitter
{
   private final String _privCsFilename;
   private String _privXmlFilename;
   private String _removeNamespace;

   class PrivilegeDefinition
   {
      public String name;
   }

   class PrivilegeId extends PrivilegeDefinition
   {
      public String id;

      public PrivilegeId(String name, String id)
      {
         super();
         this.name = name;
         this.id = id;
      }
   }

   class PrivilegeGroup extends PrivilegeDefinition
   {
      public List<PrivilegeDefinition> members = new ArrayList<PrivilegeDefinition>();

      public PrivilegeGroup(String name)
      {
         super();
         this.name = name;
      }
   }

   private String _privNamespace = PRIV_NAMESPACE_NAME;
   private List<Privilege> _privilegeIds;
   private List<PrivilegeGroup> _topPrivGroups = new ArrayList<PrivilegeGroup>();

   private static final String PRIV_NAMESPACE_NAME = "VmomiSupport.PrivilegeIds";
   private static final String SYSTEM_GROUP = "System";

   public CsPrivilegeEmitter(Map<String, String> options, String filename)
   {
      _privCsFilename = filename;

      for (Map.Entry<String, String> entry : options.entrySet()) {
         String key = entry.getKey();
         String value = entry.getValue();

         if (key.equals("priv.xml")) {
            _privXmlFilename = value;
         }

         if (key.equals("priv.remove.ns")) {
            _removeNamespace = value;
         }

         if (key.equals("priv.ns")) {
            _privNamespace = value;
         }
      }
   }

   @Override
   public void emitObjects(List<VmodlObject> objects)
   {
      loadPrivilegeConstants();
      emitPrivilegeConstantsFile();
   }

   private void emitFileHeader()
   {
      emitLine("/******** WARNING - AUTO GENERATED CODE - DO NOT EDIT ********/");
      emitLine();
   }

   private void loadPrivilegeConstants()
   {
      PrivilegeDefinitionBuilder privBuilder = new PrivilegeDefinitionBuilder();
      _privilegeIds = privBuilder.loadPrivileges(_privXmlFilename);

      for (String systemPrivId : privBuilder.systemDefinedPrivileges()) {
         _privilegeIds.add(new Privilege(systemPrivId, SYSTEM_GROUP, false));
      }

      groupPrivIds();
   }

   private void emitPrivilegeConstantsFile()
   {
      beginFile(_privCsFilename);
      emitFileHeader();

      emitLine("namespace " + _privNamespace + " {");
      emitGroupedPrivIds();
      emitLine("} // namespace " + _privNamespace);

      endFile();
   }

   private void groupPrivIds()
   {
      // Put all privilege groups in the list into a Hash
      // keyed on the full group name, in preparation for
      // inserting subgroups into their parents.
      Map<String, PrivilegeGroup> groups = new HashMap<String, PrivilegeGroup>();
      String groupFullName = "";
      StringBuffer word = new StringBuffer();
      StringBuffer idLeaf = new StringBuffer();

      PrivilegeGroup group = null;

      for (Privilege priv : _privilegeIds) {
         String privId = priv.GetId();
         String prefix = priv.GetGroupId();

         idLeaf = new StringBuffer(privId.substring(prefix.length() + 1)); // Remove group prefix.

         if (!prefix.equals(groupFullName)) {
            String groupSuffix = prefix;
            String groupName = "";

            // If the group is new, we may need to add tree elements for it.
            groupSuffix = Common.removeFirstWord(groupSuffix, ".", word);
            groupName += word;

            group = groups.get(groupName);

            if (group == null) {
               group = new PrivilegeGroup(word.toString());
               groups.put(groupName, group);
               _topPrivGroups.add(group);
            }

            while (groupSuffix.length() > 0) {
               groupSuffix = Common.removeFirstWord(groupSuffix, ".", word);
               groupName += "." + word;

               PrivilegeGroup subGroup = groups.get(groupName);

               if (subGroup == null) {
                  subGroup = new PrivilegeGroup(word.toString());
                  groups.put(groupName, subGroup);
                  group.members.add(subGroup);
               }

               group = subGroup;
            }
         }

         groupFullName = prefix;
         group.members.add(new PrivilegeId(idLeaf.toString(), privId));
      }
   }

   private void emitGroupedPrivIds()
   {
      for (PrivilegeGroup group : _topPrivGroups) {
         emitPrivGroup(group);
      }
   }

   private void emitPrivGroup(PrivilegeGroup group)
   {
      emitLine("public class " + group.name);
      emitLine("{");
      indent();

      for (PrivilegeDefinition defn : group.members) {
         if (defn instanceof PrivilegeId) {
            String name = defn.name;

            // Remove namespace prefix.
            if (_removeNamespace != null) {
               if (name.startsWith(_removeNamespace)) {
                  name = name.substring(_removeNamespace.length() + 1);

                  if (name.startsWith(".")) {
                     name = name.substring(1);
                  }
               }
            }

            // If we didn't remove all parent namespaces,
            // convert remaining '.' to '_'.
            int lastDot = name.indexOf('.');
            if (lastDot >= 0) {
               name = name.replace('.', '_');
            }

            emitLine("public static PrivilegeId " + name + " = new PrivilegeId(" + qq(((PrivilegeId)defn).id) + ");");
         }
         else {
            emitPrivGroup((PrivilegeGroup)defn);
         }
      }

      unindent();
      emitLine("} // class " + group.name);
   }
}

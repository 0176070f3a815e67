/*
 * Models an enumeration type as value names in insertion order, each with its own version and a
 * comment looked up by value. getValueString builds the upper-case constant name.
 * updateDigestRecursive adds each value to the digest unless its version is to be skipped.
 */
package emitters.model;

import emitters.Versions;
import emitters.model.raw.RawObject;
import emitters.model.raw.RawVersion;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Enum extends VmodlObject {

   public Enum(RawObject rawObject, RawVersion rawVersion)
   {
      super(rawObject, rawVersion);
   }

   public void addValue(String value, String comment, Version version)
   {
      // Values and versions are parallel lists sharing an index; the comment map is keyed by
      // value, so a repeated value keeps both list entries but only the last comment.
      _values.add(value);
      _comments.put(value, comment);
      _valueVersions.add(version);
   }

   public List<String> getValueList()
   {
      return _values;
   }

   public List<Version> getValueVersionList()
   {
      return _valueVersions;
   }

   public String getComment(String value)
   {
      return _comments.get(value);
   }

   public String getValueString(String value)
   {
      // For an enum named Color and value red this gives COLOR_RED.
      String valueString = _name + "_" + value;
      return valueString.toUpperCase();
   }

   /**
    * Get the object kind
    */
   public Kind getKind()
   {
      return Kind.Enum;
   }

   public Set<VmodlDecl> getReferencedDecls(boolean wantFaults)
   {
      return new HashSet<VmodlDecl>();
   }

   public void updateDigestRecursive(MessageDigest digest)
   {
      super.updateDigestRecursive(digest);

      // The nesting increase here is paired with the decrease after the loop.
      Versions.digestLoggerIncreaseNesting();

      for (int i = 0; i < _values.size(); i++) {
         Version version = _valueVersions.get(i);
         // A value with no version of its own falls back to the enum's version.
         if (version == null) {
            version = _version;
         }
         // Values are digested in list order, so reordering them changes the digest.
         if (!Versions.skipDigesting(version)) {
            String value = _values.get(i);
            Versions.logDigesting("enum %s", value);
            digest.update(VmodlDecl.toBytes(value));
         }
      }

      Versions.digestLoggerDecreaseNesting();
   }

   public void print()
   {
      super.print();
      System.out.print("Values:");
      for (String value : _values) {
         System.out.print(" " + value);
      }
      System.out.println();
      System.out.print("Versions:");
      for (Version version : _valueVersions) {
         if (version != null) {
            System.out.print(" " + version.getVmodlName());
         } else {
            // A value with no own version prints as None.
            System.out.print(" None");
         }
      }
      System.out.println(" ");
   }

   private final List<String> _values = new ArrayList<String>();
   private final Map<String, String> _comments = new HashMap<String, String>();
   private final List<Version> _valueVersions = new ArrayList<Version>();
}

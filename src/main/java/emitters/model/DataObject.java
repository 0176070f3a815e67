/*
 * Models a data object type on top of the shared VmodlObject state. It flags itself as keyed when
 * a string property named key is added. It can hold one dynamic property in a list slot that is
 * reserved, replaced and removed by the three dynamic-property methods. getNextPropIndex returns
 * the current property count, so a caller can number the next property before adding it.
 */
package emitters.model;

import emitters.model.raw.RawObject;
import emitters.model.raw.RawVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DataObject extends VmodlObject {

   public DataObject(RawObject rawObject, RawVersion rawVersion)
   {
      super(rawObject, rawVersion);
   }

   public void setDynamic()
   {
      _hasDynamicProperties = true;
   }

   public void setupDynamicProperty()
   {
      // Appends a null placeholder and resets the digest list to empty; update and remove then
      // work on index 0.
      _propertyList.add(null);
      _propertyListDigest = new ArrayList<Property>();
   }

   public void updateDynamicProperty(Property property)
   {
      // Replaces index 0, so setupDynamicProperty must have created the slot first.
      _propertyList.set(0, property);
   }

   public void removeDynamicProperty()
   {
      _propertyList.remove(0);
   }

   public void addProperty(Property prop)
   {
      super.addProperty(prop);
      // Both the name and the type must match: a property named key of any non-string type leaves
      // hasKey false.
      if (prop.getName().equals("key") &&
          prop.getDecl().getTypeId() == VmodlDecl.TypeId.STRING) {
         _hasKey = true;
      }
   }

   public Kind getKind()
   {
      return Kind.DataObject;
   }

   /**
    * wantFaults is ignored here; the result is the decl of each property, with equal decls kept
    * once by the set.
    */
   public Set<VmodlDecl> getReferencedDecls(boolean wantFaults)
   {
      Set<VmodlDecl> declSet = new HashSet<VmodlDecl>();
      for (Property p : _propertyList) {
         declSet.add(p.getDecl());
      }

      return declSet;
   }

   public boolean hasKey()
   {
      return _hasKey;
   }

   public boolean hasDynamicProperties()
   {
      return _hasDynamicProperties;
   }

   /**
    * With three properties already added this returns 3.
    */
   public int getNextPropIndex()
   {
      return _propertyList.size();
   }

   public void print()
   {
      super.print();
      System.out.println("Has key: " + _hasKey);
      System.out.println("Has dynamic properties: " + _hasDynamicProperties);
   }

   private boolean _hasKey;
   private boolean _hasDynamicProperties;
}

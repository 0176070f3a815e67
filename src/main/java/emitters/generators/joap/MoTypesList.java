/*
 * Collects managed objects and turns them into the values of a synthetic MoTypes enum. Each object
 * becomes one value, named by its JSON name and carrying the object's version.
 */
package emitters.generators.joap;

import emitters.Versions;
import emitters.model.ManagedObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MoTypesList {
   private final emitters.model.Enum _enum;
   MoTypesList(final emitters.model.Enum enum_) {
      _enum = enum_;
   }

   void add(final ManagedObject managedObject) {
      _moList.add(managedObject);
   }

   emitters.model.Enum fillEnum() {
      // Objects are sorted by their natural ordering before values are added, so the enum order
      // does not depend on the order of add calls.
      final ManagedObject[] moList = _moList.toArray(new ManagedObject[0]);
      Arrays.sort(moList);
      return fillEnum(moList);
   }

   emitters.model.Enum fillEnum(final ManagedObject[] moList) {
      for (final ManagedObject managedObject : moList) {
         final String moName = JoapEmitter.getJsonName(managedObject);
         _enum.addValue(moName, null, managedObject.getVersion());
      }
      return _enum;
   }

   private final List<ManagedObject> _moList = new ArrayList<ManagedObject>();

   static emitters.model.Enum createEnum() {
      final DummyRawObject rawEnum = new DummyRawObject("MoTypes", "",
            "A list of all managed object types");
      final emitters.model.Enum enum_ = new emitters.model.Enum(rawEnum, null);
      enum_.setVersion(Versions._vmodlVersion0);
      return enum_;
   }
}

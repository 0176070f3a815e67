/*
 * Walks a tree of model objects once, at construction, collecting the managed objects, data
 * objects and enums that pass a filter. Each group is exposed as an array sorted by natural
 * ordering. Sets drop objects reached more than once, and other kinds are not collected.
 */
package emitters.generators.joap;

import emitters.model.DataObject;
import emitters.model.ManagedObject;
import emitters.model.VmodlObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ObjectsEnumerator {

   public ObjectsEnumerator(final Collection<VmodlObject> objects, final Filter filter) {
      _objects = objects;
      _filter = filter;
      final int count = objects.size();
      // These are capacity hints only: twice the top-level count for data objects and an eighth of
      // it for managed objects.
      _dataObjectSet = new HashSet<DataObject>(2 * count);
      _managedObjectSet = new HashSet<ManagedObject>(count / 8);
      _enumSet = new HashSet<emitters.model.Enum>();
      enumerate(_objects);
      _managedObjects = _managedObjectSet.toArray(new ManagedObject[0]);
      _dataObjects = _dataObjectSet.toArray(new DataObject[0]);
      _enums = _enumSet.toArray(new emitters.model.Enum[0]);
      Arrays.sort(_managedObjects);
      Arrays.sort(_dataObjects);
      Arrays.sort(_enums);
   }

   private void enumerate(final Iterable<VmodlObject> objects) {
      for (final VmodlObject object : objects) {
         // A rejected object is skipped together with everything nested in it, because recursion
         // happens only past this check.
         if (!_filter.shouldEmit(object)) {
            continue;
         }
         switch (object.getKind()) {
         case ManagedObject:
            _managedObjectSet.add((ManagedObject) object);
            break;
         case DataObject:
            _dataObjectSet.add((DataObject) object);
            break;
         case Enum:
            _enumSet.add((emitters.model.Enum) object);
            break;
         default:
            break;
         }
         // Nested objects are visited for every accepted object, including kinds that are not
         // collected.
         enumerate(object.getNestedList());
      }
   }

   /**
    * The same array is returned on each call, so changes a caller makes are seen by later callers.
    */
   public ManagedObject[] getManagedObjects() {
      return _managedObjects;
   }

   public DataObject[] getDataObjects() {
      return _dataObjects;
   }

   public emitters.model.Enum[] getEnums() {
      return _enums;
   }

   private final Collection<VmodlObject> _objects;
   private final Filter _filter;

   private final Set<ManagedObject> _managedObjectSet;
   private final Set<DataObject> _dataObjectSet;
   private final Set<emitters.model.Enum> _enumSet;

   private final ManagedObject[] _managedObjects;
   private final DataObject[] _dataObjects;
   private final emitters.model.Enum[] _enums;

   /**
    * A decision whether or not the specified object should be listed and considered recursively
    */
   public interface Filter {
      boolean shouldEmit(VmodlObject object);
   }
}

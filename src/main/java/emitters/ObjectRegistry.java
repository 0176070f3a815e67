package emitters;

import emitters.model.VmodlObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This VmodlObject registry allows rapid retrieval of VmodlObjects by name instead of requiring a pass over
 * the whole VmodlEntityList.
 */
public class ObjectRegistry {
   /**
    * Keyed by fully qualified name. reset() must run before any other method, because until then
    * the map is null.
    */
   private static Map<String, VmodlObject> _objNameMap;

   /** Wipe clean the book keeping. */
   public static void reset() {
      _objNameMap = new HashMap<String, VmodlObject>();
      _finalized = false;
   }

   /** Register an object in this converter session. */
   public static void registerObject(String fullName, VmodlObject obj) {
      // A second registration under the same name replaces the first. It does not clear
      // _finalized, so an object registered after a passed check is not checked.
      _objNameMap.put(fullName, obj);
   }

   /** Check if an object is known to the converter. */
   public static boolean hasObject(String name) {
      return _objNameMap.containsKey(name);
   }

   /** Retrieve an object from its name. */
   public static VmodlObject getObject(String name) {
      return _objNameMap.get(name);
   }

   /** Returns all the objects we have records for. */
   public static Collection<VmodlObject> getAllObjects() {
      // HashMap.values() is a live view, so later registrations and removals show through it.
      return _objNameMap.values();
   }

   /**
    * Sanity check to check that we don't have objects -with different fully qualified names, but the same wsdl name-,
    * because that would cause a WSDL name clash.
    * Throws an exception describing the names of any clashing pair of objects.
    */
   public static void verifyWSDLNameConsistency(){
      // Once a check has passed, later calls return at once until reset().
      if (_finalized) {
         return;
      }
      Map<String, VmodlObject> processedObjects = new HashMap<String, VmodlObject>();
      StringBuilder sb = new StringBuilder("Conflicting WSDL names:\n");
      boolean haveConflict = false;
      // All clashes are collected before throwing, so one message lists them all. Each later
      // object is reported against the first one seen with that name, and HashMap iteration order
      // decides which is first.
      for(VmodlObject obj : _objNameMap.values()){
         String wsdlName = obj.getWsdlName();
         if(processedObjects.containsKey(wsdlName)){
            sb.append("\t-> ");
            sb.append(wsdlName+": ");
            sb.append(processedObjects.get(wsdlName).getQualifiedVmodlType());
            sb.append(" "+obj.getQualifiedVmodlType() + "\n");
            haveConflict = true;
         } else {
            processedObjects.put(wsdlName, obj);
         }
      }
      if (haveConflict) {
         throw new RuntimeException(sb.toString());
      }

      // if there aren't any errors, indicate that we don't have
      // to check for conflicting names in future.
      _finalized = true;
   }

   /** Prints a brief representation of all entries in the registry */
   public static void print() {
      for (VmodlObject vmodlObject : _objNameMap.values()) {
         vmodlObject.print();
      }
   }

   /**
    * Remove specific object from the registry
    * @param fullName fully qualified name of the object to be removed
    */
   public static void unregisterObject(String fullName) {
      _objNameMap.remove(fullName);
   }

   /** Indicates we've passed WSDL checks and don't need to again. */
   private static boolean _finalized = false;
}

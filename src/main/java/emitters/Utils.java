/*
 * Static helpers for the emitters: first-letter case changes, a dependency ordering of VMODL
 * objects, path canonicalization, discovery of source files under a directory, and the qualified
 * names of the base VMODL classes. sortObjects is the only helper with working state, and all of
 * it is local to each call.
 */
package emitters;

import emitters.model.VmodlObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vmodl.Any;
import vmodl.DataObject;
import vmodl.DynamicArray;
import vmodl.DynamicData;
import vmodl.DynamicProperty;
import vmodl.ManagedObject;
import vmodl.ManagedObjectReference;
import vmodl.MethodFault;
import vmodl.RuntimeFault;
import vmodl.fault.ManagedObjectNotFound;

public class Utils {


   // Java-like utilities
   public static StringBuilder capitalizeB(String s) {
      // s must be non-empty, since its first character is read before any check.
      StringBuilder b = new StringBuilder(s);
      if (!Character.isUpperCase(s.charAt(0)))
         b.setCharAt(0, Character.toUpperCase(b.charAt(0)));
      return b;
   }

   public static String capitalize(String s) {
      if (s == null || s.isEmpty())
         return s;
      return s.substring(0, 1).toUpperCase() + s.substring(1);
   }

   public static String uncapitalize(String s) {
      if (s == null || s.isEmpty())
         return s;
      return Character.toLowerCase(s.charAt(0)) + s.substring(1);
   }


   /**
    * Orders objects so that each comes after the objects it hard-depends on. edges[i][j] means
    * object i depends on object j, and dependencies outside the collection are ignored. Each pass
    * emits every object with no remaining edges and clears the edges that point at it. Example:
    * with A at index 0 depending on B at index 1, the first pass skips A, emits B and clears
    * edges[0][1]; the second pass emits A, giving [B, A].
    */
   public static List<VmodlObject> sortObjects(Collection<VmodlObject> objects) {
      int numObjects = objects.size();
      List<VmodlObject> sortedObjects = new ArrayList<VmodlObject>();

      // index objects by qualified name, then build the dependency graph
      int k = 0;
      List<VmodlObject> objList = new ArrayList<VmodlObject>();
      Map<String, Integer> objMap = new HashMap<String, Integer>();
      for (VmodlObject obj : objects) {
         objList.add(obj);
         // If two objects share a qualified name, the later index wins in this lookup.
         objMap.put(obj.getQualifiedVmodlType(), k);
         k += 1;
      }
      boolean [][] edges = new boolean[numObjects][];
      for (int i = 0; i < numObjects; i++) {
         edges[i] = new boolean[numObjects];
         for (int j = 0; j < numObjects; j++) {
            edges[i][j] = false;
         }
      }

      for (int i = 0; i < numObjects; i++) {
         for (VmodlObject targetObj : objList.get(i).getHardDependencies()) {
            String targetName = targetObj.getQualifiedVmodlType();

            Integer target = objMap.get(targetName);
            if (target == null)
               continue;

            int j = target.intValue();
            // A direct two-way dependency is reported here; longer cycles are caught below, when a
            // pass emits nothing.
            if (edges[j][i])
               throw new RuntimeException("Circular dependency between " + targetName + " and " + objList.get(i).getClassName());
            edges[i][j] = true;
         }
      }

      int count = 0;
      while (count < numObjects) {
         boolean found = false;
         for (int i = 0; i < numObjects; i++) {
            if (objList.get(i) == null)
               continue;
            boolean hasDependencies = false;
            for (int j = 0; j < numObjects; j++) {
               if (edges[i][j]) {
                  hasDependencies = true;
                  break;
               }
            }
            if (!hasDependencies) {
               sortedObjects.add(objList.get(i));
               objList.set(i, null);
               count++;
               found = true;
               for (int j = 0; j < numObjects; j++)
                  edges[j][i] = false;
            }
         }
         // A pass that emits nothing means the remaining objects form a cycle; their class names
         // are listed in the error.
         if (!found) {
            String errMsg = "Error: Circular dependency exists:";
            for (int i = 0; i < numObjects; i++) {
               if (objList.get(i) != null)
                  errMsg += " " + objList.get(i).getClassName();
            }
            throw new RuntimeException(errMsg);
         }
      }
      return sortedObjects;
   }


   /**
    * Names are resolved against base when it is non-empty, otherwise against the working
    * directory. If canonicalization fails, the absolute path is used and a warning is printed.
    * Names that resolve to the same path collapse to one entry.
    */
   public static Set<String> resolve(Set<String> src, String base) {
      File baseDir = null;
      if (base != null && base.length() > 0) {
         baseDir = new File(base);
      }

      Set<String> dst = new HashSet<String>();
      for (String filename : src) {
         File file = new File(baseDir, filename);
         try {
            filename = file.getCanonicalPath();
         } catch (java.io.IOException e) {
            filename = file.getAbsolutePath();
            System.err.println("Can't determine canonical path for '" +
                               filename + "': " + e);
         }
         dst.add(filename);
      }
      return dst;
   }

   /**
    * Collects the path of every file under path whose name ends in java; a failure during the walk
    * is rethrown unchecked, keeping only the message.
    */
   public static Set<String> discoverEmitFiles(String path) {
      final Set<String> result = new HashSet<String>();
      try {
         Files.walkFileTree(Paths.get(path), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
               String filePath = file.toString();
               if (filePath.endsWith("java")) {
                  result.add(filePath);
               }
               return FileVisitResult.CONTINUE;
            }
         });
         return result;
      } catch (IOException e) {
         // IOException comes from walking the file tree
         throw new RuntimeException(e.getMessage());
      }
   }

   // Qualified names of well-known VMODL classes
   public static final String ObjectClassName = Object.class.getName();
   /**
    * computeVersions pins these root class names, along with the dynamic ones, to version0.
    */
   public static final String DataObjectClassName = DataObject.class.getName();
   public static final String DynamicDataClassName = DynamicData.class.getName();
   public static final String DynamicArrayClassName = DynamicArray.class.getName();
   public static final String DynamicPropertyClassName = DynamicProperty.class.getName();
   public static final String ManagedObjectClassName = ManagedObject.class.getName();
   public static final String ManagedObjectReferenceClassName = ManagedObjectReference.class.getName();
   public static final String MethodFaultClassName = MethodFault.class.getName();
   public static final String RuntimeFaultClassName = RuntimeFault.class.getName();
   public static final String ManagedObjectNotFoundClassName = ManagedObjectNotFound.class.getName();
   public static final String AnyClassName = Any.class.getName();
}

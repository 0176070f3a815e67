/*
 * Writes two Python stubs in one run, example.py through -Apy and oss.py through -Aoss.py. It
 * checks that both carry the same public declarations and that only example.py keeps the internal
 * method and the unstable version.
 */
package emitters.bindings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emitters.ExampleRun;

import org.junit.Test;

public class PythonStubEmitterTest {

   @Test
   public void pyKeepsInternalItemsAndOssPyLeavesThemOut() {
      ExampleRun run = ExampleRun.run("-Apy=example.py", "-Aoss.py=oss.py");
      assertTrue(run.messages, run.success);
      String py = run.read("example.py");
      String oss = run.read("oss.py");
      // Both stubs must declare v2 with parent v1, Inventory with its optional pets property, find
      // with its PetNotFound fault, the PetNotFound data type and the Species enum.
      for (String types : new String[] { py, oss }) {
         assertTrue(types, types.contains("AddVersion(\"example.version.v2\", \"example\", \"2.0\", 0, \"example\")")
               && types.contains("AddVersionParent(\"example.version.v2\", \"example.version.v1\")")
               && types.contains("CreateManagedType(\"example.Inventory\", \"Inventory\", \"vmodl.ManagedObject\", "
                     + "\"example.version.v1\", [(\"pets\", \"example.Pet[]\", \"example.version.v1\", F_OPTIONAL, \"System.View\")]")
               && types.contains("(\"find\", \"Find\", \"example.version.v1\", ((\"name\", \"string\", \"example.version.v1\", 0, None),), "
                     + "(0, \"example.Pet\", \"example.Pet\"), \"Shop.Browse\", [\"example.PetNotFound\", ])")
               && types.contains("CreateDataType(\"example.PetNotFound\", \"PetNotFound\", \"vmodl.MethodFault\"")
               && types.contains("CreateEnumType(\"example.Species\", \"Species\", \"example.version.v1\", [\"cat\", \"dog\", \"parrot\"])"));
      }
      assertTrue(py, py.contains("(\"audit\", \"Audit\"") && py.contains("AddVersion(\"example.version.unstable\""));
      // audit is @internal and unstable is not a released version, so oss.py must contain neither.
      assertFalse(oss, oss.contains("audit") || oss.contains("example.version.unstable"));
   }
}

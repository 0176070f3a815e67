/*
 * Checks two generators that write sources back out: re-emitting the model filtered by release,
 * and writing lifecycle files for the example namespace. The re-emit test then compiles the older
 * tree again with runOver and generates Python bindings from it. This checks that the re-emitted
 * code is valid input once more.
 */
package emitters.generators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emitters.ExampleRun;

import java.nio.file.Path;

import org.junit.Test;

public class ReemitAndLifecycleTest {

   @Test
   public void reemittedSourcesAreVmodlAgain() throws Exception {
      // The filter names two release folders, previous.release and released; reserve, tagged with
      // version v2, must appear only in the released one.
      ExampleRun run = ExampleRun.run("-Areemit.folder=reemit", "-Areemit.filter=previous.release:released");
      assertTrue(run.messages, run.success);
      assertTrue(run.read("reemit/released/example/Inventory.java").contains("@example.version.v2\n   void reserve("));
      assertFalse(run.read("reemit/previous.release/example/Inventory.java").contains("reserve"));

      // The re-emitted tree holds vmodl.version.version0 in place of the core's.
      Path previous = run.out.resolve("reemit/previous.release");
      // Core sources under src/main/java/vmodl/version/ are dropped, so those classes come only
      // from the re-emitted tree.
      ExampleRun again = ExampleRun.runOver(ExampleRun.sources(previous.toString(), "src/main/java/vmodl")
            .stream().filter(f -> !f.startsWith("src/main/java/vmodl/version/")).toArray(String[]::new),
            "-Aemit.dir=" + previous, "-Apy=example.py");
      assertTrue(again.messages, again.success);
      String py = again.read("example.py");
      assertTrue(py, py.contains("CreateManagedType(\"example.Inventory\"") && py.contains("CreateDataType(\"example.PetSoldEvent\"")
            && py.contains("CreateEnumType(\"example.Species\"") && py.contains("(\"find\", \"Find\"") && !py.contains("reserve"));
   }

   @Test
   public void lifecycleFilesNameTheNamespaceVersionsAndReleases() {
      // The product option adds 3.0 as the next Example release, so the release list checked last
      // ends with 1.0, 2.0, 3.0.
      ExampleRun run = ExampleRun.run("-Alifecycle.folder=lifecycle", "-Alifecycle.product.Example=3.0");
      assertTrue(run.messages, run.success);
      String packageInfo = run.read("lifecycle/example-package-info.java");
      assertTrue(packageInfo, packageInfo.contains("id = \"2.0\",\n         ltsVersion = \"example.version.v2\")")
            && packageInfo.contains("id = \"v1\",") && packageInfo.endsWith("package example;\n"));
      assertTrue(run.read("lifecycle/example-version-sed.sh").contains("-e 's/@example.version.v1/@released(\"1.0\")/' \\"));
      assertTrue(run.read("lifecycle/Example-next-release.pseudo-java").contains("\"1.0\",\n   \"2.0\",\n   \"3.0\"\n})"));
   }
}

package emitters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The javac front end over the example: versions, and the errors it raises for broken input.
 */
public class ProcessorTest {

   @Test
   public void versionsListTheExampleVersions() {
      ExampleRun run = ExampleRun.run("-Aversions=example");
      assertTrue(run.messages, run.success);
      String names = run.read("Versions/example/newest/list/names.xml");
      assertTrue(names, names.contains("<example><version>example.version.unstable</version>"
            + "<version>example.version.v2</version><version>example.version.v1</version></example>"));
      String ids = run.read("Versions/example/newest/list/ids.xml");
      assertTrue(ids, ids.contains("<name>urn:example</name>")
            && ids.contains("<priorVersions><version>2.0</version><version>1.0</version></priorVersions>"));
   }

   @Test
   public void anObjectWithNoVersionIsAnError() throws Exception {
      Path orphan = Files.createTempDirectory("vmodl-broken").resolve("Orphan.java");
      Files.writeString(orphan, "package broken;\npublic class Orphan {\n}\n");
      ExampleRun run = ExampleRun.run("-Aversions=example", orphan.toString());
      assertFalse(run.success);
      assertTrue(run.messages, run.messages.contains("No versioning info for broken.Orphan"));
   }
}

/*
 * Runs the annotation processor through ExampleRun and checks either the files a run writes under
 * its temporary output folder or the messages javac reports. Each test starts its own run, and
 * runs differ only in options, feature state or source list. ExampleRun adds
 * -Aemit.dir=examples/vmodl and -Aversions.vmodl=example unless an option with the same prefix is
 * given, so most tests pass only the option of the emitter they check.
 */
package emitters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

/**
 * The javac front end over the example: versions, features, which sources are
 * emitted, and the errors it raises for broken input.
 */
public class ProcessorTest {

   @Test
   public void versionsListTheExampleVersions() {
      ExampleRun run = ExampleRun.run("-Aversions=example");
      assertTrue(run.messages, run.success);
      String names = run.read("Versions/example/newest/list/names.xml");
      // The expected list puts example.version.unstable before v2 and v1, newest first, matching
      // the newest-first release list in the example's package-info.
      assertTrue(names, names.contains("<example><version>example.version.unstable</version>"
            + "<version>example.version.v2</version><version>example.version.v1</version></example>"));
      String ids = run.read("Versions/example/newest/list/ids.xml");
      // urn:example and the prior versions 2.0 and 1.0 come from the wsdlName and versionId values
      // of the two versionDefs.
      assertTrue(ids, ids.contains("<name>urn:example</name>")
            && ids.contains("<priorVersions><version>2.0</version><version>1.0</version></priorVersions>"));
   }

   @Test
   public void versionHeritageDoesNotHangOnTheOrderVersionsAreStoredIn() throws Exception {
      // runOver replaces the default source list, so the core and example folders must be listed
      // again beside the lib sources.
      String[] sources = ExampleRun.sources("src/main/java/vmodl", "examples/vmodl", "src/test/vmodl/lib").toArray(new String[0]);
      // Passing -Aversions.vmodl and -Aemit.dir here keeps ExampleRun from adding its example
      // defaults.
      ExampleRun run = ExampleRun.runOver(sources, "-Aversions.vmodl=lib", "-Aemit.dir=src/test/vmodl/lib", "-Aversions=lib");
      assertTrue(run.messages, run.success);
      String names = run.read("Versions/lib/newest/list/names.xml");
      assertTrue(names, names.contains("<lib><version>lib.version.unstable</version><version>lib.version.v3</version>"
            + "<version>lib.version.v2</version><version>lib.version.v1</version></lib>"));
   }

   @Test
   public void versionAliasesSkipTheVsanDevVersionAndKeepTheirIndexes() throws Exception {
      String[] sources = ExampleRun.sources("src/main/java/vmodl", "examples/vmodl", "src/test/vmodl/vsan").toArray(new String[0]);
      // An option starting with -Aver.target also keeps ExampleRun from adding
      // -Aversions.vmodl=example.
      ExampleRun run = ExampleRun.runOver(sources, "-Aver.target=vsan.version.dev", "-Aemit.dir=src/test/vmodl/vsan",
            "-Ahpp.dir=h", "-Acpp.api=VSAN_API", "-Acpp.dir=vsan", "-Acpp.hpp.dir=h");
      assertTrue(run.messages, run.success);
      String typeinfo = run.read("vsan/typeinfo.cpp");
      // The indexes 0, 1 and 2 for newest, LTS and oldest are expected unchanged even though the
      // vsan dev version is left out.
      assertTrue(typeinfo, typeinfo.contains("0 /* newest index */, 1 /* LTS index */, \n   2 /* oldest index */"));
   }

   @Test
   public void theTargetVersionDropsTheNewerItem() {
      String v1 = ExampleRun.run("-Aver.target=example.version.v1", "-Apy=p.py").read("p.py");
      String v2 = ExampleRun.run("-Aver.target=example.version.v2", "-Apy=p.py").read("p.py");
      // At target v1, reserve is absent because it is @released("2.0"); at v2 it is tagged
      // example.version.v2.
      assertTrue(v1, v1.contains("(\"find\", \"Find\"") && !v1.contains("reserve"));
      assertTrue(v2, v2.contains("(\"reserve\", \"Reserve\", \"example.version.v2\""));
   }

   @Test
   public void aDisabledFeatureLeavesItsItemOutOfTheDevTarget() {
      String enabled = ExampleRun.run("-Axml=xml").read("xml/unstable.xml");
      // This run compiles ExampleFssConfig with FeatureState.DISABLED, so groom, which is
      // @feature("grooming"), is expected to vanish from the dev file.
      String disabled = ExampleRun.runWithFeature("DISABLED", "-Axml=xml").read("xml/unstable.xml");
      assertTrue(enabled, enabled.contains("<method name=\"groom\" wsdlName=\"Groom\" version=\"example.version.grooming\""));
      assertFalse(disabled, disabled.contains("groom"));
   }

   @Test
   public void emitLimitsTheEmittedSources() {
      // "-Aemit=" also starts with -Aemit, so the default -Aemit.dir is not added. Owner stays an
      // input source but must not be emitted.
      String py = ExampleRun.run("-Aemit=examples/vmodl/example/Pet.java", "-Apy=p.py").read("p.py");
      assertTrue(py, py.contains("CreateDataType(\"example.Pet\"") && !py.contains("example.Owner\", \"Owner\""));
   }

   @Test
   public void brokenInputIsAnError() throws Exception {
      // Each source is written to its own temporary folder. Because its path ends in .java and
      // does not start with "-", ExampleRun adds it as a source rather than a javac option.
      Path orphan = ExampleRun.tempFile("Orphan.java", "package broken;\npublic class Orphan {\n}\n");
      assertError("No versioning info for broken.Orphan", orphan.toString());

      // Namespace example defines only releases 2.0 and 1.0, so 3.0 is undefined.
      Path late = ExampleRun.tempFile("Late.java", "package example;\n@vmodl.released(\"3.0\")\npublic class Late {\n}\n");
      assertError("Release 3.0 is undefined in namespace example", late.toString());

      assertError("Cannot specify both -Aemit and -Anoemit", "-Aemit=examples/vmodl/example/Pet.java",
            "-Anoemit=examples/vmodl/example/Owner.java");
   }

   // Runs the versions emitter, so that the model is built, with the given options.
   private static void assertError(String error, String... options) {
      // Copies the options with one extra slot for -Aversions=example; one option gives two args.
      String[] args = Arrays.copyOf(options, options.length + 1);
      args[options.length] = "-Aversions=example";
      ExampleRun run = ExampleRun.run(args);
      assertFalse(run.success);
      assertTrue(run.messages, run.messages.contains(error));
   }
}

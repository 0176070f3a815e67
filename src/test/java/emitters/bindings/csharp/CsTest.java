/*
 * Runs the example model through the C# binding options and checks fragments of what each run
 * writes: the stub, the maps in the type support directory, a version-info file and privilege
 * constants. Each test builds its own ExampleRun from -A options and reads the written files back
 * as text. The second test also compiles a Collar class that it first writes to a temporary file.
 */
package emitters.bindings.csharp;

import static org.junit.Assert.assertTrue;

import emitters.ExampleRun;

import java.nio.file.Path;

import org.junit.Test;

public class CsTest {

   @Test
   public void stubAndMapsDeclareTheExample() {
      // The versioninfo value ExampleVersion names the file checked last,
      // cs/support/ExampleVersion.cs.
      ExampleRun run = ExampleRun.run("-Acs=cs/Example.cs", "-Acs.type.support.dir=cs/support",
            "-Acs.configfile=examples/cs-config.xml", "-Acs.emit.versioninfo=ExampleVersion");
      assertTrue(run.messages, run.success);
      String stub = run.read("cs/Example.cs");
      // Find must appear twice: once as a plain call, and once as an overload that takes a
      // MethodInvocationReturnHandler and returns a MethodInvocation.
      assertTrue(stub, stub.contains("public Pet Find(string name) {")
            && stub.contains("public MethodInvocation Find(string name, MethodInvocationReturnHandler h) {")
            && stub.contains("[PropertyAccessor(\"pets\"), RequiresPrivilege(\"System.View\"), Optional]"));
      assertTrue(stub, stub.contains("public partial class PetNotFound : MethodFault {")
            && stub.contains("public string PetName {"));
      // Enum members are expected in the order Cat, Parrot, Dog, with each later member on its own
      // line after six spaces and a leading comma.
      assertTrue(stub, stub.contains("Cat\n      , Parrot\n      , Dog"));
      assertTrue(run.read("cs/support/Example.NameMap.cs").contains("types[\"Example.Pet\"] = \"example.Pet\";"));
      assertTrue(run.read("cs/support/Example.SoapMap.cs").contains("Inventory"));
      assertTrue(run.read("cs/support/Example.ReflectorMap.cs").contains("Owner"));
      assertTrue(run.read("cs/support/Example.MetaTypes.cs").contains("Find = provider[\"Find\",\"find\"];"));
      assertTrue(run.read("cs/support/ExampleVersion.cs").contains("SoapVersionId = \"2.0\";"));
   }

   @Test
   public void theReflectorSetsAnOptionalEnumThroughItsNullableType() throws Exception {
      Path collar = ExampleRun.tempFile("Collar.java",
            "package example;\npublic class Collar {\n   @vmodl.optional Species species;\n}\n");
      // The temporary file's folder is passed as emit.dir, and its path is passed as an extra
      // source.
      ExampleRun run = ExampleRun.run("-Acs=Example.cs", "-Acs.type.support.dir=support",
            "-Aemit.dir=" + collar.getParent(), collar.toString());
      assertTrue(run.messages, run.success);
      assertTrue(run.read("Example.cs").contains("public Species? Species {"));
      String reflector = run.read("support/Example.ReflectorMap.cs");
      // Because the enum field is optional, it becomes the nullable Species?, and the reflector
      // casts fieldValue to that nullable type.
      assertTrue(reflector, reflector.contains(".Species = (Example.Species?)fieldValue; }"));
   }

   @Test
   public void privilegeConstantsNameTheExamplePrivileges() {
      ExampleRun run = ExampleRun.run("-Acs.priv.consts=Privileges.cs", "-Acs.priv.xml=examples/privileges.xml",
            "-Acs.priv.ns=Example.Privileges");
      String constants = run.read("Privileges.cs");
      assertTrue(constants, constants.startsWith("/******** WARNING") && constants.contains("namespace Example.Privileges {")
            && constants.contains("public static PrivilegeId Manage = new PrivilegeId(\"Shop.Manage\");"));
   }
}

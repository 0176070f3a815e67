/*
 * Checks the C++ emitters at target v1: declaration headers, typeinfo.cpp and stub.cpp. It also
 * checks the privileges header, which must resolve every privilege id against an XML file.
 */
package emitters.bindings.cpp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emitters.ExampleRun;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class CppTest {

   @Test
   public void headersAndImplementationDeclareTheExampleAtTheTargetVersion() {
      // hpp.dir and cpp.hpp.dir put the headers under example/, and cpp.dir puts the
      // implementation files under cpp/.
      ExampleRun run = ExampleRun.run("-Aver.target=example.version.v1", "-Ahpp.dir=example", "-Acpp.api=EXAMPLE_API",
            "-Acpp.dir=cpp", "-Acpp.hpp.dir=example");
      assertTrue(run.messages, run.success);
      String inventory = run.read("example/Example/Inventory-decl.h");
      assertTrue(inventory, inventory.contains("virtual void Find(const Vmomi::String& name, "
            + "Ref< ::Example::Pet >& result /* OUT */) = 0;") && inventory.contains("virtual void GetPets("));
      // Reserve is @released("2.0"), so it is left out at target v1.
      assertFalse(inventory, inventory.contains("Reserve"));
      assertTrue(run.read("example/Example/Pet-decl.h").contains("::Example::Species GetSpecies() const"));
      assertTrue(run.read("example/Example/Species-decl.h").contains("   parrot,"));
      String typeinfo = run.read("cpp/typeinfo.cpp");
      assertTrue(typeinfo, typeinfo.contains("gExamplePetNotFoundTypeInfo = {Type::FAULT, \"example.PetNotFound\"")
            && typeinfo.contains("gExampleInventoryTypeInfo = {Type::MOREF, \"example.Inventory\""));
      assertTrue(run.read("cpp/stub.cpp").contains("InventoryStub::Find(const Vmomi::String& name"));
   }

   @Test
   public void privilegesMustBeDefinedInTheXml() throws Exception {
      ExampleRun run = ExampleRun.run("-Aprivhpp=Privileges.h", "-Aprivhpp.xml=examples/privileges.xml");
      // The header takes each privilege id from the model, so Shop.Manage must appear as a
      // constant.
      assertTrue(run.read("Privileges.h").contains("PRIV_SHOP_MANAGE = \"Shop.Manage\";"));

      // Renaming the id Manage to Feed in a copy of the XML leaves Shop.Manage, which add, sell
      // and groom use, undefined. The second run must therefore fail with that message.
      String xml = Files.readString(Paths.get("examples/privileges.xml")).replace("<id>Manage</id>", "<id>Feed</id>");
      run = ExampleRun.run("-Aprivhpp=Privileges.h", "-Aprivhpp.xml=" + ExampleRun.tempFile("privileges.xml", xml));
      assertFalse(run.success);
      assertTrue(run.messages, run.messages.contains("refers to unknown privilege Shop.Manage"));
   }
}

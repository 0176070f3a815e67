/*
 * Checks the GObject C bindings for the example model: headers under include, sources under src,
 * and a privilege header pair built from examples/privileges.xml. The second test then rewrites
 * that XML so that a privilege is referenced without being defined, and it expects the run to
 * fail.
 */
package emitters.bindings.gobject;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emitters.ExampleRun;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class GObjectTest {

   @Test
   public void bindingsDeclareAndImplementTheExample() {
      ExampleRun run = ExampleRun.run("-Aheader.dir=include", "-Ac=src", "-Ac.header.dir=include",
            "-Ac.package.name=example");
      assertTrue(run.messages, run.success);
      String inventory = run.read("include/Example/Inventory.h");
      assertTrue(inventory, inventory.contains("vmodl_example_inventory_find(VmodlExampleInventory *vmodlObj,")
            && inventory.contains("GArray *_pets; /* Optional */"));
      assertTrue(run.read("include/Example/Pet.h").contains("vmodl_example_pet_get_type"));
      assertTrue(run.read("src/ExampleInventory.c").contains("vmodl_example_inventory_find("));
      assertTrue(run.read("src/nameMap.c").contains("type = VMODL_TYPE_EXAMPLE_PET_NOT_FOUND;"));
      assertTrue(run.read("src/ExampleSpecies.c").contains("parrot"));
   }

   @Test
   public void privilegesMustBeDefinedInTheXml() throws Exception {
      ExampleRun run = ExampleRun.run("-Aprivheader=priv", "-Aprivheader.xml=examples/privileges.xml");
      // The privilege Shop.Manage becomes the macro PRIV_SHOP_MANAGE, with the dot replaced and
      // the letters uppercased.
      assertTrue(run.read("priv/VmodlPrivilege.h").contains("#define PRIV_SHOP_MANAGE \"Shop.Manage\""));
      assertTrue(run.read("priv/VmodlPrivilege.c").contains("Shop.Browse"));

      // Renaming the Manage id to Feed removes the definition of Shop.Manage while something still
      // refers to it, so the second run must fail with exactly that message.
      String xml = Files.readString(Paths.get("examples/privileges.xml")).replace("<id>Manage</id>", "<id>Feed</id>");
      run = ExampleRun.run("-Aprivheader=priv", "-Aprivheader.xml=" + ExampleRun.tempFile("privileges.xml", xml));
      assertFalse(run.success);
      assertTrue(run.messages, run.messages.contains("refers to unknown privilege Shop.Manage"));
   }
}

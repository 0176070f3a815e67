/*
 * Runs one report generator per test over the example model and checks the file it writes: type
 * info, events, the internal API list, recursive definitions and privilege info.
 */
package emitters.generators;

import static org.junit.Assert.assertTrue;

import emitters.ExampleRun;

import org.junit.Test;

public class ReportsTest {

   @Test
   public void typeInfoListsTheManagedObjects() {
      String xti = ExampleRun.run("-Axti=xti.xml").read("xti.xml");
      assertTrue(xti, xti.contains("<name>example.Inventory</name>") && xti.contains("<name>pets</name>")
            && xti.contains("<privilege>System.View</privilege>") && xti.contains("<name>example.Task</name>"));
   }

   @Test
   public void eventsListTheTypesDerivedFromTheBaseEvent() {
      String events = ExampleRun.run("-Aevents.base.event=example.ShopEvent", "-Aevents.namespace=example.",
            "-Aevents.file=events.xml").read("events.xml");
      // Only types derived from example.ShopEvent are listed, so Owner must be absent.
      assertTrue(events, events.contains("<event id=\"example.PetSoldEvent\" />") && !events.contains("Owner"));
   }

   @Test
   public void internalApiListsTheInternalMethod() {
      String list = ExampleRun.run("-Alist.api=internal.xml").read("internal.xml");
      // Only the internal method Audit is listed under Inventory, and Find must not appear.
      assertTrue(list, list.contains("<name>example.Inventory</name>\n      <methods>\n         <method>Audit</method>")
            && !list.contains("Find"));
   }

   @Test
   public void recursiveDefinitionsReportTheLoop() {
      String loops = ExampleRun.run("-Ardef.output=rdef.txt").read("rdef.txt");
      // The loop is traced from Owner through its pets field of type Pet, then back through Pet's
      // owner field.
      assertTrue(loops, loops.contains("Encountered loop for example.Owner\n   example.Pet pets\n   example.Owner owner\n"));
   }

   @Test
   public void privilegeInfoListsTheDynamicPrivilege() {
      // Privilege info is written per type, here as privileges/example/Inventory.txt.
      String info = ExampleRun.run("-Ainfo.priv=privileges").read("privileges/example/Inventory.txt");
      assertTrue(info, info.contains("Methods with DYNAMIC access:\n   - audit"));
   }
}

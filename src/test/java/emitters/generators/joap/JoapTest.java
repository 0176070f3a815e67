/*
 * Checks the OpenAPI 3 output and the vmodl2 output for the example model. It also checks that
 * adding these options leaves the bean types file unchanged.
 */
package emitters.generators.joap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emitters.ExampleRun;

import org.junit.Test;

public class JoapTest {

   @Test
   public void openApiDescribesMethodsPropertiesAndTypes() {
      // The variable.version URL flavor puts a {urlVersion} path parameter after the namespace in
      // each path.
      ExampleRun run = ExampleRun.run("-Aopenapi3=openapi", "-Aopenapi3.url.flavor=variable.version");
      assertTrue(run.messages, run.success);
      String yaml = run.read("openapi/example.yaml");
      // Methods such as find map to post and properties such as pets map to get, each under the
      // type name and its {moId}.
      assertTrue(yaml, yaml.contains("  /example/{urlVersion}/example.Inventory/{moId}/find:\n    post:")
            && yaml.contains("  /example/{urlVersion}/example.Inventory/{moId}/pets:\n    get:")
            && yaml.contains("    example.Pet:\n") && yaml.contains("    example.PetNotFound:\n")
            && yaml.contains("    example.Species.enum:\n      type: string\n      enum:\n        - cat"));
   }

   @Test
   public void vmodl2WritesAFilePerTypeAndLeavesOtherOutputAsItIs() {
      // This is the output of a run with only the bean option, compared at the end with the file
      // from the combined run.
      String alone = ExampleRun.run("-Abean.types=beans.xml").read("beans.xml");
      ExampleRun run = ExampleRun.run("-Avmodl2=vmodl2", "-Aopenapi3=openapi", "-Abean.types=beans.xml");
      assertTrue(run.messages, run.success);
      String inventory = run.read("vmodl2/com/vmware/management/example/Inventory.vmodl");
      // The parameters of find are wrapped in a findParams type under the inventory package, next
      // to the moId path variable.
      assertTrue(inventory, inventory.contains("\n    com.vmware.management.example.Pet find(@PathVariable(\"moId\") String moId, "
            + "@RequestBody com.vmware.management.example.inventory.findParams params);")
            && inventory.contains("\n    void add(@PathVariable(\"moId\") String moId"));
      assertTrue(run.read("vmodl2/com/vmware/management/example/Pet.vmodl").contains("class Pet {"));
      assertTrue(run.read("vmodl2/com/vmware/management/example/inventory/findParams.vmodl").contains("String name;"));
      assertEquals(alone, run.read("beans.xml"));
   }
}

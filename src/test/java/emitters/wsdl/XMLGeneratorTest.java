/*
 * Checks the XML model description: managed objects, properties, methods with their privilege and
 * parameter docs, data objects and enum values. It also checks the optional report of undocumented
 * items.
 */
package emitters.wsdl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emitters.ExampleRun;

import org.junit.Test;

public class XMLGeneratorTest {

   @Test
   public void xmlDescribesTheExampleAndHidesInternalItemsUnlessAsked() throws Exception {
      // xml.report adds v2-report.txt next to v2.xml, listing members such as example.Pet.species
      // as undocumented.
      ExampleRun run = ExampleRun.run("-Axml=xml", "-Axml.report=true");
      assertTrue(run.messages, run.success);
      run.xml("xml/v2.xml");
      String xml = run.read("xml/v2.xml");
      assertTrue(xml, xml.contains("<managedObject name=\"example.Inventory\" wsdlName=\"Inventory\""));
      assertTrue(xml, xml.contains("<property name=\"pets\" type=\"example:Pet\" optional=\"true\" array=\"true\""));
      assertTrue(xml, xml.contains("<method name=\"find\" wsdlName=\"Find\" version=\"example.version.v1\""
            + " privilege=\"Shop.Browse\">"));
      assertTrue(xml, xml.contains("<parameter name=\"name\" type=\"string\"><doc>the pet's name</doc></parameter>"));
      assertTrue(xml, xml.contains("<dataObject name=\"example.Pet\"") && xml.contains("<value name=\"parrot\" />"));
      // The internal method audit is left out by default; the second run sets show.internal.decls
      // to include it.
      assertFalse(xml, xml.contains("audit"));
      assertTrue(run.read("xml/v2-report.txt").contains("example.Pet.species: undocumented"));

      run = ExampleRun.run("-Axml=xml", "-Axml.show.internal.decls=true");
      assertTrue(run.read("xml/v2.xml").contains("<method name=\"audit\""));
   }
}

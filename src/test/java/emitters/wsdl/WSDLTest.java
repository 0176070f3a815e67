/*
 * Generates the WSDL service and interface files and the XSD schema for the example model under
 * several options and checks their content. Every file checked goes through wellFormed, which
 * parses the file and then matches each prefixed attribute value against an xmlns declaration. A
 * missing namespace declaration therefore fails a test even when the expected fragment is present.
 */
package emitters.wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emitters.ExampleRun;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class WSDLTest {

   /**
    * Group 1 captures the prefix of a qualified name in type, base, element, message or binding
    * attributes, for example xsd from type="xsd:string".
    */
   private static final Pattern PREFIX_USE = Pattern.compile("(?:type|base|element|message|binding)=\"(\\w+):");

   // Parses a file that the run wrote and checks that it declares every prefix that it uses.
   private static String wellFormed(ExampleRun run, String path) throws Exception {
      run.xml(path);
      String text = run.read(path);
      Matcher uses = PREFIX_USE.matcher(text);
      while (uses.find()) {
         // This is a plain text search, so the declaration may sit on any element in the file, not
         // necessarily an ancestor of the use.
         assertTrue(path + " uses " + uses.group(1), text.contains("xmlns:" + uses.group(1) + "=\""));
      }
      return text;
   }

   @Test
   public void serviceInterfaceAndSchemaDescribeTheExample() throws Exception {
      ExampleRun run = ExampleRun.run("-Awsdl.service=exampleService.wsdl", "-Awsdl.interface=example.wsdl",
            "-Axsd=example.xsd", "-Awsdl.name=Example", "-Awsdl.outputDir=wsdl");
      assertTrue(run.messages, run.success);
      assertTrue(wellFormed(run, "wsdl/exampleService.wsdl").contains("<service name=\"ExampleService\">"));
      String wsdl = wellFormed(run, "wsdl/example.wsdl");
      // Sell_Task is the task form of the Sell method; this run does not set
      // two.operations.for.task.methods, so only that form is checked.
      for (String operation : new String[] { "Find", "Add", "Sell_Task", "Reserve" }) {
         assertTrue(operation, wsdl.contains("<operation name=\"" + operation + "\">"));
      }
      String xsd = wellFormed(run, "wsdl/example.xsd");
      assertTrue(xsd, xsd.contains("<complexType name=\"Pet\">") && xsd.contains("<simpleType name=\"Species\">")
            && xsd.contains("<element name=\"PetNotFoundFault\" type=\"example:PetNotFound\"/>"));
   }

   @Test
   public void onlyTaskMethodsGetASecondOperation() throws Exception {
      ExampleRun run = ExampleRun.run("-Awsdl.service=exampleService.wsdl", "-Awsdl.interface=example.wsdl",
            "-Awsdl.name=Example", "-Awsdl.outputDir=wsdl", "-Atwo.operations.for.task.methods=true");
      String wsdl = wellFormed(run, "wsdl/example.wsdl");
      // With the -1 limit, trailing empty pieces are kept, so the piece count minus one is exactly
      // the number of occurrences; the non-task Find keeps a single request message.
      assertEquals(1, wsdl.split("<message name=\"FindRequestMsg\">", -1).length - 1);
      // The task method Sell gets both its Sell_Task message and a plain Sell message.
      assertTrue(wsdl, wsdl.contains("<message name=\"Sell_TaskRequestMsg\">") && wsdl.contains("<message name=\"SellRequestMsg\">"));
   }

   @Test
   public void aDateTimeArrayHasTheXsdDateTimeArrayType() throws Exception {
      Path visit = ExampleRun.tempFile("Visit.java",
            "package example;\npublic class Visit {\n   @vmodl.optional vmodl.DateTime[] dates;\n}\n");
      ExampleRun run = ExampleRun.run("-Axsd=example.xsd", visit.toString());
      String xsd = wellFormed(run, "example.xsd");
      assertTrue(xsd, xsd.contains("<complexType name=\"ArrayOfDateTime\">")
            && xsd.contains("<element name=\"dateTime\" type=\"xsd:dateTime\""));
   }

   @Test
   public void sharedSchemasImportTheCoreTypes() throws Exception {
      // With sharing on, output goes to a per-namespace folder, and the types are split into the
      // example-types, example-messagetypes and core-types schemas.
      ExampleRun run = ExampleRun.run("-Awsdl.sharing=true", "-Awsdl.service=exampleService.wsdl",
            "-Awsdl.name=Example", "-Awsdl.outputDir=wsdl");
      assertTrue(run.messages, run.success);
      String wsdl = wellFormed(run, "wsdl/example/exampleService.wsdl");
      assertTrue(wsdl, wsdl.contains("<operation name=\"Find\">")
            && wsdl.contains("<import namespace=\"urn:core\" schemaLocation=\"core-types.xsd\" />"));
      String types = wellFormed(run, "wsdl/example/example-types.xsd");
      assertTrue(types, types.contains("<extension base=\"core:DynamicData\">")
            && types.contains("<simpleType name=\"Species\">"));
      assertTrue(wellFormed(run, "wsdl/example/example-messagetypes.xsd").contains("<complexType name=\"FindRequestType\">"));
      assertTrue(wellFormed(run, "wsdl/example/core-types.xsd").contains("<complexType name=\"MethodFault\">"));
   }

   @Test
   public void namespacePrefixNamesTheTargetNamespace() throws Exception {
      // The prefix ex replaces the default one for urn:example, and with compatible.with set to
      // 1.2 the schema is expected to import autoprep-types.xsd.
      ExampleRun run = ExampleRun.run("-Axsd=example.xsd", "-Awsdl.namespace.prefix=ex", "-Awsdl.compatible.with=1.2");
      String xsd = wellFormed(run, "example.xsd");
      assertTrue(xsd, xsd.contains("xmlns:ex=\"urn:example\"") && xsd.contains("<element name=\"pet\" type=\"ex:Pet\" />")
            && xsd.contains("schemaLocation=\"autoprep-types.xsd\" />"));
   }
}

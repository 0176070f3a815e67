/*
 * Checks that the bean types list holds each of the five example data objects, with its short name
 * as wsdlName, and nothing else.
 */
package emitters.generators.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emitters.ExampleRun;

import org.junit.Test;

public class BeanTypesEmitterTest {

   @Test
   public void beanTypesListTheDataObjects() {
      ExampleRun run = ExampleRun.run("-Abean.types=beans.xml");
      assertTrue(run.messages, run.success);
      String beans = run.read("beans.xml");
      for (String name : new String[] { "Owner", "Pet", "PetNotFound", "PetSoldEvent", "ShopEvent" }) {
         assertTrue(beans, beans.contains("<bean name=\"example." + name + "\" wsdlName=\"" + name + "\" />"));
      }
      // Splitting on "<bean " gives one more piece than there are entries, so exactly five entries
      // may exist.
      assertEquals(beans, 5, beans.split("<bean ").length - 1);
   }
}

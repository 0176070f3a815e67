/*
 * Tests how StandardProcessor splits Javadoc text into the leading HTML and the tag values held by
 * type, property and method comments. It also tests how LinkParser finds {@link} tags and rewrites
 * the text with the HTML supplied for each link.
 */
package valromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StandardProcessorTest {

   /**
    * JUnit creates a new test class instance for each test, so no processor state carries over
    * from one test to the next.
    */
   private final JavadocProcessor _processor = new StandardProcessor();

   @Test
   public void commentsSplitIntoTextAndTags() {
      TypeComment type = new TypeComment();
      // Text before the first tag becomes the HTML, and the since, see and deprecated values go to
      // their own lists.
      _processor.processTypeComment("A pet.\n @since 1.0\n @see Owner\n @deprecated use Animal", type);
      assertEquals("A pet.", type.getHtml());
      assertEquals("[1.0]", type.getSinces().toString());
      assertEquals("[Owner]", type.getSeeAlsos().toString());
      assertEquals("[use Animal]", type.getDeprecated().toString());

      PropertyComment property = new PropertyComment();
      _processor.processPropertyComment("The pets.\n @return the pets in the shop", property);
      assertEquals("the pets in the shop", property.getReturnHtml());

      MethodComment method = new MethodComment();
      // The params are given out of order, and color is expected to be reported as unused; the
      // exception doc is keyed by the qualified name example.PetNotFound.
      _processor.processMethodComment("Finds a pet.\n @param name its name\n @param shop the shop\n"
            + " @return the pet\n @throws PetNotFound if none\n @param color unknown", method);
      assertEquals("Finds a pet.", method.getHtml());
      assertEquals("the shop", method.getParameterDoc("shop"));
      assertEquals("its name", method.getParameterDoc("name"));
      assertEquals("the pet", method.getReturnHtml());
      assertEquals("if none", method.getExceptionDoc("example.PetNotFound"));
      assertEquals("color", method.getUnusedParameters().iterator().next().first);
      assertTrue(method.getUnusedExceptions().isEmpty());
   }

   @Test
   public void emptyAndNullCommentsHaveNoText() {
      // Both null and empty input must give empty strings rather than null, and no tags.
      for (String comment : new String[] { null, "" }) {
         MethodComment method = new MethodComment();
         _processor.processMethodComment(comment, method);
         assertEquals("", method.getHtml());
         assertEquals("", method.getParameterDoc("name"));
         assertTrue(method.getSinces().isEmpty());
      }
   }

   @Test
   public void linksAreReplacedByTheirHtml() {
      LinkParser parser = new LinkParser("See {@link Pet} and {@link Owner its owner}.");
      StringBuilder targets = new StringBuilder();
      for (LinkParser.Link link : parser.getLinks()) {
         targets.append(link.getTarget()).append('/').append(link.getLabel()).append(' ');
         link.setLinkHtml("<a href=\"" + link.getTarget() + "\">" + (link.getLabel() != null ? link.getLabel() : link.getTarget()) + "</a>");
         parser.updateDocumentation(link);
      }
      // Links come back last first, Owner before Pet, and a link without a label has a null label.
      assertEquals("Owner/its owner Pet/null ", targets.toString());
      assertEquals("See <a href=\"Pet\">Pet</a> and <a href=\"Owner\">its owner</a>.", parser.getFinalDocumentation());
      // A null text yields an empty final documentation.
      assertEquals("", new LinkParser(null).getFinalDocumentation());
   }
}

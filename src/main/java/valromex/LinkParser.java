package valromex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
the javadoc "link tag" is something like
   This is an example of {@link InlineTag} in a Java source comment
*/
public class LinkParser {
   public static class Link {
      private int offset;
      private int length;
      private String target;
      private String label;
      private String linkHtml;

      public void setTarget(String target){
         this.target = target;
      }
      public String getTarget(){
         return this.target;
      }
      public void setLabel(String label){
         this.label = label;
      }
      public String getLabel(){
         return this.label;
      }
      public void setLinkHtml(String linkHtml){
         this.linkHtml = linkHtml;
      }
      public String getLinkHtml(){
         return this.linkHtml;
      }
   }
   /**
    * The reluctant match ends at the first closing brace, so a label containing "}" is cut short.
    * DOTALL lets a link span lines.
    */
   private static Pattern _pattern = Pattern.compile("\\{@link.*?\\}",Pattern.DOTALL);
   private ArrayList<Link> _links;
   private StringBuilder _docComment;

   /* Utility tool to parse out link data from a doc comment,
      substitute links into the text, and return an html representation.

      Link information will be presented as a collection [ link1, link2 ].  Each link is a pair: [ ObjectName, LabelName ].  The label can be null.
      Once they may have updated the content (e.g. substituted a new link "LABEL" for label field),
      they should insert the replacement by passing back the modified Link to updateDocumentation() in this class.
   */
   public LinkParser(String docComment) {
      // A null comment is treated as empty and yields no links.
      _docComment = new StringBuilder(docComment == null ? "" : docComment);
      _links = new ArrayList<Link>();
      Matcher m = _pattern.matcher(docComment == null ? "" : docComment);
      while (m.find()) {
         // Skips the six characters of "{@link" and drops the closing brace.
         String link = docComment.substring(m.start()+6,m.end()-1).trim();
         Link l = new Link();
         // Links are kept last-first. Replacing them in getLinks() order then leaves the offsets
         // of links not yet replaced valid.
         _links.add(0,l);  //reverse!
         l.offset = m.start();
         l.length = m.end()-m.start();

         // Only a space splits. A link with no space has a null label, and a tab or newline stays
         // inside the target.
         int space = link.indexOf(' ');
         if (space == -1) {
            l.setTarget(link);
         } else {
            l.setTarget(link.substring(0,space).trim());
            l.setLabel(link.substring(space).trim());
         }
      }
   }

   public Collection<Link> getLinks() {
      return _links;
   }
   
   public void updateDocumentation(Link link) {
      // offset and length refer to the text as parsed. A replacement of another length shifts
      // everything after it, so each link is applied once, in getLinks() order.
      _docComment.replace(link.offset,link.length+link.offset,link.getLinkHtml());
   }
   
   public String getFinalDocumentation() {
      return _docComment.toString();
   }
}

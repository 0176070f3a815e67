/*
 * Holds the parts of a parsed javadoc comment: the raw tag strings, the description html, and the
 * texts of the @author, @deprecated, @see, @since and @version tags.
 * StandardProcessor.processTypeComment calls the package-private setters. After that, the
 * collections are non-null lists, possibly empty, while html stays null when the comment begins
 * with a tag.
 */
package valromex;

import java.util.Collection;

public class TypeComment {
   /**
    * Entry 0 is the description unless it starts with "@". Every later entry is one tag with its
    * leading "@" already removed.
    */
   private String[] _tags;
   
   void setTags(String[] tags) {
      _tags = tags;
   }
   
   public String[] getTags() {
      return _tags;
   }

   private String _html;

   void setHtml(String html) {
      _html = html;
   }

   public String getHtml() {
      return _html;
   }

   /**
    * @return a Collection[String].  Can be empty, never null.
    */
   private Collection<String> _authors;
   void setAuthors(Collection<String> authors) {
      _authors = authors;
   }

   public Collection<String> getAuthors() {
      return _authors;
   }

   /**
    * @return a Collection[String].  Can be empty, never null.
    */   
   private Collection<String> _deprecated;
   void setDeprecated(Collection<String> deprecated) {
      _deprecated = deprecated;
   }

   public Collection<String> getDeprecated() {
      return _deprecated;
   }

   private Collection<String> _seeAlsos;
   void setSeeAlsos(Collection<String> seeAlsos) {
      _seeAlsos = seeAlsos;
   }

   public Collection<String> getSeeAlsos() {
      return _seeAlsos;
   }
   
   private Collection<String> _sinces;
   void setSinces(Collection<String> sinces) {
      _sinces = sinces;
   }

   public Collection<String> getSinces() {
      return _sinces;
   }

   private Collection<String> _versions;
   void setVersions(Collection<String> versions) {
      _versions = versions;
   }

   public Collection<String> getVersions() {
      return _versions;
   }
}

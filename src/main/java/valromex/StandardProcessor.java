/*
 * Splits a javadoc comment into tag strings and fills the comment objects from them. Processing is
 * layered: method processing runs property processing, which runs type processing. Only the type
 * layer parses the text and stores the tags, and each outer layer then reads those stored tags.
 * Entry 0 of the tag array is the free description unless it starts with "@".
 */
package valromex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class StandardProcessor implements JavadocProcessor {
   @Override
   public void processMethodComment(String comment, MethodComment methodComment){
      // This must come first, because it stores the tags that the following getTags() calls read.
      processPropertyComment(comment, methodComment);
      methodComment.addParameters(getTagPairData("param", methodComment.getTags()));
      methodComment.addExceptions(getTagPairData("exception", methodComment.getTags()));
      // Both @exception and @throws tags end up in the same list, with the @exception ones first.
      methodComment.addExceptions(getTagPairData("throws", methodComment.getTags()));
   }

   @Override
   public void processPropertyComment(String comment, PropertyComment propComment){
      processTypeComment(comment, propComment);
      Collection<String> data = getTagData("return", propComment.getTags());
      Iterator<String> i = data.iterator();
      // Only the first @return and the first @task are kept; any later ones are ignored.
      if (i.hasNext()) {
         propComment.setReturnHtml(i.next());
      }
      data = getTagData("task", propComment.getTags());
      i = data.iterator();
      if (i.hasNext()) {
         propComment.setTaskHtml(i.next());
      }
   }

   @Override
   public void processTypeComment(String comment, TypeComment typeComment){
      typeComment.setTags(getTags(comment));
      // getTags never returns an empty array, so index 0 exists. When the comment opens with a tag
      // there is no description, and html stays unset.
      if (!typeComment.getTags()[0].startsWith("@")) {
         typeComment.setHtml(typeComment.getTags()[0]);
      }
      typeComment.setAuthors(getTagData("author", typeComment.getTags()));
      typeComment.setDeprecated(getTagData("deprecated", typeComment.getTags()));
      typeComment.setSeeAlsos(getTagData("see", typeComment.getTags()));
      typeComment.setSinces(getTagData("since", typeComment.getTags()));
      typeComment.setVersions(getTagData("version", typeComment.getTags()));
   }

   private Collection<String> getTagData(String tagText, String[] tags) {
      Collection<String> ret = new ArrayList<>();
      // tags[0] is the description, not a tag, unless it starts with "@"
      for (int t = tags[0].startsWith("@") ? 0 : 1; t < tags.length; t++) {
         String line = tags[t];
         if (line.startsWith("@")) line = line.substring(1);
         // The match is by prefix, so "since" also accepts a tag spelled "sinceX". The tag name is
         // then cut off and the rest trimmed, so "@since 6.5" gives "6.5".
         if (line.startsWith(tagText)) {
            ret.add(line.substring(tagText.length()).trim());
         }
      }
      return ret;
   }

   private Collection<JavadocProcessor.Pair<String,String>> getTagPairData(String tagText, String[] tags) {
      Collection<JavadocProcessor.Pair<String,String>> ret = new ArrayList<>();
      for (int t = tags[0].startsWith("@") ? 0 : 1; t < tags.length; t++) {
         String line = tags[t];
         if (line.startsWith("@")) line = line.substring(1);
         if (line.startsWith(tagText)) {
            JavadocProcessor.Pair<String,String> pair = new JavadocProcessor.Pair<>();
            pair.first = pair.second = "";
            String tag = line.substring(tagText.length()).trim();
            // The split happens at the first whitespace character: "@param count number of items"
            // gives the pair ("count", "number of items"), while a bare "@param count" leaves the
            // text empty.
            String[] thePair = tag.split("\\s", 2);
            if (thePair.length > 0) {
               pair.first = thePair[0].trim();
               if (thePair.length > 1) {
                  pair.second = thePair[1].trim();
               }
            }
            ret.add(pair);
         }
      }
      return ret;
   }

   private String[] getTags(String comment) {
      if (comment == null) {
         return new String[] { "" };
      }
      // trimmed, a comment that starts with a tag keeps its "@"
      String[] tags = comment.trim().split("^|\\s@");
      ArrayList<String> strings = new ArrayList<>();
      for (int i=0; i<tags.length; i++) {
         tags[i] = tags[i].trim();
         if (tags[i].length() > 0) {
            strings.add(tags[i]);
         }
      }
      // Empty or all-whitespace comments collapse to a single empty string, so callers can always
      // read index 0.
      if (strings.size() == 0) {
         return new String[] { "" };
      } else {
         return strings.toArray(new String[]{});
      }
   }
}

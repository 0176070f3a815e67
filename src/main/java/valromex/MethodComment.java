/*
 * Holds the documentation of parameters and exceptions as name/text pairs, kept both in full lists
 * and in "unused" lists. Each successful lookup removes the matched pair from its unused list. So
 * once a caller has asked for every real parameter and exception, the unused lists hold only tags
 * that matched nothing. The add methods must run before any lookup, because the lists stay null
 * until then.
 */
package valromex;

import java.util.ArrayList;
import java.util.Collection;

public class MethodComment extends PropertyComment {
   private Collection<JavadocProcessor.Pair<String,String>> _unusedParameters;
   private Collection<JavadocProcessor.Pair<String,String>> _unusedExceptions;

   private Collection<JavadocProcessor.Pair<String,String>> _parameters;
   private Collection<JavadocProcessor.Pair<String,String>> _exceptions;

   /**
    * Return the description of a parameter.  Remove it from unused.
    */
   public String getParameterDoc(String param) {
      // The first pair whose name matches exactly wins. getParameters() is null until
      // addParameters has run, so an earlier call throws NullPointerException. Removal works by
      // Pair identity, since Pair does not override equals.
      for (JavadocProcessor.Pair<String,String> doc : getParameters()) {
         if (doc.first.equals(param)) {
            _unusedParameters.remove(doc);
            return doc.second;
         }
      }
      return "";
   }

   /**
    * Find a throws clause.
    */
   public String getExceptionDoc(String qualifiedExceptionName) {
      if (qualifiedExceptionName != null) {
         // Package prefixes are ignored on both sides: "a.b.NotFound" and a tag named "NotFound"
         // both reduce to "NotFound". A null name returns an empty string without touching the
         // lists.
         int dot = qualifiedExceptionName.lastIndexOf('.');
         String exceptionName = dot == -1 ? qualifiedExceptionName : qualifiedExceptionName.substring(dot+1);
         for (JavadocProcessor.Pair<String,String> doc : getExceptions()) {
            if (doc.first.substring(doc.first.lastIndexOf('.') + 1).equals(exceptionName)) {
               _unusedExceptions.remove(doc);
               return doc.second;
            }
         }
      }
      return "";
   }

   public Collection<JavadocProcessor.Pair<String,String>> getUnusedExceptions() {
      return _unusedExceptions;
   }
   public Collection<JavadocProcessor.Pair<String,String>> getUnusedParameters() {
      return this._unusedParameters;
   }


   void addParameters(Collection<JavadocProcessor.Pair<String,String>> parameters) {
      // Both lists are created lazily and later calls append to them. Duplicate names are kept,
      // and getParameterDoc returns the first one.
      if (_parameters == null) {
         _parameters = new ArrayList<>();
      }
      _parameters.addAll(parameters);
      if (_unusedParameters == null) {
         _unusedParameters = new ArrayList<>();
      }
      _unusedParameters.addAll(parameters);
   }

   Collection<JavadocProcessor.Pair<String,String>> getParameters() {
      return _parameters;
   }

   public void addException(String exceptionType, String documentationText){ //For implicit exceptions that don't have an explicit @exception in their docstring.
      Collection<JavadocProcessor.Pair<String,String>> c = new ArrayList<JavadocProcessor.Pair<String, String>>();
      JavadocProcessor.Pair<String,String> newException = new JavadocProcessor.Pair<String,String>();
      newException.first = exceptionType;
      newException.second = documentationText;
      c.add(newException);
      // Routing through addExceptions puts the implicit exception in the unused list too, so it is
      // reported unless a lookup claims it.
      addExceptions(c);
   }

   void addExceptions(Collection<JavadocProcessor.Pair<String,String>> exceptions) {
      if (_exceptions == null) {
         _exceptions = new ArrayList<>();
      }
      _exceptions.addAll(exceptions);
      if (_unusedExceptions == null) {
         _unusedExceptions = new ArrayList<>();
      }
      _unusedExceptions.addAll(exceptions);
   }

   Collection<JavadocProcessor.Pair<String,String>> getExceptions() {
      return _exceptions;
   }
}

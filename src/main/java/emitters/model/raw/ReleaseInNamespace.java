/*
 * Links a release name to the namespace that defines it and to the raw element that referenced the
 * pair. getVersion fetches the namespace through Versions.getNamespaceCaching, then looks the
 * release up in it.
 */
package emitters.model.raw;

import emitters.Versions;
import emitters.core.SyntaxException;
import emitters.model.Namespace;
import emitters.model.Version;

public class ReleaseInNamespace {
   private final String _releaseName;
   private final String _namespace;
   /**
    * Used only to place SyntaxExceptions at the referencing element's source position.
    */
   private final RawElement _rawElement;

   public ReleaseInNamespace(String releaseName, String namespace,
                             RawElement rawElement)
   {
      _releaseName = releaseName;
      _namespace = namespace;
      _rawElement = rawElement;
   }

   /**
    * Package-private; RawVersion and RawVersionedSupertype call it. It throws if the namespace has
    * no description or lacks the release, so a non-null Version always comes back.
    */
   Version getVersion() {
      Namespace ns = Versions.getNamespaceCaching(_namespace);
      if (ns == null) {
         throw SyntaxException.at(_rawElement.getSourcePos(),
                                  "Namespace %s has no @nsDescription",
                                  _namespace);
      }

      Version    version = ns.lookupRelease(_releaseName);
      if (version == null) {
         throw SyntaxException.at(_rawElement.getSourcePos(),
                                  "Release %s is undefined in namespace %s",
                                  _releaseName,
                                  _namespace);
      }
      return version;
   }
}

/*
 * Exposes one versionedSupertype annotation, paired with the declaration carrying it, as raw
 * version data: a version tag, an optional release in the declaration's namespace, and a base
 * class name.
 */
package emitters.javac;

import emitters.model.SourcePos;
import emitters.model.raw.ReleaseInNamespace;

import javax.lang.model.element.Element;
import javax.lang.model.type.MirroredTypeException;

import vmodl.versionedSupertype;

public class RawVersionedSupertype extends emitters.model.raw.RawVersionedSupertype {

   private final Element _declaration;
   private final versionedSupertype _vst;

   RawVersionedSupertype(Element declaration, versionedSupertype vst) {
      _declaration = declaration;
      _vst = vst;
   }

   @Override
   protected SourcePos getSourcePos() {
      return Platform.fillSourcePos(_declaration);
   }

   @Override
   protected String getVersionTag() {
      // Class-valued annotation members are only reachable through MirroredTypeException
      try {
         _vst.version();
      } catch (MirroredTypeException mte) {
         String versionTag = mte.getTypeMirror().toString();
         // A mirror naming a type under java., such as java.lang.Object, yields null, so only
         // non-java. types count as version tags.
         return versionTag.startsWith("java.") ? null : versionTag;
      }

      return null;
   }

   @Override
   protected ReleaseInNamespace getReleaseInNamespace() {
      String releaseName = _vst.release();
   
      // An empty release string means no release, so null is returned instead of a record.
      if( releaseName.isEmpty() ) {
         return null;
      }
   
      return new ReleaseInNamespace(releaseName, Tools.getNamespace(_declaration), this);
   }

   @Override
   protected String getBaseClass() {
      try {
         _vst.baseClass();
      } catch(MirroredTypeException mte) {
         // The qualified type name comes from the exception's mirror, not from the member itself.
         return mte.getTypeMirror().toString();
      }

      // should be unreachable
      return null;
   }
}

/*
 * Supplies version data for one annotated declaration by reading its annotations, with the context
 * type giving the owning class's qualified name. reset rebinds both, so a single instance can be
 * reused across declarations, and each getter reads whatever declaration is bound when it is
 * called.
 */
package emitters.javac;

import emitters.model.SourcePos;
import emitters.model.raw.ReleaseInNamespace;

import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;

import vmodl.feature;
import vmodl.legacy;
import vmodl.released;

public class RawVersion extends emitters.model.raw.RawVersion {

   private Element _declaration;
   private TypeElement _context;

   RawVersion() {
      this(null, null);
   }

   RawVersion(TypeElement declaration, TypeElement context) {
      reset(declaration, context);
   }

   void reset(Element declaration, TypeElement context) {
      _declaration = declaration;
      _context = context;
   }
   
   @Override
   protected SourcePos getSourcePos() {
      return Platform.fillSourcePos(_declaration);
   }

   @Override
   protected String getVersionTag() {
      // Cleared first so a tag left from an earlier declaration cannot leak through;
      // processAnnotation receives each annotation's qualified name, and whatever it leaves in
      // _versionTag is returned.
      _versionTag = null;
   
      for( AnnotationMirror mirror : _declaration.getAnnotationMirrors() ) {
         TypeElement typeDeclaration = (TypeElement)Platform.getTypeUtils().asElement(mirror.getAnnotationType());
         String annotationName = typeDeclaration.getQualifiedName().toString();

         processAnnotation(annotationName);
      }

      return _versionTag;
   }
   
   @Override
   protected ReleaseInNamespace getReleaseInNamespace() {
      released releasedAnnotation = _declaration.getAnnotation(released.class);

      // A declaration without the released annotation has no release, reported as null.
      if( releasedAnnotation == null ) {
         return null;
      }

      return new ReleaseInNamespace(releasedAnnotation.value(), Tools.getNamespace(_declaration), this);
   }

   @Override
   protected feature getFeature() {
      return _declaration.getAnnotation(feature.class);
   }

   @Override
   protected boolean isLegacy()
   {
      return _declaration.getAnnotation(legacy.class) != null;
   }

   @Override
   protected String getContext() {
      return _context.getQualifiedName().toString();
   }
}

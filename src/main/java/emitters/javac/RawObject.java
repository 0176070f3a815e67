/*
 * Adapts a javac TypeElement to the raw object model, reading the name, package, WSDL name, doc
 * comment and annotation flags from the element on each call. Lookups go through Platform's shared
 * element and type utilities, so Platform.init must have run for the current processing
 * environment before these accessors are used.
 */
package emitters.javac;

import emitters.Utils;
import emitters.model.Version;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Name;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;

import vmodl.internal;
import vmodl.sessionSpecific;
import vmodl.undocumented;

public class RawObject extends emitters.model.raw.RawObject {

   private final TypeElement _typeElement;

   public RawObject() {
      this(null);
   }

   public RawObject(TypeElement typeElement) {
      _typeElement = typeElement;
   }

   @Override
   public String getName() {
      return _typeElement.getSimpleName().toString();
   }

   @Override
   public String getPackage() {
      Element el = _typeElement;

      // Climbs enclosing elements until a package is reached; for a nested class a.b.Outer.Inner
      // it passes Outer and stops at package a.b, which the cast below expects.
      while( el.getEnclosingElement() != null  && el.getKind() != ElementKind.PACKAGE ) {
         el = el.getEnclosingElement();
      }
      PackageElement pkg = (PackageElement)el;
      return pkg.getQualifiedName().toString();
   }

   @Override
   public String getWsdlName() {
      return Tools.schemaTypeName(_typeElement);
   }

   @Override
   public String getComment() {
      return Platform.getElementUtils().getDocComment(_typeElement);
   }

   @Override
   public boolean isDeprecated() {
      // Annotation checks test presence only: any use of the annotation sets the flag, whatever
      // its member values.
      return _typeElement.getAnnotation(Deprecated.class) != null;
   }

   @Override
   public boolean isUndocumented() {
      return _typeElement.getAnnotation(undocumented.class) != null;
   }

   @Override
   public boolean isInternal() {
      return _typeElement.getAnnotation(internal.class) != null;
   }

   @Override
   public Version internalBefore() {
      return Tools.getInternalBefore(_typeElement);
   }

   @Override
   public boolean isFault() {
      if (!_typeElement.getKind().equals(ElementKind.CLASS)) {
         // This element is never a fault if it is not a class
         return false;
      }

      // walk the superclass chain looking for one of the fault base classes
      for( TypeElement it = _typeElement; it != null; it = (TypeElement)Platform.getTypeUtils().asElement(it.getSuperclass()) ) {
         // The loop advances by mapping each superclass mirror back to its element; when a mirror
         // has no element, as for the superclass of java.lang.Object, asElement returns null and
         // the walk ends. A match on either fault base name anywhere in the chain makes this class
         // a fault.
         Name name = it.getQualifiedName();
         String className = name.toString();
         if( className.equals(Utils.MethodFaultClassName) || className.equals(Utils.RuntimeFaultClassName) ) {
            return true;
         }

         if( it.getSuperclass() == null ) {
            return false;
         }
      }

      return false;
   }

   @Override
   public boolean isSessionSpecific() {
      return _typeElement.getAnnotation(sessionSpecific.class) != null;
   }

   @Override
   public String getQualifiedName() {
      return _typeElement.getQualifiedName().toString();
   }
}

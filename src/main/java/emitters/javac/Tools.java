/*
 * Static helpers read annotated declarations through the javac annotation-processing API and turn
 * them into model data. They resolve the release before which a declaration was internal, build
 * schema type names, copy marker annotations into flags on a VmodlDecl with type checks, and map a
 * package to its namespace name. Schema names are built recursively: a nested type's name is
 * appended to its enclosing type's name, and a top-level type's name to its package's name, which
 * is in turn built from its parent packages. Errors are reported as unchecked exceptions that
 * carry the declaration or its source position.
 */
package emitters.javac;

import emitters.Utils;
import emitters.Versions;
import emitters.model.Namespace;
import emitters.model.SourcePos;
import emitters.model.Version;
import emitters.model.VmodlDecl;

import java.lang.annotation.Annotation;

import javax.lang.model.element.Element;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.MirroredTypeException;

import vmodl.internal;
import vmodl.internalBefore;
import vmodl.list;
import vmodl.localizable;
import vmodl.map;
import vmodl.optional;
import vmodl.secret;
import vmodl.set;
import vmodl.silent;
import vmodl.skip;
import vmodl.undocumented;
import vmodl.wasInternalBefore;
import vmodl.wsdlName;

public class Tools {
   //-------------------------------------
   // SyntaxException
   //-------------------------------------

   public static class SyntaxException extends RuntimeException {
      public SyntaxException(String msg) {
         super(msg);
      }

      /**
       * Prefixes the message with "Declaration <decl>: " so the failing element appears in the
       * error text.
       */
      public SyntaxException(Element decl, String msg) {
         this("Declaration " + decl + ": " + msg);
      }
   }

   //-------------------------------------
   // internalBefore
   //-------------------------------------

   public static Version getInternalBefore(
         final Element decl) {
      // The two annotations are mutually exclusive; if neither is present the method returns null.
      internalBefore internalBeforeAnno = decl.getAnnotation(
            internalBefore.class);
      wasInternalBefore wasInternalBeforeAnno = decl.getAnnotation(
            wasInternalBefore.class);
      if (internalBeforeAnno != null) {
         if (wasInternalBeforeAnno != null) {
            throw new RuntimeException(
                  "@internalBefore and @wasInternalBefore are incompatible");
         } else {
            // Extract version from class using undocumented hack
            try {
               // Reading a class-valued member during processing throws MirroredTypeException, and
               // the mirror's qualified name is used as the version name; if value() returns
               // without throwing, control falls through to the final return of null.
               internalBeforeAnno.value();
            } catch (MirroredTypeException mte) {
               String versionName = mte.getTypeMirror().toString();
               // A mirror naming java.lang.annotation.Annotation is rejected as
               // @internalBefore(void) rather than looked up as a version.
               if (versionName.equals("java.lang.annotation.Annotation")) {
                  throw new RuntimeException("@internalBefore(void) is invalid");
               } else {
                  return Versions.getVersion(versionName);
               }
            }
         }
      } else if (wasInternalBeforeAnno != null) {
         // The release id is a string resolved in the namespace of the declaration's own package;
         // an unknown id fails with a SyntaxException at the declaration's source position.
         String releaseId = wasInternalBeforeAnno.value();
         PackageElement pkg = Platform._elementUtils.getPackageOf(decl);
         Namespace ns = Versions.getNamespaceCaching(
               pkg.getQualifiedName().toString());
         Version version = ns.lookupRelease(releaseId);
         if (version == null) {
            throw emitters.core.SyntaxException.at(Platform.getSourcePos(decl),
                  "Unknown release '%s'", releaseId);
         }
         return version;
      }
      return null;
   }

   //-------------------------------------
   // Schema names
   //-------------------------------------

   public static String schemaTypeName(TypeElement te) {
      return schemaTypeNameBuilder(te).toString();
   }

   /**
    * Example: type Foo nested in Bar in package a.b, none carrying wsdlName, yields
    * capitalizeB("a") + capitalizeB("b") + capitalizeB("Bar") + capitalizeB("Foo").
    */
   private static StringBuilder schemaQualifiedTypeName(Element td) {
      // TODO: check Name valid in schema
      StringBuilder capitalizedName = Utils.capitalizeB(td.getSimpleName().toString());
      Element declaringType = td.getEnclosingElement();
      if (declaringType == null || declaringType instanceof PackageElement) {
         PackageElement pkg = Platform.getElementUtils().getPackageOf(td);
         return schemaQualifiedPackageName(pkg).append(capitalizedName);
      } else {
         // Recursing through schemaTypeNameBuilder lets a wsdlName on an enclosing type replace
         // that type's whole prefix, package included.
         return schemaTypeNameBuilder(declaringType).append(capitalizedName);
      }
   }

   /**
    * Recursion climbs one package segment per call and stops at the first ancestor with wsdlName,
    * whose value replaces everything above it.
    */
   private static StringBuilder schemaQualifiedPackageName(PackageElement pd) {
      wsdlName wireNameAnno = pd.getAnnotation(wsdlName.class);
      if (wireNameAnno != null) {
         return new StringBuilder(wireNameAnno.value());
      } else {
         String qualifiedName = pd.getQualifiedName().toString();
         int len = qualifiedName.length();
         // The unnamed package has an empty qualified name and contributes nothing to the type
         // name.
         if (len == 0) {
            return new StringBuilder();
         }
         int lastDot = qualifiedName.lastIndexOf('.');
         if (lastDot == -1) {
            return Utils.capitalizeB(qualifiedName);
         } else {
            String parentPkg = qualifiedName.substring(0, lastDot);
            StringBuilder parentBuilder = schemaQualifiedPackageName(
                  Platform.getPackage(parentPkg));
            return parentBuilder.append(
                  Utils.capitalizeB(qualifiedName.substring(lastDot + 1)));
         }
      }
   }

   /**
    * A wsdlName on the element is used verbatim, with no package or enclosing-type prefix.
    */
   private static StringBuilder schemaTypeNameBuilder(Element td) {
      wsdlName wireNameAnno = td.getAnnotation(wsdlName.class);
      if (wireNameAnno != null) {
         return new StringBuilder(wireNameAnno.value());
      } else {
         return schemaQualifiedTypeName(td);
      }
   }

   public static boolean isType(TypeElement typeElement,
         Class<? extends Annotation> klass) {
      return typeElement.getAnnotation(klass) != null;
   }

   public static String getDeclarationInfo(Element typeElement) {
      if (typeElement == null) {
         return "";
      }
      SourcePos sp = Platform.getSourcePos(typeElement);
      return " in " + sp.absoluteName + " at " + sp.line + ":" + sp.column;
   }


   static <A extends Annotation> boolean hasTag(Element decl, Class<A> type) {
      A annotation = decl.getAnnotation(type);
      return annotation != null;
   }

   static void setFieldFlags(
         Element decl,
         VmodlDecl vmodlDecl) {
      if (hasTag(decl, optional.class)) {
         vmodlDecl.setOptional();
      }
      if (hasTag(decl, secret.class)) {
         checkString(decl, vmodlDecl);
         vmodlDecl.setSecret();
      }
      if (hasTag(decl, silent.class)) {
         vmodlDecl.setSilent();
      }
      if (hasTag(decl, localizable.class)) {
        vmodlDecl.setLocalizable();
      }
      if (hasTag(decl, Deprecated.class)) {
         vmodlDecl.setDeprecated();
      }
      if (hasTag(decl, internal.class)) {
         vmodlDecl.setInternal();
      }
      if (hasTag(decl, undocumented.class)) {
         vmodlDecl.setUndocumented();
      }
      if (hasTag(decl, list.class)) {
         checkArray(decl, vmodlDecl);
         vmodlDecl.setList();
      }
      if (hasTag(decl, set.class)) {
         checkArray(decl, vmodlDecl);
         vmodlDecl.setSet();
      }
      if (hasTag(decl, map.class)) {
         checkArray(decl, vmodlDecl);
         vmodlDecl.setMap();
      }
   }

   static void checkArray(Element decl, VmodlDecl vmodlDecl) {
      if (!vmodlDecl.isArray()) {
         throw new SyntaxException(
               "Error: @list, @set, and @map only apply to array types"
               + getDeclarationInfo(decl));
      }
   }

   static void checkString(Element decl, VmodlDecl vmodlDecl) {
      // Arrays are rejected even when their element type is String.
      if (!vmodlDecl.isString() || vmodlDecl.isArray()) {
         throw new SyntaxException("Error: @secret only supported on String"
               + getDeclarationInfo(decl));
      }
   }

   public static boolean shouldSkip(Element declaration) {
      skip skipAnno = declaration.getAnnotation(skip.class);
      return skipAnno != null &&
            skipAnno.value() == skip.reason.dynamic;
   }

   /**
    * Unlike schemaTypeName, this returns the bare simple name without capitalization or enclosing
    * prefixes when no wsdlName is present.
    */
   public static String vmodlName(Element decl) {
      wsdlName wireNameAnno = decl.getAnnotation(wsdlName.class);
      if (wireNameAnno != null) {
         return wireNameAnno.value();
      } else {
         return decl.getSimpleName().toString();
      }
   }

   public static String getNamespace(Element element) {
      String ns = Platform._elementUtils.getPackageOf(element).getQualifiedName().toString();
      // Example: package "hostd.foo" maps to "vim.foo"; the check has no dot, so "hostdx" would
      // likewise become "vimx".
      if (ns.startsWith("hostd")) {
         return "vim"+ns.substring("hostd".length());
      }
      return ns;
   }
}

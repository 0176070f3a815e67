/*
 * Writes an XML file that lists, for each managed object and data object in the model tree, the
 * WSDL names of its members marked internal. emitObjects opens the vmodlObjects root and hands
 * each object to emitObject, which dispatches on kind and then recurses into nested objects.
 * Nested objects therefore come out as flat siblings after their parent, not inside it. Objects
 * with no internal members produce no element.
 */
package emitters.generators.xml;

import emitters.VmodlEmitter;
import emitters.model.DataObject;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.Property;
import emitters.model.VmodlObject;

import java.util.List;

public class ListInternalApiEmitter extends VmodlEmitter {

   private final String _fileName;
   private static final String XML_DOCUMENT_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

   public ListInternalApiEmitter(String fileName) {
      _fileName = fileName;
   }

   @Override
   public void emitObjects(List<VmodlObject> objects) {
      beginFile(_fileName);
      emitLine(XML_DOCUMENT_HEADER);
      emitLine("<vmodlObjects>");
      indent();
      for (VmodlObject obj : objects) {
         emitObject(obj);
      }
      unindent();
      emitLine("</vmodlObjects>");
      endFile();
   }

   private void emitObject(VmodlObject obj) {
      // Only these three kinds are handled; any other kind throws out of emitObjects before
      // endFile is reached.
      switch (obj.getKind()) {
      case ManagedObject:
         emitManagedObject((ManagedObject)obj);
         break;

      case DataObject:
         emitDataObject((DataObject)obj);
         break;

      case Enum:
         emitEnum((emitters.model.Enum)obj);
         break;

      default:
         throw new RuntimeException("Unexpected object type");
      }

      // Nested objects are visited after the parent's element is closed, giving depth-first,
      // parent-first order.
      for (VmodlObject nestedObj : obj.getNestedList()) {
         emitObject(nestedObj);
      }
   }

   private void emitManagedObject(ManagedObject obj) {
      // These counters never exceed 1 because each loop breaks on its first match, so they only
      // record whether any internal member exists; three internal methods still give methodsToEmit
      // == 1.
      int methodsToEmit = 0, propertiesToEmit = 0;

      for (Method meth : obj.getMethodList()) {
         if (shouldEmit(meth)) {
            ++methodsToEmit;
            break;
         }
      }

      for (Property property : obj.getPropertyList()) {
         if (shouldEmit(property)) {
            ++propertiesToEmit;
            break;
         }
      }

      // If there is at least 1 method or property to emit
      // then create managed_object element
      if (methodsToEmit != 0 || propertiesToEmit != 0) {
         emitLine("<managed_object>");
         indent();
         emitLine("<name>", obj.getQualifiedVmodlType(), "</name>");
      }

      // Each section appears only when non-empty, so an object with only internal properties gets
      // a name and a properties section but no methods element.
      if (methodsToEmit != 0) {
         // Methods section
         emitLine("<methods>");
         for (Method meth : obj.getMethodList()) {
            if (shouldEmit(meth)) {
               indent();
               emitLine("<method>", meth.getWsdlName(), "</method>");
               unindent();
            }
         }
         emitLine("</methods>");
      }

      if (propertiesToEmit != 0) {
         // Properties section
         emitLine("<properties>");
         for (Property property : obj.getPropertyList()) {
            if (shouldEmit(property)) {
               indent();
               emitLine("<property>", property.getWsdlName(), "</property>");
               unindent();
            }
         }
         emitLine("</properties>");
      }

      // Repeats the opening condition so the unindent and closing tag happen exactly when the
      // opening tag and indent did.
      if (methodsToEmit != 0 || propertiesToEmit != 0) {
         unindent();
         emitLine("</managed_object>");
      }
   }

   private void emitDataObject(DataObject obj) {
      int propertiesToEmit = 0;
      for (Property property : obj.getPropertyList()) {
         if (shouldEmit(property)) {
            ++propertiesToEmit;
            break;
         }
      }

      if (propertiesToEmit != 0) {
         emitLine("<data_object>");
         indent();
         emitLine("<name>", obj.getQualifiedVmodlType(), "</name>");

         emitLine("<properties>");
         for (Property property : obj.getPropertyList()) {
            if (shouldEmit(property)) {
               indent();
               emitLine("<property>", property.getWsdlName(), "</property>");
               unindent();
            }
         }
         emitLine("</properties>");

         unindent();
         emitLine("</data_object>");
      }
   }

   private void emitEnum(emitters.model.Enum obj) {
   }

   /**
    * The counting loops and the emitting loops both call these overloads, so the decision to open
    * an element and the members written inside it always agree.
    */
   public boolean shouldEmit(Method meth) {
      return meth.isInternal();
   }

   public boolean shouldEmit(Property prop) {
      return prop.isInternal();
   }
}

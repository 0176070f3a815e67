package emitters.generators.xml;

import emitters.VmodlEmitter;
import emitters.model.VmodlObject;

import java.util.Collection;
import java.util.List;

/**
 * Lists the types that the bindings generate as bean classes: the data objects,
 * nested ones included, with their qualified VMODL names and wire names.
 */
public class BeanTypesEmitter extends VmodlEmitter {

   private final String _fileName;

   public BeanTypesEmitter(String fileName) {
      _fileName = fileName;
   }

   @Override
   public void emitObjects(List<VmodlObject> objects) {
      beginFile(_fileName);
      emitLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      emitLine("<beanTypes>", INDENT);
      emitBeanTypes(objects);
      emitLine(UNINDENT, "</beanTypes>");
      endFile();
   }

   private void emitBeanTypes(Collection<VmodlObject> objects) {
      for (VmodlObject obj : objects) {
         if (obj.getKind() == VmodlObject.Kind.DataObject) {
            emitLine("<bean name=\"", obj.getQualifiedVmodlType(), "\" wsdlName=\"", obj.getWsdlName(), "\" />");
         }
         emitBeanTypes(obj.getNestedList());
      }
   }
}

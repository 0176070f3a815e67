/*
 * Provides a fixed RawObject so that synthetic model types can be built without a source
 * declaration. It carries only a name, a package and a comment, and reports every flag as false.
 */
package emitters.generators.joap;

import emitters.model.Version;
import emitters.model.raw.RawObject;

public class DummyRawObject extends RawObject {
   final String _name;
   final String _package;
   final String _comment;

   /**
    * Package-private, so only classes in this package can create one.
    */
   DummyRawObject(final String name, final String package_, final String comment) {
      _name = name;
      _package = package_;
      _comment = comment;
   }

   @Override
   public String getName() {
      return _name;
   }

   @Override
   public String getPackage() {
      return _package;
   }

   /**
    * The WSDL name, qualified name, source and internal-before version are always null.
    */
   @Override
   public String getWsdlName() {
      return null;
   }

   @Override
   public String getComment() {
      return _comment;
   }

   @Override
   public boolean isDeprecated() {
      return false;
   }

   @Override
   public boolean isUndocumented() {
      return false;
   }

   @Override
   public boolean isInternal() {
      return false;
   }

   @Override
   public Version internalBefore() {
      return null;
   }

   @Override
   public boolean isFault() {
      return false;
   }

   @Override
   public boolean isSessionSpecific() {
      return false;
   }

   @Override
   public String getQualifiedName() {
      return null;
   }

   @Override
   public String getSource() {
      return null;
   }
}

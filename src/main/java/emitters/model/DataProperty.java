package emitters.model;

import emitters.Utils;

/**
 * Data property that derives generated method descriptions from its name and decl. Each getter
 * builds a Method on the owning object named by a prefix plus the capitalized property name. Some
 * prefix methods throw when the decl does not fit the kind of method asked for. A copy made for
 * another version has no property index.
 */
public class DataProperty extends Property {

   public DataProperty(VmodlObject container, String name, String wsdlName,
                       VmodlDecl decl, boolean readonly,
                       String privId, Version version, String comment,
                       int propertyIndex)
   {
      super(container, name, wsdlName, decl, readonly, privId, version, comment);
      _propertyIndex = propertyIndex;
   }

   /**
    * Copy for another version; the index becomes -1, so getPropIndex throws on such copies.
    */
   DataProperty(DataProperty dprop, Version version)
   {
      super(dprop, version);
      _propertyIndex = -1;
   }

   public Method getAccessor()
   {
      String accessorName = getAccessorPrefix() + Utils.capitalize(_name);
      return new Method(_container, accessorName, _decl, _version, _comment);
   }

   public Method getMutator()
   {
      String mutatorName = getMutatorPrefix() + Utils.capitalize(_name);
      // A void method taking one parameter named val of the property's own decl.
      Method method = new Method(_container, mutatorName, VmodlDecl.voidType,
                                 _version, _comment);
      method.addParameter(new Parameter("val", _decl, _version, _comment));
      return method;
   }

   public Method getUnsetter()
   {
      // getUnsetterPrefix throws unless the decl is optional and single-valued, so this throws in
      // the same cases.
      String unsetterName = getUnsetterPrefix() + Utils.capitalize(_name);
      return new Method(_container, unsetterName, VmodlDecl.voidType,
                        _version, _comment);
   }

   public Method getPeeker()
   {
      String peekerName = getPeekerPrefix() + Utils.capitalize(_name);
      return new Method(_container, peekerName, _decl, _version, _comment);
   }

   public Method getSwapper()
   {
      String swapperName = getSwapperPrefix() + Utils.capitalize(_name);
      Method method = new Method(_container, swapperName, VmodlDecl.voidType,
                                 _version, _comment);
      method.addParameter(new Parameter("val", _decl, _version, _comment));
      return method;
   }

   public String getAccessorPrefix()
   {
      // For a boolean decl a property named enabled gives Is plus the capitalized name; any other
      // type uses Get.
      return (_decl.isBoolean() ? "Is" : "Get");
   }

   public String getMutatorPrefix()
   {
      return "Set";
   }

   public String getUnsetterPrefix()
   {
      if (_decl.isOptional() && _decl.isSingleValue()) {
         return "Unset";
      }
      throw new RuntimeException("Unset used for non-optional value type");
   }

   public String getPeekerPrefix()
   {
      return "Peek";
   }

   public String getSwapperPrefix()
   {
      return "Swap";
   }

   public Method getIsSet()
   {
      // getIsSetPrefix throws for a non-array decl; the returned method uses the property's own
      // decl as its type.
      String isSetName = getIsSetPrefix() + Utils.capitalize(_name);
      return new Method(_container, isSetName, _decl, _version, _comment);
   }

   private String getIsSetPrefix()
   {
      if (!_decl.isArray()) {
         throw new RuntimeException("IsSet accessor applies only to arrays");
      }
      return "IsSet";
   }

   public Method getGetPtr()
   {
      String getPtrName = getGetPtrPrefix() + Utils.capitalize(_name);
      return new Method(_container, getPtrName, _decl, _version, _comment);
   }

   private String getGetPtrPrefix()
   {
      return "GetPtr";
   }

   /**
    * Only properties built with the public constructor carry the index passed in there.
    */
   public int getPropIndex()
   {
      if (_propertyIndex < 0) {
         throw new RuntimeException("The property index has not been set");
      }

      return _propertyIndex;
   }

   /**
    * Data properties are never internal and have no internal-before version.
    */
   public boolean isInternal()
   {
       return false;
   }

   public Version getInternalBefore()
   {
       return null;
   }

   private final int _propertyIndex;
}

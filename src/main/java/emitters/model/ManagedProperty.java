package emitters.model;

import emitters.Utils;

/**
 * Managed property that describes the methods generated for it. Accessor and mutator carry a wsdl
 * name formed from the property's wsdl name, and both pass the privilege id along; the peeker and
 * swapper do not. The public constructor passes readonly as true, and a readonly property's
 * mutator prefix throws. A custom name and an internal-before version can be set after
 * construction, the custom name once only.
 */
public class ManagedProperty extends Property {

   public ManagedProperty(VmodlObject container, String name, String wsdlName,
                          VmodlDecl decl, String privId,
                          Version version, String comment)
   {
      super(container, name, wsdlName, decl, true, privId, version, comment);
   }

   ManagedProperty(ManagedProperty mprop, Version version)
   {
      super(mprop, version);
   }

   public void setInternalBefore(Version version)
   {
      _internalBefore = version;
   }

   public void setCustomName(String customName)
   {
      // A second call throws even when it passes the same name.
      if (_customName != null) {
         throw new RuntimeException(_container.getFullClassName() + "." +
               getName() + ": the custom ID is already set to " + _customName);
      }
      _customName = customName;
   }

   public Method getAccessor()
   {
      String accessorName = getAccessorPrefix() + Utils.capitalize(_name);
      // Unlike the peeker, the accessor carries the privilege id and a wsdl name of Get plus the
      // wsdl name.
      Method method = new Method(_container, accessorName, _decl, _privId,
                                 _version, _comment);
      method.setWsdlName("Get" + _wsdlName);
      return method;
   }

   public Method getMutator()
   {
      String mutatorName = getMutatorPrefix() + Utils.capitalize(_name);
      // getMutatorPrefix runs first, so for a readonly property this throws before any Method is
      // built; the val parameter carries the privilege id.
      Method method = new Method(_container, mutatorName, VmodlDecl.voidType,
                                 _version, _comment);
      method.setWsdlName("Set" + _wsdlName);
      method.addParameter(new Parameter("val", _decl, _privId, _version,
                                        _comment));
      return method;
   }

   public Method getUnsetter()
   {
      // Always throws, so getUnsetterPrefix is never reached through it.
      throw new RuntimeException("Managed properties have no unsetter");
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
      return (_decl.isBoolean() ? "Is" : "Get");
   }

   public String getMutatorPrefix()
   {
      if (_readonly) {
         throw new RuntimeException("Readonly managed property has no mutator");
      }
      return "Set";
   }

   public String getUnsetterPrefix()
   {
      // The decl must be optional, primitive and not an array; anything else throws.
      if (_decl.isOptional() && _decl.isPrimitive() && !_decl.isArray()) {
         return "Unset";
      }
      throw new RuntimeException("Unset used for non-optional-primitive type");
   }

   public String getPeekerPrefix()
   {
      return "Peek";
   }

   public String getSwapperPrefix()
   {
      return "Swap";
   }

   /**
    * Internal status comes from the decl.
    */
   public boolean isInternal()
   {
      return _decl.isInternal();
   }

   public Version getInternalBefore()
   {
       return _internalBefore;
   }

   public String getCustomName()
   {
      return _customName;
   }

   void print(String indent)
   {
       super.print(indent);
       // Only printed when an internal-before version has been set.
       if (_internalBefore != null) {
           System.out.print(" internal before: " + _internalBefore.getVmodlName());
       }
   }

   private Version _internalBefore;
   private String _customName;
}

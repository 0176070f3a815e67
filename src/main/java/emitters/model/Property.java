package emitters.model;

import emitters.Versions;

import java.security.MessageDigest;

/**
 * Base for VMODL properties. Subclasses supply the accessor, mutator, unsetter, peeker and swapper
 * methods and their name prefixes.
 */
public abstract class Property extends Field implements VmodlApi {

   public void setSourcePos(SourcePos sourcePos) {
      _sourcePos = sourcePos;
   }

   public boolean isReadonly() {
      return _readonly;
   }


   public abstract Method getAccessor();
   public abstract Method getMutator();
   public abstract Method getUnsetter();
   public abstract Method getPeeker();
   public abstract Method getSwapper();


   /** Return getter prefix (as a String) */
   public abstract String getAccessorPrefix();

   /** Return setter prefix (as a String) */
   public abstract String getMutatorPrefix();

   /** Return unsetter prefix (as a String) */
   public abstract String getUnsetterPrefix();

   /** Return peeker prefix (as a String) */
   public abstract String getPeekerPrefix();

   /** Return swapper prefix (as a String) */
   public abstract String getSwapperPrefix();


   public VmodlObject getContainer() {
      return _container;
   }


   public String getWsdlName() {
      return _wsdlName;
   }

   /**
    * Get VMODL file source position.
    * @return source position or null, if the source position is not set.
    */
   public SourcePos getSourcePos() {
      return _sourcePos;
   }

   /**
    * Checks if the element has @undocumented annotation
    * @return true, if the element has @undocumented annotation.
    */
   public boolean isUndocumented() {
      return _decl.isUndocumented();
   }

   @Override
   void updateDigest(MessageDigest digest) {
      // A property whose version Versions.skipDigesting rejects adds nothing to the digest, not
      // even its name.
      if (Versions.skipDigesting(_version)) {
         return;
      }
      Versions.logDigesting("Property %s", _wsdlName);
      // The WSDL name is hashed before the inherited field state, so renaming the wire name alone
      // changes the digest.
      digest.update(VmodlDecl.toBytes(_wsdlName));
      // The nesting calls only indent the digest log. They must stay paired around the super call.
      Versions.digestLoggerIncreaseNesting();
      super.updateDigest(digest);
      Versions.digestLoggerDecreaseNesting();
   }

   @Override
   void print(String indent)
   {
      super.print(indent);
      // _container must be non-null here. The constructors take it as given without checking.
      System.out.print(", Container: "  + _container.getQualifiedVmodlType());
      System.out.print(", WSDL name: "  + (_wsdlName != null ? _wsdlName : "None"));
      System.out.print(", " +   (_readonly ? "read-only" : "r/w"));
   }


   Property(VmodlObject container, String name, String wsdlName,
            VmodlDecl decl, boolean readonly,
            String privId, Version version, String comment) {
      super(name, decl, privId, version, comment);
      _container = container;
      _readonly = readonly;
      _wsdlName = wsdlName;
   }

   /**
    * Rebinds an existing property to another version. Name, declaration, container, read-only flag
    * and WSDL name come from prop. The source position does not, and stays null until set.
    */
   Property(Property prop, Version version) {
      super(prop._name, prop._decl, prop._privId, version, prop._comment);
      _container = prop._container;
      _readonly = prop._readonly;
      _wsdlName = prop._wsdlName;
   }

   protected final VmodlObject _container;
   protected final boolean _readonly;
   protected final String _wsdlName;
   /**
    * This is the only mutable field. It is null until setSourcePos is called.
    */
   private SourcePos _sourcePos;
}

package emitters.model;

import emitters.Versions;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.EnumSet;
import java.util.Set;

import vmodl.Any;
import vmodl.Binary;
import vmodl.DateTime;
import vmodl.MethodName;
import vmodl.PropertyPath;
import vmodl.TypeName;
import vmodl.URI;

/** VMODL type declaration
 *
 * This object can represent any VMODL type:
 * all VMODL primitive types, all managed object (or managed data) types,
 * and void type. A VMODL type can be an array, and it can be optional.
 */
public class VmodlDecl {

   // Datatypes in VMODL's type system
   //
   public enum TypeId {
      /**
       * Declaration order fixes each id's digest byte. Reordering or inserting constants changes
       * the digests of existing declarations.
       */
      VOID(true),
      BOOLEAN(true),
      BYTE(true),
      SHORT(true),
      INT(true),
      LONG(true),
      FLOAT(true),
      DOUBLE(true),
      STRING(true),
      DATETIME(true),
      URI(true),
      BINARY(true),
      ENUM(true),
      TYPENAME(true),
      PROPPATH(true),
      METHODNAME(true),
      MANAGED(false),
      DATA(false),
      ANY(false)
      ;


      private byte _seqNumber;
      static {
         // Numbers start at 1 in declaration order, since EnumSet iterates by ordinal: VOID is 1
         // and ANY is 19. A byte holds up to 127 constants.
         byte n = 0;
         for (TypeId typeId : EnumSet.allOf(TypeId.class)) {
            typeId._seqNumber = ++n;
         }
      }

      /**
       * Only MANAGED, DATA and ANY are non-primitive.
       */
      TypeId(boolean isPrimitive) {
         _isPrimitive = isPrimitive;
      }

      boolean isPrimitive() {
         return _isPrimitive;
      }

      void updateDigest(MessageDigest digest) {
         Versions.logDigesting("TypeId %d", _seqNumber);
         digest.update(_seqNumber);
      }

      private final boolean _isPrimitive;
   }


   // Boolean flags of a type declaration
   //
   private enum TypeFlag {
      /**
       * Numbered like TypeId, from ARRAY at 1 to UNDOCUMENTED at 13. Order here is therefore part
       * of the digest.
       */
      ARRAY,
      LINK,
      LINKABLE,
      OPTIONAL,
      LIST,
      SET,
      MAP,
      SECRET,
      SILENT,
      DEPRECATED,
      LOCALIZABLE,
      INTERNAL,
      UNDOCUMENTED
      ;

      private byte _seqNumber;
      static {
         byte n = 0;
         for (TypeFlag typeFlag : EnumSet.allOf(TypeFlag.class)) {
            typeFlag._seqNumber = ++n;
         }
      }

      void updateDigest(MessageDigest digest) {
         Versions.logDigesting("TypeFlag %d", _seqNumber);
         digest.update(_seqNumber);
      }
   }


   /** Constructs a type declaration without an object
    *
    * @param typeId Primitive, managed object, or managed data type.
    */
   public VmodlDecl(TypeId typeId) {
      this(typeId, null);
   }

   /** Constructs object's type declaration
    *
    * @param typeId Primitive, managed object, or managed data type.
    * @param obj The enum, managed object or data type, or null.
    *             Must be non-null for enum or data types,
    *             must be null for other non-managed types.
    */
   public VmodlDecl(TypeId typeId, VmodlObject obj) {
      // A managed type may carry an object or not. Enum and data types must carry one, and every
      // other type must not.
      _typeId = typeId;
      _object = obj;
      if (!isManaged()) {
         boolean hasObject = isEnum() || isData();
         if ((hasObject && _object == null) || (!hasObject && _object != null)) {
            throw new RuntimeException("Invalid type specification");
         }
      }
   }

   public void setOptional()     { setFlag(TypeFlag.OPTIONAL); }
   public void setArray()        { setFlag(TypeFlag.ARRAY); }
   public void setInternal()     { setFlag(TypeFlag.INTERNAL); }
   public void setSecret()       { setFlag(TypeFlag.SECRET); }
   public void setSilent()       { setFlag(TypeFlag.SILENT); }
   public void setLocalizable()  { setFlag(TypeFlag.LOCALIZABLE); }
   public void setUndocumented() { setFlag(TypeFlag.UNDOCUMENTED); }
   public void setDeprecated()   { setFlag(TypeFlag.DEPRECATED); }
   public void setLink()         { setFlag(TypeFlag.LINK); }
   public void setLinkable()     { setFlag(TypeFlag.LINKABLE); }


   /**
    * Each flag may be set once. A repeated annotation throws rather than being ignored.
    */
   private void setFlag(TypeFlag flag) {
      if (!flags.add(flag)) {
         throw new RuntimeException(
               "Invalid type specification: " +
               "multiple use of " + flag.toString().toLowerCase());
      }
   }


   public void setList() { setCollectionFlag(TypeFlag.LIST); }
   public void setSet()  { setCollectionFlag(TypeFlag.SET); }
   public void setMap()  { setCollectionFlag(TypeFlag.MAP); }

   /**
    * At most one of list, set and map may be set. Any earlier collection flag, including the same
    * one, makes the call throw.
    */
   private void setCollectionFlag(TypeFlag flag) {
      if (flags.removeAll(COLLECTION_FLAGS)) {
         throw new RuntimeException(
               "Invalid type specification: " +
               "multi-use of @list|@set|@map");
      }
      flags.add(flag);
   }


   public TypeId getTypeId() {
      return _typeId;
   }

   /**
    * Gets the declaration of the enum, managed object or datatype.
    *
    * @return The declared object, or null if there is none
    */
   public VmodlObject getObject() {
      return _object;
   }

   public boolean isVoid()    { return _typeId == TypeId.VOID; }
   public boolean isBoolean() { return _typeId == TypeId.BOOLEAN; }
   public boolean isString()  { return _typeId == TypeId.STRING; }
   public boolean isEnum()    { return _typeId == TypeId.ENUM; }
   public boolean isPropPath(){ return _typeId == TypeId.PROPPATH; }
   public boolean isManaged() { return _typeId == TypeId.MANAGED; }
   public boolean isData()    { return _typeId == TypeId.DATA; }
   public boolean isAny()     { return _typeId == TypeId.ANY; }

   public boolean isPrimitive() {
      return _typeId.isPrimitive();
   }

   /**
    * A link counts as a value even when its type is not primitive.
    */
   public boolean isValue() { // Primitive type or link
      return isPrimitive() || isLink();
   }

   public boolean isSingleValue() { // Value that is not an array
      return isValue() && !isArray();
   }


   public boolean isOptional()     { return flags.contains(TypeFlag.OPTIONAL); }
   public boolean isArray()        { return flags.contains(TypeFlag.ARRAY); }
   public boolean isInternal()     { return flags.contains(TypeFlag.INTERNAL); }
   public boolean isSecret()       { return flags.contains(TypeFlag.SECRET); }
   public boolean isSilent()       { return flags.contains(TypeFlag.SILENT); }
   public boolean isLocalizable()  { return flags.contains(TypeFlag.LOCALIZABLE); }
   public boolean isUndocumented() { return flags.contains(TypeFlag.UNDOCUMENTED); }
   public boolean isDeprecated()   { return flags.contains(TypeFlag.DEPRECATED); }
   public boolean isLink()         { return flags.contains(TypeFlag.LINK); }
   public boolean isLinkable()     { return flags.contains(TypeFlag.LINKABLE); }


   public boolean isList() { return flags.contains(TypeFlag.LIST); }
   public boolean isSet()  { return flags.contains(TypeFlag.SET); }
   public boolean isMap()  { return flags.contains(TypeFlag.MAP); }


   /**
    * The digest covers the type id, then the flags in enum order, then the referenced object. The
    * order in which flags were set does not affect it.
    */
   void updateDigest(MessageDigest digest) {
      _typeId.updateDigest(digest);
      for (TypeFlag typeFlag : flags) {
         typeFlag.updateDigest(digest);
      }
      if (_object != null) {
         _object.updateDigest(digest);
      }
   }

   void print() {
      System.out.print("Type: "  + _typeId);
      if (isOptional()) {
         System.out.print(" @optional");
      }
      if (isArray()) {
         System.out.print(" []");
      }
      if (_object != null) {
         System.out.print(" " + _object.getQualifiedVmodlType());
      }
   }


   private EnumSet<TypeFlag> flags = EnumSet.noneOf(TypeFlag.class);
   private VmodlObject _object;
   private TypeId _typeId;


   /**
    * UTF-8 is fixed so digests do not depend on the platform's default charset.
    */
   public static byte[] toBytes(String s) {
      try {
         return s.getBytes(VMODL_CHARSET);
      } catch(UnsupportedEncodingException e) {
         throw new RuntimeException(VMODL_CHARSET + " is not supported");
      }
   }

   /** Get VMODL core type
    *
    * This function maps Java type to VMODL core type.
    * <p>
    * A wrapped primitive type and its corresponding Java type are different,
    * e.g. "java.lang.String" and "vmodl.string".
    *
    * @param className  Java class name of the core VMODL type
    * @return  VMODL type or null, if Java type does not correspond to the core VMODL type.
    */
   public static VmodlDecl getCoreType(String className) {
      if (className.equals(StringClassName)) {
         return new VmodlDecl(VmodlDecl.TypeId.STRING);
      } else if (className.equals(DateTimeClassName)) {
         return new VmodlDecl(VmodlDecl.TypeId.DATETIME);
      } else if (className.equals(TypeNameClassName)) {
         return new VmodlDecl(VmodlDecl.TypeId.TYPENAME);
      } else if (className.equals(MethodNameClassName)) {
         return new VmodlDecl(VmodlDecl.TypeId.METHODNAME);
      } else if (className.equals(PropPathClassName)) {
         return new VmodlDecl(VmodlDecl.TypeId.PROPPATH);
      } else if (className.equals(AnyClassName)) {
         return new VmodlDecl(VmodlDecl.TypeId.ANY);
      } else if (className.equals(UriClassName)) {
         return new VmodlDecl(VmodlDecl.TypeId.URI);
      } else if (className.equals(BinaryClassName)) {
         return new VmodlDecl(VmodlDecl.TypeId.BINARY);
      }
      return null;
   }

   private static final Set<TypeFlag> COLLECTION_FLAGS =
                           EnumSet.of(TypeFlag.LIST, TypeFlag.SET, TypeFlag.MAP);


   /**
    * One instance is shared by every user, so its flags must not be set.
    */
   public static final VmodlDecl voidType = new VmodlDecl(VmodlDecl.TypeId.VOID);


   private static final String VMODL_CHARSET = "UTF-8";


   // Class names of VMODL core types
   //
   public static final String StringClassName = String.class.getName();
   public static final String DateTimeClassName = DateTime.class.getName();
   public static final String TypeNameClassName = TypeName.class.getName();
   public static final String MethodNameClassName = MethodName.class.getName();
   public static final String PropPathClassName = PropertyPath.class.getName();
   public static final String AnyClassName = Any.class.getName();
   public static final String UriClassName = URI.class.getName();
   public static final String BinaryClassName = Binary.class.getName();


}

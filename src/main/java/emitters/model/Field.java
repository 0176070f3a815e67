/*
 * A named, typed model element that also carries a privilege id, version, comment and source
 * position. updateDigest feeds the name and then the decl into a message digest unless Versions
 * says to skip its version. The public constructor leaves privilege, version and comment null.
 */
package emitters.model;

import emitters.Versions;

import java.security.MessageDigest;

/**
 * A field: declaration + name + info
 */
public class Field implements Entity {

   /**
    * Package-private so that only model classes can supply privilege, version and comment.
    */
   Field(String name, VmodlDecl decl,
         String privId, Version version, String comment)
   {
      _name = name;
      _decl = decl;
      _privId = privId;
      _version = version;
      _comment = comment;
   }

   public Field(String name, VmodlDecl decl)
   {
      this(name, decl, null, null, null);
   }

   public void setSourcePos(SourcePos sourcePos)
   {
      _sourcePos = sourcePos;
   }

   public String getName()
   {
      return _name;
   }

   public VmodlDecl getDecl()
   {
      return _decl;
   }

   public String getPrivilegeId()
   {
      return _privId;
   }

   public Version getVersion()
   {
      return _version;
   }

   @Override
   public String getComment()
   {
      return _comment;
   }

   public SourcePos getSourcePos()
   {
      return _sourcePos;
   }

   void updateDigest(MessageDigest digest)
   {
      // When skipped, neither the name nor the decl reaches the digest, so the field leaves no
      // trace in it.
      if (!Versions.skipDigesting(_version)) {
         Versions.logDigesting("Field %s", _name);

         digest.update(VmodlDecl.toBytes(_name));
         // The decl is logged one nesting level deeper than the field name; the decrease must
         // follow to keep later log lines aligned.
         Versions.digestLoggerIncreaseNesting();
         _decl.updateDigest(digest);
         Versions.digestLoggerDecreaseNesting();
      }
   }

   void print(String indent)
   {
      System.out.print(indent);
      _decl.print();
      System.out.print(", Name: " + _name);
      System.out.print(", Version: " + _version.getVmodlName());
   }

   protected final String _name;
   protected final VmodlDecl _decl;
   protected final String _privId;
   protected final Version _version;
   protected final String _comment;
   protected SourcePos _sourcePos;
}

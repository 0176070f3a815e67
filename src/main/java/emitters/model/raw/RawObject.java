/*
 * Abstract, read-only view of a raw declared object: its names, comment, visibility and fault
 * flags, and the version it stays internal before. Only getSource has a body; it resolves the
 * qualified name to a source position through Platform.
 */
package emitters.model.raw;

import emitters.backend.Platform;
import emitters.model.SourcePos;
import emitters.model.Version;

public abstract class RawObject {
   public abstract String getName();
   public abstract String getPackage();
   public abstract String getWsdlName();
   public abstract String getComment();
   public abstract boolean isDeprecated();
   public abstract boolean isUndocumented();
   public abstract boolean isInternal();
   public abstract Version internalBefore();
   public abstract boolean isFault();
   public abstract boolean isSessionSpecific();

   public abstract String getQualifiedName();
   /**
    * Returns the absoluteName of the position that Platform.getSourcePos gives for this object's
    * qualified name.
    */
   public String getSource() {
      SourcePos sourcePos = Platform.getSourcePos(getQualifiedName());
      return sourcePos.absoluteName;
   }
}

/*
 * Builds runtime exceptions whose message is a printf-style format, followed by the VMODL source
 * position when one is known.
 */
package emitters.core;

import emitters.backend.Platform;
import emitters.model.SourcePos;
import emitters.model.VmodlObject;

/**
 * This class used to throw an exception at VMODL source location when emitting code.
 */
public class SyntaxException extends RuntimeException
{
   @SuppressWarnings("serial")
   private SyntaxException(String message) {
      super(message);
   }

   public SyntaxException(String format, Object... args) {
      super(String.format(format, args));
   }

   static public SyntaxException at(VmodlObject vmodlObject, String format, Object... args) {
      SourcePos sourcePos = Platform.getSourcePos(vmodlObject);
      return at(sourcePos, format, args);
   }

   static public SyntaxException at(SourcePos sourcePos, String format, Object... args) {
      StringBuilder sb = new StringBuilder(String.format(format, args));
      if (!sourcePos.absoluteName.isEmpty()) {
         sb.append(String.format(" at %s line %d column %d",
               sourcePos.absoluteName,
               sourcePos.line,
               sourcePos.column));
      }

      // The finished message goes through the single-String constructor, so a percent sign in the
      // file name is not formatted again.
      return new SyntaxException(sb.toString());
   }
}

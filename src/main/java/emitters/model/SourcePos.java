/*
 * Holds a file position as absolute and short file names plus line and column; the no-argument
 * form leaves the names empty and the numbers zero.
 */
package emitters.model;

public class SourcePos {
   public SourcePos() {
      absoluteName = "";
      fileName = "";
      line = 0;
      column = 0;
   }

   public SourcePos(String absName, String fName, int ln, int col) {
      absoluteName = absName;
      fileName = fName;
      line = ln;
      column = col;
   }

   public final String absoluteName;
   public final String fileName;
   public final int line;
   public final int column;
}

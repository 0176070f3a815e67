/*
 * Common contract for named model elements: name, comment, version, and a source position that is
 * set after construction.
 */
package emitters.model;

public interface Entity {

   String getName();

   String getComment();

   Version getVersion();

   void setSourcePos(SourcePos sourcePos);

   SourcePos getSourcePos();
}

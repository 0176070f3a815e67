/*
 * Abstract base giving raw elements a source position used to locate syntax errors.
 */
package emitters.model.raw;

import emitters.model.SourcePos;

public abstract class RawElement {
   protected abstract SourcePos getSourcePos();
}

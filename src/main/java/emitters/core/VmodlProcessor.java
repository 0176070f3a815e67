/*
 * Contract to initialise, reset and run emitter factories in a pass.
 */
package emitters.core;

import emitters.EmitterFactory;

public interface VmodlProcessor
{
   public void init();
   public void reset();
   public void processEmitters(Iterable<EmitterFactory> filteredList, boolean dynamicPass);
}

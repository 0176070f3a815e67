package emitters;

/**
 * This interface defines the interface to instantiating a factory for getting a new instance of a VmodlEmitter.
 */
public interface EmitterFactory {
   /**
    * Each call returns a new VmodlEmitter, as the factory's name implies.
    */
   VmodlEmitter newInstance();
}

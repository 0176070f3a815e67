package emitters.model;

/**
 * Common view of a VMODL API element: its WSDL name and its visibility annotations.
 */
public interface VmodlApi extends Entity {
   /**
    * Get WSDL name
    * @return API's WSDL name
    */
   String getWsdlName();

   /**
    * Checks if the element has @internal annotation
    * @return true, if the element has @internal annotation.
    */
   boolean isInternal();

   /**
    * Checks if the API has @internalBefore annotation
    * @return Model entity or null, if the @internalBefore annotation is not set.
    */
   Version getInternalBefore();

   /**
    * Checks if the element has @undocumented annotation
    * @return true, if the element has @undocumented annotation.
    */
   boolean isUndocumented();
}

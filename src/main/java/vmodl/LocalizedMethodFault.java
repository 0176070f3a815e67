package vmodl;

/**
 * A fault with its localized message.
 */
public class LocalizedMethodFault extends DynamicData {
   MethodFault fault;
   @optional String localizedMessage;
}

package vmodl;

/**
 * The wire name of a declaration, type or package.
 */
public @interface wsdlName {
   String value();
}

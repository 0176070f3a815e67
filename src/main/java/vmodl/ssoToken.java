package vmodl;

/**
 * The SSO token type that a method requires.
 */
public @interface ssoToken {
   enum TokenType {
      SAML20_HOK,
      SAML20_Bearer,
      SAML20_ALL
   }

   TokenType tokenType();
}

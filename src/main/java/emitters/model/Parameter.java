/*
 * A method parameter, stored as a Field built from a name, declaration, optional privilege id,
 * version and comment; the shorter constructor passes a null privilege id.
 */
package emitters.model;

public class Parameter extends Field {
   public Parameter(final String name,
                    final VmodlDecl decl,
                    final Version version,
                    final String comment) {
      super(name, decl, null, version, comment);
   }

   public Parameter(final String name,
                    final VmodlDecl decl,
                    final String privId,
                    final Version version,
                    final String comment) {
      super(name, decl, privId, version, comment);
   }
}

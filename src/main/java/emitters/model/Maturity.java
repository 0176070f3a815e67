/*
 * Maturity levels a Feature can carry: long-term support or development.
 */
package emitters.model;

public enum Maturity {
   LTS,
   DEV,
}

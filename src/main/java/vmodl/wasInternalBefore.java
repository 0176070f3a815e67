package vmodl;

/**
 * The release before which a declaration was internal.
 */
public @interface wasInternalBefore {
   String value();
}

package vmodl;

/**
 * The number of breaking changes made on a branch.
 */
public @interface breakingChanges {
   String branch();
   int count();
}

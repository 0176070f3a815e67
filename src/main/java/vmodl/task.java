package vmodl;

/**
 * Marks a managed object method that runs as a task.
 */
public @interface task {
}

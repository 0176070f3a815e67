package example;

/**
 * An operation that runs in the background: what task methods return.
 */
public interface Task {
}

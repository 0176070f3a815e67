package vmodl;

/**
 * VMODL core type: A point in time.
 */
public class DateTime {
}

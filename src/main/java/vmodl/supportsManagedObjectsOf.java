package vmodl;

/**
 * The services whose managed objects a version supports.
 */
public @interface supportsManagedObjectsOf {
   String[] value();
}

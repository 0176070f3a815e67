/**
 * The VMODL language: its annotations and its core types. The core types are
 * VMODL input too, passed to javac as sources beside the namespaces they serve;
 * their versions belong to the service "core", and their wire names have no prefix.
 */
@service(name = "core", namespace = "core")
@wsdlName("")
package vmodl;

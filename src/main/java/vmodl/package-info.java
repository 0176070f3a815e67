/**
 * The VMODL language: its annotations and its core types. The core types are
 * VMODL input too, passed to javac as sources beside the namespaces they serve.
 */
@wsdlName("")
package vmodl;

/**
 * The core faults: their wire names carry no package prefix.
 */
@wsdlName("")
package vmodl.fault;

import vmodl.wsdlName;

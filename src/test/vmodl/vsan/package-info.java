/**
 * Test data: a vsan namespace without a meta version, whose newest version is its
 * dev version: the version aliases skip it, and their indexes must still match the list.
 */
@nsDescription(
   product = example.product.Example.class,
   releases = @releaseVersionsList({
      // The dev release is listed first, with versionId dev.version rather than a number. It is
      // compatible with v2, and v2 in turn with v1.
      @releaseVersions(id = "dev", ltsVersion = "vsan.version.dev"),
      @releaseVersions(id = "2.0", ltsVersion = "vsan.version.v2"),
      @releaseVersions(id = "1.0", ltsVersion = "vsan.version.v1")
   }),
   versions = {
      @versionDef(id = "v1", wsdlName = "vsan", versionId = "1.0", displayName = "vSAN 1.0"),
      @versionDef(id = "v2", wsdlName = "vsan", versionId = "2.0", displayName = "vSAN 2.0",
                  compatible = { "vsan.version.v1" }),
      @versionDef(id = "dev", wsdlName = "vsan", versionId = "dev.version", displayName = "vSAN dev",
                  compatible = { "vsan.version.v2" })
   })
@nsConfig(onUnspecifiedRelease = "1.0")
@service(name = "vsan", namespace = "vsan")
package vsan;

import vmodl.nsConfig;
import vmodl.nsDescription;
import vmodl.releaseVersions;
import vmodl.releaseVersionsList;
import vmodl.service;
import vmodl.versionDef;

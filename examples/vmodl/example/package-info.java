/**
 * A small VMODL namespace: a pet shop. Release 1.0 brought version v1,
 * release 2.0 version v2; types without a version tag belong to release 1.0.
 */
@nsDescription(
   product = example.product.Example.class,
   releases = @releaseVersionsList({
      @releaseVersions(id = "2.0", ltsVersion = "example.version.v2"),
      @releaseVersions(id = "1.0", ltsVersion = "example.version.v1")
   }),
   versions = {
      @versionDef(id = "v1", wsdlName = "example", versionId = "1.0", displayName = "Example 1.0"),
      @versionDef(id = "v2", wsdlName = "example", versionId = "2.0", displayName = "Example 2.0",
                  compatible = { "example.version.v1" })
   })
@nsConfig(onUnspecifiedRelease = "1.0")
@metaVersion
@breakingChangesList({ @breakingChanges(branch = "main", count = 1) })
@service(name = "example", namespace = "example")
@wsdlName("")
package example;

import vmodl.breakingChanges;
import vmodl.breakingChangesList;
import vmodl.metaVersion;
import vmodl.nsConfig;
import vmodl.nsDescription;
import vmodl.releaseVersions;
import vmodl.releaseVersionsList;
import vmodl.service;
import vmodl.versionDef;
import vmodl.wsdlName;

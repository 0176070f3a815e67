/**
 * Test data: a namespace with three releases, whose versions are stored with a later
 * one before the oldest, lib.version.v1: its heritage must not hang on that order.
 */
@nsDescription(
   product = example.product.Example.class,
   releases = @releaseVersionsList({
      // Releases are listed newest first. Each version names only its direct predecessor as
      // compatible, so v3 reaches v1 only through v2. Unspecified releases fall back to 1.0.
      @releaseVersions(id = "3.0", ltsVersion = "lib.version.v3"),
      @releaseVersions(id = "2.0", ltsVersion = "lib.version.v2"),
      @releaseVersions(id = "1.0", ltsVersion = "lib.version.v1")
   }),
   versions = {
      @versionDef(id = "v1", wsdlName = "lib", versionId = "1.0", displayName = "Lib 1.0"),
      @versionDef(id = "v2", wsdlName = "lib", versionId = "2.0", displayName = "Lib 2.0",
                  compatible = { "lib.version.v1" }),
      @versionDef(id = "v3", wsdlName = "lib", versionId = "3.0", displayName = "Lib 3.0",
                  compatible = { "lib.version.v2" })
   })
@nsConfig(onUnspecifiedRelease = "1.0")
@metaVersion
@service(name = "lib", namespace = "lib")
package lib;

import vmodl.metaVersion;
import vmodl.nsConfig;
import vmodl.nsDescription;
import vmodl.releaseVersions;
import vmodl.releaseVersionsList;
import vmodl.service;
import vmodl.versionDef;

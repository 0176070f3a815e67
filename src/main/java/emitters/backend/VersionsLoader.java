/*
 * Abstract contract: subclasses implement two loading steps and expose the resulting string-keyed
 * map of nsConfig entries.
 */
package emitters.backend;

import java.util.Map;

import vmodl.nsConfig;

public abstract class VersionsLoader {
   abstract public void loadNamespaces();

   abstract public void loadClassBasedVersions();

   abstract public Map<String, nsConfig> getNsConfigMap();
}

/*
 * Writes two XML files from Versions.enumerateVersions under Versions/<service>/newest/list:
 * names.xml lists every version's vmodl name, and ids.xml groups wire ids by wire namespace. Each
 * file is built from partial emits and finished by one emitLine, so its content is a single line.
 * In ids.xml the first version of each run of equal wire namespaces gives the namespace name and
 * main version, and following ones go into priorVersions; a namespace that reappears after another
 * opens a new namespace element.
 */
package emitters.generators;

import emitters.Versions;
import emitters.VmodlEmitter;
import emitters.model.Version;
import emitters.model.VmodlObject;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Code generator to construct Version-related XML files.
 */
public class VersionsEmitter extends VmodlEmitter {
    /**
     * options is not read; the path joins the base folder, service name and list folder with the
     * platform separator.
     */
    public VersionsEmitter(Map<String, String> options, String serviceName)
    {
        _serviceName = serviceName;
        _path = BASE_DIR + File.separator + serviceName + File.separator + XML_PATH;
    }

    @Override
    public void emitObjects(List<VmodlObject> objects)
    {
        List<Version> versionsList = Versions.enumerateVersions();
        emitNameListInXmlFile(versionsList);
        emitIdListInXmlFile(versionsList);
    }

    //Emit a names.xml file under Versions/{service}/newest/list/
    private void emitNameListInXmlFile(final Iterable<Version> versionsList)
    {
        beginFile(_path + File.separator + NAME_LIST_FILE);

        emitPartial(XML_HEADER);
        emitPartial("<versions-list>");
        emitPartial("<" + _serviceName + ">");

        for (Version version : versionsList) {
            emitPartial("<version>" + version.getVmodlName() + "</version>");
        }

        emitPartial("</" + _serviceName + ">");
        emitPartial("</versions-list>");
        emitLine();
        endFile();
    }

    //Emit an ids.xml file under Versions/{service}/newest/list/
    private void emitIdListInXmlFile(final Iterable<Version> versionsList)
    {
        // Example: versions (X,1), (X,2), (Y,3) as (namespace, id) give
        // <namespace><name>urn:X</name><version>1</version><priorVersions><version>2</version></priorVersions></namespace><namespace><name>urn:Y</name><version>3</version></namespace>.
        beginFile(_path + File.separator + ID_LIST_FILE);

        emitPartial(XML_HEADER + "<namespaces version=\"1.0\">");

        // Starting at null makes the first version always open a namespace section.
        String currentName = null;
        boolean inNamespaceSection = false;
        boolean inPriorVersionsSection = false;

        for (Version version : versionsList) {
            // priorVersions is closed before namespace so the elements stay properly nested.
            if (!version.getWireNs().equals(currentName)) {
                // close open priorVersions section
                emitClosePriorVersionsSection(inPriorVersionsSection);
                inPriorVersionsSection = false;
                // close open namespace section
                emitCloseNamespaceSection(inNamespaceSection);

                // Open new namespace section
                currentName = version.getWireNs();

                emitPartial("<namespace>");
                emitVersionNameSection(version);
                emitVersionIdSection(version);
                inNamespaceSection = true;
            } else {
                if (!inPriorVersionsSection) {
                    // Open new priorVersions section
                    emitPartial("<priorVersions>");
                    inPriorVersionsSection = true;
                }
                emitVersionIdSection(version);
            }
        }

        // Close open priorVersions section
        emitClosePriorVersionsSection(inPriorVersionsSection);
        // Close open namespace section
        emitCloseNamespaceSection(inNamespaceSection);

        // Close root tag section
        emitPartial("</namespaces>");
        emitLine();
        endFile();
    }

    private void emitCloseNamespaceSection(boolean inNamespaceSection)
    {
        if (inNamespaceSection) {
            emitPartial("</namespace>");
        }
    }

    private void emitClosePriorVersionsSection(boolean inPriorVersionsSection)
    {
        if (inPriorVersionsSection) {
            emitPartial("</priorVersions>");
        }
    }

    private void emitVersionNameSection(Version version)
    {
        // The namespace name is the wire namespace prefixed with "urn:".
        emitPartial("<name>urn:" + version.getWireNs() + "</name>");
    }

    private void emitVersionIdSection(Version version)
    {
        emitPartial("<version>" + version.getWireId() + "</version>");
    }

    private final String _serviceName;
    private final String _path;

    private static final String BASE_DIR = "Versions";
    private static final String XML_PATH = File.separator + "newest" + File.separator + "list";
    private static final String NAME_LIST_FILE = "names.xml";
    private static final String ID_LIST_FILE = "ids.xml";
    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
}

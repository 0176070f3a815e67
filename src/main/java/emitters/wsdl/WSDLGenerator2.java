/*
 * Writes the WSDL and XSD files for the target service into a subdirectory of the output path
 * named after that service. emitObjects first builds one -types.xsd file (and, when needed, a
 * -messagetypes.xsd file) for every service in the import-types map. Each of those runs saves its
 * element declarations in _elementMap. Only after that can the target schema copy those saved
 * declarations into its own body. The service WSDL, interface WSDL and target schema are then
 * written according to which file names are set. All writers share the inherited
 * _indentationLevel, and each file-producing method checks that it returns to zero.
 */
package emitters.wsdl;

import emitters.Services;
import emitters.Versions;
import emitters.backend.Platform;
import emitters.model.ManagedObject;
import emitters.model.Version;
import emitters.model.VmodlObject;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WSDLGenerator2 extends BaseWSDLEmitter {
    /**
     * Maps a service name to the element declarations captured while its schema was generated;
     * filled by generateSchema and read in bulk by emitTargetSchema.
     */
    private Map<String, String> _elementMap = new HashMap<>();

    public WSDLGenerator2(Map<String, String> options, boolean ltsOnly) {
        super(options, ltsOnly);
    }

    @Override
    public void emitObjects(List<VmodlObject> objects) {
        // The target-service segment is appended after commonSetup, so every file below lands in
        // that per-service subdirectory.
        commonSetup();
        _outputDirPath += File.separator + Services.getTargetService();

        // Must run before any generateTargetSchema call, because emitTargetSchema writes out
        // whatever _elementMap holds at that moment.
        generateSchemas();

        // With no service WSDL name, the interface file name is not consulted at all; only the
        // target schema can be produced.
        if (_wsdlServiceFilename == null) {
            if (_xsdFilename != null) {
                generateTargetSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
            }
        } else if (_wsdlInterfaceFilename == null) {
            if (_xsdFilename == null) {
                // Passing null for the interface name makes the service WSDL a single file holding
                // the interface sections too.
                generateServiceWSDL(_wsdlServiceFilename, null, null, _targetNSPrefix, _targetNamespace);
            } else {
                generateServiceWSDL(_wsdlServiceFilename, null, _xsdFilename, _targetNSPrefix, _targetNamespace);
                generateTargetSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
            }
        } else {
            if (_xsdFilename == null) {
                generateServiceWSDL(_wsdlServiceFilename, _wsdlInterfaceFilename, null, _targetNSPrefix,
                        _targetNamespace);
                generateInterfaceWSDL(_wsdlInterfaceFilename, null, _targetNSPrefix, _targetNamespace);
            } else {
                generateServiceWSDL(_wsdlServiceFilename, _wsdlInterfaceFilename, _xsdFilename, _targetNSPrefix,
                        _targetNamespace);
                generateInterfaceWSDL(_wsdlInterfaceFilename, _xsdFilename, _targetNSPrefix, _targetNamespace);
                generateTargetSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
            }
        }
    }

    // If no interface file is specified, create a single file that
    // contains the WSDL definition for the web services interface as well
    // as the service implementation.

    private void generateServiceWSDL(String serviceWSDLFilename, String interfaceWSDLFilename, String schemaFilename, String targetNSPrefix,
            String targetNS) {
        _indentationLevel = 0;
        // The indentation level is reset before opening the file so leftovers from an earlier file
        // cannot shift this one.
        PrintWriter out = Platform.createTextFile(new File(_outputDirPath, serviceWSDLFilename));

        emitXMLDeclaration(out);
        emitCopyrightNotice(out);

        if (interfaceWSDLFilename == null) {
            /*
             * No separate interface file: define a <wsdl> that contains all
             * the sections such as <types>, <binding>, <portType>, and
             * <service>.
             */
            emitDefinitionsStartTag(out, targetNSPrefix, targetNS, null, null, "http://schemas.xmlsoap.org/wsdl/", true, true, true, true);
            emitInterfaceSections(out, schemaFilename, targetNSPrefix, targetNS);
            emitServiceSection(out, targetNSPrefix);
        } else {
            /*
             * The service wsdl *refers* to the interface wsdl, created in a
             * separate file, through an <import> declaration, so the schema
             * filename is not needed here.
             */
            emitDefinitionsStartTag(out, null, targetNS + "Service", "interface", targetNS, "http://schemas.xmlsoap.org/wsdl/", false, true, false, false);
            emitIndentedLine(out, "<import location=\"%s\" namespace=\"%s\" />", interfaceWSDLFilename, targetNS);
            emitServiceSection(out, "interface");
        }

        emitDefinitionsEndTag(out);
        out.close();
        // Checked after closing, so a mismatched indent/unindent pair still leaves a written file
        // but fails the run.
        if (_indentationLevel != 0) {
            throw new IllegalStateException("non-zero indentation level");
        }
    }

    // Create the WSDL definitions for the <binding> and <portType> sections
    // that form the interface WSDL.

    private void generateInterfaceWSDL(String interfaceWSDLFilename, String schemaFilename, String targetNSPrefix, String targetNS) {
        _indentationLevel = 0;
        PrintWriter out = Platform.createTextFile(new File(_outputDirPath, interfaceWSDLFilename));

        emitXMLDeclaration(out);
        emitCopyrightNotice(out);
        emitDefinitionsStartTag(out, targetNSPrefix, targetNS, null, null, "http://schemas.xmlsoap.org/wsdl/", true, true, true, true);
        // Security policies go only into the separate interface WSDL; the single-file service WSDL
        // path never emits them.
        if (_wsdlAddSecurityPolicies) {
            emitSecurityPolicies(out);
        }
        emitInterfaceSections(out, schemaFilename, targetNSPrefix, targetNS);

        emitDefinitionsEndTag(out);
        out.close();
        if (_indentationLevel != 0) {
            throw new IllegalStateException("non-zero indentation level");
        }
    }

    // Returns the schema namespace id for the given service name, prefixed
    // with "internal" when internal declarations are not hidden

    private String schemaNamespaceId(String serviceName) {
        String serviceNS;
        if (! this.hideInternalDecls()) {
            serviceNS = "internal";
        } else {
            serviceNS = "";
        }
        // The appended id comes from Services; this method only adds the "internal" prefix when
        // internal declarations are visible.
        serviceNS += Services.schemaNamespaceId(serviceName);
        return serviceNS;
    }

    private void generateSchemas() {
        Map<String, Set<String>> importSchema = Services.getImportTypesMap();

        for (String service : importSchema.keySet()) {
            String targetNSPrefix = schemaNamespaceId(service);
            // The namespace URI is "urn:" followed by the prefix; emitSchemaHeader and the import
            // lines rebuild the same form, so the two must stay in step.
            String targetNS = "urn:" + targetNSPrefix;
            generateSchema(service, targetNSPrefix, targetNS);
        }
    }

    private void generateTargetSchema(String xsdFileName, String targetNSPrefix, String targetNS) {
        // translates target file
        _indentationLevel = 0;
        PrintWriter out = Platform.createTextFile(new File(_outputDirPath, xsdFileName));

        emitXMLDeclaration(out);
        emitCopyrightNotice(out);
        emitTargetSchema(out, targetNSPrefix, targetNS);

        out.close();
        if (_indentationLevel != 0) {
            throw new IllegalStateException("non-zero indentation level");
        }
    }

    private String getFilePrefix(String serviceName) {
        String internalWSDL = "";
        // File names follow the same visibility rule as namespace ids, so "-types.xsd" references
        // in emitTargetSchema and emitSchema match the files written here.
        if (! this.hideInternalDecls()) {
            internalWSDL = "internal";
        }
        return internalWSDL + serviceName;
    }

    // Generate the -types.xsd file (and the -messagetypes.xsd file if
    // needed) for a service. This method calls generateTypes() to generate
    // the declarations for the data types.

    private void generateSchema(String currentService, String targetNSPrefix, String targetNS) {
        // translates import types
        _indentationLevel = 0;
        // The types file is always created; the message-types file only when Services asks for it,
        // and messageOut stays null otherwise. Every later use of messageOut is guarded by a null
        // check.
        PrintWriter out = Platform.createTextFile(new File(_outputDirPath, getFilePrefix(currentService) + "-types.xsd"));

        PrintWriter messageOut;
        if (Services.shouldGenerateForMessages(currentService)) {
            messageOut = Platform.createTextFile(new File(_outputDirPath, getFilePrefix(currentService) + "-messagetypes.xsd"));
        } else {
            messageOut = null;
        }

        emitXMLDeclaration(out);
        emitCopyrightNotice(out);
        if (messageOut != null) {
            emitXMLDeclaration(messageOut);
            emitCopyrightNotice(messageOut);
        }

        // We create a separate PrintWriter target for the XSD elements,
        // backed by a StringWriter. This allows us to refer to it after
        // closing the writer.
        StringWriter stringBuf = new StringWriter();
        // This writer is closed before the buffer is read, so anything generateTypes wrote to it
        // is flushed into stringBuf.
        PrintWriter elementOut = new PrintWriter(stringBuf);

        emitSchema(currentService, out, elementOut, messageOut, targetNSPrefix, targetNS);

        elementOut.close();
        if (messageOut != null) {
            messageOut.close();
        }
        out.close();

        // Stores this service's element declarations for later inclusion by emitTargetSchema; a
        // repeated service name would replace the earlier entry.
        _elementMap.put(currentService, stringBuf.getBuffer().toString());

        if (_indentationLevel != 0) {
            throw new IllegalStateException("non-zero indentation level");
        }
    }

    /**
     * Opens a <schema> start tag with attributes one level deeper, then returns to the caller's
     * level, so the net indentation change is zero.
     */
    private void emitSchemaHeader(PrintWriter out, String currentService, String targetNSPrefix, String targetNS) {
        emitIndentedLine(out, "<schema");
        indent();

        emitIndentedLine(out, "targetNamespace=\"%s\"", targetNS);

        emitIndentedLine(out, "xmlns=\"http://www.w3.org/2001/XMLSchema\"");
        emitIndentedLine(out, "xmlns:%s=\"%s\"", targetNSPrefix, targetNS);
        emitIndentedLine(out, "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");

        Set<String> imports = Services.getImportTypesMap().get(currentService);
        // Seeded with the target prefix so that an imported service sharing the target namespace
        // gets no duplicate xmlns declaration. Two imports that resolve to the same prefix are
        // also declared only once.
        Set<String> nss = new HashSet<>();
        nss.add(targetNSPrefix);
        for (String service : imports) {
            String importNSPrefix = schemaNamespaceId(service);
            if (! nss.contains(importNSPrefix)) {
                nss.add(importNSPrefix);
                emitIndentedLine(out, "xmlns:%s=\"%s\"", importNSPrefix, "urn:" + importNSPrefix);
            }
        }
        emitIndentedLine(out, "elementFormDefault=\"qualified\"");
        unindent();
        emitIndentedLine(out, ">");
    }

    // Emits the target schema
    @Override
    void emitTargetSchema(PrintWriter out, String targetNSPrefix, String targetNS) {
        emitSchemaHeader(out, Services.getTargetService(), targetNSPrefix, targetNS);

        // Declare any imports
        Set<String> imports = Services.getImportTypesMap().get(Services.getTargetService());
        // This indent is paired with the unindent just before the closing </schema> tag.
        indent(); // matching close
        for (String service : imports) {
            String importNamespacePrefix = schemaNamespaceId(service);
            String importFileName = getFilePrefix(service) + "-types.xsd";
            String messageFileName = getFilePrefix(service) + "-messagetypes.xsd";

            // When a service has a message-types file, that file is referenced instead of its
            // types file. emitSchema makes each message-types file include its own types file, so
            // the types are still reachable.
            if (Services.shouldGenerateForMessages(service)) {
                // A service in the same namespace as the target is pulled in with <include>, since
                // <import> requires a different namespace.
                if (targetNSPrefix.equals(importNamespacePrefix)) {
                    emitIndentedLine(out, "<include schemaLocation=\"" + messageFileName + "\" />");
                } else {
                    emitIndentedLine(out, "<import namespace=\"urn:" + importNamespacePrefix + "\" schemaLocation=\"" + messageFileName
                            + "\" />");
                }
            } else if (targetNSPrefix.equals(importNamespacePrefix)) {
                emitIndentedLine(out, "<include schemaLocation=\"" + importFileName + "\" />");
            } else {
                emitIndentedLine(out, "<import namespace=\"urn:" + importNamespacePrefix + "\" schemaLocation=\"" + importFileName + "\" />");
            }
        }

        // include the target service's message types
        emitIndentedLine(out, "<include schemaLocation=\"" + getFilePrefix(Services.getTargetService()) + "-messagetypes.xsd\" />");

        // Generate the versionURI element only if the target version has no legacy child
        Version targetVersion = Versions.getTargetVersion();
        // The versionURI element is emitted only when the target version has no legacy child.
        if (Versions.hasLegacyChild(targetVersion) == false) {
            emitIndentedLine(out, "<element name=\"versionURI\" type=\"xsd:string\" />");
        }

        // write out enums, classes, etc
        for (String buf : _elementMap.values()) {
            out.write(buf);
        }

        unindent();
        emitIndentedLine(out, "</schema>");
    }

    private void emitSchema(String currentService, PrintWriter out, PrintWriter elementOut, PrintWriter messageOut, String targetNSPrefix,
            String targetNS) {
        emitSchemaHeader(out, currentService, targetNSPrefix, targetNS);
        // The message-types file gets the same header, so both documents declare the same
        // namespaces.
        if (messageOut != null) {
            emitSchemaHeader(messageOut, currentService, targetNSPrefix, targetNS);
        }

        // Declare any imports
        indent(); // matching close

        // This import is written to the types file only, never to the message-types file.
        if (_importAutoPrepTypes) {
            // import autoprep types
            emitIndentedLine(out, "<import namespace=\"urn:sysimage-vmware-com:autoprep1\" %s", "schemaLocation=\"autoprep-types.xsd\" />");
        }
        Set<String> imports = Services.getImportTypesMap().get(currentService);
        for (String service : imports) {
            String importNamespacePrefix = schemaNamespaceId(service);
            String importFileName = getFilePrefix(service) + "-types.xsd";
            // Same rule as in emitTargetSchema: a matching namespace means <include>, any other
            // means <import>. Each reference is mirrored into the message-types file when there is
            // one.
            if (targetNSPrefix.equals(importNamespacePrefix)) {
                emitIndentedLine(out, "<include schemaLocation=\"" + importFileName + "\" />");
                if (messageOut != null) {
                    emitIndentedLine(messageOut, "<include schemaLocation=\"" + importFileName + "\" />");
                }
            } else {
                emitIndentedLine(out, "<import namespace=\"urn:" + importNamespacePrefix + "\" schemaLocation=\"" + importFileName + "\" />");
                if (messageOut != null) {
                    emitIndentedLine(messageOut, "<import namespace=\"urn:" + importNamespacePrefix + "\" schemaLocation=\"" + importFileName
                            + "\" />");
                }
            }
        }
        if (messageOut != null) {
            // The message-types file includes its own service's types file, so that its message
            // declarations can refer to those types.
            emitIndentedLine(messageOut, "<include schemaLocation=\"" + getFilePrefix(currentService) + "-types.xsd\" />");
        }

        // generateTypes receives all three writers, so declarations can go to the types file, the
        // captured element buffer and the message-types file.
        generateTypes(out, elementOut, messageOut, currentService, targetNS);

        // Special case: if we are generating types for the 'core' service,
        // then also generate the array primitive types as child elements
        // of the <schema> element.
        if (currentService.equals("core")) {
            // The core schema also carries the array primitive types; schemaArrayPrefix points
            // array references at the core namespace for this reason.
            emitCoreArrayPrimitives(out, targetNSPrefix);
        }

        unindent();
        emitIndentedLine(out, "</schema>");
        if (messageOut != null) {
            // This closing tag is emitted after unindent, at the same level as the types file's
            // closing tag.
            emitIndentedLine(messageOut, "</schema>");
        }
    }

    // Emit the message-layer security policy definitions
    private void emitSecurityPolicies(PrintWriter out) {
        SecurityPolicyGenerator polGenerator = new SecurityPolicyGenerator();
        polGenerator.emitSecurityPolicies(out);
    }

    // Helper class to generate the security policies
    private class SecurityPolicyGenerator {
        // Top-level helper method to emit all policies
        void emitSecurityPolicies(PrintWriter out) {
            // The combined policy refers to the other two by wsu:Id, so both are emitted first in
            // the same document.
            emitHoKTokenPolicy(out);
            emitBearerTokenPolicy(out);
            emitAllAlternativesPolicy(out);
        }

        private void emitHoKTokenPolicy(PrintWriter out) {
            // Builds an asymmetric binding with a token inside the initiator element, an empty
            // recipient token policy, the Basic128 algorithm suite, strict layout, a timestamp and
            // whole-header signing. Body signing is declared after the binding.
            emitWsPolicyStart(out, "SecPolicy_HoKToken");

            emitIndentedLine(out, "<sp:AsymmetricBinding>");
            indent();

            emitIndentedLine(out, "<wsp:Policy>");
            indent();

            emitIndentedLine(out, "<sp:InitiatorToken>");
            // emitSamlTokenPolicy adds its own indentation level and removes it again, so the
            // token elements sit one level deeper than the surrounding tags.
            emitSamlTokenPolicy(out);
            emitIndentedLine(out, "</sp:InitiatorToken>");

            emitIndentedLine(out, "<sp:RecipientToken>");
            indent();
            emitIndentedLine(out, "<wsp:Policy />");
            unindent();
            emitIndentedLine(out, "</sp:RecipientToken>");

            emitIndentedLine(out, "<sp:AlgorithmSuite>");
            indent();
            emitIndentedLine(out, "<wsp:Policy>");
            indent();
            emitIndentedLine(out, "<sp:Basic128/>");
            unindent();
            emitIndentedLine(out, "</wsp:Policy>");
            unindent();
            emitIndentedLine(out, "</sp:AlgorithmSuite>");

            emitLayoutPolicy(out);

            emitIndentedLine(out, "<sp:IncludeTimestamp />");

            emitIndentedLine(out, "<sp:OnlySignEntireHeadersAndBody />");

            // The two unindents here close the levels opened after <sp:AsymmetricBinding> and
            // <wsp:Policy>.
            unindent();

            emitIndentedLine(out, "</wsp:Policy>");

            unindent();

            emitIndentedLine(out, "</sp:AsymmetricBinding>");

            emitSignedPartsPolicy(out);

            emitWsPolicyEnd(out);
        }

        private void emitBearerTokenPolicy(PrintWriter out) {
            emitWsPolicyStart(out, "SecPolicy_BearerToken");
            emitIndentedLine(out, "<sp:SupportingTokens>");
            emitSamlTokenPolicy(out);
            emitIndentedLine(out, "</sp:SupportingTokens>");
            emitWsPolicyEnd(out);
        }

        private void emitAllAlternativesPolicy(PrintWriter out) {
            emitWsPolicyStart(out, "SecPolicy_All");
            // The start helper leaves a <wsp:All> open. Closing it and opening a second one inside
            // the same <wsp:ExactlyOne> yields two alternatives, one referencing each token
            // policy. The end helper then closes the second one.
            emitIndentedLine(out, "<wsp:PolicyReference URI=\"#%s\"/>", "SecPolicy_HoKToken");
            unindent();
            emitIndentedLine(out, "</wsp:All>");
            emitIndentedLine(out, "<wsp:All>");
            indent();
            emitIndentedLine(out, "<wsp:PolicyReference URI=\"#%s\"/>", "SecPolicy_BearerToken");
            emitWsPolicyEnd(out);
        }

        private void emitWsPolicyStart(PrintWriter out, String policyId) {
            // Leaves the level three deeper than before; emitWsPolicyEnd undoes exactly those
            // three levels.
            emitIndentedLine(out, "<wsp:Policy wsu:Id=\"%s\">", policyId);
            indent();
            emitIndentedLine(out, "<wsp:ExactlyOne>");
            indent();
            emitIndentedLine(out, "<wsp:All>");
            indent();
        }

        private void emitWsPolicyEnd(PrintWriter out) {
            unindent();
            emitIndentedLine(out, "</wsp:All>");
            unindent();
            emitIndentedLine(out, "</wsp:ExactlyOne>");
            unindent();
            emitIndentedLine(out, "</wsp:Policy>");
        }

        private void emitSamlTokenPolicy(PrintWriter out) {
            indent();
            emitIndentedLine(out, "<wsp:Policy>");
            indent();
            emitIndentedLine(out, "<sp:SamlToken " + "sp:IncludeToken=\"http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702/"
                    + "IncludeToken/AlwaysToRecipient\">");
            indent();
            emitIndentedLine(out, "<sp:WssSamlV20Token11 />");
            unindent();
            emitIndentedLine(out, "</sp:SamlToken>");
            unindent();
            emitIndentedLine(out, "</wsp:Policy>");
            unindent();
        }

        private void emitLayoutPolicy(PrintWriter out) {
            emitIndentedLine(out, "<sp:Layout>");
            indent();
            emitIndentedLine(out, "<wsp:Policy>");
            indent();
            emitIndentedLine(out, "<sp:Strict />");
            unindent();
            emitIndentedLine(out, "</wsp:Policy>");
            unindent();
            emitIndentedLine(out, "</sp:Layout>");
        }

        private void emitSignedPartsPolicy(PrintWriter out) {
            emitIndentedLine(out, "<sp:SignedParts>");
            indent();
            emitIndentedLine(out, "<sp:Body />");
            unindent();
            emitIndentedLine(out, "</sp:SignedParts>");
        }
    }

    // Return the namespace id for the given VmodlObject.

    @Override
    String schemaId(VmodlObject obj) {
        // Delegates to the schemaNamespaceId overload that takes a VmodlObject, not to the
        // service-name version above.
        return schemaNamespaceId(obj);
    }

    @Override
    boolean shouldGenerateFor(VmodlObject obj, String service) {
        // The service-specific check runs only after the general check passes, and it uses the
        // object's own version.
        return shouldGenerateFor(obj) && Services.shouldGenerateForSchema(service, obj.getVersion());
    }

    @Override
    String schemaArrayPrefix() {
        // Array types are always referenced in the core namespace, which is where emitSchema
        // writes the core array primitives.
        return schemaNamespaceId("core");
    }

    /*
     * Decide if we should process the MO for WSDL.
     */
    @Override
    boolean shouldGenerateMo(ManagedObject mo) {
        // An object rejected for operations is dropped before the general check is made.
        if (!Services.shouldGenerateForOps(mo.getVersion())) {
            return false;
        }
        if (!shouldGenerateFor(mo)) {
            return false;
        }
        return true;
    }
}

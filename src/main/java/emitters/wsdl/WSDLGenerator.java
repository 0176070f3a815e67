package emitters.wsdl;

import emitters.backend.Platform;
import emitters.model.ManagedObject;
import emitters.model.VmodlObject;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/*
 * Master class for generating some outputs for VMOMI.
 * Outputs currently generated:
 * 1) WSDL
 * Other outputs are ignored.
 */
public class WSDLGenerator extends BaseWSDLEmitter {

   // Public API

   public WSDLGenerator(Map<String, String> options, boolean ltsOnly)
   {
      super(options, ltsOnly);
   }

   // Process the given Outputs objects.
   @Override
   public void emitObjects(List<VmodlObject> vmodlObjs) {
      // commonSetup runs first. The filename fields then decide which of the service WSDL,
      // interface WSDL and XSD are written.
      commonSetup();

      // Without a service WSDL name, only the XSD can be written, and nothing at all when its name
      // is also unset.
      if (_wsdlServiceFilename == null) {
         // Only the XSD schema is generated.
         if (_xsdFilename != null) {
            generateSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
         }
      } else if (_wsdlInterfaceFilename == null)  {
         if (_xsdFilename == null) {
            // Only the WSDL service is generated.  Don't generate the
            // XSD.
            generateServiceWSDL(_wsdlServiceFilename, null, null,
                        _targetNSPrefix, _targetNamespace);
         } else {
            // Generate both the WSDL service and the XSD schema.  Import
            // the XSD schema in the generated WSDL.
            generateServiceWSDL(_wsdlServiceFilename, null, _xsdFilename,
                        _targetNSPrefix, _targetNamespace);
            generateSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
         }
      } else if (_xsdFilename == null) {

         // Generate both the WSDL service and the WSDL interface.
         // Don't generate the XSD.
         generateServiceWSDL(_wsdlServiceFilename, _wsdlInterfaceFilename,
                     null, _targetNSPrefix, _targetNamespace);
         generateInterfaceWSDL(_wsdlInterfaceFilename, null,
                     _targetNSPrefix, _targetNamespace);
      } else {
         // Generate all three files (WSDL service, WSDL interface, and
         // XSD schema).

         generateServiceWSDL(_wsdlServiceFilename, _wsdlInterfaceFilename,
                     _xsdFilename, _targetNSPrefix, _targetNamespace);
         generateInterfaceWSDL(_wsdlInterfaceFilename, _xsdFilename,
                     _targetNSPrefix, _targetNamespace);
         generateSchema(_xsdFilename, _targetNSPrefix, _targetNamespace);
      }
   }

   // Processes Outputs object(s), and generates a single WSDL service file.
   private void generateServiceWSDL(String serviceWSDLFilename,
                                    String interfaceWSDLFilename,
                                    String schemaFilename,
                                    String targetNSPrefix,
                                    String targetNS)
   {
      // Each file starts at level zero. The check after close confirms that every indent had its
      // unindent, but the file has already been written by then.
      _indentationLevel = 0;
      PrintWriter out = Platform.createTextFile(new File(_outputDirPath,serviceWSDLFilename));
      emitXMLDeclaration(out);
      emitCopyrightNotice(out);
      // Without an interface file, the service WSDL also carries the interface sections under the
      // target prefix. Otherwise it uses targetNS plus "Service", e.g. "urn:x" becomes
      // "urn:xService", and imports the interface under the "interface" prefix.
      if (interfaceWSDLFilename == null) {
         emitDefinitionsStartTag(out, targetNSPrefix, targetNS, null, null,
                   "http://schemas.xmlsoap.org/wsdl/", true, true, true, false);

         // Generate service, interface and XSD schema.
         emitInterfaceSections(out, schemaFilename, targetNSPrefix, targetNS);
         emitServiceSection(out, targetNSPrefix);
      } else {
         emitDefinitionsStartTag(out, null, targetNS + "Service", "interface", targetNS,
                   "http://schemas.xmlsoap.org/wsdl/", false, true, false, false);

         // Generate service only.
         emitIndentedLine(out, "<import location=\"%s\" namespace=\"%s\" />",
                          interfaceWSDLFilename, targetNS);
         emitServiceSection(out, "interface");
      }

      emitDefinitionsEndTag(out);
      out.close();
      if (_indentationLevel != 0) {
         throw new IllegalStateException("non-zero indentation level");
      }
   }

   // Processes Outputs object(s), and generates a single WSDL interface file.
   private void generateInterfaceWSDL(String interfaceWSDLFilename,
                                      String schemaFilename,
                                      String targetNSPrefix,
                                      String targetNS)
   {
      _indentationLevel = 0;
      PrintWriter out = Platform.createTextFile(new File(_outputDirPath,interfaceWSDLFilename));
      emitXMLDeclaration(out);
      emitCopyrightNotice(out);
      emitDefinitionsStartTag(out, targetNSPrefix,  targetNS, null, null, "http://schemas.xmlsoap.org/wsdl/", true, true, true, false);

      // Generate interface
      emitInterfaceSections(out, schemaFilename, targetNSPrefix, targetNS);
      emitDefinitionsEndTag(out);
      out.close();
      if (_indentationLevel != 0) {
         throw new IllegalStateException("non-zero indentation level");
      }
   }

   // Processes Outputs object(s), and generates a single XML Schema file
   private void generateSchema(String schemaFilename, String targetNSPrefix,
                               String targetNS) {
      _indentationLevel = 0;
      PrintWriter out = Platform.createTextFile(new File(_outputDirPath,schemaFilename));
      emitXMLDeclaration(out);
      emitCopyrightNotice(out);

      emitTargetSchema(out, targetNSPrefix, targetNS);

      out.close();
      if (_indentationLevel != 0) {
         throw new IllegalStateException("non-zero indentation level");
      }
   }

   // Overrides
   @Override
   void emitTargetSchema(PrintWriter out, String targetNSPrefix, String targetNS) {
      // Emit XML start tag for XML Schema targetNS.
      emitIndentedLine(out, "<schema");
      // Attributes sit one level deeper than "<schema", and the closing ">" returns to the tag's
      // level.
      indent();
      emitIndentedLine(out, "targetNamespace=\"%s\"", targetNS);
      emitIndentedLine(out, "xmlns=\"http://www.w3.org/2001/XMLSchema\"");
      emitIndentedLine(out, "xmlns:mime=\"http://schemas.xmlsoap.org/wsdl/mime/\"");
      emitIndentedLine(out, "xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"");
      emitIndentedLine(out, "xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\"");
      emitIndentedLine(out, "xmlns:%s=\"%s\"", targetNSPrefix, targetNS);
      emitIndentedLine(out, "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
      emitIndentedLine(out, "elementFormDefault=\"qualified\"");
      unindent();
      emitIndentedLine(out, ">");
      // Raises the level for the schema body. The unindent before "</schema>" must balance it, or
      // the callers' level check fails.
      indent();
      // The autoprep types are imported only when that option is set.
      if (_importAutoPrepTypes) {
         emitIndentedLine(out,
                          "<import namespace=\"urn:sysimage-vmware-com:autoprep1\" %s",
                          "schemaLocation=\"autoprep-types.xsd\" />");
      }

      // Generate XML schema shared by all the VMODL objects.
      generateTypes(out, out, out, null, targetNSPrefix);

      // Generate XML schema for the array types that have been synthesized
      // during the processing of all the APIs.
      emitCoreArrayPrimitives(out, targetNSPrefix);

      // Emit XML end tag for  targetNS.
      unindent();
      emitIndentedLine(out, "</schema>");
   }


   // Namespace

   String schemaId( VmodlObject obj) {
       // Every object uses the single target prefix, whatever its version.
       return _targetNSPrefix;
    }


   /**
    * The binding is ignored, so the decision is the same for every binding.
    */
   boolean shouldGenerateFor(VmodlObject dobj, String binding) {
      return shouldGenerateFor(dobj);
   }


   String schemaArrayPrefix() {
      return _targetNSPrefix;
   }

   boolean shouldGenerateMo(ManagedObject mo) {
      return shouldGenerateFor(mo);
   }

}

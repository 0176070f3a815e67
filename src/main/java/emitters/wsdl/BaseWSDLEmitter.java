/*
 * Generates WSDL and XSD text for the VMODL objects in ObjectRegistry, writing indented XML
 * through the inherited emit and indent helpers. The constructor turns option strings into fields
 * and checks them. commonSetup then loads the sorted object set, resolves the target namespace and
 * collects array types, and it has to run before the emit methods, which read _vmodlObjects,
 * _targetNamespace and _targetNSPrefix. Subclasses supply emitTargetSchema, shouldGenerateFor and
 * shouldGenerateMo, and build a document from the section methods here: definitions start tag,
 * types, messages, portType, binding, service and end tag. Indentation is shared state that the
 * emit methods keep balanced, except that emitDefinitionsStartTag leaves one level open for
 * emitDefinitionsEndTag to close.
 */
package emitters.wsdl;

import emitters.ObjectRegistry;
import emitters.Services;
import emitters.Utils;
import emitters.Versions;
import emitters.backend.Platform;
import emitters.model.DataObject;
import emitters.model.Entity;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.ObjectSourceOrderComparator;
import emitters.model.Parameter;
import emitters.model.Property;
import emitters.model.ScopedSourcedOrderComparator;
import emitters.model.Version;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import vmodl.LocalizedMethodFault;
import vmodl.ssoToken;

/**
 * Abstract base holding the option-driven flags and the shared WSDL/XSD writers. A subclass
 * decides which objects and managed objects are emitted and how the inline target schema is
 * written.
 */
public abstract class BaseWSDLEmitter extends BaseXMLGenerator {

	/**
	 * WSDL Options Keys
 	 */
	protected static final String wsdlService = "service";
	protected static final String wsdlInterface = "interface";
	protected static final String xsd = "xsd";
	/**
	 * Only honored when the constructor runs with ltsOnly set. With ltsOnly false, unstableDir
	 * sets the same output path instead.
	 */
	protected static final String wsdlOutputDir = "outputDir";
	protected static final String wsdlUnstableDir = "unstableDir";
	protected static final String wsdlName = "name";
	protected static final String wsdlNamespace = "namespace";
	protected static final String wsdlNamespacePrefix = "namespace.prefix";
	/**
	 * The only value the constructor accepts for this key is "1.2". Any other value is reported
	 * and throws.
	 */
	protected static final String wsdlCompatibleWith = "compatible.with";
	protected static final String wsdlServiceLocation = "service.location";
	protected static final String wsdlShowInternal = "show.internal";

	// Adds OASIS security policies to output wsdl
	protected static final String wsdlAddSecurityPolicies = "add.security.policies";

	/**
	 * Either the namespace option or, in setupTargetNS, a value derived from the target version.
	 * After setupTargetNS it always carries a "urn:" prefix.
	 */
	protected String _targetNamespace = null;
	protected String _targetNSPrefix = null;
	/**
	 * Written into soap:address by emitServiceSection unless the service.location option replaces
	 * it.
	 */
	protected String _serviceLocation = "https://localhost/";

	protected String _wsdlServiceFilename;
	protected String _wsdlInterfaceFilename;
	protected String _xsdFilename;
	protected String _serviceName;

	/**
	 * Both fault flags are copied from _addRuntimeFaultToOperations at the end of the constructor.
	 * They decide whether MethodFault and RuntimeFault get messages and types, and whether
	 * fault-typed data is referenced as LocalizedMethodFault.
	 */
	protected boolean _needMethodFaultType;
	protected boolean _needRuntimeFaultType;
	/**
	 * The compatible.with "1.2" setting clears both DynamicData flags. generateForDo also clears
	 * _emitDynamicDataType once it has written the DynamicData type.
	 */
	protected boolean _extendDynamicDataType = true;
	protected boolean _emitDynamicDataType = true;
	/**
	 * Loaded from Versions in the constructor. When true, every task method gets two operations,
	 * one under its non-task name and one under its task name.
	 */
	protected boolean _twoOpsForTaskMethod = false;

	/**
	 * Enable security policies. Defaults to false.
	 */
	protected boolean _wsdlAddSecurityPolicies = false;

	/**
	 * These ids are referenced as "#id" in wsp:PolicyReference elements. computeRefPolicyId picks
	 * one per ssoToken token type.
	 */
	protected final static String samlHokTokenPolicyId = "SecPolicy_HoKToken";
	protected final static String samlBearerTokenPolicyId = "SecPolicy_BearerToken";
	protected final static String samlAllAltPolicyId = "SecPolicy_All";

	/**
	 * Resolved in commonSetup. generateTypes skips this object because emitCoreArrayPrimitives
	 * writes the ManagedObjectReference type itself.
	 */
	protected VmodlObject _managedObjectReference = null;

	/**
	 * The order matters. setupTargetNS reads hideInternalDecls, which the constructor's
	 * show.internal option sets, so this must run after construction and before any emit method.
	 */
	protected void commonSetup() {
		_managedObjectReference = ObjectRegistry.getObject("vmodl.ManagedObjectReference");
		fillVmodlObjects();
		setupTargetNS();
		collectSynthesizedArrayTypes();
	}

	/**
	 * Later checks see the state left by the whole loop. Keys this loop does not recognize are
	 * ignored. For example, options {xsd: "a.xsd", compatible.with: "1.2"} pass both checks and
	 * leave _needMethodFaultType and _needRuntimeFaultType false, because the 1.2 branch cleared
	 * _addRuntimeFaultToOperations.
	 */
	protected BaseWSDLEmitter(Map<String, String> options, boolean ltsOnly) {
		for (Map.Entry<String, String> pair : options.entrySet()) {
			String key = pair.getKey();
			String value = pair.getValue();
			if (key.equals(wsdlService)) {
				_wsdlServiceFilename = value;
			} else if (key.equals(wsdlInterface)) {
				_wsdlInterfaceFilename = value;
			} else if (key.equals(xsd)) {
				_xsdFilename = value;
			} else if (key.equals(wsdlOutputDir) && ltsOnly) {
				_outputDirPath = value;
			} else if (key.equals(wsdlUnstableDir) && !ltsOnly) {
				_outputDirPath = value;
			} else if (key.equals(wsdlName)) {
				_serviceName = value;
			} else if (key.equals(wsdlNamespace)) {
				_targetNamespace = value;
			} else if (key.equals(wsdlNamespacePrefix)) {
				_targetNSPrefix = value;
			} else if (key.equals(wsdlServiceLocation)) {
				_serviceLocation = value;
			} else if (key.equals(wsdlCompatibleWith)) {
				String version = value;
				// Compatibility "1.2" switches to an older WSDL shape. Managed objects become
				// xsd:string, operations get no _this or RuntimeFault, array types are neither
				// synthesized nor wrapped, and all faults share one message.
				if ("1.2".equals(version)) {
					_mapManagedObjectsToXsdString = true;
					_addThisParameterToOperations = false;
					_addRuntimeFaultToOperations = false;
					_synthesizeArrayTypes = false;
					_wrapArrayTypeParameters = false;
					_importAutoPrepTypes = true;
					_singleFault = true;
					_extendDynamicDataType = false;
					_emitDynamicDataType = false;
				} else {
					String optionName = wsdlCompatibleWith;
					Platform.printError("Invalid value: " + version + " for " + optionName);
					throw new InvalidOptionValueException(optionName, version);
				}
			} else if (key.equals(wsdlShowInternal))
				setHideInternalDecls(!Boolean.parseBoolean(value));
			else if (key.equals(wsdlAddSecurityPolicies))
				_wsdlAddSecurityPolicies = Boolean.parseBoolean(value);
		}
		// Read after the options loop, so no option can override it.
		_twoOpsForTaskMethod = Versions.getTwoOperationsForTaskMethod();

		// A run needs a WSDL service file, a schema file, or both.
		if (_wsdlServiceFilename == null && _xsdFilename == null) {
			Platform.printError("Options " + wsdlService + " and " + xsd + " are both missing.  At least one "
					+ "must be specified.");
			throw new MissingRequiredOptionException(wsdlService);
		}

		// A service file needs a service name, because every portType, binding and service element
		// name is built from _serviceName.
		if (_wsdlServiceFilename != null && _serviceName == null) {
			String optionName = wsdlName;
			Platform.printError("Required option " + optionName + " is missing");
			throw new MissingRequiredOptionException(optionName);
		}

		// Assigned after the loop so that any compatibility setting has already adjusted
		// _addRuntimeFaultToOperations.
		_needMethodFaultType = _addRuntimeFaultToOperations;
		_needRuntimeFaultType = _addRuntimeFaultToOperations;
	}

	/**
	 * Maps each primitive TypeId to its XSD type. The four name-like ids (PROPPATH, STRING,
	 * METHODNAME, TYPENAME) all become xsd:string. MANAGED and ENUM have no entry, and the map is
	 * unmodifiable once stored.
	 */
	@Override
	void fillPrimitiveTypeMap() {
		Map<VmodlDecl.TypeId, String> vmodlPrimitiveTypeMap = new EnumMap<VmodlDecl.TypeId, String>(
				VmodlDecl.TypeId.class);
		vmodlPrimitiveTypeMap.put(VmodlDecl.TypeId.BOOLEAN, "xsd:boolean");
		vmodlPrimitiveTypeMap.put(VmodlDecl.TypeId.BYTE, "xsd:byte");
		vmodlPrimitiveTypeMap.put(VmodlDecl.TypeId.SHORT, "xsd:short");
		vmodlPrimitiveTypeMap.put(VmodlDecl.TypeId.INT, "xsd:int");
		vmodlPrimitiveTypeMap.put(VmodlDecl.TypeId.LONG, "xsd:long");
		vmodlPrimitiveTypeMap.put(VmodlDecl.TypeId.FLOAT, "xsd:float");
		vmodlPrimitiveTypeMap.put(VmodlDecl.TypeId.DOUBLE, "xsd:double");
		vmodlPrimitiveTypeMap.put(VmodlDecl.TypeId.ANY, "xsd:anyType");
		vmodlPrimitiveTypeMap.put(VmodlDecl.TypeId.URI, "xsd:anyURI");
		vmodlPrimitiveTypeMap.put(VmodlDecl.TypeId.DATETIME, "xsd:dateTime");
		vmodlPrimitiveTypeMap.put(VmodlDecl.TypeId.BINARY, "xsd:base64Binary");
		vmodlPrimitiveTypeMap.put(VmodlDecl.TypeId.PROPPATH, "xsd:string");
		vmodlPrimitiveTypeMap.put(VmodlDecl.TypeId.STRING, "xsd:string");
		vmodlPrimitiveTypeMap.put(VmodlDecl.TypeId.METHODNAME, "xsd:string");
		vmodlPrimitiveTypeMap.put(VmodlDecl.TypeId.TYPENAME, "xsd:string");
		_vmodlDeclTypeMap = Collections.unmodifiableMap(vmodlPrimitiveTypeMap);
	}

	/**
	 * The notice's closing year comes from the system clock when the file is generated, so
	 * regenerated output differs from year to year.
	 */
	protected void emitCopyrightNotice(PrintWriter out) {
		emitIndentedLine(out, "<!--");
		indent();
		emitIndentedLine(out, "Copyright 2005-" + Calendar.getInstance().get(Calendar.YEAR)
				+ " Example Software, Inc.  All rights reserved.");
		unindent();
		emitIndentedLine(out, "-->");
	}

	/**
	 * With no schema file, the subclass writes the schema inline. Otherwise the types section
	 * holds only an xsd:import of schemaFilename under targetNS.
	 */
	protected void emitTypesSection(PrintWriter out, String schemaFilename, String targetNSPrefix, String targetNS) {
		emitIndentedLine(out, "<types>");
		indent();
		if (schemaFilename == null) {
			emitTargetSchema(out, targetNSPrefix, targetNS);
		} else {
			emitIndentedLine(out, "<schema xmlns=\"http://www.w3.org/2001/XMLSchema\">");
			indent();
			emitIndentedLine(out, "<xsd:import namespace=\"%s\" schemaLocation=\"%s\" />", targetNS, schemaFilename);
			unindent();
			emitIndentedLine(out, "</schema>");
		}
		unindent();
		emitIndentedLine(out, "</types>");
	}

	/**
	 * Both portType and binding walk the operations through generateBindingOperations, so both
	 * sections list the same operations in the same order.
	 */
	protected void emitPortTypeSection(PrintWriter out) {
		emitIndentedLine(out, "<portType name=\"%sPortType\">", _serviceName);
		indent();
		generateBindingOperations(out, GenerateElementType.GENERATE_PORT_ELEMENT);
		unindent();
		emitIndentedLine(out, "</portType>");
	}

	/**
	 * For service "Foo" and prefix "ns", this writes binding "FooBinding" with type
	 * "ns:FooPortType".
	 */
	protected void emitBindingSection(PrintWriter out) {
		emitIndentedLine(out, "<binding name=\"%sBinding\" type=\"%s:%sPortType\">", _serviceName, _targetNSPrefix,
				_serviceName);
		indent();
		emitIndentedLine(out, "<soap:binding style=\"document\" %s",
				"transport=\"http://schemas.xmlsoap.org/soap/http\" />");
		generateBindingOperations(out, GenerateElementType.GENERATE_OPERATION_ELEMENT);
		unindent();
		emitIndentedLine(out, "</binding>");
	}

	/**
	 * The port's binding is qualified with interfaceNSPrefix rather than _targetNSPrefix, so a
	 * service file can point at a binding that lives in a separately imported interface file.
	 */
	protected void emitServiceSection(PrintWriter out, String interfaceNSPrefix) {
		emitIndentedLine(out, "<service name=\"%sService\">", _serviceName);
		indent();
		emitIndentedLine(out, "<port binding=\"%s:%sBinding\" name=\"%sPort\">", interfaceNSPrefix, _serviceName,
				_serviceName);
		indent();
		emitIndentedLine(out, "<soap:address location=\"%s\" />", _serviceLocation);
		unindent();
		emitIndentedLine(out, "</port>");
		unindent();
		emitIndentedLine(out, "</service>");
	}

	/**
	 * Sections come out in WSDL order: types, messages, portType, then binding.
	 */
	protected void emitInterfaceSections(PrintWriter out, String schemaFilename, String targetNSPrefix,
			String targetNS) {
		emitTypesSection(out, schemaFilename, targetNSPrefix, targetNS);
		generateMessages(out);
		emitPortTypeSection(out);
		emitBindingSection(out);
	}

	protected void emitDefinitionsEndTag(PrintWriter out) {
		unindent();
		emitIndentedLine(out, "</definitions>");
	}

	protected void emitXMLDeclaration(PrintWriter out) {
		emitIndentedLine(out, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
	}

	/**
	 * Each flag adds one xmlns declaration. A null targetNSPrefix omits the target prefix, and an
	 * importNS without a prefix is bound to "import". The wsp, wsu and sp namespaces need both
	 * wspNS and the add.security.policies option.
	 */
	protected void emitDefinitionsStartTag(PrintWriter out, String targetNSPrefix, String targetNS,
			String importNSPrefix, String importNS, String defaultNS, boolean mimeNS, boolean soapNS, boolean xsdNS,
	  boolean wspNS) {
		emitIndentedLine(out, "<definitions targetNamespace=\"%s\"", targetNS);
		indent();
		emitIndentedLine(out, "xmlns=\"%s\"", defaultNS);
		if (mimeNS)
			emitIndentedLine(out, "xmlns:mime=\"http://schemas.xmlsoap.org/wsdl/mime/\"");
		if (soapNS)
			emitIndentedLine(out, "xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"");
		if (targetNSPrefix != null)
			emitIndentedLine(out, "xmlns:%s=\"%s\"", targetNSPrefix, targetNS);
		if (xsdNS)
			emitIndentedLine(out, "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		if (importNS != null) {
			if (importNSPrefix == null)
				emitIndentedLine(out, "xmlns:import=\"%s\"", importNS);
			else
				emitIndentedLine(out, "xmlns:%s=\"%s\"", importNSPrefix, importNS);
		}
		// OASIS namespaces for security policies
		if (wspNS && _wsdlAddSecurityPolicies) {
			emitIndentedLine(out, "xmlns:wsp=\"http://www.w3.org/ns/ws-policy\"");
			emitIndentedLine(out, "xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401"
					+ "-wss-wssecurity-utility-1.0.xsd\"");
			emitIndentedLine(out, "xmlns:sp=\"http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702\"");
    }
		// The attribute lines sit one level deeper than "<definitions". The unindent brings ">"
		// back to that level, and the final indent leaves the level open for
		// emitDefinitionsEndTag.
		unindent();
		emitIndentedLine(out, ">");
		indent();
	}

	/**
	 * Every emit loop iterates this set, so the source-order comparator fixes the order of all
	 * generated output. Objects the comparator ranks as equal are kept only once, as usual for a
	 * TreeSet.
	 */
	protected void fillVmodlObjects() {
		_vmodlObjects = new TreeSet<VmodlObject>(ObjectSourceOrderComparator.objectSourceOrderComparator);
		_vmodlObjects.addAll(ObjectRegistry.getAllObjects());
	}

	/**
	 * Worked case: no namespace option, the effective id is "abc", and internal declarations are
	 * shown. The namespace becomes "internalabc", the prefix defaults to "internalabc", and the
	 * namespace ends as "urn:internalabc". An empty effective id is reported but does not stop the
	 * run.
	 */
	protected void setupTargetNS() {
		if (_targetNamespace == null) {
			Version targetVersion = Versions.getTargetVersion();
			_targetNamespace = Services.effectiveNamespaceId(targetVersion);

			if (_targetNamespace.isEmpty()) {
				Platform.printError("Target version " + targetVersion.getVmodlName() + " must have an @wsdlName " +
								    "annotation or some containing scope must have an @service annotation.");
			}

			if (!hideInternalDecls())
				_targetNamespace = "internal" + _targetNamespace;

		}
		// The prefix is copied before "urn:" is added, so it never contains the scheme.
		if (_targetNSPrefix == null)
			_targetNSPrefix = _targetNamespace;
		_targetNamespace = "urn:" + _targetNamespace;
	}

	/**
	 * @return true if the "unstableDir" option was specified on the command line
	 */
	public static boolean isDevRequested(Map<String, String> options) {
		// Only checks that the key is present. The option's value, even empty, makes no
		// difference.
		return options.containsKey(wsdlUnstableDir);
	}

	/**
	 * Called by emitTypesSection only when no schema file name is given, so the schema is written
	 * inside the WSDL types element.
	 */
	abstract void emitTargetSchema(PrintWriter out, String targetNSPrefix, String targetNS);

	/**
	 * Decides which objects generateTypes emits for a given service or namespace string.
	 */
	abstract boolean shouldGenerateFor(VmodlObject obj, String namespace);

	/**
	 * Selects which element generateBindingOperations writes per method: a binding operation or a
	 * portType operation.
	 */
	enum GenerateElementType {
		GENERATE_OPERATION_ELEMENT,
		GENERATE_PORT_ELEMENT
	}

	/**
	 * The default branch does nothing, so any constant without a case emits no element.
	 */
	private void dispatchGenerateElement(GenerateElementType elType, Method method,
			boolean forTaskOperation, PrintWriter out) {
		switch (elType) {
		case GENERATE_OPERATION_ELEMENT:
			generateOperationElement(method, forTaskOperation, out);
			break;
		case GENERATE_PORT_ELEMENT:
			generatePortElement(method, forTaskOperation, out);
			break;
		default:
			break;
		}
	}

	/**
	 * The input and output message names ("<name>RequestMsg", "<name>ResponseMsg") match those
	 * written by generateMessageElement for the same name. For a non-task operation the name goes
	 * through getNonTaskWsdlName first. Faults follow source order. In single-fault mode all
	 * faults point at the shared FaultMessage.
	 */
	protected void generatePortElement(Method method, boolean forTaskOp, PrintWriter out) {
		String name = method.getWsdlName();
		if (!forTaskOp)
			name = getNonTaskWsdlName(name);

		emitIndentedLine(out, "<operation name=\"%s\">", name);
		indent();
		emitIndentedLine(out, "<input message=\"%s:%sRequestMsg\" />", _targetNSPrefix, name);
		emitIndentedLine(out, "<output message=\"%s:%sResponseMsg\" />", _targetNSPrefix, name);
		for (DataObject fault : (Collection<DataObject>) sortedVmodlObjects(method.getFaultList(),
				ObjectSourceOrderComparator.objectSourceOrderComparator)) {
			if (_singleFault)
				emitIndentedLine(out, "<fault name=\"%sFault\" message=\"%s:FaultMessage\"/>", fault.getWsdlName(),
						_targetNSPrefix, fault.getWsdlName());
			else
				emitIndentedLine(out, "<fault name=\"%sFault\" message=\"%s:%sFaultMsg\"/>", fault.getWsdlName(),
						_targetNSPrefix, fault.getWsdlName());
		}
		if (_addRuntimeFaultToOperations)
			emitIndentedLine(out, "<fault name=\"RuntimeFault\" message=\"%s:RuntimeFaultFaultMsg\"/>",
					_targetNSPrefix);
		unindent();
		emitIndentedLine(out, "</operation>");
	}

	/**
	 * Managed objects come in set order and their methods in scoped source order. In two-operation
	 * mode every method gets a non-task element, and task methods get a second, task-named one.
	 * Otherwise one element is written, named by whether the method is a task.
	 */
	protected void generateBindingOperations(PrintWriter out, GenerateElementType elType) {
		for (VmodlObject obj : _vmodlObjects) {
			if (obj instanceof ManagedObject) {
				ManagedObject mobj = (ManagedObject) obj;
				if (!shouldGenerateMo(mobj)) {
					continue;
				}
				Comparator<Entity> scopedComparator = new ScopedSourcedOrderComparator(obj);

				for (Method method : (Collection<Method>) sortedLocatables(mobj.getMethodList(), scopedComparator)) {
					if (shouldGenerateFor(mobj, method)) {
						if (_twoOpsForTaskMethod) {
							dispatchGenerateElement(elType, method, false, out);
							if (method.isTask()) {
								dispatchGenerateElement(elType, method, true, out);
							}
						} else {
							dispatchGenerateElement(elType, method, method.isTask(), out);
						}
					}
				}
			}
		}
	}

	/**
	 * The operation name follows the same task/non-task rule as generatePortElement, so the
	 * binding and portType entries line up by name.
	 */
	protected void generateOperationElement(final Method method, boolean forTaskOperation, final PrintWriter out) {
		String wsdlName = method.getWsdlName();
		emitIndentedLine(out, "<operation name=\"%s\">", forTaskOperation ? wsdlName : getNonTaskWsdlName(wsdlName));
		indent();

		Version targetVersion = Versions.getTargetVersion();
		String wireId = targetVersion.getWireId();
		// soapAction stays empty when the target version has no wire id.
		if (wireId == null) {
			emitIndentedLine(out, "<soap:operation soapAction=\"\" style=\"document\" />");
		} else {
			// With target namespace "urn:abc" and wire id "w", soapAction is "urn:abc/w".
			emitIndentedLine(out, "<soap:operation soapAction=\"%s\" style=\"document\" />",
					_targetNamespace + "/" + wireId);
		}

		// Generate Security Policy WSDL tags if flag is enabled
		if (_wsdlAddSecurityPolicies && !forTaskOperation)
			generateSecurityPolicyRef(out, method);

		emitIndentedLine(out, "<input>");
		indent();
		emitIndentedLine(out, "<soap:body use=\"literal\" />");
		unindent();
		emitIndentedLine(out, "</input>");
		emitIndentedLine(out, "<output>");
		indent();
		emitIndentedLine(out, "<soap:body use=\"literal\" />");
		unindent();
		emitIndentedLine(out, "</output>");
		// Each soap:fault name here equals the fault name used in generatePortElement,
		// "<WsdlName>Fault", so the binding and portType faults match.
		for (DataObject fault : (Collection<DataObject>) sortedVmodlObjects(method.getFaultList(),
				ObjectSourceOrderComparator.objectSourceOrderComparator)) {
			emitIndentedLine(out, "<fault name=\"%sFault\">", fault.getWsdlName());
			indent();
			emitIndentedLine(out, "<soap:fault name=\"%sFault\" use=\"literal\" />", fault.getWsdlName());
			unindent();
			emitIndentedLine(out, "</fault>");
		}
		if (_addRuntimeFaultToOperations) {
			emitIndentedLine(out, "<fault name=\"RuntimeFault\">");
			indent();
			emitIndentedLine(out, "<soap:fault name=\"RuntimeFault\" use=\"literal\" />");
			unindent();
			emitIndentedLine(out, "</fault>");
		}
		unindent();
		emitIndentedLine(out, "</operation>");
	}

	/**
	 * Generate WSDL tags to reference the appropriate Security Policy.
	 * Doesn't generate any WSDL tags for methods that use no @ssoToken annotation
	 * Throws runtime error if unsupported token types are annotated on a method
	 */
	private void generateSecurityPolicyRef(PrintWriter out, Method md) {
		// A method without the ssoToken annotation gets no policy reference at all.
		ssoToken ssoTokenAnno = md.getSSOToken();
		if (ssoTokenAnno == null)
			return;
		// The URI is a fragment reference to the policy with that id in the same document.
		emitIndentedLine(out, "<wsp:PolicyReference URI=\"#%s\" />", computeRefPolicyId(ssoTokenAnno));
	}

	/**
	 * Compute SecurityPolicy Id to be referenced
	 * Throws runtime error for unsupported token types
	 */
	private String computeRefPolicyId(ssoToken ssoTokenAnno) {
		// Only the three SAML 2.0 token types map to a policy id. Any other type throws a
		// RuntimeException naming the token type.
		ssoToken.TokenType tokenType = ssoTokenAnno.tokenType();
		switch(tokenType) {
		case SAML20_HOK:
			return samlHokTokenPolicyId;
		case SAML20_Bearer:
			return samlBearerTokenPolicyId;
		case SAML20_ALL:
			return samlAllAltPolicyId;
		default:
			throw new RuntimeException(String.format("Unsupported token type %s for annotation @%s",
					tokenType.name(), ssoTokenAnno.getClass().getSimpleName()));
		}
	}

	/**
	 * In single-fault mode each call writes a message named "FaultMessage" whose part element is
	 * "prefix:Name". Otherwise it writes "NameFaultMsg" with element "prefix:NameFault", matching
	 * the element names from emitFaultTypeElementDecl.
	 */
	private void generateFaultMessageElement(PrintWriter out, VmodlObject obj) {
		String name = obj.getWsdlName();
		if (_singleFault)
			emitIndentedLine(out, "<message name=\"FaultMessage\">");
		else
			emitIndentedLine(out, "<message name=\"%sFaultMsg\">", name);
		indent();
		if (_singleFault)
			emitIndentedLine(out, "<part name=\"fault\" element=\"%s:%s\" />", _targetNSPrefix, name);
		else
			emitIndentedLine(out, "<part name=\"fault\" element=\"%s:%sFault\" />", _targetNSPrefix, name);
		unindent();
		emitIndentedLine(out, "</message>");
	}

	/**
	 * For method name "Foo" with suffixes "Response", this writes message "FooResponseMsg" whose
	 * part is element "prefix:FooResponse". With forTaskOp false the name is first passed through
	 * getNonTaskWsdlName.
	 */
	private void generateMessageElement(PrintWriter out, Method method, String elementSuffix, String messageSuffix,
			Boolean forTaskOp) {
		String name = method.getWsdlName();
		if (!forTaskOp)
			name = getNonTaskWsdlName(name);
		emitIndentedLine(out, "<message name=\"%s%sMsg\">", name, messageSuffix);
		indent();
		emitIndentedLine(out, "<part name=\"parameters\" element=\"%s:%s%s\" />", _targetNSPrefix, name,
				elementSuffix);
		unindent();
		emitIndentedLine(out, "</message>");
	}

	/**
	 * Fault messages are written for each generated fault, except that MethodFault and
	 * RuntimeFault are kept only while their need flags are set. Each generated method gets a
	 * request and a response message. Methods here follow getMethodList order, not the scoped
	 * order used for operations.
	 */
	protected void generateMessages(PrintWriter out) {
		for (VmodlObject obj : _vmodlObjects) {
			if (obj.isFault()) {
				if (shouldGenerate(obj)) {
					if (!obj.getQualifiedVmodlType().equals("vmodl.MethodFault") || _needMethodFaultType) {
						if (!obj.getQualifiedVmodlType().equals("vmodl.RuntimeFault") || _needRuntimeFaultType)
							generateFaultMessageElement(out, obj);
					}
				}
			}
			else if (obj instanceof ManagedObject) {
				ManagedObject mobj = (ManagedObject) obj;
				if (!shouldGenerateMo(mobj))
					continue;
				for (Method method : mobj.getMethodList()) {
					if (!shouldGenerateFor(mobj, method))
						continue;
					generateMessageElement(out, method, "", "Request", method.isTask());
					generateMessageElement(out, method, "Response", "Response", method.isTask());
					// In two-operation mode a task method gets a second request/response pair with
					// the task flag flipped. The task-named pair is written first, then the
					// non-task one.
					if (_twoOpsForTaskMethod && method.isTask()) {
						generateMessageElement(out, method, "", "Request", !method.isTask());
						generateMessageElement(out, method, "Response", "Response", !method.isTask());
					}
				}
			}
		}
	}

	/**
	 * Writes "ArrayOf<Name>" as a sequence of zero or more elements of the object's own type, but
	 * only when needArrayOf reports the array is needed.
	 */
	void emitArrayType(PrintWriter out, VmodlObject obj) {
		if (!needArrayOf(obj))
			return;

		String name = obj.getWsdlName();

		emitIndentedLine(out, "<complexType name=\"ArrayOf%s\">", name);
		indent();
		emitIndentedLine(out, "<sequence>");
		indent();
		emitIndentedLine(out, "<element name=\"%s\" type=\"%s:%s\" minOccurs=\"0\" %s", name, schemaId(obj), name,
				"maxOccurs=\"unbounded\" />");
		unindent();
		emitIndentedLine(out, "</sequence>");
		unindent();
		emitIndentedLine(out, "</complexType>");
	}

	/**
	 * The value and version lists are read in parallel by index, so they need the same length.
	 */
	private void generateForEnum(PrintWriter out, emitters.model.Enum en) {
		emitIndentedLine(out, "<simpleType name=\"%s\">", en.getWsdlName());
		indent();
		emitIndentedLine(out, "<restriction base=\"xsd:string\">");
		indent();
		List<String> values = en.getValueList();
		List<Version> versions = en.getValueVersionList();
		for (int i = 0; i < values.size(); ++i) {
			// A value with no version is always written. A versioned value is written only if the
			// target version is newer than it, per Versions.isTargetNewerThan.
			if (versions.get(i) == null || Versions.isTargetNewerThan(versions.get(i)))
				emitIndentedLine(out, "<enumeration value=\"%s\" />", values.get(i));
		}
		unindent();
		emitIndentedLine(out, "</restriction>");
		unindent();
		emitIndentedLine(out, "</simpleType>");
		// The array type follows the simpleType and is subject to needArrayOf.
		emitArrayType(out, en);
	}

	/**
	 * Shared form for all built-in arrays: a sequence of zero or more elementName elements of
	 * elementType.
	 */
	private void emitBuiltinArrayType(PrintWriter out, String typeName, String elementName, String elementType) {
		emitIndentedLine(out, "<complexType name=\"%s\">", typeName);
		indent();
		emitIndentedLine(out, "<sequence>");
		indent();
		emitIndentedLine(out, "<element name=\"%s\" type=\"%s\" %s", elementName, elementType,
				"minOccurs=\"0\" maxOccurs=\"unbounded\" />");
		unindent();
		emitIndentedLine(out, "</sequence>");
		unindent();
		emitIndentedLine(out, "</complexType>");
	}

	/**
	 * A managed object reference is written as a string with a "type" attribute.
	 */
	private void emitManagedObjectReferenceType(PrintWriter out) {
		emitIndentedLine(out, "<complexType name=\"ManagedObjectReference\">");
		indent();
		emitIndentedLine(out, "<simpleContent>");
		indent();
		emitIndentedLine(out, "<extension base=\"xsd:string\">");
		indent();
		emitIndentedLine(out, "<attribute name=\"type\" type=\"xsd:string\"/>");
		// serverGuid appears only when internal declarations are shown and the target is newer
		// than vmodl.version.version1.
		if (!hideInternalDecls() && Versions.isTargetNewerThan("vmodl.version.version1")) {
			emitIndentedLine(out, "<attribute name=\"serverGuid\" type=\"xsd:string\" use=\"optional\"/>");
		}
		unindent();
		emitIndentedLine(out, "</extension>");
		unindent();
		emitIndentedLine(out, "</simpleContent>");
		unindent();
		emitIndentedLine(out, "</complexType>");
	}

	/**
	 * An optional declaration gives 0, anything else 1, the XSD default.
	 */
	private static int minOccurs(VmodlDecl decl) {
		if (decl.isOptional())
			return 0;
		return 1;
	}

	/**
	 * -1 stands for unbounded. Callers test for -1 and write maxOccurs="unbounded".
	 */
	private static int maxOccurs(VmodlDecl decl) {
		if (decl.isArray())
			return -1;
		return 1;
	}

	/**
	 * PROPPATH, MANAGED and ENUM return an empty string. A TypeId with no case here falls out of
	 * the switch to the exception.
	 */
	private String primitiveSchemaName(VmodlDecl.TypeId typeId) {
		switch (typeId) {
		case ANY:
			return "xsd:anyType";
		case BINARY:
			return "xsd:base64Binary";
		case BOOLEAN:
			return "xsd:boolean";
		case BYTE:
			return "xsd:byte";
		case DOUBLE:
			return "xsd:double";
		case FLOAT:
			return "xsd:float";
		case INT:
			return "xsd:int";
		case LONG:
			return "xsd:long";
		case METHODNAME:
		case STRING:
		case TYPENAME:
			return "xsd:string";
		case SHORT:
			return "xsd:short";
		case URI:
			return "xsd:anyURI";
		case DATETIME:
			return "xsd:dateTime";
		case PROPPATH:
		case MANAGED:
		case ENUM:
			return ""; //Not used or reached
		}

		// Cannot be reached, fail hard.
		throw new RuntimeException("Unexpected primitive element: " + typeId);
	}

	/**
	 * Writes the ManagedObjectReference type (unless it maps to xsd:string), its array when
	 * needMoRefArray says so, ArrayOfAnyURI in every case, and one array per primitive in
	 * _vmodlDeclPrimitivesNeedingArrayType.
	 */
	protected void emitCoreArrayPrimitives(PrintWriter out, final String targetNSPrefix) {

		if (!_mapManagedObjectsToXsdString)
			emitManagedObjectReferenceType(out);

		if (needMoRefArray()) {
			if (_mapManagedObjectsToXsdString)
				emitBuiltinArrayType(out, "ArrayOfManagedObjectReference", "string", "xsd:string");
			else
				emitBuiltinArrayType(out, "ArrayOfManagedObjectReference", "ManagedObjectReference",
						targetNSPrefix + ":ManagedObjectReference");
		}

		emitBuiltinArrayType(out, "ArrayOfAnyURI", "anyURI", "xsd:anyURI");

		// Emit array types for primitive types, but not for names.
		for (VmodlDecl.TypeId t : _vmodlDeclPrimitivesNeedingArrayType) {
			// The name-like ids get no array of their own. schemaArrayTypeReference maps them to
			// ArrayOfString.
			if (t.equals(VmodlDecl.TypeId.PROPPATH) ||
						t.equals(VmodlDecl.TypeId.METHODNAME) ||
						t.equals(VmodlDecl.TypeId.TYPENAME)) {
				continue;
			}
			String elementName = t.toString().toLowerCase();
			String typeName = Utils.capitalize(elementName);
			if (t.equals(VmodlDecl.TypeId.ANY)) {
				// Any arrays are named ArrayOfAnyType with anyType elements.
				elementName = elementName + "Type";
				typeName = typeName + "Type";
			} else if (t.equals(VmodlDecl.TypeId.BINARY)) {
				// Binary arrays use the XSD base64Binary naming.
				typeName = "Base64Binary";
				elementName = "base64Binary";
			} else if (t.equals(VmodlDecl.TypeId.DATETIME)) {
				// Date-time arrays use the XSD dateTime naming.
				typeName = "DateTime";
				elementName = "dateTime";
			}
			emitBuiltinArrayType(out, "ArrayOf" + typeName, elementName, primitiveSchemaName(t));
		}
	}

	/**
	 * The _this element holds the target managed object. It is an xsd:string in 1.2 compatibility
	 * and a ManagedObjectReference otherwise.
	 */
	private void emitThisElementDecl(PrintWriter out) {
		if (_mapManagedObjectsToXsdString)
			emitIndentedLine(out, "<element name=\"_this\" type=\"xsd:string\" />");
		else
			emitIndentedLine(out, "<element name=\"_this\" type=\"%s:ManagedObjectReference\" />", schemaArrayPrefix());
	}

	/**
	 * The built-in cases return a fixed array name under schemaArrayPrefix. In the default case
	 * the vmodlName goes after the prefix, the character at index n (its first letter) is
	 * uppercased, and "ArrayOf" is placed in front. With prefix P and name "foo" the result is
	 * "ArrayOf" + P + "Foo".
	 */
	private String schemaArrayTypeReference(VmodlDecl decl, String vmodlName, String currentNSPrefix) {
		StringBuilder b = new StringBuilder(currentNSPrefix);

		if (decl.isManaged() || decl.isData() || decl.isEnum()) {
			switch (decl.getTypeId()) {
			case ANY:
					return schemaArrayPrefix() + ":ArrayOfAnyType";
				case BINARY:
					return schemaArrayPrefix() + ":ArrayOfBase64Binary";
				case METHODNAME:
				case STRING:
				case TYPENAME:
				case PROPPATH:
					return schemaArrayPrefix() + ":ArrayOfString";
				case URI:
					return schemaArrayPrefix() + ":ArrayOfAnyURI";
				case DATETIME:
					return schemaArrayPrefix() + ":ArrayOfDateTime";
				case MANAGED:
					return schemaArrayPrefix() + ":ArrayOfManagedObjectReference";
				default:
					b.append(vmodlName);
					break;
			}
		}

		// n is the prefix length, so index n is the first character after the prefix, which the
		// default branch supplies.
		int n = currentNSPrefix.length();
		b.setCharAt(n, Character.toUpperCase(b.charAt(n)));
		b.insert(0, "ArrayOf");
		return b.toString();
	}

	/**
	 * A data declaration whose object is a fault is referenced as LocalizedMethodFault while
	 * _needMethodFaultType is set. Inside the LocalizedMethodFault type itself it is referenced as
	 * MethodFault instead. Parameters pass a null container, so they always get
	 * LocalizedMethodFault.
	 */
	private String schemaTypeOrLocalizedMethodFaultReference(VmodlDecl decl, VmodlObject obj, VmodlObject container) {
		String schemaTypeName = schemaTypeReference(obj, decl);
		if (decl.isData() && _needMethodFaultType && obj.isFault()) {
			String typeName = "LocalizedMethodFault";
			if (container != null
					&& vmodlObjectIs(container, LocalizedMethodFault.class.getName()))
				typeName = "MethodFault";
			schemaTypeName = schemaArrayPrefix() + ':' + typeName;
		}
		return schemaTypeName;
	}

	private void emitParameterElementDecl(PrintWriter out, Parameter param, String NSPrefix) {
		int minOccurs = minOccurs(param.getDecl());
		int maxOccurs = maxOccurs(param.getDecl());

		// A wrapped array parameter refers to its ArrayOf type with no occurrence attributes.
		// Otherwise occurrence attributes are written only when they differ from 1, so an optional
		// array gives minOccurs="0" maxOccurs="unbounded".
		if (maxOccurs == -1 && _wrapArrayTypeParameters) {
			emitIndentedLine(out, "<element name=\"%s\" type=\"%s\" />", param.getName(),
					schemaArrayTypeReference(param.getDecl(), param.getName(), NSPrefix));
		} else {
			String typeName = schemaTypeOrLocalizedMethodFaultReference(param.getDecl(), param.getDecl().getObject(),
					null);
			emitIndentation(out);
			emitFormattedString(out, "<element name=\"%s\" type=\"%s\"", param.getName(), typeName);
			if (minOccurs != 1)
				emitFormattedString(out, " minOccurs=\"%d\"", minOccurs);
			if (maxOccurs == -1)
				emitString(out, " maxOccurs=\"unbounded\"");
			else if (maxOccurs != 1)
				emitFormattedString(out, " maxOccurs=\"%d\"", maxOccurs);
			emitString(out, " />");
			emitNewline(out);
		}
	}

	/**
	 * The request type always takes the non-task name. One RequestType therefore serves both
	 * operations of a task method, and both request elements in emitMethodRequestAndResponse refer
	 * to it.
	 */
	private void emitMethodRequestType(PrintWriter out, Method md, String NSPrefix) {
		if (out == null)
			return;
		String name = getNonTaskWsdlName(md.getWsdlName());
		Collection<Parameter> params = md.getParameterList();
		// A method without parameters and without an added _this gets an empty self-closing
		// complexType.
		if (params.isEmpty() && !_addThisParameterToOperations) {
			emitIndentedLine(out, "<complexType name=\"%sRequestType\" />", name);
			return;
		}
		emitIndentedLine(out, "<complexType name=\"%sRequestType\">", name);
		indent();
		emitIndentedLine(out, "<sequence>");
		indent();

		if (_addThisParameterToOperations)
			emitThisElementDecl(out);

		// Each parameter passes through shouldGenerateFor, so a filtered parameter leaves no
		// element.
		for (Parameter param : params) {
			if (shouldGenerateFor(param))
				emitParameterElementDecl(out, param, NSPrefix);
		}
		unindent();
		emitIndentedLine(out, "</sequence>");
		unindent();
		emitIndentedLine(out, "</complexType>");
	}

	/**
	 * Writes the request element, which refers to the shared RequestType, and an inline response
	 * element for one operation of the method.
	 */
	private void emitMethodRequestAndResponse(PrintWriter out, ManagedObject mobj, Method method,
												boolean forTaskOperation, String NSPrefix) {
		// When the schema is written inline in the WSDL, the elements sit two levels deeper. The
		// matching unindents at the end restore the level.
		if (_xsdFilename == null) {
			indent();
			indent();
		}
		String name = method.getWsdlName();
		if (!forTaskOperation)
			name = getNonTaskWsdlName(name);

		emitIndentedLine(out, "<element name=\"%s\"  type=\"%s:%sRequestType\" />", name, schemaId(mobj),
				getNonTaskWsdlName(name));
		emitIndentedLine(out, "<element name=\"%sResponse\">", name);
		indent();
		VmodlDecl returnType = method.getReturnDecl();
		// A task-named operation returns a ManagedObjectReference whatever the method's declared
		// return type. A void return gives an empty complexType.
		if (method.isTask() && forTaskOperation) {
			emitIndentedLine(out, "<complexType>");
			indent();
			emitIndentedLine(out, "<sequence>");
			indent();
			emitIndentedLine(out, "<element name=\"returnval\" type=\"%s:ManagedObjectReference\" />",
					schemaArrayPrefix());
			unindent();
			emitIndentedLine(out, "</sequence>");
			unindent();
			emitIndentedLine(out, "</complexType>");
		} else if (returnType.getTypeId().equals(VmodlDecl.TypeId.VOID)) {
			emitIndentedLine(out, "<complexType />");
		} else {
			emitIndentedLine(out, "<complexType>");
			indent();
			emitIndentedLine(out, "<sequence>");
			indent();

			int minOccurs = minOccurs(returnType);
			int maxOccurs = maxOccurs(returnType);

			// Returned arrays follow the same wrapped and unwrapped rules as parameters, named
			// "returnval". The wrapped form takes its name from the return object's wsdl name.
			if (maxOccurs == -1 && _wrapArrayTypeParameters) {
				String wsdlName = "<UNREACHED>";
				if (returnType.getObject() != null) {
					wsdlName = returnType.getObject().getWsdlName();
				}
				emitIndentedLine(out, "<element name=\"returnval\" type=\"%s\" />",
						schemaArrayTypeReference(returnType, wsdlName, NSPrefix));
			} else {
				String typeName = schemaTypeOrLocalizedMethodFaultReference(returnType, returnType.getObject(), mobj);
				emitIndentation(out);
				emitFormattedString(out, "<element name=\"returnval\" type=\"%s\"", typeName);
				if (minOccurs != 1)
					emitFormattedString(out, " minOccurs=\"%d\"", minOccurs);
				if (maxOccurs == -1)
					emitString(out, " maxOccurs=\"unbounded\"");
				else if (maxOccurs != 1)
					emitFormattedString(out, " maxOccurs=\"%d\"", maxOccurs);
				emitString(out, " />");
				emitNewline(out);
			}

			unindent();
			emitIndentedLine(out, "</sequence>");
			unindent();
			emitIndentedLine(out, "</complexType>");
		}
		unindent();
		emitIndentedLine(out, "</element>");
		if (_xsdFilename == null) {
			unindent();
			unindent();
		}
	}

	/**
	 * Request types go to messageOut and elements to elementOut. Methods follow the same scoped
	 * order and two-operation rule as generateBindingOperations.
	 */
	private void generateForMo(PrintWriter messageOut, PrintWriter elementOut, ManagedObject mobj, String NSPrefix) {
		if (!shouldGenerateMo(mobj))
			return;

		ScopedSourcedOrderComparator comp = new ScopedSourcedOrderComparator(mobj);

		for (Method method : (Collection<Method>) sortedLocatables(mobj.getMethodList(), comp)) {
			if (shouldGenerateFor(mobj, method)) {
				emitMethodRequestType(messageOut, method, NSPrefix);
				if (_twoOpsForTaskMethod) {
					emitMethodRequestAndResponse(elementOut, mobj, method, false, NSPrefix);
					if (method.isTask()) {
						emitMethodRequestAndResponse(elementOut, mobj, method, true, NSPrefix);
					}
				} else {
					emitMethodRequestAndResponse(elementOut, mobj, method, method.isTask(), NSPrefix);
				}
			}
		}
	}

	/**
	 * Uses the data object as container, so properties of LocalizedMethodFault itself refer to
	 * MethodFault.
	 */
	private void emitPropertyElementDecl(Property prop, VmodlObject dobj, PrintWriter out) {
		String typeName = schemaTypeOrLocalizedMethodFaultReference(prop.getDecl(), prop.getDecl().getObject(), dobj);
		emitIndentation(out);
		emitFormattedString(out, "<element name=\"%s\" type=\"%s\"", prop.getName(), typeName);

		int minOccurs = minOccurs(prop.getDecl());
		Version version = prop.getVersion();
		// A property whose Version instance differs from the object's is made optional when legacy
		// versions exist and its version has no legacy child, even if it is declared required.
		if (version != dobj.getVersion() && Versions.haveLegacyVersions() && !Versions.hasLegacyChild(version)) {
			minOccurs = 0;
		}
		if (minOccurs != 1)
			emitFormattedString(out, " minOccurs=\"%d\"", minOccurs);

		int maxOccurs = maxOccurs(prop.getDecl());
		if (maxOccurs == -1)
			emitString(out, " maxOccurs=\"unbounded\"");
		else if (maxOccurs != 1)
			emitFormattedString(out, " maxOccurs=\"%d\"", maxOccurs);
		emitString(out, " />");
		emitNewline(out);
	}

	/**
	 * The element name matches the fault message part: "Name" in single-fault mode, "NameFault"
	 * otherwise.
	 */
	private void emitFaultTypeElementDecl(DataObject dobj, PrintWriter out) {
		if (_xsdFilename == null) {
			indent();
			indent();
		}
		if (_singleFault)
			emitIndentedLine(out, "<element name=\"%s\" type=\"%s:%s\"/>", dobj.getWsdlName(), schemaId(dobj),
					dobj.getWsdlName());
		else
			emitIndentedLine(out, "<element name=\"%sFault\" type=\"%s:%s\"/>", dobj.getWsdlName(), schemaId(dobj),
					dobj.getWsdlName());
		if (_xsdFilename == null) {
			unindent();
			unindent();
		}
	}

	private boolean vmodlObjectIs(VmodlObject obj, final String name) {
		return obj.getQualifiedVmodlType().equals(name);
	}

	/**
	 * Writes one complexType per data object to out, then its array type. Faults also get an
	 * element on elementOut.
	 */
	private void generateForDo(PrintWriter out, PrintWriter elementOut, DataObject dobj) {
		// Skip MethodFault and RuntimeFault when they are not needed.
		if (dobj.isFault()) {
			if (vmodlObjectIs(dobj, Utils.MethodFaultClassName) && !_needMethodFaultType)
				return;
			if (vmodlObjectIs(dobj, Utils.RuntimeFaultClassName) && !_needRuntimeFaultType)
				return;
		}

		// The base VMODL type is added manually for WSDL.
		if (vmodlObjectIs(dobj, Utils.DataObjectClassName)) {
			return;
		}

		// Don't emit DynamicData type if the option is disabled
		if (dobj.getQualifiedVmodlType().equals(Utils.DynamicDataClassName) && !_emitDynamicDataType) {
			return;
		}
		emitIndentedLine(out, "<complexType name=\"%s\">", dobj.getWsdlName());
		indent();

		VmodlObject base = dobj.getBaseObject();

		// DynamicData, DynamicArray, DynamicProperty and MethodFault are emitted
		// without extending a base type; all other types extend their base.
		boolean needsExtension = !dobj.getQualifiedVmodlType().equals(Utils.DynamicArrayClassName)
				 && !dobj.getQualifiedVmodlType().equals(Utils.DynamicPropertyClassName);

		// DynamicData is emitted only once.
		if (dobj.getQualifiedVmodlType().equals(Utils.DynamicDataClassName)) {
			needsExtension = false;
			// Clearing the flag means a later call for DynamicData returns early at the check
			// above.
			_emitDynamicDataType = false;
		} else if (dobj.getQualifiedVmodlType().equals(Utils.MethodFaultClassName)) {
			needsExtension = false;
		}

		// With 1.2 compatibility every type is written as a plain sequence with no base type.
		if (needsExtension && _extendDynamicDataType) {
			emitIndentedLine(out, "<complexContent>");
			indent();
			String baseName;

			// A type with no base, and any fault in single-fault mode, extends DynamicData.
			// RuntimeFault always extends MethodFault, and other types extend their own base.
			if (base == null || (dobj.isFault() && _singleFault)) {
				baseName = schemaArrayPrefix() + ":DynamicData";
			} else {
				if (dobj.getQualifiedVmodlType().equals(Utils.RuntimeFaultClassName))
					baseName = schemaArrayPrefix() + ":MethodFault";
				else
					baseName = schemaTypeReferenceDo(base);
			}

			emitIndentedLine(out, "<extension base=\"%s\">", baseName);
			indent();
		}
		emitIndentedLine(out, "<sequence>");
		indent();

		for (Property prop : dobj.getPropertyList()) {
			if (!shouldGenerateFor(dobj, prop))
				continue;
			// When dynamic properties are present, the property named dynamicProperty is left out
			// of the sequence.
			if (dobj.hasDynamicProperties() && prop.getWsdlName().equals("dynamicProperty"))
				continue;
			emitPropertyElementDecl(prop, dobj, out);
		}
		unindent();
		emitIndentedLine(out, "</sequence>");
		if (needsExtension && _extendDynamicDataType) {
			unindent();
			emitIndentedLine(out, "</extension>");
			unindent();
			emitIndentedLine(out, "</complexContent>");
		}
		unindent();
		emitIndentedLine(out, "</complexType>");
		emitArrayType(out, dobj);

		if (dobj.isFault())
			emitFaultTypeElementDecl(dobj, elementOut);
	}

	/**
	 * Objects that pass shouldGenerateFor are dispatched by kind across the three writers. Any
	 * other kind throws.
	 */
	protected void generateTypes(PrintWriter out, PrintWriter elementOut, PrintWriter messageOut, String service,
			String NSPrefix) {

		for (VmodlObject obj : _vmodlObjects) {
			if (!shouldGenerateFor(obj, service))
				continue;

			switch (obj.getKind()) {
			case Enum:
				generateForEnum(out, (emitters.model.Enum) obj);
				break;
			case ManagedObject:
				generateForMo(messageOut, elementOut, (ManagedObject) obj, NSPrefix);
				break;
			case DataObject:
				// The ManagedObjectReference type comes from emitCoreArrayPrimitives, so the
				// registry's object is skipped here.
				if (obj == _managedObjectReference)
					continue;
				generateForDo(out, elementOut, (DataObject) obj);
				break;
			default:
				throw new RuntimeException("Internal error: Invalid object kind");
			}
		}
	}

	/**
	 * Used by message, binding-operation and type generation to skip whole managed objects.
	 */
	abstract boolean shouldGenerateMo(ManagedObject mobj);

	/**
	 * The returned prefix already ends in a colon.
	 */
	@Override
	String schemaDefaultNS() {
		return "xsd:";
	}
}

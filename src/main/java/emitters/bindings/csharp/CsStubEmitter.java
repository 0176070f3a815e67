package emitters.bindings.csharp;

import emitters.Utils;
import emitters.Versions;
import emitters.VmodlEmitter;
import emitters.model.DataObject;
import emitters.model.Enum;
import emitters.model.ManagedObject;
import emitters.model.ManagedProperty;
import emitters.model.Method;
import emitters.model.Parameter;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CsStubEmitter extends VmodlEmitter {
   //
   // Util types
   //

   enum ArrayTypenameFlag {
      False,
      True;
   }

   enum NameQualification {
      Qualified,
      Unqualified;
   }

   enum InvocationMode {
      Blocking,
      Async;
   }

   enum ReflectedTypenameFlag {
      False,
      True;
   }
   
   // Constants
   public static final String ROOT_NAMESPACE = "VirtualInfrastructure";
   public static final String MANAGED_OBJECT_ROOT_TYPENAME = "ManagedObject";
   public static final String DATA_OBJECT_ROOT_TYPENAME = "DataObject";
   public static final String ARRAY_OBJECT_ROOT_TYPENAME = "ArrayObject";
   private static final String ASYNC_METHOD_RETURN_TYPENAME = "MethodInvocation";
   private static final String ASYNC_PROPERTY_RETURN_TYPENAME = "PropertyInvocation";
   public static final String ARRAY_TYPENAME_SUFFIX = "Array";
   public static final String CS_BINARY_TYPENAME = "Binary";
   private static final String ASYNC_METHOD_CALLBACK_TYPENAME =
      "MethodInvocationReturnHandler";
   private static final String ASYNC_PROPERTY_CALLBACK_TYPENAME =
      "PropertyInvocationReturnHandler";

   private static final String FILENAME_SEPARATOR =
                               System.getProperty("file.separator");
   
   private LinkedList<VmodlObject> mClassesBeingEmitted;
   // Mapping of types to their Cs(Sharp) names
   private Map<VmodlObject, String>  mTypesEmitted;
   // List of all emitted VmodlObjects in the format of VmodlObject objects
   private List<VmodlObject>  mEmittedList;
   private String _namemapDirPath = "";
   private String _mapClassName;
   private final String _filename;
   private String mCurrentNamespace;
   private String _configFile;
   private ClientConfig _clientConfig = new ClientConfig();
   private final List<CsSubEmitter> _subEmitter = new ArrayList<CsSubEmitter>();

   CsStubEmitter(Map<String, String> options, String filename) {
      _filename = filename;
      _subEmitter.add(new CsNameMapEmitter(this, "NameMap"));
      _subEmitter.add(new CsSoapMapEmitter(this, "SoapMap"));
      _subEmitter.add(new CsReflectorEmitter(this, "ReflectorMap"));
      for (Map.Entry<String, String> entry : options.entrySet()) {
         String key = entry.getKey();
         String value= entry.getValue();
         if (key.equals("type.support.dir")) {
            _namemapDirPath = value;
            if (_namemapDirPath.length() > 0) {
               _namemapDirPath = _namemapDirPath + FILENAME_SEPARATOR;
            }
         }
      }
      _configFile = options.get("configfile");
      if (_configFile != null) {
         _clientConfig = ClientConfig.fromFile(_configFile);
      }
      String versionInfo = options.get("emit.versioninfo");
      if (versionInfo != null) {
         try {
            CsVersionEmitter ver = new CsVersionEmitter(this, versionInfo);
            _subEmitter.add(ver);
         } catch (IOException ex) {
            System.err.print(ex.toString());
         }
      }
   }

   // ......................... VmodlEmitter overrides .....................
   /**
    * Emit requested object list
    */
   @Override
   public void emitObjects(List<VmodlObject> objects) {
      mEmittedList = new ArrayList<VmodlObject>();
      beginFile(_filename);
      initSupportFileName();
      emitFileHeader();
      for (VmodlObject obj : objects) {
         emitBeginNamespace(obj);
         emitObject(obj);
         emitEndNamespace();
      }
      emitLine();
      endFile();
      for (CsSubEmitter emitter : _subEmitter) {
         emitter.setMapClassName(_mapClassName);
         emitter.emitObjects(mEmittedList);
      }
   }

   // ................................ Helpers .............................
   private void initSupportFileName() {
      String[] filenameSeparators = { FILENAME_SEPARATOR, "/" };
      String unqualifiedFilename = Common.lastWord(_filename, filenameSeparators);
      _mapClassName = Common.removeLastWord(unqualifiedFilename, ".").replaceAll("[^a-zA-Z_0-9]","");
   }

   private String GetSupportFileName(String suffix) {
      return _namemapDirPath + _mapClassName + "." +  suffix + ".cs";
   }

   /**
    * Opens the C# namespace of the given object.
    */
   void emitBeginNamespace(VmodlObject obj) {
      mCurrentNamespace = csharpNamespaced(obj.getNamespace());
      emitLine("namespace ", mCurrentNamespace);
      emitLine("{");
      indent();
   }

   void emitEndNamespace() {
      unindent();
      emitLine("} // namespace ", mCurrentNamespace);
      emitLine();
      mCurrentNamespace = "";
   }

   /**
    * Capitalizes the first letter and any letter found after a period (.)
    * or plus (+) within a namespace name.
    * <p>
    * Plus characters occur in reflected names of nested classes, since
    * .Net separates nested classes with a plus, e.g. foo.bar.zot+cat.
    * The function capitalizes both cases.
    */
   public static String csharpNamespaced(String name) {
      if (name == null) return null;
      char[] chars = name.toCharArray();
      if (chars.length > 0) {
         chars[0] = Character.toUpperCase(chars[0]);
      }
      for (int i = 1; i < chars.length - 1; i++) {
         if  (chars[i] == '.' || chars[i] == '+') {
            chars[i+1] = Character.toUpperCase(chars[i+1]);
         }
      }
      return String.valueOf(chars);
   }

   private void emitObject(VmodlObject obj) {
      String csName = csharpTypeName(obj, NameQualification.Qualified,
         ArrayTypenameFlag.False, ReflectedTypenameFlag.True);
      mTypesEmitted.put(obj, csName);
      mEmittedList.add(obj);
      if (obj instanceof ManagedObject) {
         emitManagedObject((ManagedObject) obj);
      } else if (obj instanceof DataObject) {
         emitDataObject((DataObject) obj);
      } else if (obj instanceof Enum) {
         emitEnum((Enum) obj);
      } else {
         throw new RuntimeException("Unexpected object type");
      }

      emitArrayObject(obj);
   }

   private void emitArrayObject(VmodlObject obj) {
      String csTypeName =
         csharpTypeName(obj, NameQualification.Unqualified);
      String csArrTypeName =
         csharpTypeName(obj, NameQualification.Unqualified, ArrayTypenameFlag.True);
      String classDefnModifier = csharpClassDefnModifier(obj);

      emitLine("[Serializable]");
      emitLine("public ", classDefnModifier, "class ", csArrTypeName,
               " : ", ARRAY_OBJECT_ROOT_TYPENAME); // arrays are always classes
      emitLine("{");
      indent();
      emitLine("public ", csArrTypeName, "() {}");
      emitLine("public ", csArrTypeName, "(int capacity): base(capacity) {}");
      emitLine("public ", csArrTypeName, "(", csTypeName, "[] c): base(c) {}");
      emitLine("public static implicit operator ", csArrTypeName,
               "(", csTypeName, "[] rhs) { ",
                    "return new ", csArrTypeName, "(rhs); }");
      emitLine("public ", csTypeName, " this[int index] {");
      indent();
      emitLine("get { return (", csTypeName, ")GetElement(index); }");
      unindent();
      emitLine("}");
      emitLine("public void Append(", csTypeName, " item) {");
      indent();
      emitLine("base.Append(item);");
      unindent();
      emitLine("}");
      emitLine("public void Insert(int index, ", csTypeName, " val) {");
      indent();
      emitLine("base.Insert(index, val);");
      unindent();
      emitLine("}");
      emitLine("public void Remove(", csTypeName, " item) {");
      indent();
      emitLine("base.Remove(item);");
      unindent();
      emitLine("}");
      unindent();
      emitLine("} // class ", csArrTypeName );
   }

   /**
    * Gives warning to the reader that this is an auto generated code.
    */
   private void emitFileHeader() {
      mClassesBeingEmitted = new LinkedList<VmodlObject>();
      mTypesEmitted = new HashMap<VmodlObject, String>();
      emitLine();
      emitLine("/******* WARNING - AUTO GENERATED CODE - DO NOT EDIT ********/");
      emitLine();
      emitLine("using System;");
      emitLine("using System.Collections;");
      emitLine("using ", ROOT_NAMESPACE, ";");
      emitLine("using System.Xml.Serialization;");
      emitLine("using System.Runtime.Serialization;");
      emitLine();
   }

   private void emitClassHeader(VmodlObject obj, String interfaces) {
      // Track the enclosing classes for name qualification.
      // We need a stack because classes can be nested.
      mClassesBeingEmitted.addLast(obj);
      String name = csharpTypeName(obj, NameQualification.Unqualified);
      VmodlObject baseObj = obj.getBaseObject();
      String factoryMethodModifier = "";
      String classDefnModifier = csharpClassDefnModifier(obj);
      String baseName = csharpTypeName(baseObj);

      // The factory method hides the one of a non-builtin base class.
      if (!isBuiltin(baseObj)) {
         factoryMethodModifier = "new ";
      }
      emitLine("[Serializable, VmodlVersion(", qq(obj.getVersion().getVmodlName()),
         ")]");
      emitPartial("public ", classDefnModifier, "partial class ", name, " : ", baseName); // we're always partial
      if (interfaces != null) {
         emitPartial(", ", interfaces);
      }
      emitLine(" {");
      indent();
      if ((obj instanceof DataObject) && !obj.isFault()) {
         emitLine("public static ", factoryMethodModifier, name, " NewInstance() {");
         indent();
         emitLine("return (", name, ")New(typeof(", name, "));");
         unindent();
         emitLine("}");
         emitLine();
      }
   }

   private void emitClassFooter(VmodlObject obj) {
      String name = csharpTypeName(obj, NameQualification.Unqualified);

      if (obj instanceof ManagedObject) {
         emitLine("protected internal ", name, "() {}");
      } else if (obj.isFault()) {
         emitLine("protected internal ", name, "() {}");
         emitLine("/// <remarks>");
         emitLine("/// Warning, this contructor is for prototyping only.");
         emitLine("/// </remarks>");
         emitLine("public ", name, "(string message) : base(message) {}");
         emitLine("protected ", name,
            "(string message, Exception inner) : base(message, inner) {}");
         emitLine("protected ", name,
            "(SerializationInfo info, StreamingContext context): base(info, context) {}");
      }

      unindent();
      emitLine("} // class ", name);
      emitLine(); // Separate each data class

      mClassesBeingEmitted.removeLast();
   }

   private void emitManagedObject(ManagedObject obj) {
      emitClassHeader(obj, null);

      for (VmodlObject nestedObj : obj.getNestedList()) {
         emitObject(nestedObj);
      }

      for (Property property : obj.getPropertyList()) {
         emitManagedPropertyAccessors((ManagedProperty) property, obj,
                                      InvocationMode.Blocking);
         emitManagedPropertyAccessors((ManagedProperty) property, obj,
                                      InvocationMode.Async);
      }

      for (Method method : obj.getMethodList()) {
         emitMethod(method, obj, InvocationMode.Blocking);
         emitMethod(method, obj, InvocationMode.Async);
      }

      emitClassFooter(obj);
   }

   /**
    * Emits a get accessor for a ManagedProperty, and a set method for
    * writable properties.
    *
    * Example:
    *    [PropertyAccessor("view"), RequiresPrivilege("System.View")]
    *    public ManagedObject GetView() {
    *       object ret = InvokePropertyGet(VmomiSupport.MetaTypes.Owner.PropertyPath.View);
    *       return (ManagedObject)ret;
    *    }
    *
    * ASYNC VERSION:
    * <code>
    *    [PropertyAccessor("view"), RequiresPrivilege("System.View"), Async]
    *    public PropertyInvocation GetView(PropertyInvocationReturnHandler h) {
    *       return InvokePropertyGet(h, VmomiSupport.MetaTypes.Owner.PropertyPath.View);
    *    }
    * </code>
    */
   private void emitManagedPropertyAccessors(ManagedProperty prop, VmodlObject obj,
                                             InvocationMode mode) {
      String csOwnerTypeName = mTypesEmitted.get(obj);
      VmodlDecl propDecl = prop.getDecl();
      String typeName = csharpTypeName(propDecl);
      boolean isReadonly = prop.isReadonly();
      String privId = prop.getPrivilegeId();
      boolean async = (mode == InvocationMode.Async);
      String asyncDeclParam = (async ? ASYNC_PROPERTY_CALLBACK_TYPENAME + " h" : "");
      String asyncCallParam = (async ? "h, " : "");
      String invokeReturn = (async ? "return " : "object ret = ");
      String returnTypeName  = (async ? ASYNC_PROPERTY_RETURN_TYPENAME : typeName);
      String annotation = "[PropertyAccessor(" + qq(prop.getName()) + ")" +
         (privId != null ? ", RequiresPrivilege(" + qq(privId) + ")" : "") +
         (propDecl.isOptional() ? ", Optional" : "") +
         ( async ? ", Async" : "") +
         "]";

      // Getter method: (undecorated name)
      String vmodlMethodName = prop.getAccessor().getName();
      String csMethodName = csharpMethodIdentifier(vmodlMethodName);

      // Getter method annotation:
      emitLine(annotation);

      // Getter method signature: public ReturnType {csMethodName}()
      emitLine("public ", returnTypeName, " ", csMethodName, "(", asyncDeclParam, ") {");
      indent();
      String csPropName = propertyIdentifier(obj, prop);
      emitLine(invokeReturn, "InvokePropertyGet(", asyncCallParam, "VmomiSupport.MetaTypes.",
         csOwnerTypeName.replace('+','.'), ".PropertyPath.", csPropName, ");");
      if (!async) {
         emitLine("return (", typeName, ")ret;");
      }
      unindent();
      emitLine("}");
      emitLine();

      // Setter method (only for read - write properties)
      if (!isReadonly) {
         vmodlMethodName = prop.getMutator().getName();
         csMethodName = csharpMethodIdentifier(vmodlMethodName);
         if (async) {
            asyncDeclParam = ", " + asyncDeclParam;
         } else {
            invokeReturn = "";
            returnTypeName = "void";
         }

         // Setter method annotation:
         emitLine(annotation);

         // Setter method signature: public void {csMethodName}(Type value)
         emitLine("public ", returnTypeName, " ", csMethodName, "(", typeName, " ",
                  prop.getName(), asyncDeclParam, ") {");
         indent();
         emitLine("object[] parameters = new object[] { ", prop.getName(), " };");
         emitLine(invokeReturn, "InvokeMethod(", asyncCallParam, qq(csMethodName),
                  ", parameters);");
         unindent();
         emitLine("}");
         emitLine();
      }
   }

   /**
    * Validates a method's parameter ordering.
    * Each parameter's version must equal the version of its predecessor
    * (the method's version for the first parameter) or satisfy
    * Versions.isAncestor(version, predecessorVersion); otherwise an
    * exception is thrown.
    */
   private void validateMethodParamVersions(Method method)
   {
      // addStandaloneHost is exempt from the ordering check.
      if (method.getQualifiedName().equals("vim.Folder.addStandaloneHost"))
         return;

      List<Parameter> params = method.getParameterList();
      Version lastVersion = method.getVersion();
      for (Parameter param: params) {
         Version version = param.getVersion();
         if ((version != lastVersion) && !Versions.isAncestor(version, lastVersion)) {
            String errorMessage = "Invalid Parameter ordering for method " +
               method.getQualifiedName() +
               " on parameter "+param.getName()+
               " its version is " +
               version.getVmodlName() +
               " its predecessor's version is "+lastVersion.getVmodlName();
            throw new RuntimeException(errorMessage);
         }
         lastVersion = version;
      }
   }

   private void emitMethod(Method method, VmodlObject obj, InvocationMode mode) {
      boolean async = (mode == InvocationMode.Async);
      boolean task = method.isTask();
      String vmodlMethodName = method.getName();
      String csMethodName = csharpMethodIdentifier(vmodlMethodName);
      String csOwnerTypeName = mTypesEmitted.get(obj);

      VmodlDecl returnDecl = task ? Method.taskReturnDecl() : method.getReturnDecl();
      String returnTypeName = (async ? ASYNC_METHOD_RETURN_TYPENAME :
                               csharpTypeName(returnDecl));
      boolean returnIsVoid = returnDecl.isVoid();

      if (!async) {
         validateMethodParamVersions(method);
      }

      String asyncHandlerParamName = "h";

      //
      // One overload is emitted per distinct version among the method and
      // its parameters. An overload takes only the parameters its version
      // covers; overloads lacking parameters forward to the complete one,
      // passing null for the missing ones.
      //

      List<List<String>> overloadParams = new ArrayList<List<String>>();
      List<List<String>> overloadParamNames = new ArrayList<List<String>>();
      List<String> annotations = new ArrayList<String>();

      // First collect all the unique versions, starting with the method's own.
      List<Version> overloadVersions = new ArrayList<Version>();
      overloadVersions.add(method.getVersion());
      for (Parameter param : method.getParameterList()) {
         Version version = param.getVersion();
         insertVersion(overloadVersions, version);
      }

      // Then create an array of each version
      for (int i = 0; i < overloadVersions.size(); i++) {
         overloadParamNames.add(new ArrayList<String>());
         overloadParams.add(new ArrayList<String>());
      }

      // Now populate each of the overloaded methods with their matching parameters.
      List<Parameter> paramList = method.getParameterList();
      for (int pIndex = 0; pIndex < paramList.size(); pIndex++) {
         Parameter param = paramList.get(pIndex);
         Version version = param.getVersion();
         VmodlDecl paramDecl = param.getDecl();
         String privId = param.getPrivilegeId();
         String annotation = "";
         String paramName = csharpParamIdentifier(param);

         if (paramDecl.isOptional()) {
            annotations.add("Optional");
         }

         if (privId != null) {
            annotations.add("RequiresPrivilege(" + qq(privId) + ")");
         }

         if (annotations.size() > 0) {
            annotation = "[" + join(annotations, ", ") + "] ";
         }

         annotations.clear();

         String sParam = annotation + csharpTypeName(paramDecl) +
            " " + paramName;

         for (int i = 0; i < overloadVersions.size(); i++) {
            Version vPos = overloadVersions.get(i);

            // A parameter not covered by this overload is passed as null.
            // In blocking mode the last parameter gets a null cast to its
            // type, so that the forwarding call resolves to a single overload.
            if (vPos != version && !Versions.isAncestor(vPos, version)) {
               if (!async && pIndex == (paramList.size() - 1)) {
                  overloadParamNames.get(i).add("(" + csharpTypeName(paramDecl) + ")null");
               } else {
                  overloadParamNames.get(i).add("null");
               }
            } else {
               overloadParamNames.get(i).add(paramName);
               overloadParams.get(i).add(sParam);
            }
         }
      }

      Version methodVersion = method.getVersion();
      String privId = method.getPrivilegeId();

      boolean differentVersion = false;
      // The method's version differs from that of its owner.
      if (obj.getVersion() != methodVersion) {
         differentVersion = true;
      }

      // Now emit each overload.
      for (int overload = 0; overload < overloadVersions.size(); overload++) {
         Version version = overloadVersions.get(overload);
         List<String> params = overloadParams.get(overload);
         List<String> paramNames = overloadParamNames.get(overload);

         // Parameter count before the async handler is added; equal to the
         // full parameter count only for the complete overload.
         int paramCount = params.size();

         if (async) {
            params.add(ASYNC_METHOD_CALLBACK_TYPENAME +
                       " " + asyncHandlerParamName);
         }

         if (privId != null) {
            annotations.add("RequiresPrivilege(" + qq(privId) + ")");
         }
         if (async) {
            annotations.add("Async");
         }

         if (overloadVersions.size() > 1) {
            emitLine("// Overloaded: " + version.getVmodlName());
         }

         if (differentVersion && (paramCount == paramList.size())) {
            annotations.add("VmodlVersion(" + qq(methodVersion.getVmodlName()) + ")");
         }

         if (annotations.size() > 0) {
            emitLine("[", join(annotations, ", "), "]");
         }

         emitLine("public ", returnTypeName, " ", csMethodName, "(", join(params, ", "), ") {");

         indent();
         // The complete overload invokes the method; the others forward to it.
         if (paramCount == paramList.size()) {
            String asyncCallParam = async ? asyncHandlerParamName + ", " : "";
            emitLine("object[] parameters = new object[] { ", join(paramNames, ", "), " };");
            String methodReturn = "";
            if (async) {
               methodReturn = "return ";
            } else if (!returnIsVoid) {
               methodReturn = "object ret = ";
            }

            // emit the method invocation
            emitLine(methodReturn, "InvokeMethod(", asyncCallParam,
                     "VmomiSupport.MetaTypes." + csOwnerTypeName.replace('+','.'), "." +
                     csMethodName + ", parameters);");

            // Sync specific -> cast the return type and return it
            if (!returnIsVoid && !async) {
               emitLine("return (", returnTypeName, ")ret;");
            }
         } else {
            // dispatch to the fully versioned method.
            // test if we have a return.
            String methodReturn = "";
            if (async) {
               methodReturn = "return ";
               paramNames.add(asyncHandlerParamName);
            } else if (!returnIsVoid) {
               methodReturn = "return ";
            }
            emitLine(methodReturn, csMethodName + "(", join(paramNames, ", "), ");");
         }
         unindent();
         emitLine("}");
         emitLine();
         
         annotations.clear();
     }
   }

   private void emitDataObject(DataObject obj) {
      String interfaces = null;
      // Add marker interface if the data object implements a key.
      if (obj.hasKey()) {
         interfaces = "Identifiable";
      }
      emitClassHeader(obj, interfaces);

      for (VmodlObject nestedObj : obj.getNestedList()) {
         emitObject(nestedObj);
      }

      emitDataProperties(obj);

      emitClassFooter(obj);
   }

   private void emitDataProperties(DataObject obj) {
      Version objVersion = obj.getVersion();
      for (Property prop : obj.getPropertyList()) {
         VmodlDecl propDecl = prop.getDecl();

         String name = propertyIdentifier(obj, prop);
         String fieldName = "m" + name;
         String typeName = csharpTypeName(propDecl);
         List<String> annotations = new ArrayList<String>();

         Version version = prop.getVersion();

         annotations.add("FilteredAs(" + qq(prop.getName()) + ")");

         if (propDecl.isOptional()) {
            annotations.add("Optional");
         }
         if (propDecl.isLink()) {
            annotations.add("Link");
         }
         if (propDecl.isLinkable()) {
            annotations.add("Linkable");
         }

         // Emit version attribute, if prop is not from objs own version
         if (version != objVersion) {
            annotations.add("VmodlVersion(" + qq(version.getVmodlName()) + ")");
         }

         emitLine("[", join(annotations, ", ") , "]");

         if (prop.isReadonly()) {
            emitLine("/// <remarks>");
            emitLine("/// Warning, this property is a readonly property in vmodl.");
            emitLine("/// </remarks>");
         }
         
         emitLine("public ", typeName, " ", name, " {");
         indent();
         emitLine("get { return ", fieldName, "; }");
         emitLine("set { ", fieldName, " = value; }");
         unindent();
         emitLine("}");
         emitLine();
      }

      for (Property prop : obj.getPropertyList()) {
         VmodlDecl propDecl = prop.getDecl();
         String typeName = csharpTypeName(propDecl);
         String defaultAssgn = csharpDefaultValue(propDecl);
         String fieldName = "m" + propertyIdentifier(obj, prop);

         if (defaultAssgn.length() > 0) {
            defaultAssgn = " = " + defaultAssgn;
         }

         emitLine("protected ", typeName, " ", fieldName, defaultAssgn, ";");
      }
   }

   private List<String> getSortedEnumValues(Enum obj) {
      String qualifiedTypeName = csharpTypeName(obj, NameQualification.Qualified);
      List<String> values = obj.getValueList();
      List<Version> versions = obj.getValueVersionList();
      List<Version> vSorted = new ArrayList<Version>();
      Version version5 = Versions.getVersion("vim.version.version5");
      Version target = Versions.getTargetVersion();

      // Sort enums by version. Values of version5 or below get no version
      // so that they are listed first.
      int n = values.size();
      for (int i = 0; i < n; i++) {
         Version ver = versions.get(i);

         if (!Versions.isAncestor(ver, version5) || ver == version5) {
            versions.set(i, null);
         }
      }

      for (Version v : versions) {
         insertVersion(vSorted, v);
      }

      ClientConfig.EnumInsert insertSet = _clientConfig.getEnumInsert(qualifiedTypeName);
      List<String> sortedValues = new ArrayList<String>();

      for (Version v : vSorted) {
         for (int i = 0; i < n; i++) {
            if ((v != versions.get(i)) ||
               ((v != null) && !target.isAncestor(v))) {
               continue;
            }

            String val = values.get(i);

            // Values from the client config's insert set are skipped here;
            // they are added right after the value they follow.
            String valAfter;
            if (insertSet == null || !insertSet.hasValue(val)) {
               sortedValues.add(val);
               if (insertSet != null) {
                  for (; val != null; val = valAfter) {
                     valAfter = insertSet.get(val);
                     if (valAfter != null) {
                        sortedValues.add(valAfter);
                     }
                  }
               }
            }
         }
      }

      return sortedValues;
   }

   protected void emitList(List<String> list, String sep, boolean endLine) {
      boolean first = true;
      for (String elt : list) {
         if (!first) {
            emitPartial(sep);
         }
         emitPartial(elt);
         if (endLine) {
            emitLine();
         }
         first = false;
      }
   }

   private void emitEnum(Enum obj) {
      String typeName = csharpTypeName(obj);

      emitLine("public enum ", typeName, " {");
      indent();

      // Generate an (ucase) identifier for each Enum value.
      List<String> sortedValues = getSortedEnumValues(obj);
      for (int i = 0; i < sortedValues.size(); i++) {
         sortedValues.set(i, capitalize(sortedValues.get(i)));
      }

      // emit all the enums
      emitList(sortedValues, ", ", true);
      emitLine();
      
      unindent();
      emitLine("}");
      emitLine();
   }

   // ................................ Helpers .............................

   /**
    * Returns the C# initializer for a field of the given declaration,
    * or an empty string if there is none.
    */
   public static String csharpDefaultValue(VmodlDecl d) {
      if (d.isArray() || d.isOptional()) {
         return "null";
      } else {
         switch (d.getTypeId()) {
         case BOOLEAN:
            return "false";
         case BYTE:
         case SHORT:
         case INT:
         case LONG:
            return "-1";
         case FLOAT:
            return "0.0F";
         case DOUBLE:
            return "0.0";
         case STRING:
            return qq("");
         case TYPENAME:
         case METHODNAME:
         case PROPPATH:
         case ANY:
         case DATA:
         case MANAGED:
            return "null";
         case ENUM:
            return "0";
         case DATETIME:
            return "DateTime.Now";
         default:
            return "";
         }
      }
   }

   /**
    * Returns the C# property name of a vmodl property. Names that clash with
    * members of Exception (for faults), with nested types, with the owning
    * type or with PropertyPath get a trailing underscore.
    */
   public static String propertyIdentifier(VmodlObject propProvider, Property prop) {
      String name = capitalize(prop.getName());
      boolean adornTheName = false;

      if (propProvider.isFault() &&
         (name.equals("HelpLink") ||
          name.equals("InnerException") ||
          name.equals("Message") ||
          name.equals("Source") ||
          name.equals("StackTrace") ||
          name.equals("TargetSite") ||
          name.equals("Data"))) {

         adornTheName = true;
      } else if (Common.containsNestedTypeOfName(propProvider, name)) {
         adornTheName = true;
      } else if (name.equals(csharpTypeName(propProvider, NameQualification.Unqualified))) {
         adornTheName = true;
      } else if (name.equals("PropertyPath")) {
         adornTheName = true;
      }

      if (adornTheName) {
         name = name + "_";
      }

      return name;
   }

   private static String csharpParamIdentifier(Parameter param) {
      String name = param.getName();

      if (name.equals("params") || name.equals("in")) {
         name = name + "_";
      }

      return name;
   }

   public static String csharpMethodIdentifier(String name) {
      name = capitalize(name);
      if (name.equals("GetType") || name.equals("ToString") ||
          name.equals("Equals") || name.equals("GetHashCode")) {
         name = name + "_";
      }

      return name;
   }

   private static String csharpClassDefnModifier(VmodlObject obj) {
      String classDefnModifier = "";

      if (Common.conflictingContainerNestedType(obj) != null) {
         classDefnModifier = classDefnModifier +  "new ";
      }

      return classDefnModifier;
   }

   private static boolean containsPropertyOfName(VmodlObject obj, String name) {
      if (obj == null) {
         return false;
      }

      for (Property prop : obj.getPropertyList()) {
         if (name.equals(propertyIdentifier(obj, prop))) {
            return true;
         }
      }

      return containsPropertyOfName(obj.getBaseObject(), name);
   }

   /**
    * Checks whether the class name conflicts with a property inherited by
    * its container. For example, class Bar conflicts with property Bar in
    * base class Foo:
    *
    *  class Foo {
    *     string Bar {get;set;}
    *  }
    *
    *  class Moo : Foo {
    *     class Bar {}
    *  }
    */
   private static boolean classNameConflictsWithSomeInheritedContainerMember(VmodlObject obj) {
      VmodlObject container = obj.getContainer();
      VmodlObject containerBase = (container == null) ?
         null : container.getBaseObject();
      return containsPropertyOfName(containerBase, obj.getClassName());
   }

   public static String qualifyOnlyAsNecessary(String typeName, VmodlObject obj,
                                               String enclosingNamespace,
                                               VmodlObject enclosingClass) {
      if (enclosingClass != null && obj.getContainer() == enclosingClass) {
         typeName = Common.lastWord(typeName, ".");
      } else {
         typeName = Common.relativePath(enclosingNamespace, typeName, ".");
      }
      return typeName;
   }

   public static String csharpTypeName(VmodlObject obj,
                                       NameQualification qualType,
                                       ArrayTypenameFlag arrayNameFlag,
                                       ReflectedTypenameFlag reflectedNameFlag) {
      String typeName = "";
      String vmodlTypeName = obj.getQualifiedVmodlType();

      if (vmodlTypeName.equals(Utils.ManagedObjectClassName)) {
         typeName = MANAGED_OBJECT_ROOT_TYPENAME;
      } else if (vmodlTypeName.equals(Utils.DataObjectClassName)) {
         typeName = DATA_OBJECT_ROOT_TYPENAME;
      } else if (isBuiltin(obj)) {
         typeName = obj.getClassName();
      } else {
         // use the .NET plus separator for nested classes in reflect mode
         // use the regular period separator for nested classes in normal mode
         String nestedClassResolver = (reflectedNameFlag == ReflectedTypenameFlag.True ?
                                      "+" : ".");
         
         switch (qualType) {
            case Unqualified:
               typeName = capitalize(obj.getClassName());
               break;
               
            case Qualified:
               String targetNamespace = obj.getNamespace();
               
               typeName += (targetNamespace.length() > 0 ? targetNamespace + "." : "");
               //
               // only add containers when the object is a nested type
               //
               typeName += (obj.getContainer() != null ?
                            join(obj.getContainerNameList(), nestedClassResolver) +
                                 nestedClassResolver : "");
               typeName = csharpNamespaced(typeName + obj.getClassName());
               break;
               
         }
      }

      // is the classname obscured by a property name in a base class?
      // if so, append an underscore
      if (classNameConflictsWithSomeInheritedContainerMember(obj)) {
         typeName = typeName + "_";
      }

      if (arrayNameFlag == ArrayTypenameFlag.True) {
         typeName = typeName + ARRAY_TYPENAME_SUFFIX;
      }
      return typeName;
   }

   /**
    * Returns the name of the C# system type for a VMODL declaration, or null
    * if it has none.
    */
   public static String systemTypeName(VmodlDecl d, boolean optionalFlag) {
      if (d.isEnum()) {
         return null;
      }

      String typeName;
      boolean isValueType = false;

      switch (d.getTypeId()) {
      case BOOLEAN:
         typeName = "bool";
         isValueType = true;
         break;
      case BYTE:
         typeName = "sbyte";
         isValueType = true;
         break;
      case SHORT:
         typeName = "short";
         isValueType = true;
         break;
      case INT:
         typeName = "int";
         isValueType = true;
         break;
      case LONG:
         typeName = "long";
         isValueType = true;
         break;
      case FLOAT:
         typeName = "float";
         isValueType = true;
         break;
      case DOUBLE:
         typeName = "double";
         isValueType = true;
         break;
         case STRING:
         typeName =  "string";
         break;
      case METHODNAME:
         typeName = "MethodName";
         break;
      case PROPPATH:
         typeName = "PropertyPath";
         break;
      case TYPENAME:
         typeName = "Type";
         break;
      case ANY:
         typeName = "object";
         break;
      case MANAGED:
         if (d.getObject() != null) {
            return null;
         } else {
            return MANAGED_OBJECT_ROOT_TYPENAME;
         }
      case DATETIME:
         typeName = "DateTime";
         isValueType = true;
         break;
      case URI:
         typeName = "Uri";
         break;
      case BINARY:
         typeName = CS_BINARY_TYPENAME;
         break;
      case VOID:
         typeName = "void";
         break;
      default:
         return null;
      }

      if (isValueType && d.isOptional() && !d.isArray()) {
         if (optionalFlag){
            typeName = typeName + "?";
         }
      }

      return typeName;
   }
   
   private String csharpTypeName(VmodlDecl d, ArrayTypenameFlag arrayNameFlag) {
      String typeName = null;
      if (d.isArray() && (arrayNameFlag == ArrayTypenameFlag.True)) {
         typeName = capitalize(csharpTypeName(d, ArrayTypenameFlag.False));
         typeName = typeName + ARRAY_TYPENAME_SUFFIX;
         return typeName;
      }

      typeName = systemTypeName(d, true);
      if (typeName == null) {
         typeName = csharpTypeName(d.getObject());
         if (d.isEnum() && d.isOptional() && !d.isArray()) {
            typeName = typeName + "?";
         }
      }

      return typeName;
   }

   private String csharpTypeName(VmodlObject obj) {
      String typeName = csharpTypeName(obj, NameQualification.Qualified, ArrayTypenameFlag.False);
      VmodlObject enclosingClass = (mClassesBeingEmitted.size() > 0) ?
                                   mClassesBeingEmitted.getLast() : null;

      return qualifyOnlyAsNecessary(typeName, obj, mCurrentNamespace, enclosingClass);
   }

   public static String csharpTypeName(VmodlObject obj,
                                       NameQualification qualType,
                                       ArrayTypenameFlag arrayNameFlag) {
      return csharpTypeName(obj, qualType, arrayNameFlag, ReflectedTypenameFlag.False);
   }

   public static String csharpTypeName(VmodlObject obj, NameQualification qualType) {
      return csharpTypeName(obj, qualType, ArrayTypenameFlag.False, ReflectedTypenameFlag.False);
   }

   static String arrayTypeName(String typeName) {
      typeName = capitalize(typeName);
      typeName = typeName + ARRAY_TYPENAME_SUFFIX;
      return typeName;
   }

   /**
    * Obtains the C# type name from a passed in VmodlDecl.
    */
   public static String getCsharpTypeName(VmodlDecl d,
                                          ArrayTypenameFlag arrayNameFlag,
                                          ReflectedTypenameFlag reflectedNameFlag) {
      VmodlObject obj = d.getObject();
      String typeName = null;

      if (!d.isArray()) {
         arrayNameFlag = ArrayTypenameFlag.False;
      }
      if (obj != null) {
         typeName = csharpTypeName(obj, NameQualification.Qualified, arrayNameFlag, reflectedNameFlag);
      } else {
         typeName = systemTypeName(d, !d.isArray());
         if (arrayNameFlag == ArrayTypenameFlag.True) {
            typeName = ROOT_NAMESPACE + "." + capitalize(typeName) +
                       ARRAY_TYPENAME_SUFFIX;
         }
      }
      return typeName;
   }

   private String csharpTypeName(VmodlDecl d) {
      return csharpTypeName(d, ArrayTypenameFlag.True);
   }

   //
   // Sub Emitters
   //
   abstract static class CsSubEmitter extends VmodlEmitter {
      private final CsStubEmitter _csEmitter;
      final protected String _suffix;

      protected String _mapClassName;

      CsSubEmitter(CsStubEmitter csEmitter, String suffix) {
         _csEmitter = csEmitter;
         _suffix = suffix;
      }

      public void setMapClassName(String name) {
         _mapClassName = name;
      }

      protected String getFileName() {
         return _csEmitter.GetSupportFileName(_suffix);
      }
      
      protected String getTypeName(VmodlObject obj) {
         return _csEmitter.mTypesEmitted.get(obj);
      }
      
      protected String getNamemapDirPath() {
         return _csEmitter._namemapDirPath;
      }

      protected List<String> getSortedEnumValues(Enum obj)
      {
         return _csEmitter.getSortedEnumValues(obj);
      }
   }

   static class CsSoapMapEmitter extends CsSubEmitter {
      private static final String MAP_NAMESPACE_NAME = "VISoap.Support";

      CsSoapMapEmitter(CsStubEmitter csEmitter, String suffix) {
         super(csEmitter, suffix);
      }

      @Override
      public void emitObjects(List<VmodlObject> allObjects) {
         beginFile(getFileName());
         emitFileHeader();
         beginSoapToCsMap();

         String className = "SoapNameMap" + _mapClassName;
         emitLine("public class " + className + " : ISoapMappingInitializer {");
         indent();

         emitLine();
         emitLine("public static ISoapMappingInitializer Instance = new ", className, "();");
         emitLine();
         emitLine("public Assembly VmodlAssembly { get { return GetType().Assembly; } }");
         emitLine();
         emitLine("public void FillNameMap(ISoapNameMap map) {");
         indent();
            for (VmodlObject obj : allObjects) {
               emitObject(obj);
            }
         unindent();
         emitLine("} // ApplyNameMap");
         emitLine();
         emitLine("public void FillMethodMap(ISoapMethodMap map) {");
         indent();
            for (VmodlObject obj : allObjects) {
               emitMethods(obj);
            }
         unindent();
         emitLine("} // ApplyNameMap");
         unindent();
         emitLine("} // ", className);
         emitLine();
         endSoapToCsMap();
         emitFileFooter();
         endFile();
      }

      private void emitFileHeader() {
         emitLine();
         emitLine("/******* WARNING - AUTO GENERATED CODE - DO NOT EDIT ********/");
         emitLine();
         emitLine("using System;");
         emitLine("using VirtualInfrastructure.Utils;");
         emitLine("using VirtualInfrastructure.Soap.Interfaces;");
         emitLine("using VI = ", ROOT_NAMESPACE, ";");
         emitLine("using System.Reflection;");
         emitLine();
         emitLine("namespace " + MAP_NAMESPACE_NAME + " {");
      }

      private void beginSoapToCsMap() {
      }

      private void endSoapToCsMap() {
      }

      private void emitFileFooter() {
         emitLine("} // " + MAP_NAMESPACE_NAME);
      }

      private void emitObject(VmodlObject obj) {
         if (obj == null) {
            return;
         }

         String csName =
            csharpTypeName(obj, NameQualification.Qualified,
            ArrayTypenameFlag.False, ReflectedTypenameFlag.False);
         String soapType = obj.getWsdlName();

         if ((obj instanceof DataObject) ||
             (obj instanceof Enum) ||
             (obj instanceof ManagedObject)) {
            emitLine("map.AddTypeMap(typeof(", csName, "), \"", soapType, "\");");
         }
      }

      private void emitMethods(VmodlObject obj) {
         if (obj instanceof ManagedObject) {
            ManagedObject managedObject = (ManagedObject)obj;

            // real methods
            for (Method method : managedObject.getMethodList()) {
               emitManagedMethod(method, managedObject);
            }
         }
      }

      private void emitManagedMethod(Method method, VmodlObject obj) {
         String vmodlMethodName = method.getName();
         String csMethodName = csharpMethodIdentifier(vmodlMethodName);
         String csOwnerTypeName = getTypeName(obj);
         String wsdlName = method.getWsdlName();

         emitLine("map.AddMethod(", qq(csOwnerTypeName + "." + csMethodName),
                  ", ", qq(wsdlName), ");");
      }
   }

   static class CsNameMapEmitter extends CsSubEmitter {
      private static final String MAP_NAMESPACE_NAME = "VmomiSupport.NamemapSetters";
      private static final String MAP_INITIALIZER_NAME = "PopulateCsToVmodlMaps";

      CsNameMapEmitter(CsStubEmitter csEmitter, String suffix) {
         super(csEmitter, suffix);
      }

      @Override
      public void emitObjects(List<VmodlObject> allObjects) {
         beginFile(getFileName());
         emitFileHeader();
         beginCsToVmodlMap();
         for (VmodlObject obj : allObjects) {
            emitObject(obj);
         }

         endCsToVmodlMap();
         emitFileFooter();
         endFile();
      }

      private void emitObject(VmodlObject obj) {
         String csName = getTypeName(obj);
         emitLine("types[", qq(csName), "] = ",
            qq(obj.getQualifiedVmodlType()), ";");

         if (obj instanceof ManagedObject) {
            emitManagedObject((ManagedObject) obj);
         } else if (obj instanceof DataObject) {
            // do nothing...
         } else if (obj instanceof Enum) {
            emitEnum((Enum) obj);
         } else {
            throw new RuntimeException("Unexpected object type");
         }
      }

      private void emitFileHeader() {
         emitLine();
         emitLine("/******* WARNING - AUTO GENERATED CODE - DO NOT EDIT ********/");
         emitLine();
         emitLine("using ", ROOT_NAMESPACE, ".Utils;");
         emitLine();
         emitLine("namespace " + MAP_NAMESPACE_NAME + " {");
         emitLine("public class ", _mapClassName);
         emitLine("{");
         indent();
      }

      private void beginCsToVmodlMap() {
         emitLine("public static void ", MAP_INITIALIZER_NAME, "(String2String types, String2String methods, String2StringArray enums) {");
         indent();
      }

      private void endCsToVmodlMap() {
         unindent();
         emitLine("} // ", MAP_INITIALIZER_NAME);
      }

      private void emitFileFooter() {
         unindent();
         emitLine("} // ", _mapClassName);

         emitLine();
         unindent();
         emitLine("} // " + MAP_NAMESPACE_NAME);
      }

      private void emitManagedObject(ManagedObject obj) {
         for (Property property : obj.getPropertyList()) {
            emitManagedPropertyAccessors((ManagedProperty) property, obj);
         }

         // real methods
         for (Method method : obj.getMethodList()) {
            emitMethod(method, obj);
         }
      }

      private void emitManagedPropertyAccessors(ManagedProperty prop, VmodlObject obj) {
         String vmodlOwnerTypeName = obj.getQualifiedVmodlType();
         String csOwnerTypeName = getTypeName(obj);
         boolean isReadonly = prop.isReadonly();
         String vmodlMethodName;
         String csMethodName;

         // Getter method name
         vmodlMethodName = prop.getAccessor().getName();
         csMethodName = csharpMethodIdentifier(vmodlMethodName);
         if (!csMethodName.equals(vmodlMethodName)) {
            emitLine("methods[", qq(csOwnerTypeName + "." + csMethodName), "] = ",
                     qq(vmodlOwnerTypeName + "." + vmodlMethodName), ";");
         }

         // Setter method name (read - write properties)
         if (!isReadonly) {
            vmodlMethodName = prop.getMutator().getName();
            csMethodName = csharpMethodIdentifier(vmodlMethodName);

            if (!csMethodName.equals(vmodlMethodName)) {
               emitLine("methods[", qq(csOwnerTypeName + "." + csMethodName), "] = ",
                        qq(vmodlOwnerTypeName + "." + vmodlMethodName), ";");
            }
         }
      }

      private void emitMethod(Method method, VmodlObject obj) {
         String vmodlMethodName = method.getName();
         String csOwnerTypeName = getTypeName(obj);
         String csMethodName = csharpMethodIdentifier(vmodlMethodName);
         String vmodlOwnerTypeName = obj.getQualifiedVmodlType();

         // Map only names that differ from the vmodl name beyond capitalization
         if (!Utils.uncapitalize(csMethodName).equals(vmodlMethodName)) {
            emitLine("methods[", qq(csOwnerTypeName + "." + csMethodName), "] = ",
                     qq(vmodlOwnerTypeName + "." + vmodlMethodName), ";");
         }
      }

      private void emitEnum(Enum obj) {
         String csReflectedName = getTypeName(obj);
         List<String> values = getSortedEnumValues(obj);

         emitLine("enums[", qq(csReflectedName), "] = new string[] { ",
                  qq(join(values, qq(", "))), " };");
      }
   }

   static class CsReflectorEmitter extends CsSubEmitter {
      private static final String MAP_NAMESPACE_NAME = "VmomiSupport.Reflection";

      CsReflectorEmitter(CsStubEmitter csEmitter, String suffix) {
         super(csEmitter, suffix);
      }

      @Override
      public void emitObjects(List<VmodlObject> allObjects) {
         beginFile(getFileName());
         emitFileHeader();

         emitLine("public class ReflectorMap", _mapClassName, " : IReflectorDefinition {");
         indent();
         emitLine("private ReflectorMap", _mapClassName, "() {}");
         emitLine();
         emitLine("public static readonly IReflectorDefinition Instance =", " new ReflectorMap",
                  _mapClassName, "();");
         emitLine();
         emitLine("public void Define(IReflector r) {");
         indent();
         for (int objId = 1; objId <= allObjects.size(); objId++) {
            String typeId = Integer.toString(objId);
            emitLine("Define", typeId, "(r);");
         }
         unindent();
         emitLine("}");

         int objId = 0;
         for (VmodlObject obj : allObjects) {
            objId++;
            String typeId = Integer.toString(objId);
            String objTypeName = csharpTypeName(obj, NameQualification.Qualified, ArrayTypenameFlag.False);
            emitLine("#region Define " + objTypeName);
            emitLine();
            emitLine("private static void Define", typeId, "(IReflector r) {");
            indent();

            reflectorEmitObject(obj, objTypeName, typeId);
            reflectorEmitObjectConstructor(obj, objTypeName, typeId);
            reflectorEmitArrayConstructor(obj, typeId);
            unindent();
            emitLine("}");
            emitLine();

            reflectorEmitObjectAccessors(obj, objTypeName, typeId);
            reflectorEmitObjectConstructorMethod(obj, objTypeName, typeId);
            reflectorEmitArrayConstructorMethod(obj, typeId);
            emitLine();
            emitLine("#endregion // Define " + objTypeName);
         }

         unindent();
         emitLine("}");

         emitFileFooter();
         endFile();
      }

      private void emitFileHeader() {
         emitLine();
         emitLine("/******* WARNING - AUTO GENERATED CODE - DO NOT EDIT ********/");
         emitLine();
         emitLine("using System;");
         emitLine("using System.Collections;");
         emitLine("using System.Collections.Generic;");
         emitLine("using ", ROOT_NAMESPACE, ";");
         emitLine("using System.Xml.Serialization;");
         emitLine("using ", ROOT_NAMESPACE, ".Utils;");
         emitLine();
         emitLine("namespace " + MAP_NAMESPACE_NAME + " {");
      }

      private void emitFileFooter() {
         unindent();
         emitLine("} // ", MAP_NAMESPACE_NAME);
      }

      private void reflectorEmitObject(VmodlObject obj, String objTypeName, String typeId) {
         if (obj instanceof DataObject) {
            reflectorEmitDataProperties((DataObject) obj, objTypeName, typeId);
         }
      }

      private void reflectorEmitObjectAccessors(VmodlObject obj, String objectTypeName, String typeId) {
         if (obj instanceof DataObject) {
            reflectorEmitDataPropertiesAccessors((DataObject) obj, objectTypeName, typeId);
         }
      }

      private void reflectorEmitArrayConstructor(VmodlObject obj, String typeId) {
         if ((obj instanceof DataObject) ||
             (obj instanceof ManagedObject) ||
             (obj instanceof Enum)) {
            String objTypeName = csharpTypeName(obj, NameQualification.Qualified, ArrayTypenameFlag.True);
            emitLine("r.AddArrayConstructor(");
            emitLine("  typeof(", objTypeName, "), ");
            emitLine("  CreateArrayOf", typeId);
            emitLine(");");
         }
      }

      private void reflectorEmitArrayConstructorMethod(VmodlObject obj, String typeId) {
         if ((obj instanceof DataObject) ||
             (obj instanceof ManagedObject) ||
             (obj instanceof Enum)) {
            String objTypeName = csharpTypeName(obj, NameQualification.Qualified, ArrayTypenameFlag.True);
            emitLine("private static object CreateArrayOf", typeId, "(int capacity)");
            emitLine("{ return new ", objTypeName, "(capacity); }");
         }
      }

      private void reflectorEmitDataProperties(DataObject obj, String objTypeName, String typeId) {
         if (!obj.hasProperties()) {
            return;
         }

         emitLine("ReflectorFieldInfo field = null;");
         emitLine("List<ReflectorFieldInfo> fields = null;");
         emitLine("Type type = typeof(", objTypeName, ");");
         emitLine("fields = new List<ReflectorFieldInfo>(",
                  Integer.toString(obj.getPropertiesCount()), ");");
         for (Property prop : obj.getPropertyList()) {
            String wsdlName = prop.getName();
            String name = propertyIdentifier(obj, prop);
            String methodName = typeId + "__" + name;

            emitLine("field = new ReflectorFieldInfo(", qq(wsdlName), ", Get", methodName, ", Set",
                     methodName, ");");
            emitLine("fields.Add(field);");
         }
         emitLine("r.AddFields(type, fields);");
      }

      private void reflectorEmitDataPropertiesAccessors(DataObject obj, String objTypeName,
                                                        String typeId) {
         if (!obj.hasProperties()) {
            return;
         }

         for (Property prop : obj.getPropertyList()) {
            VmodlDecl propDecl = prop.getDecl();
            String name = propertyIdentifier(obj, prop);
            String typeName = getCsharpTypeName(propDecl, ArrayTypenameFlag.True,
                                                ReflectedTypenameFlag.False);
            String methodName = typeId + "__" + name;
            if (propDecl.isEnum() && propDecl.isOptional() && !propDecl.isArray()) {
               // The property is declared nullable, as csharpTypeName() names it
               typeName = typeName + "?";
            }

            emitLine("private static object Get", methodName, "(object src)");
            emitLine("{ return ((", objTypeName, ")src).", name, "; }");
            emitLine("private static void Set", methodName, "(object dst, object fieldValue)");
            emitLine("{ ((", objTypeName, ")dst).", name, " = (", typeName, ")fieldValue; }");
         }
      }

      private void reflectorEmitObjectConstructor(VmodlObject obj, String objTypeName, String typeId) {
         if ((obj instanceof DataObject) || (obj instanceof ManagedObject)) {
            emitLine("r.AddConstructor(");
            emitLine("  typeof(", objTypeName, "), ");
            emitLine("  Create", typeId);
            emitLine(");");
         }
      }

      private void reflectorEmitObjectConstructorMethod(VmodlObject obj, String objTypeName, String typeId) {
         if ((obj instanceof DataObject) || (obj instanceof ManagedObject)) {
            emitLine("private static object Create", typeId, "()");
            emitLine(" { return new ", objTypeName, "(); }");
         }
      }
   }
   
   static class CsVersionEmitter extends CsSubEmitter {
      private static final String MAP_NAMESPACE_NAME = "VISoap.Support";

      CsVersionEmitter(CsStubEmitter csEmitter, String fileName) throws IOException {
         super(csEmitter, fileName);
      }

      @Override
      public void emitObjects(List<VmodlObject> allObjects) {
         String fileName = getNamemapDirPath();
         fileName += _suffix + ".cs";
         beginFile(fileName);
         emitLine();
         emitLine("/******* WARNING - AUTO GENERATED CODE - DO NOT EDIT ********/");
         emitLine();
         emitLine("using System;");
         emitLine();
         emitLine("namespace ", MAP_NAMESPACE_NAME, " {");
         indent();
         {
            String className = _suffix;
            Version targetVersion = Versions.getTargetVersion();
            String serviceId = targetVersion.getWireNs();
            String versionId = targetVersion.getWireId();
            
            emitLine("public class ", className, " {");
            indent();

            emitLine("public const string SoapServiceId = \"", serviceId, "\";");
            emitLine("public const string SoapVersionId = \"", versionId, "\";");
            unindent();
            emitLine("} // ", className);
         }
         unindent();
         emitLine("} // ", MAP_NAMESPACE_NAME);
         endFile();
      }
   }
   
   ///
   /// Client configuration: enum values to be inserted after given
   /// values of an enum, read from and written to XML.
   ///
   public static class ClientConfig {
      private Map<String, EnumInsert> _enumInsert = new HashMap<String, EnumInsert>();

      private Element serialize(Document doc) {
         Element config = doc.createElement("ClientConfig");

         for (Map.Entry<String, EnumInsert> insert : _enumInsert.entrySet()) {
            Element enumItem = doc.createElement("EnumInsert");

            enumItem.setAttribute("enumName", insert.getKey());
            config.appendChild(enumItem);
            insert.getValue().serialize(doc, enumItem);
         }

         return config;
      }

      static ClientConfig fromNode(Node root) {
         ClientConfig config = new ClientConfig();
         NodeList nodes = root.getChildNodes();

         for (int i = 0; i < nodes.getLength(); i ++) {
            Node node = nodes.item(i);
            String nodeName = node.getNodeName();

            if ("EnumInsert".equals(nodeName)) {
               Element elm = (Element)node;
               String enumName = elm.getAttribute("enumName");
               EnumInsert enumInsert = EnumInsert.fromNode(elm);
               config._enumInsert.put(enumName, enumInsert);
            }
         }

         return config;
      }

      public void toXmlFile(String xmlFile) {
         try {
            DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = fact.newDocumentBuilder();

            Document doc = builder.newDocument();
            doc.appendChild(serialize(doc));

            Source source = new DOMSource(doc);
            FileWriter stringWriter = new FileWriter(xmlFile);
            Result result = new StreamResult(stringWriter);
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT,"yes");
            transformer.transform(source, result);
            stringWriter.close();
         } catch (IOException e) {
            throw new RuntimeException(e);
         } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
         } catch (TransformerConfigurationException e) {
            throw new RuntimeException(e);
         } catch (TransformerException e) {
            throw new RuntimeException(e);
         }
      }

      public static ClientConfig fromFile(String xmlFile) {
         try {
            DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities.
            fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            fact.setXIncludeAware(false);
            fact.setExpandEntityReferences(false);
            DocumentBuilder builder = fact.newDocumentBuilder();

            Document doc = builder.parse(xmlFile);
            Element root = doc.getDocumentElement();

            return fromNode(root);
         } catch (ParserConfigurationException e) {
            e.printStackTrace();
         } catch (SAXException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }

         throw new RuntimeException("Can't read the client config " + xmlFile);
      }

      public static class EnumInsert {
         private Map<String, String> _insertValueAfter = new HashMap<String, String>();
         // The inserted values, kept for quick lookup.
         private Set<String> _values = new HashSet<String>();

         public void add(String insertAfter, String value) {
            _insertValueAfter.put(insertAfter, value);
            _values.add(value);
         }

         public String get(String insertAfter) {
            return _insertValueAfter.get(insertAfter);
         }

         public Boolean hasValue(String value) {
            return _values.contains(value);
         }

         void serialize(Document doc, Element node) {
            for (Map.Entry<String, String> insert : _insertValueAfter.entrySet()) {
               Element enumValue = doc.createElement("EnumValue");

               enumValue.setAttribute("insertAfter", insert.getKey());
               enumValue.setAttribute("value", insert.getValue());
               node.appendChild(enumValue);
            }
         }

         static EnumInsert fromNode(Node node) {
            EnumInsert insert = new EnumInsert();
            NodeList nodes = node.getChildNodes();

            for (int i = 0; i < nodes.getLength(); i ++) {
               Node childNode = nodes.item(i);

               if ("EnumValue".equals(childNode.getNodeName())) {
                  Element elm = (Element)childNode;
                  String insertAfter = elm.getAttribute("insertAfter");
                  String value = elm.getAttribute("value");

                  insert.add(insertAfter, value);
               }
            }

            return insert;
         }
      }

      public void addEnumValue(String enumName, String insertAfter, String value) {
         EnumInsert enumInsert = _enumInsert.get(enumName);

         if (enumInsert == null) {
            enumInsert = new EnumInsert();
            _enumInsert.put(enumName, enumInsert);
         }

         enumInsert.add(insertAfter, value);
      }

      public EnumInsert getEnumInsert(String enumName) {
         EnumInsert ret = _enumInsert.get(enumName);

         return ret;
      }
   }
}

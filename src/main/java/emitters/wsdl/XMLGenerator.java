/*
 * Writes one XML file describing the model as seen from the target version, plus an optional text
 * report. The public emitObjects opens the file and walks the objects recursively; each type,
 * property, method, parameter, return value and fault is written through emitTyped, emitElement or
 * emitDoc, which all end in docElement. docElement also appends a line to _reportLines for each
 * declaration without javadoc. emitMethod adds lines for unmatched @param and @throws tags. The
 * report is therefore only complete after the XML pass, which is why it is written last.
 */
package emitters.wsdl;

import emitters.Services;
import emitters.Versions;
import emitters.backend.Platform;
import emitters.model.DataObject;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.Parameter;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import valromex.JavadocProcessor;
import valromex.MethodComment;
import valromex.PropertyComment;
import valromex.StandardProcessor;
import valromex.TypeComment;

/*
 * Writes the XML description of the model: every enum, data object and managed
 * object of the target version with its members, their types and their javadoc.
 * Options:
 *   -Axml=<folder>                   output folder; each pass writes <target version>.xml,
 *                                    so that the dev XML and the LTS XML lie side by side
 *   -Axml.show.internal.decls=true   keeps the internal declarations
 *   -Axml.doc.templates=true         gives each undocumented declaration an empty <doc/> to fill in
 *   -Axml.report=true                also writes <target version>-report.txt: the undocumented
 *                                    declarations and the @param/@throws tags that name nothing
 */
public class XMLGenerator extends BaseXMLGenerator {

   /**
    * XML Options Keys
    */
   private static final String xmlFolder = "";
   private static final String xmlReport = "report";
   private static final String xmlDocTemplates = "doc.templates";
   private static final String xmlShowInternalDecls = "show.internal.decls";

   /**
    * Both flags stay false unless their option is present; Boolean.parseBoolean gives true only
    * for "true" in any letter case.
    */
   private boolean _report;
   private boolean _docTemplates;
   private final JavadocProcessor _javadoc = new StandardProcessor();
   /**
    * Filled during every pass whether or not the report is requested; read only when _report is
    * set.
    */
   private final List<String> _reportLines = new ArrayList<String>();

   public XMLGenerator(Map<String, String> options, boolean ltsOnly) {
      // Options whose keys match none of these constants are ignored, so this loop accepts other
      // generators' options as well.
      for (Map.Entry<String, String> pair : options.entrySet()) {
         String key = pair.getKey();
         String value = pair.getValue();
         if (key.equals(xmlFolder)) {
            _outputDirPath = value;
         } else if (key.equals(xmlReport)) {
            _report = Boolean.parseBoolean(value);
         } else if (key.equals(xmlDocTemplates)) {
            _docTemplates = Boolean.parseBoolean(value);
         } else if (key.equals(xmlShowInternalDecls)) {
            // The option says what to show while the base class stores what to hide, hence the
            // negation.
            setHideInternalDecls(!Boolean.parseBoolean(value));
         }
      }
      // Only the output folder is required; it is checked after the loop so that option order does
      // not matter.
      if (_outputDirPath == null) {
         Platform.printError("Required option xml is missing");
         throw new MissingRequiredOptionException("xml");
      }
   }

   /**
    * @return true if the XML folder is given: the dev XML is written beside the LTS XML
    */
   public static boolean isDevRequested(Map<String, String> options) {
      return options.containsKey(xmlFolder);
   }

   @Override
   void fillPrimitiveTypeMap() {
      // Maps each primitive type id to its lower-cased enum name, for example BOOLEAN to
      // "boolean". EnumSet.range includes both ends in declaration order.
      Map<VmodlDecl.TypeId, String> typeMap = new EnumMap<VmodlDecl.TypeId, String>(VmodlDecl.TypeId.class);
      for (VmodlDecl.TypeId typeId : EnumSet.range(VmodlDecl.TypeId.BOOLEAN, VmodlDecl.TypeId.METHODNAME)) {
         typeMap.put(typeId, typeId.toString().toLowerCase());
      }
      // ENUM is dropped from the name map; ANY is added with its own name.
      typeMap.remove(VmodlDecl.TypeId.ENUM);
      typeMap.put(VmodlDecl.TypeId.ANY, "any");
      _vmodlDeclTypeMap = typeMap;
   }

   @Override
   String schemaId(VmodlObject obj) {
      // Every object, whatever it is, gets the target version's effective namespace id as its
      // schema id.
      return schemaArrayPrefix();
   }

   @Override
   String schemaArrayPrefix() {
      return Services.effectiveNamespaceId(Versions.getTargetVersion());
   }

   @Override
   String schemaDefaultNS() {
      return "";
   }

   @Override
   public void emitObjects(List<VmodlObject> vmodlObjs) {
      Version target = Versions.getTargetVersion();
      // Resets indentation so the file starts at the left margin, whatever state the generator was
      // left in.
      _indentationLevel = 0;
      PrintWriter out = Platform.createTextFile(new File(_outputDirPath, target.getSimpleName() + ".xml"));
      emitIndentedLine(out, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
      emitIndentedLine(out, "<vmodl version=\"%s\" namespace=\"%s\">", target.getVmodlName(), schemaArrayPrefix());
      indent();
      emitObjects(out, vmodlObjs);
      unindent();
      emitIndentedLine(out, "</vmodl>");
      out.close();

      // _reportLines is complete only here, after the whole tree has been written.
      if (_report) {
         PrintWriter report = Platform.createTextFile(new File(_outputDirPath, target.getSimpleName() + "-report.txt"));
         for (String line : _reportLines) {
            report.println(line);
         }
         report.close();
      }
   }

   private void emitObjects(PrintWriter out, Iterable<VmodlObject> objs) {
      for (VmodlObject obj : objs) {
         if (!shouldGenerateFor(obj)) {
            continue;
         }
         // The Enum kind is checked first; any other object is a managedObject if it is a
         // ManagedObject instance, otherwise a dataObject.
         String tag = obj.getKind() == VmodlObject.Kind.Enum ? "enum"
               : obj instanceof ManagedObject ? "managedObject" : "dataObject";
         VmodlObject base = obj.getBaseObject();
         emitIndentedLine(out, "<%s name=\"%s\" wsdlName=\"%s\"%s version=\"%s\">", tag, obj.getQualifiedVmodlType(),
               obj.getWsdlName(), base == null ? "" : " base=\"" + schemaTypeReferenceDo(base) + "\"",
               obj.getVersion().getVmodlName());
         // Everything up to the matching unindent, nested types included, appears inside this
         // element one level deeper.
         indent();
         TypeComment comment = new TypeComment();
         _javadoc.processTypeComment(obj.getComment(), comment);
         emitDoc(out, obj.getQualifiedVmodlType(), comment.getHtml());
         if (tag.equals("enum")) {
            emitEnumValues(out, (emitters.model.Enum) obj);
         }
         for (Property prop : obj.getPropertyList()) {
            if (shouldGenerateFor(obj, prop)) {
               emitProperty(out, obj, prop);
            }
         }
         if (obj instanceof ManagedObject) {
            for (Method method : ((ManagedObject) obj).getMethodList()) {
               if (shouldGenerateFor(obj, method)) {
                  emitMethod(out, method);
               }
            }
         }
         // The recursion places nested types inside the element of their enclosing type, after its
         // members.
         emitObjects(out, obj.getNestedList());
         unindent();
         emitIndentedLine(out, "</%s>", tag);
      }
   }

   private void emitEnumValues(PrintWriter out, emitters.model.Enum en) {
      List<String> values = en.getValueList();
      List<Version> versions = en.getValueVersionList();
      // Values and their versions are parallel lists, matched by index. A value is written when
      // its version is null or isTargetNewerThan reports true for it.
      for (int i = 0; i < values.size(); ++i) {
         if (versions.get(i) == null || Versions.isTargetNewerThan(versions.get(i))) {
            emitIndentedLine(out, "<value name=\"%s\" />", values.get(i));
         }
      }
   }

   private void emitProperty(PrintWriter out, VmodlObject obj, Property prop) {
      PropertyComment comment = new PropertyComment();
      _javadoc.processPropertyComment(prop.getComment(), comment);
      // Produces, for example, ` version="v2" privilege="P" readonly="true"`. Each part starts
      // with its own space, so omitted parts leave no gaps.
      String attributes = String.format(" version=\"%s\"%s%s", prop.getVersion().getVmodlName(),
            privilegeAttribute(prop.getPrivilegeId()), prop.isReadonly() ? " readonly=\"true\"" : "");
      emitTyped(out, "property", prop.getName(), prop.getDecl(), attributes,
            obj.getQualifiedVmodlType() + "." + prop.getName(), comment.getHtml());
   }

   private void emitMethod(PrintWriter out, Method method) {
      MethodComment comment = new MethodComment();
      _javadoc.processMethodComment(method.getComment(), comment);
      emitIndentedLine(out, "<method name=\"%s\" wsdlName=\"%s\" version=\"%s\"%s%s>", method.getName(),
            method.getWsdlName(), method.getVersion().getVmodlName(), privilegeAttribute(method.getPrivilegeId()),
            method.isTask() ? " task=\"true\"" : "");
      indent();
      emitDoc(out, method.getQualifiedName(), comment.getHtml());
      for (Parameter param : method.getParameterList()) {
         if (shouldGenerateFor(param)) {
            emitTyped(out, "parameter", param.getName(), param.getDecl(), privilegeAttribute(param.getPrivilegeId()),
                  method.getQualifiedName() + "(" + param.getName() + ")", comment.getParameterDoc(param.getName()));
         }
      }
      // A void method gets no returns element. For other methods the name is passed as null, so
      // the element carries no name attribute.
      if (method.getReturnDecl().getTypeId() != VmodlDecl.TypeId.VOID) {
         emitTyped(out, "returns", null, method.getReturnDecl(), "", method.getQualifiedName() + " return value",
               comment.getReturnHtml());
      }
      for (DataObject fault : method.getFaultList()) {
         emitElement(out, "fault", " type=\"" + schemaTypeReferenceDo(fault) + "\"",
               method.getQualifiedName() + " throws " + fault.getQualifiedVmodlType(),
               comment.getExceptionDoc(fault.getQualifiedVmodlType()));
      }
      // Tags that the javadoc processor could not match to a parameter or fault go into the
      // report.
      for (JavadocProcessor.Pair<String, String> unused : comment.getUnusedParameters()) {
         _reportLines.add(method.getQualifiedName() + ": @param " + unused.first + " names no parameter");
      }
      for (JavadocProcessor.Pair<String, String> unused : comment.getUnusedExceptions()) {
         _reportLines.add(method.getQualifiedName() + ": @throws " + unused.first + " names no fault");
      }
      unindent();
      emitIndentedLine(out, "</method>");
   }

   // Emits a property, parameter or return value with its type and doc.
   private void emitTyped(PrintWriter out, String tag, String name, VmodlDecl decl, String attributes,
                          String location, String doc) {
      // Builds, for example, ` name="tags" type="…" optional="true" array="true"` followed by the
      // caller's attributes. Every doc-carrying element except fault passes through here.
      emitElement(out, tag, String.format("%s type=\"%s\"%s%s%s", name == null ? "" : " name=\"" + name + "\"",
            schemaTypeReference(decl.getObject(), decl), decl.isOptional() ? " optional=\"true\"" : "",
            decl.isArray() ? " array=\"true\"" : "", attributes), location, doc);
   }

   // Emits an element with the javadoc of the declaration that it stands for.
   private void emitElement(PrintWriter out, String tag, String attributes, String location, String doc) {
      String docElement = docElement(location, doc);
      // When there is no doc, the element closes itself. Otherwise `%1$s` reuses the tag for the
      // closing tag, as in `<fault type="…"><doc>…</doc></fault>`.
      emitIndentedLine(out, docElement.isEmpty() ? "<%s%s />" : "<%s%s>%s</%1$s>", tag, attributes, docElement);
   }

   private static String privilegeAttribute(String privId) {
      return privId == null ? "" : " privilege=\"" + privId + "\"";
   }

   // Emits the javadoc of a type or method.
   private void emitDoc(PrintWriter out, String location, String doc) {
      String docElement = docElement(location, doc);
      // Types and methods get a separate doc line only when there is something to write.
      if (!docElement.isEmpty()) {
         emitIndentedLine(out, "%s", docElement);
      }
   }

   // Returns the <doc> element of a declaration's javadoc text; an empty one is a template to fill in.
   private String docElement(String location, String doc) {
      if (doc != null && !doc.isEmpty()) {
         // The ampersand is replaced first; replacing it later would turn the `&lt;` and `&gt;`
         // just written into `&amp;lt;` and `&amp;gt;`.
         return "<doc>" + doc.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</doc>";
      }
      // This is recorded even when templates are off, so the report lists each undocumented
      // declaration.
      _reportLines.add(location + ": undocumented");
      return _docTemplates ? "<doc />" : "";
   }
}

/*
 * Generates the C++ interface headers of a binding from a model of data objects, enums and managed
 * objects. For each non-builtin object, emitObjects writes two files. One is a decl header with
 * the class declarations, nested types ordered by dependency, and the TypeInfo externs. The other
 * is an outer header that includes the decl header and the headers of its dependencies, then
 * defines the inline members that can only follow the class. Aggregate headers, an export-macro
 * header and a versions header are written after all objects. The export prefixes chosen in the
 * constructor and the audit type are shared state read by every emit method, and every file is
 * opened with beginHeader and closed with endFile.
 */
package emitters.bindings.cpp;

import emitters.NsVersionAliases;
import emitters.Versions;
import emitters.bindings.APIAudit;
import emitters.core.SyntaxException;
import emitters.model.DataObject;
import emitters.model.DataProperty;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Emitter for interface of cpp-mo-binding.
 */
public class CppInterfaceEmitter extends CppEmitter {

   /**
    * Fixes the export prefixes once, so every later declaration uses the same macro scheme, and
    * records the headers the decl files depend on.
    */
   public CppInterfaceEmitter(Map<String, String> options, String directory) {
      super(options);
      setHeadersDir(directory);

      // Defaults to false when the option is absent, which keeps the single legacy _apiDecl prefix
      // for classes and no prefix on members.
      _emitInlineApi = parseOptionalBoolean(options.get("emit.inline.api"), false);
      // With inline API on and an _apiName of FOO, the prefixes become "FOO_CLASS ", "FOO_MEMBER "
      // and "FOO_INLINE ". These match the macros that emitApiHeader defines, and each keeps its
      // trailing space so it can be glued directly before a type or name.
      if (_emitInlineApi) {
         _classApiDecl  = _apiName + "_CLASS ";
         _memberApiDecl = _apiName + "_MEMBER ";
         _inlineApiDecl = _apiName + "_INLINE ";
      } else {
         _classApiDecl  = _apiDecl;
         _memberApiDecl = "";
         _inlineApiDecl = "";
      }

      // A comma-separated list of aggregate header paths. Entries are not trimmed, so a space
      // after a comma stays part of the path.
      String aggregateHeaders = options.get("aggregate.hpp");
      if (aggregateHeaders != null) {
         for (String header : aggregateHeaders.split(",")) {
            _aggregateHeaderSet.add(header);
         }
      }

      addHeader("vmomi/client.h");
      addHeader("vmomi/Validator.h");
      // The audit header is needed only when generated declarations may carry an audit marker,
      // which getAPIAuditingMsg returns only when auditing is configured.
      if (_apiAuditingType != APIAudit.NOTSET) {
         addHeader("vmomi/ApiAudit.h");
      }

      if (_apiHeaderFile != null) {
         addHeader(_apiHeaderFile);
      }
   }

   /**
    * Return the audit message based on apitype and deprecated/internal flag
    * of the object
    */
   public String getAPIAuditingMsg(boolean isInternal, boolean isDeprecated) {
      // With no audit type configured, no declaration is ever marked, whatever its flags are.
      if (_apiAuditingType == APIAudit.NOTSET) {
         return null;
      } else {
         // Each audit type reacts to one flag only: INTERNAL marks internal objects and DEPRECATED
         // marks deprecated ones. The other flag is ignored, and a matching type with a false flag
         // falls through to null.
         if (_apiAuditingType == APIAudit.INTERNAL) {
            if (isInternal) {
               return INTERNAL_API_WARNING;
            }
         } else if (_apiAuditingType == APIAudit.DEPRECATED) {
            if (isDeprecated) {
               return DEPRECATED_API_WARNING;
            }
         } else {
            // Any audit type other than NOTSET, INTERNAL and DEPRECATED is rejected at emit time
            // rather than silently producing unmarked output.
            throw new RuntimeException("Unexpected API audit type: " + _apiAuditingType);
         }
         return null;
      }
   }

   /**
    * Return the audit message based on apitype and deprecated/internal flag
    * of the object
    */
   public String getAPIAuditingMsg(VmodlObject obj) {
      return getAPIAuditingMsg(obj.isInternal(), obj.isDeprecated());
   }

   /**
    * Return the audit message based on apitype and deprecated/internal flag
    * of the method
    */
   public String getAPIAuditingMsg(Method method) {
      return getAPIAuditingMsg(method.isInternal(), method.isDeprecated());
   }

   @Override
   public void emitObjects(List<VmodlObject> objects) {
      // Each object yields an outer header, whose inline definitions live outside the class, and a
      // decl header holding the class itself. The namespace is opened only around the generated
      // C++ and reset before the footer, so the guard macros and includes stay at global scope.
      for (VmodlObject obj: objects) {
         // Builtin types are provided by the runtime library, so no headers are written for them
         // here.
         if (isBuiltin(obj)) {
            continue;
         }

         String declFilename = getHeaderDeclFile(obj);
         String objNs = obj.getNamespace();

         beginObjHeader(obj, declFilename);
         setNamespace(objNs);
         emitOutOfDeclInlines(obj);
         setNamespace("");
         endObjHeader(obj);

         beginObjDecl(obj, declFilename);
         setNamespace(objNs);
         emitObject(obj);
         setNamespace("");
         // Called after the namespace is reset, so the TypeInfo and method-table externs are
         // emitted outside the object's namespace.
         emitTypeDecl(obj);
         endFile();
      }

      // Builds one header per aggregate entry that includes every header living in the matching
      // directory. For example, with an aggregate entry "gen/vim/host.h", a _headersDir of "gen/"
      // and an object Foo in namespace vim.host, the key is "gen/vim/host". Foo's header
      // "gen/vim/host/Foo.h" has that directory, so it is included by "gen/vim/host.h".
      if (!_aggregateHeaderSet.isEmpty()) {
         Map<String, Set<String>> headerMap = new TreeMap<String, Set<String>>();
         for (String header : _aggregateHeaderSet) {
            // The map key is the aggregate path without its extension, which is the directory
            // whose headers it gathers. A name with no '.' makes substring throw.
            int index = header.lastIndexOf('.');
            String path = header.substring(0, index);
            Set<String> headerSet = new TreeSet<String>();
            headerMap.put(path, headerSet);
         }
         // Aggregates are themselves registered, so "gen/vim/host.h" is gathered into "gen/vim.h"
         // when both are listed. This gives nested aggregates.
         for (String header : _aggregateHeaderSet) {
            int index = header.lastIndexOf('/');
            String path = index < 0 ? "" : header.substring(0, index);
            registerInHeaderMap(header, path, headerMap);
         }

         for (VmodlObject obj: objects) {
            if (isBuiltin(obj)) {
               continue;
            }
            // The directory is built the same way as the object's own header path, so it lines up
            // with the aggregate keys; headers whose directory has no key are dropped by
            // registerInHeaderMap.
            String headerPath = _headersDir + obj.getNamespace().replace('.', '/');
            String header = headerPath + "/" + obj.getClassName() + ".h";
            registerInHeaderMap(header, headerPath, headerMap);
         }

         // TreeMap and TreeSet give sorted file and include order, so repeated runs produce
         // identical output.
         for (Map.Entry<String, Set<String>> entry : headerMap.entrySet()) {
            beginHeader(entry.getKey() + ".h");
            emitIncludes(entry.getValue());
            endFile();
         }

      }

      emitApiHeader();
      emitVersionsHeader();
   }

   /**
    * Adds the header only when an aggregate exists for its directory; otherwise the call has no
    * effect.
    */
   private void registerInHeaderMap(String header,
                                    String path,
                                    Map<String, Set<String>> map) {
      Set<String> headerSet = map.get(path);
      if (headerSet != null) {
         headerSet.add(header);
      }
   }

   /**
    * Reorders the array in place so that every object comes before any object it depends on.
    * Position frontIdx is filled by testing candidates: a candidate that depends on anything after
    * it is swapped to the tail of the untested region, and the next one is tried. For example,
    * with [A, B] where A depends on B, A is swapped with B, B passes, and the result is [B, A].
    */
   private void sortByDependency(VmodlObject obj, VmodlObject[] objects) {
      // The last slot needs no test, because nothing follows it; empty and single-element arrays
      // are left unchanged.
      for (int frontIdx = 0; frontIdx < objects.length - 1; frontIdx += 1) {
         int untestedIdx = objects.length - 1;
         while (true) {

            // If this test failed for all the unsorted objects then we have a cyclic dependency.

            if (untestedIdx < frontIdx) {
               // Every remaining candidate depended on a later object, so no valid order exists;
               // this call always throws, and the loop never resumes.
               ThrowCyclicDependency(obj, Arrays.copyOfRange(objects, frontIdx, objects.length));
            }

            // If the trial front has a dependency on any later object,
            // then move it to the end of the untested section and try again.

            boolean okForFront = true;
            for (int i = frontIdx + 1; i < objects.length; i += 1) {
               if (objects[frontIdx].dependsOn(objects[i])) {
                  okForFront = false;
                  break;
               }
            }
            if (okForFront) {
               break;
            }
            VmodlObject temp = objects[frontIdx];
            objects[frontIdx] = objects[untestedIdx];
            objects[untestedIdx] = temp;
            untestedIdx -= 1;
         }
      }
   }

   /**
    * Lists every still-unsorted nested type in the error, attached to the enclosing object's
    * position in the model source.
    */
   private void ThrowCyclicDependency(VmodlObject obj, VmodlObject[] objects) {
      StringBuilder sb = new StringBuilder("Cyclic dependency between nested types: ");
      String sep = "";
      for (VmodlObject nestedObj : objects) {
         sb.append(sep);
         sb.append(nestedObj.getName());
         sep = ", ";
      }
      throw SyntaxException.at(obj, sb.toString());
   }

   private void emitNestedObjects(VmodlObject obj) {
      // A copy of the nested list is sorted, so the model's own order is left untouched.
      VmodlObject[] nestedObjects = new VmodlObject[obj.getNestedList().size()];
      nestedObjects = obj.getNestedList().toArray(nestedObjects);

      // If a nested object depends on another nested object
      // then the one it depends on must be emitted first

      sortByDependency(obj, nestedObjects);

      // Enums are skipped because a plain enum cannot be forward-declared this way.
      // Forward-declaring the nested classes first lets nested types name each other through
      // pointers even when no strict order is needed.
      for (VmodlObject nestedObj : nestedObjects) {
         if (nestedObj.getKind() != VmodlObject.Kind.Enum) {
            emitLine("class " + nestedObj.getClassName() + ";");
         }
      }

      // Emitted in dependency order, so a nested type used by value is complete before it is used.
      for (VmodlObject nestedObj : nestedObjects) {
         this.emitGap();
         this.emitObject(nestedObj);
      }
   }

   /**
    * Declares the TypeInfo extern for this type and each nested type, recursively. Managed objects
    * also get an extern array of method pointers, declared with an empty array bound.
    */
   private void emitTypeDecl(VmodlObject obj) {
      emitLine(formatDecl("extern const " + _apiDecl + "Vmomi::TypeInfo", formatTypeInfo(obj)), ";");

      if (obj.getKind() == VmodlObject.Kind.ManagedObject) {
         emitLine(formatDecl("extern " + _apiDecl +"Vmomi::ManagedMethod *",
                             formatMethodObjects(((ManagedObject)obj))),
                  "[];");
      }

      for (VmodlObject nestedObj : obj.getNestedList()) {
         emitTypeDecl(nestedObj);
      }
   }

   /**
    * Dispatches on the model kind; any kind without an emitter fails the run instead of writing an
    * empty class.
    */
   private void emitObject(VmodlObject obj) {
      switch (obj.getKind()) {
      case DataObject:
         emitDataObject((DataObject) obj);
         break;
      case Enum:
         emitEnum((emitters.model.Enum) obj);
         break;
      case ManagedObject:
         emitManagedObject((ManagedObject) obj);
         break;
      default:
         throw new RuntimeException("Unexpected object type");
      }
   }

   /**
    * Emits the abstract interface for a managed object: a pure virtual accessor and mutator per
    * property, one pure virtual per method, and a METHOD_ name constant per method. The client
    * stub class follows right after the interface.
    */
   private void emitManagedObject(ManagedObject obj) {
      emitClassHeader(obj);
      emitLine();
      emitLine("typedef " + obj.getClassName() + " MoType;");
      emitLine();
      emitNestedObjects(obj);
      emitTypeMethod(obj);
      emitLine();
      // check the method and property once, and get the deprecated/internal
      // message in obj level
      String resultParamComment = null;
      // When the whole object carries an audit marker, that marker is applied to every member.
      // Properties use only the object-level marker, while methods fall back to their own flags.
      String apiAuditMsgMO = getAPIAuditingMsg(obj);
      for (Property property : obj.getPropertyList()) {
         VmodlDecl decl = property.getDecl();
         resultParamComment = getInParamString(decl);
         // For managed-reference properties the doc comment states the referenced class, since the
         // C++ result type alone does not show it.
         if(decl.isManaged() && decl.getObject() != null){
           resultParamComment = "Reference to " + decl.getObject().getClassName() + " object";
           emitLine("// Property Type: " + decl.getObject().getClassName());
         }
         emitComment(property.getComment(), "@param result [out] "+resultParamComment);
         String methodDecl = "virtual " + formatMethodDecl(property.getAccessor());
         emitMethodDecl(methodDecl, apiAuditMsgMO);
         emitLine(" = 0;");
         // Read-only properties get only the accessor; writable ones also get a pure virtual
         // mutator.
         if (!property.isReadonly()) {
            emitComment(property.getComment());
            methodDecl = "virtual " + formatMethodDecl(property.getMutator());
            emitMethodDecl(methodDecl, apiAuditMsgMO);
            emitLine(" = 0;");
         }
         emitLine();
      }
      for (Method method : obj.getMethodList()){
        resultParamComment = null;
        // if not set in class level, get the deprecated/internal comment
        // from each method
        String apiAuditMsg = null;
        if (apiAuditMsgMO != null){
          apiAuditMsg = apiAuditMsgMO;
        } else {
          apiAuditMsg = getAPIAuditingMsg(method);
        }
        // Task methods return a reference to a task object, and this is noted as the out parameter
        // in the doc comment.
        if(method.isTask()){
          resultParamComment = "@param result [out] Reference to Vim::Task object";
        }
        emitComment(method.getComment(), resultParamComment);
        String methodDecl = "virtual " + formatMethodDecl(method);
        emitMethodDecl(methodDecl, apiAuditMsg);
        emitLine(" = 0;");
      }

      for (Method method : obj.getMethodList()) {
         String methodName = method.getName();
         // The constant name is the method name in upper case; for example a method Reload yields
         // METHOD_RELOAD.
         emitLine("static const char METHOD_" + methodName.toUpperCase() + "[];");
      }

      emitClassFooter(obj);
      emitManagedObjectStub(obj);
   }

   /**
    * Emits the concrete client stub, which inherits the interface virtually and the stub
    * implementation of the base object. A builtin base falls back to Vmomi::StubImpl, so the chain
    * always ends in the library's base stub.
    */
   private void emitManagedObjectStub(ManagedObject obj) {
      ManagedObject base = (ManagedObject) obj.getBaseObject();
      String className = getStubName(obj);
      String baseImpl = isBuiltin(base)
                        ? "Vmomi::StubImpl"
                        : getQualifiedStubName(base);
      //check message flag
      String apiAuditMsgMO =  getAPIAuditingMsg(obj);
      // client proxy
      emitLine("class " + _apiDecl + getStubName(obj) +
               " : virtual public " + obj.getClassName() +
               ", public " + baseImpl + " {");
      emitLine("public:");
      indent();

      emitMethodDecl(className +
                     "(Vmomi::MoRef *moref, Vmomi::StubAdapter *adapter, Vmomi::RequestContext *context)",
                     apiAuditMsgMO);
      emitLine(";");
      emitMethodDecl("~" + className + "()", apiAuditMsgMO);
      emitLine(";");

      // Uses the property list including overrides, unlike the interface, which declares only the
      // object's own properties.
      for (Property property : obj.getPropertyListWithOverrides()) {
         emitMethodDecl(formatMethodDecl(property.getAccessor()), apiAuditMsgMO);
         emitLine(";");
         // Async variants are emitted only when the inherited option enables them, and they are
         // emitted for both property accessors and methods.
         if (_emitAsyncStubMethods) {
            emitMethodDecl(formatAsyncMethodDecl(property.getAccessor()), apiAuditMsgMO);
            emitLine(";");
         }
      }

      emitLine();
      for (Method method : obj.getMethodList()) {
         // Same precedence as in the interface: the object-level marker wins, otherwise the
         // method's own flags decide.
         String apiAuditMsg = apiAuditMsgMO != null ? apiAuditMsgMO : getAPIAuditingMsg(method);
         emitMethodDecl(formatMethodDecl(method), apiAuditMsg);
         emitLine(";");

         if (_emitAsyncStubMethods) {
            emitMethodDecl(formatAsyncMethodDecl(method), apiAuditMsg);
            emitLine(";");
         }
      }

      unindent();
      emitLine("};");
   }

   /**
    * Emits a data object class. The fault exception comes first, then the constructors, the
    * interface-Any methods, the accessors per property, and finally the member fields. Each
    * non-single-value property gets only declarations here; their inline bodies come later from
    * emitOutOfDeclInlines.
    */
   private void emitDataObject(DataObject obj) {
      final String className = obj.getClassName();
      //check the message of obj level
      String apiAuditMsg = getAPIAuditingMsg(obj);
      emitClassHeader(obj);

      emitNestedObjects(obj);

      // Faults get a nested Exception class plus protected ThrowInternal and public
      // CreateException. The indentation is dropped and restored around each access label so the
      // labels sit at class level.
      if (obj.isFault()) {
         emitException(obj);
         unindent();
         emitLine("protected:");
         indent();
         emitLine(_memberApiDecl + "virtual NORETURN void ThrowInternal();");
         unindent();
         emitLine("public:");
         indent();
         emitLine(_inlineApiDecl + "virtual Exception *CreateException() " +
                  "{ return new " + className + "::Exception(this); }");
      }

      emitMethodDecl(_memberApiDecl + className + "()", apiAuditMsg);
      emitLine(";");

      List<String> declList = getPropDeclList(obj);
      // The forwarding constructor is emitted only when getPropDeclList returns at least one
      // entry. Base-class properties come first and are forwarded to the base constructor, and own
      // properties initialise members.
      if (declList.size() > 0) {
         List<Property> baseProps = getRecursiveConstructorProperties(obj.getBaseObject());
         List<Property> props = getConstructorProperties(obj);
         String baseClassName = getQualifiedClassName(obj.getBaseObject());

         // Emit the perfect-forwarding constructor with properties

         List<String> types = new ArrayList<>();
         List<String> args = new ArrayList<>();
         List<String> baseParams = new ArrayList<>();
         List<String> inits = new ArrayList<>();

         // The counter runs across both loops so template parameter names stay unique. For
         // example, one base property a and one own property b give template<class T0, class T1>
         // with arguments T0&& a and T1&& b. Here a is forwarded to the base constructor and b
         // initialises its member.
         int i = 0;
         for (Property prop : baseProps) {
            String type = "T" + i;
            String protectedType = "Vmacore::ForceConstLvalue<" + type + ">";
            String param = getFormalName(prop);
            types.add("class " + type);
            args.add(type + "&& " + param);
            baseParams.add("std::forward<" + protectedType + ">(" + param + ")");
            i += 1;
         }
         // The base initialiser is always added, even with no base properties, in which case the
         // base is built with an empty argument list.
         inits.add(baseClassName + "(" + join(baseParams) + ")");

         for (Property prop : props) {
            String type = "T" + i;
            String protectedType = "Vmacore::ForceConstLvalue<" + type + ">";
            String param = getFormalName(prop);
            types.add("class " + type);
            args.add(type + "&& " + param);
            inits.add(getMemberName(prop) + "(std::forward<" + protectedType + ">(" + param + "))");
            i += 1;
         }
         emitLine("template<" + join(types) + ">");
         emitFunctionDecl(_inlineApiDecl + className + "(" + join(args) + ") :", apiAuditMsg);
         emitLine();
         indent();
         emitLine(join(inits));
         unindent();
         emitLine("{ }");
      }
      // End emit the constructor with properties

      emitMethodDecl(_memberApiDecl + "~" + className + "()", apiAuditMsg);
      emitLine(";");

      emitGap();
      unindent();
      emitLine("protected:");
      indent();

      emitMethodDecl(_memberApiDecl + className + "(const " + className + "& rhs)", apiAuditMsg);
      emitLine(";");

      emitGap();
      unindent();
      emitLine("public: // interface Any");
      indent();

      // Emit _GetType() and other methods of interface Any
      emitTypeMethod(obj);
      emitCloneMethod(obj);
      if (_emitDiffMethod) {
         emitIsEqualMethod(obj);
         emitDiffPropertiesMethod(obj);
      }

      emitGap();
      unindent();
      emitLine("public:");
      indent();
      for (Property p : obj.getPropertyList()) {
         DataProperty property = (DataProperty)p;
         String cppComment = property.getComment();
         // A null comment is replaced by an empty string, but this local is not used afterwards;
         // emitComment handles null on its own.
         if (cppComment == null) {
            cppComment= new String();
         }
         final VmodlDecl decl = property.getDecl();
         String returnTypeName = getPropertyReturnString(decl);
         String paramTypeName = getInParamString(decl);
         String memberName = getMemberName(property);

         // Emit get
         String returnComment = returnTypeName;
         if(decl.isManaged() && decl.getObject() != null){
            emitLine("// Property Type: " + decl.getObject().getClassName());
            returnComment = "Reference to " + decl.getObject().getClassName() + " object";
         }
         emitComment(property.getComment(), "@returns " + returnComment);
         String getterFun = formatDecl(returnTypeName, property.getAccessor().getName()) + "()";
         // Non-array getters are inline. Value and managed-reference properties return the member
         // from a const getter only. Other types get a non-const and a const overload returning
         // the member.
         if (!decl.isArray()) {
            if (decl.isValue() || decl.isManaged()) {
               emitMethodDecl(_inlineApiDecl + getterFun + " const",  apiAuditMsg);
               emitLine(" { return " + memberName + "; }");
            } else {
               emitMethodDecl(_inlineApiDecl + getterFun, apiAuditMsg);
               emitLine(" { return " + memberName + "; }");
               emitMethodDecl(_inlineApiDecl + "const " + getterFun + " const", apiAuditMsg);
               emitLine(" { return " + memberName + "; }");
            }
            // Optional value properties also get a bool overload that copies the value out. It
            // returns false and leaves val untouched when the member is unset.
            if (decl.isValue() && decl.isOptional()) {
               emitMethodDecl(_inlineApiDecl +
                              formatDecl("bool", property.getAccessor().getName()) +
                              "(" + getBaseTypeString(decl) + "& val) const",  apiAuditMsg);
               emitLine(" {");
               indent();
               emitLine("if (!" + memberName + ".HasValue()) { return false; }");
               emitLine("val = " + memberName + ".GetValue();");
               emitLine("return true;");
               unindent();
               emitLine("}");
            }
         } else {
            // Get non-const method is not inlined
            emitMethodDecl(_memberApiDecl + getterFun, apiAuditMsg);
            emitLine(";");

            // The const get is inlined to call the nonconst get.
            emitMethodDecl(_inlineApiDecl + "const " + getterFun + " const ", apiAuditMsg);
            emitLine("{ return const_cast<" + className + "*>(this)->" + property.getAccessor().getName() + "(); }");

            // Emit the is set function
            String isSetFun = formatDecl("bool", property.getIsSet().getName()) + "()";
            emitMethodDecl(_inlineApiDecl + isSetFun + " const", apiAuditMsg);
            emitLine(";");
         }

         // Arrays also expose their underlying pointer through GetPtr-style accessors, in const
         // and non-const forms, both marked noexcept.
         if (decl.isArray()) {
            String fun = formatDecl(getGetPtrPropertyReturnString(decl),
                                    property.getGetPtr().getName()) + "() noexcept";
            emitMethodDecl(_inlineApiDecl + fun, apiAuditMsg);
            emitLine(" {");
            emitLine("\treturn " + memberName + ".Ptr();");
            emitLine("}");

            String constFun = formatDecl("const " + getGetPtrPropertyReturnString(decl),
                                         property.getGetPtr().getName()) + "() const noexcept";
            emitMethodDecl(_inlineApiDecl + constFun, apiAuditMsg);
            emitLine(" {");
            emitLine("\treturn " + memberName + ".Ptr();");
            emitLine("}");
         }

         // Emit peek
         String peekerFun = formatDecl(getPeekPropertyReturnString(decl),
                                       property.getPeeker().getName()) + "() const";
         // Single-value peekers are inline. Within this branch only optionality matters: an
         // optional member returns its Peek result, otherwise the address of the member is
         // returned.
         if (decl.isSingleValue()) {
            emitMethodDecl(_inlineApiDecl + peekerFun, apiAuditMsg);
            emitLine(" {");
            indent();
            if (!decl.isSingleValue() || decl.isOptional()) {
               emitLine("return " + memberName + ".Peek();");
            } else {
               emitLine("return &" + memberName + ";");
            }
            unindent();
            emitLine("}");
         } else {
            // Peek method is not inlined
            emitMethodDecl(_memberApiDecl + peekerFun, apiAuditMsg);
            emitLine(";");
         }

         // Emit set
         emitComment(property.getComment(), "@param val [in] new value");
         String setterFun = formatDecl("void", property.getMutator().getName()) + "(" + formatDecl(paramTypeName, "val") + ")";
         // Non-single-value properties also accept a Ref to take ownership by move, then run the
         // same validation hook as the other setters.
         if (!decl.isSingleValue()) {
            emitLine("template<class T> inline void");
            emitLine(property.getMutator().getName() + "(Ref<T>&& val)");
            emitLine("{");
            indent();
            emitLine(memberName + " = std::move(val);");
            emitValidation(memberName, property.getPropIndex());
            unindent();
            emitLine("}");
         }

         // Set method is inlined only for single values.
         if (decl.isSingleValue()) {
            emitMethodDecl(_inlineApiDecl + setterFun, apiAuditMsg);
            emitLine(" {");
            indent();
            emitLine(memberName + " = val;");
            emitValidation(memberName, property.getPropIndex());
            unindent();
            emitLine("}");
            emitLine();

            // Emit the perfect-forwarding setter for single-value properties.

            emitLine("template<class T,");
            emitLine("         class = typename std::enable_if<");
            emitLine("            std::is_assignable<" + getTypeString(decl) +
                     ", Vmacore::ForceConstLvalue<T>>::value>::type>");
            emitLine("inline void");
            emitLine(property.getMutator().getName() + "(T&& val)");
            emitLine(" {");
            indent();
            if (!decl.isOptional() && decl.getTypeId() == VmodlDecl.TypeId.STRING) {
               emitLine(memberName + ".assign(std::forward<Vmacore::ForceConstLvalue<T>>(val));");
            } else {
               emitLine(memberName + " = std::forward<Vmacore::ForceConstLvalue<T>>(val);");
            }
            emitValidation(memberName, property.getPropIndex());
            unindent();
            emitLine("}");
            emitLine();
         } else {
            // Non-single-value setters are defined after the class by emitDataObjectSetter.
            emitMethodDecl(_memberApiDecl + setterFun, apiAuditMsg);
            emitLine(";");
         }

         // Swap method is inlined only for single values
         String swapperFun = formatDecl("void", property.getSwapper().getName()) + "(" + formatDecl(getSwapPropertyInParamString(decl),"val") + ")";
         // The inline swapper asserts a non-null argument before swapping it with the member.
         // Non-single-value swappers are defined after the class by emitDataObjectSwapper.
         if (decl.isSingleValue()) {
            emitMethodDecl(_inlineApiDecl + swapperFun, apiAuditMsg);
            emitLine(" {");
            indent();
            emitLine("ASSERT(val != nullptr);");
            emitLine("Vmomi::Swap(" + memberName + ", val);");
            emitValidation(memberName, property.getPropIndex());
            unindent();
            emitLine("}");
         } else {
            emitMethodDecl(_memberApiDecl + swapperFun, apiAuditMsg);
            emitLine(";");
         }

         // Emit the unsetter
         if (decl.isOptional() && decl.isSingleValue()) {
            emitComment(property.getComment());
            emitMethodDecl(_inlineApiDecl +
                           formatDecl("void", property.getUnsetter().getName()) + "()",
                           apiAuditMsg);
            emitLine(" { " + memberName + ".Unset(); }");
         }
      }

      emitLine();
      unindent();
      // A preprocessor switch makes the member fields private in server builds and public
      // otherwise.
      emitLine("#ifdef VMX86_SERVER");
      emitLine("private:");
      emitLine("#else // VMX86_SERVER");
      emitLine("public:");
      emitLine("#endif // VMX86_SERVER");
      indent();

      for (Property property : obj.getPropertyList()) {
         String memberName = getMemberName(property);
         VmodlDecl decl  = property.getDecl();
         emitComment(property.getComment());
         emitLine(formatDecl(getClassVariableDeclString(decl), memberName) + ";");
      }

      emitClassFooter(obj);
   }

   /**
    * Emits a plain C++ enum followed by one char-array declaration per value string. Two specific
    * enum class names get their values rewritten so they do not clash with a C++ keyword or with
    * other identifiers.
    */
   private void emitEnum(emitters.model.Enum obj) {
      emitComment(obj.getComment());
      emitLine("enum " + obj.getClassName() + " {");
      indent();
      for (String value : obj.getValueList()) {
         emitComment(obj.getComment(value));
         // The rename applies only to the value used as an enumerator; the value-string
         // declarations below use the original name.
         if (obj.getClassName().equals("VsanObjectTypeEnum") && value.equals("namespace")) {
            value = "namespace_";
         }
         if (obj.getClassName().equals("VsanHealthLogLevelEnum")) {
            value = "HEALTH_LOG_" + value;
         }
         emitLine(value + ",");
      }
      unindent();
      emitLine("};");
      emitLine();

      emitLine("// Enum value strings for enum type " + obj.getClassName());
      // Each array is sized from the original value name plus one byte for the terminator; for
      // example "on" gives [3]. The storage class depends on nesting: static members inside a data
      // object take the member export prefix, other containers use plain static, and top-level
      // enums use an exported extern.
      for (String value : obj.getValueList()) {
         String valueString = obj.getValueString(value);
         VmodlObject container = obj.getContainer();

         String modifier;
         if (container != null) {
            if (container.getKind() == VmodlObject.Kind.DataObject) {
               modifier = _memberApiDecl + "static";
            } else {
               modifier = "static";
            }
         } else {
            modifier = _apiDecl + "extern";
         }
         emitLine(String.format("%s const char %s[%d];",
                                modifier,
                                valueString,
                                value.length() + 1));
      }
      emitLine();
   }

   /**
    * Emits the nested Exception class of a fault. It wraps a fault object and is built either from
    * an existing fault or from the fault's property arguments, which create a new fault. Its base
    * is the Exception class of the fault's base type.
    */
   private void emitException(DataObject obj) {
      String className = obj.getClassName();
      // message based on Apitype and deprecated/internal flag of the obj
      String apiAuditMsg = getAPIAuditingMsg(obj);
      String baseClassName = getQualifiedClassName(obj.getBaseObject());

      emitLine("class " + _classApiDecl + " Exception : public " + baseClassName + "::Exception {");
      emitLine("public:");
      indent();

      emitMethodDecl(_inlineApiDecl + "Exception(" + className + " *fault)", apiAuditMsg);
      emitLine(" : " + baseClassName + "::Exception(fault) {}");

      List<String> declList = getPropDeclList(obj);
      List<String> argList = getPropArgList(obj);
      emitMethodDecl(_inlineApiDecl + "Exception(" + join(declList, ", ") + ")", apiAuditMsg);
      emitLine(" : " + baseClassName + "::Exception(new " + className + "(" + join(argList, ", ") + ")) {}");
      emitMethodDecl(_inlineApiDecl + "~Exception() throw()", apiAuditMsg);
      emitLine(" {}");
      emitMethodDecl(_inlineApiDecl + className + " *GetFault()", apiAuditMsg);
      emitLine(" {");
      indent();
      // GetFault uses static_cast for speed and asserts it matches dynamic_cast, so a wrong fault
      // type is caught in builds where ASSERT is active.
      String castArg = "(_fault.Ptr())";
      String staticCast = formatTemplate("static_cast", className + " *") + castArg;
      String dynamicCast = formatTemplate("dynamic_cast", className + " *") + castArg;
      emitLine("ASSERT(" + staticCast + " == " + dynamicCast + ");");
      emitLine("return " + staticCast + ";");
      unindent();
      emitLine("}");
      emitMethodDecl(_inlineApiDecl + "const " + className + " *GetFault() const", apiAuditMsg);
      emitLine(" { return const_cast<" + className + "::Exception *>(this)->GetFault(); }");
      emitMethodDecl(_inlineApiDecl + "Vmacore::Exception *Clone() const", apiAuditMsg);
      emitLine(" { return CloneImpl(this); }");
      emitMethodDecl(_memberApiDecl + "NORETURN void Throw()", apiAuditMsg);
      emitLine(";");

      unindent();
      emitLine("};");
   }

   /**
    * Emit inline definitions that have to follow the decl of the corresponding type.
    */
   private void emitOutOfDeclInlines(VmodlObject obj) {
      // Only non-single-value data properties need bodies after the class; single values were
      // defined inline in the class. Nested types are handled recursively, so their inline
      // definitions also land in the outer header.
      if (obj.getKind() == VmodlObject.Kind.DataObject) {
         for (Property property : obj.getPropertyList()) {
            if (!property.getDecl().isSingleValue()) {
               if (property.getDecl().isArray()) {
                  emitDataObjectIsSet(obj, (DataProperty)property);
               }
               emitDataObjectPeeker(obj, (DataProperty)property);
               emitDataObjectSetter(obj, (DataProperty)property);
               emitDataObjectSwapper(obj, (DataProperty)property);
            }
         }
      }

      for (VmodlObject nestedObj : obj.getNestedList()) {
         emitOutOfDeclInlines(nestedObj);
      }
   }

   /**
    * Defines the inline is-set test for an array property, delegating to the member's IsSet.
    */
   private void emitDataObjectIsSet(VmodlObject obj, DataProperty property) {
      String className = getFullClassName(obj);
      String memberName = getMemberName(property);

      emitLine("inline bool");
      emitLine(className + "::" + property.getIsSet().getName() + "() const");
      emitLine("{");
      emitLine("\treturn " + memberName + ".IsSet();");
      emitLine("}");
      emitLine();
   }


   /**
    * Defines the inline peeker for a non-single-value property by returning the member's Peek
    * result.
    */
   private void emitDataObjectPeeker(VmodlObject obj, DataProperty property) {
      VmodlDecl decl = property.getDecl();
      String returnTypeName = getPeekPropertyReturnString(decl);
      String className = getFullClassName(obj);
      String memberName = getMemberName(property);

      emitLine("inline " + returnTypeName);
      emitLine(className + "::" + property.getPeeker().getName() + "() const");
      emitLine("{");
      emitLine("\treturn " + memberName + ".Peek();");
      emitLine("}");
      emitLine();
   }

   /**
    * Defines the inline copy setter for a non-single-value property and runs the validation hook
    * after the assignment.
    */
   private void emitDataObjectSetter(VmodlObject obj, DataProperty property) {
      VmodlDecl decl = property.getDecl();
      String paramTypeName = getInParamString(decl);
      String className = getFullClassName(obj);
      String memberName = getMemberName(property);

      emitLine("inline void");
      emitLine(className + "::" + property.getMutator().getName() + "(" + formatDecl(paramTypeName, "val") + ")");
      emitLine("{");
      indent();
      emitLine(memberName + " = val;");
      emitValidation(memberName, property.getPropIndex());
      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Defines the inline swapper, which asserts the argument is non-null, swaps it with the member
    * and then validates.
    */
   private void emitDataObjectSwapper(VmodlObject obj, DataProperty property) {
      VmodlDecl decl = property.getDecl();
      String paramTypeName = getSwapPropertyInParamString(decl);
      String className = getFullClassName(obj);
      String memberName = getMemberName(property);

      emitLine("inline void");
      emitLine(className + "::" + property.getSwapper().getName() + "(" + formatDecl(paramTypeName, "val") + ")");
      emitLine("{");
      indent();
      emitLine("ASSERT(val != nullptr);");
      emitLine("Vmomi::Swap(" + memberName + ", val);");
      emitValidation(memberName, property.getPropIndex());
      unindent();
      emitLine("}");
      emitLine();
   }

   /**
    * Managed objects declare _GetType returning a managed object type without the member export
    * prefix. Other kinds return a plain type, and data objects additionally get _GetDataType.
    */
   private void emitTypeMethod(VmodlObject obj) {
      // message based on apitype and deprecated/internal flag of the obj
      String apiAuditMsg = getAPIAuditingMsg(obj);
      VmodlObject.Kind kind = obj.getKind();
      if (kind == VmodlObject.Kind.ManagedObject) {
         emitMethodDecl("Vmomi::ManagedObjectType *_GetType() const", apiAuditMsg);
         emitLine(";");
      } else {
         emitMethodDecl(_memberApiDecl + "Vmomi::Type *_GetType() const", apiAuditMsg);
         emitLine(";");
         if (kind == VmodlObject.Kind.DataObject) {
            emitMethodDecl(_memberApiDecl + "Vmomi::DataObjectType *_GetDataType() const", apiAuditMsg);
            emitLine(";");
         }
      }
   }

   /**
    * The inline _Clone copies through the copy constructor, which is why that constructor only
    * needs protected access.
    */
   private void emitCloneMethod(VmodlObject obj) {
      // message based on apitype and deprecated/internal flag of the obj
      String apiAuditMsg = getAPIAuditingMsg(obj);
      emitMethodDecl(_inlineApiDecl + obj.getClassName() + " *_Clone() const", apiAuditMsg);
      emitLine(" { return new " + obj.getClassName() + "(*this); }");
   }

   private void emitIsEqualMethod(VmodlObject obj) {
      // message based on apitype and deprecated/internal flag of the obj
      String apiAuditMsg = getAPIAuditingMsg(obj);
      emitMethodDecl(_memberApiDecl + "bool _IsEqual(const Vmomi::Any *obj,"
                     + " bool looseMatch) const",
                     apiAuditMsg);
      emitLine(";");
   }

   /**
    * Faults are skipped, so only non-fault data objects declare _DiffProperties.
    */
   private void emitDiffPropertiesMethod(DataObject obj) {
      if (obj.isFault()) {
         return;
      }
      // message based on apitype and deprecated/internal flag of the obj
      String apiAuditMsg = getAPIAuditingMsg(obj);
      emitMethodDecl(_memberApiDecl + "void _DiffProperties(const Vmomi::Any *obj,"
                     + " const Vmomi::String& ppath,"
                     + " Vmomi::PropertyDiffSet& diffSet) const", apiAuditMsg);
      emitLine();
      emitLine(";");
   }

   @Override
   protected void emitComment(String comment) {
      emitComment(comment, null);
   }

   /**
    * Writes one doc block from the main and supplemental text, each trimmed. Blank or null text
    * counts as absent, and nothing but the gap is emitted when both are absent. CRLF, CR and LF
    * all split lines, so text from any platform yields one " * " line per source line.
    */
   @Override
   protected void emitComment(String comment, String supplementalComment) {
      emitGap();
      if (comment != null) {
         comment = comment.trim();
         if (comment.isEmpty()) {
            comment = null;
         }
      }
      if (supplementalComment != null) {
         supplementalComment = supplementalComment.trim();
         if (supplementalComment.isEmpty()) {
            supplementalComment = null;
         }
      }
      Pattern genericEol = Pattern.compile("\r\n?|\n");
      if (comment != null || supplementalComment != null) {
         emitLine("/**");
         if (comment != null) {
            for (String line : genericEol.split(comment)) {
               emitLine(" * " + line);
            }
         }
         if (supplementalComment != null) {
            for (String line : genericEol.split(supplementalComment)) {
               emitLine(" * " + line);
            }
         }
         emitLine(" */");
      }
   }

   /**
    * Opens a class and leaves it indented under public, to be closed by emitClassFooter. Managed
    * objects inherit virtually, which the stub relies on by inheriting the interface again
    * virtually, and they keep the plain API prefix.
    */
   private void emitClassHeader(VmodlObject obj) {
      String baseClassName = getQualifiedClassName(obj.getBaseObject());

      final String baseDecl;
      final String typeDecl;
      if (obj.getKind() == VmodlObject.Kind.ManagedObject) {
         baseDecl = "virtual public " + baseClassName;
         typeDecl = _apiDecl;
      } else {
         baseDecl = "public " + baseClassName;
         typeDecl = _classApiDecl;
      }

      emitComment(obj.getComment());
      String name = obj.getClassName();
      emitLine("class " + typeDecl + name + " : " + baseDecl + " {");
      emitLine("public:");
      indent();
   }

   private void emitClassFooter(VmodlObject obj) {
      unindent();
      emitLine("};");
      emitLine();
   }

   /**
    * Opens the outer header. VMOMI_EMITTER is defined only if the includer has not already defined
    * it, and LOCAL_VMOMI_EMITTER records that, so endObjHeader undefines only what this header
    * defined. The decl header and the decl headers of dependencies used as property types are
    * included next.
    */
   private void beginObjHeader(VmodlObject obj, String declFilename) {
      beginHeader(getHeaderFile(obj));
      emitLine("#ifndef VMOMI_EMITTER");
      emitLine("#   define VMOMI_EMITTER");
      emitLine("#   define LOCAL_VMOMI_EMITTER");
      emitLine("#endif");
      emitLine();
      emitInclude("vmomi/emitter.h");
      emitInclude(declFilename);
      emitLine();

      Set<VmodlObject> propertyObjects = getPropertyObjects(obj);
      includeMethodFaultIfNeeded(propertyObjects);
      Set<VmodlObject> dependentObjects = getDependentObjects(obj, propertyObjects);
      emitDependentIncludes(dependentObjects, declFilename);
   }

   /**
    * Must follow the content written after beginObjHeader, since it closes the guard macros and
    * then ends the file.
    */
   private void endObjHeader(VmodlObject obj) {
      emitLine("#ifdef LOCAL_VMOMI_EMITTER");
      emitLine("#   undef LOCAL_VMOMI_EMITTER");
      emitLine("#   undef VMOMI_EMITTER");
      emitLine("#endif");
      endFile();
   }

   /**
    * Hard dependencies are included in full, since the class needs them complete. Soft
    * dependencies are only forward-declared, each in its own namespace.
    */
   private void beginObjDecl(VmodlObject obj, String declFilename) {
      beginHeader(declFilename);
      includeMethodFaultIfNeeded(allNestedTypes(obj));
      emitIncludes();
      emitDependentIncludes(obj.getHardDependencies(), declFilename);
      emitLine();

      /*
       * Collecting soft dependencies in a map, keyed by qualified type name
       * to allow deterministic ordering of emitted class declarations.
       */
      Map<String, VmodlObject> declMap = new TreeMap<String, VmodlObject>();
      // Keying by qualified name sorts the forward declarations and collapses duplicates of the
      // same type.
      for (VmodlObject dependObj : obj.getSoftDependencies()) {
         declMap.put(getQualifiedClassName(dependObj), dependObj);
      }

      for (Map.Entry<String, VmodlObject> entry : declMap.entrySet()) {
         VmodlObject dependObj = entry.getValue();
         if ( ! isBuiltin(dependObj)) {
            setNamespace(dependObj.getNamespace());
            emitLine("class ", dependObj.getClassName(), ";");
         }
      }

      setNamespace("");
   }

   /**
    * Collects the referenced object types of non-value properties across the object and all nested
    * types; these are the types whose headers the inline bodies may need.
    */
   private Set<VmodlObject> getPropertyObjects(VmodlObject obj) {
      Set<VmodlObject> result = new HashSet<VmodlObject>();
      for (VmodlObject nestedObj : allNestedTypes(obj)) {
         for (Property p : nestedObj.getPropertyList()) {
            VmodlDecl decl = p.getDecl();
            VmodlObject object = decl.getObject();
            if (object != null && !decl.isValue()) {
               result.add(object);
            }
         }
      }
      return result;
   }

   /**
    * Emits the method fault include at most once, on the first fault found, and emits nothing for
    * an empty list.
    */
   private void includeMethodFaultIfNeeded(Iterable<VmodlObject> list) {
      for (VmodlObject vmodlObject : list) {
         if (vmodlObject.isFault()) {
            emitInclude("vmomi/MethodFault.h");
            return;
         }
      }
   }

   /**
    * Returns only those soft dependencies that are also property types, since only they need full
    * headers in the outer file.
    */
   private Set<VmodlObject> getDependentObjects(VmodlObject obj, Set<VmodlObject> propertyObjects) {
      Set<VmodlObject> result = new HashSet<VmodlObject>();
      for (VmodlObject object : obj.getSoftDependencies()) {
         if (propertyObjects.contains(object)) {
            result.add(object);
         }
      }
      return result;
   }

   private String getHeaderDeclFile(VmodlObject obj) {
      return getHeaderFilePrefix(obj) + "-decl.h";
   }

   /**
    * Skips the file's own decl header and builtin types. The TreeSet removes duplicates from types
    * sharing a decl file and sorts the include order.
    */
   private void emitDependentIncludes(Set<VmodlObject> objects, String declFilename) {
      Set<String> includeSet = new TreeSet<String>();
      for (VmodlObject dependObj : objects) {
         String dependHeader = getHeaderDeclFile(dependObj);
         if (!dependHeader.equals(declFilename) && !isBuiltin(dependObj)) {
            includeSet.add(dependHeader);
         }
      }
      emitIncludes(includeSet);
   }

   /**
    * Writes the export macros. With an _apiName of FOO, the base macro selects static,
    * dynamic-export or client linkage from STATIC_FOO or EXPORT_FOO. FOO_CLASS, FOO_MEMBER and
    * FOO_INLINE wrap it for the inline-API prefixes chosen in the constructor.
    */
   private void emitApiHeader() {
      if (_apiHeaderFile == null) {
         return;
      }

      beginHeader(_apiHeaderFile);

      emitLine("#ifndef " + this._apiName);
      emitLine("#   if defined STATIC_" + this._apiName);
      emitLine("#      define " + this._apiName + " VMW_LIB_STATIC");
      emitLine("#   elif defined EXPORT_" + this._apiName);
      emitLine("#      define " + this._apiName + " VMW_LIB_DYNAMIC");
      emitLine("#   else");
      emitLine("#      define " + this._apiName + " VMW_LIB_CLIENT");
      emitLine("#   endif");
      emitLine("#endif");
      emitLine();
      emitLine("#define " + this._apiName + "_CLASS VMOMI_EXPORT_CLASS(" + this._apiName + ")");
      emitLine("#define " + this._apiName + "_MEMBER VMOMI_EXPORT_MEMBER(" + this._apiName + ")");
      emitLine("#define " + this._apiName + "_INLINE VMOMI_EXPORT_INLINE(" + this._apiName + ")");

      endFile();
   }

   private void emitVersionsHeader() {
      // One specific API name is excluded from versions header generation.
      if (_apiName.equals("VMODL_HOSTD_API")) {
         // No versions header is emitted for this API.
         return;
      }
      beginHeader(getVersionsHeader());
      emitInclude("vmomi/version.h");
      if (_apiHeaderFile != null) {
         emitInclude(_apiHeaderFile);
      }
      emitLine();
      setNamespace(_capitalizedNamespace);

      TreeSet<Version> versionSet = getVersionSet(_targetNs);
      // The enum lists versions in descending order of the set, so the first emitted version has
      // enumerator value 0 and indexes slot 0 of the version arrays.
      Iterator<Version> it = versionSet.descendingIterator();
      // Feature and disabled versions are excluded from the enum and the count
      int ltsDevCount = versionSet.size();

      emitLine("enum class VERSION {", INDENT);
      while (it.hasNext()) {
         Version version = it.next();
         Version.Kind kind = version.getKind();
         if (kind == Version.Kind.FEATURE || kind == Version.Kind.DISABLED) {
            ltsDevCount--;
            continue;
         }
         emitLine(version.getSimpleName().toUpperCase(), ",");
      }
      emitLine(UNINDENT, "};");
      emitLine();
      // Each alias names an existing enumerator, so an alias pointing at a feature or disabled
      // version would refer to an enumerator that was never emitted.
      for (NsVersionAliases.Entry entry : Versions.getNsVersionAliases()) {
         emitLine("const VERSION ", entry.label, "_VERSION = VERSION::",
            entry.version.getSimpleName().toUpperCase(), ";");
      }

      emitLine();
      emitLine("extern ", _apiDecl, "Vmomi::NamespaceId vmodlNamespaceId;");
      emitLine("extern ", _apiDecl, "const Vmomi::OfficialVersion *ltsDevOfficialVersions[",
               Integer.toString(ltsDevCount), "];");
      emitLine("extern ", _apiDecl, "const Vmomi::InternalVersion *ltsDevInternalVersions[",
               Integer.toString(ltsDevCount), "];");
      emitLine();
      // The lookups cast the enum to an index into the arrays, which is valid only because
      // enumerator order and array size both follow the same filtered iteration.
      emitLine("inline const Vmomi::OfficialVersion *GetOfficialVersion(VERSION version) {");
      emitLine("   return ltsDevOfficialVersions[static_cast<unsigned>(version)];");
      emitLine("}");
      emitLine();
      emitLine("inline const Vmomi::InternalVersion *GetInternalVersion(VERSION version) {");
      emitLine("   return ltsDevInternalVersions[static_cast<unsigned>(version)];");
      emitLine("}");
      emitLine();
      emitLine("inline const Vmomi::OfficialVersion *GetPublicVersion(VERSION version) {");
      emitLine("   return GetOfficialVersion(version);");
      emitLine("}");
      setNamespace("");

      endFile();
   }

   /**
    * Returns a reusable view: each iteration starts fresh at obj and yields obj first. Nested
    * types follow in pre-order depth-first order, so for R with nested [A, B] and A with nested
    * [C], the order is R, A, C, B.
    */
   static Iterable<VmodlObject> allNestedTypes(final VmodlObject obj) {
      // Iterates over the object itself and, depth first, all of its nested types
      class NestedTypeIter implements Iterator<VmodlObject> {
         private final Deque<VmodlObject> _pending = new ArrayDeque<VmodlObject>();

         NestedTypeIter(VmodlObject root) {
            _pending.push(root);
         }

         @Override
         public boolean hasNext() {
            return !_pending.isEmpty();
         }

         @Override
         public VmodlObject next() {
            VmodlObject next = _pending.pop();
            // Children are pushed in reverse so the first child is popped next, preserving model
            // order. Calling next when nothing is pending makes pop throw NoSuchElementException.
            List<VmodlObject> nested = new ArrayList<VmodlObject>(next.getNestedList());
            for (int i = nested.size() - 1; i >= 0; i--) {
               _pending.push(nested.get(i));
            }
            return next;
         }
      }

      return new Iterable<VmodlObject>() {
         @Override
         public Iterator<VmodlObject> iterator() {
            return new NestedTypeIter(obj);
         }
      };
   }

   /**
    * Set once in the constructor and read by the emit methods to decide which export prefix goes
    * on classes, out-of-line members and inline members.
    */
   private final boolean    _emitInlineApi;
   private final String     _classApiDecl;
   private final String     _memberApiDecl;
   private final String     _inlineApiDecl;
   /**
    * Sorted so that aggregate registration and emission happen in a stable order.
    */
   private Set<String>      _aggregateHeaderSet = new TreeSet<String>();
   /**
    * Resolved once per emitter and used by getAPIAuditingMsg to decide which flag, if any,
    * triggers a marker.
    */
   private final APIAudit   _apiAuditingType = APIAudit.initAPIAuditing();
   /**
    * These markers are passed to emitMethodDecl and emitFunctionDecl alongside each declaration
    * they apply to.
    */
   private static final String INTERNAL_API_WARNING = "REFERENCING_INTERNAL_API";
   private static final String DEPRECATED_API_WARNING = "REFERENCING_DEPRECATED_API";
}

package emitters.generators.joap;

import emitters.ObjectRegistry;
import emitters.model.DataObject;
import emitters.model.DataProperty;
import emitters.model.Entity;
import emitters.model.Field;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.Property;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class VMODL2 extends JoapEmitter {
    public VMODL2(Map<String, String> options, String folder) {
        super(folder, true);
        Iterable<Property> anyProperties = _Any.getPropertyList();
        _discriminatorProperty = (DataProperty)(anyProperties.iterator().next());
        setIndentSpaces("    ");
    }

    @Override
    public void emitObjects(List<VmodlObject> objects) {
        processObjectList(ObjectRegistry.getAllObjects());
        emitParamsObjects();
        emitCoreObjects();
    }

    private void processObjectList(Collection<VmodlObject> objects) {
        for (VmodlObject object : objects) {
            if (shouldEmit(object) && !CORE_OBJECTS.contains(object))
            {
                switch (object.getKind()) {
                    case ManagedObject:
                        ManagedObject managedObject = (ManagedObject)object;
                        emitManagedObject(managedObject);
                        break;
                    case DataObject:
                        DataObject dataObject = (DataObject)object;
                        emitDataObject(dataObject);
                        emitDataObject(createBoxedArray(dataObject));
                        break;
                    default:
                        break;
                }

                processObjectList(object.getNestedList());
            }
        }
    }

    private void emitManagedObject(ManagedObject managedObject) {
        _moTypesList.add(managedObject);

        String typeName = beginFile(managedObject);
        emitLine("import com.vmware.vapi.std.errors.*;");
        emitLine();
        emitComment(managedObject);
        emitLine("interface ", typeName, " {");

        String moType = getJsonName(managedObject);
        String namespace = _targetVersion.getNamespace();
        String version = _targetVersion.getWireId();

        indent();

        emitMethods(managedObject, moType, namespace, version);
        emitManagedProperties(managedObject, moType, namespace, version);

        unindent();

        emitLine("}");

        endFile();
    }

    private void emitMethods(ManagedObject managedObject, String moType, String namespace, String version) {
        for (Method method : managedObject.getMethodList()) {
            if (!shouldEmit(method)) {
                continue;
            }

            emitLine();
            emitComment(method, managedObject);

            emitLine("@RequestMapping(value=\"/", namespace, "/", version, "/", moType, "/{moId}/", method.getName(), "\",");
            emitLine("                method=RequestMethod.POST,");
            emitLine("                contentType=\"application/json\",");
            emitLine("                accept=\"application/json\")");

            VmodlDecl result = method.isTask() ? Method.taskReturnDecl() : method.getReturnDecl();
            emitPartial(getVmodl2Decl(result), " ", method.getName(), "(@PathVariable(\"moId\") String moId");

            DataObject methodParams = registerMethodParams(managedObject, method);
            if (methodParams != null) {
                indent();
                emitPartial(", @RequestBody ", getVmodl2TypeName(methodParams), " params");
                unindent();
            }
            emitLine(");");
        }
    }

    private void emitManagedProperties(ManagedObject managedObject, String moType, String namespace, String version) {
        for (Property property : managedObject.getPropertyListWithOverrides()) {
            if (!shouldEmit(property)) {
                continue;
            }

            String name = property.getName();

            emitLine();
            emitComment(property, managedObject);

            emitLine("@RequestMapping(value=\"/", namespace, "/", version, "/", moType, "/{moId}/", name, "\",");
            emitLine("                method=RequestMethod.GET,");
            emitLine("                contentType=\"application/json\",");
            emitLine("                accept=\"application/json\")");

            emitLine(getVmodl2Decl(property.getDecl()), " get", capitalize(name),
                    "(@PathVariable(\"moId\") String moId);");
        }
    }

    private void emitDataObject(DataObject dataObject) {
        String typeName = beginFile(dataObject);
        emitLine();
        emitComment(dataObject);

        VmodlObject baseObject = dataObject.getBaseObject();
        if (baseObject != null || dataObject == _Any) {
            emitStringTag("@DiscriminatedBy", getJsonName(dataObject));
            emitLine("@Includable");
        }

        if (baseObject != null) {
            emitLine("@Include(", getVmodl2TypeName(baseObject), ".class)");
        }

        emitDataObjectDefinition(dataObject, typeName);

        endFile();
    }

    private void emitDataObjectDefinition(DataObject dataObject, String typeName) {
        emitLine("class ", typeName, " {");
        indent();

        for (Field field : dataObject.getPropertyListWithOverrides()) {
            if (!shouldEmit(field)) {
                continue;
            }

            emitLine();
            emitComment(field, dataObject);

            String name = field.getName();

            emitStringTag("@SerializationName", name);

            if (field == _discriminatorProperty) {
                emitLine("@Discriminator");
            }

            emitLine(getVmodl2Decl(field.getDecl()), " ", name, ";");
        }

        emitLine(UNINDENT, "}");
    }

    private void emitStringTag(String tagName, String content) {
        emitLine(tagName, "(\"", content, "\")");
    }

    private void emitParamsObjects() {
        for (DataObject methodParams : _methodParams) {
            emitDataObject(methodParams);
        }
    }

    private void emitCoreObjects() {
        emitDataObject(_Any);
        emitMoRefSchema();
        for (Primitive primitive : PRIMITIVES) {
            emitBoxedPrimitive(primitive);
        }
    }

    private void emitMoRefSchema() {
        String typeName = beginFile(_MoRef);
        emitLine();
        emitDataObjectDefinition(_MoRef, typeName);
        endFile();
    }

    private void emitBoxedPrimitive(Primitive primitive) {
        BoxedPair boxedPair = createBoxedPrimitive(primitive);
        setVmodl2TypeName(boxedPair._boxedObject, VMODL2_PACKAGE_PREFIX + "core." + primitive.typeName + "Value");
        emitDataObject(boxedPair._boxedObject);
        emitDataObject(boxedPair._boxedArray);
    }

    private void emitComment(VmodlObject object) {
        emitComment(object, object);
    }

    private void emitComment(Entity entity, VmodlObject context) {
        emitComment(updateJavadocLinks(entity.getComment(), context));
    }

    private void emitComment(String comment) {
        if (comment == null) {
            return;
        }

        emitLine("/**", INDENT);

        for (String line : comment.split("\n")) {
            // Break up an escaped comment terminator inside the text
            int endCommentPos = line.indexOf(END_COMMENT);
            if (endCommentPos != -1) {
                line = line.substring(0, endCommentPos) + " " + ASTERISK + " " +
                        line.substring(endCommentPos + ASTERISK.length());
            }

            emitLine(line);
        }

        emitLine(UNINDENT, " */");
        emitLine();
    }

    @Override
    protected String getLink(VmodlObject object) {
        return getVmodl2TypeName(object);
    }

    private String getVmodl2Decl(VmodlDecl decl) {
        String result = getVmodl2Type(decl);

        if (decl.isArray()) {
            result = "List<" + result +  ">";
        }

        if (decl.isOptional()) {
            result = "Optional<" + result +  ">";
        }

        return result;
    }

    private String getVmodl2Type(VmodlDecl decl) {
        boolean shouldBox = decl.isOptional() || decl.isArray();

        switch (decl.getTypeId()) {
            case VOID:
                return "void";

            case BOOLEAN:
                return shouldBox ? "Boolean" : "boolean";

            case BYTE:
            case SHORT:
            case INT:
            case LONG:
                return shouldBox ? "Long" : "long";

            case FLOAT:
            case DOUBLE:
                return shouldBox ? "Double" : "double";

            case URI:
            case PROPPATH:
            case METHODNAME:
            case TYPENAME:
                return "String";

            case STRING:
                return decl.isSecret() ? "Secret" : "String";

            case BINARY:
                return "Binary";

            case DATETIME:
                return "DateTime";

            case MANAGED:
                return getVmodl2TypeName(_MoRef);

            case ANY:
                return getVmodl2TypeName(_Any);

            case ENUM:
                return "String";

            case DATA:
                return getVmodl2TypeName(decl.getObject());
        }

        throw new RuntimeException("Unknown type");
    }

    private String beginFile(VmodlObject object) {
        String vmodl2name = getVmodl2TypeName(object);
        int dotPos = vmodl2name.lastIndexOf('.');
        String vmodl2package = vmodl2name.substring(0, dotPos);
        String srcSubdir = vmodl2package.replace(".", File.separator).toLowerCase();
        String typeName = vmodl2name.substring(dotPos + 1);

        beginFile(_folderPrefix + srcSubdir + File.separator + typeName + ".vmodl");

        emitLine("/* ******************************************* *");
        emitLine(" *                                             *");
        emitLine(" *  AUTOMATICALLY GENERATED CODE, DO NOT EDIT  *");
        emitLine(" *                                             *");
        emitLine(" * ******************************************* */");
        emitLine();
        emitLine("package ", vmodl2package, ";");
        emitLine();
        emitLine("import vmodl.lang.*;");
        emitLine("import vmodl.rest.*;");

        return(typeName);
    }

    private static String getVmodl2TypeName(VmodlObject obj) {
        final String vmodl2name = obj.getCustomName2();
        return(vmodl2name != null ? vmodl2name : setVmodl2TypeName(obj, evalVmodl2TypeName(obj)));
    }

    private static String setVmodl2TypeName(VmodlObject object, String vmodl2name) {
        object.setCustomName2(vmodl2name);
        return vmodl2name;
    }

    private static String evalVmodl2TypeName(VmodlObject object) {
        String jsonName = getJsonNameNormalized(object);
        int dotPos = jsonName.lastIndexOf('.');
        final String packagePrefix = jsonName.substring(0, dotPos + 1).toLowerCase();
        final String sourceName = jsonName.substring(dotPos + 1);
        return VMODL2_PACKAGE_PREFIX + packagePrefix + sourceName;
    }

    private static String getJsonNameNormalized(VmodlObject object) {
        String jsonName = getJsonName(object);

        for (SuffixMapping suffixMapping : SUFFIX_MAPPINGS) {
            if (jsonName.endsWith(suffixMapping.suffix)) {
                int pos = jsonName.length() - suffixMapping.suffix.length();
                return jsonName.substring(0, pos) + suffixMapping.mapping;
            }
        }

        return jsonName;
    }

    private static class SuffixMapping {
        SuffixMapping(String suffix, String mapping) {
            this.suffix = suffix;
            this.mapping = mapping;
        }

        String suffix;
        String mapping;
    }

    private final DataProperty _discriminatorProperty;

    private static final String ASTERISK = "&#42;";
    private static final String END_COMMENT = ASTERISK + "/";

    private static final SuffixMapping[] SUFFIX_MAPPINGS = {
            new SuffixMapping(PARAMS + ".array", "Parameters" + ARRAY),
            new SuffixMapping(".array",  ARRAY),
            new SuffixMapping(".enum",   ENUM),
            new SuffixMapping(".params", PARAMS),
            new SuffixMapping(PARAMS,    "Parameters"),
            new SuffixMapping(".ID",     ".IDENTIFIER"),
            new SuffixMapping(".Id",     ".Identifier"),
    };

    private static final String VMODL2_PACKAGE_PREFIX = "com.vmware.management.";
}

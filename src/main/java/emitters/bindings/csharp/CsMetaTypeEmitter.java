package emitters.bindings.csharp;

import emitters.Utils;
import emitters.VmodlEmitter;
import emitters.model.DataObject;
import emitters.model.ManagedObject;
import emitters.model.ManagedProperty;
import emitters.model.Method;
import emitters.model.Property;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CsMetaTypeEmitter extends VmodlEmitter
{
	public static final String METHODNAME_TYPENAME = "MethodName";
	public static final String PROPPATH_TYPENAME = "PropertyPath";
	public static final String DAO_UID_PROP_VMODLNAME = "key";

    private final String ARRAY_LEN_PROPNAME = "length";
	public static final String METATYPE_NS = "VmomiSupport.MetaTypes";
	private final String METATYPE_NS_PREFIX = "VmomiSupport.MetaTypes.";
    private final String STUB_NS_ALIAS_PREFIX = "Stub";
	private final String BASE_METATYPE_NAME = "PropertyContainer";
	private final String INT_ARRAY_TYPENAME = "IntArray";
	private final String STRING_ARRAY_TYPENAME = "StringArray";
	private final String MANAGED_OBJECT_ARRAY_TYPENAME = "ManagedObjectArray";
    private final String FILENAME_SEPARATOR = System.getProperty("file.separator");
	private final String _filename;
	private String _currentNamespace = null;
	private final boolean _emitPrimitives;
	private LinkedList<VmodlObject> _classesBeingEmitted = new LinkedList<VmodlObject>();
	private Map<DataObject, Property> _keyProperties = new HashMap<DataObject, Property>();
	
    enum ArrayTypenameFlag {
        False,
        True,
    }
    
	CsMetaTypeEmitter(Map<String, String> options, String stubsFile)
    {
		_emitPrimitives = parseOptionalBoolean(options.get("primitives"), false);
		
        String typeSupportDir = options.get("type.support.dir");
        if(typeSupportDir != null) {
            typeSupportDir = typeSupportDir + FILENAME_SEPARATOR;
        } else {
            typeSupportDir = "";
        }
		String[] filenameSeparators = new String[]{FILENAME_SEPARATOR, "/"}; // also account for / in the file name
        String unqualifiedStubsFile = Common.lastWord(stubsFile, filenameSeparators);
        String  stubsFilename = Common.removeLastWord(unqualifiedStubsFile, ".");
        _filename = typeSupportDir + stubsFilename + ".MetaTypes.cs";
    }	
	
	@Override public void emitObjects(List<VmodlObject> objects)
	{
        beginFile(_filename);
        emitFileHeader(objects);
        for(VmodlObject obj : objects) {
            String namespace = CsStubEmitter.csharpNamespaced(obj.getNamespace());
            if(!namespace.equals(_currentNamespace)) {
                emitEndNamespace();
                _currentNamespace = namespace;
                emitBeginNamespace();
            }
            emitObject(obj);
        }
        emitEndNamespace();
        endFile();
	}
	
	private static String getTopNamespace(VmodlObject obj) {
        String namespace = CsStubEmitter.csharpNamespaced(obj.getNamespace());
        return Common.firstWord(namespace, ".");
	}
	
    private static Collection<String> getTopNamespaces(Collection<VmodlObject> objects) {
        Set<String> topNamespaces = new HashSet<String>();
        if(objects == null) {
            return topNamespaces;
        }
        for(VmodlObject obj : objects) {
            topNamespaces.add(getTopNamespace(obj));
            for(Property prop : obj.getPropertyList()) {
                if(CsStubEmitter.systemTypeName(prop.getDecl(), /*wrapArray =*/ false) != null) {
                    continue;
                }
                VmodlObject pObj = prop.getDecl().getObject();
                if (pObj != null) {
                    topNamespaces.add(getTopNamespace(prop.getDecl().getObject()));
                }
            }
            Collection<String> nestedNs = getTopNamespaces(obj.getNestedList());
            for(String ns : nestedNs) {
                topNamespaces.add(ns);
            }
        }
        return topNamespaces;
    }

	private void emitFileHeader(List<VmodlObject> objects) {
        Collection<String> topNamespaces = getTopNamespaces(objects);
		
		emitLine("/******** WARNING - AUTO GENERATED CODE - DO NOT EDIT ********/");
		emitLine();
        emitLine("using System;");
        emitLine("using VirtualInfrastructure;");
        for(String topNamespace : topNamespaces) {
            emitLine("using ", STUB_NS_ALIAS_PREFIX + topNamespace, " = ", topNamespace, ";");
        }
		emitLine();
		if (_emitPrimitives) {
			emitPrimitives();
		}
	}
	
	private void emitBeginNamespace() {
		emitLine("namespace ", METATYPE_NS_PREFIX + _currentNamespace, " {");
		emitLine();
	}
	
	private void emitEndNamespace() {
		if (_currentNamespace != null) {
			emitLine();
			emitLine("} // namespace ", METATYPE_NS_PREFIX + _currentNamespace);
		}
	}

	private void emitObject(VmodlObject obj) {
		if (obj instanceof ManagedObject) {
			emitManagedObject((ManagedObject)obj);
		}
		else if (obj instanceof DataObject) {
			emitDataObject((DataObject)obj);
		}
	}

	private void emitManagedObject(ManagedObject mo) {
		emitBeginClass(mo);
		emitLine();
        String className = CsStubEmitter.csharpTypeName(mo, CsStubEmitter.NameQualification.Unqualified);
		emitLine("static ", className, "() {");
        indent();
            emitMethodNameInitializers(mo);
        unindent();
		emitLine("}");
		emitLine();
		emitMethodNames(mo, "");
		emitLine();
		emitProperties(mo);
		emitEndClass(mo);
	}

	private void emitProperties(VmodlObject obj) {
		for (Property prop : obj.getPropertyList()) {
			emitProperty(obj, prop);
		}
	}

    private void emitMethodNames(ManagedObject mo, String modifier) {
		VmodlObject baseObj = mo.getBaseObject();
		if (baseObj instanceof ManagedObject) {
			emitMethodNames((ManagedObject)baseObj, "new ");
		}
		for (Method method : mo.getMethodList()) {
            emitMethod(method.getName(), method.getWsdlName(), modifier);
		}
        for (Property prop : mo.getPropertyList()) {
            ManagedProperty moProp = (ManagedProperty)prop;
            emitMethod(moProp.getAccessor().getName(), /*wsdlName=*/null, modifier);
            if (!prop.isReadonly()) {
                emitMethod(moProp.getMutator().getName(), /*wsdlName=*/null, modifier);
            }
        }
	}

	private void emitDataObject(DataObject dao) {
		emitBeginClass(dao);
		emitProperties(dao);
		emitEndClass(dao);
	}

	private void emitBeginClass(VmodlObject obj) {
		_classesBeingEmitted.addLast(obj);
        String className = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Unqualified);
		String staticPropertyModifier = "";
		String classDefnModifier = "";
		String baseName = typeName(obj.getBaseObject(), BASE_METATYPE_NAME); 
		if (!baseName.equals(BASE_METATYPE_NAME)) {
			staticPropertyModifier = "new ";
		}
		if (Common.conflictingContainerNestedType(obj) != null) {
			classDefnModifier += "new ";
		}
		emitLine("public ", classDefnModifier, "class ", className, " : ", baseName);
		emitLine("{");
        indent();
        emitLine("public ", className, "(Type pt, string pp) : base(pt, pp) {}");
		if(obj instanceof ManagedObject || obj instanceof DataObject) {
            String fullClassName = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Qualified);
			emitLine("private static Type MirroredType = typeof(", STUB_NS_ALIAS_PREFIX + fullClassName, ");");
			emitLine("protected override Type GetMyType() { return MirroredType; }");
			emitLine("public static ", staticPropertyModifier, className, " PropertyPath { get { return new ", className, "(MirroredType, ", qq(""), "); } }");
			emitLine();
		}
	}

	private void emitEndClass(VmodlObject obj) {
		for (VmodlObject nestedObj : obj.getNestedList()) {
			emitObject(nestedObj);
		}
        unindent();
        String className = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Unqualified);
		emitLine("} // class ", className);
		_classesBeingEmitted.removeLast();
		emitArrayObject(obj);
	}
	
	private void emitPrimitiveArrays() {
		emitIndexedType(INT_ARRAY_TYPENAME, "int", PROPPATH_TYPENAME, "");
		emitIndexedType(STRING_ARRAY_TYPENAME, "string", PROPPATH_TYPENAME, "");
		emitIndexedType(MANAGED_OBJECT_ARRAY_TYPENAME, "ManagedObject", PROPPATH_TYPENAME, "");
	}

	private void emitPrimitives() {
		emitLine("namespace ", METATYPE_NS, " {");
		emitLine();
		emitPrimitiveArrays();
		emitLine();
		emitLine("}");
	}

	private void emitArrayObject(VmodlObject obj) {
		String keyGetter = "";
		if(obj instanceof DataObject && containsArrayKeyableProperty((DataObject)obj)) {
			Property keyProp = arrayKeyableProperty((DataObject)obj);
			keyGetter = CsStubEmitter.propertyIdentifier(obj, keyProp);
		}
		else if (!(obj instanceof ManagedObject)) {
			// no array key properties
			return;
		}
        String typeName = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Unqualified);
        String fullTypeName = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Qualified);
		if(!"MethodDescription".equals(typeName)) { // MethodDescription gets no array type
			emitIndexedType(typeName + "Array", STUB_NS_ALIAS_PREFIX + fullTypeName, typeName, keyGetter);
		}
	}

    private void emitIndexedType(String className, String keyTypename, String valTypename, String keyGetter) {
		emitLine("public class ", className, " : ", BASE_METATYPE_NAME );
		emitLine("{");
        indent();
            emitLine("public ", className, "(Type pt, string pp) : base(pt, pp) {}");
            String keyIdentifier = DAO_UID_PROP_VMODLNAME;
            String ppKey = keyIdentifier;
            if(keyGetter.length() > 0) {
                ppKey += "." + keyGetter;
            }
            String indexer = String.format("public %s this[%s %s] { get { return new %s(_Provider, _Path + QK(%s)); } }", valTypename, keyTypename, keyIdentifier, valTypename, ppKey);
            emitLine(indexer);
            emitLine("public ", PROPPATH_TYPENAME, " Length { get { return new ", PROPPATH_TYPENAME, "(_Provider, _Path + _Resolver + ", qq(ARRAY_LEN_PROPNAME) ,"); } }");
        unindent();
		emitLine("} // class ", className);
	}

    private void emitMethodNameInitializers(ManagedObject mo) {
        emitLine("MethodNameProvider provider = new MethodNameProvider(MirroredType);");
        for (Method method : mo.getFullMethodList()) {
            emitMethodInit(method);
        }
        for (Property prop : mo.getFullPropertyList()) {
            ManagedProperty moProp = (ManagedProperty)prop;
            emitMethodInit(moProp.getAccessor());
            if (!prop.isReadonly()) {
                emitMethodInit(moProp.getMutator());
            }
        }
        emitLine();
    }

    private void emitMethodInit(Method method) {
        String vmodlMethodName = method.getName();
        String csMethodName = CsStubEmitter.csharpMethodIdentifier(vmodlMethodName);
        emitLine(csMethodName, " = provider[", qq(csMethodName), ",", qq(vmodlMethodName), "];");
    }
    
    private void emitMethod(String vmodlMethodName, String soapMethodName, String modifier) {
		String csMethodName = CsStubEmitter.csharpMethodIdentifier(vmodlMethodName);
		emitLine("public static readonly ", modifier, METHODNAME_TYPENAME, " ", csMethodName, " = null;");
	}	

	private void emitProperty(VmodlObject propProvider, Property prop) {
        String csPropName = CsStubEmitter.propertyIdentifier(propProvider, prop);
		String vmodlPropName = prop.getName();
		String typeName = typeName(prop.getDecl(), PROPPATH_TYPENAME);
		String propertyType = "";
		if (PROPPATH_TYPENAME.equals(typeName)) {
            propertyType = CsStubEmitter.getCsharpTypeName(prop.getDecl(), CsStubEmitter.ArrayTypenameFlag.True, CsStubEmitter.ReflectedTypenameFlag.False);
            if(CsStubEmitter.systemTypeName(prop.getDecl(), /*wrapArray =*/ false) == null) {
			       propertyType = STUB_NS_ALIAS_PREFIX + propertyType;
            }
			propertyType = ", typeof(" + propertyType + ")";
		}
		emitLine("public ", typeName, " ", csPropName, " { get { return new " + typeName, "(_Provider, _Path + _Resolver + ", qq(vmodlPropName), propertyType, "); } }");
	}
    
    private String typeName(VmodlDecl decl, String defaultName) {
        VmodlObject obj = decl.getObject();
        if(!decl.isPrimitive() && obj != null) {
            return typeName(obj, defaultName, decl.isArray() ? ArrayTypenameFlag.True : ArrayTypenameFlag.False);
        }
        if(decl.isArray()) {
            switch(decl.getTypeId()) {
                case INT: {
                    return INT_ARRAY_TYPENAME;
                }
                case STRING: {
                    return STRING_ARRAY_TYPENAME;
                }
                case MANAGED: {
                    return MANAGED_OBJECT_ARRAY_TYPENAME;
                }
            }
        }
        return defaultName;
    }
	
	private String typeName(VmodlObject obj, String defaultName, ArrayTypenameFlag isArray) {
        String vmodlTypeName = obj.getQualifiedVmodlType();
		if(vmodlTypeName.equals(Utils.ManagedObjectClassName) || vmodlTypeName.equals(Utils.DataObjectClassName)) {
			return defaultName;
		} else if(isBuiltin(obj)) {
            return obj.getClassName();
        }
        if(isArray == ArrayTypenameFlag.False || obj instanceof ManagedObject || containsArrayKeyableProperty((DataObject)obj)) {
            String typeName = relativelyQualifiedTypename(obj);
            if(isArray == ArrayTypenameFlag.True) {
                typeName += "Array";
            }
            return typeName;
        }
        return defaultName;
	}
    
	private String typeName(VmodlObject obj, String defaultName) {
		return typeName(obj, defaultName, ArrayTypenameFlag.False);
	}
	
    private String relativelyQualifiedTypename(VmodlObject obj) {
        String typeName = CsStubEmitter.csharpTypeName(obj, CsStubEmitter.NameQualification.Qualified);
        VmodlObject enclosingClass = (_classesBeingEmitted.size() > 0 ? _classesBeingEmitted.getLast() : null);
        typeName = CsStubEmitter.qualifyOnlyAsNecessary(typeName, obj, _currentNamespace, enclosingClass);
        return typeName;
    }

    private boolean containsArrayKeyableProperty(DataObject obj) {
        return arrayKeyableProperty(obj) != null;
    }

    private Property arrayKeyableProperty(DataObject obj) {
		
        Property keyProp;
        if(_keyProperties.containsKey(obj)) {
            keyProp = _keyProperties.get(obj);
        }
        else {
            keyProp = Common.propertyByName(obj, DAO_UID_PROP_VMODLNAME);
            _keyProperties.put(obj, keyProp);
        }
        
        if(keyProp != null) {
            // TypeName and MethodName keys aren't allowed
            if (keyProp.getDecl().getTypeId() == VmodlDecl.TypeId.TYPENAME || keyProp.getDecl().getTypeId() == VmodlDecl.TypeId.METHODNAME) {
                return null;
            }
		
            // Only string, int and managed object keys are allowed
		    if(keyProp.getDecl().getTypeId() != VmodlDecl.TypeId.STRING && keyProp.getDecl().getTypeId() != VmodlDecl.TypeId.INT && keyProp.getDecl().getTypeId() != VmodlDecl.TypeId.MANAGED) {
                return null;
		    }
        }
        
        return keyProp;
    }
	
}

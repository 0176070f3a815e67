package emitters.model;

import emitters.Versions;
import emitters.VmodlEmitter;
import emitters.model.raw.RawObject;
import emitters.model.raw.RawVersion;

import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// It is the root of all VMODL types
public abstract class VmodlObject implements Comparable<VmodlObject>, VmodlApi
{
   public enum Kind
   {
      DataObject,
      Enum,
      ManagedObject,
   }

   final String _source;          // Name of source .vmodl file
   // Raw fields
   protected final String _name;  // Name of this object
   protected final String _package;  // Package name
   protected final String _namespace;  // Namespace derived from the package
   protected final String _wsdlName;  // Old WSDL name
   protected final String _comment;   // Description text
   protected final boolean _isFault;  // Is it a fault object?
   protected final boolean _isUndocumented;  // Is undocumented object?
   protected final boolean _isDeprecated;  // Is deprecated object?
   protected Version _version;   // Version when the object was introduced
   protected final boolean _isInternal;   // Is internal type
   protected final Version _internalBefore;   // Version bound for internal status
   protected VmodlObject _container;  // Parent/containing object
   protected VmodlObject _base;  // Base object

   protected Set<VmodlObject> _descendents = new HashSet<VmodlObject>(); // derived objects
   private SourcePos _sourcePos;  // Where was this object defined
   private String _customName;  // Custom name the object has been aliased to
   private String _customName2;  // Second custom name the object has been aliased to

   public static class SuperTypePair {
      public final VmodlObject object;
      public final Version version;

      SuperTypePair(VmodlObject obj, Version ver) {
         this.object = obj;
         this.version = ver;
      }
   }
   // Derived objects
   private List<SuperTypePair> _versionedSuperTypePairs = null;
   private List<VmodlObject> _nestedList = new ArrayList<VmodlObject>();
   protected final List<Property> _propertyList = new ArrayList<Property>();  // direct properties
   protected final List<Property> _propertyOverrideList = new ArrayList<Property>();    // backdoor-magic for properties overrides and reintroduction
   private List<Property> _enabledPropertyList;   // _propertyList with disabled properties filtered out
   private List<Property> _enabledPropertyOverrideList;   // _propertyOverrideList with disabled properties filtered out
   public List<Property> _propertyListDigest;   //temporary backdoor magic

   protected VmodlObject(RawObject rawObject, RawVersion rawVersion)
   {
      // Raw fields
      _source = rawObject.getSource();
      _name = rawObject.getName();
      _package = rawObject.getPackage();
      _namespace = VmodlEmitter.getNamespace(_package);
      _wsdlName = rawObject.getWsdlName();
      _comment = rawObject.getComment();
      _isFault = rawObject.isFault();
      _isUndocumented = rawObject.isUndocumented();
      _isDeprecated = rawObject.isDeprecated();
      // With no raw version the version stays null until setVersion is called.
      if (rawVersion != null) {
         _version = rawVersion.getVersion();
      }
      _isInternal = rawObject.isInternal();
      _internalBefore = rawObject.internalBefore();
   }

   /**
    * The container must not be null. Every call appends to the container's nested list, so calling
    * twice lists this object twice.
    */
   public void setContainer(VmodlObject container)
   {
      _container = container;
      container._nestedList.add(this);
   }

   public void setBaseObject(VmodlObject base)
   {
      _base = base;
      if (_base != null) {
         _base._descendents.add(this);
      }
   }

   /**
    * Replaces the list filled by setContainer; entries already added there are dropped.
    */
   public void setNestedList(List<VmodlObject> nestedList)
   {
      _nestedList = nestedList;
   }

   public void setVersion(Version version)
   {
      _version = version;
   }

   public void setSourcePos(SourcePos sourcePos)
   {
      _sourcePos = sourcePos;
   }

   /**
    * A non-null alias can be set once; a second call throws. Setting null leaves the alias unset.
    */
   public void setCustomName(String name)
   {
      if (_customName != null) {
         throw new RuntimeException(getFullClassName() + ": already aliased to " + _customName);
      }
      _customName = name;
   }

   public void setCustomName2(String name)
   {
      if (_customName2 != null) {
         throw new RuntimeException(getFullClassName() + ": already aliased to " + _customName2);
      }
      _customName2 = name;
   }

   public void addProperty(Property property) {
      _propertyList.add(property);
      if (property.getVersion().getKind() != Version.Kind.DISABLED) {
         // Before any skipped property exists there is no digest list, and digesting falls back to
         // _propertyList.
         if (_propertyListDigest != null) {
            _propertyListDigest.add(property);
         }
      }
   }

   /**
    * Adds a skipped property to the digest property list only; the regular
    * property list never contains a skipped property.
    */
   public void addSkippedProperty(Property property)
   {
      // The digest list is created on the first skipped property as a copy of all properties added
      // so far, disabled ones included. From then on addProperty appends only non-disabled
      // properties to it, after the skipped ones in call order.
      if (_propertyListDigest == null) {
         _propertyListDigest = new ArrayList<Property>(_propertyList);
      }
      _propertyListDigest.add(property);
   }

   /**
    * Bases are set up first, up the whole chain. The null check makes this run once per object, so
    * properties added afterwards never reach the enabled lists.
    */
   public void setupEnabledLists() {
      if (_base != null) {
         _base.setupEnabledLists();
      }
      if (_enabledPropertyList == null) {
         _enabledPropertyList = filterOutDisabledProperties(_propertyList);
         _enabledPropertyOverrideList = filterOutDisabledProperties(_propertyOverrideList);
      }
   }

   /**
    * Keeps input order; the input list is not changed.
    */
   private List<Property> filterOutDisabledProperties(List<Property> list) {
      List<Property> result = new ArrayList<Property>();
      for (Property p : list) {
         if (p.getVersion().getKind() != Version.Kind.DISABLED) {
            result.add(p);
         }
      }
      return result;
   }

   /**
    * Inherits a base object under a nested, versioned base object relationship.
    * Includes properties, overriding inherited properties if necessary.
    *
    * @param base the versioned base object
    * @param forVersion the version for which the versioned base object matches
    *        this object
    * @return true if the base object has properties to inherit
    */
   public boolean addVersionedBaseObject(VmodlObject base, Version forVersion) {
      // Only the base's direct properties count here. A base with none returns false before
      // anything is recorded, so getVersionedSuperTypes stays null until some base with properties
      // is added.
      boolean inheritedProperties = false;
      // Inherit base properties
      if (base.hasProperties()) {
         inheritedProperties = true;
      } else {
         // no need to inherit properties from base
         return inheritedProperties;
      }
      if (_versionedSuperTypePairs == null) {
         _versionedSuperTypePairs = new ArrayList<SuperTypePair>();
      }
      _versionedSuperTypePairs.add(new SuperTypePair(base, forVersion));

      // Each base property is matched by name against this object's direct properties. A match is
      // moved out of _propertyList into _propertyOverrideList. The removal shifts later indices,
      // so the scan stops at the first match. A second base property with the same name then finds
      // nothing to move.
      for (int bi = 0; bi < base._propertyList.size(); bi++) {
         Property baseProp = base._propertyList.get(bi);
         int pi = 0;
         boolean found = false;
         // Check if property was already present
         for (; pi < _propertyList.size(); pi++) {
            Property thisProp = _propertyList.get(pi);
            if (baseProp.getName().equals(thisProp.getName())) {
               found = true;
               // Property overrides backed by _propertyOverrideList
               _propertyOverrideList.add(thisProp);
               _propertyList.remove(pi);
               break;
            }
         }

         // A base property this object does not declare is copied only when forVersion is an
         // ancestor of the property's version. The copy is rebound to forVersion and added as an
         // override, never as a direct property.
         if (!found && Versions.isAncestor(forVersion, baseProp.getVersion())) {
            // Properties that only exist in the versioned base object.
            Property prop;
            if (baseProp instanceof ManagedProperty) {
               prop = new ManagedProperty((ManagedProperty)baseProp, forVersion);
            } else if (baseProp instanceof DataProperty) {
               prop = new DataProperty((DataProperty)baseProp, forVersion);
            } else {
               // Only managed and data properties can be copied; any other property class stops
               // the build.
               throw new RuntimeException("Unknown property type: " + baseProp.getClass().getName());
            }
            _propertyOverrideList.add(prop);
         }
      }
      // return true if we inherited any properties
      return inheritedProperties;
   }

   public String getSource()
   {
      return _source;
   }

   public String getName()
   {
      return _name;
   }

   public String getClassName() {
      return _name;
   }

   public String getPackage()
   {
      return _package;
   }

   public String getNamespace()
   {
      return _namespace;
   }

   public String getWsdlName()
   {
      return _wsdlName;
   }

   public String getComment()
   {
      return _comment;
   }

   public boolean isFault()
   {
      return _isFault;
   }

   public boolean isUndocumented()
   {
      return _isUndocumented;
   }

   public boolean isDeprecated()
   {
      return _isDeprecated;
   }

   public Version getVersion()
   {
      return _version;
   }

   public boolean isInternal()
   {
      return _isInternal;
   }

   public Version getInternalBefore()
   {
      return _internalBefore;
   }

   public VmodlObject getContainer()
   {
      return _container;
   }

   public VmodlObject getBaseObject()
   {
      return _base;
   }

   /**
    * Root base first, direct base last; for C extending B extending A this gives [A, B].
    */
   public List<VmodlObject> getBaseObjectList()
   {
      List<VmodlObject> list = new ArrayList<VmodlObject>();
      VmodlObject base = _base;
      while (base != null) {
         list.add(0, base);
         base = base._base;
      }

      return list;
   }

   public Set<VmodlObject> getDescendents()
   {
      return _descendents;
   }

   public SourcePos getSourcePos()
   {
      return _sourcePos;
   }

   /**
    * Returns the live list, not a copy.
    */
   public Collection<VmodlObject> getNestedList()
   {
      return _nestedList;
   }

   /**
    * Outermost container first; for C nested in B nested in A this gives [A, B].
    */
   public List<String> getContainerNameList()
   {
      List<String> list = new ArrayList<String>();
      if (_container != null) {
         list.addAll(_container.getContainerNameList());
         list.add(_container._name);
      }

      return list;
   }

   // Return name including containers (e.g. owner.member)
   public String getFullClassName()
   {
      if (_container == null) {
         return _name;
      } else {
         return VmodlEmitter.join(getContainerNameList(), ".") + "." + _name;
      }
   }

   public String getCustomName()
   {
      return _customName;
   }

   public String getCustomName2()
   {
      return _customName2;
   }

   public VmodlObject getRootContainer() {
      VmodlObject cont = this;
      while (cont.getContainer() != null) {
         cont = cont.getContainer();
      }
      return cont;
   }

   // Return fully qualified VMODL type (e.g. vim.event.TaskEvent)
   public String getQualifiedVmodlType()
   {
      // An empty package gives the full class name with no leading dot.
      if (_package.isEmpty()) {
         return getFullClassName();
      } else {
         return _package + "." + getFullClassName();
      }
   }

   public boolean hasProperties()
   {
      return !_propertyList.isEmpty();
   }

   public int getPropertiesCount() {
      return _propertyList.size();
   }

   public List<Property> getPropertyList()
   {
      return _propertyList;
   }

   /** Get the full list of properties for this object, including those inherited from base objects.
    *  If an object re-introduces an inherited property, the re-introduced property is included
    *  while the inherited one is excluded.
    */
   public List<Property> getFullPropertyList() {
      if (_base == null) {
         // most common case
         return _propertyList;
      }
      // Inherited entries come first in base order. A redefined name replaces the inherited entry
      // in place, and new names are appended. For example, base [a, b] with direct [b2, c], where
      // b2 is named b, gives [a, b2, c].
      List<Property> properties = new ArrayList<Property>(_base.getFullPropertyList());
      // only inherited entries are candidates for replacement
      int baseSize = properties.size();
      for (Property myProp : _propertyList) {
         boolean found = false;
         for (int i = 0; i < baseSize; i++) {
            Property baseProp = properties.get(i);
            if (baseProp.getName().equals(myProp.getName())) {
               properties.set(i, myProp);
               found = true;
               break;
            }
         }
         if (!found) {
            properties.add(myProp);
         }
      }
      return properties;
   }

   /** Get the direct properties of this object together with the override properties. */
   public List<Property> getPropertyListWithOverrides() {
      List<Property> properties = new ArrayList<Property>(_propertyList);
      properties.addAll(_propertyOverrideList);
      return properties;
   }

   public List<SuperTypePair> getVersionedSuperTypes() {
      return _versionedSuperTypePairs;
   }

   public Set<VmodlObject> getHardDependencies()
   {
      return getDependencies(true, false, false, false);
   }

   public Set<VmodlObject> getSoftDependencies()
   {
      return getDependencies(false, true, false, false);
   }

   public Set<VmodlObject> getAllDependencies()
   {
      return getDependencies(true, true, true, false);
   }

   public Set<VmodlObject> getAllAsToplevelDependencies(boolean wantFaults) {
      return getDependencies(true, true, wantFaults, true);
   }

   // Constructs a set of dependent objects, selecting hard dependencies,
   // soft dependencies, faults, and whether nested objects are used as toplevel.
   private Set<VmodlObject> getDependencies(boolean wantHard, boolean wantSoft, boolean wantFaults,
                                            boolean nestedAsToplevel)
   {
      // Faults are only collected along with soft dependencies. Nested-as-toplevel needs the hard
      // set, because that is the set copied out.
      if (wantFaults && !wantSoft) {
         throw new RuntimeException("Cannot get faults without soft dependencies.");
      }
      if (nestedAsToplevel && !wantHard) {
         throw new RuntimeException("Cannot get nested as toplevel without hard dependencies.");
      }
      Set<VmodlObject> dependSet = new HashSet<VmodlObject>();
      Set<VmodlObject> hardDependSet = new HashSet<VmodlObject>();

      if (wantHard) {
         // Add base object as dependency
         if (_base != null) {
            hardDependSet.add(_base);
         }
      }

      // Check fields for dependencies
      Collection<VmodlDecl> referencedDecls = getReferencedDecls(wantFaults);
      for (VmodlDecl decl : referencedDecls) {
         VmodlObject obj = decl.getObject();
         // Declarations with no object, and references to this object itself, add no dependency.
         if (obj == null || obj == this) {
            continue;
         }

         // Nested objects and toplevel enums are always hard. Other toplevel objects are added
         // only when soft dependencies are wanted.
         if (obj._container != null) {
            // Inner object => add as a hard dependency because it is
            // not a toplevel object requiring a forward declaration
            hardDependSet.add(obj);
         } else {
            // Toplevel object
            if (decl.isEnum()) {
               hardDependSet.add(obj);
            } else if (wantSoft){
               dependSet.add(obj);
            }
         }
      }
      // With nestedAsToplevel, nested dependencies are kept as they are. Otherwise each hard
      // dependency is replaced by its outermost container, so a reference to A.B yields A.
      if (nestedAsToplevel) {
         dependSet.addAll(hardDependSet);
      } else if (wantHard) {
         // Get toplevel container
         for (VmodlObject obj : hardDependSet) {
            while (obj._container != null) {
               obj = obj._container;
            }
            dependSet.add(obj);
         }
      }

      // Include dependencies of nested objects
      for (VmodlObject nestedObj : _nestedList) {
         dependSet.addAll(nestedObj.getDependencies(wantHard, wantSoft, wantFaults, nestedAsToplevel));
      }
      // Remove self-dependency
      dependSet.remove(this);

      return dependSet;
   }

   // Indicates whether this object derives from the given base object
   private boolean derivesFrom(VmodlObject other)
   {
      VmodlObject base = getBaseObject();
      while (base != null) {
         if (base == other) {
            return true;
         }
         base = base.getBaseObject();
      }
      return false;
   }

   // Check if this object derives from the given other object or any object nested in it
   private boolean derivesFromWithNested(VmodlObject other)
   {
      ArrayDeque<VmodlObject> queue = new ArrayDeque<VmodlObject>();
      queue.add(other);
      while (!queue.isEmpty()) {
         VmodlObject obj = queue.remove();
         if (derivesFrom(obj)) {
            return true;
         }
         queue.addAll(obj.getNestedList());
      }
      return false;
   }

   // Check if this object's properties use other as an enum, or any object nested in other
   private boolean usesEnumOrNested(VmodlObject other)
   {
      ArrayDeque<VmodlObject> queue = new ArrayDeque<VmodlObject>();
      // Enums are checked directly; for other objects only their nested objects are checked.
      if (other.getKind() == Kind.Enum) {
         queue.add(other);
      } else {
         queue.addAll(other.getNestedList());
      }

      while (!queue.isEmpty()) {
         VmodlObject obj = queue.remove();
         for (Property prop : getPropertyList()) {
            if (prop.getDecl().getObject() == obj) {
               return true;
            }
         }
         queue.addAll(obj.getNestedList());
      }
      return false;
   }

   // Indicates whether this object depends on the given object, base
   // object or nested object
   public boolean dependsOn(VmodlObject other)
   {
      ArrayDeque<VmodlObject> queue = new ArrayDeque<VmodlObject>();
      queue.add(this);
      while (!queue.isEmpty()) {
         VmodlObject obj = queue.remove();
         if (obj.derivesFromWithNested(other) ||
             obj.usesEnumOrNested(other))
          {
            return true;
         }
         queue.addAll(obj.getNestedList());
      }
      return false;
   }

   /**
    * Ordering uses the qualified VMODL type only.
    */
   @Override
   public int compareTo(VmodlObject obj)
   {
      return getQualifiedVmodlType().compareTo(obj.getQualifiedVmodlType());
   }

   /**
    * Only the WSDL name goes into the digest at this level.
    */
   void updateDigest(MessageDigest digest) {
      Versions.logDigesting("Object %s", _wsdlName);
      digest.update(VmodlDecl.toBytes(_wsdlName));
   }

   public void updateDigestRecursive(MessageDigest digest) {
      // A skipped version drops the whole subtree, nested objects included. The early return also
      // keeps the logger nesting calls paired.
      if (Versions.skipDigesting(_version)) {
         return;
      }

      updateDigest(digest);
      Versions.digestLoggerIncreaseNesting();
      if (_base != null) {
         // The base contributes only its WSDL name, not its properties. A base named DynamicData
         // contributes nothing.
         if (!_base._wsdlName.equals("DynamicData")) {
            _base.updateDigest(digest);
         }
      }

      // Digest the property list used by the emitter
      List<Property> properties = (_propertyListDigest != null)
                                  ? _propertyListDigest
                                  : _propertyList;
      for (Property property : properties) {
         property.updateDigest(digest);
      }

      // digest the overrides after digesting base selection and
      // regular properties
      for (Property property : _propertyOverrideList) {
         property.updateDigest(digest);
      }
      for (VmodlObject object : _nestedList) {
         object.updateDigestRecursive(digest);
      }
      Versions.digestLoggerDecreaseNesting();
   }

   static final String indent = "   ";
   static final String doubleIndent = indent + indent;

   public void print()
   {
      System.out.println();
      System.out.println("=== " + getKind() + " " + getQualifiedVmodlType());
      System.out.print("Defined at: ");
      if (_sourcePos != null) {
         System.out.println(_sourcePos.absoluteName + " line " + _sourcePos.line + " column " + _sourcePos.column);
      } else {
         System.out.println("unknown");
      }
      System.out.println("Name: " + _name);
      System.out.println("Package: " + _package);
      System.out.println("Namespace: " + _namespace);
      System.out.println("Wsdl name: " + (_wsdlName != null ? _wsdlName : "None"));
      System.out.println("Is deprecated: " + _isDeprecated);
      System.out.println("Is undocumented: " + _isUndocumented);
      System.out.println("Is fault: " + _isFault);
      System.out.println("Version: " + (_version != null ? _version.getVmodlName() : "None"));
      System.out.println("Is internal: " + _isInternal);
      System.out.println("Internal before: " + (_internalBefore != null ? _internalBefore.getVmodlName() : "None"));
      System.out.println("Container: " + (_container != null ? _container.getQualifiedVmodlType() : "None"));
      System.out.println("Base: " + (_base != null ? _base.getQualifiedVmodlType() : "None"));
      System.out.print("Nested list:");
      for (VmodlObject nested : _nestedList) {
         System.out.print(" " + nested.getQualifiedVmodlType());
      }
      System.out.println();
      System.out.println("Properties:");
      for (Property property : _propertyList) {
         property.print(indent);
         System.out.println();
      }
      System.out.println("Override properties:");
      for (Property property : _propertyOverrideList) {
         property.print(indent);
         System.out.println();
      }
      System.out.println("Enabled properties:");
      if (_enabledPropertyList != null) {
         for (Property property : _enabledPropertyList) {
            property.print(indent);
            System.out.println();
         }
      }
      System.out.println("Enabled override properties:");
      if (_enabledPropertyOverrideList != null) {
         for (Property property : _enabledPropertyOverrideList) {
            property.print(indent);
            System.out.println();
         }
      }
      System.out.println("Digest properties:");
      if (_propertyListDigest != null) {
         for (Property property : _propertyListDigest) {
            property.print(indent);
            System.out.println();
         }
      }
   }

   //////////////////////////////////////////////////////////////////
   // Abstract methods for VmodlObject subclasses
   //////////////////////////////////////////////////////////////////

   public abstract Kind getKind();

   // Return all VMODL declarations referenced by this object
   public abstract Collection<VmodlDecl> getReferencedDecls(boolean wantFaults);
}

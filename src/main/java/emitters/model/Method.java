/*
 * Holds one API method of a model object: its return declaration, its parameters and faults in
 * order, privilege data, flags and version, mostly filled by setters after construction. The WSDL
 * name and the custom name can each be set only once. updateDigest feeds the WSDL name and the
 * return, parameter and fault declarations into a shared MessageDigest. print writes a readable
 * summary to standard output. A static task return declaration is shared by all methods and can be
 * set once between resets.
 */
package emitters.model;

import emitters.Versions;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import vmodl.ssoToken;

public class Method implements VmodlApi {
   public Method(final VmodlObject container,
                 final String name,
                 final VmodlDecl returnDecl,
                 final String privId,
                 final Version version,
                 final String comment) {
      _container = container;
      _name = name;
      _comment = comment;
      _returnDecl = returnDecl;
      _privId = privId;
      _version = version;
   }

   /**
    * Package-level shortcut that passes a null privilege id.
    */
   Method(final VmodlObject container,
          final String name,
          final VmodlDecl returnDecl,
          final Version version,
          final String comment) {
      this(container, name, returnDecl, null, version, comment);
   }

   /**
    * Copies a method under a different privilege id. The parameter and fault lists are copied into
    * new lists that hold the same elements. Events, the dynamic-privilege flag, subclass
    * privileges, the SSO token, the internal-before version, the custom name and the source
    * position are not copied and keep their defaults.
    */
   Method(final Method m, final String privId) {
      _container = m._container;
      _name = m._name;
      _wsdlName = m._wsdlName;
      _comment = m._comment;
      _returnDecl = m._returnDecl;
      _parameterList.addAll(m._parameterList);
      _faultList.addAll(m._faultList);
      _privId = privId;
      _isTask = m._isTask;
      _isMultibody = m._isMultibody;
      _isDeprecated = m._isDeprecated;
      _isUndocumented = m._isUndocumented;
      _version = m._version;
      _isInternal = m._isInternal;
      _isExplicitlyInternal = m._isExplicitlyInternal;
   }

   /**
    * A second call throws, even with the same name. Because the copy constructor carries the WSDL
    * name over, calling this on a copy whose source had one also throws.
    */
   public void setWsdlName(final String wsdlName) {
      if (_wsdlName != null) {
         throw new RuntimeException("WSDL name redefinition");
      }
      _wsdlName = wsdlName;
   }

   public void addParameter(final Parameter parameter) {
      _parameterList.add(parameter);
   }

   public void addFault(final DataObject fault) {
      _faultList.add(fault);
   }

   /**
    * The list is created on first use, so getEvents returns null until an event is added.
    */
   public void addEvent(final String event) {
      if (_events == null) {
         _events = new ArrayList<String>();
      }
      _events.add(event);
   }

   public void setIsDynamicPrivs(final boolean isDynamic) {
      _isDynamicPrivs = isDynamic;
   }

   /**
    * Stores the caller's map itself, so later changes to that map show through here.
    */
   public void setSubclassPrivileges(final Map<String, String> subclassPrivs) {
      _subclassPrivs = subclassPrivs;
   }

   public void setSSOToken(final ssoToken ssoToken) {
      _ssoToken = ssoToken;
   }

   public void setTask() {
      _isTask = true;
   }

   public void setMultibody() {
      _isMultibody = true;
   }

   public void setUndocumented() {
      _isUndocumented = true;
   }

   public void setDeprecated() {
      _isDeprecated = true;
   }

   public void setInternal() {
      _isInternal = true;
   }

   public void setExplicitlyInternal(final boolean internal) {
      _isExplicitlyInternal = internal;
   }

   public void setInternalBefore(Version internalBefore) {
      _internalBefore = internalBefore;
   }

   /**
    * A second call throws, and the message names the method and the custom name already set.
    */
   public void setCustomName(final String customName) {
      if (_customName != null) {
         throw new RuntimeException(_container.getFullClassName() + "." + getName() +
                                    ": the custom ID is already set to " + _customName);
      }
      _customName = customName;
   }

   @Override
   public void setSourcePos(final SourcePos sourcePos) {
      _sourcePos = sourcePos;
   }

   public VmodlObject getContainer() {
      return _container;
   }

   @Override
   public String getName() {
      return _name;
   }

   @Override
   public String getWsdlName() {
      return _wsdlName;
   }

   /**
    * Example: a container with qualified VMODL type a.B and a method named c gives a.B.c.
    */
   public String getQualifiedName() {
      return _container.getQualifiedVmodlType() + '.' + _name;
   }

   @Override
   public String getComment() {
      return _comment;
   }

   public VmodlDecl getReturnDecl() {
      return _returnDecl;
   }

   /**
    * Returns the live list; addParameter appends in call order, which is also the order used by
    * the digest.
    */
   public List<Parameter> getParameterList() {
      return _parameterList;
   }

   public List<DataObject> getFaultList() {
      return _faultList;
   }

   /**
    * Null when no event was added, so callers must check before iterating.
    */
   public Iterable<String> getEvents() {
      return _events;
   }

   public String getPrivilegeId() {
      return _privId;
   }

   public boolean isDynamicPrivs() {
      return _isDynamicPrivs;
   }

   public Map<String, String> getSubclassPrivileges() {
      return _subclassPrivs;
   }

   public ssoToken getSSOToken() {
      return _ssoToken;
   }

   public boolean isTask() {
      return _isTask;
   }

   public boolean isMultibody() {
      return _isMultibody;
   }

   @Override
   public boolean isUndocumented() {
      return _isUndocumented;
   }

   public boolean isDeprecated() {
      return _isDeprecated;
   }

   @Override
   public Version getVersion() {
      return _version;
   }

   @Override
   public boolean isInternal() {
      return _isInternal;
   }

   public boolean isExplicitlyInternal() {
      return _isExplicitlyInternal;
   }

   @Override
   public Version getInternalBefore() {
      return _internalBefore;
   }

   public String getCustomName() {
      return _customName;
   }

   @Override
   public SourcePos getSourcePos() {
      return _sourcePos;
   }

   /**
    * Methods whose version Versions.skipDigesting selects add nothing. Otherwise the result
    * depends on the WSDL name, then the return declaration, then each parameter and fault in list
    * order. Reordering parameters or faults therefore changes the digest, while changing only the
    * VMODL name does not.
    */
   void updateDigest(final MessageDigest digest) {
      if (Versions.skipDigesting(_version)) {
         return;
      }

      Versions.logDigesting("Method %s", _wsdlName);

      digest.update(VmodlDecl.toBytes(_wsdlName));

      // Nesting only affects digest logging and is undone after the nested declarations.
      Versions.digestLoggerIncreaseNesting();

      // We don't care about the name of the method here because we can use the WSDL name.
      _returnDecl.updateDigest(digest);
      for (final Parameter parameter : _parameterList) {
         parameter.updateDigest(digest);
      }
      for (final DataObject fault : _faultList) {
         fault.updateDigest(digest);
      }

      Versions.digestLoggerDecreaseNesting();
   }

   /**
    * Writes one header line with the name, the WSDL name or None, the task and internal markers
    * and the version, then indented lines for the return, parameters and faults when present.
    */
   void print() {
      System.out.print("   ");
      System.out.print("Name: " + _name);
      System.out.print(", WSDL name: " + (_wsdlName != null ? _wsdlName : "None"));
      if (_isTask) {
         System.out.print(", @task");
      }
      if (_isInternal) {
         System.out.print(", @internal");
      }

      // Unlike the return declaration, the version is printed without a null check.
      System.out.print(", Version: " + _version.getVmodlName());

      if (_internalBefore != null) {
         System.out.print(" internal before: " + _internalBefore.getVmodlName());
      }
      System.out.println();
      if (_returnDecl != null) {
         System.out.print("      ");
         System.out.print("Returns: ");
         _returnDecl.print();
         System.out.println();
      }
      if (!_parameterList.isEmpty()) {
         System.out.print("      ");
         System.out.println("Parameters:");
      }
      for (final Parameter parameter : _parameterList) {
         System.out.print("      ");
         parameter.print("   ");
         System.out.println();
      }
      if (!_faultList.isEmpty()) {
         System.out.print("      ");
         System.out.print("Faults:");
         for (final DataObject fault : _faultList) {
            System.out.print(" " + fault.getQualifiedVmodlType());
         }
         System.out.println();
      }
   }

   private final VmodlObject _container;
   private final String _name;
   private String _wsdlName;
   private final String _comment;
   private final VmodlDecl _returnDecl;
   private final List<Parameter> _parameterList = new ArrayList<Parameter>();
   private final List<DataObject> _faultList = new ArrayList<DataObject>();
   private List<String> _events;
   private final String _privId;
   private boolean _isDynamicPrivs;
   private Map<String, String> _subclassPrivs;
   private ssoToken _ssoToken;
   private boolean _isTask;
   private boolean _isMultibody;
   private boolean _isUndocumented;
   private boolean _isDeprecated;
   private final Version _version;
   private boolean _isInternal;
   private boolean _isExplicitlyInternal;
   private Version _internalBefore;
   private String _customName;
   private SourcePos _sourcePos;

   /**
    * Clears the shared task return declaration so that setTaskReturnType can be called again.
    */
   public static void resetTaskReturnDecl() {
      _taskReturnDecl = null;
   }

   /**
    * Throws if any declaration is already set, even the same one; resetTaskReturnDecl must run
    * first.
    */
   public static void setTaskReturnType(final VmodlDecl decl) {
      if (_taskReturnDecl != null) {
         throw new RuntimeException("Task return type should only be set once");
      }
      _taskReturnDecl = decl;
   }

   public static VmodlDecl taskReturnDecl() {
      return _taskReturnDecl;
   }

   /**
    * A single value shared by every Method in the process, not kept per instance.
    */
   private static VmodlDecl _taskReturnDecl;
}

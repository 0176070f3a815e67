/*
 * Models a managed object type that owns methods as well as properties. Methods must have distinct
 * names within one object. setupEnabledLists builds, once, the sublist of methods whose version
 * kind is not disabled. getFullMethodList walks the base chain so inherited methods come first,
 * applying per-subclass privilege overrides. getReferencedDecls collects the decls its properties
 * and methods use, and updateDigestRecursive adds each method to the digest after the inherited
 * state.
 */
package emitters.model;

import emitters.model.raw.RawObject;
import emitters.model.raw.RawVersion;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManagedObject extends VmodlObject {

   public ManagedObject(RawObject rawObject, RawVersion rawVersion)
   {
      super(rawObject, rawVersion);

      _isSessionSpecific = rawObject.isSessionSpecific();
   }

   public void addMethod(Method method)
   {
      // Linear scan by name: a second method with an existing name throws, whatever its
      // parameters, so overloads are rejected.
      for (Method meth : _methodList) {
         if (meth.getName().equals(method.getName())) {
            throw new RuntimeException(String.format(
                         "Overloaded methods not allowed in '%s'", method.getName()));
         }
      }
      _methodList.add(method);
   }

   public void setupEnabledLists()
   {
      super.setupEnabledLists();

      // Built only on the first call; methods added after that are not reflected in the enabled
      // list.
      if (_enabledMethodList == null) {
         _enabledMethodList = new ArrayList<Method>();
         for (Method method : _methodList) {
            if (method.getVersion().getKind() != Version.Kind.DISABLED) {
               _enabledMethodList.add(method);
            }
         }
      }
   }

   public List<Method> getMethodList()
   {
      return _methodList;
   }

   /**
    * Returns null until setupEnabledLists has run.
    */
   public List<Method> getEnabledMethodList()
   {
      return _enabledMethodList;
   }

   /**
    * Get a list of methods, including ones inherited from parent classes
    *
    * @return list of methods
    */
   public List<Method> getFullMethodList()
   {
      return getFullMethodList(getQualifiedVmodlType());
   }

   /**
    * forClass stays the qualified type of the object the call started on while recursion climbs
    * the base chain, so a base method can carry a privilege meant for the subclass. If Base
    * declares a method whose subclass map holds Derived mapped to P, calling on Derived returns a
    * copy of that method with privilege id P, while calling on Base returns the method itself.
    * Base methods are listed before own ones and same-named methods are not merged.
    */
   private List<Method> getFullMethodList(String forClass)
   {
      List<Method> methods = new ArrayList<Method>();

      if (_base != null) {
         ManagedObject baseMobj = (ManagedObject) _base;
         methods.addAll(baseMobj.getFullMethodList(forClass));
      }

      for (Method method : _methodList) {
         Map<String, String> subclassPrivs = method.getSubclassPrivileges();
         String privId;
         if ((subclassPrivs != null) &&
                 ((privId = subclassPrivs.get(forClass)) != null)) {
            methods.add(new Method(method, privId));
         } else {
            methods.add(method);
         }
      }
      return methods;
   }

   public boolean isSessionSpecific()
   {
      return _isSessionSpecific;
   }

   /**
    * Get the object kind
    */
   public Kind getKind()
   {
      return Kind.ManagedObject;
   }

   public Set<VmodlDecl> getReferencedDecls(boolean wantFaults)
   {
      return getReferencedDecls(wantFaults, true);
   }

   /**
    * The set holds property decls, method parameter decls and, when asked, return decls, the
    * shared task return decl for task methods, and each fault wrapped as a DATA decl.
    */
   public Set<VmodlDecl> getReferencedDecls(boolean wantFaults, boolean wantRetTypes)
   {
      Set<VmodlDecl> declSet = new HashSet<VmodlDecl>();
      for (Property p : _propertyList) {
         declSet.add(p.getDecl());
      }

      for (Method m : _methodList) {
         /* Method return types */
         if (wantRetTypes) {
            declSet.add(m.getReturnDecl());

            if (m.isTask()) {
               declSet.add(Method.taskReturnDecl());
            }
         }

         /* Method parameters */
         for (Parameter f : m.getParameterList()) {
            declSet.add(f.getDecl());
         }

         /* Method faults */
         if (wantFaults) {
            for (DataObject f : m.getFaultList()) {
               declSet.add(new VmodlDecl(VmodlDecl.TypeId.DATA, f));
            }
         }
      }

      return declSet;
   }

   public void updateDigestRecursive(MessageDigest digest)
   {
      // Methods are digested after the inherited state and in declaration order, so either order
      // affects the digest.
      super.updateDigestRecursive(digest);

      for (Method method : _methodList) {
         method.updateDigest(digest);
      }
   }

   public void print()
   {
      super.print();

      System.out.println("Methods:");
      for (Method method : _methodList) {
         method.print();
      }

      System.out.println("Enabled methods:");
      if (_enabledMethodList != null) {
         for (Method method : _enabledMethodList) {
            method.print();
         }
      }

      System.out.println("Is session-specific: " + _isSessionSpecific);
   }

   private List<Method> _methodList = new ArrayList<Method>();
   private List<Method> _enabledMethodList;
   private boolean _isSessionSpecific;
}

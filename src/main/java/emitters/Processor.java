/*
 * Drives one emitter run: vmodlMain initializes the VmodlProcessor and Versions, then hands lists
 * of emitter factories to the processor in a fixed order, resetting it after each list, and ends
 * with the XML and WSDL emitters. The options and processor live in static fields, so processList
 * and processXmlEmitters only work after vmodlMainImpl has stored them. computeVersions gives a
 * version to every registered enum, data object and managed object and checks it against the base
 * type. The validate methods reject bad @linkable properties and subclass privilege lists by
 * throwing. filterNestedObjects prunes nested objects by target version.
 */
package emitters;

import emitters.core.Options;
import emitters.core.SyntaxException;
import emitters.core.VmodlProcessor;
import emitters.model.DataObject;
import emitters.model.ManagedObject;
import emitters.model.Method;
import emitters.model.Property;
import emitters.model.Version;
import emitters.model.VmodlDecl;
import emitters.model.VmodlObject;
import emitters.wsdl.WSDLGenerator;
import emitters.wsdl.WSDLGenerator2;
import emitters.wsdl.XMLGenerator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import vmodl.service;

/**
 * Processes a VmodlProcessor by invoking all of our emitters in a workable order and with a common environment.
 */
public class Processor {

   /**
    * Set by setupEmitterLists at the start of each run; processXmlEmitters and its factories read
    * the XML and WSDL settings from here.
    */
   private static Options _options;
   /**
    * The processor of the current run; every list of factories is handed to it, and it is reset
    * afterwards.
    */
   private static VmodlProcessor _processor;
   /**
    * Compute versions for every Data Object/ManagedObject and enum
    */
   public static void computeVersions() {
      // Repeats full passes over the registry until a pass assigns no new version and leaves no
      // type unresolved; a type whose base has no version yet is resolved on a later pass, after
      // its base got one.
      boolean versionSetForAll = false;

      while(versionSetForAll == false) {
         versionSetForAll = true;
         for (VmodlObject obj : ObjectRegistry.getAllObjects()) {
            String name = obj.getQualifiedVmodlType();
            Version objVersion = obj.getVersion();

            VmodlObject baseObj = obj.getBaseObject();
            // Do this only for Managed Objects, data objects and enums
            switch (obj.getKind()) {
            case Enum:
            case DataObject:
            case ManagedObject:
               // The root classes (ManagedObject, DataObject and the dynamic types) must be
               // version0: a missing version becomes version0 and any other version is an error.
               // Versions are compared by identity.
               if (name.equals(Utils.ManagedObjectClassName) ||
                   name.equals(Utils.DataObjectClassName) ||
                   name.equals(Utils.DynamicDataClassName) ||
                   name.equals(Utils.DynamicPropertyClassName) ||
                   name.equals(Utils.DynamicArrayClassName)) {
                  if (objVersion == null)
                     objVersion = Versions._vmodlVersion0;
                  else if (objVersion != Versions._vmodlVersion0)
                     throw new RuntimeException("Version of class "+name+" ("+obj.getVersion().getVmodlName()+")"+" should be version0");
               }
               else if (baseObj != null) {
                  Version baseObjVersion = baseObj.getVersion();
                  if (baseObjVersion != null) {
                     // With no own version, a base at version0 gives the release-tag default for
                     // this name; otherwise the type inherits the base version only if its name
                     // lies under the base version's package prefix. Example: package
                     // "vim.version" gives prefix "vim.", so "hostd.Foo", read as "vim.Foo",
                     // inherits it, while "other.Foo" throws. A package with no dot gives an empty
                     // prefix, which every name matches.
                     if (objVersion == null) {
                        if( baseObjVersion == Versions._vmodlVersion0) {
                           objVersion = Versions.onUnspecifiedReleaseTag(name);
                        } else {
                           String sourcePackage = baseObjVersion.getPackage();
                           int lastDotPos = sourcePackage.lastIndexOf(".");
                           sourcePackage = sourcePackage.substring(0,lastDotPos + 1 );

                           // Fix up the hostd. names to be comparable to vim names.
                           String sanitizedName = name.startsWith("hostd.") ? "vim."+name.substring(6) : name;

                           if( sanitizedName.startsWith(sourcePackage)) {
                              objVersion = baseObjVersion;
                           } else {
                              throw new RuntimeException("Cannot assign version of parent object '"+baseObjVersion.getVmodlName()+"' to object " + name + ". Please add an explicit version tag.");
                           }
                        }
                     } else if (!objVersion.isAncestor(baseObjVersion)){
                        // An explicit version must descend from the base's version, as isAncestor
                        // reports.
                        throw new RuntimeException("Version of type " + name + " ("+obj.getVersion().getVmodlName()+") is not a child of the parent class " +baseObj.getQualifiedVmodlType() +" version (" + baseObjVersion.getVmodlName() + ")");
                     }
                  }
               } else {
                  // Types with no base object get the release-tag default when unversioned.
                  if (objVersion == null)
                     objVersion = Versions.onUnspecifiedReleaseTag(name);
               }

               // A computed version must match any version already stored. A newly stored version
               // forces another pass so subtypes can inherit it, and a null result also forces
               // another pass.
               if (objVersion != null) {
                  if (obj.getVersion() != null && !obj.getVersion().equals(objVersion)) {
                     throw new RuntimeException("Type "+name+" already has a version"+obj.getVersion()+" attempted to set"+objVersion);
                  }
                  if (obj.getVersion() == null) {
                     obj.setVersion(objVersion);
                     versionSetForAll = false;
                  }
               } else
                  versionSetForAll = false;
               break;
            // Every other kind of registry object is rejected.
            default:
               throw new RuntimeException("Type " + name + " is not a MO/Data Object or Enum");
            }
         }
      }

      // Check that all versions have a wsdlName or an exported service
      for (Iterator<Version> versions = Versions.getVersions().iterator();
           versions.hasNext();) {
         // Each version needs a wire namespace or a service; an exception from Services.getService
         // counts the same as having no service.
         Version version = versions.next();
         String wireNs = version.getWireNs();
         if ((wireNs == null || wireNs.isEmpty())) {
            service svc = null;
            try {
               svc = Services.getService(version);
            } catch (Exception e) {
               // Ignore
            }
            if (svc == null) {
               throw new SyntaxException("Either @wsdlName or service information is required for version %s", version.getVmodlName());
            }
         }
      }

   }

   public static void validateLinkableFields(Map<String, DataObject> dataObjects) {
      for (DataObject dobj : dataObjects.values()) {
         for (Property prop : dobj.getPropertyList()) {
            if (prop.getDecl().isLinkable()) {
               VmodlDecl ldecl = prop.getDecl();

               // is linkable tag found on regular types/arrays?
               // if not, linkable tag appears on arrays of primitive types
               if (ldecl.isData() && ldecl.getObject().getKind() == VmodlObject.Kind.DataObject) {
                  DataObject lobj = (DataObject) ldecl.getObject();
                  if (!lobj.hasKey())
                     throw SyntaxException.at(lobj, "@linkable property %s of data object %s must refer to a data object that contains a String key property",
                           prop.getName(), dobj.getClassName());
               } else {
                  throw SyntaxException.at(ldecl.getObject(),
                        "@linkable property %s of data object %s must refer to a data object", prop.getName(), dobj.getClassName());
               }
            }
         }
      }
   }

   /**
    * Every key of a method's subclass privilege map must name a known managed object whose base
    * chain reaches the declaring object. Example: for a method on M keyed by S, where S extends T
    * and T extends M, the walk S, T, M stops at M and passes; a chain that ends in null throws. A
    * key naming M itself passes at once.
    */
   public static void validateSubclassPrivileges(Map<String, ManagedObject> managedObjects) {
      // Validate the subclass privilege lists on managed object methods
      for (ManagedObject mobj : managedObjects.values()) {
         List<Method> methods = mobj.getMethodList();
         for (int i = 0; i < methods.size(); i++) {
            Map<String, String> subclassPrivs = methods.get(i).getSubclassPrivileges();
            if (subclassPrivs != null) {
               for (String subclass : subclassPrivs.keySet()) {
                  if (!managedObjects.containsKey(subclass))
                     throw SyntaxException.at(mobj, "%s: unknown subclass %s",
                           mobj.getQualifiedVmodlType(), subclass);
                  VmodlObject obj;
                  // Walks up through getBaseObject until it reaches this object or runs out of
                  // bases; the loop body is empty and only the final obj is checked.
                  for (obj = managedObjects.get(subclass);
                       obj != null && obj != mobj;
                       obj = obj.getBaseObject()) ;
                  if (obj != mobj)
                     throw SyntaxException.at(mobj,
                           "%s: %s is not a subclass of this object",
                           mobj.getQualifiedVmodlType(), subclass);
               }
            }
         }
      }
   }

   /**
    * Keeps only nested objects whose version passes Versions.isTargetNewerThan, in their original
    * order. It recurses only into kept objects, so dropped subtrees are never visited.
    */
   public static void filterNestedObjects(VmodlObject obj) {
      List<VmodlObject> nestedList = new ArrayList<VmodlObject>();
      for (VmodlObject nestedObject : obj.getNestedList()) {
         if(Versions.isTargetNewerThan(nestedObject.getVersion())) {
            filterNestedObjects(nestedObject);
            nestedList.add(nestedObject);
         }
      }
      obj.setNestedList(nestedList);
   }

   private static void setupEmitterLists(Options options) {
      _options = options;
   }

   /**
    * Order matters here: with no target, the unfiltered lists run before moveToLtsVersion, and
    * with a target they run after it. The dynamic-free lists pass skipDynamic true.
    */
   @SuppressWarnings("deprecation")
   private static void vmodlMainImpl(VmodlProcessor processor, Options options) {
      setupEmitterLists(options);

      _processor = processor;
      processor.init();

      // Initializes Versions from the options before any target version is read below.
      Versions.init(_options.versionsOptions, _options.verTarget);
      if (_options.verTarget == null) {
         // By default, produce both LTS and DEV binaries into null version class hierarchy
         processList(options.unfilteredList, false);
         processList(options.unfilteredNonDynamicList, true);
      }
      // A disabled target first gets a dev XML/WSDL pass with ltsOnly false, before the LTS pass
      // at the end.
      if (Versions.getTargetVersion().getKind() == Version.Kind.DISABLED) {
         // If the target version is disabled, produce dev XML
         Versions.moveToDevVersion();
         processXmlEmitters(false);
      }

      Versions.moveToLtsVersion();

      processList(options.filteredList, false);
      processList(options.filteredNonDynamicList, true);

      if (_options.verTarget != null) {
         // If targeting a specific LTS release,
         // then produce only one -- Filtered Binaries
         processList(options.unfilteredList, false);
         processList(options.unfilteredNonDynamicList, true);
      }

      processXmlEmitters(true);
   }

   /**
    * Prints the JVM launch command from the sun.java.command property to stderr, then rethrows the
    * original exception unchanged.
    */
   public static void vmodlMain(VmodlProcessor processor, Options options) {
      try {
         vmodlMainImpl(processor, options);
      } catch (Exception e) {
         String cmdLine = System.getProperty("sun.java.command");
         System.err.println("Caught top level emitter exception.");
         System.err.println("VMODL Emitter invocation context: " + cmdLine);
         throw e;
      }
   }

   /**
    * Nothing runs when no XML output and neither WSDL flavor is requested. On the dev pass
    * (ltsOnly false), each generator is added only if its isDevRequested check on the options
    * agrees. WSDLGenerator2 takes precedence: the older WSDLGenerator is considered only when
    * wsdl2 is not requested.
    */
   private static void processXmlEmitters(final boolean ltsOnly) {
      if(_options.xmlOptions.isEmpty() && !_options.wsdl2Requested && !_options.wsdlRequested)
         return;

      List<EmitterFactory> factoryList = new ArrayList<EmitterFactory>();
      if (!_options.xmlOptions.isEmpty() && (ltsOnly || XMLGenerator.isDevRequested(_options.xmlOptions))) {
         factoryList.add(new EmitterFactory(){
            @Override
            public VmodlEmitter newInstance() {
               return new XMLGenerator(_options.xmlOptions, ltsOnly);
            }
         });
      }
      if (_options.wsdl2Requested) {
         if (ltsOnly || WSDLGenerator2.isDevRequested(_options.wsdlOptions)) {
             factoryList.add(new EmitterFactory(){
                @Override
                public VmodlEmitter newInstance() {
                   return new WSDLGenerator2(_options.wsdlOptions, ltsOnly);
                }
             });
         }
     } else if (_options.wsdlRequested) {
        if (ltsOnly || WSDLGenerator.isDevRequested(_options.wsdlOptions)) {
           factoryList.add(new EmitterFactory() {
              @Override
              public VmodlEmitter newInstance() {
                 return new WSDLGenerator(_options.wsdlOptions, ltsOnly);
              }
           });
        }

     }
     // Runs these generators with skipDynamic true, then resets the processor as processList does.
     _processor.processEmitters(factoryList, true);
     _processor.reset();
   }

   /**
    * Runs one list of factories on the shared processor and resets it; an empty list is skipped
    * without a reset.
    */
   private static void processList(Iterable<EmitterFactory> factories, boolean skipDynamic) {
      // Optimization: if there are no factories for this list, skip to the next
      if( !factories.iterator().hasNext()) return;

      _processor.processEmitters(factories, skipDynamic);
      _processor.reset();
   }
}

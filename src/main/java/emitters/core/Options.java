/*
 * Collects -A style option pairs into emitter factory lists, per-backend option maps and
 * emit/noemit source filters. A derived class's Parse feeds each name/value pair to processOption
 * and then calls finalizeParsing. processOption first offers the pair to the processor array built
 * in the constructor, where the first processor that accepts it wins. Names that no processor
 * claims fall to a chain of fixed cases, and anything left throws. Emitter options register a
 * factory, and the annotations on its newInstance method decide which of four public lists it
 * joins. The same backend map objects filled by the prefix groups are handed to the emitters that
 * newInstance builds.
 */
package emitters.core;

import emitters.EmitterFactory;
import emitters.Utils;
import emitters.Versions;
import emitters.VmodlEmitter;
import emitters.bindings.JavaServerEmitter;
import emitters.bindings.PythonStubEmitter;
import emitters.bindings.cpp.CppImplementationEmitter;
import emitters.bindings.cpp.CppInterfaceEmitter;
import emitters.bindings.cpp.CppPrivilegeEmitter;
import emitters.bindings.csharp.CsEmitter;
import emitters.bindings.csharp.CsPrivilegeEmitter;
import emitters.bindings.gobject.GObjectImplementationEmitter;
import emitters.bindings.gobject.GObjectInterfaceEmitter;
import emitters.bindings.gobject.GObjectPrivilegeEmitter;
import emitters.generators.LifecycleEmitter;
import emitters.generators.RecursiveDefsInfo;
import emitters.generators.VersionsEmitter;
import emitters.generators.info.ListPrivileges;
import emitters.generators.joap.OpenAPI3;
import emitters.generators.joap.VMODL2;
import emitters.generators.vmodl.SourceEmitter;
import emitters.generators.xml.BeanTypesEmitter;
import emitters.generators.xml.EventExtensionEmitter;
import emitters.generators.xml.ListInternalApiEmitter;
import emitters.wsdl.XMLTypeInfoEmitter;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Options {
   /**
    * List of filtered emitter factories.
    */
   public final Collection<EmitterFactory> filteredList = new ArrayList<EmitterFactory>();
   /**
    * Like filteredList, for emitters marked with NonDynamicEmitter.
    */
   public final Collection<EmitterFactory> filteredNonDynamicList = new ArrayList<EmitterFactory>();

   /**
    * List of factories of emitters marked with BindingsEmitter.
    */
   public final Collection<EmitterFactory> unfilteredList = new ArrayList<EmitterFactory>();
   /**
    * Like unfilteredList, for emitters also marked with NonDynamicEmitter.
    */
   public final Collection<EmitterFactory> unfilteredNonDynamicList = new ArrayList<EmitterFactory>();

   /**
    * RUNTIME retention is required because registerFactory reads this annotation by reflection
    * from newInstance; marked factories go to the unfiltered lists.
    */
   @Retention(RetentionPolicy.RUNTIME)
   public @interface BindingsEmitter {
   }

   /**
    * Also read reflectively by registerFactory; a marked factory goes to the NonDynamic variant of
    * whichever list its BindingsEmitter mark selects.
    */
   @Retention(RetentionPolicy.RUNTIME)
   public @interface NonDynamicEmitter {
   }

   /**
    * Processor that claims exactly one option name and, on a match, records the value and
    * registers itself as an emitter factory; subclasses supply newInstance, which reads
    * _optionValue when called.
    */
   public abstract class EmitterRequest extends OptionProcessor implements EmitterFactory  {
      EmitterRequest(final String optionName) {
         _optionName = optionName;
      }
      @Override
      boolean processOption(final String optionName, final String optionValue) {
         // Exact comparison, so a name like cpp.dir is claimed here before the cpp. prefix group
         // later in the array can see it.
         if (!_optionName.equals(optionName))
            return (false);

         _optionValue = optionValue;
         // If the same option appears twice, the same instance is registered twice and both
         // entries build emitters with the last value, since _optionValue is overwritten.
         registerFactory(this);
         return (true);
      }
      /**
       * _optionValue is null until processOption matches, and registerFactory is reached only
       * after it is set.
       */
      protected String _optionName, _optionValue;
   }

   /**
    * Empty or null names are never emitted; a non-empty emit set acts as an allow-list and takes
    * precedence; otherwise the noemit set acts as a deny-list, so with both sets empty every
    * non-empty name is emitted. Example: emit={a.vmodl} gives true for a.vmodl and false for
    * b.vmodl.
    */
   public boolean shouldEmit(final String source) {
      if ((source == null) || (source.isEmpty()))
         return false;
      else if (!_emitSourceSet.isEmpty())
         return _emitSourceSet.contains(source);
      else
         return !_noEmitSourceSet.contains(source);
   }

   /**
    *  Processes given option.
    */
   protected void processOption(final String optionName, final String optionValue) {
      // Processors get first refusal; only names none of them claim reach the fixed cases below,
      // and the final else throws for unknown names.
      if (parseWithProcessors(optionName, optionValue)) {
         // Only names already claimed by a processor reach this check, such as wsdl.x via the
         // wsdl. group; a bare wsdl name is claimed by none and ends in the unsupported-option
         // exception.
         if (optionName.startsWith("wsdl"))
            wsdlRequested = true;
         // wsdl.sharing is also stored in wsdlOptions under the key sharing by the wsdl. group.
         if (optionName.equals("wsdl.sharing"))
            wsdl2Requested = true;
      } else if (handleEmit(optionName, optionValue)) {
         // Recorded so finalizeParsing can reject mixing -Aemit/-Anoemit with an emit definitions
         // file.
         _haveEmitArg = true;
      } else if (optionName.equals("emit.defs.file")) {
         // Each line of the file must be a single name=value pair in the -A form, e.g.
         // -Aemit=a/x.vmodl, and may only carry emit or noemit.
         final Path path = Paths.get(optionValue);
         _haveEmitFile = true;
         final List<String> lines;
         try {
            // Any read failure, including a missing file, is rethrown as a RuntimeException naming
            // the path.
            lines = Files.readAllLines(path, java.nio.charset.Charset.defaultCharset());
         } catch (Exception e) {
            throw new RuntimeException("Can't read args file '" + path + "': " + e.toString());
         }
         for (String line: lines) {
            // Splitting on every '=' means a value containing '=', or a line without one,
            // including a blank line, gives a length other than 2 and is rejected.
            final String[] pair = line.split("=");
            if (pair.length != 2) {
               throw new RuntimeException("Illegal string format in emit arg file: " + line);
            }
            // Drops the first two characters, the -A prefix: -Aemit becomes emit. A name shorter
            // than two characters throws StringIndexOutOfBoundsException.
            final String opt = pair[0].substring(2);
            final String val = pair[1];
            if (!handleEmit(opt, val)) {
               throw new RuntimeException("Illegal option in emit args file: " + opt);
            }
         }
      } else if (optionName.equals("emit.dir")) {
         // Replaces the whole emit set with the files Utils.discoverEmitFiles finds, so earlier
         // -Aemit entries are discarded.
         _emitSourceSet = Utils.discoverEmitFiles(optionValue);
      } else if (optionName.equals("dir")) {
         // Rewrites only the entries present at this moment through Utils.resolve; emit entries
         // parsed after this option are not passed through it.
         _emitSourceSet = Utils.resolve(_emitSourceSet, optionValue);
         _noEmitSourceSet = Utils.resolve(_noEmitSourceSet, optionValue);
      } else if (optionName.equals("task.return.type")) {
          // taskTypeName is static, so every Options instance shares it and the last parsed value
          // wins.
          taskTypeName = optionValue;
      } else if (optionName.equals("ver.target")) {
         verTarget = optionValue;
      } else if (optionName.equals("two.operations.for.task.methods")) {
         Versions.setTwoOperationsForTaskMethod(Boolean.parseBoolean(optionValue));
      } else if (optionName.startsWith("xsd")) {
         // Any name starting with xsd stores its value under the single key xsd, so the last such
         // option wins, and it also turns on wsdlRequested.
         wsdlOptions.put("xsd", optionValue);
         wsdlRequested = true;
      } else if (optionName.equals("vmodl.want.core.objects")) {
         skipCoreObjects = false;
      } else if (optionName.equals("xml")) {
         // The bare xml name is not matched by the xml. group, whose names need the dot, so its
         // value is stored under the empty key.
         xmlOptions.put("", optionValue);
      } else if (optionName.equals("debug.digest")) {
         if (Boolean.parseBoolean(optionValue))
            Versions.enableDigestLogging();
      } else if (optionName.equals("assert.ver.id")) {
         // Format is "version_id:value"
         final String[] keys = optionValue.split(":");
         // The split on ':' must give exactly two parts: v1:abc maps v1 to abc, while abc or
         // v1:a:b throws.
         if (keys.length != 2) {
            throw new RuntimeException("assert.ver.id's argument should be 'version_id:value'");
         }
         expectedVersionIds.put(keys[0], keys[1]);
         // Each assertion also turns on digest logging, as -Adebug.digest=true does.
         Versions.enableDigestLogging();
      } else {
         // Names arrive here without the -A prefix, which the message adds back.
         throw new RuntimeException("Unsupported option -A" + optionName);
      }
   }

   /**
    * Adds the value to the emit or noemit set and returns true, or returns false for any other
    * name so processOption can fall through and the file reader can reject it.
    */
   private boolean handleEmit(final String optionName, final String optionValue) {
      if (optionName.equals("emit"))
         handleEmit(_emitSourceSet, optionValue);
      else if (optionName.equals("noemit"))
         handleEmit(_noEmitSourceSet, optionValue);
      else
         return false;
      return true;
   }

   private void handleEmit(Set<String> emitSet, final String optionValue) {
      // Normalises '/' to the platform separator, then splits on commas: on Windows
      // a/x.vmodl,b/y.vmodl adds a\x.vmodl and b\y.vmodl. Repeated entries collapse in the set.
      for (String value : optionValue.replace('/', File.separatorChar).split(","))
         emitSet.add(value);
   }

   /**
    * Common shape of the entries in _optionProcessors: each returns true only when it claims the
    * option, which stops the search.
    */
   private abstract class OptionProcessor {
      abstract boolean processOption(final String optionName, final String optionValue);
   }

   /**
    * Claims one exact option name and adds each value to a set, so repeating the option
    * accumulates values.
    */
   private class OptionSet extends OptionProcessor {
      OptionSet(final String optionName, final Set<String> set) {
         _optionName = optionName;
         _set = set;
      }
      @Override
      boolean processOption(final String optionName, final String optionValue) {
         if (!optionName.equals(_optionName))
            return (false);
         _set.add(optionValue);
         return (true);
      }
      private final String _optionName;
      private final Set<String> _set;
   }

   /**
    * Claims every option name that starts with a prefix and stores the rest of the name as a key
    * in the shared map.
    */
   private class OptionGroup extends OptionProcessor {
      OptionGroup(final String prefix, final Map<String, String> optionsList) {
         _prefix = prefix;
         _optionsList = optionsList;
      }

      @Override
      boolean processOption(String optionName, String optionValue) {
         if (!optionName.startsWith(_prefix))
            return (false);

         // Example: with prefix cs., cs.x=1 stores x -> 1; a repeated key keeps the last value,
         // and the bare name cs. stores under the empty key.
         final String innerOption = optionName.substring(_prefix.length());
         _optionsList.put(innerOption, optionValue);
         return true;
      }

      private final String _prefix;
      private final Map<String, String> _optionsList;
   }

   /**
    * Sorts a factory into one of four public lists by the annotations on its public newInstance
    * method, found by reflection on the factory's runtime class.
    */
   private void registerFactory(EmitterFactory factory) {
      Method method = null;
      try {
         // getMethod finds public methods only; newInstance in the anonymous subclasses is public,
         // so the lookup sees the overriding method that carries the annotations.
         method = factory.getClass().getMethod("newInstance");
      } catch (Exception e) {
      }
      final boolean isBindingsEmitter = method.getAnnotation(Options.BindingsEmitter.class) != null;
      final boolean isNonDynamicEmitter = method.getAnnotation(Options.NonDynamicEmitter.class) != null;
      // With the requests built in the constructor, hpp.dir and cpp.dir land in
      // unfilteredNonDynamicList, the other BindingsEmitter ones in unfilteredList, and the
      // unmarked ones in filteredList; within a list, order follows the order in which the options
      // were parsed.
      if (isBindingsEmitter) {
         if (isNonDynamicEmitter)
            unfilteredNonDynamicList.add(factory);
         else
            unfilteredList.add(factory);
      } else {
         if (isNonDynamicEmitter)
            filteredNonDynamicList.add(factory);
         else
            filteredList.add(factory);
      }
   }

   /**
    * First match wins, so array order decides which processor claims names that several could
    * accept.
    */
   private boolean parseWithProcessors(String optionName, String optionValue) {
      for (OptionProcessor optionProcessor : _optionProcessors) {
         if (optionProcessor.processOption(optionName, optionValue))
            return (true);
      }

      return (false);
   }

   /**
    * Reacts to the option -Aver.target
    */
   public String verTarget = null;
   /**
    * Reacts to the option -Atask.return.type
    */
   public static String taskTypeName;
   /**
    * Reacts to the option -Awsdl.sharing
    */
   public boolean wsdl2Requested;
   /**
    * Reacts to the options -Awsdl* and -Axsd*
    */
   public boolean wsdlRequested;
   /**
    * Cleared by the option -Avmodl.want.core.objects
    */
   public boolean skipCoreObjects = true;

   /**
    * Map of XML options.
    */
   public Map<String, String> xmlOptions = new HashMap<String, String>();
   /**
    * Map of WSDL options.
    */
   public Map<String, String> wsdlOptions = new HashMap<String, String>();
   /**
    * Map of Versions options.
    */
   public Map<String, String> versionsOptions = new HashMap<String, String>();
   /**
    * Map of expected Version Ids. Used only for debug.
    */
   public Map<String, String> expectedVersionIds = new HashMap<String, String>();

   /**
    * Set of "emit" source filenames.
    */
   private Set<String> _emitSourceSet = new HashSet<String>();
   /**
    * noemit entries; shouldEmit consults them only while _emitSourceSet is empty.
    */
   private Set<String> _noEmitSourceSet = new HashSet<String>();

   // The following containers hold the options of every backend.
   // The task of handling the options is given to the corresponding option processors.

   private Map<String, String> _cppOptions = new HashMap<String, String>();
   /**
    * Each private map is filled by the OptionGroup holding it and passed by the emitter requests
    * to their emitters; _cppOptions, for example, reaches both the C++ interface and
    * implementation emitters.
    */
   private Map<String, String> _cppPrivOptions = new HashMap<String, String>();
   private Map<String, String> _csOptions = new HashMap<String, String>();
   private Map<String, String> _dotOptions = new HashMap<String, String>();
   private Map<String, String> _eventOptions = new HashMap<String, String>();
   private Map<String, String> _cOptions = new HashMap<String, String>();
   private Map<String, String> _cPrivOptions = new HashMap<String, String>();
   private Map<String, String> _javaOptions = new HashMap<String, String>();
   private Map<String, String> _reemitterOptions = new HashMap<String, String>();
   private Map<String, String> _openapi3Options = new HashMap<String, String>();
   private Map<String, String> _vmodl2Options = new HashMap<String, String>();
   private Map<String, String> _lifecycleOptions = new HashMap<String, String>();
   private Map<String, String> _infoPrivOptions = new HashMap<String, String>();

   /**
    * Builds the processor array once; as inner classes, the anonymous requests read this
    * instance's maps and their own _optionValue. Emitter requests come before the prefix groups,
    * so names such as cpp.dir, cs.priv.consts, java.vmomi, events.base.event, reemit.folder and
    * lifecycle.folder are claimed as emitter options instead of being stored in the matching
    * group's map.
    */
   protected Options() {
      // Processors are ordered according to the importance.
      // I.e. this order designates the order of emitters in the
      // final sequence and the priority of precedence of the options themselves
      _optionProcessors = new OptionProcessor[] {
         // C++ emitters
         new EmitterRequest("hpp.dir") {
            // Both marks put this factory in unfilteredNonDynamicList; the cpp.dir request below
            // is the only other one carrying both.
            @Override
            @BindingsEmitter
            @NonDynamicEmitter
            public VmodlEmitter newInstance() {
               return new CppInterfaceEmitter(_cppOptions, _optionValue);
            }
         },
         new EmitterRequest("cpp.dir") {
            @Override
            @BindingsEmitter
            @NonDynamicEmitter
            public VmodlEmitter newInstance() {
               return new CppImplementationEmitter(_cppOptions, _optionValue);
            }
         },
         new EmitterRequest("privhpp") {
            @Override
            @BindingsEmitter
            public VmodlEmitter newInstance() {
               return new CppPrivilegeEmitter(_cppPrivOptions, _optionValue);
            }
         },
         // C# emitter
         new EmitterRequest("cs") {
            @Override
            public VmodlEmitter newInstance() {
               return new CsEmitter(_csOptions, _optionValue);
            }
         },
         new EmitterRequest("cs.priv.consts") {
            @Override
            public VmodlEmitter newInstance() {
               return new CsPrivilegeEmitter(_csOptions, _optionValue);
            }
         },
         new EmitterRequest("events.base.event") {
            @Override
            public VmodlEmitter newInstance() {
               return new EventExtensionEmitter(_eventOptions, _optionValue);
            }
         },
         // Python
         new EmitterRequest("py") {
            @Override
            @BindingsEmitter
            public VmodlEmitter newInstance() {
               // The boolean argument is the only difference between the py and oss.py requests.
               return new PythonStubEmitter(_optionValue, true);
            }
         },
         new EmitterRequest("oss.py") {
            @Override
            @BindingsEmitter
            public VmodlEmitter newInstance() {
               return new PythonStubEmitter(_optionValue, false);
            }
         },
         // XTI
         new EmitterRequest("xti") {
            @Override
            public VmodlEmitter newInstance() {
               return new XMLTypeInfoEmitter(_optionValue);
            }
         },
         // GObject
         new EmitterRequest("header.dir") {
            @Override
            @BindingsEmitter
            public VmodlEmitter newInstance() {
               return new GObjectInterfaceEmitter(_cOptions, _optionValue);
            }
         },
         new EmitterRequest("c") {
            @Override
            @BindingsEmitter
            public VmodlEmitter newInstance() {
               return new GObjectImplementationEmitter(_cOptions, _optionValue);
            }
         },
         new EmitterRequest("privheader") {
            @Override
            @BindingsEmitter
            public VmodlEmitter newInstance() {
               return new GObjectPrivilegeEmitter(_cPrivOptions, _optionValue);
            }
         },
         // Java emitter
         new EmitterRequest("java.vmomi") {
            @Override
            @BindingsEmitter
            public VmodlEmitter newInstance() {
               return new JavaServerEmitter(_javaOptions, _optionValue);
            }
         },
         // VMODL-oriented emitters
         new EmitterRequest("versions") {
            @Override
            @BindingsEmitter
            public VmodlEmitter newInstance() {
               return new VersionsEmitter(versionsOptions, _optionValue);
            }
         },
         // JOAP stuff
         new EmitterRequest("openapi3") {
            @Override
            public VmodlEmitter newInstance() {
               return new OpenAPI3(_openapi3Options, _optionValue);
            }
         },
         new EmitterRequest("vmodl2") {
            @Override
            public VmodlEmitter newInstance() {
               return new VMODL2(_vmodl2Options, _optionValue);
            }
         },
         new EmitterRequest("reemit.folder") {
            @Override
            @BindingsEmitter
            public VmodlEmitter newInstance() {
               return new SourceEmitter(_reemitterOptions, _optionValue);
            }
         },
         new EmitterRequest("bean.types") {
            @Override
            public VmodlEmitter newInstance() {
               return new BeanTypesEmitter(_optionValue);
            }
         },
         new EmitterRequest("list.api") {
            @Override
            public VmodlEmitter newInstance() {
               return new ListInternalApiEmitter(_optionValue);
            }
         },
         new EmitterRequest("lifecycle.folder") {
            @Override
            public VmodlEmitter newInstance() {
               return new LifecycleEmitter(_lifecycleOptions, _optionValue);
            }
         },
         new EmitterRequest("rdef.output") {
            @Override
            @BindingsEmitter
            public VmodlEmitter newInstance() {
               return new RecursiveDefsInfo(_optionValue);
            }
         },
         new EmitterRequest("info.priv") {
             @Override
             public VmodlEmitter newInstance() {
                return new ListPrivileges(_infoPrivOptions, _optionValue);
             }
         },
         // VMODL-oriented namespace mapping
         new OptionGroup("ver.prefix.", Versions._onUnspecifiedVersion),
         new OptionGroup("package.", VmodlEmitter._packageMap),
         // Backend-oriented options
         new OptionGroup("cpp.", _cppOptions),
         new OptionGroup("privhpp.", _cppPrivOptions),
         new OptionGroup("cs.", _csOptions),
         new OptionGroup("dot.", _dotOptions),
         new OptionGroup("c.", _cOptions),
         new OptionGroup("privheader.", _cPrivOptions),
         new OptionGroup("java.", _javaOptions),
         new OptionGroup("xml.", xmlOptions),
         new OptionGroup("wsdl.", wsdlOptions),
         new OptionGroup("versions.", versionsOptions),
         new OptionGroup("events.", _eventOptions),
         new OptionGroup("reemit.", _reemitterOptions),
         new OptionGroup("openapi3.", _openapi3Options),
         new OptionGroup("vmodl2.", _vmodl2Options),
         new OptionGroup("lifecycle.", _lifecycleOptions),
         new OptionGroup("info.priv.", _infoPrivOptions),
         new OptionSet("ver.is.legacy", Versions._legacyVersionNames),
         new OptionSet("ver.is.default", Versions._legacyVersionNames),
      };
   }

   // This field holds all the option processors and should be filled during the class construction.
   private OptionProcessor[] _optionProcessors;
   /**
    * These two flags feed only the exclusivity check in finalizeParsing.
    */
   private boolean _haveEmitFile = false;
   private boolean _haveEmitArg = false;

   /**
    * Should be called at the end of the parsing. Final conclusions/sanity checks should go here.
    */
   protected void finalizeParsing() {
      // Runs after all processOption calls, since both checks look at accumulated state. Example:
      // -Aemit=a.vmodl together with -Aemit.defs.file=f throws here.
      if (_haveEmitArg && _haveEmitFile) {
         throw new RuntimeException("Usage of both -A(no)emit and -Aemit.defs.file is forbidden");
      }
      // An emit set filled by emit.dir also counts, so emit.dir together with -Anoemit is rejected
      // too.
      if (!_emitSourceSet.isEmpty() && !_noEmitSourceSet.isEmpty()) {
         throw new RuntimeException("Cannot specify both -Aemit and -Anoemit");
      }
   }

   /**
    * The derived class should implement parsing and call the methods processOption and finalizeParsing
    */
   protected abstract void Parse(Map<String, String> options);
}

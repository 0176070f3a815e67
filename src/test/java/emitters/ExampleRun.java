package emitters;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Runs the processor in-process over the vmodl core and example sources, as the
 * README's command does: the example's product and FSS classes are compiled
 * first, then javac -proc:only runs emitters.javac.VmodlAp with the given options.
 */
public class ExampleRun {
   /**
    * A new temporary folder per run, passed to javac as -s, so runs never see each other's output.
    */
   public final Path out;
   public final boolean success;
   /**
    * javac's diagnostics, plus the stack trace when the processor throws.
    */
   public final String messages;

   /**
    * One compiled folder per feature state, reused by every later run in the same JVM.
    */
   private static final Map<String, Path> _productClasses = new HashMap<String, Path>();

   /** Runs with the example's feature enabled. */
   public static ExampleRun run(String... options) {
      return runWithFeature("ENABLED", options);
   }

   /**
    * Runs with the example's feature in the given FeatureState. Paths of .java files
    * are extra sources; the README's defaults are added unless overridden.
    */
   public static ExampleRun runWithFeature(String featureState, String... options) {
      return run(featureState, null, options);
   }

   /** Runs over the given sources in place of the vmodl core and the example. */
   public static ExampleRun runOver(String[] sources, String... options) {
      return run("ENABLED", Arrays.asList(sources), options);
   }

   private static ExampleRun run(String featureState, List<String> sources, String... options) {
      List<String> args = new ArrayList<String>(Arrays.asList(options));
      // Any option starting with -Aemit drops the default, so -Aemit=... alone also drops it.
      if (args.stream().noneMatch(a -> a.startsWith("-Aemit"))) {
         args.add("-Aemit.dir=examples/vmodl");
      }
      // Either option names the versions, so the default is added only when neither is given.
      if (args.stream().noneMatch(a -> a.startsWith("-Aver.target") || a.startsWith("-Aversions.vmodl"))) {
         args.add("-Aversions.vmodl=example");
      }
      // Added on every run, after the caller's options.
      args.add("-Atask.return.type=example.Task");
      try {
         // A null sources list means the vmodl core plus the example.
         return new ExampleRun(productClasses(featureState),
               sources != null ? sources : sources("src/main/java/vmodl", "examples/vmodl"), args);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   private ExampleRun(Path classes, List<String> sourceList, List<String> options) {
      try {
         out = Files.createTempDirectory("vmodl-out");
         // -proc:only runs the processor without writing class files; generated files go under
         // out.
         List<String> args = new ArrayList<String>(Arrays.asList("-proc:only", "-cp", classes.toString(),
               "-processor", "emitters.javac.VmodlAp", "-s", out.toString()));
         List<String> sources = new ArrayList<String>(sourceList);
         // A .java path is a source; "-Aemit=Pet.java" starts with "-" and stays an option.
         for (String option : options) {
            (option.endsWith(".java") && !option.startsWith("-") ? sources : args).add(option);
         }
         JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
         StandardJavaFileManager files = javac.getStandardFileManager(null, null, null);
         StringWriter err = new StringWriter();
         boolean called;
         try {
            // Catching RuntimeException turns a processor crash into a failed run, with the trace
            // in messages.
            called = javac.getTask(err, new ProcessorPath(files, classes), null, args, null,
                  files.getJavaFileObjectsFromStrings(sources)).call();
         } catch (RuntimeException e) {
            e.printStackTrace(new PrintWriter(err));
            called = false;
         }
         success = called;
         messages = err.toString();
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   /**
    * The processor path of the README's command, target/classes and the product classes,
    * in a class loader of its own for each run, as javac run from the shell has it.
    */
   private static class ProcessorPath extends ForwardingJavaFileManager<StandardJavaFileManager> {
      private final Path _classes;

      ProcessorPath(StandardJavaFileManager files, Path classes) {
         super(files);
         _classes = classes;
      }

      @Override
      public ClassLoader getClassLoader(Location location) {
         try {
            // A new loader per call, parented on the platform loader, keeps processor statics from
            // carrying over between runs. Needs target/classes already built.
            return new URLClassLoader(new URL[] { Paths.get("target/classes").toUri().toURL(), _classes.toUri().toURL() },
                  ClassLoader.getPlatformClassLoader());
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
      }
   }

   /** Compiles the product class and its FSS settings, with the feature in the given state. */
   private static synchronized Path productClasses(String featureState) {
      return _productClasses.computeIfAbsent(featureState, state -> {
         try {
            Path dir = Files.createTempDirectory("vmodl-product");
            Path fss = dir.resolve("ExampleFssConfig.java");
            // Every "FeatureState.ENABLED" is rewritten; for ENABLED the file stays as it is.
            Files.writeString(fss, Files.readString(Paths.get("examples/product/emitters/config/ExampleFssConfig.java"))
                  .replace("FeatureState.ENABLED", "FeatureState." + state));
            List<String> args = new ArrayList<String>(Arrays.asList("-d", dir.toString(), "-cp", "target/classes",
                  fss.toString()));
            args.addAll(sources("examples/product/example"));
            // A nonzero result stops the run here, before any processor call.
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
               throw new IllegalStateException("the example's product classes do not compile");
            }
            return dir;
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
      });
   }

   /**
    * Sorted within each folder, with the folders in the order given. A missing folder throws
    * IOException.
    */
   public static List<String> sources(String... folders) throws IOException {
      List<String> result = new ArrayList<String>();
      for (String folder : folders) {
         try (Stream<Path> files = Files.walk(Paths.get(folder))) {
            result.addAll(files.map(Path::toString).filter(f -> f.endsWith(".java")).sorted()
                  .collect(Collectors.toList()));
         }
      }
      return result;
   }

   /** Writes a file in a new temporary folder, for input that the example does not have. */
   public static Path tempFile(String name, String text) throws IOException {
      // A fresh folder per call, so two files with one name never clash, and the folder can serve
      // as -Aemit.dir.
      return Files.writeString(Files.createTempDirectory("vmodl-input").resolve(name), text);
   }

   /** Parses, namespace-aware, an XML file that the run wrote: it fails on a malformed one. */
   public Document xml(String path) throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder().parse(out.resolve(path).toFile());
   }

   /** The text of a file that the run wrote, relative to its output folder. */
   public String read(String path) {
      try {
         return Files.readString(out.resolve(path));
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }
}

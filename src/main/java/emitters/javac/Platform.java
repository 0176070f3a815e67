package emitters.javac;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.LineMap;
import com.sun.source.tree.Tree;
import com.sun.source.util.SourcePositions;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

import emitters.model.SourcePos;
import emitters.model.VmodlObject;

import java.io.File;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

/**
 * Javac backend. All state is static, filled by init once and by setupRound for each round.
 */
public class Platform extends emitters.backend.Platform {

   static ProcessingEnvironment _env;
   static Types _typeUtils;
   static Elements _elementUtils;
   static Messager _messager;
   static Trees _trees;
   static Set<TypeElement> _typeElements; // flattened type elements of the current round
   static RoundEnvironment _roundEnv;

   static boolean _isWindows;

   static void init(ProcessingEnvironment env) {
      // Registers this backend before the statics below are filled.
      emitters.backend.Platform.init(new Platform());

      _env = env;
      _elementUtils = env.getElementUtils();
      _typeUtils = env.getTypeUtils();
      _trees = Trees.instance(env);
      _messager = env.getMessager();

      // Only ever set to true, never reset.
      if( System.getProperty("os.name").startsWith("Windows") ) {
         _isWindows = true;
      }

      // Create a file resource named after the runtime and then delete the file
      // This gives us the path (prefix) emitted files must be created at
      setupStandardLocationPrefix(env.getFiler());
   }

   private static void setupStandardLocationPrefix(Filer filer) {
      FileObject fObj;

      try {
         // An empty package places the probe resource directly under SOURCE_OUTPUT.
         fObj = filer.createResource(
            StandardLocation.SOURCE_OUTPUT,
            "",
            ManagementFactory.getRuntimeMXBean().getName());

      } catch (Exception ex) {
         // Any failure to create the probe resource aborts initialisation.
         throw new RuntimeException(ex.toString());
      }

      // determine name of a file in the source output and remove the file.
      String fileName = fObj.getName();
      // The file is removed only to learn its location; the delete result is not checked.
      fObj.delete();

      // extract absolute sub-path where file should be created
      int pastLastSlash = fileName.lastIndexOf(File.separator)+1;
      // The trailing separator is kept so relative paths can be appended directly. For example,
      // "/out/gen/1234@host" gives "/out/gen/". A name with no separator gives index 0 and an
      // empty prefix.
      _outputPathPrefix = fileName.substring(0, pastLastSlash);
   }

   // method to flatten all the elements into a set of type elements
   private static void flattenTypeElements(Collection<? extends Element> els) {
      // Descends into every enclosed element. Annotation types are added themselves, but their
      // members are not searched.
      for( Element el: els) {
         if( el instanceof TypeElement ) {
            _typeElements.add((TypeElement)el);
         }

         if( !el.getKind().equals(ElementKind.ANNOTATION_TYPE) ) {
            flattenTypeElements(el.getEnclosedElements());
         }
      }
   }

   public static void setupRound(RoundEnvironment roundEnv) {
      // collect the type elements of the round, including nested ones
      _typeElements = new HashSet<>();
      _roundEnv = roundEnv;

      flattenTypeElements(roundEnv.getRootElements());
   }

   static RoundEnvironment getRoundEnv() {
      return _roundEnv;
   }

   public static Types getTypeUtils() {
      return _typeUtils;
   }

   public static Elements getElementUtils() {
      return _elementUtils;
   }

   /**
    * Returns the flattened set, so nested types are included, not only root elements.
    */
   static Collection<TypeElement> getRootElements() {
      return _typeElements;
   }

   private static TypeElement getTypeElement(String name) {
      return _elementUtils.getTypeElement(name);
   }

   public static PackageElement getPackage(String name) {
      return _elementUtils.getPackageElement(name);
   }

   public static Map<String, String> getOptions() {
      return _env.getOptions();
   }

   @Override
   protected Map<String, String> getOptionsImpl() {
      return _env.getOptions();
   }

   @Override
   protected void printErrorImpl(String msg) {
      _messager.printMessage(Diagnostic.Kind.ERROR, msg);
   }

   @Override
   protected void printWarningImpl(String msg) {
      _messager.printMessage(Diagnostic.Kind.WARNING, msg);
   }

   @Override
   protected PrintWriter createTextFileImpl(File file) {
      // Files are created directly under the source output prefix rather than through the Filer.
      String path = _outputPathPrefix + file.getPath();

      int retries = 0;
      File fObj;
      File parent;

      try {
         fObj    = new File(path);
         parent  = fObj.getParentFile();
      } catch (Exception e) {
         throw new RuntimeException(e.getMessage());
      }

      // Parallel builds may create the same output directory concurrently,
      // so retry 5 times with a random delay between each attempt
      while( retries < 5) {
         try {
            // Only exceptions without a message are retried. One with a message fails at once.
            parent.mkdirs();
         } catch (Exception e) {
            String msg = e.getMessage();
            if( msg != null ) {
               // a failure with a message is not transient, just die.
               throw new RuntimeException(msg);
            }

            try {
               // add random 2-4 seconds
               Thread.sleep(2000 + (int)(Math.random() * 2000));

            } catch (Exception e2) {
               // there is a possibility of thread interrupt, ignore
            }

            retries++;
            continue;
         }

         break;
      }

      // Reached only when all five attempts threw.
      if( retries == 5 ) {
         throw new RuntimeException("Could not create parent directories");
      }

      // The file open gets its own five attempts.
      retries = 0;

      while( retries < 5) {
         try {
            // Opening through PrintWriter truncates an existing file and writes in the default
            // charset.
            return new PrintWriter(fObj);
         } catch (Exception e) {
            String msg = e.getMessage();
            if( msg != null ) {
               throw new RuntimeException(msg);
            }

            try {
               // add random 2-3 seconds
               Thread.sleep(2000 + (int)(Math.random() * 1000));

            } catch (Exception e2) {
               // there is a possibility of thread interrupt, ignore
            }

            retries++;
         }
      }

      // All retries failed, throw exception
      throw new RuntimeException("Could not create file");
   }

   static SourcePos fillSourcePos(Element el) {
      SourcePositions sourcePositions = _trees.getSourcePositions();
      TreePath treePath = _trees.getPath(el);

      // The tree path may be null, return an empty SourcePos then
      if( treePath == null ) {
         // Trees gives no path for elements without source, such as those read from class files.
         return new SourcePos();
      }

      CompilationUnitTree compUnitTree = treePath.getCompilationUnit();
      Tree tree = treePath.getLeaf();
      long posStart = sourcePositions.getStartPosition(compUnitTree, tree);
      // Without a line map, both fields keep the raw character offset.
      long column = posStart, line = posStart;
      LineMap lineMap = compUnitTree.getLineMap();

      if( lineMap != null ) {
         // convert the start offset to line and column
         column = lineMap.getColumnNumber(posStart);
         line = lineMap.getLineNumber(posStart);
      }

      String absoluteName = compUnitTree.getSourceFile().getName();
      return new SourcePos(absoluteName, absoluteName, (int)line, (int)column);
   }

   static SourcePos getSourcePos(Element el) {
      return fillSourcePos(el);
   }

   @Override
   protected SourcePos getSourcePosImpl(String fullName) {
      Element el = getTypeElement(fullName);
      return fillSourcePos(el);
   }

   @Override
   protected SourcePos getSourcePosImpl(VmodlObject obj) {
      Element el = getTypeElement(obj.getQualifiedVmodlType());
      return fillSourcePos(el);
   }

   @Override
   protected SourcePos getSourcePosImpl(VmodlObject obj, String simpleName) {
      TypeElement el = getTypeElement(obj.getQualifiedVmodlType());

      // The first enclosed element with that simple name wins, so for overloads this is the first
      // one declared.
      for( Element exe : el.getEnclosedElements() ) {
         if( exe.getSimpleName().toString().equals(simpleName) ) {
            return fillSourcePos(exe);
         }
      }

      // Thrown when no enclosed element has the given name.
      throw new RuntimeException(String.format("Invalid method or property \"%s\" specified for object %s", simpleName, obj.getQualifiedVmodlType()));
   }
}

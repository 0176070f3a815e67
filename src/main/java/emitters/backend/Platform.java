package emitters.backend;

import emitters.model.Entity;
import emitters.model.Product;
import emitters.model.SourcePos;
import emitters.model.VmodlObject;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * This class represents the "platform" that the user is building and
 * provides certain generic functionality that all platforms support.
 * Interactions with environment- or tool-dependent concepts like command-line
 * options should be routed through this class.
 *
 * Platform must be initialized at start-up by providing the concrete subclass
 * that tools should use.
 */
public abstract class Platform {
   /**
    * Get the backend options.
    */
   public static Map<String, String> getOptions() {
      return _instance.getOptionsImpl();
   }

   /**
    * Print Error.
    *
    * Titles should be provided for messages of any length (>1 line).
    * Multi-line message bodies must provide internal line indents.
    */
   public static void printError(String msg) {
      _instance.printErrorImpl(msg);
   }

   /**
    * Print Warning.
    *
    * See guidance for printError.
    */
   public static void printWarning(String msg) {
      _instance.printWarningImpl(msg);
   }

   /**
    * Create a PrintWriter to a text file.  The backend can perform any
    * necessary work to ensure that the output file is writable.
    *
    * If this method fails, it should:
    *  - Issue a backend-specific error indicating that the file cannot
    *    be written.
    *  - Return a PrintWriter that will silently discard all output.
    */
   public static PrintWriter createTextFile(File file) {
      return _instance.createTextFileImpl(file);
   }

   /**
    * Translate names to source position info.
    */
   public static SourcePos getSourcePos(String fullName) {
      return _instance.getSourcePosImpl(fullName);
   }

   /*
    * Get source location of object.
    */
   public static SourcePos getSourcePos(VmodlObject obj) {
      // The backend result is cached on obj, so later calls skip the backend. A null result is not
      // cached and is requested again.
      SourcePos result = obj.getSourcePos();
      if (result == null) {
         result = _instance.getSourcePosImpl(obj);
         obj.setSourcePos(result);
      }
      return result;
   }

   public static SourcePos getSourcePos(VmodlObject obj, Entity entity) {
      SourcePos result = entity.getSourcePos();
      if (result == null) {
         // Looked up by the owning object plus the entity name, and cached on the entity.
         result = _instance.getSourcePosImpl(obj, entity.getName());
         entity.setSourcePos(result);
      }
      return result;
   }

   /**
    * Get a File for a given full pathname.
    */
   public static File getFileHandle(String filename) {
      // The prefix is joined by plain concatenation, so a directory prefix must end with a
      // separator. The default "" leaves filename unchanged.
      return new File(_outputPathPrefix + filename);
   }

   /**
    * Get a new instance of FssConfig from the fully qualified class name.
    *
    * @param configClass class name to be used for creating the config
    * @return the FssConfig as defined by the configClass
    */
   public static FssConfig fetchFssConfig(String configClass) {
      final String methodName = "getFssConfig";
      String errmsg;
      try {
         Class<?> klass = Class.forName(configClass);
         // getDeclaredMethod finds a method of any access declared on klass itself, but not an
         // inherited one. The method must take no arguments.
         Method method = klass.getDeclaredMethod(methodName);
         // A null receiver works only for a static method. An instance method, a thrown exception
         // or a wrong return type all end in "general failure".
         Object result = method.invoke(null);    // the method is static!
         return (FssConfig) result;
      }
      catch(ClassNotFoundException e)   { errmsg = "class not found"        + " (" + e.getMessage() + ")"; }
      catch(NoSuchMethodException e)    { errmsg = "method " + methodName + " not found"  + " (" + e.getMessage() + ")"; }
      catch(IllegalAccessException e)   { errmsg = "illegal access to "    + methodName + "(" + e.getMessage() + ")"; }
      catch(Exception e)                { errmsg = "general failure"        + " (" + e.getMessage() + ")"; }
      // Reached only after a catch, so every failure becomes a RuntimeException that names
      // configClass.
      throw new RuntimeException("Can't fetch FSS config from " + configClass + ":  " + errmsg);
   }

   public static boolean builtOnMain() {
      Product product = Product.getProduct("vSphere");
      // An unregistered product counts as main. Otherwise, main means its feature config is not
      // frozen.
      return (product != null) ? !product.getFssConfig().isFrozen() : true;
   }

   /*
    * Initialization.
    */
   protected static void init(Platform instance) {
      // Every static method delegates to _instance, so calling one before init throws
      // NullPointerException.
      _instance = instance;
   }

   /*
    * Platform-specific implementations should override these methods for their
    * own versions of platform functionality.
    */
   protected abstract Map<String, String> getOptionsImpl();
   protected abstract void printErrorImpl(String msg);
   protected abstract void printWarningImpl(String msg);
   protected abstract PrintWriter createTextFileImpl(File file);
   protected abstract SourcePos getSourcePosImpl(String fullName);
   protected abstract SourcePos getSourcePosImpl(VmodlObject obj);
   protected abstract SourcePos getSourcePosImpl(VmodlObject obj, String entity);

   /*
    * Platform-specific configuration.
    */

   /**
    * Path prefix to use for all files written out with getFileHandle.
    */
   protected static String _outputPathPrefix = "";

   private static Platform _instance;
}

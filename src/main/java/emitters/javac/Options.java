package emitters.javac;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Javac options that also record which source files were named on the command line.
 */
public class Options extends emitters.core.Options {

   private Set<String> _cmdLineEmitSet = new HashSet<>();

   public boolean mustFilterCmdLineFiles() {
      return !_cmdLineEmitSet.isEmpty();
   }
   
   /**
    * Sources without a name pass. Named ones pass only if collected from the command line or an
    * argument file.
    */
   public boolean shouldEmitCmdLineFile(String source) {
      // Sources without a name are always emitted
      if (source == null || source.isEmpty()) {
        return true;
      }

      return _cmdLineEmitSet.contains(source);
   }

   // Examines the file specified to determine if it's a list of source files rather
   // than a command line options file. If so, it also adds all the files listed in it.
   //
   private boolean isFileArgumentList(String filePath) {
      // substring(1) drops the leading '@' of the argument-file reference.
      Path path = Paths.get(filePath.substring(1));
      try {
         Collection<String> lines = Files.readAllLines(path, Charset.defaultCharset());
         for (String line : lines) {
            // If an annotation processor option (-A) is present in the
            // argument file, then we must consider it a command line options file
            if (line.startsWith("-A")) {
               // A single -A line marks the whole file as options, and none of its lines are
               // collected.
               return false;
            }
         }
         // It's likely this is a real argument list. Add all the files listed in the list.
         _cmdLineEmitSet.addAll(lines);
         return true;
      } catch (IOException e) {
         // An unreadable file is not a list, so the argument is then tested as an ordinary path.
         return false;
      }
   }

   // method to handle javac specific options
   private boolean platformSpecificOption(String optionName, String optionValue) {
      if(optionName.equals("want.passed.in.files")) {
         // Holds the launcher's arguments. They are split on single spaces below.
         String cmdLine = System.getProperty("sun.java.command");

         if(cmdLine != null) {
            String[] options = cmdLine.split(" "); 
            // Once an argument list has been read, the remaining arguments are not examined.
            for(String option : options) {
               // If an argument file is specified, read in the names of sources listed in the
               // file
               if (option.startsWith("@") && isFileArgumentList(option)) {
                  // If the file isn't a command line options file, then exit
                  break;
               }
               
               // Only arguments naming an existing regular file are collected.
               File file = new File(option); 
               if( file.isFile() && file.exists() ) {
                  _cmdLineEmitSet.add(option);
               }
            }
         }
         // Consumed here, so processOption never sees this option.
         return true;
      }
      return false;
   }

   @Override
   public void Parse(Map<String, String> rawOptions) {
      for( Map.Entry<String, String> entry : rawOptions.entrySet() ) {
         if( !platformSpecificOption(entry.getKey(), entry.getValue()) ) {
            processOption(entry.getKey(), entry.getValue());
         }
      }

      // Runs once, after every option has been handled.
      finalizeParsing();
   }
}

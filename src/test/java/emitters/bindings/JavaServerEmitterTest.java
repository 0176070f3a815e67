/*
 * Generates the Java server bindings of the example under the prefix com.example.vmomi and checks
 * sample lines of the interface, impl, enum and context files. It then parses every generated Java
 * file with javac. The readonly pets property is expected as getPets, which takes a Future instead
 * of returning the array.
 */
package emitters.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emitters.ExampleRun;

import com.sun.source.util.JavacTask;

import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Test;

public class JavaServerEmitterTest {

   @Test
   public void javaTypesOfTheExampleParse() throws Exception {
      ExampleRun run = ExampleRun.run("-Ajava.vmomi=com.example.vmomi", "-Ajava.root.context=com.example");
      assertTrue(run.messages, run.success);
      // -Ajava.vmomi sets the package path com/example/vmomi, which appears under both the
      // interface and impl trees.
      String inventory = run.read("java/interface/com/example/vmomi/example/Inventory.java");
      assertTrue(inventory, inventory.contains("public interface Inventory extends com.vmware.vim.binding.vmodl.ManagedObject")
            && inventory.contains("@faults({\"PetNotFound\"})\n   public void find(")
            && inventory.contains("public void getPets(@optional com.vmware.vim.vmomi.core.Future<com.example.vmomi.example.Pet[]> _f);"));
      assertTrue(run.read("java/impl/com/example/vmomi/impl/example/PetImpl.java")
            .contains("public com.example.vmomi.example.Species getSpecies() { return species; }"));
      assertTrue(run.read("java/interface/com/example/vmomi/example/Species.java").contains("parrot"));
      assertTrue(run.read("java/interface/com/example/context.xml").contains("com.example.vmomi.impl.example.PetImpl"));

      // The runtime classes that the sources import are not here: they are parsed, not compiled.
      List<String> sources = ExampleRun.sources(run.out.resolve("java").toString());
      JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
      StandardJavaFileManager fileManager = javac.getStandardFileManager(null, null, null);
      DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
      ((JavacTask) javac.getTask(null, fileManager, diagnostics, null, null,
            fileManager.getJavaFileObjectsFromStrings(sources))).parse();
      assertEquals(diagnostics.getDiagnostics().toString(), 0, diagnostics.getDiagnostics().size());
      // Requiring more than 20 files keeps the zero-diagnostics check from passing over an empty
      // or near-empty output tree.
      assertTrue(sources.toString(), sources.size() > 20);
   }
}

/*
 * Runs the VMODL processing pipeline once per round on every annotation type, with a fresh
 * versions loader and freshly parsed options.
 */
package emitters.javac;

import emitters.Processor;
import emitters.Versions;

import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;

/**
 * VMODL aware javac-based annotation processor
 */
@SupportedAnnotationTypes("*")
@SupportedSourceVersion(SourceVersion.RELEASE_7)
public class VmodlAp extends BaseAp {

   @Override
   public boolean
   process(
         Set<? extends TypeElement> annotations,
         RoundEnvironment roundEnv) {
      // The final round has nothing new, so processing is skipped.
      if (roundEnv.processingOver()) {
         return true;
      }
      // Platform is set up for this round first, because the loader's methods and the options
      // parsing read from it.
      Platform.setupRound(roundEnv);
      Versions.setBackend(new VersionsLoader());
      _options = new Options();
      _options.Parse(Platform.getOptions());
      Processor.vmodlMain(this, _options);
      return true;
   }
}

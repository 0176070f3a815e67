package emitters.config;

import emitters.backend.FeatureState;
import emitters.backend.FssConfig;

/**
 * The feature states of the Example product, which the processor loads from
 * its own path for the product's @featureList.
 */
public class ExampleFssConfig {
   public static FssConfig getFssConfig() {
      FssConfig config = new FssConfig(1, false);
      config.setProduct("Example");
      config.addFeature("grooming", FeatureState.ENABLED);
      config.seal();
      return config;
   }
}

package emitters.backend;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The data structure to provide feature state switch configuration info.
 * A map with feature name as key and its state as value will drive what
 * gets generated.
 */
public class FssConfig {
   private Map<String, FeatureState> _map;
   private String _product;   // What product we are generating for.
   private final boolean _isFrozen;  // Whether the config for the current product is frozen

   public FssConfig(int numFeatures, boolean isFrozen) {
      // numFeatures is only an initial capacity. More features can still be added before seal.
      _map = new HashMap<String, FeatureState>(numFeatures);
      _isFrozen = isFrozen;
   }

   public void addFeature(String name, FeatureState fs) {
      _map.put(name, fs);
   }

   public void setProduct(String productName) {
      _product =  productName;
   }

   public void seal() {
      // After sealing, addFeature throws UnsupportedOperationException.
      _map = Collections.unmodifiableMap(_map);
   }

   public FeatureState getState(String name) {
      FeatureState fs = _map.get(name);
      // An unknown name fails right away instead of falling back to a default state.
      if (fs == null) {
         throw new RuntimeException("Unknown feature: " + name);
      }
      return fs;
   }

   public String getProduct() {
      return _product;
   }

   public boolean isFrozen() {
      return _isFrozen;
   }
}

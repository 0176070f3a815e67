package emitters.backend;

/**
 * This is used as the value type in the FssConfig map and indicates if the feature is enabled or not.
 */
public enum FeatureState {
   /**
    * Names without an entry have no state, and FssConfig.getState throws for them.
    */
   DISABLED,
   TECH_PREVIEW,
   ENABLED
}

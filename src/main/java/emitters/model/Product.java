/*
 * Builds a product from its declared feature and release lists. It loads the product's
 * feature-state config by class name, checks that feature names are sorted, turns each feature's
 * dependencies into parent Feature objects, and sorts features into LTS or dev sets by their
 * configured state. Releases are kept in the reverse of their listed order. Products are
 * registered by name in a static map, and createProduct rejects a second product with the same
 * name.
 */
package emitters.model;

import emitters.backend.FssConfig;
import emitters.backend.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import vmodl.featureList;
import vmodl.featureSpec;
import vmodl.releaseList;

public class Product {
    private final String _name;
    private FssConfig _fssConfig;
    private final Set<Feature> _ltsFeatures = new HashSet<Feature>();
    private final Set<Feature> _devFeatures = new HashSet<Feature>();

    private final Map<String, Feature> _features =  new HashMap<String, Feature>();
    private final Set<String> _releases = new LinkedHashSet<String>();

    Product(final String name, final releaseList releaseList, final featureList features) {
        _name = name;
        // Example: product name P loads the class emitters.config.PFssConfig.
        final String configClass = "emitters.config." + name + "FssConfig";
        _fssConfig = Platform.fetchFssConfig(configClass);

        // Features are read after _fssConfig is set, because fillFeatureMap looks up each
        // feature's state in it.
        retrieveFeatures(features.value());
        retrieveReleases(releaseList.value());
    }

    /*
     * Fill _features with all features, resolving dependencies on features
     * that appear later in the list.
     */
    private void retrieveFeatures(final featureSpec[] featureList) {
        validateFeatureSpec(featureList);

        fillFeatureMap(featureList, 0);
    }

    /**
     * Skipped for any product whose name contains Test. Otherwise names must strictly increase,
     * ignoring case, so a repeat such as Foo followed by foo throws.
     */
    private void validateFeatureSpec(final featureSpec[] featureList) {
        if (_name.contains("Test")) {
            return;
        }

        String previousName = "";
        for (final featureSpec feature : featureList) {
            final String name = feature.name();
            final int result = name.compareToIgnoreCase(previousName);
            if (result <= 0) {
                throw new RuntimeException(
                        "Features in non-alphabetical order in product " +
                        _name + ": " + previousName + " followed by " + name);
            }
            previousName = name;
        }
    }

    /* Add the features from the given index on, together with their parents */
    private void fillFeatureMap(final featureSpec[] featureSpecs, final int index) {
        // Each feature is added after its dependencies. A missing dependency triggers one forward
        // pass over the later specs, then that dependency is checked again, and a second miss
        // throws. Example: for [A depends on B, B], B is added during A's forward pass, then A
        // gets parent B, and B is skipped at index 1. If A depends on B and B on A, B's own pass
        // finds nothing after it, so B throws.
        for (int i = index; i < (featureSpecs.length); i++) {
            final featureSpec fspec = featureSpecs[i];
            final String featureName =  fspec.name();
            final String [] featureDeps = fspec.dependencies();
            if (_features.containsKey(featureName)) {
                continue;   // skip if the feature is already processed
            }

            final List<Feature> parents;
            if (featureDeps.length == 0) {
                // NO_PARENTS is one empty list shared by every feature without dependencies.
                parents = NO_PARENTS;
            } else {
                boolean recurse = false;
                parents = new ArrayList<Feature>();
                // j advances only on a hit, so after the recursive pass the same dependency is
                // retried.
                for (int j = 0; j < featureDeps.length;) {
                    if (_features.containsKey(featureDeps[j])) {
                        /* Add the dependencies */
                        parents.add(_features.get(featureDeps[j]));
                        j++;
                    } else {
                        if (recurse) {
                            throw new RuntimeException ("Feature '" + featureName
                                    + "' depends on '" + featureDeps[j]
                                            + "' which is not defined or there is a circular dependency in "
                                            + " product " + _name);
                        }
                        recurse = true;
                        // Process the remaining features, then check this dependency again
                        fillFeatureMap(featureSpecs, i + 1);
                    }
                }
            }

            final Feature feature;
            // ENABLED features become LTS and go through validateBranch, and DISABLED features
            // become DEV. Any other state throws before the feature is recorded.
            switch(_fssConfig.getState(featureName)) {
                case ENABLED:
                    validateBranch(featureName);
                    feature = new Feature(featureName, Maturity.LTS, parents);
                    _ltsFeatures.add(feature);
                    break;
                case DISABLED:
                    feature = new Feature(featureName, Maturity.DEV, parents);
                    _devFeatures.add(feature);
                    break;
                default:
                    throw new RuntimeException("Unsupported state for feature " + featureName);
            }
            _features.put(featureName, feature);
        }
    }

    /**
     * Throws for an enabled feature only when the config is frozen and its product equals the one
     * name checked here; a null product passes.
     */
    private void validateBranch(final String featureName) {
        if (_fssConfig.isFrozen()) {
            final String product = _fssConfig.getProduct();
            if (product != null && product.equals("vSphere")) {
                final String message =
                    "The automatic generation of next release's VMODL version is currently disabled. " +
                    "To ensure VMODL APIs associated with the enabled feature '" + featureName + "' " +
                    "are included in the release, do replace annotations @feature(\"" + featureName +
                    "\") with @released(\"7.0.x.y\"). In addition, the line containing @featureSpec(name = \"" +
                    featureName + "\") has to be removed from bora/vim/vmomi/product/vSphere.java";
                throw new RuntimeException(message);
            }
        }
    }

    private void retrieveReleases(final String[] releaseList) {
        // Iterates from the end, so [r1, r2, r3] is stored as r3, r2, r1. A repeated release keeps
        // the position of its last listing.
        for (int i = releaseList.length-1; i >= 0; i--) {
            _releases.add(releaseList[i]);
        }
    }

    public Feature getFeature(final String name) {
        return _features.get(name);
    }

    public FssConfig getFssConfig() {
        return _fssConfig;
    }

    public Set<Feature> getLtsFeatures() {
        return _ltsFeatures;
    }

    public Set<Feature> getDevFeatures() {
        return _devFeatures;
    }

    public Set<String> getReleases() {
        return _releases;
    }

    /**** Static methods to keep track of products ****/

    public static Product createProduct(
                                        final String name,
                                        final releaseList releaseList,
                                        final featureList features) {
        // The product is built before the duplicate check, so a rejected name still runs config
        // loading and feature validation.
        final Product product = new Product(name, releaseList, features);
        if (_products.putIfAbsent(name, product) != null) {
            throw new RuntimeException("Product '" + name + "' is already created");
        }

        return product;
    }

    public static Product getProduct(final String name) {
        return _products.get(name);
    }

    // Not thread safe!
    private static Map<String, Product> _products = new HashMap<String, Product>();

    /**
     * Shared by all features without dependencies, so it must never be modified.
     */
    private static final List<Feature> NO_PARENTS = new ArrayList<Feature>(0);
}

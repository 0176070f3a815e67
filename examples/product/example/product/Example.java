package example.product;

import vmodl.featureList;
import vmodl.featureSpec;
import vmodl.releaseList;

/**
 * The product that ships the example namespace: its releases, oldest first,
 * and its features, whose states emitters.config.ExampleFssConfig gives.
 * It is compiled to the classpath, as a product class is.
 */
@releaseList({ "1.0", "2.0" })
@featureList({ @featureSpec(name = "grooming") })
public class Example {
}

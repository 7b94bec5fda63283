/*
 * Registers the default transformers with TransformerFactory at most once per class loading, using
 * double-checked locking around a static flag. APIBase calls initialize from its static block, so
 * these registrations exist before handleRequest looks a transformer up by API name, version and
 * type.
 */
package com.evrinex.seek.api.core;

import com.evrinex.framework.exception.FactoryException;
import com.evrinex.seek.api.impl.v1.transformers.IdentityTransformer;
import com.evrinex.seek.api.impl.v1.transformers.ProductIdentityTransformer;
import com.evrinex.seek.api.impl.v1.transformers.SearchIdentityTransformer;

import org.apache.log4j.Logger;

/**
 * Initializes the APIs with default registrations.
 *
 */
@Deprecated
public final class APIInitializer {

    /**
     * The flag is set to true even when a registration fails, because initializeInternal catches
     * FactoryException itself, so a failed start is not retried.
     */
    private static boolean isInitialized = false;
    private static final Logger LOGGER = Logger.getLogger(APIInitializer.class);

    /**
     * Initializes the API registrations.
     * This should be called at the startup of the application. 
     */
    public static void initialize() {
        // The outer check lets every call after the first skip the lock.
        if (!isInitialized) {
            synchronized (APIInitializer.class) {
                // Rechecked under the lock so that two threads which both passed the outer check
                // do not register twice.
                if (!isInitialized) {
                    initializeInternal();
                    isInitialized = true;
                }
            }
        }
    }

    /**
     * Performs the default registrations.
     * Triggered by the {@link APIBase} static block through {@link #initialize()}.
     */
    private static void initializeInternal() {
        // A single try covers every registration: a FactoryException from one stops all the ones
        // after it and is only logged.
        try {
            // Register Transformers
            TransformerFactory.registerTransformer(APIConstants.PRODUCT_API_NAME, "v1", Type.PA, 
                                                   new ProductIdentityTransformer());
            TransformerFactory.registerTransformer("search", "v1", Type.LITE, 
                                                    new SearchIdentityTransformer());                
            // Registered without a Type here and again with Type.CATEGORY two lines down; the
            // getParent, getChildren and getSiblings entries below follow the same pairing.
            TransformerFactory.registerTransformer("taxonomy.getRoot", "v1", new IdentityTransformer());
            TransformerFactory.registerTransformer("filters", "v1", new IdentityTransformer());                
            TransformerFactory.registerTransformer("taxonomy.getRoot", "v1", Type.CATEGORY, new IdentityTransformer());
            TransformerFactory.registerTransformer("taxonomy.getParent", "v1", new IdentityTransformer());
            TransformerFactory.registerTransformer("taxonomy.getParent", "v1", Type.CATEGORY, new IdentityTransformer());
            TransformerFactory.registerTransformer("taxonomy.getChildren", "v1", new IdentityTransformer());
            TransformerFactory.registerTransformer("taxonomy.getChildren", "v1", Type.CATEGORY, new IdentityTransformer());
            TransformerFactory.registerTransformer("taxonomy.getSiblings", "v1", new IdentityTransformer());
            TransformerFactory.registerTransformer("taxonomy.getSiblings", "v1", Type.CATEGORY, new IdentityTransformer());
            TransformerFactory.registerTransformer("taxonomy.getAttributes", "v1", new IdentityTransformer());            
            TransformerFactory.registerTransformer("taxonomy.getTaxonomies", "v1", new IdentityTransformer());                

        } catch (FactoryException e) {
            LOGGER.error(e);
        }
    }
}

package com.evrinex.seek.api.core;

import com.evrinex.framework.exception.FactoryException;
import com.evrinex.framework.util.StringUtil;

import java.util.Hashtable;
import java.util.Map;

/**
 * Factory class used to decide and return transformers based on API name.
 * 
 */
public class TransformerFactory
{
    
    /**
     * Hashtable synchronizes each get and put, and it rejects null keys and values, which is why
     * registration refuses a null transformer.
     */
    private static final Map<APITransformerKey, IResultTransformer> transformerMap = new Hashtable<APITransformerKey, IResultTransformer>();
    
    /**
     * Get transformers given the API name and version.
     * Throws {@link FactoryException} if the given API/version is not found or it cannot be transformed.
     * @param api
     * @param version
     * @param type
     * @return {@link IResultTransformer} apt concrete implementation corresponding to APIType 
     */
    public static final IResultTransformer getTransformer(String api, String version, Type type)
    throws FactoryException {
        // The api must be non-empty because its first character is read below.
        if(StringUtil.isEmpty(api) || StringUtil.isEmpty(version)) {
            throw new FactoryException("API name or version cannot be empty");
        }
        // A registered transformer always takes precedence over the class found by naming
        // convention.
        IResultTransformer transformer = getRegisteredTransformer(api, version, type);
        if(transformer != null) {
            return transformer;
        }
        // Transformers loaded here are not registered, so each call for an unregistered key
        // creates a new instance.
        try {
            //find the class and load it
            String apiClassName = api.substring(0,1).toUpperCase() + api.substring(1);
            // For example, api "search", version "v1" and Type.LITE load
            // com.evrinex.seek.api.impl.v1.transformers.SearchLite. Changing a Type's toString
            // changes which class is loaded.
            String transformerClassName = "com.evrinex.seek.api.impl."+version+"."+"transformers"+"."+apiClassName + type.toString(); 
            // The class needs a public no-argument constructor and must implement
            // IResultTransformer. Otherwise one of the catches below wraps the failure in
            // FactoryException.
            Class transformerClass = Class.forName(transformerClassName);
            //create transformer instance
            return (IResultTransformer)transformerClass.newInstance();
        }
        catch(ClassNotFoundException classNotFoundExp) {
            throw new FactoryException(classNotFoundExp);
        } 
        catch (InstantiationException instantiationException) {
            throw new FactoryException(instantiationException);
        } 
        catch (IllegalAccessException illegalAccessException) {
            throw new FactoryException(illegalAccessException);
        }
        catch (ClassCastException castException) {
            throw new FactoryException(castException);
        }
    }

    /**
     * Register/populate transformer given the API name and version.
     * Throws {@link FactoryException} if the given API/version or transformer is invalid.
     * @param api
     * @param version
     * @param transformer
     */
    public static final void registerTransformer(String api, String version, IResultTransformer transformer)
    throws FactoryException {
        registerTransformer(api, version, Type.DEFAULT, transformer);
    } 
    
    /**
     * Register/populate transformer given the API name and version and type
     * Throws {@link FactoryException} if the given API/version or transformer is invalid.
     * @param api
     * @param version
     * @param type
     * @param transformer
     */
    public static final void registerTransformer(String api, String version, Type type, IResultTransformer transformer)
    throws FactoryException {
        if(StringUtil.isEmpty(version) || StringUtil.isEmpty(api) || transformer == null) {
            throw new FactoryException("API name or version or transformer cannot be empty");
        }
        // Registering again for the same api, version and type replaces the earlier transformer.
        transformerMap.put(new APITransformerKey(api, version, type), transformer);
    }
    
    private static IResultTransformer getRegisteredTransformer(String api, String version, Type type)
    {
        return transformerMap.get(new APITransformerKey(api, version, type));
    }

    /**
     * A simple key for the map of registered transformers
     *
     */
    private static class APITransformerKey
    {
        private String apiName = null;
        private String version = null;
        /**
         * The constructor always replaces this initial value.
         */
        private Type type = Type.LITE;
        
        private APITransformerKey(String apiName, String version, Type type) {
            this.apiName = apiName;
            this.version = version;
            this.type = type;
        }
        
        @Override
        public int hashCode() {
            // A constant hash stays consistent with equals, which treats null and empty strings as
            // equal. Every key falls in one bucket, so lookup cost grows with the number of
            // registrations.
            return 1;
        }
        
        @Override
        public boolean equals(Object other) {
            APITransformerKey otherKey = (APITransformerKey) other;
            if(!compareStrings(version, otherKey.version)) {
                return false;
            }
            if(!compareStrings(apiName, otherKey.apiName)) {
                return false;
            }
            if(!type.equals(otherKey.type)){
            	return false;
            }
            return true;
        }
        
        private static boolean compareStrings(String str1, String str2)
        {
            // If either is null or empty, then 
            // both should be null or empty in order to be equal.
            
            if(StringUtil.isEmpty(str1) || StringUtil.isEmpty(str2)){
                return StringUtil.isEmpty(str1) && StringUtil.isEmpty(str2);
            }
            
            return str1.equals(str2);  
        }
    }
}

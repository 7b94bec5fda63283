package com.evrinex.framework.persistence;

import com.evrinex.framework.exception.PersistenceException;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.framework.util.StringUtil;

import org.apache.log4j.Logger;

/**
 * Factory used to dynamically instantiate implementations of IPersister.
 * To override the default implementation of IPersister, set the following
 * properties either in a properties file or system override:
 * 
 * com.evrinex.persister=<IPersister instance>
 * 
 * Valid values of <IPersister> would be:
 * com.evrinex.framework.persistence.SDBObjectPersister
 * 
 * @see com.evrinex.framework.persistence.IPersister
 *
 */
public class PersisterFactory {

    private static final Logger logger = Logger.getLogger(PersisterFactory.class);
    
    /**
     * Get an implementation of a the IPersister interface.
     * @param clazz implementation of <IPersister>
     * @return instantiated IPersister object
     * @throws PersistenceException thrown
     */
    public static IPersister getInstance(String clazz) throws PersistenceException
    {
        // A null or empty class name yields null instead of an exception, so callers must check
        // the result for null.
        if ( StringUtil.isEmpty(clazz) ) {
            return null;
        }
        
        IPersister persister = null;
        try {
            // The named class needs an accessible no-argument constructor. Otherwise the
            // instantiation or access error is wrapped in a PersistenceException.
            Class c = Class.forName(clazz);
            Object object = c.newInstance();
            if ( ! (object instanceof IPersister) ) {
                throw new PersistenceException("Class type is not an instance of IPersister: " + clazz);
            }
            
            // The persister returned is a new instance, separate from the one type-checked above.
            persister = (IPersister)c.newInstance();
            
        } catch (InstantiationException e) {
            throw new PersistenceException("Unable to instantiate class: " + clazz, e);
        } catch (IllegalAccessException e) {
            throw new PersistenceException("Illegal access exception for class: " + clazz, e);
        } catch (ClassNotFoundException e) {
            throw new PersistenceException("Class not found: " + clazz, e);
        }
        return persister;
    }
    
    /**
     * Get an implementation of the default IPersister.
     * @return instantiated IPersister object
     * @throws PersistenceException thrown
     */
    public static IPersister getInstance() throws PersistenceException
    {
        // An unset property gives null here, which makes the overload return null.
        String clazz = PropertiesManager.getProperties().getProperty("com.evrinex.persister");
        return getInstance(clazz);
    }
    
    /**
     * Test method.
     * @param argv
     */
    public static void main(String argv[]) {
        try {
            IPersister persister = PersisterFactory.getInstance();
            if ( persister == null ) {
                System.out.println("Unable to load persister");
            }
        } catch (PersistenceException ex) {
            // Only a PersistenceException is logged. A null result is reported on standard output
            // instead.
            logger.warn("Unable to load persister");
        }
    }
}

/*
 * Builds ICache instances in one of three ways: by reading back a cache saved with Java
 * serialization, by direct construction of a CacheHashtable, or by reflection from a type suffix
 * that resolves to a class named "Cache" plus that suffix in this package. The static initializer
 * runs Initializer.init() once, when the class is first loaded, before any create method runs.
 * main fills an LRU cache, re-reads some keys and then overflows it to show eviction.
 */
package com.evrinex.framework.cache;

import com.evrinex.framework.Initializer;
import com.evrinex.framework.exception.FactoryException;
import com.evrinex.framework.util.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * The cache factory constructs cache with given parameters.
 * 
 * 
 */
public class CacheFactory {
    static {
        Initializer.init();
    }

    private static final String CACHE_PREFIX = "Cache";

    private static final String DEFAULT_CACHE_IMPL = "Hashtable";

    /**
     * Reads one serialized object from the file. Any exception is printed and null is returned,
     * including a missing file, an unknown class or a failed cast to ICache, since the cast sits
     * inside the try. The stream is closed in finally whenever it was opened.
     */
    public static ICache create(String path) {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(path));
            return (ICache) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static ICache create(ICacheReplacement strategy, int size) {
        // Always builds the default CacheHashtable, whatever the strategy.
        return new CacheHashtable(strategy, size);
    }

    public static ICache create(ICacheReplacement strategy, int size,
            String cacheImplType, ICacheCreationArgs createArgs)
            throws FactoryException {
        // Build the fully qualified cache implementation class name.
        String fullyQualifiedImplClassName = CacheFactory.class.getPackage()
                .getName()
                + "." + CACHE_PREFIX;

        // Example: with "HashtableTimer" the name is
        // "com.evrinex.framework.cache.CacheHashtableTimer". When StringUtil.isEmpty reports the
        // type empty, the suffix "Hashtable" is used, giving CacheHashtable.
        fullyQualifiedImplClassName += StringUtil.isEmpty(cacheImplType) ? DEFAULT_CACHE_IMPL
                : cacheImplType;

        // get the constructor.
        try {
            Class[] constructorTypes = null;
            Object[] constructorInitArgs = null;

            // The constructor signature depends on createArgs. Without args the class needs a
            // public (ICacheReplacement, int) constructor, and with args a three-parameter one.
            // CacheHashtable has no three-parameter constructor, so passing args with the default
            // type ends in NoSuchMethodException. Integer.TYPE matches the primitive int
            // parameter, and newInstance unboxes the Integer.
            if (createArgs == null) {
                constructorTypes = new Class[] { ICacheReplacement.class,
                        Integer.TYPE };
                constructorInitArgs = new Object[] { strategy,
                        new Integer(size) };
            } else {
                constructorTypes = new Class[] { ICacheReplacement.class,
                        Integer.TYPE, ICacheCreationArgs.class };
                constructorInitArgs = new Object[] { strategy,
                        new Integer(size), createArgs };
            }
            // Class reference of class that implements cache interface.
            Class classReference = Class.forName(fullyQualifiedImplClassName);

            Constructor constructorReference = classReference
                    .getConstructor(constructorTypes);
            // getConstructor finds only public constructors. Any exception thrown inside the
            // constructor arrives wrapped in InvocationTargetException.
            return (ICache) constructorReference
                    .newInstance(constructorInitArgs);
        } catch (ClassNotFoundException e) {
            // Each reflection failure is wrapped in FactoryException. A ClassCastException from
            // the cast to ICache is not caught here.
            throw new FactoryException(e);
        } catch (NoSuchMethodException e) {
            throw new FactoryException(e);
        } catch (InstantiationException e) {
            throw new FactoryException(e);
        } catch (IllegalAccessException e) {
            throw new FactoryException(e);
        } catch (InvocationTargetException e) {
            throw new FactoryException(e);
        }
    }

    public static ICache create(int size) {
        // The NONE strategy never evicts, so size only sets the initial capacity of the Hashtable.
        return CacheFactory.create(new CacheReplacementNONE(), size);
    }

    // test code
    public static void main(String[] argv) {
        try {
            // Capacity 100, so the loop below fills the cache exactly and nothing is evicted yet.
            ICache cache = create(new CacheReplacementLRU(), 100);
            System.out.println(Runtime.getRuntime().freeMemory());

            for (int i = 0; i < 100; i++) {
                Long l = new Long(i);
                cache.set(l, l);
            }

            Long l1 = new Long("9");
            Long l2 = new Long("8");
            Long l3 = new Long("7");
            Long l4 = new Long("6");
            Long l5 = new Long("5");
            Long l6 = new Long("4");
            Long l7 = new Long("3");

            // Each get moves keys 9 down to 3 to the tail of the LRU list, which leaves 0, 1 and 2
            // at its head.
            cache.get(l1);
            cache.get(l2);
            cache.get(l3);
            cache.get(l4);
            cache.get(l5);
            cache.get(l6);
            cache.get(l7);

            // Every put here finds the list full. The first three evict and print 0, 1 and 2, the
            // least recently used keys.
            for (int i = 10; i < 20; i++) {
                Long l = new Long(i);
                Long tmp = (Long) cache.set(l, l);
                if (tmp != null) {
                    System.out.println(tmp);
                }
            }
            
            // Counts the entries in the backing Hashtable.
            System.out.println(cache.getCount());
            
            // Writes the whole cache, strategy included, with Java serialization. create(String)
            // reads it back.
            cache.persist("c:\\cache");


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}

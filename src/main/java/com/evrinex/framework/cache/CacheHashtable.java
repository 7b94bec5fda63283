package com.evrinex.framework.cache;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * the cache implementation that based on java.util.Hashtable.
 * 
 * 
 */
public class CacheHashtable extends BaseCache implements Serializable {
    // the container.
    protected Hashtable cache;

    public CacheHashtable() {
        super();
    }

    /**
     * @param strategy
     * @param INITIAL_SIZE
     */
    public CacheHashtable(ICacheReplacement strategy, int INITIAL_SIZE) {
        super(strategy, INITIAL_SIZE);

        cache = new Hashtable(INITIAL_SIZE);
    }

    /**
     * (non-Javadoc)
     * 
     * @see BaseCache#putIntoCache(java.lang.Object, java.lang.Object)
     */
    public void putIntoCache(Object key, Object data) {
        cache.put(key, data);
    }

    /**
     * (non-Javadoc)
     * 
     * @see BaseCache#getFromCache(java.lang.Object)
     */
    public Object getFromCache(Object key) {
        return cache.get(key);
    }

    /**
     * (non-Javadoc)
     * 
     * @see BaseCache#removeFromCache(java.lang.Object)
     */
    public Object removeFromCache(Object key) {
        return cache.remove(key);
    }

    /**
     * (non-Javadoc)
     * 
     * @see BaseCache#getCount()
     */
    public synchronized int getCount() {
        return cache.size();
    }

    /**
     * (non-Javadoc)
     * 
     * @see ICache#clear()
     */
    public void clear() {
        cache.clear();
        replacementStrategy.clear();
    }

    /**
     * (non-Javadoc)
     * 
     * @see BaseCache#resizeCache(int)
     */
    public void resizeCache(int newSize) {
        // re-create the cache with the new size, and copy all elements to the
        // new one.
        Hashtable newCache = new Hashtable(newSize);
        Iterator iter = cache.keySet().iterator();
        Object key;
        while (iter.hasNext()) {
            key = iter.next();
            newCache.put(key, cache.get(key));
        }

        cache = newCache;
        INITIAL_SIZE = newSize;
    }

    /**
     * (non-Javadoc)
     * 
     * @see ICache#getKeys()
     */
    public Iterator getKeys() {
        return cache.keySet().iterator();
    }

    /**
     * (non-Javadoc)
     * 
     * @see ICache#getElements()
     */
    public Collection getElements() {
        return cache.values();
    }

    public void persist(String path) throws IOException {
        ObjectOutputStream oos = null;

        FileOutputStream fos = new FileOutputStream(path, false);
        try {
            oos = new ObjectOutputStream(fos);
            oos.writeObject(this);
            oos.close();
        } finally {
            fos.close();
        }
    }
}

package com.evrinex.framework.cache;

import java.io.Serializable;

/**
 * The base cache class is the parent for all cache implementations.
 * 
 * 
 */
abstract public class BaseCache implements ICache, Serializable {
    // The cache's container size.
    int INITIAL_SIZE;

    // The replacement strategy, can be NONE, LRU and FIFO
    ICacheReplacement replacementStrategy;

    public BaseCache() {
    }

    /**
     * @param strategy
     * @param INITIAL_SIZE
     */
    public BaseCache(ICacheReplacement strategy, int INITIAL_SIZE) {
        this.replacementStrategy = strategy;
        this.INITIAL_SIZE = INITIAL_SIZE;
    }

    /**
     * (non-Javadoc)
     * 
     * @see ICache#set(java.lang.Object, java.lang.Object)
     */
    public final synchronized Object set(Object key, Object value) {
        return replacementStrategy.put(this, key, value);
    }

    /**
     * (non-Javadoc)
     * 
     * @see ICache#get(java.lang.Object)
     */
    public final synchronized Object get(Object key) {
        return replacementStrategy.get(this, key);
    }

    /**
     * (non-Javadoc)
     * 
     * @see ICache#remove(java.lang.Object)
     */
    public final synchronized Object remove(Object key) {
        return replacementStrategy.remove(this, key);
    }

    /**
     * (non-Javadoc)
     * 
     * @see ICache#resize(int)
     */
    public final synchronized void resize(int newSize) {
        resizeCache(newSize);
    }

    public final int getSize() {
        return INITIAL_SIZE;
    }

    public synchronized int getCount() {
        return 0;
    }

    // Sub-classes should implements the following methods.

    abstract protected void putIntoCache(Object key, Object value);

    abstract protected Object getFromCache(Object key);

    abstract protected Object removeFromCache(Object key);

    abstract protected void resizeCache(int newSize);

}

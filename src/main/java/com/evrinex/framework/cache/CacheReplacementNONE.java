package com.evrinex.framework.cache;

/**
 * This class provides None replacement strategy. Its basically the NOP methods.
 * 
 * 
 */
public class CacheReplacementNONE implements ICacheReplacement {

    public CacheReplacementNONE() {
    }

    /**
     * (non-Javadoc)
     * 
     * @see ICacheReplacement#put(BaseCache,java.lang.Object,java.lang.Object)
     */
    public final Object put(BaseCache cache, Object key, Object value) {
        cache.putIntoCache(key, value);
        return null;
    }

    /**
     * (non-Javadoc)
     * 
     * @see ICacheReplacement#get(BaseCache ,java.lang.Object)
     */
    public final Object get(BaseCache cache, Object key) {
        return cache.getFromCache(key);
    }

    /**
     * (non-Javadoc)
     * 
     * @see ICacheReplacement#remove(BaseCache ,java.lang.Object)
     */
    public final Object remove(BaseCache cache, Object key) {
        return cache.removeFromCache(key);
    }

    /**
     * (non-Javadoc)
     * 
     * @see ICacheReplacement#clear()
     */
    public final void clear() {
    }
}

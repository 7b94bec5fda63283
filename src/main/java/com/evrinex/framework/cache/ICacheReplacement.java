package com.evrinex.framework.cache;

/**
 * The interface for cache replacement strategy.
 * <p>
 * some sub-classes may wan't to implement the following methods to track the
 * cache's usage state, in order to achieve some particular replacement
 * strategy. For example, in LRU strategy, a cache that tracks the
 * elements' usage state is necessary.
 * 
 * 
 */
public interface ICacheReplacement {
    /**
     * Called to put one element into the cache. Return the element evicted
     * from the cache, if any.
     */
    public Object put(BaseCache cache, Object key, Object value);

    /**
     * Called to retrieve one element from cache
     */
    public Object get(BaseCache cache, Object key);

    /**
     * Called to remove one element from the cache. Retrun the removed
     * element.
     */
    public Object remove(BaseCache cache, Object key);

    /**
     * Called when the cache is cleared.
     */
    public void clear();
}

package com.evrinex.framework.cache;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * This is the interface for Cache.
 * <p>
 * All cache implementation should implements the operations defined in this
 * interface.
 * 
 * 
 */
public interface ICache {

    /**
     * Cache a new value with a given key. If the cache is full, one old element
     * will be removed according its repalcement strategy. And that old element
     * will also be returned.
     * 
     * @param key
     *            the key
     * @param data
     *            the element to be cached
     * @return the old element that has been removed from cache
     */
    public Object set(Object key, Object data);

    /**
     * Get the element from cache with the given key.
     * 
     * @param key
     *            the key
     */
    public Object get(Object key);

    /**
     * Remove the element referenced by the key.
     */
    public Object remove(Object key);

    /**
     * Remove all elements from the cache.
     */
    public void clear();

    /**
     * Retrieve the maximal number of elements that can be put into the cache.
     */
    public int getSize();

    /**
     * Retrieve the actual number of elements in the cache.
     */
    public int getCount();

    /**
     * Resize the cache with a new max size.
     * 
     * @param newSize
     *            the new cache size.
     */
    public void resize(int newSize);

    /**
     * Retrive the keys of all elements in the cache.
     */
    public Iterator getKeys();

    /**
     * Retrive all elements in the cache.
     */
    public Collection getElements();

    /**
     * persist the content of the cache object to the given location.
     * 
     * @param path
     *            the path to persist to.
     * @throws IOException
     *             when cannot create the file or cannot write object to the
     *             file.
     */
    public void persist(String path) throws IOException;

}

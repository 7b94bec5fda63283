/*
 * Lets one key hold several values in arrival order. The first value is stored as is, the second
 * turns the entry into a Vector holding both, and later values are appended. multiValueCount
 * counts the values beyond the first for each key, so getCount reports every stored value. get
 * returns the oldest value, and remove takes the oldest off, dropping the key when only one value
 * is left.
 */
package com.evrinex.framework.cache;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Cache implemation which allow multiple values for a key.
 */
public class CacheHashtableMulti extends CacheHashtable {
    private int multiValueCount;

    /**
     * @param strategy
     * @param INITIAL_SIZE
     */
    public CacheHashtableMulti(ICacheReplacement strategy, int INITIAL_SIZE) {
        super(strategy, INITIAL_SIZE);
        cache = new Hashtable(INITIAL_SIZE);
    }

    /**
     * (non-Javadoc)
     * 
     * @see CacheHashtable#putIntoCache(java.lang.Object, java.lang.Object)
     */
    public final void putIntoCache(Object key, Object data) {
        Object existElement = null;
        if ((existElement = cache.get(key)) != null) {
            if (existElement instanceof Vector) {
                ((Vector) existElement).add(data);
                // Example: put(a,1) stores 1, put(a,2) stores Vector[1,2] and the count becomes 1,
                // put(a,3) gives [1,2,3] and a count of 2, so getCount is 1 + 2 = 3.
                multiValueCount++;
            } else {
                Vector vec = new Vector();
                vec.add(existElement);
                vec.add(data);
                cache.put(key, vec);
                multiValueCount++;
            }
        } else {
            cache.put(key, data);
        }
    }

    /**
     * (non-Javadoc)
     * 
     * @see CacheHashtable#getFromCache(java.lang.Object)
     */
    public final Object getFromCache(Object key) {
        Object value = cache.get(key);
        if (value instanceof Vector) {
            // Returns the oldest value and leaves the Vector unchanged.
            return ((Vector) value).elementAt(0);
        } else {
            return cache.get(key);
        }

    }

    /**
     * (non-Javadoc)
     * 
     * @see CacheHashtable#removeFromCache(java.lang.Object)
     */
    public final Object removeFromCache(Object key) {
        Object value = cache.get(key);
        if (value instanceof Vector) {
            Vector vec = (Vector) value;
            // Example: [1,2,3] returns 1 and leaves [2,3], then 2 leaves [3] with multiValueCount
            // back at 0.
            if (vec.size() > 1) {
                multiValueCount--;
                return vec.remove(0);
            }
            // A Vector with one value left is dropped along with its key, and that value is
            // returned.
            cache.remove(key);
            return vec.elementAt(0);
        } else {
            return cache.remove(key);
        }
    }

    /**
     * (non-Javadoc)
     * 
     * @see CacheHashtable#getCount()
     */
    public final int getCount() {
        // Keys plus extra values, for example 1 key + 2 = 3 for [1,2,3].
        return cache.size() + multiValueCount;
    }

}

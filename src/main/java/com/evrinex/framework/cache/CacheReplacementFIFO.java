package com.evrinex.framework.cache;

import java.io.Serializable;

/**
 * The FIFO replacement strategy implementation. A low level linkedlist is
 * maintained for the replacement purpose.
 * <p>
 * whenever a new element is put into the cache, it will be pushed to the
 * linkedlist. When the size of the linkedlist reaches the cache's max
 * size, one element will be poped.
 * 
 * 
 */
public class CacheReplacementFIFO implements ICacheReplacement, Serializable {

    // the low level linked list.
    private java.util.LinkedList list;

    public CacheReplacementFIFO() {
        list = new java.util.LinkedList();
    }

    /**
     * (non-Javadoc).
     * 
     * @see ICacheReplacement#put(BaseCache, java.lang.Object, java.lang.Object)
     */
    public final Object put(BaseCache cache, Object key, Object value) {
        // check the state of the list.
        Node popedNode = null;
        if (list.size() >= cache.getSize()) {
            Node toBeRemoved = (Node) list.getFirst();
            try {
                popedNode = (Node) cache.removeFromCache(toBeRemoved.key);
            } catch (Exception nullEx) {
                nullEx.printStackTrace();
            }
            list.remove(toBeRemoved);
        }
        // Now add the new nodes into both the list and cache.
        Node node = new Node();
        node.key = key;
        node.value = value;
        list.add(node);

        cache.putIntoCache(key, node);
        if (popedNode != null) {
            return popedNode.value;
        }
        return null;

    }

    /**
     * (non-Javadoc).
     * 
     * @see ICacheReplacement#get(BaseCache , java.lang.Object)
     */
    public final Object get(BaseCache cache, Object key) {
        // in FIFO, nothing happens in the get mode.
        Node node = (Node) cache.getFromCache(key);
        Object item = null;
        if (node != null) {
            item = node.value;
        }
        return item;
    }

    /**
     * (non-Javadoc).
     * 
     * @see ICacheReplacement#clear()
     */
    public final void clear() {
        list.clear();
    }

    /**
     * (non-Javadoc).
     * 
     * @see ICacheReplacement#remove(BaseCache, java.lang.Object)
     */
    public final Object remove(BaseCache cache, Object key) {
        try {
            Node node = (Node) cache.removeFromCache(key);
            list.remove(node);
            return node.value;
        } catch (Exception ex) {

            return null;
        }
    }

}

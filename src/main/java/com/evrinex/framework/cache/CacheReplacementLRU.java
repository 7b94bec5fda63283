package com.evrinex.framework.cache;

import com.evrinex.framework.util.StopWatch;

import java.io.Serializable;

/**
 * The LRU replacement strategy implementaion.
 * <p>
 * A low level linked list is used store the nodes in order according to their
 * oders of usage. When a new node is inserted into the list, it is always
 * inserted at the tail of the list. And when one node is refered, it is poped
 * from the middle of the list and inserted into the tail again
 * 
 * 
 */
public class CacheReplacementLRU implements ICacheReplacement, Serializable {
    // the linked list.
    private java.util.LinkedList list;

    public CacheReplacementLRU() {
        list = new java.util.LinkedList();
    }

    /**
     * (non-Javadoc).
     * 
     * @see ICacheReplacement#put(BaseCache, java.lang.Object, java.lang.Object)
     */
    public final Object put(BaseCache cache, Object key, Object value) {
        Node popedNode = null;
        if (list.size() >= cache.getSize()) {
            Node toBeRemoved = (Node) list.getFirst();
            popedNode = (Node) cache.removeFromCache(toBeRemoved.key);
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
     * @see ICacheReplacement#get(BaseCache ,java.lang.Object)
     */
    public final Object get(BaseCache cache, Object key) {
        Node node = (Node) cache.getFromCache(key);

        Object item = null;
        if (node != null) {
            item = node.value;
            // pop the node from the list.
            list.remove(node);
            // add it to the tail again.
            list.add(node);
        }
        return item;
    }

    /**
     * (non-Javadoc).
     * 
     * @see ICacheReplacement#remove(BaseCache ,java.lang.Object)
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

    /**
     * (non-Javadoc).
     * 
     * @see ICacheReplacement#clear()
     */
    public final void clear() {
        list.clear();
    }

    // testing
    public static void main(String[] argv) {
        ICache cache = CacheFactory.create(new CacheReplacementLRU(), 100);
        StopWatch watch = new StopWatch();
        watch.start();
        for (int i = 0; i < 100; i++) {
            String str = "eeeerewrewrewrewrewrewrewr";
            cache.set(str, str);
        }

        for (int i = 0; i < 10000; i++) {
            for (int j = 0; j < 100; j++) {
                cache.get("eeeerewrewrewrewrewrewrewr");
            }
        }
        watch.stopNPrint();
    }
}

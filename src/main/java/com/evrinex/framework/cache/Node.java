package com.evrinex.framework.cache;

import java.io.Serializable;

/**
 * The node class used by the linked list implementation.
 * 
 */
public class Node implements Serializable {
    /** next node */
    public Node next;

    /** previous node */
    public Node prev;

    /** value of the node */
    public Object value;

    /** key of the node */
    public Object key;

    public Node() {
    }
}

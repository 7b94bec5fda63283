package com.evrinex.framework.cache;

import java.io.Serializable;

/**
 * the low level linked list.
 * 
 * 
 */
class LinkedList implements Serializable {
    // the first node in the list.
    Node startNode;

    // the last node in the list.
    Node endNode;

    /**
     * add the new node to the list's tail.
     */
    public void add(Node node) {
        // if it's empty, set it to be the first node
        if (startNode == null) {

            endNode = node;
            startNode = node;

        } else { // insert the node at the tail.
            endNode.next = node;
            node.prev = endNode;
            endNode = node;
        }
    }

    /**
     * retrieve the first node.
     */
    public final Node getFirst() {
        return startNode;
    }

    /**
     * retrieve the last node
     */
    public final Node getLast() {
        return endNode;
    }

    /**
     * remove the given node from the list.
     */
    public void remove(Node node) {
        // first consider the previous node.
        if (node.prev != null) {
            if (node.next != null) // neither the first nor the last.
            {
                node.prev.next = node.next;
                node.next.prev = node.prev;
            } else // it is the last node.
            {
                node.prev.next = null;
                // change the reference to last node.
                endNode = node.prev;
            }
        } else {
            // if it's not the last node.
            if (node.next != null) {
                node.next.prev = null;

                // change the reference to first node.
                startNode = node.next;
            } else {
                startNode = null;
                endNode = null;
            }
        }
        node = null;

    }
}

package com.minozo.util.list;

import java.util.Enumeration;

/**
 * Enumerates the nodes of a {@link LinkedList} from head to tail. Nodes removed
 * while the enumeration is open are skipped.
 */
public class ListEnumeration implements Enumeration {

    /** The marker used to denote an enumeration that has not started yet. */
    private final ListNode UNINITIALIZED = new ListNode(null);

    /** The list being enumerated. */
    private LinkedList list;

    /** The current node; null once the end has been reached. */
    private ListNode node;

    /**
     * Initializes the enumeration on the given list.
     *
     * @param linkedlist The list to enumerate.
     */
    ListEnumeration(LinkedList linkedlist) {
        list = linkedlist;
        node = UNINITIALIZED;
    }

    /**
     * Returns the node after the current node, skipping removed nodes.
     *
     * @return The next node, or null at the end of the list.
     */
    public ListNode nextNode() {
        if (node == null) return null;
        // Locks the list itself, the same monitor its synchronized methods use.
        synchronized (list) {
            node = (node == UNINITIALIZED) ? list.first : node.next;
            while ((node != null) && (node.list != list)) node = node.next;
            return node;
        }
    }

    /**
     * Returns the object held by the node after the current node.
     *
     * @return The next object, or null at the end of the list.
     */
    public Object nextElement() {
        ListNode current = nextNode();
        if (current != null) return current.object;
        return null;
    }

    /**
     * Returns true if there are more elements in this enumeration; false otherwise.
     *
     * @return True if another node follows the current one.
     */
    public boolean hasMoreElements() {
        if (node == null) return false;
        synchronized (list) {
            // Looks ahead without moving the current position.
            ListNode temp = (node == UNINITIALIZED) ? list.first : node.next;
            while ((temp != null) && (temp.list != list)) temp = temp.next;
            return temp != null;
        }
    }
}

package com.minozo.util.list;

/**
 * A <code>ListNode</code> holds one object within a {@link LinkedList}. The node
 * is the handle by which a caller can later remove that entry from the list.
 */
public class ListNode {

    /** The list this node belongs to; null while the node is detached. */
    LinkedList list;

    /** The previous node in the list. */
    ListNode prev;

    /** The next node in the list. */
    ListNode next;

    /** The object stored in this node. */
    Object object;

    /**
     * Creates a detached node holding the given object.
     *
     * @param o The object to store.
     */
    public ListNode(Object o) {
        object = o;
    }

    /**
     * Returns the object stored in this node.
     *
     * @return The stored object.
     */
    public Object getObject() {
        return object;
    }
}

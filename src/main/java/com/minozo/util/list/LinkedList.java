package com.minozo.util.list;

/**
 * A <code>LinkedList</code> is a first-in first-out queue of objects. Entries
 * are added at the tail and taken from the head. Each entry is held in a
 * {@link ListNode}, which serves as a handle to remove that entry later. All
 * methods are synchronized, so one list can be shared between threads.
 */
public class LinkedList {

    /** The first node (head) of the list. */
    ListNode first;

    /** The last node (tail) of the list. */
    ListNode last;

    /** The number of nodes in the list. */
    private int count = 0;

    /**
     * Creates an empty list.
     */
    public LinkedList() {
    }

    /**
     * Appends an object at the tail of the list.
     *
     * @param o The object to append.
     */
    public synchronized void add(Object o) {
        addNode(new ListNode(o));
    }

    /**
     * Appends a node at the tail of the list.
     *
     * @param n The node to append.
     */
    public synchronized void addNode(ListNode n) {
        n.list = this;
        n.prev = last;
        n.next = null;
        if (first == null) {
            first = n;
        } else {
            last.next = n;
        }
        last = n;
        count++;
    }

    /**
     * Removes and returns the node at the head of the list.
     *
     * @return The head node, or null if the list is empty.
     */
    public synchronized ListNode popNode() {
        ListNode n = first;
        if (n != null) {
            removeNode(n);
        }
        return n;
    }

    /**
     * Returns the node at the head of the list without removing it.
     *
     * @return The head node, or null if the list is empty.
     */
    public synchronized ListNode getFirstNode() {
        return first;
    }

    /**
     * Removes the node at the head of the list and returns its object.
     *
     * @return The object of the head node, or null if the list is empty.
     */
    public synchronized Object removeFirst() {
        ListNode n = popNode();
        if (n != null) return n.object;
        return null;
    }

    /**
     * Removes the given node from the list. A node that does not belong to
     * this list is ignored.
     *
     * @param n The node to remove.
     */
    public synchronized void removeNode(ListNode n) {
        if (n == null || n.list != this) return;

        // The node's own next link is left as it was, so an enumeration standing on it can
        // still step to the rest of the list. Clearing list marks the node as detached.
        if (n.prev == null) {
            first = n.next;
        } else {
            n.prev.next = n.next;
        }

        if (n.next == null) {
            last = n.prev;
        } else {
            n.next.prev = n.prev;
        }

        n.list = null;
        count--;
    }

    /**
     * Returns the number of entries in the list.
     *
     * @return The number of entries.
     */
    public synchronized int size() {
        return count;
    }

    /**
     * Removes all entries from the list.
     */
    public synchronized void clear() {
        for (ListNode n = first; n != null; n = n.next) {
            n.list = null;
        }
        first = null;
        last = null;
        count = 0;
    }

    /**
     * Returns an enumeration of the entries, from head to tail.
     *
     * @return An enumeration over this list.
     */
    public synchronized ListEnumeration elements() {
        return new ListEnumeration(this);
    }
}

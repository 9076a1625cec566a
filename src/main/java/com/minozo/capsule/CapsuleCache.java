package com.minozo.capsule;

import java.util.Enumeration;

/**
 * Represents a collection of DataCapsule objects, kept in a linked list and
 * looked up by capsule type and identifier. Request and hit counts are kept
 * for statistical purposes.
 */
public class CapsuleCache {

	/**
	 * Keeps track of requests against the cache.
	 */
	long requests = 0;
	/**
	 * Keeps track of hits against the cache.
	 */
	long hits = 0;
	/**
	 * Represents the first entry to this linked list.
	 */
	protected CapsuleCacheEntry first;
	/**
	 * Represents the last entry to this linked list.
	 */
	protected CapsuleCacheEntry last;

	/**
	 * Builds a new cache.
	 */
	public CapsuleCache() {
	}


	/**
	 * Retrieves the DataCapsule object associated with the specified type and identifier. This method
	 * increments the numbers of requests to the CapsuleCache for statistical purposes and
	 * updates the last accessed time on a hit. If no capsule exists, a null value is
	 * returned.
	 *
	 */
	public synchronized DataCapsule retrieve(String type, String id) {
		CapsuleCacheEntry entry = null;
		// Counted before the lookup, so misses count too. getHitRatio divides hits by this total.
		requests++;
		entry = find(type, id);
		if (entry != null) {
			hits++;
			// Only a hit refreshes lastAccessed, which is the value expire measures against.
			// contains and update lookups do not count as requests.
			entry.lastAccessed = System.currentTimeMillis();
			return entry.object;
		}
		return null;
	}

	/**
	 * Find a node within the linked list, if the object is within this list.
	 */
	private synchronized CapsuleCacheEntry find(String type, String id) {
		CapsuleCacheEnumeration l =
				new CapsuleCacheEnumeration(this);
		CapsuleCacheEntry node = null;

		// Linear scan from the head, so lookup cost grows with the number of entries. The
		// enumeration skips entries already detached.
		while ((node = l.nextNode()) != null) {
			if (node.type.equals(type) && node.id.equals(id)) return node;
		}

		return null;
	}

	/**
	 * Determines if the specified type and id are in the entry table.
	 * Both values must match to qualify as a hit.
	 */
	public synchronized boolean contains(String type, String id) {
		if (find(type, id) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Stores the specified capsule, replacing an entry with the same type and identifier
	 * or appending a new one. If the identifier is not set within the specified
	 * DataCapsule object, a CapsuleCacheException is thrown.
	 */
	public synchronized void update(DataCapsule capsule)
			throws CapsuleCacheException {
		if (capsule != null) {
			if (capsule.getIdentifier() != null) {
				// Entries are keyed by type and identifier together. A match keeps its place in
				// the list, and only its capsule and access time change.
				CapsuleCacheEntry entry = find(capsule.getType(), capsule.getIdentifier());
				if (entry != null) {
					entry.object = capsule;
					entry.lastAccessed = System.currentTimeMillis();
				} else {
					// add a new one
					entry = new CapsuleCacheEntry();
					entry.object = capsule;
					entry.type = capsule.getType();
					entry.id = capsule.getIdentifier();
					entry.lastAccessed = System.currentTimeMillis();
					entry.cache = this;
					// New entries are appended at the tail, so list order is insertion order.
					entry.prev = last;
					if (first == null)
						first = entry;
					else
						last.next = entry;
					last = entry;
				}
				return;
			} else {
				// A null capsule is silently ignored, but a capsule without an identifier is
				// rejected.
				throw new CapsuleCacheException("Identifier is null");
			}
		}
	}

	/**
	 * Removes the specified DataCapsule object from the cache. If the
	 * DataCapsule cannot be found, no action is taken.
	 */
	public synchronized void delete(String type, String id)
			throws CapsuleCacheException {
		CapsuleCacheEntry entry = find(type, id);
		if (entry != null) {
			entry.remove();
		}
	}

	/**
	 * Removes all entries from the cache and resets the hit and request counts.
	 */
	public synchronized void clear() {
		CapsuleCacheEnumeration l =
				new CapsuleCacheEnumeration(this);
		CapsuleCacheEntry node = null;

		while ((node = l.nextNode()) != null) {
			// Removing while enumerating works because remove leaves the node's own next link
			// intact.
			node.remove();
		}

		hits = 0;
		requests = 0;
		first = null;
		last = null;
	}

	/**
	 * Returns an CapsuleCache enumerator that represents all of the DataCapsule
	 * objects currently held within this CapsuleCache class.
	 */
	public synchronized CapsuleCacheEnumeration elements() {
		return new CapsuleCacheEnumeration(this);
	}

	/**
	 * Removes DataCapsule objects whose last access is older than the specified time
	 * in milliseconds.
	 */
	public synchronized void expire(long time) {
		int cnt = 0;

		// Cutoff time. With time 60000 and a clock of 1,000,000, the cutoff is 940,000, and
		// entries last accessed before that are removed.
		long point = System.currentTimeMillis() - time;

		CapsuleCacheEnumeration l =
				new CapsuleCacheEnumeration(this);
		CapsuleCacheEntry node = null;

		while ((node = l.nextNode()) != null) {
			if (node.lastAccessed < point) {
				node.remove();
				cnt++;
			}
		}
	}

	/**
	 * Determines if the table is empty or not.
	 */
	public synchronized boolean isEmpty() {
		if (first == null) return true;
		return false;
	}

	/**
	 * Removes this entry from the linked list; if it is the first element
	 * or last element, it will be removed. 
	 */
	private synchronized void remove(CapsuleCacheEntry node) {
		// The node's own prev and next links are left as they were, so an enumeration standing on
		// it can still step to the rest of the list. Clearing cache marks the node as detached.
		if (node.prev == null) {
			first = node.next;
		} else {
			node.prev.next = node.next;
		}

		if (node.next == null) {
			last = node.prev;
		} else {
			node.next.prev = node.prev;
		}

		node.cache = null;
	}


	/**
	 * Replaces the first entry with the second entry, removing the second
	 * entry if it belongs to another linked list. The new node takes over
	 * the next and previous members of the old node.
	 */
	private synchronized void replace(CapsuleCacheEntry oldnode, CapsuleCacheEntry newnode) {
		newnode.remove();
		newnode.cache = this;

		if (oldnode.prev == null) {
			first = newnode;
		} else {
			oldnode.prev.next = newnode;
		}

		if (oldnode.next == null) {
			last = newnode;
		} else {
			oldnode.next.prev = newnode;
		}

		newnode.prev = oldnode.prev;
		newnode.next = oldnode.next;
	}

	/**
	 * Returns the number of hits to the cache.
	 */
	public long getHits() {
		return hits;
	}

	/**
	 * Gets the requests members. This member signifies the number of lookups
	 * performed on the cache.
	 */
	public long getRequests() {
		return requests;
	}

	/**
	 * Sets the hits members. This member signifies the number of lookups
	 * that found an entry in the cache.
	 */
	public synchronized void setHits(long value) {
		hits = value;
	}

	/**
	 * Sets the requests members. This member signifies the number of lookups
	 * performed on the cache.
	 */
	public synchronized void setRequests(long value) {
		requests = value;
	}

	/**
	 * Gets the hit to request ratio as a percentage. If the requests is 0, returns 0.
	 */
	public float getHitRatio() {
		if (requests > 0) {
			// For example, 3 hits out of 4 requests give 75.0.
			return (((float) hits / (float) requests) * 100f);
		}
		return 0.0f;
	}

	/**
	 * Represents the nodes created within a cache. Each node represents
	 * an element within the cache.
	 */
	class CapsuleCacheEntry {

		CapsuleCache cache;
		CapsuleCacheEntry prev;
		CapsuleCacheEntry next;

		String type = null;
		String id = null;
		long lastAccessed = 0;
		DataCapsule object = null;

		public boolean remove() {
			// A detached entry has no cache, so a second remove returns false and changes nothing.
			if (cache != null) {
				cache.remove(this);
				return true;
			}
			return false;
		}

	}

	/**
	 * Enumerates nodes of the cache.
	 */
	public class CapsuleCacheEnumeration implements Enumeration {

		/**
		 * The marker used to denote an enumeration that has not started yet.
		 */
		private final CapsuleCacheEntry UNINITIALIZED;
		/**
		 * The main list linkedlist.
		 */
		private CapsuleCache list;
		/**
		 * The current node.
		 */
		private CapsuleCacheEntry node;

		/**
		 * Initialized the enumeration.
		 *
		 */
		protected CapsuleCacheEnumeration(CapsuleCache linkedlist) {
			// Each enumeration gets its own sentinel, so the start state is told apart from null,
			// which means the end was reached.
			UNINITIALIZED = new CapsuleCacheEntry();
			node = UNINITIALIZED;
			list = linkedlist;
		}

		/**
		 * returns the reference to the node currently enumerated.
		 *
		 */
		public CapsuleCacheEntry currentNode() {
			return node;
		}

		/**
		 * Returns the first node of the enumeration.
		 *
		 */
		public CapsuleCacheEntry firstNode() {
			return list.first;
		}

		/**
		 * Returns the last node of the enumeration.
		 *
		 */
		public CapsuleCacheEntry lastNode() {
			return list.last;
		}

		/**
		 * Returns the node after the current node, skipping removed nodes.
		 *
		 */
		public CapsuleCacheEntry nextNode() {
			// Once the end is reached, the enumeration stays exhausted and never restarts.
			if (node == null) return null;
			// Locks the cache itself, the same monitor its synchronized methods use.
			synchronized (list) {
				node = (node == UNINITIALIZED) ? list.first : node.next;
				while ((node != null) && (node.cache == null)) node = node.next;
				return node;
			}
		}

		/**
		 * Returns the element associated with the node after the current node.
		 *
		 */
		public Object nextElement() {
			CapsuleCacheEntry current = nextNode();
			// At the end this returns null rather than throwing.
			if (current != null) return current.object;
			return null;
		}


		/**
		 * Returns true if there are more elements in this enumeration; false otherwise.
		 *
		 */
		public boolean hasMoreElements() {
			if (node == null) return false;
			synchronized (list) {
				// Looks ahead without moving the current position.
				CapsuleCacheEntry temp = (node == UNINITIALIZED) ? list.first : node.next;
				while ((temp != null) && (temp.cache == null)) temp = temp.next;
				if (temp != null) return true;
				return false;
			}
		}
	}
}

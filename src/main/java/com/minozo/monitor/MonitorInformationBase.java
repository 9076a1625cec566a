/*
 * Holds one monitor's state: queues of events and alerts, a status string with its previous value,
 * and a tree of DataCapsules addressed by slash-separated keys. In a key, the text before the last
 * slash selects a capsule: calculateCapsule walks child names down from the root capsule. The text
 * after the last slash names an attribute or child there. Setters create missing branches through
 * addBranch, while getters fall back to null, a default or an empty array. Tree access locks the
 * root capsule. Event sequence numbers are counted across all instances, and alert ids per
 * instance.
 */
package com.minozo.monitor;

import com.minozo.capsule.CapsulatedObject;
import com.minozo.capsule.DataCapsule;
import com.minozo.util.list.LinkedList;
import com.minozo.util.list.ListEnumeration;
import com.minozo.util.list.ListNode;
import com.minozo.util.log.Log;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;

public class MonitorInformationBase extends CapsulatedObject
{
	/**
	 * Shared by every MIB; addEvent increments it under the class lock.
	 */
	private static volatile long _eventSequence = 0L;
	public static final String STATUS_TAG = "Status";
	public static final String LAST_ERROR_TAG = "LastErrorMessage";
	public static final String PREV_STATUS_TAG = "PreviousStatus";
	public static final String ERROR_STATUS = "ERROR";
	public static final String CLEAR_STATUS = "CLEAR";
	public static final String UNKNOWN_STATUS = "UNKNOWN";

	Monitor monitor = null;
	// list of events
	LinkedList events = new LinkedList();
	// list of alerts
	LinkedList alerts = new LinkedList();
	// non-persistent variables
	protected int bounceCount = 0;
	/**
	 * Starts at 0 and is pre-incremented, so the first alert id is "1".
	 */
	private volatile long alertid = 0;

	public MonitorInformationBase()
	{
		super();
		setType("MIB");
		// setStatus records the previous status as the absent current value.
		setStatusToUnknown();
	}

	public MonitorInformationBase(Monitor mon)
	{
		super();
		if (mon != null)
		{
			monitor = mon;
			setType("MIB");
			setName(mon.getName());
			setStatusToUnknown();
		}
		else
		{
			throw new IllegalArgumentException("Monitor is null");
		}
	}

	public MonitorEvent getNextEvent()
	{
		// popNode yields null on an empty list, which becomes a null event.
		ListNode node = events.popNode();
		if (node != null)
		{
			return (MonitorEvent)node.getObject();
		}
		else
		{
			return null;
		}
	}

	/**
	 * <code>addEvent</code> will add an event to the monitor MIB. It also sets
	 * the event sequence value by assigning the next sequence number of the
	 * MIB to it.
	 * 
	 * @param evnt
	 *            event to set
	 * 
	 * @return event sequence
	 */
	public synchronized long addEvent(MonitorEvent evnt)
	{
		// A null event returns -1 and uses up no sequence number.
		if (evnt == null)
		{
			return -1L;
		}

		long retval;
		// The method lock covers only this instance, so the class lock keeps two MIBs from taking
		// the same number: concurrent adds get 0 and 1, never 0 twice.
		synchronized (MonitorInformationBase.class)
		{
			retval = _eventSequence++;
		}
		evnt.setSequence(retval);
		events.add(evnt);
		return retval;
	}

	public int getEventCount()
	{
		return events.size();
	}

	public void clearEvents()
	{
		events.clear();
	}

	/**
	 * <code>addAlert</code> will add an alert to the alert log. It also sets
	 * the alert identifier value by assigning the unique identifier of the
	 * alert to it.
	 * 
	 * @param alert
	 *            alert to set
	 * 
	 * @return alert identifier
	 */
	public synchronized long addAlert(MonitorAlert alert)
	{
		// Returns the new id as a long, matching the string given to the alert; a null alert
		// returns -1.
		if (alert != null)
		{
			// assign this alert a new identifier number
			alert.setIdentifier(Long.toString(++alertid));
			alert.setMib(this);
			
			// construct a list node to store it
			ListNode node = new ListNode(alert);
			alerts.addNode(node);

			return alertid;
		}

		return -1;
	}

	public MonitorAlert getNextAlert()
	{
		ListNode node = alerts.popNode();
		if (node != null)
		{
			return (MonitorAlert)node.getObject();
		}
		else
		{
			return null;
		}
	}

	public MonitorAlert getAlert(String id)
	{
		// Linear scan that returns the first alert whose identifier equals id, else null.
		Enumeration e = alerts.elements();
		MonitorAlert retval;

		while (e.hasMoreElements())
		{
			retval = (MonitorAlert)e.nextElement();
			if (retval.getIdentifier().equals(id))
			{
				return retval;
			}
		}

		return null;
	}

	/**
	 * <code>ackAlert</code> is used to remove and acknowledge the alert.
	 * 
	 * @param id
	 *            key of the alert to remove
	 * 
	 * @return alert that was removed
	 */
	public MonitorAlert ackAlert(String id)
	{
		MonitorAlert retval = null;
		ListEnumeration e = alerts.elements();
		ListNode node;

		while (e.hasMoreElements())
		{
			node = e.nextNode();
			// Removes only the first match, then stops.
			if (node != null && ((MonitorAlert)node.getObject()).getIdentifier().equals(id))
			{
				retval = (MonitorAlert)node.getObject();

				// found it
				alerts.removeNode(node);

				break;
			}
		}

		return retval;
	}

	public Enumeration getAlertEnumeration()
	{
		return alerts.elements();
	}

	public int getAlertCount()
	{
		return alerts.size();
	}
	
	public void clearAlerts()
	{
		alerts.clear();
	}

	public void setStatusToError()
	{
		setStatus(ERROR_STATUS);
	}

	public void setStatusToUnknown()
	{
		setStatus(UNKNOWN_STATUS);
	}

	public void setStatusToClear()
	{
		setStatus(CLEAR_STATUS);
	}

	public void clearPreviousStatus()
	{
		set(PREV_STATUS_TAG, null);
	}
	
	/**
	 * Sets the status if it differs from the current one, keeping the current
	 * status as the previous status.
	 * 
	 * @param status
	 */
	public void setStatus(String status)
	{
		// A null status is ignored, and an unchanged one is a no-op, so previous keeps the older
		// value: UNKNOWN, then CLEAR, then CLEAR leaves previous UNKNOWN. If setAttribute throws,
		// neither value changes.
		if (status != null)
		{
			String prev = getString(STATUS_TAG);
			try
			{
				if (!status.equals(prev))
				{
					setAttribute(STATUS_TAG, status);
					set(PREV_STATUS_TAG, prev);
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	public String getStatus()
	{
		// CLEAR applies only when the attribute is missing; both constructors set UNKNOWN.
		return getString(STATUS_TAG, CLEAR_STATUS);
	}

	public String getPreviousStatus()
	{
		return getString(PREV_STATUS_TAG);
	}

	public void setLastErrorMessage(String msg)
	{
		if (msg != null)
		{
			try
			{
				setAttribute(LAST_ERROR_TAG, msg);
			}
			catch (Exception ex)
			{
			}
		}
	}

	public String getLastErrorMessage()
	{
		return getString(LAST_ERROR_TAG);
	}

	// MONITOR MIB ENTRY
	// adds a capsule into the MIB
	private DataCapsule addBranch(String path)
	{
		// A null path gives null and an empty path gives the root. For "a/b" it finds or creates a
		// child a under the root, then b under a, each typed by its token and timestamped. Each
		// parent is locked while its child is looked up or added.
		DataCapsule parent = null;
		if (path == null)
		{
			return parent;
		}
		else
		{
			parent = capsule;
		}
		if (path.length() <= 0)
		{
			return parent;
		}
		
		StringTokenizer st = new StringTokenizer(path, "/");
		DataCapsule child;
		String token;
		
		while (st.hasMoreTokens())
		{
			token = st.nextToken();
			if ((token == null) || (token.length() <= 0))
			{
				continue;
			}
			
			synchronized (parent)
			{
				child = parent.getChild(token);
				if (child == null)
				{
					child = new DataCapsule();
					child.setType(token);
					child.setTimestamp();
					try
					{
						parent.add(child);
					}
					catch (Exception e)
					{
					}
				}
				parent = child;
			}
		}
		return parent;
	}

	// looks for the capsule in the tree
	private DataCapsule calculateCapsule(String key)
	{
		// A null key, or one with no slash after index 0 such as "Status" or "/Metric", resolves
		// to the root. "a/b/x" walks a, then b, and returns b. Any missing step returns null.
		String path = null;
		DataCapsule retval = capsule;

		if (key == null)
		{
			return retval;
		}
		else
		{
			path = key;
		}
		
		if (key.lastIndexOf('/') <= 0)
		{
			// just return the default because the request was for a tag at the capsule level
			return retval;
		}
		
		path = key.substring(0, key.lastIndexOf('/'));
		if (path.length() <= 0)
		{
			return retval;
		}
		
		StringTokenizer st = new StringTokenizer(path, "/");
		DataCapsule child;
		String token;

		while (st.hasMoreTokens())
		{
			token = st.nextToken();
			if ((token == null) || (token.length() <= 0))
			{
				continue;
			}
			
			child = retval.getChild(token);
			if (child == null)
			{
				// couldn't find it, it doesn't exist
				return null;
			}
			
			retval = child;
		}
		return retval;
	}

	public String setMibValue(String key, String value)
	{
		// A null result from calculateCapsule only happens after walking a path, so the key has a
		// slash and the substring below is defined.
		if (key == null || value == null)
		{
			return null;
		}

		DataCapsule target;
		
		synchronized (capsule)
		{
			target = calculateCapsule(key);

			if (target == null)
			{
				target = addBranch(key.substring(0, key.lastIndexOf('/')));
			}			
	
			try
			{
				// With no slash, lastIndexOf gives -1 and the name is the whole key.
				target.setAttribute(key.substring(key.lastIndexOf('/') + 1), value);
			}
			catch (Exception ex)
			{
				Log.error("Could not set '"+key.substring(key.lastIndexOf('/') + 1)+"' to '"+value+"' - "+ex.getMessage());
				return null;
			}
		}

		// Returns the key on success and null on failure.
		return key;
	}

	public Object getMibValue(String key)
	{
		if (key == null)
		{
			return null;
		}

		DataCapsule source;		
		synchronized (capsule)
		{
			source = calculateCapsule(key);
			if (source != null) 
			{
				try
				{
					return source.getAttributeValue(key.substring(key.lastIndexOf('/') + 1));
				}
				catch (Exception ex)
				{
					Log.error("Could not get '"+key.substring(key.lastIndexOf('/') + 1)+"' - "+ex.getMessage());
					return null;
				}
			}
		}

		return null;
	}

	public String setMibValue(String key, long value)
	{
		if (key == null)
		{
			return null;
		}

		DataCapsule target;
		
		synchronized (capsule)
		{
			target = calculateCapsule(key);
			if (target == null)
			{
				target = addBranch(key.substring(0, key.lastIndexOf('/')));
			}
	
			try
			{
				// Stored boxed as a Long, not as a string.
				target.setAttribute(key.substring(key.lastIndexOf('/') + 1), new Long(value));
			}
			catch (Exception ex)
			{
				Log.error("Could not set '"+key.substring(key.lastIndexOf('/') + 1)+"' to '"+value+"' - "+ex.getMessage());
				return null;	
			}
		}

		return key;
	}

	public String setMibCapsule(String key, DataCapsule cap)
	{
		if (key == null || cap == null)
		{
			return null;
		}

		DataCapsule target;
		
		synchronized (capsule)
		{
			target = calculateCapsule(key);
			if (target == null)
			{
				// The trailing slash kept here is dropped by addBranch's tokenizer, so the branch
				// matches the one the other setters create.
				target = addBranch(key.substring(0, key.lastIndexOf('/') + 1));
			}
			
			try
			{				
				// The capsule is renamed to the last key segment before it is added as a child:
				// "/Metric" adds a "Metric" child to the root.
				cap.setType(key.substring(key.lastIndexOf('/') + 1));
				target.add(cap);
			}
			catch (Exception ex)
			{
				Log.error("Could not set '"+key.substring(key.lastIndexOf('/') + 1)+"' to '"+cap.getType()+"' capsule - "+ex.getMessage());
				return null;	
			}
		}

		return key;
	}

	public String getMibString(String key)
	{
		return getMibString(key, null);
	}

	public String getMibString(String key, String dflt)
	{
		if (key == null)
		{
			return dflt;
		}

		DataCapsule source;
		synchronized (capsule)
		{
			source = calculateCapsule(key);
			if (source != null) 
			{				
				try
				{
					return source.getString(key.substring(key.lastIndexOf('/') + 1), dflt);
				}
				catch (Exception ex)
				{
					Log.error("Could not get '"+key.substring(key.lastIndexOf('/') + 1)+"' - "+ex.getMessage());
				}
			}
		}
		return dflt;
	}

	public DataCapsule getMibCapsule(String key)
	{
		return getMibCapsule(key, null);
	}

	/**
	 * A null name matches only the first child with no name, so named and unnamed capsules under
	 * one key stay apart. Otherwise the first child whose name equals name is returned.
	 */
	public DataCapsule getMibCapsule(String key, String name)
	{
		if (key == null)
		{
			return null;
		}

		DataCapsule source = null;
		synchronized (capsule)
		{
			source = calculateCapsule(key);
			if (source != null)
			{
				String childname = key;
				if (key.lastIndexOf('/') > -1)
				{
					childname = key.substring(key.lastIndexOf('/') + 1);
				}
				
				Iterator it = source.getChildIterator(childname);				
				DataCapsule mibcap;				
				while (it.hasNext())
				{
					mibcap = (DataCapsule)it.next();
					if (name != null)
					{
						if (mibcap.getName() != null && mibcap.getName().equals(name))
						{
							return mibcap;
						}	
					}
					else if (mibcap.getName() == null)
					{
						return mibcap;
					}
				}
			}
		}
		return null;
	}

	/**
	 * The type comes from the last key segment and the match from cap's name. A found capsule is
	 * updated in place under its own lock; otherwise cap is added as a new child. A null key adds
	 * cap at the root under its own type.
	 */
	public void updateMibCapsule(String key, DataCapsule cap)
	{
		if (cap == null)
		{
			return;
		}
		
		DataCapsule mibcap = null;
		if (key != null)
		{
			cap.setType(key.substring(key.lastIndexOf('/') + 1));
			mibcap = getMibCapsule(key, cap.getName());
			if (mibcap != null)
			{
				synchronized (mibcap)
				{
					if (!mibcap.update(cap))
					{
						Log.warn("Could not update capsule at '"+key+"' - no match");
					}
				}
			}
			else
			{
				setMibCapsule(key, cap);
			}
		}
		else
		{			
			setMibCapsule(cap.getType(), cap);
		}
	}
	
	/**
	 * Same lookup as updateMibCapsule, but an existing capsule is merged through sync instead of
	 * update.
	 */
	public void syncMibCapsule(String key, DataCapsule cap)
	{
		if (cap == null)
		{
			return;
		}
		
		DataCapsule mibcap = null;
		if (key != null)
		{
			cap.setType(key.substring(key.lastIndexOf('/') + 1));
			mibcap = getMibCapsule(key, cap.getName());
			if (mibcap != null)
			{
				synchronized (mibcap)
				{
					if (!mibcap.sync(cap))
					{
						Log.warn("Could not synchronize capsule at '"+key+"' - no match");
					}
				}
			}
			else
			{
				setMibCapsule(key, cap);
			}
		}
		else
		{			
			setMibCapsule(cap.getType(), cap);
		}
	}

	public boolean isMibBranch(String key)
	{
		if (key == null)
		{
			return false;
		}

		DataCapsule source;		
		synchronized (capsule)
		{
			source = calculateCapsule(key);
			if (source == null)
			{
				return false;
			}
			// True when the resolved capsule has a child named by the last segment.
			return (source.getChild(key.substring(key.lastIndexOf('/') + 1)) != null);
		}
	}

	public boolean isMibLeaf(String key)
	{
		if (key == null)
		{
			return false;
		}

		DataCapsule source;		
		synchronized (capsule)
		{
			source = calculateCapsule(key);
			if (source == null)
			{
				return false;
			}
	
			// True when the last segment is an attribute of the resolved capsule.
			return source.contains(key.substring(key.lastIndexOf('/') + 1));
		}
	}

	public boolean containsMibValue(String key)
	{
		if (key == null)
		{
			return false;
		}
		
		DataCapsule source;		
		synchronized (capsule)
		{
			source = calculateCapsule(key);
			if (source != null)
			{
				// A trailing slash only needs the parent path to resolve: "a/" is true once child
				// a exists. Otherwise the last segment is tried as an attribute, then as a child
				// type.
				if (key.charAt(key.length() - 1) == '/')
				{
					return true;
				}
				
				DataCapsule child;
				String arg = key.substring(key.lastIndexOf('/') + 1);
				
				if (source.contains(arg))
				{
					// it's a leaf
					return true;
				}
				
				Iterator it = source.getChildIterator();
				
				while (it.hasNext())
				{
					child = (DataCapsule)it.next();
					if (child.getType().equals(arg))
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	public String[] getMibLeaves(String key)
	{
		if (key == null)
		{
			return new String[0];
		}

		DataCapsule source;		
		synchronized (capsule)
		{
			// Lists the attributes of the capsule before the last slash: "a/b/" lists b's, while
			// "a/b" lists a's.
			source = calculateCapsule(key);
			if (source != null)
			{
				return source.getAttributeNames();
			}
		}

		return new String[0];
	}

	public String[] getMibBranches(String key)
	{
		if (key == null)
		{
			return new String[0];
		}

		DataCapsule source;		
		synchronized (capsule)
		{
			source = calculateCapsule(key);
			if (source != null)
			{
				// Sized from the child count and filled with each child's type in iteration order.
				String[] retval = new String[source.getChildCount()];
				int indx = 0;
				
				Iterator it = source.getChildIterator();
				while (it.hasNext())
				{
					retval[indx++] = ((DataCapsule)it.next()).getType();
				}

				return retval;				
			}
		}

		return new String[0];
	}

	/**
	 * <code>prime</code> will merge the MIB with an existing capsule copying
	 * all important data to the new MIB.
	 * 
	 * @param cap
	 *            capsule to merge
	 */
	public void prime(DataCapsule cap)
	{
		// Merges only a capsule whose type matches this MIB's type, ignoring case. A false result
		// or an exception is logged, not thrown.
		if (cap != null && cap.getType().equalsIgnoreCase(getType()))
		{
			try
			{
				if (!merge(cap))
				{
					Log.warn("MIB priming operation failed - no further information available");
				}
			}
			catch (Exception ex)
			{
				Log.warn("Could not prime MIB: "+ex.getMessage());
			}
		}
	}

	/**
	 * <code>incrementBounceCount</code> will increment the system bounce
	 * count.
	 */
	public synchronized void incrementBounceCount()
	{
		bounceCount++;
		return;
	}

	/**
	 * <code>getBounceCount</code> will return the current system bounce count.
	 * 
	 * @return system bounce count
	 */
	public synchronized int getBounceCount()
	{
		return bounceCount;
	}

	/**
	 * <code>getMetric</code> will return the metric capsule named with this
	 * monitor's name.
	 * 
	 * @return metric capsule for this monitor
	 */
	public DataCapsule getMetric()
	{
		// "/Metric" resolves to the root, so this finds the root's Metric child named like this
		// MIB; setMetric stores a metric under its own name.
		return getMibCapsule("/Metric", getName());
	}

	public void setMetric(DataCapsule metric)
	{
		metric.setType("Metric");
		syncMibCapsule("/Metric", metric);
	}

	/**
	 * <code>getSample</code> will return the current sample.
	 * 
	 * @return the current sample
	 */
	public DataCapsule getSample()
	{
		// Returns the unnamed Sample child; named samples need getSample(name).
		return getMibCapsule("/Sample");
	}

	/**
	 * <code>getSample</code> will return the current sample with the given name.
	 * 
	 * @return the current sample
	 */
	public DataCapsule getSample(String name)
	{
		return getMibCapsule("/Sample", name);
	}

	public void setSample(DataCapsule sample)
	{
		sample.setType("Sample");
		syncMibCapsule("/Sample", sample);
	}

	/**
	 * <code>setConfig</code> sets the configuration capsule for the monitor.
	 * 
	 * @param config
	 *            configuration capsule
	 */
	public void setConfig(DataCapsule config)
	{
		config.setType("Config");
		syncMibCapsule("/Config", config);
	}

	/**
	 * <code>getConfig</code> reads the configuration capsule for the monitor.
	 * 
	 * @return configuration capsule
	 */
	public DataCapsule getConfig()
	{
		return getMibCapsule("/Config", getName());
	}
	
	public MonitorEvent getOldestEvent()
	{
		if (events.size() > 0)
		{
			// The first node of the list; null when the list is empty.
			return (MonitorEvent)events.getFirstNode().getObject();		
		}
		
		return null;		
	}
	
	public MonitorEvent removeOldestEvent()
	{
		MonitorEvent retval = null;
		
		if (events.size() > 0)
		{
			retval = (MonitorEvent)events.removeFirst();
		}

		return retval;		
	}
	
	public MonitorAlert getOldestAlert()
	{
		if (alerts.size() > 0)
		{
			return (MonitorAlert)alerts.getFirstNode().getObject();		
		}
		
		return null;		
	}
	
	public MonitorAlert removeOldestAlert()
	{
		MonitorAlert retval = null;
		
		if (alerts.size() > 0)
		{
			retval = (MonitorAlert)alerts.removeFirst();
		}

		return retval;		
	}
}

package com.minozo.argos;

import com.minozo.capsule.Attribute;
import com.minozo.capsule.CapsulePath;
import com.minozo.capsule.DataCapsule;
import com.minozo.capsule.DataCapsuleException;
import com.minozo.event.Event;
import com.minozo.event.EventAddress;
import com.minozo.event.EventChannel;
import com.minozo.event.EventField;
import com.minozo.event.EventSink;
import com.minozo.util.log.Log;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles all distributed configuration operations.
 */
class ConfigMgr implements EventSink {
	//===========================================================================
	// Constants and fields

    /**
     * The capsule that encapsulates the global configuration.
    */
	private static final DataCapsule configuration = new DataCapsule();

	private static Map configMap = Collections.synchronizedMap(new HashMap());

	/**
	 * The 'GROUP' for all configuration messages.
	 */
	static final String CONFIG_GROUP = "ARGOS.CONFIG";

	private File cfgDirectory = null;

	/**
	 * The channel associated with this configuration manager.
	 */
	EventChannel channel = null;

	/**
	 * This is the event type field of all Argos control messages.
	 */
	static final String EVENT_TYPE = "OAM";

	/**
	 * This is the performative field of all Argos control messages.
	 * It can be seen as an equivalent to the verbs in a verb-noun type 
	 * message dispatch system.
	 */
	static final String ACTION = "ACTION";

	/**
	 * The capsule field, used to package configuration capsules as 
	 * events.
	 */
	static final String CAPSULE = "CAPSULE";

	/**
	 * The path field. This is used for 'locating' specific values in 
	 * the configuration 'tree'.
	 */
	static final String PATH = "PATH";

	/**
	 * The capsule timestamp of the node being transferred in this event.
	 */
	static final String STAMP = "STAMP";

	/**
	 * The 'have' action, used to tell a requestor we hold a copy of a node.
	 */
	static final String HAVE = "HAVE";

	/**
	 * The 'need' action, used to ask the network for information.
	 */
	static final String NEED = "NEED";

	/**
	 * The 'node' action, used send capsular nodes of the configuration 
	 * tree.
	 */
	static final String NODE = "NODE";

	/**
	 * The 'own' action, used respond to 'need' actions to indicate
	 * which implementation knows about it.
	 */
	static final String OWN = "OWN";

	/**
	 * The 'send' action, used to request 'node' actions that the referenced 
	 * 'own' has authoritative information on.
	 */
	static final String SEND = "SEND";

	/**
	 * The 'sync' action.
	 */
	static final String SYNC = "SYNC";

	/**
	 * The root path of all configuration messages. The idea here is to build
	 * a 'tree' similar to XPath. This advertises the nodes involved so that
	 * a 'xpath' like configuration can be expressed and found.
	 */
	static final String CONFIG_ROOT = "GlobalConfiguration";

	/**
	 * A watchlist of configuration paths we've bid on. If this list contains
	 * a path, then we're monitoring the channel to see what we need (and maybe
	 * help).
	 */
	private static final HashMap watchlist = new HashMap();

	/**
	 * Status of the shutdown flag.
	 */
	private volatile boolean shutdown = false;

	/**
	 * The default timeout for negotiation messages. This is how long we will
	 * wait for an ownership from the network.
	 */
	private static long TIMEOUT = 2000;

	//===========================================================================
	// Constructor

	/**
	 * Default constructor for the configuration manager.
	 */
	ConfigMgr() {
		super();
		// Many of the internal accessors use "legal path" relative 
		// to this tag.
		configuration.setType(CONFIG_ROOT);
	}

	//===========================================================================
	// Instance methods

	/**
	 * Dispatches a configuration event to the handler for its action.
	 * 
	 * @param	event	The received event.
	 */
	public void onEvent(Event event) {
		if (CONFIG_GROUP.equals(event.getGroup())) {
			if (event.getField(ACTION) != null) {
				String action = event.getField(ACTION).getStringValue();
				if (OWN.equals(action)) {
					processOWN(event);
				} else if (SYNC.equals(action)) {
					processSYNC(event);
				} else if (SEND.equals(action)) {
					processSEND(event);
				} else if (HAVE.equals(action)) {
					// Same as SYNC?
					processSYNC(event);
				} else if (NODE.equals(action)) {
					processNODE(event);
				} else if (NEED.equals(action)) {
					processNEED(event);
				}
			} else {
				// This is probably an error, but we're within the group.
				Log.warn(new StringBuffer()
					.append("Non-OAM event on ").append(event.getGroup())
					.append(" from ").append(event.getSource())
					.toString());
			}
		} else {
			// If we get here, then we've got a non-sequitur.
			Log.warn(new StringBuffer()
				.append("Received non sequitur event from ")
				.append(event.getSource())
				.toString());
			Log.debug(new StringBuffer()
				.append("Non sequitur event")
				.append(event.toXml())
				.toString());
		}
	}

	/**
	 * Processes SYNC events. Currently does nothing.
	 * 
	 * @param	event	The entry event.
	 */
	private void processSYNC(Event event) {
	}

	private void processHAVE(Event event) {
		// In response to a SYNC.
	}

	/**
	 * Handler for 'send' events. A request to send us the whole content
	 * of a capsule subtree.
	 * 
	 * @param	event	The 'send' event.
	 */
	private void processSEND(Event event) {
		if (event.getField(PATH) != null) {
			// Most likely this will trigger an overwrite of their own node
			// that they are currently managing.
			DataCapsule node = retrieveCapsule(
				event.getField(PATH).getStringValue());
			if (node != null) {
				channel.send(createNodeEvent(node, event.getSource()));
			}
		}
	}

	/**
	 * Handler for 'own' events. This determines who else is contending
	 * for ownership of a particular path.
	 * 
	 * @param	event	The 'own' event.
	 */
	private void processOWN(Event event) {
		// Someone is asserting they know about a particular part of the tree.
		// It's also possible that we're peers of this node.
		if (event.getField(PATH) != null) {
			final String path = event.getField(PATH).getStringValue();
			if (configMap.containsKey(path)) {
				// If we get here, then the system is confused. Only one
				// process should be owning any particular 'node' of a 
				// configuration tree.
				Log.warn(new StringBuffer()
					.append("Fixture at ").append(event.getSource())
					.append(" claims dual ownership of '")
					.append(path)
					.append("'")
					.toString());
			} else {
				synchronized (watchlist) {
					// We're watching for configuration changes.
					BidSheet bids = (BidSheet)watchlist.get(path);
					if (bids != null) {
						if (bids.ownerAddress == null) {
							// No owner yet, so this process is logically
							// saying it's their's.
							bids.ownerAddress = event.getSource();
							// Make sure to send them a 'send' action so that
							// the capsule data is populated.
							channel.send(createSendEvent(path, event.getSource()));
						} else if (event.getSource().equals(bids.ownerAddress)) {
							// We probably get here if the original sender
							// sends the OWN multiple times.
							Log.info(new StringBuffer()
								.append("Fixture at ").append(event.getSource())
								.append(" send extra OWN event for '")
								.append(path)
								.append("'")
								.toString());
						} else {
							// We already have an owner, so this is loggable.
							Log.warn(new StringBuffer()
								.append("Fixture at ").append(event.getSource())
								.append(" claims dual ownership of '")
								.append(path)
								.append("' - already noted owner as ")
								.append(bids.ownerAddress)
								.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * Process handler for node entries. This is the content for some 
	 * configuration 'node'.
	 * 
	 * @param	event	The announcement event.
	 */
	private void processNODE(Event event) {
		// This type of event is used to share configuration with other
		// parts of the system.
		if (event.getField(PATH) != null) {
			final String path = event.getField(PATH).getStringValue();
			// Try to avoid grotty paths. The capsule field must be a
			// nested event.
			if (path != null && path.length() > 0 
				&& event.getField(CAPSULE) != null 
				&& event.getField(CAPSULE).getType() == EventField.EVENT) 
			{
				synchronized (watchlist) {
					// We're watching for configuration changes.
					BidSheet bids = (BidSheet)watchlist.get(path);
					final DataCapsule newCapsule 
						= eventToCapsule((Event)event.getField(CAPSULE).getObjectValue());
					if (bids != null) {
						if (event.getSource().equals(bids.ownerAddress)) {
							// Owner response.
							bids.ownerCapsule = newCapsule;
							// Clobber it into the configuration, under the parent named
							// by its path from the root.
							try {
								configuration.addChildAtPath(newCapsule, path.substring(
									CONFIG_ROOT.length() + 1, path.lastIndexOf('/')) + "/");
							} catch (DataCapsuleException e) {
								Log.warn(new StringBuffer()
									.append("Problems posting capsule in configuration: ")
									.append(e.getMessage())
									.toString());
							}
							watchlist.notifyAll();
						} else if (event.getSource().equals(bids.peerAddress)) {
							// Just refresh the peer sheet.
							bids.peerCapsule = newCapsule;
							bids.peerStamp = newCapsule.getTimestamp().getTime();
						} else if (newCapsule.getTimestamp().getTime() > bids.peerStamp) {
							// Replace the peer sheet with this better source.
							bids.peerAddress = event.getSource();
							bids.peerCapsule = newCapsule;
							bids.peerStamp = newCapsule.getTimestamp().getTime();
						}
					}
				}
			}
		}
	}

	/**
	 * Process handler for 'need' actions. This indicates when someone needs
	 * a particular configuration subtree.
	 * 
	 * @param	event	The 'need' event.
	 */
	private void processNEED(Event event) {
		// An event requesting a particular piece of knowledge.
		final String path = event.getField(PATH).getStringValue();
		if (path != null && path.length() > 0) {
			// Fix the path.
			final String fullPath 
				= new CapsulePath(path).toString();
			if (configMap.containsKey(fullPath)) {
				// This request is something we control.
				channel.send(createOwnEvent(fullPath, event.getSource()));
			} else {
				// Got a requestor.
				DataCapsule capsule = retrieveCapsule(path);
				if (capsule != null) {
					channel.send(createHaveEvent(
						fullPath, capsule.getTimestamp(), event.getSource()));
				}
			}
		}
	}

	/**
	 * This method takes care of all initialization of the configuration 
	 * manager.
	 * <br>
	 * It joins the configuration group and makes sure the "cfg" directory
	 * exists in the work directory.
	 */
	void initialize() {
		// The channel for managing all configuration definitions.
		channel = Argos.getChannel(this);
		channel.join(CONFIG_GROUP);
		cfgDirectory = new File(Argos.getWorkDirectory(), "cfg");
		if (!cfgDirectory.exists()) {
			if (!cfgDirectory.mkdirs()) {
				Log.warn(new StringBuffer()
					.append("Could not create a configuration directory at '")
					.append(cfgDirectory.getAbsolutePath())
					.append("'")
					.toString());
			}
		}
	}

	/**
	 * Saves a capsule in a path in the system.
	 * 
	 * @param	path	The path to save in.
	 * @param	capsule	The capsule to save in the path.
	 * @return	The new path of the capsule, or null if it could not be
	 *			posted.
	 */
	String postConfigCapsule(String path, DataCapsule capsule) {
		// Make sure the capsule isn't already posted.
		final DataCapsule existingCapsule = retrieveCapsule("/" + CONFIG_ROOT + path + "/" + capsule.getType());
		if (existingCapsule != null) {
			Log.warn(new StringBuffer()
				.append("Already have a capsule posted at '")
				.append(path)
				.append("'")
				.toString());
		}
		// Stamp the capsule with a current timestamp.
		try {
			capsule.setTimestamp();
			configuration.addChildAtPath(capsule, path);
		} catch (DataCapsuleException e) {
			e.printStackTrace();
			return null;
		}
		if (Argos.useudp) {
			// Publish the new node.
			channel.send(createOwnEvent(capsule.getPath(), null));
		}
		// Remember the capsules this process owns.
		configMap.put(capsule.getPath(), capsule);
		return (path.endsWith("/") ? path : path + "/") + capsule.getType();
	}

	private DataCapsule retrieveCapsule(String path) {
		DataCapsule retval = null;
		final CapsulePath capsulePath = new CapsulePath(path);
		final List results = capsulePath.query(configuration);
		if (results.size() > 0) {
			retval = (DataCapsule)results.get(0);
		}
		return retval;
	}

	/**
	 * Picks up a configuration capsule at a path in the system.
	 * 
	 * @param	path	The path of the configuration capsule to retrieve.
	 * @return	The capsule or <b>null</b> if no capsule at that path exists.
	 */
	DataCapsule getConfigCapsule(String path) {
		final String fullPath = "/" + CONFIG_ROOT + path;
		DataCapsule retval = retrieveCapsule(fullPath);
		if (Argos.useudp && retval == null) {
			// A 'best effort' way to go check on the network.
			watchFor(fullPath);
			channel.send(createNeedEvent(fullPath));
			try {
				retval = waitFor(fullPath, TIMEOUT);
			} catch (InterruptedException e) {
				Log.warn(new StringBuffer()
					.append("Interrupted waiting for a response to request '")
					.append(fullPath)
					.append("'")
					.toString());
			} finally {
				removeWatch(fullPath);
			}
		}
		return retval;
	}

	/**
	 * Sets a particular capsule in the configuration tree. Currently does
	 * nothing.
	 * 
	 * @param	path	The path of the capsule to persist.
	 * @param	capsule	The capsule to persist at the indicated path.
	 */
	void setConfigCapsule(String path, DataCapsule capsule) {
	}

	/**
	 * Translates an event with a particular representation structure into 
	 * a data capsule. This is just a pragmatic, low-calorie 
	 * interconversion routine.
	 * 
	 * @param	event	The capsule-like event.
	 * @return	The capsule, or null if the event is null.
	 */
	public static DataCapsule eventToCapsule(Event event) {
		DataCapsule retval = null;
		if (event != null) {
			retval = new DataCapsule();
			// The naked data go in the event as fields and the children go
			// in as sub-events identified by type.
			for (int i = 0; i < event.getFieldCount(); i++) {
				final EventField field = event.getField(i);
				if (field != null) {
					try {
						// A nested event is a child capsule.
						if (field.getType() == EventField.EVENT) {
							retval.add(eventToCapsule((Event)field.getObjectValue()));
						} else if (field.getObjectValue() != null) {
							// Check for attribute type persistence. We want these
							// to exactly duplicate the received values.
							if ("name".equals(field.getName())) {
								retval.setName(field.getStringValue());
							} else if ("TYP".equals(field.getName())) {
								retval.setType(field.getStringValue());
							} else if ("class".equals(field.getName())) {
								retval.setClassName(field.getStringValue());
							} else if ("id".equals(field.getName())) {
								retval.setIdentifier(field.getStringValue());
							} else if ("stamp".equals(field.getName()) 
								&& field.getType() == EventField.DATE) 
							{
								retval.setTimestamp((Date)field.getObjectValue());
							} else if ("seq".equals(field.getName()) 
								&& field.getType() == EventField.S64) 
							{
								retval.setSequence((Long)field.getObjectValue());
							} else {
								retval.putAttribute(field.getName(), field.getObjectValue());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return retval;
	}

	/**
	 * Converts a data capsule to an event. This is done by adding all scalar
	 * values as event fields and using type values for all embedded structures.
	 * 
	 * @param	capsule	The data capsule to translate.
	 * @return	The corresponding capsule event.
	 */
	public static Event capsuleToEvent(DataCapsule capsule) {
		Event retval = new Event();
		if (capsule != null) {
			retval.setType(capsule.getType());
			// Copy the information needed to reconstruct the 
			// original capsule.
			if (capsule.getName() != null) {
				retval.add("name", capsule.getName());
			}
			if (capsule.getClassName() != null) {
				retval.add("class", capsule.getClassName());
			}
			if (capsule.getIdentifier() != null) {
				retval.add("id", capsule.getIdentifier());
			}
			if (capsule.getTimestamp() != null) {
				retval.add("stamp", capsule.getTimestamp());
			}
			if (capsule.getSequence() > Long.MIN_VALUE) {
				retval.add("seq", capsule.getSequence());
			}
			for (Iterator ai = capsule.getAttributeIterator(); ai.hasNext(); ) {
				try {
					final Attribute pattr = (Attribute)ai.next();
					// The event has no IP address type.
					if (pattr.getType() == Attribute.IP_TYPE) {
						// So far all we're doing here is watching for this critical 
						// one condition that throws off the Event class.
						retval.add(pattr.getName(), pattr.getStringValue());
						Log.warn(new StringBuffer()
							.append("Altering data type of '").append(pattr.getName())
							.append("' from IP to String: '").append(pattr.getStringValue())
							.append("'")
							.toString());
					} else if (pattr.getType() == Attribute.MAP_TYPE) {
						// The event doesn't support maps.
						retval.add(pattr.getName(), pattr.getStringValue());
						Log.warn(new StringBuffer()
							.append("Altering data type of '").append(pattr.getName())
							.append("' from MAP to String: '").append(pattr.getStringValue())
							.append("'")
							.toString());
					} else {
						// Note that blind conversion works for all other 
						// data types.
						retval.add(pattr.getName(), pattr.getValue());
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			// The children are represented as embedded events with their
			// "TYP".
			for (Iterator ci = capsule.getChildIterator(); ci.hasNext(); ) {
				DataCapsule child = (DataCapsule)ci.next();
				try {
					retval.add(child.getType(), capsuleToEvent(child));
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return retval;
	}

	/**
	 * Sets up a watch on a path.
	 * 
	 * @param	path	The path to watch.
	 */
	public void watchFor(String path) {
		synchronized (watchlist) {
			watchlist.put(path, new BidSheet(path));
		}
	}

	/**
	 * Waits for a particular response from a path.
	 * <br>
	 * This assumes that we are watching for changes to the path and
	 * recieve a bid on it. If we find it, then we go get it.
	 * 
	 * @param	path	The path to go to.
	 * @param	millis	The maximum time to wait in milliseconds.
	 */
	public DataCapsule waitFor(String path, long millis) throws InterruptedException {
		long expiration = System.currentTimeMillis() + millis;
		// This will block until we time out, shut down, or the owner's
		// capsule appears on the watchlist.
		while (System.currentTimeMillis() < expiration && !shutdown) {
			synchronized (watchlist) {
				BidSheet bids = (BidSheet)watchlist.get(path);
				if (bids == null) {
					// Another caller on the same path took the sheet.
					return retrieveCapsule(path);
				}
				if (bids.ownerCapsule != null) {
					// Remove the watch.
					removeWatch(path);
					return bids.ownerCapsule;
				}
				// Else something can set this up in the meantime.
				long timeout = expiration - System.currentTimeMillis();
				if (timeout > 0) {
					watchlist.wait(timeout);
				}
			}
		}
		synchronized (watchlist) {
			BidSheet bids = removeWatch(path);
			if (bids == null) {
				return retrieveCapsule(path);
			}
			if (bids.ownerCapsule != null) {
				return bids.ownerCapsule;
			}
			return bids.peerCapsule;
		}
	}

	/**
	 * Removes a watch on a path.
	 * 
	 * @param	path	The path to stop watching
	 * @return	The bid sheet for this path or null if it wasn't watched.
	 */
	public BidSheet removeWatch(String path) {
		synchronized (watchlist) {
			return (BidSheet)watchlist.remove(path);
		}
	}

	/**
	 * Shuts down any blocking configuration operations.
	 */
	public void shutdown() {
		shutdown = true;
		if (watchlist != null) {
			synchronized (watchlist) {
				watchlist.notifyAll();
			}
		}
	}

	/**
	 * Creates a 'have' event for the specified path.
	 * 
	 * @param	path		The path that this message has.
	 * @param	timestamp	The capsule timestamp or null.
	 * @param	target		The target address.
	 */
	static Event createHaveEvent(String path, Date timestamp, EventAddress target) {
		if (path != null) {
			Event event = new Event();
			event.setGroup(CONFIG_GROUP);
			event.add(ACTION, HAVE);
			event.add(PATH, path);
			if (timestamp != null) {
				event.add(STAMP, timestamp.getTime());
			}
			if (target != null) {
				event.setTarget(target);
			}
			return event;
		} else {
			throw new IllegalArgumentException("Path is null");
		}
	}

	/**
	 * Creates an 'own' event for the specified path.
	 * 
	 * @param	path	The path that this message owns.
	 * @param	target	The target address.
	 */
	static Event createOwnEvent(String path, EventAddress target) {
		if (path != null) {
			Event event = new Event();
			event.setGroup(CONFIG_GROUP);
			event.add(ACTION, OWN);
			event.add(PATH, path);
			if (target != null) {
				event.setTarget(target);
			}
			return event;
		} else {
			throw new IllegalArgumentException("Path is null");
		}
	}

	/**
	 * Creates a 'need' event for the specified path.
	 * 
	 * @param	path	The path that this message needs.
	 */
	static Event createNeedEvent(String path) {
		if (path != null) {
			Event event = new Event();
			event.setGroup(CONFIG_GROUP);
			event.add(ACTION, NEED);
			event.add(PATH, path);
			return event;
		} else {
			throw new IllegalArgumentException("Path is null");
		}
	}

	/**
	 * Creates a 'send' event for the specified path.
	 * 
	 * @param	path	The path that this message identifies.
	 * @param	target	The target address.
	 */
	static Event createSendEvent(String path, EventAddress target) {
		if (path != null) {
			Event event = new Event();
			event.setGroup(CONFIG_GROUP);
			event.add(ACTION, SEND);
			event.add(PATH, path);
			if (target != null) {
				event.setTarget(target);
			}
			return event;
		} else {
			throw new IllegalArgumentException("Path is null");
		}
	}

	/**
	 * Creates an 'sync' event for the specified path.
	 * 
	 * @param	path	The path that this message identifies.
	 */
	static Event createSyncEvent(String path) {
		if (path != null) {
			Event event = new Event();
			event.setGroup(CONFIG_GROUP);
			event.add(ACTION, SYNC);
			event.add(PATH, path);
			return event;
		} else {
			throw new IllegalArgumentException("Path is null");
		}
	}

	/**
	 * Creates an 'node' event for the specified capsule.
	 * 
	 * @param	capsule	The capsule that this message identifies.
	 */
	static Event createNodeEvent(DataCapsule capsule, EventAddress target) {
		if (capsule != null) {
			Event event = new Event();
			event.setGroup(CONFIG_GROUP);
			event.add(ACTION, NODE);
			event.add(PATH, capsule.getPath());
			// Plug in the entire capsule into this event.
			event.add(CAPSULE, capsuleToEvent(capsule));
			if (target != null) {
				event.setTarget(target);
			}
			return event;
		} else {
			throw new IllegalArgumentException("Capsule is null");
		}
	}

	//===========================================================================
	// Inner classes

	/**
	 * A container class for auctions.
	 */
	private class BidSheet {
		String bidPath;
		long expiration;
		EventAddress ownerAddress = null;
		DataCapsule ownerCapsule = null;
		EventAddress peerAddress = null;
		DataCapsule peerCapsule = null;
		long peerStamp = 0;
		BidSheet(String path) {
			bidPath = path;
		}
	}
}

package com.minozo.argos;

import com.minozo.capsule.DataCapsule;
import com.minozo.event.DefaultEventManager;
import com.minozo.event.EventAddress;
import com.minozo.event.EventBus;
import com.minozo.event.EventChannel;
import com.minozo.event.EventSink;
import com.minozo.network.nio.NetworkService;
import com.minozo.network.nio.NetworkServiceException;
import com.minozo.util.UriUtil;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The entry point of the Argos subsystem: starts and stops its event
 * system and configuration manager, and hands out monitors, alerts and
 * configuration.
 */
public class Argos {
	//===========================================================================
	// Constants and fields

	/**
	 * This flag is <b>true</b> while the UDP event bus to other nodes runs.
	 */
	static volatile boolean useudp = false;

	/**
	 * The event manager routing events between the local channels.
	 */
	private static DefaultEventManager manager = null;

	/**
	 * The network service running the event bus, or null without a bus.
	 */
	private static NetworkService network = null;

	/**
	 * The distributed configuration manager.
	 */
	private static ConfigMgr config = null;

	/**
	 * The work directory.
	 */
	private static File workDirectory = null;

	/**
	 * The ring buffer of raised alerts.
	 */
	private static final AlertList alerts = new AlertList();

	/**
	 * The listeners notified of each raised alert.
	 */
	private static final ArrayList listeners = new ArrayList();

	/**
	 * The monitor masters by name.
	 */
	private static final HashMap masters = new HashMap();

	//===========================================================================
	// Constructor

	private Argos() {
		super();
	}

	//===========================================================================
	// Class methods

	/**
	 * Starts the event manager and the configuration manager. With a bus
	 * URI, the UDP event bus to other nodes is started as well. Starting
	 * again while running does nothing.
	 * 
	 * @param	work	The work directory; the configuration goes in its
	 * 					"cfg" directory.
	 * @param	busUri	The event bus URI, such as "udp://127.0.0.1:3657",
	 * 					or null for no bus.
	 * @param	netmask	The netmask giving the bus broadcast address, such
	 * 					as "255.0.0.0", or null for the bus default.
	 * @throws	NetworkServiceException	if the bus could not be started.
	 */
	public static synchronized void start(File work, URI busUri, String netmask) 
		throws NetworkServiceException 
	{
		if (manager != null) {
			return;
		}
		workDirectory = work;
		manager = new DefaultEventManager() {
			public void initialize() {
				super.initialize();
				// A configuration request waits on several routed replies, so 
				// an idle manager looks for sent events often.
				setIdleWait(10);
			}
		};
		manager.daemonize("ARGOS");
		if (busUri != null) {
			// The bus channel carries the configuration group to the other nodes.
			final EventChannel channel = manager.createChannel(manager);
			channel.join(ConfigMgr.CONFIG_GROUP);
			final EventBus bus = new EventBus(channel, busUri);
			if (netmask != null) {
				bus.setNetmask(netmask);
			}
			network = new NetworkService();
			network.daemonize("ARGOSNET");
			network.addHandler(bus);
			// The bus end point tells the channels of this node from those of others.
			manager.setAddress(new EventAddress(UriUtil.getHostAddress(busUri), 
				busUri.getPort(), bus.endpoint, 0));
			useudp = true;
		}
		config = new ConfigMgr();
		config.initialize();
	}

	/**
	 * Stops the configuration manager, the event bus and the event manager.
	 */
	public static synchronized void stop() {
		if (manager == null) {
			return;
		}
		config.shutdown();
		useudp = false;
		if (network != null) {
			network.shutdown();
		}
		manager.shutdown("Argos stopped");
		config = null;
		network = null;
		manager = null;
	}

	/**
	 * Creates a channel on the running event manager whose inbound events
	 * go to a sink.
	 * 
	 * @param	sink	The sink for the channel's inbound events.
	 * @return	The new channel.
	 */
	static EventChannel getChannel(EventSink sink) {
		return manager.createChannel(sink);
	}

	/**
	 * Gets the work directory given at start.
	 * 
	 * @returns	The work directory.
	 */
	static File getWorkDirectory() {
		return workDirectory;
	}

	/**
	 * Gets a monitor for timing a critical region. The monitor records
	 * nothing while the named source is disabled.
	 * 
	 * @param	name	The name of the monitored region.
	 * @return	A new monitor.
	 */
	public static Monitor getMonitor(String name) {
		return getMonitorMaster(name).createMonitor();
	}

	/**
	 * Gets the named source of monitors, created on first use.
	 * 
	 * @param	name	The name of the monitored region.
	 * @return	The monitor master.
	 */
	static MonitorMaster getMonitorMaster(String name) {
		synchronized (masters) {
			MonitorMaster retval = (MonitorMaster)masters.get(name);
			if (retval == null) {
				retval = new MonitorMaster(name);
				masters.put(name, retval);
			}
			return retval;
		}
	}

	/**
	 * Raises an alert: keeps it in the alert ring buffer and passes it to
	 * each registered listener.
	 * 
	 * @param	msg			The alert message.
	 * @param	severity	The alert's severity.
	 * @param	major		The alert's major code.
	 * @param	minor		The alert's minor code.
	 * @param	cat			The alert's category.
	 * @param	err			<b>true</b> if the alert is an error.
	 * @return	The new alert.
	 */
	public static Alert raiseAlert(String msg, int severity, 
			int major, int minor, String cat, boolean err) 
	{
		final Alert retval = alerts.createAlert(msg, severity, major, minor, cat, err);
		final Object[] current;
		synchronized (listeners) {
			current = listeners.toArray();
		}
		for (int i = 0; i < current.length; i++) {
			((IArgosListener)current[i]).onAlert(retval);
		}
		return retval;
	}

	/**
	 * Gets a raised alert by its sequence number.
	 * 
	 * @param	seq		The alert sequence number.
	 * @return	The alert, or null if it has left the ring buffer or was
	 * 			never raised.
	 */
	public static Alert getAlert(long seq) {
		return alerts.get(seq);
	}

	/**
	 * Registers a listener for raised alerts.
	 * 
	 * @param	listener	The listener.
	 */
	public static void addListener(IArgosListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Posts a configuration capsule under a path. Argos must be running.
	 * 
	 * @param	path	The parent path from the configuration root, such
	 * 					as "/Servers".
	 * @param	capsule	The capsule to post.
	 * @return	The path of the posted capsule, or null if it could not be
	 * 			posted.
	 */
	public static String postConfig(String path, DataCapsule capsule) {
		return config.postConfigCapsule(path, capsule);
	}

	/**
	 * Gets a configuration capsule by its path. With the event bus
	 * running, a capsule not held here is asked for on the bus. Argos
	 * must be running.
	 * 
	 * @param	path	The path from the configuration root, such as
	 * 					"/Servers/Web".
	 * @return	The capsule, or null if none was found.
	 */
	public static DataCapsule getConfig(String path) {
		return config.getConfigCapsule(path);
	}
}

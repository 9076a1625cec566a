/*
 * Accepts TCP channels through the parent channel server and attaches a new EventSession to each
 * one. Each session gets an upper-cased hex client id and a reference to the shared listener list,
 * and then every listener's sessionConnected is called with it. The bind URI comes from one static
 * configuration capsule that all instances share, seeded with a local default. configure has to
 * run before initialize for a new URI to take effect. While the service runs it listens to that
 * capsule but only logs changes. generateKey needs an open server socket, so keys exist only once
 * the parent server is up.
 */
package com.minozo.event;

import com.minozo.capsule.DataCapsule;
import com.minozo.capsule.DataCapsuleException;
import com.minozo.capsule.ICapsuleListener;
import com.minozo.network.AbstractChannelServer;
import com.minozo.network.IChannel;
import com.minozo.network.socket.SocketChannel;
import com.minozo.util.ByteUtil;
import com.minozo.util.UriUtil;
import com.minozo.util.log.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TcpSessionService extends AbstractChannelServer implements ICapsuleListener, ISessionService
{
	/**
	 * Static, so configure on any instance changes the configuration every instance reads.
	 */
	private static final DataCapsule configuration = new DataCapsule();
	public static final String CLASS_TAG = "TcpSessionService";
	public static final String SERVER_URI_TAG = "ServerBindURI";
	// last time used in the token generated
	private static volatile long lasttimetoken = 0L;
	// default URI the server binds to
	static final URI DEFAULT_URI = UriUtil.parse("tcp://127.0.0.1:55290");

	/**
	 * Seeds the shared capsule so getConfiguration returns a type and a bind URI even before any
	 * configure call.
	 */
	static
	{
		configuration.setType(CLASS_TAG);
		configuration.set(SERVER_URI_TAG, DEFAULT_URI);
	}

	EventManager eventManager = null;
	// list of EventSessionListeners to notify
	private List sessionListeners = null;

	public TcpSessionService()
	{
	}

	public void configure (DataCapsule cap)
	{
		configuration.merge(cap);
	}
	
	public DataCapsule getConfiguration()
	{
		return configuration;
	}

	/**
	 * Every capsule callback only logs; the running server keeps the URI that initialize read.
	 */
	public void dataCapsuleAttributeModified (DataCapsule capsule, String name, Object oldvalue, Object newvalue)
	{
		Log.warn("Event Session Service configuration has changed while we are active!");
	}

    public void dataCapsuleAttributesCleared (DataCapsule capsule)
    {
		Log.warn("Event Session Service configuration has changed while we are active!");
    }

    public void dataCapsuleStructureModified (DataCapsule capsule)
    {
		Log.warn("Event Session Service configuration has changed while we are active!");
    }
	
    public void dataCapsuleModified (DataCapsule capsule, String name, Object oldvalue, Object newvalue)
    {
		Log.warn("Event Session Service configuration has changed while we are active!");
    }
	
    public void dataCapsuleReset (DataCapsule capsule)
    {
		Log.warn("Event Session Service configuration was erased while we are active!");
    }

	public void initialize()
	{
		URI uri = null;
		try
		{
			// If the URI attribute is missing or unreadable, the default is used and written back,
			// so the capsule shows the URI actually bound.
			uri = configuration.getURI(SERVER_URI_TAG);
		}
		catch (DataCapsuleException ignore)
		{
			uri = DEFAULT_URI;
			configuration.set(SERVER_URI_TAG, uri);
		}

		Log.debug("TcpSessionService initializing with a URI of " + uri);

		// serverUri is inherited and must be set before super.initialize() so the parent server
		// sees the chosen URI.
		serverUri = uri;
		// Registered before the server starts so that configuration edits made while it runs are
		// logged; terminate removes it first.
		configuration.addCapsuleListener(this);
		
		// start the daemon
		super.initialize();
		Log.debug(CLASS_TAG + " running");
	}

	public void terminate()
	{
		configuration.removeCapsuleListener(this);
		super.terminate();
		Log.debug("Event Session Service terminated normally");
	}

	/**
	 * <code>generateKey</code> will generate a unique key based on: server IP,
	 * server port number, and current system time in ms.
	 * 
	 * @return a string value of the key
	 */
	public synchronized String generateKey()
	{
		// Returns null when there is no server socket.
		if (socketServer.getServerSocket() != null)
		{
			// Spins in 1 ms sleeps until the clock passes the last stamp, so calls serialized by
			// this lock never reuse a millisecond.
			while (lasttimetoken >= System.currentTimeMillis())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
				}
			}
			lasttimetoken = System.currentTimeMillis();
			byte[] ip = socketServer.getServerSocket().getInetAddress().getAddress();
			byte[] pt = new byte[2];
			// Port split high byte first: 55290 gives 215 then 250.
			pt[0] = (byte) (socketServer.getServerSocket().getLocalPort() >>> 8);
			pt[1] = (byte) socketServer.getServerSocket().getLocalPort();
			byte[] tm = new byte[8];
			ByteUtil.overlay(lasttimetoken, tm, 0);
			// Drops the first two of the eight time bytes: an IPv4 address gives 4 + 2 + 6 = 12
			// bytes.
			byte[] temp = new byte[ip.length + pt.length + tm.length - 2];
			System.arraycopy(ip, 0, temp, 0, ip.length);
			System.arraycopy(pt, 0, temp, ip.length, pt.length);
			System.arraycopy(tm, 2, temp, ip.length + pt.length, tm.length - 2);
			StringBuffer token = new StringBuffer();
			for (int i = 0; i < temp.length; i++)
			{
				token.append(ByteUtil.byteToHex(temp[i]));
			}
			return token.toString();
		}

		return null;
	}
	
	/**
	 * @see com.minozo.network.AbstractChannelServer#assignHandler(com.minozo.network.IChannel)
	 */
	public boolean assignHandler(IChannel channel) throws IOException
	{
		try
		{
			// Any Throwable in this block, including a failed cast or key, is only printed, and
			// the method still reports true.
			SocketChannel socketchannel = (SocketChannel) channel;
			Log.debug("Received a connection from " + channel.getRemoteURI() + " on " + channel.getLocalURI() + " EventManager = " + eventManager);
			EventSession eventSession = new EventSession(eventManager);

			// assign a unique ID to this session
			eventSession.setClientId(generateKey().toUpperCase());
            // The handler is attached before listeners are notified, so listeners receive a
            // session that is already bound to its channel.
            channel.setHandler(eventSession);
			
			// pass the listeners
			eventSession.sessionListeners = sessionListeners;
			
			// notify listeners of the new connection
			fireConnect(eventSession);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		return true;
	}

	public EventManager getEventManager()
	{
		return eventManager;
	}

	public void setEventManager(EventManager mgr)
	{
		Log.debug("ESS: setting event manager to " + mgr);
		this.eventManager = mgr;
	}

	/**
	 * <code>setSessionListeners</code> is used pass EventSession listeners.
	 * 
	 * @param listeners
	 *            list of <code>EventSessionListener</code> interfaces to
	 *            callback on new connection
	 */
	public synchronized void setSessionListeners(List listeners)
	{
		// Replaces the reference only; sessions created earlier keep the list they were given in
		// assignHandler.
		sessionListeners = listeners;
	}

	/**
	 * <code>fireConnect</code> will notify the listeners of a new connected
	 * session.
	 * 
	 * @param session
	 *            session that is notified
	 */
	void fireConnect(EventSession session)
	{
		if (sessionListeners != null)
		{
			// The size is read once, and elements are fetched by index.
			int size = sessionListeners.size();
			Log.debug("ESS - Notifying " + size + " listeners of connect");

			for (int i = 0; i < size; i++)
			{
				((EventSessionListener)sessionListeners.get(i)).sessionConnected(session);
			}
		}
		else
		{
			Log.debug("ESS - There are no listeners to notify of the connect");
		}
	}
	
	public InetAddress getEventAddress()
	{
		return socketServer.getBindAddress();
	}

	public int getEventPort()
	{
		return socketServer.getBindPort();
	}
	
	public synchronized void addSessionListener(EventSessionListener listener)
	{
		if (sessionListeners == null)
		{
			// Created lazily as a synchronized list; duplicates by equals are ignored below.
			sessionListeners = Collections.synchronizedList(new ArrayList());
		}
			
		if (sessionListeners.contains(listener))
		{
			return;
		}

		sessionListeners.add(listener);
	}

}

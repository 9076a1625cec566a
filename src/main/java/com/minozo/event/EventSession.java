package com.minozo.event;

import com.minozo.capsule.DataCapsule;
import com.minozo.network.IChannel;
import com.minozo.network.IChannelHandler;
import com.minozo.network.socket.SocketChannel;
import com.minozo.util.log.Log;
import com.minozo.util.thread.ThreadJob;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A bi-directional connection between two EventManager's, both local and remote
 * end-points.
 *
 * <p>Each EventSession has an an EventChannel associated with it, which can be
 * retrieved via getEventChannel(). This channel provides a gateway between the
 * "manager" of the session and the services contained therein.
 *
 * <p>An EventSession can be "restarted" after a break in the connection (bad
 * link, remote reboot, etc...) becoming effectively a resilient connection.
 * Since a simple "interruption" appears like every other closure, shutdown,
 * disconnect, etc...
 */

public class EventSession extends ThreadJob implements IChannelHandler,
EventTransport, EventSink, IEventSession
{
	/**
	 * Kept after a close when restart is true, because terminate only clears it when restart is
	 * false; initialize then finds it closed and redials serviceUri.
	 */
	private SocketChannel socketChannel = null; // low-level networking
	/**
	 * Set only by connect; the reconnect loop in initialize dials this same URI again.
	 */
	private URI serviceUri = null;
	/**
	 * Both streams stay null until initialize opens them and are cleared again in terminate;
	 * doWork skips reading while dis is null.
	 */
	private DataInputStream dis = null;
	private DataOutputStream dos = null;
	private EventChannel eventChannel = null;
	private RemoteService remoteService = null;
	private String clientId = null;
	/**
	 * True from connect until disconnect. It decides whether initialize sends the start sequence
	 * or waits for it, and whether the reconnect loop keeps trying.
	 */
	private boolean clientMode = false;

	/**
	 * Our subscription table containing valid subscriptions to the remote end.
	 */
	private HashMap groups = new HashMap();

	/**
	 * Reference to whatever our mother might be.
	 */
	private EventManager eventManager = null;

	/**
	 * A reserved group for session management - used internally.
	 */
	static final String EVENT_SESSION_GROUP = "_EVENT_SESSION_";

	/**
	 * ACTN - Action qualifier for private group
	 */
	static final String ACTION_FIELD = "ACTN";

	/**
	 * JOIN - "Join" action for ACTN field
	 */
	static final String JOIN_ACTION = "JOIN";

	/**
	 * LEAVE - "Leave" action for ACTN field
	 */
	static final String LEAVE_ACTION = "LEAVE";

	/**
	 * STOP - "Stop" action for ACTN field
	 */
	static final String STOP_ACTION = "STOP";

	/**
	 * GROUP - "Group" field name for ACTN field (not GRP, the event's own group field)
	 */
	static final String GROUP_FIELD = "GROUP";

	/**
	 * PLCY - Filter/subscription qualities
	 */
	private static final String POLICY_FIELD = "PLCY";

	/**
	 * SETID - Used to set clientId
	 */
	static final String SETID_ACTION = "SETID";

	/**
	 * CID - "ClientId" field identifier
	 */
	static final String CLIENTID_FIELD = "CID";

	/**
	 * The listeners for this session.
	 */
	List sessionListeners = null;

	/******************************************************************************
	 * CONSTRUCTOR: Takes in an "eventManager" reference, which becomes the sink
	 * for each Event handled by the EventChannel associated with this class.
	 ******************************************************************************/

	public EventSession(EventSink sink)
	{
		// Created up front so send works at once; terminate clears it, so connect and the
		// reconnect loop build a fresh one.
		remoteService = new RemoteService(this);

		// A null sink points the channel back at this session. An EventManager creates the channel
		// itself and is later asked to remove it in terminate. Any other sink is wrapped directly.
		if (sink == null)
		{
			eventChannel = new EventChannel(this);
		} else if (sink instanceof EventManager)
		{
			eventManager = (EventManager) sink;
			eventChannel = eventManager.createChannel(sink);
		} else
			eventChannel = new EventChannel(sink);

		// Runs once, after the channel is chosen, whichever branch created it.
		eventChannel.initialize();

		Log.append(IEventSession.ES, new StringBuffer().append(
				"Constructor: using channel ").append(eventChannel).toString());
	}

	/**
	 * Part of the EventSink interface. Does nothing - use process(Event),
	 * instead.
	 */

	public void onEvent(Event event)
	{
	}
	/**
	 * Dispatches an Event received from the remote service, attaching the
	 * EventChannel being used during handling. Session management events are
	 * handled here, all others are handed to the channel.
	 */

	public void process(Event event)
	{
		if (event != null)
		{
			// Attached before dispatch so handlers of either kind can reach the channel the event
			// came in on.
			event.setEventChannel(eventChannel);

			// The reserved group never reaches the channel; its requests are acted on here.
			if (EVENT_SESSION_GROUP.equals(event.getGroup()))
				processPrivateEvent(event);
			else
			{
				if (eventChannel != null) // see if we have been reset during!
					eventChannel.receive(event); // hand-off the new Event
			}
		}
	}

	/******************************************************************************
	 * <p>Connect this EventSession to a remote end point.
	 *
	 * <p>This establishes a SocketChannel based on URI information and begins
	 * operation of this thread. Attempt is made to connect to the remote end
	 * point before this method returns.
	 *
	 * <p>A caveat here is that a successful connection might not mean that the
	 * remote end has accepted the connection as is only known until a handshake
	 * is completed using the protocol.
	 *
	 * <p>Once connected, this class can be treated like a "server" side
	 * implementation running within the same JVM.
	 ******************************************************************************/

	public void connect(URI uri) throws EventSessionException
	{
		// Set before the socket exists because initialize reads it as soon as the job starts.
		clientMode = true;
		serviceUri = uri;

		try
		{
			// Any failure here, including a refused connection, lands in the catch below.
			socketChannel = SocketChannel.createSocketChannel(uri); // connect the socket

			if (socketChannel.isOpen() == false)
				throw new IOException("Server abandoned connection");

			// now that we have one, ensure it exists
			if (remoteService == null)
				remoteService = new RemoteService(this);

			// start this IChannelHandler
			daemonize("ES-" + uri.getHost() + ":" + uri.getPort());
		} catch (Throwable t)
		{
			// Closing has its own try so that a failure to close, or no channel having been
			// created, never hides the original cause.
			try
			{
				socketChannel.close();
			} catch (Throwable ignore)
			{
			} // close socket

			// A refused connection gets a message naming the URI; every other failure is wrapped
			// with its cause.
			if (t instanceof ConnectException)
				throw new EventSessionException(
						"Could not connect to service via " + uri);

			throw new EventSessionException(t);
		}
	}

	/******************************************************************************
	 * <p>Disconnects a currently established connection.
	 *
	 * <p><b>NOTE:</b>Be sure to detach all listeners before calling this
	 * method or non-deterministic behaviour will result, as listeners begin
	 * getting callbacks from multiple threads.
	 ******************************************************************************/

	public void disconnect()
	{
		// Clearing restart first makes terminate drop the socket instead of restarting. Clearing
		// clientMode makes a running reconnect loop give up.
		restart = false;
		clientMode = false;

		shutdown();
	}

	/**
	 * Joins a specified group.
	 *
	 * <p>A join request is sent to the remote end and local listeners are
	 * notified.
	 */
	public void join(String group) throws EventSessionException
	{
		// are we already?
		if (groups.containsKey(group))
			throw new EventSessionException("Already a member of group");

		// now see if we can
		Event event = new Event();
		// The reserved group makes the receiving session handle this in processPrivateEvent rather
		// than pass it to its channel.
		event.setGroup(EVENT_SESSION_GROUP);
		event.add(ACTION_FIELD, JOIN_ACTION);
		event.add(GROUP_FIELD, group);

		// Listeners are told and the group recorded only after send returns, so a throwing send
		// leaves the table and listeners untouched.
		send(event); // send it across the net

		// if we get this far, let local folks know we joined
		fireJoin(group);

		// add to our local subscription list
		groups.put(group, null);
	}

	/**
	 * Joins a specified group with subscription qualities.
	 */
	public void join(String group, DataCapsule capsule)
	throws EventSessionException
	{
		// are we already?
		if (groups.containsKey(group))
			throw new EventSessionException("Already a member of group");

		// now see if we can
		Event event = new Event();
		event.setGroup(EVENT_SESSION_GROUP);
		event.add(ACTION_FIELD, JOIN_ACTION);
		event.add(GROUP_FIELD, group);
		// capsule must not be null, since toXML is called on it; it is also stored as the group's
		// entry.
		event.add(POLICY_FIELD, capsule.toXML());

		send(event); // send it across the net

		// let local folks know we joined
		fireJoin(group);

		// add to our local subscription list
		groups.put(group, capsule);
	}

	/**
	 * Leaves the group specified.
	 *
	 * <p>If the group was previously joined, a leave request is sent to the
	 * remote end and the group is removed from the local subscription list.
	 */
	public void leave(String group)
	{
		// A group that was never joined is ignored and nothing is sent.
		if (groups.containsKey(group))
		{
			Event event = new Event();

			event.setGroup(EVENT_SESSION_GROUP);
			event.add(ACTION_FIELD, LEAVE_ACTION);
			event.add(GROUP_FIELD, group);

			send(event);

			// let local folks know we left
			fireLeave(group);

			// remove from our local subscription collection
			groups.remove(group);
		}
	}

	/**
	 * Instructs the remote service that we do not care to be receiving events,
	 * but keep the subscription intact for quick revert to operation.
	 */
	public void stopReceiving(String group)
	{
		// Sent whether or not the group was joined. The table is left as is, so a later join of
		// the same group still throws.
		Event event = new Event();

		event.setGroup(EVENT_SESSION_GROUP);
		event.add(ACTION_FIELD, STOP_ACTION);
		event.add(GROUP_FIELD, group);

		send(event); // send the stop indication and retain the reference
	}

	/******************************************************************************
	 * Perform one-time initialization of this SocketChannel - just after we're
	 * kicked off.
	 ******************************************************************************/

	public void initialize()
	{
		// The ThreadJob setup runs before any of the session setup below.
		super.initialize();

		Log.append(IEventSession.ES, "EventSession dispatcher initializing");
		super.setIdleWait(250);
		super.setIdleTimeout(500); // mimimum

		Log.append(IEventSession.ES, new StringBuffer().append(
				"Processing connection to ").append(socketChannel).toString());

		// Null only when neither connect nor setChannel supplied a channel.
		if (socketChannel != null)
		{
			// ensure that reconnect happens successfully
			while (socketChannel.isOpen() == false)
			{
				// Only the initiating side can redial; a serving session has no URI to dial and
				// stops instead.
				if (clientMode == false)
				{
					Log.append(IEventSession.ES, "Abandoning re-connection");
					shutdown = true;

					return;
				}

				Log.append(IEventSession.ES,
						"Attempting to reconnect to " + serviceUri);

				try
				{
					socketChannel = SocketChannel
							.createSocketChannel(serviceUri);
					// A new socket gets a new RemoteService, since terminate cleared the old one.
					remoteService = new RemoteService(this);
				} catch (IOException e) // ie. java.net.ConnectException
				{
					// probably ECONNREFUSED trying to reconnect - so we wait
					// for a while and try later
					Log.append(IEventSession.ES, new StringBuffer().append(
							"Could not reconnect to ").append(serviceUri)
							.append(" - ").append(e.getMessage()).toString());
					// Waits 5000 between attempts. The loop ends only on success or when
					// disconnect clears clientMode.
					park(5000);
				}
			}

			try
			{
				// open our data streams up
				dis = new DataInputStream(socketChannel.getInputStream());
				// Streams are opened only once the loop above has an open socket.
				dos = new DataOutputStream(socketChannel.getOutputStream());
			} catch (Exception ex)
			{
				Log.warn(new StringBuffer().append("Could not open streams to '")
						.append(socketChannel.getRemoteURI()).append("' - ")
						.append(ex.getMessage()).toString());

				shutdown();
				return;
			}

			if (clientMode == true) // client is the initiator
			{
				Log.append(IEventSession.ES, "Connecting...sending magic");
				// From here on, any close of this link leads to a restart, and terminate keeps the
				// socket for the redial.
				restart = true; // we close at this point, please restart
				// The initiator writes the start sequence; the other end reads it in waitforStart.
				sendStart(dos); // we initiate the link

				Log.append(IEventSession.ES, "Firing connection call-back");
				fireConnect();
			} else
			// client is the initiator - we wait for them to initiate
			{
				Log.append(IEventSession.ES, "Servicing...looking for magic");
				// Up to 3 tries with a 3000 idle limit each; on failure waitforStart calls
				// shutdown itself.
				waitforStart(dis, 3, 3000);

				// The client id is sent only after a valid start sequence has arrived.
				if (shutdown == false)
					syncClientId(); // send local client id to remote
			}

			// The flag may have been set by sendStart or waitforStart above.
			if (shutdown == true)
			{
				Log.error("Session initialization failed.");
				return;
			} else if (clientMode == false)
			{
			}

			// Set only once the start sequence is exchanged, so nothing sent after
			// waitForOperational can go out before it.
			setOperational(true);
			// let everyone know that we're good to go

			Log.append(IEventSession.ES, "Session initialization complete");
		} else
		{
			Log.error("Reference to socket channel was lost (null)");

			shutdown();
		}
	}

	/**
	 * Returns a status indicating if the EvenSession is connected or not.
	 * Whether or not the remote end-point has finished initialization and is
	 * operational is not reported here and only indicates the state of the
	 * socket connection itself.
	 *
	 * @see isOperational
	 */
	public boolean isConnected()
	{
		// Reports only the job and the socket; the handshake state is in isOperational.
		return isActive() && socketChannel.isOpen();
	}

	private volatile boolean operational = false;

	private Object opLock = new Object();

	/**
	 * Reports the current state of operation. True only if the connection could
	 * be established and the session negotiated.
	 */
	public boolean isOperational()
	{
		synchronized (opLock)
		{
			// does this actually matter with a "volatile" being set?
			return operational;
		}
	}

	/**
	 * Sets the current overall state of operation.
	 */
	private void setOperational(boolean flag)
	{
		synchronized (opLock)
		{
			operational = flag;
		}
	}

	/**
	 * Instructs the caller to wait for a specified duration for the session to
	 * become "operational". If a session cannot be established within a
	 * specified timeout period, this call will return anyway to avoid being
	 * stuck in a perpetual wait.
	 */
	public void waitForOperational(long timeout)
	{
		// Already operational: return without waiting.
		if (isOperational() == true)
			return;

		// ok, we're not operational...let's wait for a bit anyway
		long deadline = System.currentTimeMillis() + timeout;

		// setOperational never notifies, so each wait runs its full 10 and the flag is then
		// checked again. A timeout of zero or less returns at once.
		while (deadline > System.currentTimeMillis())
		{
			synchronized (opLock)
			{
				try
				{ // interval we sleep
					opLock.wait(10);
				} catch (Throwable t)
				{
				} // unused
			}

			if (isOperational() == true)
				break; // it happened while we were waiting
		}
	}

	/******************************************************************************
	 * do the actual work. Reads any incoming frame and hands it to the
	 * remoteService reference, then sends the next outbound Event, if any.
	 ******************************************************************************/

	public void doWork()
	{
		if (dis != null)
		{
			// Holding the stream lock keeps frame reads from interleaving with any other user of
			// dis.
			synchronized (dis)
			{
				try
				{
					// Setting the flag instead of calling disconnect leaves restart as initialize
					// set it, so terminate may reconnect.
					if (socketChannel.isOpen() == false)
					// the shutdown flag ends the ThreadJob loop
					{
						Log.append(IEventSession.ES,
								new StringBuffer().append("Lost connection to '")
								.append(socketChannel.getRemoteURI())
								.append("', disconnecting").toString());

						shutdown = true;
					} else if (eventChannel.isShutdown())
					{
						Log.append(IEventSession.ES,
								"The event channel appears to have been closed by the manager");

						// disconnect clears restart, so a channel closed by its manager is never
						// reconnected.
						disconnect();
						return;
					} else
					{
						EventFrame frame = null;

						// Reads only when bytes are waiting, so the job thread does not block
						// inside EventFrame.
						if (dis.available() > 0) // any data waiting?
						{
							// Armed before the read so a slow frame does not count as idle.
							super.rev(); // arm the watchdog

							try
							{
								frame = new EventFrame(dis); // read this frame in

								// A frame that fails to parse or process is logged and the loop
								// carries on with the next one.
								remoteService.processFrame(frame);
							} catch (Exception ex)
							{
								Log.error(ex);
							}
						} else if (socketChannel.isOpen() == false)
						{
							Log.append(IEventSession.ES,
									new StringBuffer().append("Peer from '")
									.append(socketChannel.getRemoteURI())
									.append("' closed the connection").toString());
							shutdown = true;
						}
					}
				} catch (IOException ioe)
				{
					// probably "socket forcibly closed" from remote end
					ioe.printStackTrace();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		try
		{
			// the following section uses a "fine granular" sync, so that
			// the contention between the producer threads and ourselves is
			// reduced...

			if (eventChannel.outboundDepth() > 0)
			{
				super.rev(); // keep the watchdog happy
				Event event = null;

				synchronized (eventChannel)
				{
					try
					{
						// Taken under the channel lock with a 5 wait; any failure leaves event
						// null and nothing is sent.
						event = eventChannel.getNextOutbound(5);
					} catch (Exception e)
					{
					}
				}

				if (event != null)
				// new event to send
				{
					// Sent outside the lock so producers are not held up by the network write.
					remoteService.send(event); // send the pure event
				}
			}
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
	}

	/******************************************************************************
	 * Validates the socket channel by looking for the proper "magic" sequences.
	 * The client is responsible for sending the data and the server is
	 * responsible for looking for it during initialization.
	 *
	 * Looks for a DLE/SOH/ETB triplet to initiate a connection.
	 ******************************************************************************/

	private void waitforStart(DataInputStream din, int max, long expiry)
	{
		long timeout = expiry;

		// An expiry below 1 means wait without limit.
		if (timeout < 1)
			timeout = Long.MAX_VALUE;

		long expiration = System.currentTimeMillis() + timeout;

		for (int tries = 0; tries < max; tries++)
			while (System.currentTimeMillis() < expiration)
			{
				byte[] octets = new byte[1];

				try
				{
					// Reads only once at least three bytes are buffered, so the three single-byte
					// reads below do not block.
					if (din.available() > 2)
					{
						// Each batch of bytes pushes the deadline out again, so expiry limits idle
						// time, not total time. With 3000 and bytes at t, the deadline becomes t +
						// 3000.
						expiration = System.currentTimeMillis() + timeout;

						din.read(octets);

						// On a mismatch, scanning restarts from the next byte, so leading noise is
						// skipped.
						if (octets[0] != (byte) 16)
							continue;

						din.read(octets);

						if (octets[0] != (byte) 1)
							continue;

						din.read(octets);

						if (octets[0] == (byte) 23) // yah, we have proof of life
						{
							// Success is the only way out that does not shut the session down.
							return;
						}

						tries++;
					}
				} catch (IOException e)
				{
					Log.error(new StringBuffer().append("IOE:").append(
							e.getMessage()).toString());
				}
			}

		// Reached only when every try ran out without a full sequence.
		shutdown();

		Log.error("Remote connection did not send proper start sequence");
	}

	private void sendStart(DataOutputStream dout)
	{
		try
		{
			{
				// The same three bytes, in the same order, that waitforStart checks for.
				dout.write(16);
				dout.write(1);
				dout.write(23);
			}

			dout.flush();

			try
			{
				// Pauses 500 before the caller goes on, giving the other end time to read the
				// sequence.
				Thread.sleep(500); // half a second for link to get validated on other end
			}
			catch (InterruptedException ignore)
			{
			} // doesn't matter
		} catch (IOException e)
		{
			Log.error("Could not send DLE/SOH/ETB");
			// A session that cannot send its start sequence is shut down.
			shutdown(); // see ya!
		}
	}

	/******************************************************************************
	 * IChannelAdaptor support - called when this thread is to be shut down. It
	 * can be considered a great honour to witness this.
	 ******************************************************************************/

	public void shutdown()
	{
		super.shutdown();

		/**
		 * We don't restart here - we do that in the terminate method if our boolean is
		 * set to true.
		 */
		Log.info("EventSession shutdown");
	}

	/**
	 * Called when this thread dies. Closes the streams and the socket, removes
	 * the channel from the manager and notifies local listeners.
	 */
	public void terminate()
	{
		Log.append(IEventSession.ES,
				"terminate: terminating connection");

		// Cleared first so waiters see the session as down before the teardown.
		setOperational(false);
		// no longer operational...

		if (eventManager != null)
			eventManager.removeChannel(eventChannel); // remove us from our mom

		if (dis != null)
			try
		{
				dis.close();
		} catch (Exception ex)
		{
		} finally
		{
			dis = null;
		}

		if (dos != null)
			try
		{
				dos.close();
		} catch (Exception ex)
		{
		} finally
		{
			dos = null;
		}

		if (socketChannel != null)
			try
		{
				socketChannel.close();
		} catch (Exception ex)
		{
		} finally
		{
			// With restart set, the closed channel is kept so initialize redials serviceUri;
			// otherwise it is dropped and initialize would log a lost reference.
			if (restart == false)
				socketChannel = null;
		}

		// A restart builds a new RemoteService for the new socket.
		remoteService = null;

		// Listeners hear of the disconnect only after streams and socket are closed.
		fireDisconnect(); // notify local listeners

		// The ThreadJob's own termination runs last, after all session resources are released.
		super.terminate();

		Log.append(IEventSession.ES, "EventSession terminated");
	}

	/******************************************************************************
	 * Provides a hook for the EventSession being serviced to set its channel
	 * reference.
	 *
	 * @param chnl The Channel with which we are associated
	 ******************************************************************************/

	public void setChannel(IChannel chnl)
	{
		Log.append(IEventSession.ES,
				new StringBuffer().append("setting channel to ").append(chnl)
				.toString());

		// Channels that are not sockets are logged and ignored.
		if (chnl instanceof SocketChannel)
			socketChannel = (SocketChannel) chnl;
	}

	/******************************************************************************
	 * Sends a packaged EventFrame across the net.
	 ******************************************************************************/

	public void send(EventFrame frame)
	{
		if (frame != null)
		{
			// A frame with no source address gets the local socket address and port plus the
			// remote service end point stamped on its embedded event.
			if (frame.getSourceAddress() == null)
			{
				if (frame.event != null)
					frame.event.setSource(new EventAddress(socketChannel
							.getSocket().getLocalAddress(), socketChannel
							.getSocket().getLocalPort(),
							remoteService.endPoint,
							-1));
			}

			try
			{
				// Serialised once; the same bytes are logged by length and written.
				byte[] data = frame.getBytes();

				Log.append(IEventSession.ES,
						new StringBuffer().append("send: Sending ").append(
								EventFrame.getTypeName(frame.type)).append(
										" frame").toString());

				if (frame.event != null)
					Log.append(IEventSession.ES,
							new StringBuffer().append("send: embedded event: ")
							.append(frame.event.toXml()).toString());
				else
					Log.warn("Sending a frame with no embedded event");

				// Each frame is flushed at once. An IOException is only logged, so callers are not
				// told the send failed.
				dos.write(data);
				dos.flush();

				Log.append(IEventSession.ES,
						new StringBuffer().append("send: sent frame of ").append(
								data.length).append(" bytes to ").append(
										socketChannel.getRemoteURI()).toString());

			} catch (IOException e)
			{
				Log.error(new StringBuffer().append("Could not send packet: ")
						.append(e.getMessage()).toString());
			}
		}
	}

	/**
	 * Sends an event across the sockets.
	 */
	public void send(Event event)
	{
		remoteService.send(event);
	}

	/**
	 * @return Returns the eventChannel.
	 */
	public EventChannel getEventChannel()
	{
		return eventChannel;
	}

	/**
	 * @return Returns the clientId.
	 */
	public String getClientId()
	{
		return clientId;
	}

	/**
	 * Returns the connection up-time reported by the socket channel.
	 */
	public long getConnectionTime()
	{
		return socketChannel.getConnectionUpTime();
	}

	/**
	 * Returns the connected time reported by the socket channel.
	 */
	public long getConnectedTime()
	{
		return socketChannel.getConnectedTime();
	}

	/**
	 * @param id The clientId to set.
	 */
	public void setClientId(String id)
	{
		clientId = id;

		// Only the local channel is updated here; syncClientId is what sends the id to the remote
		// end.
		eventChannel.setClientId(clientId);
	}

	/**
	 * Returns a reference to the underlying networking layer this EventSession
	 * is using.
	 */
	public SocketChannel getSocketChannel()
	{
		return socketChannel;
	}

	/***********+ Private Methods *********************************************/

	/**
	 * Handles PRIVATE groups or EventSession reserved ones.
	 */
	private void processPrivateEvent(Event event)
	{
		Log.append(IEventSession.ES,
				new StringBuffer().append("processPrivateEvent: event: ")
				.append(event.toXml()).toString());
		// Every reserved-group event is expected to carry an ACTN field; unmatched values are only
		// logged.
		String action = event.getField(ACTION_FIELD).getStringValue();

		Log.append(IEventSession.ES,
				new StringBuffer().append("processPrivateEvent: checking: ")
				.append(action).toString());

		if (JOIN_ACTION.equals(action))
		{
			String group = event.getField(GROUP_FIELD).getStringValue();
			DataCapsule qual = new DataCapsule((String) event
					.getObject(POLICY_FIELD));

			if (group != null)
			{
				if (qual != null)
					eventChannel.addSubscriptionQualities(group, qual);

				eventChannel.join(group);

				Log.append(IEventSession.ES,
						new StringBuffer().append(
								"received a request to join '").append(group)
						.append("'").toString());
			}
		} else if (LEAVE_ACTION.equals(action))
		{
			String group = event.getField(GROUP_FIELD).getStringValue();

			if (group != null)
			{
				eventChannel.leave(group);

				Log.append(IEventSession.ES,
						new StringBuffer().append(
								"received a request to leave the '")
						.append(group).append("' group").toString());
			}
		} else if (STOP_ACTION.equals(action))
		{
			String group = event.getField(GROUP_FIELD).getStringValue();

			if (group != null)
			{
				eventChannel.stopReceiving(group);

				Log.append(IEventSession.ES,
						new StringBuffer().append(
								"received a request to stop subscription from '")
						.append(group).append("'").toString());
			}
		} else if (SETID_ACTION.equals(action))
		{
			String id = event.getField(CLIENTID_FIELD).getStringValue();

			if (id != null)
			{
				// The remote end may replace any id set locally.
				clientId = id;
				eventChannel.setClientId(clientId);

				Log.append(IEventSession.ES,
						new StringBuffer().append(
								"remote end set our client id to '").append(id)
						.append("'").toString());
			}
		} else
			Log.append(IEventSession.ES,
					new StringBuffer().append(
							"processPrivateEvent: Unknown action: '")
					.append(action).append("'").toString());
	}

	/**
	 * Sends a packet containing "clientId" data.
	 * Used to notify remote end that it should use our
	 * pre-configured id.
	 */
	void syncClientId()
	{
		Log.append(IEventSession.ES,
				new StringBuffer().append("sending client identifier of '")
				.append(clientId).append("'").toString());

		// Without an open socket nothing is sent and nothing is reported.
		if ((socketChannel != null) && (socketChannel.isOpen()))
		{
			Event event = new Event();
			event.setGroup(EVENT_SESSION_GROUP);
			event.add(ACTION_FIELD, SETID_ACTION);
			event.add(CLIENTID_FIELD, clientId);
			send(event); // send clientId to remote!
		}
	}

	/******************************************************************************
	 * Adds a listener for this EventSession. Dependent upon which thread this
	 * EventSession belongs to, when the listener is called will be
	 * non-deterministic only in respect to the other co-listeners. Obviously,
	 * the onEvent() interface provides the usual "hand off" to us, so a listener
	 * shouldn't do anything "notification"-type in that callback...unless of
	 * course this is something they WANT to do.
	 *
	 * <p>A listener will only receive the specific callback once, regardless of
	 * the number of times it tries to add itself to an EventSession.
	 *
	 ******************************************************************************/

	public synchronized void addSessionListener(EventSessionListener listener)
	{
		// The list is created lazily. The method is synchronized so two first calls cannot each
		// create a list.
		if (sessionListeners == null)
			sessionListeners = Collections.synchronizedList(new ArrayList());

		// Adding the same listener twice has no effect.
		if (sessionListeners.contains(listener))
			return; // already in?
		else
			sessionListeners.add(listener);
	}

	/******************************************************************************
	 * This method removes an existing listener from the EventSession it is
	 * attached to. If there isn't one by that name - tough noogies.
	 ******************************************************************************/

	public synchronized void removeSessionListener(EventSessionListener listener)
	{
		if (sessionListeners == null)
			return;

		sessionListeners.remove(listener);

		// An empty list is dropped so the fire methods skip their loops.
		if (sessionListeners.size() == 0)
			sessionListeners = null;
	}

	/******************************************************************************
	 * Generates an event of type "sessionConnected()"
	 ******************************************************************************/

	void fireConnect()
	{
		// The channel is notified before the session listeners.
		eventChannel.fireConnect(); // the local channel does it too!

		// The list is read and copied once, so listeners removed (or the list dropped) by another
		// thread during the callbacks change nothing this round, and added ones are not called.
		List listeners = sessionListeners;
		Object[] ls = (listeners == null) ? null : listeners.toArray();
		if (ls != null)
			for (int i = 0; i < ls.length; i++)
			{
				((EventSessionListener) ls[i]).sessionConnected(this); // indicate we're okay
			}
	}

	/******************************************************************************
	 * Generates an event of type "sessionDisconnected()" where the listener is
	 * notified that, well, we're *dead*.
	 ******************************************************************************/

	void fireDisconnect()
	{
		eventChannel.fireDisconnect(); // even the local channel

		List listeners = sessionListeners;
		Object[] ls = (listeners == null) ? null : listeners.toArray();
		if (ls != null)
			for (int i = 0; i < ls.length; i++)
			{
				((EventSessionListener) ls[i]).sessionDisconnected(this); // indicate we're gone
			}
	}

	/**
	 * Fire off a join event.
	 */
	void fireJoin(String group)
	{
		List listeners = sessionListeners;
		Object[] ls = (listeners == null) ? null : listeners.toArray();
		if (ls != null)
			for (int i = 0; i < ls.length; i++)
			{
				((EventSessionListener) ls[i]).sessionJoined(this, group); // indicate we've joined a new group
			}
	}

	/**
	 * Fire off a leave event letting interested listeners know that we've
	 * "left".
	 */
	void fireLeave(String group)
	{
		List listeners = sessionListeners;
		Object[] ls = (listeners == null) ? null : listeners.toArray();
		if (ls != null)
			for (int i = 0; i < ls.length; i++)
			{
				((EventSessionListener) ls[i]).sessionLeft(this, group);
			}
	}

	/**
	 * Returns the URI of the remote service connected to.
	 */
	public URI getRemoteUri()
	{
		// The URI comes from the current socket channel.
		return socketChannel.getRemoteURI();
	}
}
// EOF

package com.minozo.event;

import com.minozo.util.log.Log;

import java.net.URI;

/**
 *
 * This is the interface implemented by any EventSession object.
 *
 * <p/>It is provided
 * so that code in applications using the framework can "see" these
 * objects without regard to their networking footprint.
 *
 */

public interface IEventSession
{
	/**
	 * Category name for session logging.
	 */
	public static final String LOG_CATEGORY = "EVNTSSN";
	/**
	 * EventSession passes this code with every log line it writes.
	 */
	public static final long ES = Log.getCode(IEventSession.LOG_CATEGORY);

	/**
	 * The URI of the remote end the session is connected to.
	 */
	public URI getRemoteUri();

	/**
	 * @return Returns the clientId.
	 */
	public String getClientId();

	/**
	 * Returns the connection up-time of the session.
	 */
	public long getConnectionTime();

	/**
	 * Returns the connected time of the session.
	 */
	public long getConnectedTime();

	/**
	 * @return Returns the eventChannel.
	 */
	public EventChannel getEventChannel();

	/******************************************************************************
	 * Adds a listener for this EventSession. Dependent upon which thread this
	 * EventSession belongs to, when the listener is called will be
	 * non-deterministic only in respect to the other co-listeners.
	 * 
	 * <p>
	 * A listener will only receive the specific callback once, regardless of the
	 * number of times it tries to add itself to an EventSession.
	 * 
	 ******************************************************************************/

	public void addSessionListener(EventSessionListener listener);
}
// EOF

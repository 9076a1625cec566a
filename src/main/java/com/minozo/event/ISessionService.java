package com.minozo.event;

import com.minozo.util.log.Log;

import java.net.InetAddress;
import java.net.URI;
import java.util.List;

/**
 * This interface is a "front" for an executor-side server. If an object
 * implements this interface, it is a "spawner-ish"/"executor-ish" object.
 */

public interface ISessionService
{
    /**
     * Category name for session service logging.
     */
    public static final String LOG_CATEGORY = "SESSIONSERVICE";
    /**
     * Log code derived from the category above, for use in service log lines.
     */
    public static final long SS = Log.getCode(LOG_CATEGORY);

    /**
     * @param listeners
     *            The sessionListeners to set.
     */
    public void setSessionListeners(List listeners);

    /**
     * Returns the full URI that is representative of this service. This is only
     * relevant to a remote listener. A listener having received a "newSession"
     * event can then determine what URI it needs to connect to.
     * 
     * <p>
     * The InetAddress and port are both included in the "connect-string".
     */
    public URI getServiceUri();

    /**
     * Returns the internet address the listener is registered under.
     */
    public InetAddress getEventAddress();

    /**
     * The port paired with getEventAddress; both are part of the URI from getServiceUri.
     */
    public int getEventPort();

    /**
     * Adds a listener notified for new instances of EventSession's.
     * 
     * @see com.minozo.event.EventSessionListener
     */
    public void addSessionListener(EventSessionListener listener);
}
// EOF

package com.minozo.event;

import com.minozo.util.ChainedException;

/**
 *
 * A specialized checked exception for use with the EventChannel and
 * related classes. As an example, the EventSession would throw this
 * exception when communication over a SocketChannel fails for
 * whatever reason.
 *
 */

public class EventSessionException extends ChainedException
{
    /**
     * No message and no cause.
     */
    public EventSessionException()
    {

    }

    public EventSessionException(String message)
    {
        // Message only, for failures with no underlying exception.
        super(message);
    }

    public EventSessionException(String message, Throwable newNested)
    {
        super(message, newNested);
    }

    /**
     * Wraps the underlying failure; connect uses this form for everything except a refused
     * connection.
     */
    public EventSessionException(Throwable newNested)
    {
        super(newNested);
    }
}
// EOF

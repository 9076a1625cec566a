package com.minozo.event;

/**
 *
 * This interface for handling Events enforces a specification upon
 * implementers. When a thread implements this interface, it is said to be
 * able to "handle" Events.
 *
 */

public interface EventSink
{
    /**
     * Receives each Event handed to this sink; EventSession leaves it empty and uses process.
     */
    public void onEvent(Event event);
}
// EOF

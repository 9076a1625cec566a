package com.minozo.event;

/**
 *
 * Implemented by classes that send EventFrames over the network and
 * process the Events received.
 *
 */

interface EventTransport
{
    /**
     * Writes one packaged frame to the network.
     */
    public void send(EventFrame frame);
    /**
     * Handles one Event received from the network.
     */
    public void process(Event event);
}
// EOF

package com.minozo.event;

import java.util.Random;

/**
 * The remote end of an event session. It frames the events the session sends
 * and, as a RemoteNode, processes the frames the session receives.
 */
class RemoteService extends RemoteNode {
    /**
     * Sequence number of the next frame sent
     */
    private long nextSequence = 0;

    /**
     * Create the remote service of a transport
     *
     * @param transport transport that writes the frames and processes the events
     */
    RemoteService(EventTransport transport) {
        super(transport, 0L, new FrameQueue());
        // the end point stamped on the frames and events this side sends
        endPoint = new Random().nextInt(Integer.MAX_VALUE);
    }

    /**
     * Send an event in an event frame. Synchronized so that frames are
     * numbered and written in the same order.
     *
     * @param event event to send
     */
    synchronized void send(Event event) {
        if (event != null) {
            EventFrame frame = new EventFrame();
            frame.type = 0;
            frame.event = event;
            frame.endPoint = endPoint;
            frame.sequence = nextSequence++;
            frame.timestamp = System.currentTimeMillis();
            eventTransport.send(frame);
        }
    }
}

package com.minozo.event;

import com.minozo.util.log.Log;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;

/*******************************************************************
 * This class is meant to represent a remote node connected to the
 * event service.
 *******************************************************************/
class RemoteNode {
    public static final String LOG_CATEGORY = "RMTNODE";
    public final String CLASS_TAG = "RemoteNode";
    private static final long RMTNODE = Log.getCode(LOG_CATEGORY);

    InetAddress udpAddress = null;
    int udpPort = 0;
    InetAddress tcpAddress = null;
    /**
     * -1 means not yet learned from a heartbeat. A heartbeat with an unparsable port sets it to 0,
     * which is not below zero, so no later heartbeat retries it.
     */
    int tcpPort = -1;
    URI serviceUri = null;
    ArrayList channels = new ArrayList();
    long endPoint = 0L;
    /**
     * -1 means no frame seen yet, so the first event frame is expected to carry sequence 0.
     */
    long lastFrame = -1;
    EventTransport eventTransport = null;
    long hostEndPoint = 0L;
    FrameQueue frameCache = null;
    Event lastHeartbeat = null;
    /**
     * Volatile so that isExpired, called from another thread, sees the latest receive time.
     */
    volatile long lastSeen = 0;
    /**
     * In milliseconds, and shared by all nodes. isExpired allows 1.25 times this value: 90000
     * gives 112500 ms.
     */
    public static long EXPIRATION_TIMEOUT = 90000;
    volatile boolean withdrawn = false;
    boolean peer = false;

    /******************************************************************
     * Remote Node Constructor.
     *
     * @param transport
     * @param hostEndPoint
     * @param cache
     ******************************************************************/
    public RemoteNode(EventTransport transport, long hostEndPoint, FrameQueue cache) {
        // processFrame hands event frames to the transport unconditionally, so it must be present
        // from construction.
        if (transport == null) {
            throw new IllegalArgumentException("EventTransport argument was null");
        }
        if (cache == null) {
            throw new IllegalArgumentException("FrameQueue argument was null");
        }
        eventTransport = transport;
        this.hostEndPoint = hostEndPoint;
        frameCache = cache;
    }


    /******************************************************************
     * This is the main entry point used by the FrameQueue to notify
     * the receiving node that it has received a full frame.
     *
     * @param frame A completed event frame, not a fragment.
     ******************************************************************/
    void processFrame(EventFrame frame) {
        if (frame != null) {
            // Any non-null frame refreshes lastSeen, including unknown types, so all traffic keeps
            // the node from expiring.
            lastSeen = System.currentTimeMillis();
            if (Log.isLogging(RMTNODE)) {
                Log.append(RMTNODE, "processFrame: ----[ Processing "+frame.getTypeName()+"("+frame.type+") " +
                        "sequence = "+frame.sequence+" ]--------------------");
            }
            // Frame type 0 carries an event, type 1 a heartbeat.
            if (frame.type == 0) {
                // A gap or a step backwards is only logged. lastFrame always resyncs to the
                // received sequence. Example: lastFrame 4 and frame 7 arrives, so "expected 5" is
                // logged and lastFrame becomes 7.
                if (lastFrame + 1 != frame.sequence) {
                    if (lastFrame + 1 > frame.sequence) {
                        if (Log.isLogging(RMTNODE)) {
                            Log.append(RMTNODE, "processFrame: 1 Frame OOS from " +
                                    toString()+" - expected "+(lastFrame+1)+" received "+frame.sequence);
                        }
                    } else {
                        if (Log.isLogging(RMTNODE)) {
                            Log.append(RMTNODE, "processFrame: 1 Frame OOS from " +
                                    toString()+" - expected "+(lastFrame+1)+" received "+frame.sequence);
                        }
                    }
                    lastFrame = frame.sequence;
                } else {
                    lastFrame = frame.sequence;
                    if (Log.isLogging(RMTNODE)) {
                        Log.append(RMTNODE, "processFrame: Sequence check on "+frame.getTypeName()+
                                " successful node.lastFrame=" + lastFrame);
                    }
                }
                lastFrame = frame.sequence;
            } else if (frame.type == 1) {
                // A heartbeat is expected to repeat the last event frame's sequence, not the next
                // one. Example: lastFrame 10 and heartbeat 13 logs 3 lost frames. The check is
                // skipped until some frame has set lastFrame above -1.
                if (lastFrame != frame.sequence && lastFrame > -1) {
                    if (lastFrame < frame.sequence) {
                        if (Log.isLogging(RMTNODE)) {
                            Log.append(RMTNODE, "processFrame: Heartbeat reports frame loss - expected " +
                                    lastFrame+" received "+frame.sequence+
                                    " difference of "+(frame.sequence-lastFrame)+" frames.");
                        }
                    } else {
                        if (Log.isLogging(RMTNODE)) {
                            Log.append(RMTNODE, "processFrame: Heartbeat reports frame decremented counter - expected " +
                                    lastFrame+" received "+frame.sequence+
                                    " difference of "+(lastFrame-frame.sequence)+" frames.");
                        }
                    }
                }
                lastFrame = frame.sequence;
                lastHeartbeat = frame.event;
            }
            // First we parse the heartbeat for the TCP info
            if (frame.type == 1) {
                // TCP details are taken only while still unknown. Once both are set, later
                // heartbeats cannot change them.
                if (frame.event != null && (tcpAddress == null || tcpPort < 0)) {
                    OamEvent oam = new OamEvent(frame.event);
                    if (tcpAddress == null) {
                        String addr = oam.getTcpAddress();
                        try {
                            tcpAddress = InetAddress.getByName(addr);
                        } catch (UnknownHostException e) {
                            // An address that cannot be resolved falls back to the UDP address.
                            tcpAddress = udpAddress;
                            e.printStackTrace();
                        }
                    }
                    if (tcpPort < 0) {
                        try {
                            tcpPort = Integer.parseInt(oam.getTcpPort());
                        } catch (NumberFormatException e) {
                            // Integer.parseInt also throws NumberFormatException for a null
                            // string, so a missing port ends up as 0 as well.
                            tcpPort = 0;
                        }
                    }
                }
            } else if (frame.type == 0) {
                if (Log.isLogging(RMTNODE)) {
                    Log.append(RMTNODE, "processFrame: 2 processing EVENT");
                }
                if (frame.event != null) {
                    // Overwrites the event's timestamp with the local receive time before the
                    // transport sees it.
                    frame.event.timestamp = lastSeen;
                    eventTransport.process(frame.event);
                }
            } else {
                if (Log.isLogging(RMTNODE)) {
                    Log.append(RMTNODE, "processFrame: 2 processing UNKNOWN");
                }
            }
            if (Log.isLogging(RMTNODE)) {
                Log.append(RMTNODE, "processFrame: ----[ Finished Processing Received Frame ]------------------------");
            }
        }
    }
    /******************************************************************
     * This is the RemoteNode string representation for logging and for
     * debugging output.  It is fairly self descriptive.
     *
     * @return a printable reperesntation of the remote enpoint.
     ******************************************************************/
    public String toString() {
        return "RemoteNode:" + endPoint +
                " Frame:" + lastFrame +
                " Addr:" + udpAddress.getHostAddress() + ":" + udpPort +
                " Service:" + serviceUri;
    }

    /******************************************************************
     * This will return the last heartbeat event received from this
     * endpoint.
     *
     * @return the last heartbeat event received.
     ******************************************************************/
    public Event getLastHeartbeat(){
        return lastHeartbeat;
    }

    /******************************************************************
     * expired
     *
     * @return boolean value indicating if this node is still active 
     * or not.  It considers the time the last frame was seen and uses
     * the expiration timeout with a bit of a fudge factor to define
     * the period after which the node is no longer considered active.
     ******************************************************************/
    public boolean isExpired() {
        // lastSeen starts at 0, so a node that has never delivered a frame reports as expired.
        return((System.currentTimeMillis() - lastSeen) > (EXPIRATION_TIMEOUT * 1.25));
    }

    /******************************************************************
     * isWithdrawn
     *
     * @return boolean true if the transport has withdrawn the service or
     * false if it is available.
     ******************************************************************/
    public boolean isWithdrawn() {
        return withdrawn;
    }
}

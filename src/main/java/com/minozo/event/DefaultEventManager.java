package com.minozo.event;

import com.minozo.capsule.DataCapsule;
import com.minozo.capsule.ICapsuleListener;
import com.minozo.util.ByteUtil;
import com.minozo.util.Version;
import com.minozo.util.log.Log;
import com.minozo.util.thread.ThreadJob;

import java.util.ArrayList;

/**
 * EventManager implementation that routes events between its event channels.
 */
public class DefaultEventManager extends ThreadJob implements EventManager, ICapsuleListener, EventChannelListener {

    /**
     * Log category
     */
    public static final String LOG_CATEGORY = "EVNTMGR";
    /**
     * Class tag for output
     */
    public final String CLASS_TAG = "DefaultEventManager";
    /**
     * Static, so every DefaultEventManager instance shares this one capsule. getConfiguration
     * hands it out, and initialize and terminate add and remove each instance as its listener.
     */
    private static final DataCapsule configuration = new DataCapsule();
    /**
     * Log code for the EVNTMGR category. All routing traces go through Log.append with it.
     */
    private static final long EM = Log.getCode(LOG_CATEGORY);
    /**
     * Event channels
     */
    protected ArrayList channels = new ArrayList();
    /**
     * Channel number counter. It starts at 0 and only ever increases, always under the channels
     * lock: in addChannel and in createChannel.
     */
    private volatile int nextChannelID = 0;
    /**
     * The version of this class
     */
    public static final Version VERSION = new Version(1, 0, 0, 18);

    /**
     * The event service address
     */
    private EventAddress eventServiceAddress = null;

    static {
        configuration.setType("EventManager");
    }

    /**
     * Configures the Event Manager.
     *
     * @param config List containing configuration for the Event Manager.
     */
    public void configure(DataCapsule config) {
    }

    /**
     * Starts the Event Manager. Derived classes should override this method
     * to do any startup actions specific to the derived class, then call this
     * superclass method.
     */
    public void initialize() {
        // Put out an essential output here

        Log.info("DefaultEventManager is running");
        // The idle values are handed straight to ThreadJob. configure() is empty, so they are
        // never read from the configuration.
        super.setIdleTimeout(500);
        super.setIdleWait(1000);
        configuration.addCapsuleListener(this);
    }

    /**
     * Work method called by the infrastructure on each iteration of the
     * thread main loop. Routes any outbound events waiting on the channels.
     */
    public void doWork() {
        // The list is copied under the channels lock, so channels added or removed meanwhile
        // cannot shift it. Each call takes at most one outbound event per channel, so a channel
        // with a backlog drains one event per doWork call.
        Object[] list;
        synchronized (channels) {
            list = channels.toArray();
        }
        for (int i = 0; i < list.length; i++) {
            EventChannel channel = (EventChannel) list[i];
            // Transport channels (in sink = this manager) are drained by their own session.
            if (channel.inSink != this && channel.hasOutboundEvents()) {
                rev();
                // Outbound events go back through route. Route picks the receiving channels by
                // target, by group, or by neither, and skips the sending channel.
                onEvent(channel.getNextOutbound());
            }
        }
    }

    /**
     * Terminates the Event Manager. Derived classes should override this method
     * to terminate any actions specific to the derived class, then call this
     * superclass method.
     */
    public void terminate() {
        // The listener is removed first so the shared capsule stops calling back into a manager
        // that is going away. Channels are shut down before ThreadJob.terminate but stay in the
        // list.
        configuration.removeCapsuleListener(this);

        for (int i = 0; i < channels.size(); i++) {
            EventChannel channel = (EventChannel) channels.get(i);
            channel.shutdown();
        }
        super.terminate();
        Log.info("Default Event Manager terminated normally");
    }

    /**
     * Sets a flag indicating the Default Event Manager should be shutdown.
     */
    public void shutdown(String reason) {
        // The note is logged only while still active, but super.shutdown() runs either way. A null
        // or empty reason adds no suffix.
        if (super.isActive()) {
            String note = "";

            if (reason != null && reason.length() > 0) {
                note = " reason: " + reason;
            }
            Log.info("DefaultEventManager shutting down" + note);
        }
        super.shutdown();
    }

    /**
     * Returns the configuration associated with this object.
     *
     * @return The configuration of the Event Manager.
     */
    public DataCapsule getConfiguration() {
        return configuration;
    }

    /**
     * Called when the configuration of this Event Service has changed.
     */
    public void dataCapsuleAttributeModified(DataCapsule capsule, String name, Object oldvalue, Object newvalue) {
        // None of these handlers reapplies settings, and configure() is empty. A change after
        // initialize is reported and otherwise ignored.
        Log.warn("Event Service configuration has changed while we are active!");
    }

    /**
     * Called when the configuration of this Event Service has changed.
     */
    public void dataCapsuleAttributesCleared(DataCapsule capsule) {
        Log.warn("Event Service configuration has changed while we are active!");
    }

    /**
     * Called when the configuration of this Event Service has changed.
     */
    public void dataCapsuleStructureModified(DataCapsule capsule) {
        Log.warn("Event Service configuration has changed while we are active!");
    }

    /**
     * Called when the configuration of this Event Service has changed.
     */
    public void dataCapsuleModified(DataCapsule capsule, String name, Object oldvalue, Object newvalue) {
        Log.warn("Event Service configuration has changed while we are active!");
    }

    /**
     * Called when the configuration of this Event Service was erased.
     */
    public void dataCapsuleReset(DataCapsule capsule) {
        Log.warn("Event Service configuration was erased while we are active!");
    }

    /**
     * Add a channel to the channel list
     * @param channel channel to add
     */
    public void addChannel(EventChannel channel) {
        synchronized (channels) {
            // Ids below 1 count as unassigned and take the next counter value. The first value
            // handed out is 0.
            if (channel.getChannelId() < 1) channel.setChannelId(nextChannelID++);
            channels.add(channel);
            channel.addChannelListener(this);
        }
    }

    /**
     * Remove a channel from the channel list
     * @param channel channel to remove
     */
    public void removeChannel(EventChannel channel) {
        synchronized (channels) {
            channels.remove(channel);
            channel.removeChannelListener(this);
        }
    }

    /**
     * Return the event channel identified by the passed channel ID
     * @param chid channel ID
     * @return event channel or null if the channel ID does not identify an event channel that a component is managing.
     */
    public EventChannel getChannel(int chid) {
        // Negative values and ids no channel has give null.
        if (chid > -1) {
            synchronized (channels) {
                for (int i = 0; i < channels.size(); i++) {
                    EventChannel channel = (EventChannel) channels.get(i);
                    if (channel.getChannelId() == chid) return channel;
                }
            }
        }
        return null;
    }

    /**
     * Create an event channel
     * @return event channel
     */
    public EventChannel createChannel() {
        final EventChannel retval = new EventChannel();

        synchronized (channels) {
            // bind to the event service address if provided
            if(eventServiceAddress!=null){
                // The address takes its channel number from the counter here and keeps the service's
                // address, port and end point. addChannel draws another number only if getChannelId()
                // is below 1.
                retval.address = new EventAddress(eventServiceAddress.getAddress(), eventServiceAddress.getPort(), eventServiceAddress.getEndPoint(), nextChannelID++);
            }else{
                // With no service address set, the channel is addressed with 0 and the next counter
                // value.
                retval.address = new EventAddress(0L, nextChannelID++);
            }
            addChannel(retval);
        }
        
        Log.trace("Creating channel: "+retval.toString());
        return retval;
    }

    /**
     * Create an event channel and subscribe the sink to events
     * @param sink sink to subscribe events to
     * @return event channel
     */
    public EventChannel createChannel(EventSink sink) {
        EventChannel retval = createChannel();
        // The sink is attached after addChannel, so the channel is already in the list, visible to
        // route and doWork, before it has a sink.
        retval.inSink = sink;
        return retval;
    }

    /**
     * Route an event to channels
     * @param ev event
     */
    public void route(Event ev) {
        if (ev != null) {
            // Every route call replaces the event's EID with a fresh GUID on the caller's own
            // object. An event routed twice carries a different id each time.
            ev.genId();
            final EventChannel origin = ev.getEventChannel();
            String group = ev.getGroup();
            EventAddress targetAddress = ev.getTarget();
            // Precedence: a target address wins over a group. With neither set, the event goes to
            // every channel.
            if (targetAddress != null) {
                Log.append(EM, "Routing P2P event to " + targetAddress);
                int chid = targetAddress.getChannel();
                EventChannel chnl = getChannel(chid);
                if (chnl != null && targetAddress.equals(chnl.address)) {
                    deliver(chnl, (Event) ev.clone());
                } else if (origin == null || origin.inSink != this) {
                    // A target no channel here has is on another node: a local event goes out on
                    // the transports. One that came in on a transport is dropped.
                    synchronized (channels) {
                        for (int i = 0; i < channels.size(); i++) {
                            EventChannel evntChannel = (EventChannel) channels.get(i);
                            if (evntChannel.inSink == this) evntChannel.send((Event) ev.clone());
                        }
                    }
                }
            } else if (group != null) {
                Log.append(EM, "Routing event by group '" + group + "'");
                // The lock is held while each matching channel gets its copy, so adds and removes
                // wait until the whole fan-out is done.
                synchronized (channels) {
                    Log.append(EM, "Found " + channels.size() + " channels in node");
                    for (int i = 0; i < channels.size(); i++) {
                        EventChannel evntChannel = (EventChannel) channels.get(i);
                        if (group != null) {
                            Log.append(EM, "Checking channel '" + evntChannel.toString() + " for group match");
                            if (evntChannel != origin && evntChannel.matchGroup(group)) {
                                Log.append(EM, "Group '" + group.toString() + " matches channel - creating copy");
                                // Each matching channel other than the sender gets its own clone.
                                deliver(evntChannel, (Event) ev.clone());
                                Log.append(EM, "Group '" + group.toString() + " outbound depth = " + evntChannel.inboundDepth());
                            }
                        } else {
                            Log.error("Channel " + i + " is NULL");
                            Exception e = new Exception("Channel " + i + " is NULL");
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // Perform a global route if there is no group or target address
                Log.append(EM, "Global Route:\r\n" + ByteUtil.dump(ev.getBytes()));
                synchronized (channels) {
                    for (int i = 0; i < channels.size(); i++) {
                        EventChannel evntChannel = (EventChannel) channels.get(i);
                        // Every channel other than the sender gets its own clone.
                        if (evntChannel != origin) deliver(evntChannel, (Event) ev.clone());
                    }
                }
            }
        }
    }

    /**
     * Hand a routed event to a channel: transport channels (in sink = this
     * manager) send it on, component channels receive it.
     */
    private void deliver(EventChannel channel, Event copy) {
        if (channel.inSink == this) {
            channel.send(copy);
        } else {
            channel.receive(copy);
        }
    }

    /**
     * Receive an event from one of our managed event channels.
     * @param event event received
     */
    public void onEvent(Event event) {
        // Events coming from managed channels are routed like any other event.
        route(event);
    }

    /**
     * Channel subscribed event
     * @param group group name
     * @param eventChannel event channel
     */
    public void channelSubscribed(String group, EventChannel eventChannel) {
        Log.info("Received a subscription to channel '" + group + "' from channel "+eventChannel);
    }

    /**
     * Channel unsubscribed event
     * @param group group name
     * @param eventChannel event channel
     */
    public void channelUnsubscribed(String group, EventChannel eventChannel) {
        Log.info("Channel " + group + " unsubscribed from channel '" + eventChannel + "'");
    }

    /**
     * Channel send event
     * @param eventChannel channel
     */
    public void channelSend(EventChannel eventChannel) {
        Log.info("Channel " + eventChannel + " sent an event");
    }

    /**
     * Channel receive event
     * @param eventChannel channel
     */
    public void channelReceive(EventChannel eventChannel) {
        Log.info("DEFAULTEVENTMANAGER ----> Channel " + eventChannel + " received an event inbound depth = "+eventChannel.inboundDepth());
    }

    /**
     * Channel connect
     *
     * @param eventChannel event channel
     */
    public void channelConnect(EventChannel eventChannel) {
        Log.info("DEFAULTEVENTMANAGER ----> Channel "+eventChannel+" has (re)connected");
    }

    /**
     * Channel disconnect
     *
     * @param eventChannel event channel
     */
    public void channelDisconnect(EventChannel eventChannel) {
        Log.info("DEFAULTEVENTMANAGER ----> Channel "+eventChannel+" has been disconnected");
    }

    /**
     * Stop the supplied channel
     *
     * @param group group of events that the sink channel is subscribed to
     * @param eventChannel event channel
     */

    public void channelStop(String group, EventChannel eventChannel) {
        Log.info("DEFAULTEVENTMANAGER ----> Channel "+eventChannel+" has requested for stopping");
    }

    /**
     * Set the address of this event service
     *
     * @param addr event address
     */
    public void setAddress(EventAddress addr) {
        eventServiceAddress = addr;

        // A null address only clears the field. Channels keep the addresses they already have.
        if(eventServiceAddress!=null){

            // if there are channels, then they must be re-bound to the event service
            synchronized (channels){
                for(int i=0;i < channels.size(); i++){
                    EventChannel evntChannel =  (EventChannel) channels.get(i);
                    // Rebinding swaps in the service's address, port and end point but keeps each
                    // channel's own channel number.
                    evntChannel.address = new EventAddress(eventServiceAddress.getAddress(),
                                                           eventServiceAddress.getPort(),
                                                           eventServiceAddress.getEndPoint(),
                                                           evntChannel.address.getChannel());

                    Log.append(EM, "Re-addressed "+evntChannel.toString());
                }
            }
        }
    }

}

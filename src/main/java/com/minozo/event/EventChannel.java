package com.minozo.event;

import com.minozo.capsule.DataCapsule;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The gateway between a component and the manager or transport that carries
 * its events.
 *
 * <p>The component sends with send: the event goes to the out sink if one is
 * set, otherwise into the outbound queue that the manager or session drains.
 * The manager or transport delivers with receive (or put): the event goes to
 * the in sink if one is set, otherwise into the inbound queue.
 */
public class EventChannel {
    /**
     * Address of this channel, stamped as SRC on events sent without one
     */
    EventAddress address = new EventAddress(0L, 0);
    /**
     * Sink for the events delivered to this channel
     */
    EventSink inSink = null;
    /**
     * Sink for the events sent on this channel
     */
    EventSink outSink = null;
    /**
     * Events sent but not yet taken; guarded by this channel
     */
    private final LinkedList outbound = new LinkedList();
    /**
     * Events delivered with no in sink to take them
     */
    private final LinkedList inbound = new LinkedList();
    /**
     * Joined groups, mapped to Boolean.TRUE while receiving is stopped
     */
    private final HashMap groups = new HashMap();
    /**
     * Subscription qualities by group
     */
    private final HashMap qualities = new HashMap();
    /**
     * Channel listeners
     */
    private final List listeners = new CopyOnWriteArrayList();
    /**
     * Client identifier of the session using this channel
     */
    private volatile String clientId = null;
    /**
     * Set once the channel is shut down; events are then dropped
     */
    private volatile boolean shutdown = false;

    /**
     * Create a channel with no sinks
     */
    public EventChannel() {
    }

    /**
     * Create a channel that delivers events to a sink
     *
     * @param sink sink for the events delivered to this channel
     */
    public EventChannel(EventSink sink) {
        inSink = sink;
    }

    /**
     * Clear the shutdown state
     */
    public void initialize() {
        shutdown = false;
    }

    /**
     * Set the address of this channel
     *
     * @param addr event address
     */
    public void setAddress(EventAddress addr) {
        address = addr;
    }

    /**
     * @return channel number of this channel's address
     */
    public int getChannelId() {
        return address.getChannel();
    }

    /**
     * Set the channel number of this channel's address
     *
     * @param id channel number
     */
    public void setChannelId(int id) {
        address = new EventAddress(address.getAddress(), address.getPort(), address.getEndPoint(), id);
    }

    /**
     * @param id client identifier of the session using this channel
     */
    public void setClientId(String id) {
        clientId = id;
    }

    /**
     * Send an event from the holder of this channel. An event without a
     * source gets this channel's address.
     *
     * @param ev event to send
     */
    public void send(Event ev) {
        if (ev == null || shutdown) return;
        if (ev.getSource() == null) ev.setSource(address);
        ev.setEventChannel(this);
        EventSink sink = outSink;
        if (sink != null) {
            sink.onEvent(ev);
        } else {
            synchronized (this) {
                outbound.add(ev);
                notifyAll();
            }
        }
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++) ((EventChannelListener) ls[i]).channelSend(this);
    }

    /**
     * Deliver an event to the holder of this channel
     *
     * @param ev event received
     */
    public void receive(Event ev) {
        if (ev == null || shutdown) return;
        ev.setEventChannel(this);
        EventSink sink = inSink;
        if (sink != null) {
            sink.onEvent(ev);
        } else {
            synchronized (inbound) {
                inbound.add(ev);
            }
        }
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++) ((EventChannelListener) ls[i]).channelReceive(this);
    }

    /**
     * @return true if sent events wait in the outbound queue
     */
    public synchronized boolean hasOutboundEvents() {
        return !outbound.isEmpty();
    }

    /**
     * @return the next sent event, or null if there is none
     */
    public synchronized Event getNextOutbound() {
        return outbound.isEmpty() ? null : (Event) outbound.removeFirst();
    }

    /**
     * Wait up to the given time for the next sent event
     *
     * @param timeoutMs longest wait in milliseconds
     * @return the next sent event, or null if there is none
     * @throws InterruptedException if interrupted while waiting
     */
    public synchronized Event getNextOutbound(long timeoutMs) throws InterruptedException {
        if (outbound.isEmpty() && timeoutMs > 0) wait(timeoutMs);
        return getNextOutbound();
    }

    /**
     * @return number of events in the outbound queue
     */
    public synchronized int outboundDepth() {
        return outbound.size();
    }

    /**
     * @return number of events in the inbound queue
     */
    public int inboundDepth() {
        synchronized (inbound) {
            return inbound.size();
        }
    }

    /**
     * Join a group, or resume receiving a stopped one
     *
     * @param group group name
     */
    public void join(String group) {
        synchronized (groups) {
            groups.put(group, Boolean.FALSE);
        }
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++) ((EventChannelListener) ls[i]).channelSubscribed(group, this);
    }

    /**
     * Leave a group
     *
     * @param group group name
     */
    public void leave(String group) {
        synchronized (groups) {
            groups.remove(group);
            qualities.remove(group);
        }
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++) ((EventChannelListener) ls[i]).channelUnsubscribed(group, this);
    }

    /**
     * Stop receiving the events of a joined group, keeping the subscription
     *
     * @param group group name
     */
    public void stopReceiving(String group) {
        synchronized (groups) {
            if (groups.containsKey(group)) groups.put(group, Boolean.TRUE);
        }
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++) ((EventChannelListener) ls[i]).channelStop(group, this);
    }

    /**
     * @param group group name
     * @return true if the group is joined and receiving is not stopped
     */
    public boolean matchGroup(String group) {
        synchronized (groups) {
            return Boolean.FALSE.equals(groups.get(group));
        }
    }

    /**
     * Keep the subscription qualities of a group
     *
     * @param group group name
     * @param q     subscription qualities
     */
    public void addSubscriptionQualities(String group, DataCapsule q) {
        synchronized (groups) {
            qualities.put(group, q);
        }
    }

    /**
     * Shut the channel down; events are dropped from now on
     */
    public void shutdown() {
        shutdown = true;
    }

    /**
     * @return true if the channel is shut down
     */
    public boolean isShutdown() {
        return shutdown;
    }

    /**
     * @param listener listener to add (once)
     */
    public void addChannelListener(EventChannelListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * @param listener listener to remove
     */
    public void removeChannelListener(EventChannelListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tell the listeners that the channel's connection is up
     */
    void fireConnect() {
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++) ((EventChannelListener) ls[i]).channelConnect(this);
    }

    /**
     * Tell the listeners that the channel's connection is down
     */
    void fireDisconnect() {
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++) ((EventChannelListener) ls[i]).channelDisconnect(this);
    }

    public String toString() {
        return "EventChannel[" + address + (clientId == null ? "" : " client=" + clientId) + "]";
    }
}

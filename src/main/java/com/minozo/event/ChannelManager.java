package com.minozo.event;

/**
 * How event channels are managed
 */
public interface ChannelManager {
    /**
     * Add an event channel
     * @param channel event channel
     */
    public void addChannel(EventChannel channel);

    /**
     * Remove an event channel
     * @param channel event channel
     */
    public void removeChannel(EventChannel channel);

    /**
     * Return the event channel identified by the passed channel ID
     * @param chid channel ID
     * @return event channel or null if the channel ID does not identify an event channel that a component is managing.
     */
    public EventChannel getChannel(int chid);

    /**
     * Create an event channel
     * @return event channel
     */
    public EventChannel createChannel();

    /**
     * Create an event channel and subscribe the sink to events
     * @param sink sink to subscribe events to
     * @return event channel
     */
    public EventChannel createChannel(EventSink sink);

    /**
     * Route an event to channels
     * @param ev event
     */
    public void route(Event ev);
}

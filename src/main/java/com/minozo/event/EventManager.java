package com.minozo.event;

/**
 * An event manager: it manages event channels and, as an event sink, routes
 * every event handed to it to those channels.
 */
public interface EventManager extends ChannelManager, EventSink {
}

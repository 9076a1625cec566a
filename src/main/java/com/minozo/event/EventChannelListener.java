/*
 * Callback contract for observers of an EventChannel's subscribe, unsubscribe, send, receive,
 * stop, connect and disconnect steps.
 */
package com.minozo.event;

public interface EventChannelListener {
	void channelSubscribed(String group, EventChannel channel);
	void channelUnsubscribed(String group, EventChannel channel);
	void channelSend(EventChannel channel);
	void channelStop(String group,EventChannel channel);
	void channelReceive(EventChannel channel);
	void channelConnect(EventChannel channel);
	void channelDisconnect(EventChannel channel);
}//end EventChannelListener

package com.minozo.event;

public interface EventChannelListener {
	void channelSubscribed(String s, EventChannel channel);
	void channelUnsubscribed(String s, EventChannel channel);
	void channelSend(EventChannel channel);
	void channelStop(String s,EventChannel channel);
	void channelReceive(EventChannel channel);
	void channelConnect(EventChannel channel);
	void channelDisconnect(EventChannel channel);
}//end EventChannelListener

/*
 * Contract NetworkService relies on: it reads the URI to bind, sets channel and key, calls
 * initialize before registering, forwards readiness callbacks, calls process each cycle, and
 * shutdown on removal.
 */
package com.minozo.network.nio;

import java.net.URI;
import java.nio.channels.SelectionKey;
import java.nio.channels.spi.AbstractSelectableChannel;

public interface NetworkServiceHandler {
	
	public void initialize();
	public URI getServiceUri (); 
	
	public void setChannel (AbstractSelectableChannel channel);
	public AbstractSelectableChannel getChannel ();

	public SelectionKey getKey ();
	public void setKey (SelectionKey key);
	
	public void accept (SelectionKey key);
	public void connect (SelectionKey key);
	public void read (SelectionKey key);
	public void write (SelectionKey key);
	public void process ();
	
	public void shutdown ();
}

/*
 * Carries events between nodes over UDP broadcast, acting as the selector handler for one datagram
 * channel. Outbound events are cloned into frames and queued by send(Event); when the key turns
 * writable, write hands each frame to send(EventFrame), which stamps it with sequence, time and
 * endpoint and broadcasts it. Inbound datagrams are parsed in read and routed by frame type, with
 * data and heartbeat frames going to one RemoteNode per remote endpoint. Joining the bus means
 * picking a random endpoint and broadcasting an INSERT admin frame with an identity token; an
 * ALERT naming that endpoint from another token forces a new pick, until three insertions are used
 * up and the bus shuts down. process() is polled to expire cached frames, send heartbeats and drop
 * stale nodes, and setChannel and setKey must come before initialize, send or any heartbeat, since
 * all of them use the channel or key.
 */
package com.minozo.event;

import com.minozo.network.nio.NetworkServiceHandler;
import com.minozo.util.ByteUtil;
import com.minozo.util.NetUtil;
import com.minozo.util.UriUtil;
import com.minozo.util.log.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class EventBus implements NetworkServiceHandler,
		EventTransport,
		EventSink
{
	//locals
	public static final String LOG_CATEGORY = "EVENTBUS";
	public final String CLASS_TAG = "EventBus";
	/**
	 * Log code for this category; most verbose messages are only built after Log.isLogging
	 * confirms it is enabled, which skips the string work otherwise.
	 */
	private static final long EVENTBUS = Log.getCode(LOG_CATEGORY);
	/**
	 * Single receive buffer reused for every datagram; read clears it after each one so the next
	 * receive starts at position zero.
	 */
	private ByteBuffer buffer;
	private DatagramChannel datagramChannel = null;
	private SelectionKey key;
	/**
	 * Largest UDP payload over IPv4, so any datagram fits the receive buffer whole.
	 */
	static final int DATAGRAM_MTU = 65507;	
	public static final int DEFAULT_PORT = 3657;	
	private static final Calendar cal = GregorianCalendar.getInstance();
	/**
	 * Outbound frames from send(Event); write drains it, but only once the bus has been inserted.
	 */
	private final FrameQueue frameQueue = new FrameQueue();
	/**
	 * Every frame sent through send(EventFrame) is kept here, and each RemoteNode is handed this
	 * same queue; process() drops entries older than 60 seconds.
	 */
	FrameQueue cache = new FrameQueue();
	/**
	 * Time in millis of the latest insertion, 0 before the first; write and flush send nothing
	 * while it is 0, and the ALERT handler measures the grace period from it.
	 */
	public volatile long inserted = 0;
	/**
	 * Next sequence number to stamp; reset to 0 on each insertion, so after frames 0 to 4 have
	 * gone out it holds 5 and heartbeats report 4.
	 */
	volatile long sequence = 0;
	/**
	 * Time in millis when process() next sends a heartbeat; pushed forward by each insertion and
	 * each heartbeat.
	 */
	private volatile long nextHeartbeat = 0;
	long heartbeatInterval = 20000;
	SocketAddress bcastaddr = null;
	public EventChannel eventChannel = null;
	public static final URI DEFAULT_URI = UriUtil.parse("udp://0.0.0.0:3657");
	public static final String DEFAULT_NETMASK = "0.0.0.0"; 
	//1 second of grace
	public static final long INSERTION_INTERVAL = 1000L;
	//metadata
	private URI busUri = DEFAULT_URI;
	/**
	 * Random endpoint id chosen at insertion; -1 until initialize runs, and read discards data and
	 * heartbeat frames carrying this id.
	 */
	public volatile long endpoint = -1;
	Random generator = new Random();
	//	The following value lets us detect if we are talking to ourselves
	long token = System.identityHashCode(this);
	//contains all nodes heard from on this bus
	final HashMap nodes = new HashMap();
	/**
	 * Built once, on the first heartbeat, from the channel's address at that time, then reused for
	 * every later heartbeat.
	 */
	Event heartbeatEvent = null;
	/**
	 * Number of insertions made so far; the ALERT handler re-inserts only while it is under 3.
	 */
	int insertCount = 0;
	
	
	
	/**
	 *  EventBus is the transport class for Event Channel Network.  It uses
	 *  UDP broadcast to transport events on Event Channels.	 
	 * @param channel EventChannel to plug in to Event Bus
	 * @param busUri The URI to bind to
	 */
	public EventBus( EventChannel channel, URI busUri )
	{
		// The channel's address is read throughout construction and sending, so a null channel is
		// rejected first.
		if( channel == null )
			throw new IllegalArgumentException( "EventChannel was null" );
		this.eventChannel = channel;
		// Registers this bus as the channel's outbound sink; events given to onEvent are queued
		// for broadcast.
		this.eventChannel.outSink = this;
			
		// Any failure below, including a null busUri, is printed and rethrown as
		// IllegalArgumentException with the original message.
		try
		{
			//build out URI with esp:// or defaults if nulls
			if( busUri.getPort() < 1 )
			{
				if( busUri.getHost() != null )
					this.busUri = UriUtil.parse(
							new StringBuffer().append( "esp://" ).append( busUri.getHost() )
							.append( ":" ).append( DEFAULT_URI.getPort() )
							.toString() );				
			}
			else
			{
				// A port without a host is rejected, since setNetmask derives the broadcast
				// address from the host.
				if( busUri.getHost() == null )
					throw new IllegalArgumentException( "No host in URI" );
				this.busUri = busUri;
			}
			// Must follow the choice of busUri above, because the broadcast address is built from
			// its host and port.
			this.setNetmask( DEFAULT_NETMASK );
			if( Log.isLogging( EVENTBUS ) )
				Log.append( EVENTBUS, new StringBuffer().append( "EventBus.ctor " ).append( this.busUri )
						.append( " - broadcasting on " ).append( this.bcastaddr ).toString() );
			
			buffer = ByteBuffer.allocate( DATAGRAM_MTU );
			// A missing or wildcard channel address is replaced by the local host's address,
			// keeping port and channel id and setting the endpoint to 0; if the lookup fails the
			// address is left as it was.
			if( this.eventChannel.address.getAddress() == null || this.eventChannel.address.getAddress().
					getHostAddress().equals( "0.0.0.0" ) )
			{
				try
				{
					InetAddress addr = InetAddress.getByName( InetAddress.getLocalHost().getHostName() );
					eventChannel.setAddress(new EventAddress( addr , eventChannel.address.getPort(), 0, this.eventChannel.address.getChannel() ) );
				}
				catch(UnknownHostException ignore)
				{
				}
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			throw new IllegalArgumentException( ex.getMessage() );
		}
	}
	
	
	
		
	/**
	 * Computes the broadcast address from the bus host and the given subnet mask
	 */
	public void setNetmask( String subnetMask ){
		// Combines the bus host with the mask through NetUtil and pairs the result with the bus
		// port; every frame and heartbeat goes to this address, so calling this later redirects
		// all following sends.
		this.bcastaddr = new InetSocketAddress( NetUtil.getBroadcastAddress( this.busUri.getHost(), subnetMask ), 
				this.busUri.getPort() );
	}
	
	/**
	 * Must run after setChannel and setKey: insertion sends the INSERT frame at once, and the
	 * channel address is then rebuilt with the endpoint just chosen.
	 */
	public void initialize(){
		insertIntoBus();
		this.eventChannel.setAddress( new EventAddress(this.eventChannel.address.getAddress(),
					this.eventChannel.address.getPort(), this.endpoint, this.eventChannel.address.getChannel() ) );
	}
	
	
	
	
	public void shutdown(){
		if( Log.isLogging( EVENTBUS ) )
			Log.append( EVENTBUS, "Shutdown called" );
		// Clears the calling thread's interrupt status so a pending interrupt does not abort the
		// withdrawal sent next on the interruptible datagram channel.
		Thread.interrupted();
		// Withdrawal flushes the queue and broadcasts WITHDRAW, so it has to run while the channel
		// is still open, before the key is cancelled and the channel closed.
		this.withdrawFromBus();
		if( this.key != null )
		{
			this.key.cancel();
			// Detaching drops the selector key's reference to this handler.
			this.key.attach( null );
			try
			{
				if( Log.isLogging( EVENTBUS ) )
					Log.append( EVENTBUS, "Closing communications channel" );
				this.key.channel().close();
			}
			catch( IOException ignore ){}
		}
	}
	
	
	
	
	/**
	 * Frames queued here are not sent yet; adding OP_WRITE makes the selector call write, which
	 * stamps and broadcasts them. A null event is ignored.
	 */
	public void send( Event event )
	{
		if( event != null )
		{
			EventFrame frame = new EventFrame();
			frame.type = 0;
			// The queued frame holds a clone, so the caller's instance is not the one serialized
			// later.
			frame.event = (Event)event.clone();
			this.frameQueue.add( frame );
			if( Log.isLogging( EVENTBUS ) )
				Log.append( EVENTBUS, new StringBuffer().append( "Placed packet in outbound frame queue, depth=" ).
						append( this.frameQueue.size() ).toString() );
			//Register interest in writes so the queue gets sent
			key.interestOps( key.interestOps() | SelectionKey.OP_WRITE );
		}
	}
	
	/**
	 * Use this method to fetch a channel associated with this service's endpoint
	 * @param chnlId The id to be used to create the new channel under
	 * the EndPoint of this service
	 * @return EventChannel
	 */
	public EventChannel createChannel( int chnlId ){
		// The new channel shares this bus's host and port and the current endpoint with the given
		// id; before initialize that endpoint is still -1.
		EventChannel retval = new EventChannel();
		retval.address = new EventAddress( this.eventChannel.address.getAddress(),
				this.eventChannel.address.getPort(), this.endpoint, chnlId );
		return retval;
	}
	
	
	public URI getServiceUri()
	{
		return busUri;
	}
	
	
	public void setChannel( AbstractSelectableChannel channel )
	{
		this.datagramChannel = (DatagramChannel)channel;
	}
	
	
	public AbstractSelectableChannel getChannel()
	{
		return this.datagramChannel;
	}
	
	
	public void setKey( SelectionKey key )
	{
		this.key = key;
	}
	
	
	public SelectionKey getKey()
	{
		return this.key;
	}
	
	
	public void accept( SelectionKey key )
	{
		//ignore
	}
	
	
	public void connect( SelectionKey key ){
		//ignore
	}
	
	
	public void read( SelectionKey key )
	{
		EventFrame frame = null;
		try
		{
			// Drains every waiting datagram in one call; the loop ends when receive returns null.
			for( InetSocketAddress saddr; ( saddr = (InetSocketAddress) this.datagramChannel.receive( this.buffer ) ) != null; )
			{
				// Flip switches the buffer from filling to reading so remaining() is the
				// datagram's length.
				buffer.flip();
				if( buffer.remaining() > 0 )
				{
					// The bytes are copied out and the buffer cleared before parsing, so a frame
					// that fails to parse still leaves the buffer ready for the next receive.
					byte[] data = new byte[ buffer.remaining() ];
					buffer.get( data );
					//reset
					buffer.clear();
					try
					{
						// A parse failure, like any exception while routing, lands in the catch
						// below, which logs the sender, a dump of the bytes and the stack trace;
						// the loop then moves on to the next datagram.
						frame = new EventFrame( data );
						frame.remoteAddress = saddr.getAddress();
						frame.remotePort = saddr.getPort();
						// Type 0 carries events and 1 heartbeats, type 5 is administrative, the
						// other known codes go to their own handlers, and an unknown code only
						// produces a warning.
						switch(frame.type){
							case 0:
							case 1:
								//We discard our broadcasts
								if( frame.endPoint != this.endpoint )
								{
									if( Log.isLogging( EVENTBUS ) )
										Log.append( EVENTBUS, new StringBuffer().append( "read: Received a frame, source=" ).
												append( frame.getSourceAddress() ).toString() );
									
									
									// Nodes are keyed by the sender's endpoint as a Long; the
									// first data or heartbeat frame from an endpoint creates its
									// node with the datagram's source address and port.
									RemoteNode node = (RemoteNode)this.nodes.get( new Long( frame.endPoint ) );
									if( node == null )
									{
										if( Log.isLogging( EVENTBUS ) )
											Log.append( EVENTBUS, new StringBuffer().append( "read: Creating a new node for endpoint: " ).
													append( frame.endPoint ).append( " with frametype " ).
													append( frame.type ).toString() );
										// Each new node gets our endpoint and the shared
										// sent-frame cache.
										node = new RemoteNode( this, this.endpoint, this.cache );
										node.endPoint = frame.endPoint;
										node.udpAddress = saddr.getAddress();
										node.udpPort = saddr.getPort();
										this.nodes.put( new Long( frame.endPoint ), node );
										if( frame.type == 1 )
										{
											//A heartbeat means the node is running; we note it as a peer
											//and take its last sent sequence as our starting point.
											node.lastFrame =  frame.sequence;
											node.peer = true;
										}
										else if( frame.type == 0 )
										{
											node.peer = false;
											// A first data frame is taken as new, so lastFrame is
											// set one below it: a frame with sequence 7 sets
											// lastFrame to 6 before processFrame sees 7.
											node.lastFrame = frame.sequence - 1;
										}										
									}	
									node.processFrame( frame );									
								}
								// continue, not break, so the switch exits straight to the next
								// datagram.
								continue;
							case 5:
								processAdminFrame( frame );
								continue;
							case 2:
								processAckFrame( frame );
								continue;
							case 3:
								processNakFrame( frame );
								continue;
							case 6:
								processExpiredFrame( frame );
								continue;
							case 4:
								processRetransmitFrame( frame );
								continue;
							case 7:
								processBatchFrame( frame );
								continue;
							case 8:
								processFragmentFrame( frame );
								continue;
							default:
								Log.warn( new StringBuffer().append( "Unknown frame type '" ).append( frame.type ).
										append( "'" ).toString() );
						}//end switch
					}
					catch(Exception ex)
					{
						Log.info( new StringBuffer().append( "Packet from " ).append( saddr ).
								append( " was not a valid event frame ").append( ex.getMessage() ).toString() );
						Log.info(  ByteUtil.dump(data, data.length ) );
						Log.info( EventException.stackTrace( ex ) );
					}
				}
				else
					buffer.clear(); //an empty datagram must not leave the buffer with no room
			}
		}
		catch( IOException ioe ){
			// A receive error ends this read call; it is logged only when logging is on.
			if( Log.isLogging( EVENTBUS ) ){
				Log.append( EVENTBUS, new StringBuffer().append( "This can be ignored during shutdown; otherwise ERROR (EventBus:read):  " ).
						append( ioe.getMessage() ).append('\r').append('\n').append( EventException.stackTrace( ioe ) ).toString() );
			}
		}
    }
	
	
	public void write( SelectionKey key )
	{
		//The write handler loop-waits on the events in the Q until it is empty
		if( this.inserted > 0 )
		{
			EventFrame frame;
			// Frames are stamped and sent in queue order until the queue is empty. Before
			// insertion nothing is sent, yet OP_WRITE is still cleared below, so waiting frames
			// leave only on a later send(Event) or flush.
			while( this.frameQueue.size() > 0 )
			{
				frame = this.frameQueue.next();
				//stamp the frame and send it
				this.send(frame);
			}
		}//end if bus is ready
		//turn off writes
		key.interestOps( key.interestOps() & ( ~SelectionKey.OP_WRITE ) );
	}
	
	
	private void processAdminFrame( EventFrame frame )
	{
		if( Log.isLogging( EVENTBUS ) )
			Log.append( EVENTBUS, new StringBuffer( ).append( "processAdminFrame: Admin frame from  " ).
								append( frame.remoteAddress ).append( " ep:" ).append( frame.endPoint ).toString() );
		if(frame.event != null)
		{	
			if( Log.isLogging( EVENTBUS ) )
				Log.append( EVENTBUS, new StringBuffer().append( "processAdminFrame: EVENT:\r\n" ).append( frame.event.toXml() ).toString() );
			// Frames with no event, no ACTION field or an unknown action are ignored.
			EventField field = frame.event.getField( "ACTION" );
			if( field != null )
			{
				String action = field.getStringValue();
				if( "INSERT".equals( action ) )
				{
					if( Log.isLogging( EVENTBUS ) )
						Log.append( EVENTBUS, new StringBuffer( ).append( "processAdminFrame: Processing INSERT frame from " ).
								append( frame.remoteAddress ).toString() );
					    					
					//The token tells whether the INSERT came from this instance
					field = frame.event.getField( "TOKEN" );
					// A missing TOKEN leaves tokn at 0.
					long tokn = 0;
					if( field != null )
					{
						try
						{
							tokn = Long.parseLong( field.getStringValue() );
							if( Log.isLogging( EVENTBUS ) ){
								Log.append( EVENTBUS, new StringBuffer( ).append( "processAdminFrame: Parsed token as " ).
										append( tokn ).append( " ours=" ).append( this.token ).toString() );
							}
						}
						catch(RuntimeException ignore){
							if( Log.isLogging( EVENTBUS ) )
								Log.append( EVENTBUS, new StringBuffer( ).append( "Token '" ).append( field.getStringValue() ).
										append( "' was not numeric" ).toString() );
							// An unparsable token drops the whole frame.
							return;
						}
					}
					// An INSERT counts as our own only when both the sender address and the token
					// match; the same token from another address is handled as remote.
					if( frame.remoteAddress.equals( this.eventChannel.address.getAddress() ) &&
							tokn == this.token )
					{
						if( Log.isLogging( EVENTBUS ) ){
							Log.append( EVENTBUS, "processAdminFrame: Ignoring our own INSERT");
						}
					}
					else{
						if( Log.isLogging( EVENTBUS ) ){
							Log.append( EVENTBUS, new StringBuffer( ).append( "processAdminFrame: Processing remote INSERT: frame.endpoint=" ).
									append( frame.endPoint ).append( " ours=" ).append( this.endpoint ).toString() );
						}
						// A conflict is another instance announcing our current endpoint; it is
						// sent an ALERT with our token and endpoint, targeted at its address, port
						// and endpoint but broadcast like every frame.
						if( frame.endPoint == this.endpoint && ( tokn != this.token ) )
						{
							if( Log.isLogging( EVENTBUS ) ){
								Log.append(EVENTBUS, new StringBuffer().append( "processAdminFrame: CONFLICT! " ).
												append( this.endpoint ).toString() );								
							}
							//Send alert frame to the conflicting node
							EventFrame admin = new EventFrame();
							admin.type = 5;
							Event alert = OamEvent.createAlertEvent( "Duplicate EndPoint Identifier", this.token );
							alert.add( "ENDPT", Long.toString( this.endpoint ) );
							alert.setTarget(new EventAddress( frame.remoteAddress, frame.remotePort, frame.endPoint, 0 ));
							admin.event = alert;
							this.send( admin );
						}
						else{
							if( Log.isLogging( EVENTBUS ) )
								Log.append( EVENTBUS, "processAdminFrame: INSERTION passed.");
						}
					}					
				}
				else if( "WITHDRAW".equals( action ))
				{
					if( Log.isLogging( EVENTBUS ) )
						Log.append( EVENTBUS, "processAdminFrame: Processing WITHDRAW frame" );
					// The node is removed and flagged withdrawn so any holder of a reference sees
					// it as gone; an unknown endpoint changes nothing.
					RemoteNode node = (RemoteNode)this.nodes.remove( new Long(frame.endPoint) );
					if( node != null )
						node.withdrawn = true;
				}
				else if( "ALERT".equals( action ))
				{
					if( Log.isLogging( EVENTBUS ) )
						Log.append( EVENTBUS, "processAdminFrame: Processing ALERT frame" );
					field = frame.event.getField( "TOKEN" );
					long tokn = 0;
					if( field != null )
					{
						if( Log.isLogging( EVENTBUS ) ){
							Log.append( EVENTBUS, new StringBuffer( ).append( "processAdminFrame: Parsing token of '" ).
									append( field.getStringValue() ).append( "'" ).toString() );
						}
						try
						{
							tokn = Long.parseLong( field.getStringValue() );
							if( Log.isLogging( EVENTBUS ) )
								Log.append( EVENTBUS, new StringBuffer( ).append( "processAdminFrame: Parsed token as " ).
										append( tokn ).append( " ours=" ).append( this.token ).toString() );
						}
						catch(RuntimeException ignore){
							Log.warn( new StringBuffer( ).append( "Could not parse token of '" ).
									append( field.getStringValue() ).append( "' into a numeric" ).toString() );
							return;
						}
					}
					// Same own-message test as for INSERT.
					if( frame.remoteAddress.equals( this.eventChannel.address.getAddress() ) &&
							tokn == this.token )
					{
						if( Log.isLogging( EVENTBUS ) )
							Log.append( EVENTBUS, "processAdminFrame: Ignoring our own ALERT");
					}	
					else{
						if( Log.isLogging( EVENTBUS ) ){
							Log.append( EVENTBUS, new StringBuffer( ).append( "processAdminFrame: Processing remote ALERT: frame.endpoint=" ).
									append( frame.endPoint ).append( " ours=" ).append( this.endpoint ).
									append( " token:" ).append( tokn ).append( " ours=" ).append( this.token ).
									toString() );
						}							
						// Only an alert whose frame endpoint equals ours and whose token differs
						// concerns us; send stamps the sender's endpoint on each frame, so this
						// means the sender holds our id.
						if( frame.endPoint == this.endpoint && ( tokn != this.token ) )
						{							
							// Within INSERTION_INTERVAL of insertion the clash is logged as part
							// of insertion, after it at length; either way a new endpoint is drawn
							// while insertCount is under 3. Example: initialize sets insertCount
							// to 1, the first two alerts re-insert to 2 and 3, and a third alert
							// shuts the bus down.
							if( (this.inserted + this.INSERTION_INTERVAL) > System.currentTimeMillis() ){
								if( tokn == this.token ){
									if( Log.isLogging( EVENTBUS ) ){
										Log.append(EVENTBUS, new StringBuffer().append( "This is not an error nor a problem, but an occurrence worth noting. " ).
												append( "We apparently received our own alert on a different address - alert from: '" ).
												append( frame.remoteAddress ).append( "' is different from our address: '" ).
												append( this.eventChannel.address.getAddress() ).append( "' but the identity token of '" ).
												append( this.token ).append( "' is a match - IGNORING the alert due to mild JVM inconsistency" ).toString() );
									}
								}
								//Still within the insertion grace period: pick a new endpoint
								else{								
									if( Log.isLogging( EVENTBUS ) )
										Log.append( EVENTBUS, new StringBuffer().append( "processAdminFrame: Alert from: " ).
													append( frame.remoteAddress ).
													append(" - Still in insertion phase, re-inserting into network with new endpoint").toString());
									if( this.insertCount < 3 )
										this.insertIntoBus();
									else{
										Log.info( new StringBuffer( ).append( "We have tried to negotiate an endpoint identifier " ).
												append( this.insertCount ).
												append( " times already without success, we are going to terminate the further attempts" ).
												toString() );
										this.shutdown();							
									}
								}
							}
							else
							{
								// Elapsed millis since insertion, used only in the log text.
								long interval = System.currentTimeMillis() - this.inserted;
								if( Log.isLogging( EVENTBUS ) )
								{
									StringBuffer b = new StringBuffer( "This is not an error nor a problem, but an occurrence worth noting. " );
									b.append( "We received notification that we are using the same endpoint identifier (" );
									b.append( this.endpoint );
									b.append( ") as another component(" );
									b.append( frame.endPoint );
									b.append( ").\r\nThe node making the assertion is located at " );
									b.append( frame.remoteAddress.toString() );
									b.append( ':' );
									b.append( frame.remotePort );
									b.append( " with a token of " );
									b.append( tokn );
									b.append( " and we are located on ");
									b.append( this.eventChannel.address.getAddress().toString() );
									b.append( ':' );
									b.append( this.eventChannel.address.getPort() );
									b.append( " with a token of " );
									b.append( this.token );									
									b.append( "\r\nWe have been operating since " );
									b.append( new Date( this.inserted ).toString() );
									b.append( " for over " );
									b.append( interval );
									b.append( "ms which is over the normal insertion grace period of " );
									b.append( this.INSERTION_INTERVAL );
									b.append( "ms." );
									Log.append( EVENTBUS, b );
								}
								if( this.insertCount < 3 )
										this.insertIntoBus();
								else{
									Log.info( new StringBuffer( ).append( "We have tried to negotiate an endpoint identifier " ).
											append( this.insertCount ).
											append( " times already without success, we are going to terminate further attempts" ).
											toString() );
									this.shutdown();							
								}								
							}
						}
					}
				}//end if alert						
			}//end if field
		}//end if(frame.event != null)
	}//end private processAdminFrame
	
	
	private void processAckFrame( EventFrame frame )
	{
		//NO OP
	}
	
	private void processNakFrame( EventFrame frame ){}
	
	private void processRetransmitFrame( EventFrame frame ){}
	
	private void processExpiredFrame( EventFrame frame ){}
	
	
	
	private void processBatchFrame( EventFrame frame ){}
	private void processFragmentFrame( EventFrame frame ){}
	
	
	
	public void process()
	{	
		// Polled often, this does nothing until nextHeartbeat passes; with the default 20000 ms
		// interval the expiry, heartbeat and node sweep run about every 20 seconds.
		if( this.nextHeartbeat <= System.currentTimeMillis() )
		{
			//Any frame above 60 seconds old goes in the bit bucket
			long last = this.cache.expire( 60000 );
			Log.append( this.EVENTBUS, new StringBuffer().append( "process: expired cached frames - last frame in cache = " ).
					append( last ).toString() );
			sendHeartbeat();
			//Loop through all the knowns nodes to see if any are expired
					
			synchronized( this.nodes ){
				// Removal goes through the iterator while holding the nodes lock, the same lock
				// getNodeIterator takes.
				for(Iterator i = this.nodes.values().iterator(); i.hasNext();){
					RemoteNode node = (RemoteNode)i.next();
					if(node.isWithdrawn() || node.isExpired() ){
						i.remove();
						Log.append(this.EVENTBUS, new StringBuffer().append( "process: expired remote node: " ).append(node.toString() ).toString());
					}
				}
			}
		}
	}
	
		
	/**
	 * 
	 * @param frame The frame to send on the bus
	 */
	public void send( EventFrame frame )
	{
		// Logged unconditionally, unlike most messages.
		Log.append( EVENTBUS, new StringBuffer( ).append("Sending frame ").append( this.sequence ).toString() );
		SocketAddress destination = null;
		if( frame != null )
		{
			//Automatically manage sequencing & timestamping				
			frame.sequence = this.sequence++;
			// The sequence was post-incremented above: with sequence 4 this frame gets 4, the
			// field moves to 5, and the closing log prints 4.
			frame.timestamp = System.currentTimeMillis();
			// Each frame gets the endpoint current at send time, so frames queued before a
			// re-insertion leave with the new id.
			frame.endPoint = this.endpoint;
			// A source already set is kept; otherwise the event's source becomes our host and port
			// with our endpoint and channel -1.
			if( frame.getSourceAddress() == null && frame.event != null){
				frame.event.setSource(new EventAddress( this.eventChannel.address.getAddress(),
						this.eventChannel.address.getPort(), this.endpoint, -1 ));
			}
			frame.getBytes();
			EventAddress target = frame.getTargetAddress();	
			// Cached before the send attempt, so a frame that fails to send is still cached and
			// its sequence number used up.
			this.cache.add( frame );
			if( target != null )
			{
				//Nodes on one host share the port, so targeted frames are broadcast too;
				//each node routes them by target
				destination = this.bcastaddr;
				Log.append( EVENTBUS, new StringBuffer().append( "send: Sending " ).append( EventFrame.getTypeName( frame.type ) ).
						append( " frame to " ).append( target.getAddress() ).
						append( ":" ).append( target.getPort() ).append( " source='" ).append( frame.getSourceAddress() ).
						append( "'" ).toString() );
			}//end if( target is null )
			else
			{
				destination = this.bcastaddr;
				Log.append( EVENTBUS, new StringBuffer().append( "send: Broadcasting " ).append( EventFrame.getTypeName( frame.type ) ).
						append( " frame on " ).append( this.bcastaddr ).append( " source='" ).append( frame.getSourceAddress() ).
						append( "'" ).toString() );
			}
			try{
				// Send failures are logged, not thrown, so callers such as write keep draining the
				// queue.
				this.datagramChannel.send( ByteBuffer.wrap( frame.getBytes() ), destination );
			}
			catch(ClosedChannelException ignore){
				Log.error( new StringBuffer( ).append( "Channel closed before sending frame " ).append( frame.sequence ).
						toString() );
			}				
			catch(Exception ex){
				Log.error( new StringBuffer( ).append( "Could not send frame " ).append( frame.sequence ).append( ": " ).
							append( ex.getClass().getName() ).append( ": " ).append( ex.getMessage() ).toString() );
			}
		}//end if frame is set
		// Reports sequence - 1, the number just used; for a null frame that is the previous
		// frame's number and the destination is null.
		Log.append( EVENTBUS, new StringBuffer( ).append( "Sent frame " ).append( (this.sequence - 1) ).
				append( " to " ).append( destination ).toString() );
	}
	
		
	/**
	 * Generates Insertion Administrative frame and sends on the bus
	 */
	private void insertIntoBus(){
		// The nextInt bound is exclusive, so the endpoint falls in 0 to 2147483646; a clash with
		// another node is settled through ALERT and re-insertion.
		this.endpoint = this.generator.nextInt(Integer.MAX_VALUE);
		// Each insertion restarts numbering, so the INSERT frame sent below is sequence 0.
		this.sequence = 0;
		// Postpones the next heartbeat by a full interval from insertion.
		this.nextHeartbeat = System.currentTimeMillis() + this.heartbeatInterval;
		//post administrative announcement
		EventFrame admin = new EventFrame();
		admin.type = 5;
		// The INSERT event carries the endpoint and our token; receivers use the token to tell our
		// own echo from a conflicting instance.
		admin.event = OamEvent.createInsertionEvent( Long.toString( this.endpoint ), Long.toString( this.token ) );
		this.send(admin);
		// Starts the grace period the ALERT handler measures against INSERTION_INTERVAL.
		this.inserted = System.currentTimeMillis();
		++this.insertCount;
	}
	
	
	
	/**
	 * Inserts an administrative withdrawal frame on bus
	 *
	 */
	void withdrawFromBus(){
		// Queued events are sent ahead of the WITHDRAW frame.
		this.flush();
		//self-withdraw
		EventFrame admin = new EventFrame();
		admin.type = 5;
		admin.event = OamEvent.createWithdrawalEvent( Long.toString( this.endpoint ) );
		//post it
		this.send( admin );
	}
	
	/**
	 * Use call to try and send all remaining bytes from the queue -- may not be immediate.
	 *
	 */
	void flush(){
		//Try and flush 
		//write sends nothing before the bus is inserted, so looping on it then would never end
		if( this.inserted > 0 && this.frameQueue.size() > 0 ){
			//We will try and flush to the bus 
			Log.append( this.EVENTBUS, new StringBuffer( ).append( "Attempting to flush " ).append( this.frameQueue.size() ).
					append( " frames to bus" ).toString() );
			// One write call drains the whole queue once inserted, so this loop normally makes a
			// single pass.
			while(this.frameQueue.size() > 0)
				this.write( this.key );
		}
	}
	
	
	void sendHeartbeat()
	{
		//sending heartbeats is independent of transport frames
		EventFrame frame = new EventFrame();
		frame.endPoint = this.endpoint;
		// Heartbeats bypass send, so they take no sequence number and are not cached; they report
		// the last number used, e.g. 4 when sequence is 5, or 0 right after insertion.
		frame.sequence = (this.sequence - 1);
		frame.type = 1;
		if( this.heartbeatEvent == null )
		{
			this.heartbeatEvent = OamEvent.createHeartbeatEvent( this.eventChannel.address.getAddress().getHostAddress(), 
					this.eventChannel.address.getPort() );
		}
		frame.event = this.heartbeatEvent;
		try
		{
			// Sent straight to the broadcast address; a failure is logged and the next heartbeat
			// is still scheduled.
			this.datagramChannel.send( ByteBuffer.wrap( frame.getBytes() ), this.bcastaddr );		
			Log.append( this.EVENTBUS, new StringBuffer().append( "sendHeartbeat: sent heartbeat - last frame sent = " ).
						append( frame.sequence ).toString() );
		}
		catch( IOException ex )
		{
			Log.error( new StringBuffer( ).append( "Could not send heartbeat: " ).
					append( ex.getMessage() ).toString() );
		}
		//Schedule next heartbeat
		this.nextHeartbeat = System.currentTimeMillis() + this.heartbeatInterval;
	}
	
	
	/**
	 * EventSink method
	 */
	public void onEvent( Event event )
	{
		//Send the event on the bus
		this.send( event );		
	}
	
	
	/**
	 * EventTransport method - called by remote node's processframe method
	 */
	public void process( Event event )
	{
		Log.append( this.EVENTBUS, new StringBuffer().append( "process: sending event to Event Manager via EventChannel:" ).append( this.eventChannel ).toString() );
		// The event is tagged with this bus's channel before being handed to that channel.
		event.eventChannel = this.eventChannel;
		this.eventChannel.receive( event );
	}
	
	
	/**
	 * Use this to obtain a list of RemoteNode objects currently on the system
	 */
	public List getNodeIterator(){
		ArrayList retval;
		// Returns a snapshot copied under the nodes lock, so callers can iterate it while process
		// changes the map.
		synchronized(this.nodes){
			retval = new ArrayList();
			for(Iterator i = nodes.values().iterator(); i.hasNext();)
				retval.add(i.next());
		}
		return retval;
	}
	
	
	/**
	 * To memory string
	 */
	public String toString()
	{
		StringBuffer retval = new StringBuffer( "EventBus" );
		retval.append( "(" );
		retval.append( this.endpoint );
		retval.append( ")" );
		retval.append( this.busUri );
		retval.append( "[" );
		retval.append( this.sequence );
		retval.append( "]" );
		return retval.toString();
	}
	
	
	/**
	 * 
	 * @return Event The heartbeat event
	 */
	public Event getHeartbeatEvent(){
		return this.heartbeatEvent;
	}
	
	
	/**
	 * 
	 * @return long - The heartbeat interval in millis
	 */
	public long getHeartbeatInterval(){
		return this.heartbeatInterval;
	}
	
	
	/**
	 * Use to set the heartbeat interval
	 * @param millis - milliseconds - default is 20000
	 */
	public void setHeartbeatInterval(long millis){
		// No bounds check; the new value applies when nextHeartbeat is next computed, so the
		// pending heartbeat keeps its old schedule.
		this.heartbeatInterval = millis;
	}
	
}

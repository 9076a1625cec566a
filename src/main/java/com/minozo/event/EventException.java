/*
 * Exception type for the event package; its four constructors pass message and cause through to
 * ChainedException unchanged.
 */
package com.minozo.event;

import com.minozo.util.ChainedException;

public final class EventException extends ChainedException
{
	
	public EventException()
	{
		super();
	}
	
	
	public EventException( String message )
	{
		super( message );
	}
	
	
	public EventException( String message, Throwable excptn )
	{
		super( message, excptn );
	}
	
	
	public EventException( Throwable excptn )
	{
		super( excptn );
	}
	
}

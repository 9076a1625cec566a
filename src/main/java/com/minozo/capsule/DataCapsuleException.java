package com.minozo.capsule;

import com.minozo.util.ChainedException;

/**
 * Top level exception for throwing capsule specific exceptions.
 */
public final class DataCapsuleException extends ChainedException
{

	/**
		 * Constructor for DataCapsuleException.
		 */
	public DataCapsuleException()
	{
		super();
	}
	/**
		 * Constructor for DataCapsuleException
		 */
	public DataCapsuleException( String s )
	{
		super( s );
	}
	/**
		 * Constructor for DataCapsuleException
		 *
		 * @param   s   The exception message
		 * @param   ex  The exception to chain
		 */
	public DataCapsuleException( String s, Throwable ex )
	{
		// Passes the message and the underlying throwable to ChainedException unchanged, so a
		// lower-level failure can be raised as this capsule-specific type.
		super( s, ex );
	}
	/**
		 * Constructor for DataCapsuleException.
		 * @param ex The exception to chain
		 */
	public DataCapsuleException( Throwable ex )
	{
		super( ex );
	}
}

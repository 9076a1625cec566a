package com.minozo.capsule;

import com.minozo.util.ChainedException;

/**
 * Thrown when an attribute cannot be created, converted or changed.
 */
public class AttributeException extends ChainedException
{

	/**
	 * Constructor for AttributeException
	 *
	 * @param   s   The exception message
	 */
	public AttributeException( String s )
	{
		super( s );
	}
	/**
	 * Constructor for AttributeException
	 *
	 * @param   s   The exception message
	 * @param   ex  The exception to chain
	 */
	public AttributeException( String s, Throwable ex )
	{
		super( s, ex );
	}
}

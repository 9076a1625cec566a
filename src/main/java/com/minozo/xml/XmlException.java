package com.minozo.xml;

import com.minozo.util.ChainedException;

/**
 * Thrown by {@link XmlFrame} when the text it parses is not well-formed XML.
 */
public class XmlException extends ChainedException
{
	/** The text around the offending character, or null when none was recorded. */
	private String errorContext = null;

	/**
	 * Constructor for XmlException.
	 *
	 * @param   s   The exception message
	 */
	public XmlException( String s )
	{
		super( s );
	}

	/**
	 * Constructor for XmlException.
	 *
	 * @param   s        The exception message
	 * @param   context  The text around the offending character, which is wrapped in "#[" and "]#"
	 */
	public XmlException( String s, String context )
	{
		super( s );
		errorContext = context;
	}

	/**
	 * Returns the text around the character that failed to parse.
	 *
	 * @return  the context, or null when the error has no position
	 */
	public String getErrorContext()
	{
		return errorContext;
	}
}

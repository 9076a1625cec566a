package com.minozo.eval;

/**
 * This class represents an exception that occurs while attempting to convert a
 * Token to another class.
 */


public class TokenConversionException extends TokenException
	{
    /**
     * Extends TokenException, so a catch of TokenException also catches this one; it must be
     * caught first when handled separately.
     */
    public TokenConversionException() { }
	public TokenConversionException(String s) { super(s); }
	}

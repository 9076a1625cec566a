/*
 * Base class for values in the expression evaluator. It stores a name and a data-type code, and
 * its conversion getters and setValue overloads all throw TokenConversionException. Subclasses
 * override only the conversions they support. conversionPrecedence ranks the types so that
 * recommendConversionType can pick a common type for a pair of tokens.
 */
package com.minozo.eval;

import com.minozo.util.StringUtil;

import java.util.Date;

public class Token
	{
	/**
	 * ParsingToken keeps a literal's source text here.
	 */
	private String name = null;

	/**
	 * These codes index both dataTypeNames and conversionPrecedence, so each array needs one entry
	 * per code in this order, up to but not including MAX.
	 */
	public static final int DATA_TYPE_INVALID = 0;
	public static final int DATA_TYPE_STRING = 1;
	public static final int DATA_TYPE_DOUBLE = 2;
	public static final int DATA_TYPE_FLOAT = 3;
	public static final int DATA_TYPE_LONG = 4;
	public static final int DATA_TYPE_INTEGER = 5;
	public static final int DATA_TYPE_SHORT = 6;
	public static final int DATA_TYPE_DATE = 7;
	public static final int DATA_TYPE_BOOLEAN = 8;
	public static final int DATA_TYPE_FUNCTION = 9;
	public static final int DATA_TYPE_MAX = 10;

	/** Aliases of the DATA_TYPE codes, as the Evaluator names them. */
	public static final int TOKEN_ERROR = DATA_TYPE_INVALID;
	public static final int TOKEN_STRING = DATA_TYPE_STRING;
	public static final int TOKEN_DOUBLE = DATA_TYPE_DOUBLE;
	public static final int TOKEN_FLOAT = DATA_TYPE_FLOAT;
	public static final int TOKEN_LONG = DATA_TYPE_LONG;
	public static final int TOKEN_INTEGER = DATA_TYPE_INTEGER;
	public static final int TOKEN_SHORT = DATA_TYPE_SHORT;
	public static final int TOKEN_DATE = DATA_TYPE_DATE;
	public static final int TOKEN_BOOLEAN = DATA_TYPE_BOOLEAN;
	public static final int TOKEN_FUNCTION = DATA_TYPE_FUNCTION;

	static final String dataTypeNames[] = {
		"INVALID",
		"STRING",
		"DOUBLE",
		"FLOAT",
		"LONG",
		"INTEGER",
		"SHORT",
		"DATE",
		"BOOLEAN",
		"FUNCTION" };

	/**
	 * The higher value wins in recommendConversionType. For example, DOUBLE at 80 beats LONG at
	 * 70, and STRING at 95 beats every type except INVALID and FUNCTION at 99.
	 */
	static final int conversionPrecedence[] = {
		99,	// DATA_TYPE_INVALID
		95,	// DATA_TYPE_STRING
		80,	// DATA_TYPE_DOUBLE
		75,	// DATA_TYPE_FLOAT
		70,	// DATA_TYPE_LONG
		65,	// DATA_TYPE_INTEGER
		60,	// DATA_TYPE_SHORT
		85,	// DATA_TYPE_DATE
		90,	// DATA_TYPE_BOOLEAN
		99 };// DATA_TYPE_FUNCTION
	
	/**
	 * setDataType keeps this within 0 to MAX-1, so conversionPrecedence[dataType] stays in bounds.
	 */
	private int dataType = DATA_TYPE_INVALID;

	public Token() {
		}
	public Token(final String a_name) {
		setName(a_name);
		}
	// Getters and setters
	//
	public int getDataType() { return dataType; }
	/**
	 * Codes out of range, MAX included, become INVALID; e.g. 10 or -1 is stored as 0.
	 */
	public void setDataType(final int x)
		{ dataType = x > DATA_TYPE_INVALID && x < DATA_TYPE_MAX
						 ? x
						 : DATA_TYPE_INVALID; }
	public String getDataTypeString()
		{ return getDataTypeString(getDataType()); }
	public static String getDataTypeString(final int x)
		{ return StringUtil.safeGetStringFromArray(x, dataTypeNames, 0); }
	//	
	// Data accessor methods
	//
	public Object objectValue()
		{
		// The base class has no value; subclasses return a boxed one.
		return null;
		}
	public String stringValue()
	throws
		TokenConversionException
		{
		// Each getter throws here; a subclass overrides only the conversions it supports.
		throw new TokenConversionException("Do not know how to convert a "
			+ getDataTypeString() + " to a String.");
		}
	public double doubleValue()
	throws
		TokenConversionException
		{
		throw new TokenConversionException("Do not know how to convert a "
			+ getDataTypeString() + " to a double.");
		}
	public float floatValue()
	throws
		TokenConversionException
		{
		throw new TokenConversionException("Do not know how to convert a "
			+ getDataTypeString() + " to a float.");
		}
	public long longValue()
	throws
		TokenConversionException
		{
		throw new TokenConversionException("Do not know how to convert a "
			+ getDataTypeString() + " to a long.");
		}
	public int intValue()
	throws
		TokenConversionException
		{
		throw new TokenConversionException("Do not know how to convert a "
			+ getDataTypeString() + " to an int.");
		}
	public short shortValue()
	throws
		TokenConversionException
		{
		throw new TokenConversionException("Do not know how to convert a "
			+ getDataTypeString() + " to a short.");
		}
	public Date dateValue()
	throws
		TokenConversionException
		{
		throw new TokenConversionException("Do not know how to convert a "
			+ getDataTypeString() + " to a Date.");
		}
	public boolean booleanValue()
	throws
		TokenConversionException
		{
		throw new TokenConversionException("Do not know how to convert a "
			+ getDataTypeString() + " to a boolean.");
		}
	/**
	 * Each setter throws here, naming the source type and this token's type.
	 */
	public void setValue(final double x)
	throws
		TokenConversionException
		{
		throw new TokenConversionException("Unable to convert "
			+ "a double to a "
			+ getDataTypeString());
		}
	public void setValue(final float x)
	throws
		TokenConversionException
		{
		throw new TokenConversionException("Unable to convert "
			+ "a float to a "
			+ getDataTypeString());
		}
	public void setValue(final long x)
	throws
		TokenConversionException
		{
		throw new TokenConversionException("Unable to convert "
			+ "a long to a "
			+ getDataTypeString());
		}
	public void setValue(final int x)
	throws
		TokenConversionException
		{
		throw new TokenConversionException("Unable to convert "
			+ "a int to a "
			+ getDataTypeString());
		}
	public void setValue(final short x)
	throws
		TokenConversionException
		{
		throw new TokenConversionException("Unable to convert "
			+ "a short to a "
			+ getDataTypeString());
		}
	public void setValue(final String x)
	throws
		TokenConversionException
		{
		throw new TokenConversionException("Unable to convert "
			+ "a String to a "
			+ getDataTypeString());
		}
	public void setValue(final Date x)
	throws
		TokenConversionException
		{
		throw new TokenConversionException("Unable to convert "
			+ "a Date to a "
			+ getDataTypeString());
		}
	public void setValue(final boolean x)
	throws
		TokenConversionException
		{
		throw new TokenConversionException("Unable to convert "
			+ "a boolean to a "
			+ getDataTypeString());
		}
	//	
	// Derivative methods
	//
	public String getName() { return name; }
	public void setName(final String x) { name = x; }
	public int getConversionPrecedence() {
		// Safe to index because setDataType bounds dataType.
		return conversionPrecedence[dataType]; }
	/**
	 * Ties keep this token's type. For example, BOOLEAN (90) against DATE (85) gives BOOLEAN, and
	 * INVALID against FUNCTION (both 99) gives this token's type.
	 */
	public int recommendConversionType(final Token token) {
		return getConversionPrecedence() >= token.getConversionPrecedence()
				 ? getDataType() : token.getDataType(); }
	}

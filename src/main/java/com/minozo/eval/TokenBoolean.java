/*
 * Boolean evaluator value. Numeric getters give 1 for true and 0 for false, numeric setters treat
 * any nonzero value as true, and strings are read by their first letter. Date conversion is not
 * overridden, so setValue(Date) throws as in Token.
 */
package com.minozo.eval;

import java.util.Date;

public class TokenBoolean extends Token
	{
	private boolean data = false;

	public TokenBoolean() { this(false); }
	public TokenBoolean(final boolean x) {
		setDataType(DATA_TYPE_BOOLEAN);
		data = x;
		}
	public Object objectValue() { return new Boolean(data); }
	public String stringValue() { return stringValue(data); }
	public static String stringValue(final boolean x) {
		return new Boolean(x).toString(); }
	public static boolean booleanValue(final String x)
	throws
		TokenConversionException {
		// Null or empty gives false; any text starting with t or T is true, so "Tuesday" is true
		// and "yes" is false.
		return x != null && x.length() != 0 && x.toUpperCase().startsWith("T");
		}
	public double doubleValue()
	throws
		TokenConversionException {
		return data ? 1.0 : 0.0;
		}
	public float floatValue()
	throws
		TokenConversionException {
		return data ? (float) 1.0 : (float) 0.0;
		}
	public long longValue()
	throws
		TokenConversionException {
		return data ? (long) 1 : (long) 0;
		}
	public int intValue()
	throws
		TokenConversionException {
		return data ? 1 : 0;
		}
	public short shortValue()
	throws
		TokenConversionException {
		return (short) (data ? 1 : 0);
		}
	public boolean booleanValue()
	throws
		TokenConversionException { return data; }
	public void setValue(final double x)
	throws
		TokenConversionException {
		// Any value other than zero is true, NaN included, since NaN != 0 holds.
		data = x != 0 ? true : false;
		}
	public void setValue(final float x)
	throws
		TokenConversionException {
		data = x != 0 ? true : false;
		}
	public void setValue(final long x)
	throws
		TokenConversionException {
		data = x != 0 ? true : false;
		}
	public void setValue(final int x)
	throws
		TokenConversionException
		{ data = x != 0 ? true : false; }
	public void setValue(final short x)
	throws
		TokenConversionException
		{ data = x != 0 ? true : false; }
	public void setValue(final String x)
	throws
		TokenConversionException
		{ data = booleanValue(x); }
	public void setValue(final boolean x) { data = x; }
	/**
	 * Delegates to Token, which throws.
	 */
	public void setValue(final Date x)
	throws
		TokenConversionException
		{ super.setValue(x); }
	}

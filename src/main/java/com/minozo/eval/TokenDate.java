/*
 * Date value token backed by java.util.Date. Numeric getters give milliseconds since the epoch
 * from getTime, narrowing to int or short only when the count fits. Numeric setters build a new
 * Date from a millisecond count. A null date in the constructor or in setValue(Date) becomes the
 * current time. Strings are parsed with the default DateFormat date instance.
 */
package com.minozo.eval;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class TokenDate extends Token
	{
	private Date data = null;

	public TokenDate() { this(null); }
	public TokenDate(final Date x) {
		setDataType(DATA_TYPE_DATE);
		// Null is replaced by the current time, so data starts non-null.
		data = x == null ? new Date() : x;
		}
	public TokenDate(final long x) {
		setDataType(DATA_TYPE_DATE);
		data = new Date(x);
		}
	// Data accessor methods
	//
	public String stringValue() { return stringValue(data); }
	/**
	 * A null date formats as the current time.
	 */
	public static String stringValue(final Date x)
		{ return x != null ? x.toString() : new Date().toString(); }
	public static Date dateValue(final String x)
	throws
		TokenConversionException
		{
		if (x == null || x.length() == 0)
			throw new TokenConversionException(
				"Unable to convert a null or empty string to a Date");

		// Uses the default-style, default-locale date format, so the accepted text depends on the
		// JVM locale.
		try { return DateFormat.getDateInstance().parse(x); }
		catch (ParseException e)
			{
			throw new TokenConversionException(
				"Unable to convert \""
				+ x
				+ "\" to a Date");
			}
		}
	public double doubleValue()
	throws
		TokenConversionException {
		return data.getTime();
		}
	public float floatValue()
	throws
		TokenConversionException {
		return data.getTime();
		}
	public long longValue()
	throws
		TokenConversionException {
		return data.getTime();
		}
	public int intValue()
	throws
		TokenConversionException
		{
		final long x = longValue();
		// Integer.MAX_VALUE milliseconds is about 24.8 days, so any date later than that after the
		// epoch fails here.
		if (x < (long) Integer.MIN_VALUE || (long) Integer.MAX_VALUE < x)
			throw new TokenConversionException(
				"Unable to convert "
				+ "\""
				+ stringValue()
				+ "\" ("
				+ longValue()
				+ " milliseconds)"
				+ " to an int"
				+ " because value is out of range");
		return (int) x;
		}
	public short shortValue()
	throws
		TokenConversionException {
		final long x = longValue();
		// The short range is only 32,767 milliseconds, about 33 seconds either side of the epoch.
		if (x < (long) Short.MIN_VALUE || (long) Short.MAX_VALUE < x)
			throw new TokenConversionException(
				"Unable to convert "
				+ "\""
				+ stringValue()
				+ "\" ("
				+ longValue()
				+ " milliseconds)"
				+ " to a short"
				+ " because value is out of range");
		return (short) x;
		}
	public Object objectValue() {
		// Returns a copy, while dateValue returns the stored Date itself.
		return data != null ? new Date(data.getTime()) : null;
		}
	public Date dateValue()
		{ return data; }
	public void setValue(final double x)
	throws
		TokenConversionException {
		// Values beyond the long range are rejected before the cast truncates the fraction, e.g.
		// 1500.9 becomes 1500 ms.
		if (x < (double) Long.MIN_VALUE || (double) Long.MAX_VALUE < x)
			throw new TokenConversionException(
				"Unable to convert "
				+ "\""
				+ x
				+ "\" to a "
				+ getDataTypeString()
				+ " because value is out of range");
		data = new Date((long) x);
		}
	public void setValue(final float x)
	throws
		TokenConversionException {
		if (x < (float) Long.MIN_VALUE || (float) Long.MAX_VALUE < x)
			throw new TokenConversionException(
				"Unable to convert "
				+ "\""
				+ x
				+ "\" to a "
				+ getDataTypeString()
				+ " because value is out of range");
		data = new Date((long) x);
		}
	public void setValue(final long x)
		{ data = new Date(x); }
	public void setValue(final int x)
		{ data = new Date((long) x); }
	public void setValue(final short x)
		{ data = new Date((long) x); }
	public void setValue(final String x)
	throws
		TokenConversionException
		{ data = dateValue(x); }
	/**
	 * Null becomes the current time, as in the constructor.
	 */
	public void setValue(final Date x)
		{ data = x == null ? new Date() : x; }
	/**
	 * Delegates to Token, which throws.
	 */
	public void setValue(final boolean x)
	throws
		TokenConversionException
		{ super.setValue(x); }
	}

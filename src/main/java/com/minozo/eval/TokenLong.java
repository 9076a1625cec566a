/*
 * Holds one long as a token value. The double and float setters check against the long range, the
 * int, short and Date setters widen, and a Date is stored as its epoch milliseconds unchanged. The
 * getters to int and short cast without a check, so they wrap.
 */
package com.minozo.eval;

import java.util.Date;

public class TokenLong extends Token {
  private long data = 0;

  public TokenLong() {
    this(0l);
  }

  public TokenLong(long x) {
    setDataType(DATA_TYPE_LONG);

    data = x;
  }

  public Object objectValue() { return new Long(data); }
  public String stringValue() { return stringValue(data); }
  public double doubleValue() { return data; }
  public long longValue() { return data; }
  /**
   * Keeps only the low 32 bits, e.g. 4294967297 becomes 1.
   */
  public int intValue() throws TokenConversionException { return (int) data; }
  /**
   * A float keeps 24 bits of precision, so large longs round.
   */
  public float floatValue() { return data; }
  public short shortValue() throws TokenConversionException { return (short) data; }
  public boolean booleanValue() throws TokenConversionException { return data != 0; }
  public Date dateValue() throws TokenConversionException { return new Date(longValue()); }

  public void setValue(double x) throws TokenConversionException {
    // The long bounds are compared as doubles. NaN passes and stores 0, and fractions truncate
    // toward zero.
    if ((x < Long.MIN_VALUE) || (Long.MAX_VALUE < x))
      throw new TokenConversionException("Unable to convert \"" + x + "\" to a " + getDataTypeString() + " because value is out of range");
    data = (long) x;
  }

  public void setValue(float x) throws TokenConversionException {
    if ((x < Long.MIN_VALUE) || (Long.MAX_VALUE < x))
      throw new TokenConversionException("Unable to convert \"" + x + "\" to a " + getDataTypeString() + " because value is out of range");
    data = (long) x;
  }

  public void setValue(long x) { data = x; }
  public void setValue(int x) { data = x; }
  public void setValue(short x) { data = x; }
  public void setValue(String x) throws TokenConversionException { data = longValue(x); }

  public void setValue(Date x) throws TokenConversionException {
    if (x == null)
      throw new TokenConversionException("Unable to convert a null Date to a " + getDataTypeString());
    // getTime already returns a long, so no range check is needed.
    data = x.getTime();
  }

  public void setValue(boolean x) throws TokenConversionException { data = (x ? 1 : 0); }

  public static String stringValue(long x) { return (new Long(x)).toString(); }
  public static long longValue(String x) throws TokenConversionException {
    if ((x == null) || (x.length() == 0))
      throw new TokenConversionException("Unable to convert a null or empty string to a Long");

    try {
      // Long's String constructor takes an optional sign and decimal digits. Anything else,
      // including whitespace or a fraction, fails.
      return (new Long(x)).longValue();
    }
    catch (NumberFormatException e) {
      throw new TokenConversionException("Unable to convert \"" + x + "\" to a Long");
    }
  }
}

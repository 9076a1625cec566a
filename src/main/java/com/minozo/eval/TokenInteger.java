/*
 * Holds one int as a token value. Setters from wider types (double, float, long and Date) check
 * the value against the int range and throw TokenConversionException instead of wrapping. Getters
 * to narrower types cast without a check. The static stringValue and intValue helpers do the text
 * conversion, and intValue(String) rejects null, empty or non-numeric text.
 */
package com.minozo.eval;

import java.util.Date;

public class TokenInteger extends Token {
  private int data = 0;

  public TokenInteger() {
    this(0);
  }

  public TokenInteger(int x) {
    setDataType(DATA_TYPE_INTEGER);

    data = x;
  }

  public Object objectValue() { return new Integer(data); }
  public String stringValue() { return stringValue(data); }
  public double doubleValue() { return data; }
  public long longValue() throws TokenConversionException { return data; }
  public int intValue() { return data; }
  public float floatValue() { return data; }
  /**
   * The cast wraps silently, e.g. 70000 becomes 4464.
   */
  public short shortValue() throws TokenConversionException { return (short) data; }
  public boolean booleanValue() { return data != 0; }
  public Date dateValue() throws TokenConversionException { return new Date(longValue()); }

  public void setValue(double x) throws TokenConversionException {
    // A fraction inside the range is truncated toward zero by the cast, so 2.9 stores 2. NaN
    // passes both comparisons and stores 0.
    if ((x < Integer.MIN_VALUE) || (Integer.MAX_VALUE < x))
      throw new TokenConversionException("Unable to convert \"" + x + "\" to a " + getDataTypeString() + " because value is out of range");
    data = (int) x;
  }

  public void setValue(float x) throws TokenConversionException {
    // Same check with the bounds widened to float. The cast truncates any fraction, and NaN stores
    // 0.
    if ((x < Integer.MIN_VALUE) || (Integer.MAX_VALUE < x))
      throw new TokenConversionException("Unable to convert \"" + x + "\" to a " + getDataTypeString() + " because value is out of range");
    data = (int) x;
  }

  public void setValue(long x) throws TokenConversionException {
    if ((x < Integer.MIN_VALUE) || (Integer.MAX_VALUE < x))
      throw new TokenConversionException("Unable to convert \"" + x + "\" to a " + getDataTypeString() + " because value is out of range");
    data = (int) x;
  }

  public void setValue(Date x) throws TokenConversionException {
    if (x == null)
      throw new TokenConversionException("Unable to convert a null Date to a " + getDataTypeString());
    long xx = x.getTime();
    // Only instants within about 24.8 days of the epoch fit an int of milliseconds; dates outside
    // that range throw.
    if ((xx < Integer.MIN_VALUE) || (Integer.MAX_VALUE < xx))
      throw new TokenConversionException("Unable to convert \"" + x.toString() + "\" (" + xx + " milliseconds)" + "to a " + getDataTypeString() + " because value is out of range");

    data = (int) xx;
  }

  public void setValue(int x) { data = x; }
  public void setValue(short x) { data = x; }
  public void setValue(String x) throws TokenConversionException { data = intValue(x); }
  public void setValue(boolean x) throws TokenConversionException { data = (x ? 1 : 0); }

  /**
   * Decimal form, e.g. -5 gives "-5".
   */
  public static String stringValue(int x) { return (new Integer(x)).toString(); }
  public static int intValue(String x) throws TokenConversionException {
    if ((x == null) || x.length() == 0)
      throw new TokenConversionException("Unable to convert a null or empty string to an int");

    try {
      // Integer's String constructor takes an optional sign and decimal digits only. Whitespace, a
      // fraction or a value beyond the int range throws NumberFormatException, which is reported
      // as TokenConversionException.
      return (new Integer(x)).intValue();
    }
    catch (NumberFormatException e) {
      throw new TokenConversionException("Unable to convert \"" + x + "\" to an int");
    }
  }
}

/*
 * Holds one short as a token value. Every setter from a wider type checks against -32768..32767
 * and throws TokenConversionException instead of wrapping. Every getter widens, so none of them
 * throw. The static stringValue and shortValue helpers do the text conversion.
 */
package com.minozo.eval;

import java.util.Date;

public class TokenShort extends Token {
  private short data = 0;

  public TokenShort() {
    this((short)0);
  }

  public TokenShort(short x) {
    setDataType(DATA_TYPE_SHORT);

    data = x;
  }

  public Object objectValue() { return new Short(data); }
  public String stringValue() { return stringValue(data); }
  public double doubleValue() { return data; }
  public long longValue() { return data; }
  public int intValue() { return data; }
  public float floatValue() { return data; }
  public short shortValue() { return data; }
  public boolean booleanValue() { return data != 0; }
  /**
   * The value is read as epoch milliseconds, so the date falls within about 33 seconds of the
   * epoch.
   */
  public Date dateValue() { return new Date(longValue()); }

  public void setValue(double x) throws TokenConversionException {
    // The comparison uses the untruncated value: 32767.5 throws, while 12.7 passes and stores 12.
    if ((x < Short.MIN_VALUE) || (Short.MAX_VALUE < x))
      throw new TokenConversionException("Unable to convert \"" + x + "\" to a " + getDataTypeString() + " because value is out of range");
    data = (short) x;
  }

  public void setValue(float x) throws TokenConversionException {
    if ((x < Short.MIN_VALUE) || (Short.MAX_VALUE < x))
      throw new TokenConversionException("Unable to convert \"" + x + "\" to a " + getDataTypeString() + " because value is out of range");
    data = (short) x;
  }

  public void setValue(long x) throws TokenConversionException {
    if ((x < Short.MIN_VALUE) || (Short.MAX_VALUE < x))
      throw new TokenConversionException("Unable to convert \"" + x + "\" to a " + getDataTypeString() + " because value is out of range");
    data = (short) x;
  }

  public void setValue(Date x) throws TokenConversionException {
    if (x == null)
      throw new TokenConversionException("Unable to convert a null Date to a " + getDataTypeString());
    long xx = x.getTime();
    // Only instants within 32.767 seconds either side of the epoch fit.
    if ((xx < Short.MIN_VALUE) || (Short.MAX_VALUE < xx))
      throw new TokenConversionException("Unable to convert \"" + x.toString() + "\" (" + xx + " milliseconds)" + "to a " + getDataTypeString() + " because value is out of range");

    data = (short) xx;
  }

  /**
   * e.g. 40000 throws here instead of becoming -25536.
   */
  public void setValue(int x) throws TokenConversionException {
    if ((x < Short.MIN_VALUE) || (Short.MAX_VALUE < x))
      throw new TokenConversionException("Unable to convert \"" + x + "\" to a " + getDataTypeString() + " because value is out of range");
    data = (short) x;
  }

  public void setValue(short x) { data = x; }
  public void setValue(String x) throws TokenConversionException { data = shortValue(x); }
  /**
   * The ternary yields an int, so the cast is needed to store it.
   */
  public void setValue(boolean x) { data = (short) (x ? 1 : 0); }

  public static String stringValue(short x) { return (new Short(x)).toString(); }
  public static short shortValue(String x) throws TokenConversionException {
    if ((x == null) || x.length() == 0)
      throw new TokenConversionException("Unable to convert a null or empty string to a short");

    try {
      // Short's String constructor parses a decimal with an optional sign. Text outside the short
      // range, such as "40000", throws NumberFormatException.
      return (new Short(x)).shortValue();
    }
    catch (NumberFormatException e) {
      throw new TokenConversionException("Unable to convert \"" + x + "\" to a short");
    }
  }
}

/*
 * Holds one float as a token value, with the same set of conversions as the other numeric tokens.
 * Of the setters, only setValue(double) checks range, rejecting magnitudes beyond Float.MAX_VALUE.
 * The long, int and Date setters widen implicitly and may round. The getters narrow with unchecked
 * casts.
 */
package com.minozo.eval;

import java.util.Date;

public class TokenFloat extends Token {
  private float data = 0;

  public TokenFloat() {
    this(0f);
  }

  public TokenFloat(float x) {
    setDataType(DATA_TYPE_FLOAT);

    data = x;
  }

  public Object objectValue() { return new Float(data); }
  public String stringValue() throws TokenConversionException { return stringValue(data); }
  public double doubleValue() { return data; }
  public long longValue() throws TokenConversionException { return (long) data; }
  public int intValue() throws TokenConversionException { return (int) data; }
  public float floatValue() { return data; }
  public short shortValue() throws TokenConversionException { return (short) data; }
  public boolean booleanValue() { return data != 0; }
  public Date dateValue() throws TokenConversionException { return new Date(longValue()); }

  public void setValue(double x) throws TokenConversionException {
    // NaN fails both comparisons, so it is stored as NaN. Both infinities lie outside
    // ±Float.MAX_VALUE and throw.
    if ((x < -Float.MAX_VALUE) || (Float.MAX_VALUE < x))
      throw new TokenConversionException("Unable to convert \"" + x + "\" to a " + getDataTypeString() + " because value is out of range");
    data = (float) x;
  }

  public void setValue(float x) { data = x; }
  /**
   * A long converted to float keeps 24 bits of precision, e.g. 16777217 becomes 16777216.
   */
  public void setValue(long x) { data = x; }
  public void setValue(int x) { data = x; }
  public void setValue(short x) { data = x; }
  public void setValue(String x) throws TokenConversionException { data = floatValue(x); }

  public void setValue(Date x) throws TokenConversionException {
    if (x == null)
      throw new TokenConversionException("Unable to convert a null Date to a " + getDataTypeString());
    // Epoch milliseconds lose precision as a float: values near 1e12 are spaced 65536 ms apart.
    data = x.getTime();
  }

  public void setValue(boolean x) throws TokenConversionException { data = (x ? 1 : 0); }

  /**
   * Uses the Float.toString form, e.g. 0.1f gives "0.1".
   */
  public static String stringValue(float x) { return (new Float(x)).toString(); }
  public static float floatValue(String x) throws TokenConversionException {
    if ((x == null) || (x.length() == 0))
      throw new TokenConversionException("Unable to convert a null or empty string to a Float");

    try {
      // Float's String constructor trims whitespace, and text too large for a float, such as
      // "1e40", yields Infinity instead of throwing.
      return (new Float(x)).floatValue();
    }
    catch (NumberFormatException e) {
      throw new TokenConversionException("Unable to convert \"" + x + "\" to a Float");
    }
  }
}

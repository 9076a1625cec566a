/*
 * Holds one double as a token value and converts it to and from the other primitive types, String,
 * Date and boolean. The getters narrow with plain Java casts, so out-of-range values clamp or wrap
 * rather than throw. The String and Date setters reject null input with TokenConversionException.
 * The static stringValue and doubleValue helpers do the text conversion, and TokenString reuses
 * them.
 */
package com.minozo.eval;

import java.util.Date;

public class TokenDouble extends Token {
  private double data = 0;

  public TokenDouble() {
    this(0);
  }

  public TokenDouble(double x) {
    setDataType(DATA_TYPE_DOUBLE);

    data = x;
  }

  public Object objectValue() { return new Double(data); }
  public String stringValue() { return stringValue(data); }
  public double doubleValue() { return data; }
  /**
   * Casting a double to long or int truncates toward zero and clamps at the type's limits, and NaN
   * gives 0; e.g. 3.9 gives 3 and -3.9 gives -3.
   */
  public long longValue() throws TokenConversionException { return (long) data; }
  public int intValue() throws TokenConversionException { return (int) data; }
  public float floatValue() throws TokenConversionException { return (float) data; }
  /**
   * The cast goes through int first, so out-of-range values wrap: 40000.0 becomes 40000, then
   * -25536.
   */
  public short shortValue() throws TokenConversionException { return (short) data; }
  /**
   * NaN != 0 is true, so NaN reads as true.
   */
  public boolean booleanValue() { return data != 0; }
  /**
   * Treats the value as milliseconds since the epoch, truncated toward zero by longValue.
   */
  public Date dateValue() throws TokenConversionException { return new Date(longValue()); }

  public void setValue(double x) { data = x; }
  public void setValue(float x) { data = x; }
  public void setValue(long x) { data = x; }
  public void setValue(int x) { data = x; }
  public void setValue(short x) { data = x; }
  public void setValue(String x) throws TokenConversionException { data = doubleValue(x); }

  public void setValue(Date x) throws TokenConversionException {
    if (x == null)
      throw new TokenConversionException("Unable to convert a null Date to a " + getDataTypeString());
    data = x.getTime();
  }

  public void setValue(boolean x) throws TokenConversionException { data = (x ? 1 : 0); }

  /**
   * Uses the Double.toString form, e.g. 1.0 gives "1.0" and 1e7 gives "1.0E7".
   */
  public static String stringValue(double x) { return (new Double(x)).toString(); }
  public static double doubleValue(String x) throws TokenConversionException {
    if ((x == null) || (x.length() == 0))
      throw new TokenConversionException("Unable to convert a null or empty string to a Double");

    try {
      // Double's String constructor accepts surrounding whitespace and forms such as "NaN",
      // "Infinity" and "1e3"; the result is unboxed on return.
      return new Double(x);
    }
    catch (NumberFormatException e) {
      throw new TokenConversionException("Unable to convert \"" + x + "\" to a Double");
    }
  }
}

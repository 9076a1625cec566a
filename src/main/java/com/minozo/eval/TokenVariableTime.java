/*
 * Stands for the current time. It stores nothing, and each getter reads the system clock when
 * called, so two calls can return different instants. Numeric conversions give milliseconds since
 * the epoch. The int and short getters throw unless the clock reading fits their range.
 */
package com.minozo.eval;

import java.util.Date;

public class TokenVariableTime extends TokenVariable {
  public TokenVariableTime() {
    // Passing "$time" makes the inherited lookup set DATA_TYPE_DATE.
    super("$time");
  }

  public Object objectValue() { return new Date(); }
  public String stringValue() throws TokenConversionException { return (new Date()).toString(); }
  public double doubleValue() throws TokenConversionException { return System.currentTimeMillis(); }
  public long longValue() throws TokenConversionException { return System.currentTimeMillis(); }
  /**
   * The float conversion rounds the current millisecond count to 24 bits of precision.
   */
  public float floatValue() throws TokenConversionException { return System.currentTimeMillis(); }

  public int intValue() throws TokenConversionException {
    long x = System.currentTimeMillis();
    if ((x < Integer.MIN_VALUE) || (Integer.MAX_VALUE < x))
      throw new TokenConversionException("Unable to convert \"" + stringValue() + "\" (" + longValue() + " milliseconds) to an int because value is out of range");
    return (int) x;
  }

  public short shortValue() throws TokenConversionException {
    long x = System.currentTimeMillis();
    if ((x < Short.MIN_VALUE) || (Short.MAX_VALUE < x))
      throw new TokenConversionException("Unable to convert \"" + stringValue() + "\" (" + longValue() + " milliseconds) to a short because value is out of range");
    return (short) x;
  }

  public Date dateValue() throws TokenConversionException { return new Date(); }
}

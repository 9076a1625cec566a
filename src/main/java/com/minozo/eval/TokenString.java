/*
 * Holds text and converts it by delegating to the static helpers of the other token classes, so
 * each conversion follows that class's parsing rules and exceptions. The numeric getters therefore
 * throw for empty text or for text the target type can't parse. Each setter replaces the text with
 * the other class's string form of the value.
 */
package com.minozo.eval;

import java.util.Date;

public class TokenString extends Token {
  private String data = "";

  public TokenString() {
    this("");
  }

  public TokenString(String x) {
    setDataType(DATA_TYPE_STRING);

    data = x;
  }

  public Object objectValue() { return data; }
  public String stringValue() { return data; }
  public double doubleValue() throws TokenConversionException { return TokenDouble.doubleValue(data); }
  public long longValue() throws TokenConversionException { return TokenLong.longValue(data); }
  /**
   * Integer parsing takes no fraction, so "3.5" works for doubleValue and floatValue but throws
   * here.
   */
  public int intValue() throws TokenConversionException { return TokenInteger.intValue(data); }
  public float floatValue() throws TokenConversionException { return TokenFloat.floatValue(data); }
  public short shortValue() throws TokenConversionException { return TokenShort.shortValue(data); }
  public boolean booleanValue() throws TokenConversionException { return TokenBoolean.booleanValue(data); }
  public Date dateValue() throws TokenConversionException { return TokenDate.dateValue(data); }

  /**
   * Stores the Double.toString form, so 2.0 becomes "2.0", not "2".
   */
  public void setValue(double x) { data = TokenDouble.stringValue(x); }
  public void setValue(float x) { data = TokenFloat.stringValue(x); }
  public void setValue(long x) { data = TokenLong.stringValue(x); }
  public void setValue(int x) { data = TokenInteger.stringValue(x); }
  public void setValue(short x) { data = TokenShort.stringValue(x); }
  public void setValue(String x) { data = x; }
  public void setValue(Date x) throws TokenConversionException { data = TokenDate.stringValue(x); }
  public void setValue(boolean x) { data = TokenBoolean.stringValue(x); }
}

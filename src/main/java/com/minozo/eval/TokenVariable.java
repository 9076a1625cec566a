/*
 * Represents a named $-variable. The same case-insensitive chain of names appears in isConstant,
 * getVariableDataType and convertToToken. These say whether the value is fixed, report its data
 * type, and build a concrete token carrying its value. All three throw TokenException for any
 * other name. $time is the only name that is not constant, and convertToToken turns it into a
 * TokenVariableTime.
 */
package com.minozo.eval;

public class TokenVariable extends Token {
  public TokenVariable() {
    setDataType(DATA_TYPE_INVALID);
  }

  /**
   * An unsupported name does not throw here. It falls back to DATA_TYPE_INVALID, the same as the
   * no-arg constructor.
   */
  public TokenVariable(String a_name) {
    super(a_name);

    try {
      // A name outside the list makes the lookup throw, which the catch below turns into
      // DATA_TYPE_INVALID.
      setDataType(getVariableDataType(a_name));
    }
    catch (TokenException e) {
      setDataType(DATA_TYPE_INVALID);
    }
  }

  /**
   * Uses the name held by this token; a name outside the list throws TokenException.
   */
  public boolean isConstant() throws TokenException {
    return isConstant(getName());
  }

  public static boolean isConstant(String a_name) throws TokenException {
    if (a_name == null)
      throw new TokenException("TokenVariable.isConstant(null) is not a valid call");

    // Matching ignores case, so "$PI" and "$Pi" are accepted. $time alone answers false, because
    // its value is read from the clock on each call.
    if (a_name.equalsIgnoreCase("$true"))
      return true;
    else if (a_name.equalsIgnoreCase("$false"))
      return true;
    else if (a_name.equalsIgnoreCase("$e"))
      return true;
    else if (a_name.equalsIgnoreCase("$pi"))
      return true;
    else if (a_name.equalsIgnoreCase("$second"))
      return true;
    else if (a_name.equalsIgnoreCase("$minute"))
      return true;
    else if (a_name.equalsIgnoreCase("$hour"))
      return true;
    else if (a_name.equalsIgnoreCase("$day"))
      return true;
    else if (a_name.equalsIgnoreCase("$week"))
      return true;
    else if (a_name.equalsIgnoreCase("$time"))
      return false;
    else
      throw new TokenException("Unsupported variable \"" + a_name + "\"");
  }

  /**
   * Delegates to the static lookup using this token's name.
   */
  public int getVariableDataType() throws TokenException {
    return getVariableDataType(getName());
  }

  /**
   * Must stay in step with convertToToken and isConstant. For example, $e and $pi return
   * DATA_TYPE_DOUBLE, the type TokenDouble sets, and the time units return DATA_TYPE_LONG, the type
   * TokenLong sets.
   */
  public static int getVariableDataType(String a_name) throws TokenException {
    if (a_name == null)
      throw new TokenException("TokenVariable.getDataType(null) is not a valid call");

    if (a_name.equalsIgnoreCase("$true"))
      return DATA_TYPE_BOOLEAN;
    else if (a_name.equalsIgnoreCase("$false"))
      return DATA_TYPE_BOOLEAN;
    else if (a_name.equalsIgnoreCase("$e"))
      return DATA_TYPE_DOUBLE;
    else if (a_name.equalsIgnoreCase("$pi"))
      return DATA_TYPE_DOUBLE;
    else if (a_name.equalsIgnoreCase("$second"))
      return DATA_TYPE_LONG;
    else if (a_name.equalsIgnoreCase("$minute"))
      return DATA_TYPE_LONG;
    else if (a_name.equalsIgnoreCase("$hour"))
      return DATA_TYPE_LONG;
    else if (a_name.equalsIgnoreCase("$day"))
      return DATA_TYPE_LONG;
    else if (a_name.equalsIgnoreCase("$week"))
      return DATA_TYPE_LONG;
    else if (a_name.equalsIgnoreCase("$time"))
      return DATA_TYPE_DATE;
    else
      throw new TokenException("Unsupported variable \"" + a_name + "\"");
  }

  /**
   * Builds a new token on every call. The time units are in milliseconds: $hour is 60*60*1000 =
   * 3600000 and $week is 604800000. Both products stay below the int limit of 2147483647 before
   * widening to long.
   */
  public static Token convertToToken(String a_name) throws TokenException {
    if (a_name == null)
      throw new TokenException("TokenVariable.getDataType(null) is not a valid call");

    if (a_name.equalsIgnoreCase("$true"))
      return new TokenBoolean(true);
    else if (a_name.equalsIgnoreCase("$false"))
      return new TokenBoolean(false);
    else if (a_name.equalsIgnoreCase("$e"))
      return new TokenDouble(Math.E);
    else if (a_name.equalsIgnoreCase("$pi"))
      return new TokenDouble(Math.PI);
    else if (a_name.equalsIgnoreCase("$second"))
      return new TokenLong(1000);
    else if (a_name.equalsIgnoreCase("$minute"))
      return new TokenLong(60*1000);
    else if (a_name.equalsIgnoreCase("$hour"))
      return new TokenLong(60*60*1000);
    else if (a_name.equalsIgnoreCase("$day"))
      return new TokenLong(24*60*60*1000);
    else if (a_name.equalsIgnoreCase("$week"))
      return new TokenLong(7*24*60*60*1000);
    else if (a_name.equalsIgnoreCase("$time"))
      return new TokenVariableTime();
    else
      throw new TokenException("Unsupported variable \"" + a_name + "\"");
  }
}

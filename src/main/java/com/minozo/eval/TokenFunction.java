/*
 * Marks a function token, storing a name, an integer specific type and the last parsed state. The
 * String forms translate those integers through the ParsingToken and Tokenizer lookups. Both
 * constructors set DATA_TYPE_FUNCTION; the named one stores the name first.
 */
package com.minozo.eval;

public class TokenFunction extends Token {
  private int specificType = 0;
  private int lastParsedState = 0;

  public TokenFunction() {
    setDataType(DATA_TYPE_FUNCTION);
  }

  public TokenFunction(String a_name) {
    setName(a_name);
    setDataType(DATA_TYPE_FUNCTION);
  }

  public int getSpecificType() { return specificType; }
  public void setSpecificType(int x) { specificType = x; }
  public String getSpecificTypeString() { return ParsingToken.getSpecificTypeString(getSpecificType()); }
  public void setSpecificTypeString(String x) { setSpecificType(ParsingToken.getSpecificType(x)); }
  public int getLastParsedState() { return lastParsedState; }
  public void setLastParsedState(int x) { lastParsedState = x; }
  public String getLastParsedStateString() { return Tokenizer.getStateName(lastParsedState); }
}

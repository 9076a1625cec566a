/*
 * Checked exception with an optional message for token errors.
 */
package com.minozo.eval;

public class TokenException extends Exception {
  public TokenException() {}

  public TokenException(String x) {
    super(x);
  }
}

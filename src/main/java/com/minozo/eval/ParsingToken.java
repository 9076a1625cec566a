/*
 * A token produced during parsing. It carries a syntactic kind (specificType), a rank, input and
 * stack precedences, and the tokenizer state it was read in. getDataToken turns it into the typed
 * Token the evaluator uses. Number, string and boolean literals become value tokens; operators,
 * unary and function names become TokenFunction; variables go through TokenVariable. Punctuation
 * and unknown kinds raise TokenConversionException. tableString renders one fixed-width row of
 * these fields for a dump.
 */
package com.minozo.eval;

import com.minozo.util.StringUtil;

public class ParsingToken extends Token
	{
	/**
	 * Each code is an index into specificTypeNames, so a new code needs a name at the same
	 * position, with MAX kept last.
	 */
	public static final int SPECIFIC_TYPE_INVALID = 0;
	public static final int SPECIFIC_TYPE_OPERATOR = 1;
	public static final int SPECIFIC_TYPE_INT_LITERAL = 2;
	public static final int SPECIFIC_TYPE_FUNCTION = 3;
	public static final int SPECIFIC_TYPE_UNARY = 4;
	public static final int SPECIFIC_TYPE_OPEN_PAREN = 5;
	public static final int SPECIFIC_TYPE_CLOSE_PAREN = 6;
	public static final int SPECIFIC_TYPE_UNKNOWN = 7;
	public static final int SPECIFIC_TYPE_STR_LITERAL = 8;
	public static final int SPECIFIC_TYPE_VARIABLE = 9;
	public static final int SPECIFIC_TYPE_COMMA = 10;
	public static final int SPECIFIC_TYPE_FLT_LITERAL = 11;
	public static final int SPECIFIC_TYPE_BOOL_LITERAL = 12;
	public static final int SPECIFIC_TYPE_MAX = 13;

	/**
	 * Indexed by the SPECIFIC_TYPE codes; name-to-code and code-to-name lookups both go through
	 * StringUtil helpers.
	 */
	static final String specificTypeNames[] = {
		"Invalid",
		"Operator",
		"Integer_Literal",
		"Function",
		"Unary",
		"Open_Paren",
		"Close_Paren",
		"Unknown",
		"String_Literal",
		"Variable",
		"Comma",
		"Float_Literal",
		"Boolean",
		"Last"
		};

	private int rank = 0;
	private int inputPrecedence = 0;
	private int stackPrecedence = 0;
	private int lastState = 0;
	/**
	 * Starts as INVALID, which getDataToken rejects until a real kind is set.
	 */
	private int specificType = SPECIFIC_TYPE_INVALID;

	ParsingToken() {
		}
	ParsingToken(final String a_name) {
		setName(a_name);
		}
	// Getters and setters
	//
	public Token getDataToken()
	throws
		TokenException,
		TokenConversionException
		{
		switch (specificType)
			{
			// If TokenLong.longValue rejects the text, the same text is retried as a double.
			case SPECIFIC_TYPE_INT_LITERAL: {
				try {
					return new TokenLong(TokenLong.longValue(getName()));
					}
				catch (TokenConversionException tce) {
					return new TokenDouble(TokenDouble.doubleValue(getName()));
					}
				}
			case SPECIFIC_TYPE_FLT_LITERAL: {
				return new TokenDouble(TokenDouble.doubleValue(getName()));
				}
			case SPECIFIC_TYPE_STR_LITERAL:
				{
				return new TokenString(getName());
				}
			case SPECIFIC_TYPE_BOOL_LITERAL:
				{
				// True only for text starting with T or t, per TokenBoolean.booleanValue.
				return new TokenBoolean(TokenBoolean.booleanValue(getName()));
				}
			case SPECIFIC_TYPE_FUNCTION:
			case SPECIFIC_TYPE_UNARY:
			case SPECIFIC_TYPE_OPERATOR:
				{
				final TokenFunction t;

				t = new TokenFunction(getName());
				// Copies the kind and parse state onto the function token; value tokens keep
				// neither.
				t.setSpecificType(getSpecificType());
				t.setLastParsedState(getLastState());
				return t;
				}
			case SPECIFIC_TYPE_VARIABLE:
				{
				return TokenVariable.convertToToken(getName());
				}
			case SPECIFIC_TYPE_OPEN_PAREN:
			case SPECIFIC_TYPE_CLOSE_PAREN:
			case SPECIFIC_TYPE_COMMA:
			case SPECIFIC_TYPE_UNKNOWN:
			case SPECIFIC_TYPE_INVALID:
			// Also covers any code outside the defined range.
			default:
				throw new TokenConversionException(
					"Unable to convert type "
					+ getSpecificTypeString()
					+ " to a data token.");
			}
		}
	public int getRank() { return rank; }
	public void setRank(final int x) {
		rank = x; }
	public int getInputPrecedence() { return inputPrecedence; }
	public void setInputPrecedence(final int x) { inputPrecedence = x; }
	public int getStackPrecedence() { return stackPrecedence; }
	public void setStackPrecedence(final int x) { stackPrecedence = x; }
	public int getLastState() { return lastState; }
	public void setLastState(final int x) { lastState = x; }
	public int getSpecificType() { return specificType; }
	public void setSpecificType(final int x) { specificType = x; }
	public String getSpecificTypeString() { return getSpecificTypeString(getSpecificType()); }
	public static String getSpecificTypeString(final int x) {
		return StringUtil.safeGetStringFromArray(x, specificTypeNames, 0); }
	/**
	 * Maps a name to its position in specificTypeNames, e.g. "Variable" sits at position 9.
	 */
	public void setSpecificType(final String x) { setSpecificType(getSpecificType(x)); }
	public static int getSpecificType(final String x) {
		return StringUtil.findStringInArray(x, specificTypeNames, 0); }
	/**
	 * State names and numbers are translated by Tokenizer.
	 */
	public String getLastStateString()													{ return Tokenizer.getStateName(lastState); }
	public void setLastStateString(final String x)								{ setLastState(Tokenizer.getStateInt(x)); }
	//	
	// Derivative methods
	//
	public String tableString(
		final int nameLen,
		final int rankLen,
		final int inPrecLen,
		final int stackPrecLen,
		final int typeLen)
		{
		StringBuffer sb;

		// Each column is padded to its given width. The state column uses mode 2 and the others
		// mode 0, and the kind name is appended unpadded with a trailing space.
		sb = new StringBuffer(StringUtil.justifyString(nameLen, getName(), 0));
		sb.append(StringUtil.justifyString(rankLen, new Integer(getRank()).toString(), 0));
		sb.append(StringUtil.justifyString(inPrecLen, new Integer(getInputPrecedence()).toString(), 0));
		sb.append(StringUtil.justifyString(stackPrecLen, new Integer(getStackPrecedence()).toString(), 0));
		sb.append(" ");
		sb.append(StringUtil.justifyString(typeLen, getLastStateString(), 2));
		sb.append(getSpecificTypeString() + " ");
		return sb.toString();
		}
	}

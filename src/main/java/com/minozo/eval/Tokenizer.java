package com.minozo.eval;

import com.minozo.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class Tokenizer {

    private static int[][] stateArray=null;

    /**
     * State numbers double as rows of stateArray and indexes into stateNames and stateToTypeMap,
     * so they must stay 0..43 in this order.
     */
    public static final int ErrorState = 0;
    public static final int StartState = 1;
    public static final int BarState = 2;
    public static final int BarState2 = 3;
    public static final int AmpState = 4;
    public static final int AmpState2 = 5;
    public static final int CaretState = 6;
    public static final int EqualState = 7;
    public static final int EqualState2 = 8;
    public static final int BangState = 9;
    public static final int BangEqState = 10;
    public static final int LessState = 11;
    public static final int LessEqState = 12;
    public static final int LessState2 = 13;
    public static final int GreatState = 14;
    public static final int GreatEqState = 15;
    public static final int GreatState2 = 16;
    public static final int GreatState3 = 17;
    public static final int PlusState = 18;
    public static final int PlusState2 = 19;
    public static final int MinusState = 20;
    public static final int MinusState2 = 21;
    public static final int MultState = 22;
    public static final int MultState2 = 23;
    public static final int DivState = 24;
    public static final int PercentState = 25;
    public static final int DollarState = 26;
    public static final int TwiddleState = 27;
    public static final int ParenOState = 28;
    public static final int ParenCState = 29;
    public static final int CommaState = 30;
    public static final int QuoteState = 31;
    public static final int QuoteBkState = 32;
    public static final int FuncState = 33;
    public static final int IntNumState = 34;
    public static final int NumExpState = 35;
    public static final int NumExpState2 = 36;
    public static final int FStartState = 37;
    public static final int FltNumState = 38;
    public static final int BrackOState = 39;
    public static final int BrackCState = 40;
    public static final int SQuoteState = 41;
    public static final int SQuoteBkState = 42;

    public static final int DoneState = 43;

    static final int AsciiHighValue = 256;
    static final String [] stateNames = { "Error", "Start", "Bar", "Bar2", "Amp", "Amp2", "Caret",
                "Equal", "Equal2", "Bang", "BangEq", "Less", "LessEq", "Less2", "Great", "GreatEq",
                "Great2", "Great3", "Plus", "Plus2", "Minus", "Minus2", "Mult", "Mult2", "Div",
                "Percent", "Dollar", "Twiddle", "ParenO", "ParenC", "Comma", "Quote", "QuoteBk",
                "Func", "IntNum", "NumExp", "NumExp2", "FuncStart", "FltNum",
                "BracketO", "BracketC", "SingleQuote", "SingleQuoteBk", "Done" };
    // Token type produced by each state, indexed by state. Type codes:
    // 0 error (state can not end a token), 1 binary operator, 2 integer, 3 function call,
    // 4 unary operator, 5 open paren, 6 close paren, 7 '+' or '-' (decided by the previous token),
    // 8 quoted string, 9 '$' name, 10 comma, 11 floating point number.
    static final int []stateToTypeMap = {0, 0, 1, 1, 1, 1, 1, 0, 1, 4,
                                         1, 1, 1, 1, 1, 1, 1, 1, 7, 4,
                                         7, 4, 1, 1, 1, 1, 9, 4, 5, 6,
                                         10, 8, 0, 3, 2, 0, 11, 0, 11, 3,
                                         6, 8, 0, 0};


    static {
        // One row per state except DoneState (43), which is never looked up because scanning stops
        // on it. Columns cover codes 0..255.
        stateArray= new int[DoneState][AsciiHighValue];

        int currentState;

        currentState = ErrorState;
        Arrays.fill(stateArray[currentState], currentState);             // Errors have no remedies.

        // Start state transistions.
        currentState = StartState;
        Arrays.fill(stateArray[currentState], ErrorState);               // Invalid characters can not
                                                                         // begin a token.
        setWhiteSpaceStateChange(stateArray[currentState], currentState);// Whitespace transitions to
                                                                         // StartState, which is a non-error
                                                                         // case, as there simply was no token.
        stateArray[currentState]['|']  = BarState;
        stateArray[currentState]['&']  = AmpState;
        stateArray[currentState]['^']  = CaretState;
        stateArray[currentState]['=']  = EqualState;
        stateArray[currentState]['!']  = BangState;
        stateArray[currentState]['<']  = LessState;
        stateArray[currentState]['>']  = GreatState;
        stateArray[currentState]['+']  = PlusState;
        stateArray[currentState]['-']  = MinusState;
        stateArray[currentState]['*']  = MultState;
        stateArray[currentState]['/']  = DivState;
        stateArray[currentState]['%']  = PercentState;
        stateArray[currentState]['$']  = DollarState;
        stateArray[currentState]['~']  = TwiddleState;
        stateArray[currentState]['(']  = ParenOState;
        stateArray[currentState][')']  = ParenCState;
        stateArray[currentState][',']  = CommaState;
        stateArray[currentState]['\''] = SQuoteState;
        stateArray[currentState]['\"'] = QuoteState;
        stateArray[currentState]['_']  = FStartState;
        stateArray[currentState]['[']  = BrackOState;
        stateArray[currentState][']']  = BrackCState;
        setAlphaStateChange(stateArray[currentState], FStartState);      // Alpha characters transition 
                                                                         // to FStartState.
        setNumericStateChange(stateArray[currentState], IntNumState);    // Numbers start IntNum state.
        // A leading '.' starts a float, so ".5" is a number.
        stateArray[currentState]['.']  = FltNumState;                    // . must begin a floating point number.

        // Bar state transitions.
        currentState = BarState;
        Arrays.fill(stateArray[currentState], DoneState);                // Any non special char
                                                                         // ends the '|' case.
        stateArray[currentState]['|']  = BarState2;
        
        // Bar state 2 transitions.
        currentState = BarState2;
        Arrays.fill(stateArray[currentState], DoneState);

        // Amp state transitions.
        currentState = AmpState;
        Arrays.fill(stateArray[currentState], DoneState);                // Any non special char
                                                                         // ends the '&' case.
        stateArray[currentState]['&']  = AmpState2;

        // Amp state 2 transitions.
        currentState = AmpState2;
        Arrays.fill(stateArray[currentState], DoneState);                // Any non special char
                                                                         // ends the '&&' case.
        stateArray[currentState]['&']  = ErrorState;                     // '&&&' is not valid.

        // Caret state.
        currentState = CaretState;
        Arrays.fill(stateArray[currentState], DoneState);                // Any non special char
                                                                         // ends the '^' case.

        // Equal state.
        currentState = EqualState;
        Arrays.fill(stateArray[currentState], ErrorState);               // '=' by itself
                                                                         // is not valid.
        stateArray[currentState]['=']  = EqualState2;

        // Equal state 2.
        currentState = EqualState2;
        Arrays.fill(stateArray[currentState], DoneState);                // Any non '=' character
                                                                         // ends the '==' case.
        stateArray[currentState]['=']  = ErrorState;                     // '===' is not valid.

        // Bang state.
        currentState = BangState;
        Arrays.fill(stateArray[currentState], DoneState);                // If the Bang is not
                                                                         // followed by '=' then
                                                                         // '!' is the not operator.
        stateArray[currentState]['=']  = BangEqState;

        // Bang Equal state.
        currentState = BangEqState;
        Arrays.fill(stateArray[currentState], DoneState);                // Any character
                                                                         // ends the '!=' case.

        // Less state.
        currentState = LessState;
        Arrays.fill(stateArray[currentState], DoneState);                // Any unspecified character
                                                                         // ends the '<' case.
        stateArray[currentState]['=']  = LessEqState;
        stateArray[currentState]['<']  = LessState2;

        // Less then equal state.
        currentState = LessEqState;
        Arrays.fill(stateArray[currentState], DoneState);                // Any unspecified character
                                                                         // ends the '<=' case.

        // Less state 2.
        currentState = LessState2;
        Arrays.fill(stateArray[currentState], DoneState);                // Any unspecified character
                                                                         // ends the '<<' case.

        // Great state.
        currentState = GreatState;
        Arrays.fill(stateArray[currentState], DoneState);                // Any unspecified character
                                                                         // ends the '>' case.
        stateArray[currentState]['=']  = GreatEqState;
        stateArray[currentState]['>']  = GreatState2;

        // Great equal state.
        currentState = GreatEqState;
        Arrays.fill(stateArray[currentState], DoneState);

        // Great state 2.
        currentState = GreatState2;
        Arrays.fill(stateArray[currentState], DoneState);                // Any unspecified character
                                                                         // ends the '>>' case.
        stateArray[currentState]['>']  = GreatState3;

        // Great state 3.
        currentState = GreatState3;
        Arrays.fill(stateArray[currentState], DoneState);

        // Plus state.
        currentState = PlusState;
        Arrays.fill(stateArray[currentState], DoneState);                // Any unspecified character
                                                                         // ends the '+' case.
        stateArray[currentState]['+']  = PlusState2;

        // Plus state 2.
        currentState = PlusState2;
        Arrays.fill(stateArray[currentState], DoneState);                // Any unspecified character
                                                                         // ends the '++' case.

        // Minus state .
        currentState = MinusState;
        Arrays.fill(stateArray[currentState], DoneState);                // Any unspecified character
                                                                         // ends the '-' case.
        stateArray[currentState]['-']  = MinusState2;

        // Minus state 2.
        currentState = MinusState2;
        Arrays.fill(stateArray[currentState], DoneState);                // Any unspecified character
                                                                         // ends the '--' case.

        // Mult state .
        currentState = MultState;
        Arrays.fill(stateArray[currentState], DoneState);                // Any unspecified character
                                                                         // ends the '*' case.
        stateArray[currentState]['*']  = MultState2;

        // Mult state 2.
        currentState = MultState2;
        Arrays.fill(stateArray[currentState], DoneState);                // Any unspecified character
                                                                         // ends the '**' case.

        // Div state.
        currentState = DivState;
        Arrays.fill(stateArray[currentState], DoneState);

        // Percent state.
        currentState = PercentState;
        Arrays.fill(stateArray[currentState], DoneState);

        // Dollar state.
        currentState = DollarState;
        // A '$' name runs over letters, digits, '_' and '.', and the first other character ends
        // it, so "$a.b+1" yields "$a.b". A bare "$" is also a token.
        Arrays.fill(stateArray[currentState], DoneState);
        stateArray[currentState]['_']  =  DollarState;                   // same state ANY change is final.
        stateArray[currentState]['.']  =  DollarState;                   // same state ANY change is final.
        setAlphaStateChange(stateArray[currentState], DollarState);      // same state ANY change is final.
        setNumericStateChange(stateArray[currentState], DollarState);    // same state ANY change is final.

        // Twiddle state.
        currentState = TwiddleState;
        Arrays.fill(stateArray[currentState], DoneState);

        // ParenO (Opening Parenthesis) state.
        currentState = ParenOState;
        Arrays.fill(stateArray[currentState], DoneState);

        // ParenC (Closing Parenthesis) state.
        currentState = ParenCState;
        Arrays.fill(stateArray[currentState], DoneState);

        // Comma state.
        currentState = CommaState;
        Arrays.fill(stateArray[currentState], DoneState);

        // Single Quote state.
        currentState = SQuoteState;
        // Inside a string every character, whitespace and the other kind of quote included, stays
        // in the string until the matching quote.
        Arrays.fill(stateArray[currentState], currentState); // String constants may contain any character.
        stateArray[currentState]['\''] =  DoneState; // End of String
        // A backslash always pulls the next character into the string, so \' does not end it;
        // escapes are decoded when the token is built.
        stateArray[currentState]['\\'] =  SQuoteBkState; // Escape control character.
        
        // Single Quote Backslashed state.
        currentState = SQuoteBkState;
        Arrays.fill(stateArray[currentState], SQuoteState); // Return to Single Quote state.

        // Quote state.
        currentState = QuoteState;
        Arrays.fill(stateArray[currentState], currentState); // String constants may contain any character.
        stateArray[currentState]['\"'] =  DoneState; // End of String
        stateArray[currentState]['\\'] =  QuoteBkState; // Escape control character.

        // Quote Backslashed state.
        currentState = QuoteBkState;
        Arrays.fill(stateArray[currentState], QuoteState); // Return to Quote state.

        // Function name starting state.
        currentState = FStartState;
        // A name must reach '(' to become a token; any other character, whitespace included, is an
        // error. "a.b(" is one function token.
        Arrays.fill(stateArray[currentState], ErrorState);               // Valid characters are defined
                                                                         // below.
        setNumericStateChange(stateArray[currentState], currentState);   // Numbers allowed.
        setAlphaStateChange(stateArray[currentState], currentState);     // Alpha characters allowed.
        stateArray[currentState]['_']  = FStartState;                    // _ is allowed.
        stateArray[currentState]['.']  = FStartState;                    // . is allowed.
        // The '(' belongs to the function token, whose name ends with it and which also acts as
        // the open paren.
        stateArray[currentState]['(']  = FuncState;                      // ( is allowed

        // Function name ending state.
        currentState = FuncState;
        Arrays.fill(stateArray[currentState], DoneState);

        // Integer number state.
        currentState = IntNumState;
        Arrays.fill(stateArray[currentState], DoneState);
        setNumericStateChange(stateArray[currentState], currentState);   // Digits stay in this state.
        // This row has no '.' and neither has FltNumState, so in "1.2.3" the second '.' ends "1.2"
        // and starts ".3", which then fails the rule against an operand following an operand.
        stateArray[currentState]['.']  = FltNumState;                    // A first decimal point makes it a float.
        stateArray[currentState]['e']  = NumExpState;                    // Start of an exponent.
        stateArray[currentState]['E']  = NumExpState;                    // Start of an exponent.

        // Floating point number state.
        currentState = FltNumState;
        Arrays.fill(stateArray[currentState], DoneState);
        setNumericStateChange(stateArray[currentState], currentState);
        stateArray[currentState]['e']  = NumExpState;                    // Start of an exponent.
        stateArray[currentState]['E']  = NumExpState;                    // Start of an exponent.

        // Numeric exponent state.
        currentState = NumExpState;
        Arrays.fill(stateArray[currentState], ErrorState);               // An exponent must be followed by one of the characters below.
        setNumericStateChange(stateArray[currentState], NumExpState2);
        stateArray[currentState]['.']  = NumExpState2;
        // A sign is accepted only right after 'e'; NumExpState2 has no sign entry, so "1e5-2" ends
        // the number at '-'.
        stateArray[currentState]['-']  = NumExpState2;
        stateArray[currentState]['+']  = NumExpState2;

        // Numeric exponent state 2.
        currentState = NumExpState2;
        Arrays.fill(stateArray[currentState], DoneState);
        setNumericStateChange(stateArray[currentState], currentState);
        stateArray[currentState]['.']  = NumExpState2;

        // Square Bracket Open state.
        currentState = BrackOState;
        Arrays.fill(stateArray[currentState], DoneState);

        // Square Bracket Close state.
        currentState = BrackCState;
        Arrays.fill(stateArray[currentState], DoneState);
    }

    /**
     * This method sets all ASCII white space chars below 0x7F, as reported by Character.isWhitespace, to newState.
     *
     * @param aStateArray
     * @param newState
     */
    private static void setWhiteSpaceStateChange(int[] aStateArray, int newState) {

        char maxChar = 0x7F;

        for (char i = 0; i< maxChar; i++ ) {

            if (Character.isWhitespace(i)) {
                aStateArray[i] = newState;
            }
        }
    }
    /**
     * This method sets all letters from a to z and A to Z to newState.
     *
     * @param aStateArray
     * @param newState
     */
    private static void setAlphaStateChange(int[] aStateArray, int newState) {

        for (int i = (int) 'a'; i <= (int) 'z' ; i++) {
            aStateArray[i] = newState;
        }
        for (int i = (int) 'A'; i <= (int) 'Z' ; i++) {
            aStateArray[i] = newState;
        }
    }

    /**
     * This method sets all digits from 0 to 9 to newState.
     *
     * @param aStateArray
     * @param newState
     */
    private static void setNumericStateChange(int[] aStateArray, int newState) {

        aStateArray[(int) '0']  = newState;
        aStateArray[(int) '1']  = newState;
        aStateArray[(int) '2']  = newState;
        aStateArray[(int) '3']  = newState;
        aStateArray[(int) '4']  = newState;
        aStateArray[(int) '5']  = newState;
        aStateArray[(int) '6']  = newState;
        aStateArray[(int) '7']  = newState;
        aStateArray[(int) '8']  = newState;
        aStateArray[(int) '9']  = newState;
    }

    /**
     * This method sets the keyboard punctuation characters (except '.') to newState.
     *
     * @param aStateArray
     * @param newState
     */
    private static void setPunctuationStateChange(int[] aStateArray, int newState) {

        aStateArray[(int) '`']  = newState;
        aStateArray[(int) '~']  = newState;
        aStateArray[(int) '@']  = newState;
        aStateArray[(int) '#']  = newState;
        aStateArray[(int) '$']  = newState;
        aStateArray[(int) '%']  = newState;
        aStateArray[(int) '^']  = newState;
        aStateArray[(int) '&']  = newState;
        aStateArray[(int) '*']  = newState;
        aStateArray[(int) '(']  = newState;
        aStateArray[(int) ')']  = newState;
        aStateArray[(int) '-']  = newState;
        aStateArray[(int) '+']  = newState;
        aStateArray[(int) '=']  = newState;

        aStateArray[(int) '[']  = newState;
        aStateArray[(int) ']']  = newState;
        aStateArray[(int) '{']  = newState;
        aStateArray[(int) '}']  = newState;

        aStateArray[(int) '|']  = newState;
        aStateArray[(int) '\\'] = newState;

        aStateArray[(int) ';']  = newState;
        aStateArray[(int) ':']  = newState;
        aStateArray[(int) '\''] = newState;
        aStateArray[(int) '\"'] = newState;

        aStateArray[(int) ',']  = newState;
        aStateArray[(int) '<']  = newState;
        aStateArray[(int) '>']  = newState;
        aStateArray[(int) '/']  = newState;
        aStateArray[(int) '?']  = newState;
    }


  /**
   * Returns a list of tokens reorganized using the reverse polish notation system.
   * @param eq the equation to convert
   * @return a list of tokens, empty if eq is null
   */
  public static List rpn(String eq) throws TokenException, TokenConversionException {
    return rpn(eq, false);
  }

  /**
   * Returns a list of tokens reorganized using the reverse polish notation system.
   * @param eq the equation to convert
   * @param verbose is true then debugging output is produced.
   * @return a list of tokens, empty if eq is null
   */
  public static List rpn(String eq, boolean verbose) throws TokenException, TokenConversionException {
    return rpn(tokenize(eq), verbose);
  }

  /**
   * Takes a list of Tokens from the tokenize function and returns a list
   * of tokens in reverse polish notation (RPN)
   * @param list the tokens to convert
   * @param verbose makes this method send verbose debugging info to stdout
   * @return a list of tokens converted to RPN
   */
  public static List rpn(List list, boolean verbose) throws TokenException, TokenConversionException{
    //return value
    List returnList = new ArrayList();
    //Make sure we have a non-empty list to deal with
    if (list == null || list.isEmpty()) //We were passed a null or empty list
      return returnList; //we return an empty list
    //Create stack used for holding precedence and operators
    Stack stack = new Stack();
    //Used to iterate through list
    Iterator i = list.iterator();
    //Initialize iterator stuff with first token
    int token_num = 0;
    // The first token is pushed without adding its rank. With tokenize(String) it is always the
    // outer '(' whose matching ')' is the last token.
    ParsingToken stackTop = (ParsingToken)i.next();
    stack.push(stackTop);
    if(verbose) System.out.println("(0) added to stack = " + stackTop.getName());
    // Keep track of what the 'rank', or stack depth of the rpn would be, should be 1 at end.
    int rank = 0;
    token_num++;
    // Run until there is nothing left to be done with the input
    while (i.hasNext()) {
      // The stack empties only when the bottom paren has been matched, so a token still to come
      // means a ')' closed it too early.
      if (stack.empty()) { // There were not enough open parens or some other error.
        // Report such errors detected at this level.
        throw new TokenException(buildErrText("(1) Stack prematurely empty.", token_num, list));
      }
      //Get the next token out
      ParsingToken token = (ParsingToken)i.next();

      // Manage the rank
      rank = rank + token.getRank();

      if (verbose && rank < 0) {
          System.out.println("Warning, rank is " + rank);
      }

      // Get token at top of stack for comparison.
      stackTop = (ParsingToken) stack.peek();
      // Increment array index.
      token_num++;
      if (verbose) System.out.println("Current token = " + token.getName());
      // Pop from stack while input precedence is less than stack precedence.
      while (token.getInputPrecedence() < stackTop.getStackPrecedence() ) {
        returnList.add(((ParsingToken) stack.pop()).getDataToken());
        if (verbose) System.out.println("(1) added to return list = " + stackTop.getName());
        // Get the new top token and check it again.
        stackTop = (ParsingToken) stack.peek();
      }
      // Commas are only used to pop the stack.
      if (token.getSpecificType() != ParsingToken.SPECIFIC_TYPE_COMMA) {
        if (token.getInputPrecedence() != stackTop.getStackPrecedence()) {
          stack.push(token);
          if (verbose)  System.out.println("(2) added to stack = " + token.getName());
        } else {
          if (stackTop.getSpecificType() == ParsingToken.SPECIFIC_TYPE_OPEN_PAREN) {
            // A matching open paren: append nothing to the return list and remove the paren.
            if (verbose)  System.out.println("(0) Discarded from stack = " + stackTop.getName());
            stack.pop();
          } else {
            // Any other matching token (e.g. a function call) goes to the return list.
            if (verbose)  System.out.println("(2) added to return list = " + stackTop.getName());
            // The function token follows its arguments, e.g. (f($a)) gives $a f(.
            returnList.add(((ParsingToken) stack.pop()).getDataToken());
          }
        }
      }
    }
    if (verbose && rank != 1)  System.out.println("Warning, on finish, rank is not 1, it is " + rank);
    return returnList;
  }

  /**
   * Builds an error message for dealing with parsing errors
   * @param errMsg the error message being associated with this text
   * @param tokenNum the position of the error in the parsing
   * @param list the list of tokens the tokenizer was working on
   * @return the error message
   */
  protected static String buildErrText(String errMsg, int tokenNum, List list) {
    //Define what the error was
    if (errMsg == null) errMsg = "";
    StringBuffer sb = new StringBuffer(errMsg);
    //Show the error message
    sb.append(new StringBuffer(" Error at token ").append(tokenNum).append("."));
    //Show the token list
    int index = 0;
    // Every element is cast to Token.
    Iterator i = list.iterator();
    Token token;
    while (i.hasNext()) {
      token = (Token)i.next();
      // tokenNum is a zero-based list index. rpn passes the index of the token it was about to
      // read, so that is the token marked.
      if (index++ == tokenNum) { //This is the error
        sb.append(new StringBuffer("(**(").append(token.getName()).append(")**)"));
        continue;
      }
      sb.append(new StringBuffer("(").append(token.getName()).append(")"));
    }
    return sb.toString();
  }

    /**
     * This method is based on stateArray. It wraps the input string in parens and returns a list of parsing tokens.
     *
     * @param eq
     * @return List of tokens from tokenized String
     */
    public static List tokenize(String eq) throws TokenException {
        
        if (eq == null) return new ArrayList();
        // The wrap gives rpn one outer paren pair whose '(' sits at the stack bottom until the
        // final ')'. An empty string becomes "()", which yields an empty RPN list.
        return tokenize("(" + eq + ")", 0);
    }

    // Always parses the whole string.
    public static List tokenize(String eq, int first_mark) throws TokenException {
        return (eq != null ? tokenize(eq, 0, eq.length()) : new ArrayList());
    }

    /**
     * This method is based on stateArray. It processes input strings and returns a list of parsing tokens.
     *
     * @param eq
     * @param first_mark
     * @param len_to_parse
     * @return List of tokens from tokenized String
     */
    public static List tokenize(String eq, int first_mark, int len_to_parse) throws TokenException {

        ArrayList tokenList = new ArrayList();

        // Empty, negative or out-of-range spans return an empty list rather than throwing.
        if (eq == null || first_mark < 0 || len_to_parse < 1 || (first_mark + len_to_parse) > eq.length())
            return tokenList;

        char [] buffer = eq.toCharArray();
        boolean error_found =  false;
        int cursor = first_mark;
        int end_mark = first_mark + len_to_parse;
        // Index of the final character; reaching it forces the current token out even without
        // DoneState.
        int last_mark = end_mark - 1;
        int token_start = first_mark;
        int token_end = first_mark;
        int num_open_parens = 0;
        int num_close_parens = 0;

        int lastState = StartState;
        int currentState = StartState;

        while (cursor < end_mark && currentState != ErrorState) {
            // The character that moves the machine to DoneState belongs to the next token. It is
            // not counted in token_len, and cursor is left on it so that the next pass of the
            // outer loop rereads it from StartState. StartState never leads straight to DoneState,
            // so every pass consumes at least one character and the outer loop always advances.
            for (int i = cursor; i < end_mark && currentState != ErrorState && currentState != DoneState; i++) {
                char charCode = buffer[i];
                lastState = currentState;
                // Characters outside the table are treated like a letter.
                currentState = (charCode < AsciiHighValue? stateArray[currentState][charCode] : stateArray[currentState]['a']);

                if (currentState == ErrorState) {
                    String  err = new String("Error at position "+i+" moving from state "+
                                    stateNames[lastState]+" to state "+stateNames[currentState]);
                    throw new TokenException(err);
                }

                // This is set on every character read from StartState, so leading whitespace never
                // becomes part of the token text.
                if (lastState == StartState) {
                  // New token found...
                  token_start = i;
                }
                
                if (currentState == DoneState || i == last_mark) {
                  // Last token found.
                  if (currentState == StartState) {
                    // Only whitespace remains. Flush cursor ahead.
                    i = end_mark;
                  } else {
                    // The token's type comes from the state before the ending character, since
                    // DoneState itself maps to type 0.
                    int token_state = lastState;
                    // Here the last character of the range did not end the token, so it belongs to
                    // it: i is bumped to include it and the token takes the newer state. For
                    // example, "12" parsed alone ends with lastState IntNum at '2', i becomes 2
                    // and token_len 2. Input that ends inside a quoted string, a function name or
                    // a two-character operator such as "++" throws here.
                    if (currentState != DoneState) {
                      // The input ended inside a token; only some states may end it.
                      switch (lastState) {
                        // A single character read from StartState may close the input. Its state
                        // is then judged by the type checks below; a lone letter, for instance,
                        // gives FStartState, type 0, and is rejected.
                        case StartState             : 
                        case ParenCState            : 
                        case IntNumState            : 
                        case NumExpState2           : 
                        case FltNumState            : 
                        case BrackCState            : 
                          i++;                // Increase i because the token length is i - token_start
                          token_state = currentState;
                          break;
                        default                     :  
                          throw new TokenException("Invalid end state " + getStateName(lastState)); 
                      }
                    }
                    
                    int token_len = i - token_start;
                    ParsingToken token = new ParsingToken();
                    token.setSpecificType(stateToTypeMap[token_state]);
                    token.setLastState(token_state);
                    
                    if (token.getSpecificType() == ParsingToken.SPECIFIC_TYPE_STR_LITERAL) { // Quoted string.
                      // Escape sequences are decoded; a backslash before any other character is dropped.
                      String str_literal = new String(buffer, token_start + 1, token_len - 1);
                      int back_loc = str_literal.indexOf('\\');
                      if (back_loc >= 0) {
                        StringBuffer sb = new StringBuffer();
                        int last_loc = 0;
                        while (back_loc >= 0) {
                          // Copies the plain text between the previous escape and this backslash.
                          if (last_loc != back_loc) {
                            sb.append(str_literal.substring(last_loc, back_loc));
                          }
                          last_loc = back_loc + 1;
                          if (last_loc < str_literal.length()) {
                            char c = str_literal.charAt(last_loc);
                            switch (c) {
                              case '0' :
                              case '1' :
                              case '2' :
                              case '3' :
                              case '4' :
                              case '5' :
                              case '6' :
                              case '7' :
                                int first_octal = Character.digit(c, 10);
                                int octal = first_octal;
                                last_loc++;
                                if (last_loc < str_literal.length()) {
                                  c = str_literal.charAt(last_loc);
                                  if ('0' <= c && c <= '7') {
                                    last_loc++;
                                    octal = octal * 8 + Character.digit(c, 10);
                                    // A third digit is taken only when the value stays within
                                    // octal 377 (255). For example, \101 gives 1*64 + 0*8 + 1 =
                                    // 65, while \477 takes only "47" (39) and leaves the '7' as a
                                    // plain character.
                                    if (first_octal < 4 && last_loc < str_literal.length()) {
                                      // A third octal digit is only taken if the first digit is below 4.
                                      c = str_literal.charAt(last_loc);
                                      if ('0' <= c && c <= '7') {
                                        last_loc++;
                                        octal = octal * 8 + Character.digit(c, 10);
                                      }
                                    }
                                  }
                                }
                                sb.append((char) octal);
                                // Steps back onto the last digit used, because the shared
                                // last_loc++ after the switch moves past the whole escape.
                                last_loc--;
                                break;

                              case 'b' : sb.append("\b"); break;
                              case 'f' : sb.append("\f"); break;
                              case 'n' : sb.append("\n"); break;
                              case 'r' : sb.append("\r"); break;
                              case 't' : sb.append("\t"); break;

                              case'u' :
                                int hex = 0;
                                last_loc++;
                                for (int idx = 0; idx < 4; idx++) {
                                  if (last_loc >= str_literal.length())
                                    throw new TokenConversionException("Unable to convert unicode value at location " + last_loc);
                                  c = Character.toUpperCase(str_literal.charAt(last_loc));
                                  if (('0' <= c && c <= '9') ||
                                      ('A' <= c && c <= 'F')) {
                                    last_loc++;
                                    hex = hex * 16 + Character.digit(c, 16);
                                  } else {
                                    throw new TokenConversionException("Unable to convert unicode value at location " +
                                                                       last_loc);
                                  }
                                }
                                c = (char) hex;
                                sb.append((char) hex);
                                // Same step back as for octal escapes, undone by the last_loc++
                                // after the switch.
                                last_loc--;
                                break;

                              // Any other escaped character, a quote or backslash included, is
                              // kept without its backslash.
                              default: sb.append(str_literal.charAt(last_loc)); 
                            }
                          }
                          last_loc++;
                          back_loc = str_literal.indexOf('\\', last_loc);
                        }
                        // Appends the plain text after the last escape.
                        if (last_loc != str_literal.length()) {
                          sb.append(str_literal.substring(last_loc));
                        }
                        str_literal = sb.toString();
                      }
                      token.setName(str_literal);
                      // Consumes the closing quote so the next pass does not read it as the start
                      // of a new string.
                      i++;
                    } else if (token_state == BrackOState)  {
                      // An opening bracket is treated as a call to the read function.
                      token.setName("read(");
                      token_state = FuncState;
                      token.setLastState(token_state);
                    } else {
                      token.setName(new String(buffer,token_start,token_len));
                    }

                    // States that can not finish a token have type 0. For example, "1e" at the end
                    // of the range stops in NumExpState and is rejected here.
                    if (token.getSpecificType() == ParsingToken.SPECIFIC_TYPE_INVALID) {
                      String  err = new String("Invalid token found at position "+i+" moving from state "+
                              stateNames[lastState]+" to state "+stateNames[currentState]);
                      System.err.println(err);
                      throw new TokenException(err);
                    }
                    
                    ParsingToken prev_token = null;
                    
                    if (token.getSpecificType() == ParsingToken.SPECIFIC_TYPE_UNKNOWN) { // '+' or '-': unary or binary depending on the previous token.
                      if (token_state != PlusState && token_state != MinusState) {
                        String err = new String("Unable to determine token type at position " + i
                                + " moving from state " + stateNames[lastState] + " to state " + stateNames[currentState]);
                        System.err.println(err);
                        throw new TokenException(err);
                      }
                      // The list is empty only in the three-argument form, since tokenize(String)
                      // always emits '(' first and so makes a leading sign unary.
                      if (tokenList.isEmpty()) {
                        token.setSpecificType(ParsingToken.SPECIFIC_TYPE_UNARY);   // Initially it can not be a binary operator.
                      } else {
                        String err = null;
                        prev_token = (ParsingToken)tokenList.get(tokenList.size() - 1);
                        switch (prev_token.getSpecificType()) {
                          case ParsingToken.SPECIFIC_TYPE_INVALID :
                          case ParsingToken.SPECIFIC_TYPE_UNKNOWN :
                            token.setSpecificType(ParsingToken.SPECIFIC_TYPE_INVALID);
                            err = new String("Unexpected previous token type: " 
                                    + prev_token.getSpecificTypeString() + "(" + prev_token.getSpecificType() 
                                    + ") while trying to tokenize \"" + prev_token.getName() + "\".");
                            System.err.println(err);
                            throw new TokenException(err);

                          case ParsingToken.SPECIFIC_TYPE_OPERATOR :
                          case ParsingToken.SPECIFIC_TYPE_FUNCTION :
                          case ParsingToken.SPECIFIC_TYPE_UNARY :
                          case ParsingToken.SPECIFIC_TYPE_OPEN_PAREN :
                          case ParsingToken.SPECIFIC_TYPE_COMMA :
                            token.setSpecificType(ParsingToken.SPECIFIC_TYPE_UNARY);  // After an operator, function, open paren or comma: unary.
                            break;

                          case ParsingToken.SPECIFIC_TYPE_INT_LITERAL :
                          case ParsingToken.SPECIFIC_TYPE_CLOSE_PAREN :
                          case ParsingToken.SPECIFIC_TYPE_STR_LITERAL :
                          case ParsingToken.SPECIFIC_TYPE_VARIABLE :
                          case ParsingToken.SPECIFIC_TYPE_FLT_LITERAL :
                          case ParsingToken.SPECIFIC_TYPE_BOOL_LITERAL :
                            token.setSpecificType(ParsingToken.SPECIFIC_TYPE_OPERATOR);  // After an operand or close paren: binary.
                            break;

                          default :
                            token.setSpecificType(ParsingToken.SPECIFIC_TYPE_INVALID);
                            err = new String("Unexpected previous token type: " 
                                    + prev_token.getSpecificTypeString() + "(" + prev_token.getSpecificType() 
                                    + ") while trying to tokenize \"" + prev_token.getName() 
                                    + "\". This is an error in the Tokenizer");
                            System.err.println(err);
                            throw new TokenException(err);
                        }
                      }
                    }                   
                    
                    // Adjacency rules between the previous and the new token. After an operand or
                    // ')' only a binary operator, ')' or ',' may follow, so "$a $b" or "$a ("
                    // fails; '+' and '-' were already made binary there. After '(' or a function,
                    // ')' is allowed, so "f()" passes; after a comma or a unary operator it is
                    // not.
                    if (tokenList.isEmpty()) {
                      switch (token.getSpecificType()) { // Handle the first token as a special case.               
                        case ParsingToken.SPECIFIC_TYPE_OPERATOR :
                        case ParsingToken.SPECIFIC_TYPE_CLOSE_PAREN :
                        case ParsingToken.SPECIFIC_TYPE_COMMA : {
                          String err = new String("The first token can not be a " + token.getSpecificTypeString());
                          System.err.println(err);
                          throw new TokenException(err);
                        }
                        default :
                          break;
                      }
                    } else { 
                      prev_token = (ParsingToken)tokenList.get(tokenList.size() - 1);                
                      String err = null;
                      switch (prev_token.getSpecificType()) {

                        case ParsingToken.SPECIFIC_TYPE_OPERATOR :
                          switch (token.getSpecificType()) {
                            case ParsingToken.SPECIFIC_TYPE_INVALID :
                            case ParsingToken.SPECIFIC_TYPE_OPERATOR :
                            case ParsingToken.SPECIFIC_TYPE_CLOSE_PAREN :
                            case ParsingToken.SPECIFIC_TYPE_UNKNOWN :
                            case ParsingToken.SPECIFIC_TYPE_COMMA :
                              err = "a " + token.getSpecificTypeString() + " may not follow a " + prev_token.getSpecificTypeString();
                              break;
                            default :
                              break;
                          }
                          break;

                        case ParsingToken.SPECIFIC_TYPE_INT_LITERAL :
                        case ParsingToken.SPECIFIC_TYPE_CLOSE_PAREN :
                        case ParsingToken.SPECIFIC_TYPE_STR_LITERAL :
                        case ParsingToken.SPECIFIC_TYPE_VARIABLE :
                        case ParsingToken.SPECIFIC_TYPE_FLT_LITERAL :
                        case ParsingToken.SPECIFIC_TYPE_BOOL_LITERAL :
                          switch (token.getSpecificType()) {
                            case ParsingToken.SPECIFIC_TYPE_INVALID :
                            case ParsingToken.SPECIFIC_TYPE_INT_LITERAL :
                            case ParsingToken.SPECIFIC_TYPE_FUNCTION :
                            case ParsingToken.SPECIFIC_TYPE_UNARY :
                            case ParsingToken.SPECIFIC_TYPE_OPEN_PAREN :
                            case ParsingToken.SPECIFIC_TYPE_UNKNOWN :
                            case ParsingToken.SPECIFIC_TYPE_STR_LITERAL :
                            case ParsingToken.SPECIFIC_TYPE_VARIABLE :
                            case ParsingToken.SPECIFIC_TYPE_FLT_LITERAL :
                            case ParsingToken.SPECIFIC_TYPE_BOOL_LITERAL :
                              err = "a " + token.getSpecificTypeString() + " may not follow a " + prev_token.getSpecificTypeString();
                              break;
                            default :
                              break;
                          }
                          break;

                        case ParsingToken.SPECIFIC_TYPE_FUNCTION :
                          switch (token.getSpecificType()) {
                            case ParsingToken.SPECIFIC_TYPE_INVALID :
                            case ParsingToken.SPECIFIC_TYPE_OPERATOR :
                            case ParsingToken.SPECIFIC_TYPE_UNKNOWN :
                            case ParsingToken.SPECIFIC_TYPE_COMMA :
                              err = "a " + token.getSpecificTypeString() + " may not follow a " + prev_token.getSpecificTypeString();
                              break;
                            default :
                              break;
                          }
                          break;

                        case ParsingToken.SPECIFIC_TYPE_UNARY :
                          switch (token.getSpecificType()) {
                            case ParsingToken.SPECIFIC_TYPE_INVALID :
                            case ParsingToken.SPECIFIC_TYPE_OPERATOR :
                            case ParsingToken.SPECIFIC_TYPE_CLOSE_PAREN :
                            case ParsingToken.SPECIFIC_TYPE_UNKNOWN :
                            case ParsingToken.SPECIFIC_TYPE_COMMA :
                              err = "a " + token.getSpecificTypeString() + " may not follow a " + prev_token.getSpecificTypeString();
                              break;
                            default :
                              break;
                          }
                          break;

                        case ParsingToken.SPECIFIC_TYPE_OPEN_PAREN :
                          switch (token.getSpecificType()) {
                            case ParsingToken.SPECIFIC_TYPE_INVALID :
                            case ParsingToken.SPECIFIC_TYPE_OPERATOR :
                            case ParsingToken.SPECIFIC_TYPE_UNKNOWN :
                            case ParsingToken.SPECIFIC_TYPE_COMMA :
                              err = "a " + token.getSpecificTypeString() + " may not follow a " + prev_token.getSpecificTypeString();
                              break;
                            default :
                              break;
                          }
                          break;

                        case ParsingToken.SPECIFIC_TYPE_COMMA :
                          switch (token.getSpecificType()) {
                            case ParsingToken.SPECIFIC_TYPE_INVALID :
                            case ParsingToken.SPECIFIC_TYPE_OPERATOR :
                            case ParsingToken.SPECIFIC_TYPE_CLOSE_PAREN :
                            case ParsingToken.SPECIFIC_TYPE_UNKNOWN :
                            case ParsingToken.SPECIFIC_TYPE_COMMA :
                              err = "a " + token.getSpecificTypeString() + " may not follow a " + prev_token.getSpecificTypeString();
                              break;
                            default :
                              break;
                          }
                          break;

                         default                   : 
                           err = "default: a " + token.getSpecificTypeString() + " may not follow a " + prev_token.getSpecificTypeString();
                           break;
                       }
                       if (err != null) {
                         throw new TokenException(err);
                       }
                    }

                    // Rank and precedence levels for the token.
                    int inp_prec = 0;  
                    int stk_prec = 0;
                    String err = null;
                    switch (token.getSpecificType()) {
                      case ParsingToken.SPECIFIC_TYPE_INVALID :
                      case ParsingToken.SPECIFIC_TYPE_UNKNOWN :
                        token.setSpecificType(ParsingToken.SPECIFIC_TYPE_INVALID);
                        err = new String("Unexpected token type: " 
                                + token.getSpecificTypeString() + "(" + token.getSpecificType() 
                                + ") while trying to tokenize \"" + token.getName() + "\".");
                        System.err.println(err);
                        throw new TokenException(err);

                      case ParsingToken.SPECIFIC_TYPE_OPERATOR :  // Binary operator.
                        // Rank -1: a binary operator turns two values into one.
                        token.setRank(-1);
                        switch (token_state) {
                          case BarState      :  // |
                            inp_prec = 160;
                            stk_prec = 161;
                            break;

                          case BarState2     :  // ||
                            inp_prec = 100;
                            stk_prec = 101;
                            break;

                          case AmpState      :  // &
                            inp_prec = 200;
                            stk_prec = 201;
                            break;

                          case AmpState2     :  // &&
                            inp_prec = 140;
                            stk_prec = 141;
                            break;

                          case CaretState    :  // ^
                            inp_prec = 180;
                            stk_prec = 181;
                            break;

                          case EqualState2   :  // ==
                          case BangEqState   :  // !=
                            inp_prec = 220;
                            stk_prec = 221;
                            break;

                          case LessState     :  // <
                          case LessEqState   :  // <=
                          case GreatState    :  // >
                          case GreatEqState  :  // >=
                            inp_prec = 240;
                            stk_prec = 241;
                            break;

                          case LessState2    :  // <<
                          case GreatState2   :  // >>
                          case GreatState3   :  // >>>
                            inp_prec = 260;
                            stk_prec = 261;
                            break;

                          case PlusState     :  // +
                          case MinusState    :  // -
                            inp_prec = 280;
                            stk_prec = 281;
                            break;

                          case MultState     :  // *
                          case DivState      :  // /
                          case PercentState  :  // %
                            inp_prec = 300;
                            stk_prec = 301;
                            break;

                          // Input above stack precedence, so a second '**' does not pop the first:
                          // (a**b**c) gives a b c ** **.
                          case MultState2    :  // ** is right associative
                            inp_prec = 321;
                            stk_prec = 320;
                            break;

                          default :
                            throw new TokenException("Unsupported operator " + getStateName(token_state));
                        }
                        break;

                      case ParsingToken.SPECIFIC_TYPE_INT_LITERAL :
                      case ParsingToken.SPECIFIC_TYPE_STR_LITERAL :
                      case ParsingToken.SPECIFIC_TYPE_VARIABLE :
                      case ParsingToken.SPECIFIC_TYPE_FLT_LITERAL :
                      case ParsingToken.SPECIFIC_TYPE_BOOL_LITERAL : // Operands.
                        // Stack precedence 501 is above the input precedence of every operator and
                        // of ')', so the next one moves the operand to the output.
                        token.setRank(1);
                        inp_prec = 500;
                        stk_prec = 501;
                        break;

                      case ParsingToken.SPECIFIC_TYPE_FUNCTION : // Function call.
                        // Input 600 means nothing is popped when a call arrives. Stack 0 means
                        // only a ')' (input 0) reaches it, and the call is emitted after its
                        // arguments.
                        token.setRank(0);
                        inp_prec = 600;
                        stk_prec = 0;
                        break;

                      case ParsingToken.SPECIFIC_TYPE_UNARY : // Unary operator.
                        token.setRank(0);
                        switch (token_state) {
                          case BangState     :  // !
                          case PlusState     :  // +
                          case PlusState2    :  // ++
                          case MinusState    :  // -
                          case MinusState2   :  // --
                          case TwiddleState  :  // ~
                            // The same inversion lets prefix operators stack. Every binary
                            // operator, '**' included, has a lower input precedence than 400 and
                            // pops a pending unary: (-a**b) gives a - b **.
                            inp_prec = 401;
                            stk_prec = 400;
                            break;
                          default :
                            throw new TokenException("Unsupported unary operator " + getStateName(token_state));
                        }
                        break;

                      case ParsingToken.SPECIFIC_TYPE_OPEN_PAREN : // Open paren.
                        token.setRank(0);
                        inp_prec = 600;
                        stk_prec = 0;
                        break;

                      case ParsingToken.SPECIFIC_TYPE_CLOSE_PAREN : // Close paren.
                        token.setRank(0);
                        // Input 0 pops every entry down to the nearest open paren or function.
                        inp_prec = 0;
                        stk_prec = 0;
                        break;

                      case ParsingToken.SPECIFIC_TYPE_COMMA : // Comma.
                        // Rank -1 because each comma joins one more argument, so f($a,$b) still
                        // nets 1: 0 + 1 - 1 + 1 + 0.
                        token.setRank(-1);
                        inp_prec = 0;
                        stk_prec = 0;
                        break;

                      default : { 
                        err = new String("Unexpected previous token type: " 
                                + token.getSpecificTypeString() + "(" + token.getSpecificType() 
                                + ") while trying to tokenize \"" + token.getName() 
                                + "\". This is an error in the Tokenizer");
                        System.err.println(err);
                        throw new TokenException(err);
                      }                    
                    }

                    // Function calls, '[' included, count as open parens since their closing token
                    // is a close paren.
                    if (token.getSpecificType() == ParsingToken.SPECIFIC_TYPE_FUNCTION || token.getSpecificType() == ParsingToken.SPECIFIC_TYPE_OPEN_PAREN) {
                      num_open_parens++;
                    } else if (token.getSpecificType() == ParsingToken.SPECIFIC_TYPE_CLOSE_PAREN) {
                      num_close_parens++;
                    }
                    
                    token.setInputPrecedence(inp_prec);
                    token.setStackPrecedence(stk_prec);
                    tokenList.add(token);                  

                  }
                }

                cursor = i;
                
            }

            if (currentState != ErrorState) {
              currentState = StartState;
              lastState = StartState;                
            }
        }

        if (num_open_parens != num_close_parens) {
          throw new TokenException("number of open parens = " + num_open_parens
                                   + " differs from the number of close parens = " + num_close_parens);
        }
                
        return tokenList;
    }

    public static String getStateName(int x) {
      return StringUtil.safeGetStringFromArray(x, stateNames, 0);
    }

    public static int getStateInt(String x) {
      return StringUtil.findStringInArray(x, stateNames, 0);
    }
}

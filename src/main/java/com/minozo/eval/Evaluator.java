package com.minozo.eval;

import com.minozo.capsule.Attribute;
import com.minozo.capsule.AttributeException;
import com.minozo.capsule.ICapsulated;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The Evaluator class converts the passed in string to a Reverse Polish Notation 
 * stack for easy evaluation.  This is a public static class so it may be used as a library.
 */
public class Evaluator
{

	// *************************************************************************
	// * String Functions
	// *************************************************************************


	// *************************************************************************
	/**
	 * Converts the top element on the stack to a String and pushes it on the stack.
	 * @param stack Where to look for the token
	 */
	public static void functionString(Stack stack, ICapsulated packet)
	{
		// An error token that fails to convert is pushed back as it is, so the first failure's
		// message reaches the result. Any other failure becomes a new error token.
		Token ta = (Token)stack.pop();
		try
		{
			stack.push( new TokenString(ta.stringValue() ) );
		}
		catch (TokenConversionException tce)
		{
			if (ta.getDataType() != Token.TOKEN_ERROR)
			{	
				String err = "Evaluator: Unable to convert token " + ta.getDataTypeString() +
				" to a string because " + tce.getMessage();
				System.err.println( err );
				ta = new Token( err );
				ta.setDataType( Token.TOKEN_ERROR );
			}
			stack.push(ta);
		}
	}





	// *************************************************************************
	/**
	 * Looks at the stack and determines the true/false value of the top element.  If
	 * there are any problems converting the value to a boolean an error token is pushed.
	 * @param stack Where to look for the token
	 */
	public final static void functionBoolean(Stack stack, ICapsulated packet)
	{
		// Same pass-through rule as string(): an existing error token is kept, and any other
		// failure becomes a new error token.
		Token ta = (Token)stack.pop();

		try
		{
			stack.push( new TokenBoolean(ta.booleanValue() ) );
		}
		catch (TokenConversionException tce)
		{
			if (ta.getDataType() != Token.TOKEN_ERROR)
			{	
				String err = "Evaluator: Unable to convert token " + ta.getDataTypeString() + 
				" to a boolean because " + tce.getMessage();
				System.err.println( err );
				ta = new Token( err );
				ta.setDataType( Token.TOKEN_ERROR );
			}

			stack.push(ta);
		}
	}



	// *************************************************************************
	/**
	 * Pops the top value from the stack and attempts to convert it to a double.  If it
	 * is possible to convert it then the value is pushed on the stack.  If there are any
	 * problems an error token is pushed.
	 * @param stack Where to look for the token
	 */
	public final static void functionDouble(Stack stack, ICapsulated packet)
	{
		// Same pass-through rule as string(): an existing error token is kept, and any other
		// failure becomes a new error token.
		Token ta = (Token)stack.pop();
		try
		{
			stack.push( new TokenDouble(ta.doubleValue() ) );
		}
		catch (TokenConversionException tce)
		{
			if (ta.getDataType() != Token.TOKEN_ERROR)
			{	
				String err = "Evaluator: Unable to convert token " + ta.getDataTypeString() + 
				" to a double because " + tce.getMessage();
				System.err.println( err );
				ta = new Token( err );
				ta.setDataType( Token.TOKEN_ERROR );
			}

			stack.push(ta);
		}
	}




	// *************************************************************************
	/**
	 * Pops the top value from the stack and attempts to convert it to float.  If it
	 * is possible to convert it then the value is pushed onto the stack.  If there are any
	 * problems, an error token is pushed.
	 * @param stack Where to look for the token
	 */
	public final static void functionFloat(Stack stack, ICapsulated packet)
	{
		// Same pass-through rule as string(); the result is narrowed to float precision.
		Token ta = (Token)stack.pop();
		try
		{
			stack.push( new TokenFloat(ta.floatValue() ) );
		}
		catch (TokenConversionException tce)
		{
			if (ta.getDataType() != Token.TOKEN_ERROR)
			{	
				String err = "Evaluator: Unable to convert token " + ta.getDataTypeString() + 
				" to a float because " + tce.getMessage();
				System.err.println( err );
				ta = new Token( err );
				ta.setDataType( Token.TOKEN_ERROR );
			}
			stack.push(ta);
		}
	}




	// *************************************************************************
	/**
	 * Pops the top value from the stack and attempts to convert that value to a long.  If 
	 * it is possible to convert it then the value is pushed on the stack.  If there are any
	 * problems an error token is pushed.
	 * @param stack Where to look for the token
	 */
	public final static void functionLong(Stack stack, ICapsulated packet)
	{
		// Same pass-through rule as string(): an existing error token is kept, and any other
		// failure becomes a new error token.
		Token ta = (Token)stack.pop();
		try
		{
			stack.push( new TokenLong(ta.longValue() ) );
		}
		catch (TokenConversionException tce)
		{
			if (ta.getDataType() != Token.TOKEN_ERROR)
			{	
				String err = "Evaluator: Unable to convert token " + ta.getDataTypeString() + 
				" to a long because " + tce.getMessage();
				System.err.println( err );
				ta = new Token( err );
				ta.setDataType( Token.TOKEN_ERROR );
			}
			stack.push(ta);
		}
	}




	// *************************************************************************
	/**
	 * Pops the top value from the stack and attempts to convert it to an int.  If it
	 * is possible to convert it then the value is pushed on the stack.  If there are any
	 * problems, an error token is pushed.
	 * @param stack Where to look for the token
	 */
	public final static void functionInteger(Stack stack, ICapsulated packet)
	{
		// Same pass-through rule as string(): an existing error token is kept, and any other
		// failure becomes a new error token.
		Token ta = (Token)stack.pop();
		try
		{
			stack.push( new TokenInteger(ta.intValue() ) );
		}
		catch (TokenConversionException tce)
		{
			if (ta.getDataType() != Token.TOKEN_ERROR)
			{
				String err = "Evaluator: Unable to convert token " + ta.getDataTypeString() + 
				" to an integer because " + tce.getMessage();		
				System.err.println( err );
				ta = new Token( err );
				ta.setDataType( Token.TOKEN_ERROR );
			}
			stack.push(ta);
		}
	}


	// *************************************************************************
	/**
	 * Pops the top value from the stack and attempts to convert it to a short.  If it
	 * is possible to convert it then the value is pushed on the stack.  If there are any
	 * problems then an error token is pushed.
	 * @param stack Where to look for the token
	 */
	public final static void functionShort(Stack stack, ICapsulated packet)
	{
		// Same pass-through rule as string(): an existing error token is kept, and any other
		// failure becomes a new error token.
		Token ta = (Token)stack.pop();
		try
		{
			stack.push( new TokenShort(ta.shortValue() ) );
		}
		catch (TokenConversionException tce)
		{
			if (ta.getDataType() != Token.TOKEN_ERROR)
			{
				String err = "Evaluator: Unable to convert token " + ta.getDataTypeString() + 
				" to a short because " + tce.getMessage();		
				System.err.println( err );
				ta = new Token( err );
				ta.setDataType( Token.TOKEN_ERROR );
			}

			stack.push(ta);
		}
	}



	// *************************************************************************
	/**
	 * Pops the top value from the stack and attempts to convert it to date value.  If it
	 * is possible to convert it then the value is pushed on the stack.  If there are any
	 * problems then an error token is pushed.
	 * @param stack Where to look for the token
	 */
	public final static void functionDate(Stack stack, ICapsulated packet)
	{
		Token ta = (Token)stack.pop();
		try
		{
			// dateValue() decides what counts as a date. A failure follows the same pass-through
			// rule as string().
			stack.push( new TokenDate(ta.dateValue() ) );
		}
		catch (TokenConversionException tce)
		{
			if (ta.getDataType() != Token.TOKEN_ERROR)
			{	
				String err = "Evaluator: Unable to convert token " + ta.getDataTypeString() + 
				" to a date because " + tce.getMessage();
				System.err.println( err );
				ta = new Token( err );
				ta.setDataType( Token.TOKEN_ERROR );
			}

			stack.push(ta);
		}
	}



	// *************************************************************************
	/**
	 * Pops the top value from the stack and returns the absolute value of that
	 * token.  If there are any problems, it places the unchanged token on
	 * the stack and logs a message.  This is not a direct parser call.
	 * @param stack Where to look for the token
	 */
	public final static void functionAbs(Stack stack, ICapsulated packet)
	{
		Token ta = (Token)stack.pop();
		try
		{
			// Dispatches on the exact type. Any other type, an error token included, is pushed
			// back unchanged and no message is logged.
			switch (ta.getDataType())
			{
				case Token.TOKEN_DOUBLE:
					stack.push( new TokenDouble(Math.abs(ta.doubleValue() ) ) );
					break;
				case Token.TOKEN_FLOAT:
					stack.push( new TokenFloat(Math.abs(ta.floatValue() ) ) );
					break;
				case Token.TOKEN_LONG:
					stack.push( new TokenLong(Math.abs(ta.longValue() ) ) );
					break;
				case Token.TOKEN_INTEGER:
					// Math.abs of the minimum int or long is still negative. The short case
					// computes in int and narrows, so abs(-32768) gives -32768.
					stack.push( new TokenInteger(Math.abs(ta.intValue() ) ) );
					break;
				case Token.TOKEN_SHORT:
					stack.push( new TokenShort((short)Math.abs(ta.shortValue() ) ) );
					break;
				default:
					stack.push( ta );
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			System.err.println("Evaluator: The abs() function was unable to convert the token type " + ta.getDataTypeString() + " because " + tce.getMessage() + " the value has been left unchanged.");
			stack.push( ta );
		}
	}



	// *************************************************************************
	/**
	 * Pops the top value from the stack and returns the arc cosine of that value.  If there
	 * are any problems the token Error data is returned.  This is not a direct parser
	 * function.
	 * @param stack Where to look for tokens
	 */
	public final static void functionAcos(Stack stack, ICapsulated packet)
	{
		Token ta = (Token)stack.pop();


		// The default label sits before the numeric cases but only catches types with no case of
		// their own. Every branch ends in break, so the order of the labels does not matter.
		switch (ta.getDataType())
		{
			case Token.TOKEN_ERROR:
				stack.push(ta);
				break;

			default:
				String err = "Evaluator: Unable to perform function acos() on type " + ta.getDataTypeString();
				System.err.println( err );
				ta = new Token( err );
				ta.setDataType( Token.TOKEN_ERROR );
				stack.push(ta);
				break;

			case Token.TOKEN_DOUBLE:
			case Token.TOKEN_FLOAT:
			case Token.TOKEN_LONG:
			case Token.TOKEN_INTEGER:
			case Token.TOKEN_SHORT:
				try
				{
					// Out-of-domain input gives NaN, not an error: acos(2) yields NaN. Integral
					// inputs are widened, and the result is always a double.
					stack.push( new TokenDouble(Math.acos(ta.doubleValue()) ) );
				}
				catch (TokenConversionException tce)
				{
					if (ta.getDataType() != Token.TOKEN_ERROR)
					{
						err = "Evaluator: Unable to perform function acos() on type " + ta.getDataTypeString() + " because " + tce.getMessage();
						System.err.println( err );
						ta = new Token( err );
						ta.setDataType( Token.TOKEN_ERROR );
					}
					stack.push(ta);
				}
				break;
		}
	}



	// *************************************************************************
	/**
	 * Pops the top value from the stack and returns the arc sine of that value.  If there
	 * are any problems the token Error data is returned.  This is not a direct parser
	 * function.
	 * @param stack Where to look for tokens
	 */
	public final static void functionAsin(Stack stack, ICapsulated packet)
	{
		Token ta = (Token)stack.pop();

		switch (ta.getDataType())
		{
			case Token.TOKEN_ERROR:
				stack.push(ta);
				break;

			default:
				String err = "Evaluator: Unable to perform function asin() on type " + ta.getDataTypeString();
				System.err.println( err );
				ta = new Token( err );
				ta.setDataType( Token.TOKEN_ERROR );
				stack.push(ta);
				break;

			case Token.TOKEN_DOUBLE:
			case Token.TOKEN_FLOAT:
			case Token.TOKEN_LONG:
			case Token.TOKEN_INTEGER:
			case Token.TOKEN_SHORT:
				try
				{
					// asin(2) gives NaN, not an error token.
					stack.push( new TokenDouble(Math.asin(ta.doubleValue()) ) );
				}
				catch (TokenConversionException tce)
				{
					err = "Evaluator: Unable to perform function asin() on type " + ta.getDataTypeString() + " because " + tce.getMessage();
					System.err.println( err );
					ta = new Token( err );
					ta.setDataType( Token.TOKEN_ERROR );
					stack.push(ta);
				}
				break;
		}
	}



	// *************************************************************************
	/**
	 * Pops the top value from the stack and returns the arc tangent of that value.  If there
	 * are any problems the token Error data is returned.  This is not a direct parser
	 * function.
	 * @param stack Where to look for tokens
	 */
	public final static void functionAtan(Stack stack, ICapsulated packet)
	{
		Token ta = (Token)stack.pop();

		switch (ta.getDataType())
		{
			case Token.TOKEN_ERROR:
				stack.push(ta);
				break;

			default:
				String err = "Evaluator: Unable to perform function atan() on type " + ta.getDataTypeString();
				System.err.println( err );
				ta = new Token( err );
				ta.setDataType( Token.TOKEN_ERROR );
				stack.push(ta);
				break;

			case Token.TOKEN_DOUBLE:
			case Token.TOKEN_FLOAT:
			case Token.TOKEN_LONG:
			case Token.TOKEN_INTEGER:
			case Token.TOKEN_SHORT:
				try
				{
					// atan accepts any real value, so only a NaN input gives NaN.
					stack.push( new TokenDouble(Math.atan(ta.doubleValue()) ) );
				}
				catch (TokenConversionException tce)
				{
					ta = new Token("Unable to perform function atan() on type " + ta.getDataTypeString() + " because " + tce.getMessage());
					ta.setDataType( Token.TOKEN_ERROR );
					stack.push(ta);
				}
				break;
		}
	}




	// *************************************************************************
	/**
	 * Pops the top value from the stack and returns the cosine of that value.  If there
	 * are any problems the token Error data is returned.  This is not a direct parser
	 * function.
	 * @param stack Where to look for tokens
	 */
	public final static void functionCos(Stack stack, ICapsulated packet)
	{
		Token ta = (Token)stack.pop();

		switch (ta.getDataType())
		{
			case Token.TOKEN_ERROR:
				stack.push(ta);
				break;

			default:
				ta = new Token("Unable to perform function cos() on type " + ta.getDataTypeString());
				ta.setDataType( Token.TOKEN_ERROR );
				stack.push(ta);
				break;

			case Token.TOKEN_DOUBLE:
			case Token.TOKEN_FLOAT:
			case Token.TOKEN_LONG:
			case Token.TOKEN_INTEGER:
			case Token.TOKEN_SHORT:
				try
				{
					// The argument is in radians: cos(3.141592653589793) gives -1.0.
					stack.push( new TokenDouble(Math.cos(ta.doubleValue()) ) );
				}
				catch (TokenConversionException tce)
				{
					ta = new Token("Unable to perform function cos() on type " + ta.getDataTypeString() + " because " + tce.getMessage());
					ta.setDataType( Token.TOKEN_ERROR );
					stack.push(ta);
				}
				break;
		}
	}



	// *************************************************************************
	/**
	 * Pops the top value from the stack and returns the sine of that value.  If there
	 * are any problems the token Error data is returned.  This is not a direct parser
	 * function.
	 * @param stack Where to look for tokens
	 */
	public final static void functionSin(Stack stack, ICapsulated packet)
	{
		Token ta = (Token)stack.pop();

		switch (ta.getDataType())
		{
			case Token.TOKEN_ERROR:
				stack.push(ta);
				break;

			default:
				ta = new Token("Unable to perform function sin() on type " + ta.getDataTypeString());
				ta.setDataType( Token.TOKEN_ERROR );
				stack.push(ta);
				break;

			case Token.TOKEN_DOUBLE:
			case Token.TOKEN_FLOAT:
			case Token.TOKEN_LONG:
			case Token.TOKEN_INTEGER:
			case Token.TOKEN_SHORT:
				try
				{
					// The argument is in radians: sin of a value near pi gives a tiny non-zero
					// number, not exactly 0.0.
					stack.push( new TokenDouble( Math.sin(ta.doubleValue()) ) );
				}
				catch (TokenConversionException tce)
				{
					ta = new Token("Unable to perform function sin() on type " + ta.getDataTypeString() + " because " + tce.getMessage());
					ta.setDataType( Token.TOKEN_ERROR );
					stack.push(ta);
				}

				break;

		}
	}



	// *************************************************************************
	/**
	 * Pops the top value from the stack and returns the tangent value of that.  If there
	 * are any problems the token Error data is returned.  This is not a direct parser
	 * function.
	 * @param stack Where to look for tokens
	 */
	public final static void functionTan(Stack stack, ICapsulated packet)
	{
		Token ta = (Token)stack.pop();

		switch (ta.getDataType())
		{
			case Token.TOKEN_ERROR:
				stack.push(ta);
				break;

			default:
				ta = new Token("Unable to perform function tan() on type " + ta.getDataTypeString());
				ta.setDataType( Token.TOKEN_ERROR );
				stack.push(ta);
				break;

			case Token.TOKEN_DOUBLE:
			case Token.TOKEN_FLOAT:
			case Token.TOKEN_LONG:
			case Token.TOKEN_INTEGER:
			case Token.TOKEN_SHORT:
				try
				{
					// tan of the double nearest pi/2 gives about 1.6e16, not infinity, because
					// pi/2 is not exact in double.
					stack.push( new TokenDouble(Math.tan(ta.doubleValue()) ) );
				}
				catch (TokenConversionException tce)
				{
					ta = new Token("Unable to perform function tan() on type " + ta.getDataTypeString() + " because " + tce.getMessage());
					ta.setDataType( Token.TOKEN_ERROR );
					stack.push(ta);
				}
				break;
		}
	}




	// *************************************************************************
	/**
	 * Pops the top value from the stack and returns the smallest value, greater than or equal 
	 * to the parameter, that is already rounded to a whole number.  If there
	 * are any problems the token Error data is returned.  This is not a direct parser
	 * function.
	 * @param stack Where to look for tokens
	 */
	public final static void functionCeil(Stack stack, ICapsulated packet)
	{
		Token ta = (Token)stack.pop();

		switch (ta.getDataType())
		{
			case Token.TOKEN_ERROR:
				stack.push(ta);
				break;

			default:
				ta = new Token("Unable to perform function ceil() on type " + ta.getDataTypeString());
				ta.setDataType( Token.TOKEN_ERROR );
				stack.push(ta);
				break;

			case Token.TOKEN_DOUBLE:
			case Token.TOKEN_FLOAT:
				try
				{
					// A float input comes back as a double. Math.ceil(-0.5) gives -0.0.
					stack.push( new TokenDouble(Math.ceil(ta.doubleValue()) ) );
				}
				catch (TokenConversionException tce)
				{
					ta = new Token("Unable to perform function ceil() on type " + ta.getDataTypeString() + " because " + tce.getMessage());
					ta.setDataType( Token.TOKEN_ERROR );
					stack.push(ta);
				}
				break;

			case Token.TOKEN_LONG:
			case Token.TOKEN_INTEGER:
			case Token.TOKEN_SHORT:
				// Integral values are already whole, so they pass through with their type
				// unchanged.
				stack.push(ta);
				break;

		}
	}



	// *************************************************************************
	/**
	 * Pops the top value from the stack and returns the exponentiation of that value
	 * as a double.  If there
	 * are any problems the token Error data is returned.  This is not a direct parser
	 * function.
	 * @param stack Where to look for tokens
	 */
	public final static void functionExp(Stack stack, ICapsulated packet)
	{
		Token ta = (Token)stack.pop();

		switch (ta.getDataType())
		{
			case Token.TOKEN_ERROR:
				stack.push(ta);
				break;

			default:
				ta = new Token("Unable to perform function exp() on type " + ta.getDataTypeString());
				ta.setDataType( Token.TOKEN_ERROR );
				stack.push(ta);
				break;

			case Token.TOKEN_DOUBLE:
			case Token.TOKEN_FLOAT:
			case Token.TOKEN_LONG:
			case Token.TOKEN_INTEGER:
			case Token.TOKEN_SHORT:
				try
				{
					// exp(710) overflows to Infinity and exp(-746) underflows to 0.0; neither
					// produces an error token.
					stack.push( new TokenDouble( Math.exp(ta.doubleValue()) ) );
				}
				catch (TokenConversionException tce)
				{
					ta = new Token("Unable to perform function exp() on type " + ta.getDataTypeString() + " because " + tce.getMessage());
					ta.setDataType( Token.TOKEN_ERROR );
					stack.push(ta);
				}
		}
	}




	// *************************************************************************
	/**
	 * Pops the top value from the stack and returns the largest value smaller than or equal to
	 * the parameter that is already rounded to a whole number.  If there
	 * are any problems the token Error data is returned.  This is not a direct parser
	 * function.
	 * @param stack Where to look for tokens
	 */
	public final static void functionFloor(Stack stack, ICapsulated packet)
	{
		Token ta = (Token)stack.pop();

		switch (ta.getDataType())
		{
			case Token.TOKEN_ERROR:
				stack.push(ta);
				break;

			default:
				ta = new Token("Unable to perform function floor() on type " + ta.getDataTypeString());
				ta.setDataType( Token.TOKEN_ERROR );
				stack.push(ta);
				break;

			case Token.TOKEN_DOUBLE:
			case Token.TOKEN_FLOAT:
				try
				{
					// Rounds toward negative infinity, not toward zero: floor(-1.5) gives -2.0.
					stack.push( new TokenDouble( Math.floor(ta.doubleValue()) ) );
				}
				catch (TokenConversionException tce)
				{
					ta = new Token("Unable to perform function floor() on type " + ta.getDataTypeString() + " because " + tce.getMessage());
					ta.setDataType( Token.TOKEN_ERROR );
					stack.push(ta);
				}
				break;

			case Token.TOKEN_LONG:
			case Token.TOKEN_INTEGER:
			case Token.TOKEN_SHORT:
				stack.push(ta);
		}
	}




	// *************************************************************************
	/**
	 * Pops the top value from the stack and returns the logarithm of the parameter.  If there
	 * are any problems the token Error data is returned.  This is not a direct parser
	 * function.
	 * @param stack Where to look for tokens
	 */
	public final static void functionLog(Stack stack, ICapsulated packet)
	{
		Token ta = (Token)stack.pop();

		switch (ta.getDataType())
		{
			case Token.TOKEN_ERROR:
				stack.push(ta);
				break;

			default:
				ta = new Token("Unable to perform function log() on type " + ta.getDataTypeString());
				ta.setDataType( Token.TOKEN_ERROR );
				stack.push(ta);
				break;

			case Token.TOKEN_DOUBLE:
			case Token.TOKEN_FLOAT:
			case Token.TOKEN_LONG:
			case Token.TOKEN_INTEGER:
			case Token.TOKEN_SHORT:
				try
				{
					// Natural logarithm: log(0) gives -Infinity and log(-1) gives NaN, neither of
					// them an error token.
					stack.push( new TokenDouble( Math.log(ta.doubleValue()) ) );
				}
				catch (TokenConversionException tce)
				{
					ta = new Token("Unable to perform function log() on type " + ta.getDataTypeString() + " because " + tce.getMessage());
					ta.setDataType( Token.TOKEN_ERROR );
					stack.push(ta);
				}
				break;
		}
	}



	// *************************************************************************
	/**
	 * Pops the top value from the stack and returns the whole number closest to
	 * the parameter.  If there
	 * are any problems the token Error data is returned.  This is not a direct parser
	 * function.
	 * @param stack Where to look for tokens
	 */
	public final static void functionRint(Stack stack, ICapsulated packet)
	{
		Token ta = (Token)stack.pop();

		switch (ta.getDataType())
		{
			case Token.TOKEN_ERROR:
				stack.push(ta);
				break;

			default:
				ta = new Token("Unable to perform function rint() on type " + ta.getDataTypeString());
				ta.setDataType( Token.TOKEN_ERROR );
				stack.push(ta);
				break;

			case Token.TOKEN_DOUBLE:
			case Token.TOKEN_FLOAT:
				try
				{
					// Ties go to the even neighbour: rint(2.5) gives 2.0 and rint(3.5) gives 4.0.
					stack.push( new TokenDouble( Math.rint(ta.doubleValue()) ) );
				}

				catch (TokenConversionException tce)
				{
					ta = new Token("Unable to perform function rint() on type " + ta.getDataTypeString() + " because " + tce.getMessage());
					ta.setDataType( Token.TOKEN_ERROR );
					stack.push(ta);
				}
				break;

			case Token.TOKEN_LONG:
			case Token.TOKEN_INTEGER:
			case Token.TOKEN_SHORT:
				stack.push(ta);
		}
	}




	// *************************************************************************
	/**
	 * Pops the top value from the stack and rounds the value to a whole number.  If there
	 * are any problems the token Error data is returned.  This is not a direct parser
	 * function.
	 * @param stack Where to look for tokens
	 */
	public final static void functionRound(Stack stack, ICapsulated packet)
	{
		Token ta = (Token)stack.pop();

		switch (ta.getDataType())
		{
			case Token.TOKEN_ERROR:
				stack.push(ta);
				break;

			default:
				ta = new Token("Unable to perform function round() on type " + ta.getDataTypeString());
				ta.setDataType( Token.TOKEN_ERROR );
				stack.push(ta);
				break;

			case Token.TOKEN_DOUBLE:
			case Token.TOKEN_FLOAT:
				try
				{
					// Math.round(double) returns a long, which is widened back into a double
					// token. Ties round up, so round(2.5) gives 3.0 and round(-2.5) gives -2.0.
					// Values past the long range clamp, so round(1e20) gives about 9.22e18.
					stack.push( new TokenDouble( Math.round(ta.doubleValue()) ) );
				}
				catch (TokenConversionException tce)
				{
					ta = new Token("Unable to perform function round() on type " + ta.getDataTypeString() + " because " + tce.getMessage());
					ta.setDataType( Token.TOKEN_ERROR );
					stack.push(ta);
				}
				break;

			case Token.TOKEN_LONG:
			case Token.TOKEN_INTEGER:
			case Token.TOKEN_SHORT:
				stack.push(ta);
		}
	}






	/**
	 * Turns a packet attribute into a value token. A missing attribute or a null value becomes an
	 * empty string token only when invalid_means_string is true. Otherwise, and for type codes
	 * with no case, an error token is returned instead of an exception.
	 */
	public static Token convertToToken(Attribute attr, boolean invalid_means_string)
	{
		Object obj = null;
		Token ta;
		String type_name;

		// obj stays null when attr is null, so a missing attribute and a null value are handled
		// alike below.
		if (attr != null) obj = attr.getValue();


		// If we can't get a valid value, (attr == null or obj == null) then
		// default to the invalid_means_string
		if (obj == null)
		{
			// If we are allowed to go String then use a blank string
			if (invalid_means_string) return new TokenString("");
		}

		// Otherwise return based on the type
		else if (attr != null)
		{
			// Each cast assumes the stored value matches its declared type code. A mismatch throws
			// ClassCastException, which is not caught here.
			switch (attr.getType())
			{
				case Attribute.A_STRING:	return new TokenString((String)obj);
				case Attribute.A_INTEGER: return new TokenInteger(((Integer)obj).intValue());
				case Attribute.A_DOUBLE: return new TokenDouble(((Double)obj).doubleValue());
				case Attribute.A_DATE: return new TokenDate(((Date)obj));
				case Attribute.A_BOOLEAN: return new TokenBoolean(((Boolean)obj).booleanValue());
				case Attribute.A_FLOAT: return new TokenFloat(((Float)obj).floatValue());
				case Attribute.A_LONG: return new TokenLong(((Long)obj).longValue());
				case Attribute.A_SHORT: return new TokenShort(((Short)obj).shortValue());
				// Unlike the cases above, this one accepts any value class, because it only needs
				// toString().
				case Attribute.URI_TYPE: return new TokenString(obj.toString());
			}
		}

		// If we were passed a null attr then there is no type name
		type_name = attr != null ? Attribute.getTypeName(attr.getType() ) : null;


		// othwise it is an error
		String err = "Evaluator: Unable to convert attribute type " + type_name + " to token ";
		// Reached for a null value when invalid_means_string is false, and for any type code with
		// no case. With a null attribute the message shows null as the type name.
		System.err.println( err );
		ta = new Token( err );
		ta.setDataType( Token.TOKEN_ERROR );

		return ta;
	}


	// *************************************************************************
	public static Attribute convertToAttribute(String a_name, Token ta, boolean invalid_means_string)
	{
		// Fallbacks are tried in order: the token's own value, then an empty string attribute if
		// invalid_means_string allows it, then the last-resort attribute below. A null token or a
		// null objectValue() goes straight to the fallbacks.
		try
		{
			// Get the object from this token
			Object obj = null;
			if (ta != null) obj = ta.objectValue();

			// We got the object, so create the new attribute!
			if (obj != null) return (new Attribute(a_name, obj, true));
		}
		catch (AttributeException ai)
		{
			System.err.println("Evaluator: Error converting a token to an attribute because " + ai.getMessage());
		}

		// If we can't get use a valid token type for the attribute value
		if (invalid_means_string)
		{
			try
			{
				// Use an attribute with nothing in it
				return (new Attribute(a_name, Attribute.A_STRING, "" ));
			}
			catch (AttributeException ai)
			{
			}
		}

		// Default to null if we couldn't do the above
		try
		{
			// An AttributeException here is rethrown unchecked, so this method returns an
			// Attribute or throws IllegalArgumentException; it does not return null.
			return (new Attribute(a_name, 0) );
		}
		catch (AttributeException ai)
		{
			throw new IllegalArgumentException(ai.getMessage());
		}
	}




	// *************************************************************************
	/**
	 * Checks the top value of the stack.  If it is an attribute name of an existing attribute it
	 * places a tokenBoolean(true).  Otherwise it places a tokenBoolean(false).
	 * @param stack Where to look for and place tokens
	 */
	public final static void functionExist(Stack stack, ICapsulated packet)
	{
		// If there isn't a packet, then return false no matter what
		if (packet == null)
		{
			// The argument is still popped, so the stack keeps the same depth as on the normal
			// path.
			stack.pop();
			stack.push( new TokenBoolean(false));
			return;
		}


		Token ta = (Token)stack.pop();

		try
		{
			stack.push( new TokenBoolean( packet.contains (ta.stringValue() )));
		}
		catch (TokenConversionException tce)
		{
			// A name that cannot be converted counts as absent and does not produce an error
			// token.
			stack.push(new TokenBoolean(false));
		}
	}


	// *************************************************************************
	/**
	 * Attempts to read the value of the given attribute name from a packet.  If the
	 * value can be read then it is placed on the stack.  If there is a problem then an
	 * error token is used.
	 * @param stack Where to look for and place tokens.
	 */
	public final static void functionRead(Stack stack, ICapsulated packet)
	{
		Token ta = (Token)stack.pop();
		String attr_name = null;
		Attribute attr = null;

		try
		{
			// A failed conversion leaves attr_name null, and the check below turns that into an
			// error token with null in its message.
			attr_name = ta.stringValue();
		}
		catch (TokenConversionException tce)
		{
		}


		// If there is valid attribute name then get the attribute
		if ((attr_name != null) && (packet != null) && packet.contains(attr_name))
		{
			attr = packet.getAttribute(attr_name);
		}

		// If we had a problem extracting the attribute then it is an error
		if (attr == null)
		{
			String err = "Evaluator: Unable to read '" + attr_name + "' from ICapsulated";
			System.err.println( err );
			ta = new Token( err );
			ta.setDataType( Token.TOKEN_ERROR );
			stack.push(ta);
		}

		// Otherwise we can convert it to a token and return it.
		else
		{
			// Passing false means a null attribute value becomes an error token, not an empty
			// string.
			stack.push(convertToToken(attr, false));
		}
	}




	// *************************************************************************
	/**
	 * Uses the second parameter in the function as the value of the attribute
	 * named by the first parameter, creating or replacing it in the packet.
	 * Returns a tokenBoolean(true) if the attribute was written and 
	 * tokenBoolean(false) if it was not.
	 * @param stack Where to look for and place tokens.
	 */
	public final static void functionWrite(Stack stack, ICapsulated packet)
	{
		boolean worked = false;
		// The value is on top and the name beneath it, so the call reads write(name, value).
		Token ta = (Token)stack.pop();
		Token string_token = (Token)stack.pop();
		String attr_name = null;


		try
		{
			attr_name = string_token.stringValue();
		}
		catch (TokenConversionException tce)
		{
		}


		try
		{
			// If there is valid attribute name then write the attribute
			if ((packet != null) && (attr_name != null))
			{
				// Whatever convertToAttribute returns is stored and counts as written, including
				// its last-resort attribute when the value has no object form. An
				// IllegalArgumentException from it is not caught here.
				packet.putAttribute(convertToAttribute(attr_name, ta, false));
				worked = true;
			}
		}
		catch (AttributeException aie)
		{
			worked = false;
		}

		// A null packet, or a name that cannot be converted, gives false without touching the
		// packet.
		stack.push(new TokenBoolean(worked));
	}






	// *************************************************************************
	/**
	 * Pops the top value from the stack and returns the square root of the value.  If 
	 * there are any problems the token Error data is returned.  This is not a direct parser
	 * function.
	 * @param stack Where to look for tokens
	 */
	public final static void functionSqrt(Stack stack, ICapsulated packet)
	{
		Token ta = (Token)stack.pop();

		switch (ta.getDataType())
		{
			case Token.TOKEN_ERROR:
				stack.push(ta);
				break;

			default:
				ta = new Token("Unable to perform function sqrt() on type " + ta.getDataTypeString());
				ta.setDataType( Token.TOKEN_ERROR );
				stack.push(ta);
				break;

			case Token.TOKEN_DOUBLE:
			case Token.TOKEN_FLOAT:
			case Token.TOKEN_LONG:
			case Token.TOKEN_INTEGER:
			case Token.TOKEN_SHORT:
				try
				{
					// sqrt(-1) gives NaN, not an error token.
					stack.push( new TokenDouble(Math.sqrt(ta.doubleValue() )));
				}
				catch (TokenConversionException tce)
				{
					ta = new Token("Unable to perform function sqrt() on type " + ta.getDataTypeString() + " because " + tce.getMessage());
					ta.setDataType( Token.TOKEN_ERROR );
					stack.push(ta);
				}
				break;

		}
	}





	// *************************************************************************
	// * Parser Operator evaluation functions
	// *************************************************************************



	// *************************************************************************
	/**
	 * Pops the top two values from the stack.  Adds or concatenates them 
	 * depending on the data type of the top two values.  It places the new 
	 * value on the stack. If the contents can not be added or concatenated
	 * then an error message will be generated.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorAdd(Stack stack)
	{
		Token ta, tb;

		// Operands come off in reverse. The first pop is the right-hand operand and the second is
		// the left, so the result is tb op ta; for "a" + "b" the stack holds ["a", "b"], ta is
		// "b", tb is "a" and the result is "ab".
		ta = (Token)stack.pop();
		tb = (Token)stack.pop();

		try
		{
			// The shared type is asked of the left operand, and each branch converts both sides to
			// that type before combining them. A conversion failure on either side lands in the
			// catch and becomes an error token.
			switch (tb.recommendConversionType(ta))
			{
				case Token.TOKEN_DOUBLE:
					stack.push( new TokenDouble(tb.doubleValue() + ta.doubleValue() ) );
					break;
				case Token.TOKEN_FLOAT:
					stack.push( new TokenFloat(tb.floatValue() + ta.floatValue() ) );
					break;
				case Token.TOKEN_LONG:
					stack.push( new TokenLong(tb.longValue() + ta.longValue() ) );
					break;
				case Token.TOKEN_INTEGER:
					stack.push( new TokenInteger(tb.intValue() + ta.intValue() ) );
					break;
				case Token.TOKEN_SHORT:
					// The sum is computed in int and then narrowed, so it wraps: 32767 + 1 gives
					// -32768. The int and long branches above wrap the same way without a cast.
					stack.push( new TokenShort((short)(tb.shortValue() + ta.shortValue() )) );
					break;
				case Token.TOKEN_DATE:
					// Two dates add through their long values, and the sum is rebuilt as a date.
					stack.push( new TokenDate(tb.longValue() + ta.longValue()));
					break;
				case Token.TOKEN_BOOLEAN:
					// For booleans, + is a logical OR.
					stack.push( new TokenBoolean( tb.booleanValue() || ta.booleanValue()) );
					break;
				case Token.TOKEN_STRING:
				{
					stack.push( new TokenString(tb.stringValue() + ta.stringValue() ) );
					break;
				}
				default:
					String err = "Evaluator: Unable to add types " + tb.getDataTypeString() + " and " + ta.getDataTypeString();
					System.err.println( err );
					Token token = new Token( err );
					token.setDataType( Token.TOKEN_ERROR );
					stack.push(token);
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to add types " + tb.getDataTypeString() + " and " + ta.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			Token token = new Token( err );
			token.setDataType( Token.TOKEN_ERROR );
			stack.push(token);
		}
	}



	// *************************************************************************
	/**
	 * Pops the top two values from the stack.  Subtracts them 
	 * depending on the data type of the top two values.  It places the new 
	 * value on the stack. If the contents can not be subtracted
	 * then an error message will be generated.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorSubtract(Stack stack)
	{

		// ta is the right operand and tb the left. For 10 - 3 the stack holds [10, 3], so tb is
		// 10, ta is 3 and the result is 7.
		Token ta = (Token)stack.pop();
		Token tb = (Token)stack.pop();

		try
		{
			switch (tb.recommendConversionType(ta))
			{
				case Token.TOKEN_DOUBLE:
					stack.push( new TokenDouble(tb.doubleValue() - ta.doubleValue() ) );
					break;
				case Token.TOKEN_FLOAT:
					stack.push( new TokenFloat(tb.floatValue() - ta.floatValue() ) );
					break;
				case Token.TOKEN_LONG:
					stack.push( new TokenLong(tb.longValue() - ta.longValue() ) );
					break;
				case Token.TOKEN_INTEGER:
					stack.push( new TokenInteger(tb.intValue() - ta.intValue() ) );
					break;
				case Token.TOKEN_SHORT:
					stack.push( new TokenShort((short)(tb.shortValue() - ta.shortValue() )) );
					break;
				case Token.TOKEN_DATE:
					// The difference of two dates is rebuilt as a date, not left as a plain long.
					stack.push( new TokenDate(tb.longValue() - ta.longValue()));
					break;
				case Token.TOKEN_BOOLEAN:

				case Token.TOKEN_STRING:

				default:
					String err = "Evaluator: Unable to subtract types " + tb.getDataTypeString() + " and " + ta.getDataTypeString();
					System.err.println( err );
					Token token = new Token( err );
					token.setDataType( Token.TOKEN_ERROR );
					stack.push(token);
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to subtract types " + tb.getDataTypeString() + " and " + ta.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			Token token = new Token( err );
			token.setDataType( Token.TOKEN_ERROR );
			stack.push(token);
		}
	}





	// *************************************************************************
	/**
	 * Pops the top two values from the stack.  Multiplies them 
	 * depending on the data type of the top two values.  It places the new 
	 * value on the stack. If the contents can not be multiplied
	 * then an error message will be generated.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorMultiply(Stack stack)
	{

		Token ta = (Token)stack.pop();
		Token tb = (Token)stack.pop();

		try
		{
			switch (tb.recommendConversionType(ta))
			{
				case Token.TOKEN_DOUBLE:
					stack.push( new TokenDouble(tb.doubleValue() * ta.doubleValue() ) );
					break;
				case Token.TOKEN_FLOAT:
					stack.push( new TokenFloat(tb.floatValue() * ta.floatValue() ) );
					break;
				case Token.TOKEN_LONG:
					stack.push( new TokenLong(tb.longValue() * ta.longValue() ) );
					break;
				case Token.TOKEN_INTEGER:
					stack.push( new TokenInteger(tb.intValue() * ta.intValue() ) );
					break;
				case Token.TOKEN_SHORT:
					// The product is computed in int and narrowed: 200 * 200 is 40000, which
					// becomes -25536 as a short.
					stack.push( new TokenShort((short)(tb.shortValue() * ta.shortValue() )) );
					break;
				case Token.TOKEN_BOOLEAN:
					// For booleans, * is a logical AND.
					stack.push( new TokenBoolean(tb.booleanValue() && ta.booleanValue() ) );
					break;
				case Token.TOKEN_DATE:
				case Token.TOKEN_STRING:
				default:
					String err = "Evaluator: Unable to multiply types " + tb.getDataTypeString() + " and " + ta.getDataTypeString();
					System.err.println( err );
					Token token = new Token( err );
					token.setDataType( Token.TOKEN_ERROR );
					stack.push(token);
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to multiply types " + tb.getDataTypeString() + " and " + ta.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			Token token = new Token( err );
			token.setDataType( Token.TOKEN_ERROR );
			stack.push(token);
		}
	}



	// *************************************************************************
	/**
	 * Pops the top two values from the stack.  Divides them 
	 * depending on the data type of the top two values.  It places the new 
	 * value on the stack. If the contents can not be divided
	 * then an error message will be generated.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorDivide(Stack stack)
	throws TokenException
	{
		Token ta = (Token)stack.pop();
		Token tb = (Token)stack.pop();

		try
		{
			// In the long, int and short branches a zero divisor throws ArithmeticException, which
			// the catch below turns into an error token. The double and float branches give
			// Infinity or NaN instead. Integer division truncates toward zero, so -7 / 2 gives -3.
			switch (tb.recommendConversionType(ta))
			{
				case Token.TOKEN_DOUBLE:
					stack.push( new TokenDouble(tb.doubleValue() / ta.doubleValue() ) );
					break;
				case Token.TOKEN_FLOAT:
					stack.push( new TokenFloat(tb.floatValue() / ta.floatValue() ) );
					break;
				case Token.TOKEN_LONG:
					stack.push( new TokenLong(tb.longValue() / ta.longValue() ) );
					break;
				case Token.TOKEN_INTEGER:
					stack.push( new TokenInteger(tb.intValue() / ta.intValue() ) );
					break;
				case Token.TOKEN_SHORT:
					// Short operands are promoted to int for the division and narrowed back:
					// -32768 / -1 gives 32768, which narrows to -32768.
					stack.push( new TokenShort((short)(tb.shortValue() / ta.shortValue() )) );
					break;
				case Token.TOKEN_DATE:
				case Token.TOKEN_BOOLEAN:
				case Token.TOKEN_STRING:
				default:
					String err = "Evaluator: Unable to divide types " + tb.getDataTypeString() + " and " + ta.getDataTypeString();
					System.err.println( err );
					Token token = new Token( err );
					token.setDataType( Token.TOKEN_ERROR );
					stack.push(token);
					break;
			}
		}
		catch (TokenConversionException | ArithmeticException tce)
		{
			String err = "Evaluator: Unable to divide types " + tb.getDataTypeString() + " and " + ta.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			Token token = new Token( err );
			token.setDataType( Token.TOKEN_ERROR );
			stack.push(token);
		}
	}





	// *************************************************************************
	/**
	 * Pops the top two values from the stack.  Bitwise ORs them
	 * depending on the data type of the top two values.  It places the new 
	 * value on the stack. If the contents can not be ored
	 * then an error message will be generated.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorBitwiseOr(Stack stack)
	throws TokenException
	{
		Token ta = (Token)stack.pop();
		Token tb = (Token)stack.pop();
		try
		{	    
			// Only integral or boolean pairs are combined bitwise. Double, float, string and date
			// pairs become error tokens.
			switch (tb.recommendConversionType(ta))
			{
				case Token.TOKEN_LONG:
					stack.push( new TokenLong(tb.longValue() | ta.longValue() ) );
					break;
				case Token.TOKEN_INTEGER:
					stack.push( new TokenInteger(tb.intValue() | ta.intValue() ) );
					break;
				case Token.TOKEN_SHORT:
					stack.push( new TokenShort( (short)(tb.shortValue() | ta.shortValue())) );
					break;
				case Token.TOKEN_BOOLEAN:
					// Booleans use the non-short-circuit |, which gives the same truth table as
					// ||.
					stack.push( new TokenBoolean(tb.booleanValue() | ta.booleanValue() ) );
					break;
                case Token.TOKEN_DOUBLE:
	            case Token.TOKEN_FLOAT:
                case Token.TOKEN_STRING:
	            case Token.TOKEN_DATE:
	            default:
					String err = "Evaluator: Unable to bitwise OR types " + tb.getDataTypeString() + " and " + ta.getDataTypeString();
					System.err.println( err );
					Token token = new Token( err );
					token.setDataType( Token.TOKEN_ERROR );
					stack.push(token);
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to bitwise OR types " + tb.getDataTypeString() + " and " + ta.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			Token token = new Token( err );
			token.setDataType( Token.TOKEN_ERROR );
			stack.push(token);
		}
	}




	// *************************************************************************
	/**
	 * Pops the top two values from the stack.  Logically ORs them
	 * depending on the data type of the top two values.  It places the new 
	 * value on the stack.  If either value is an error token then that
	 * token is placed on the stack instead.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorLogicalOr(Stack stack)
	{
		Token ta = (Token)stack.pop();
		Token tb = (Token)stack.pop();

		// Error operands are passed on before any conversion. The right operand is checked first,
		// so when both are errors the right one's message survives.
		if (ta.getDataType() == Token.TOKEN_ERROR)
		{
			stack.push(ta);
			return;
		} 
		if (tb.getDataType() == Token.TOKEN_ERROR)
		{
			stack.push(tb);
			return;
		}


		// Both operands were evaluated before this call, so there is no short-circuit: a write()
		// on either side has already run.
		boolean b_a = false, b_b = false;

		try
		{
			// b_a holds the left operand and b_b the right. A value that fails conversion is
			// logged and counts as false, so the other operand alone decides the result.
			b_a = tb.booleanValue();
		}
		catch(TokenConversionException tce)
		{
			String err = "Evaluator: Unable to logical OR types " + tb.getDataTypeString() + " and " + ta.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
		}

		try
		{
			b_b = ta.booleanValue();
		}
		catch(TokenConversionException tce)
		{
			String err = "Evaluator: Unable to logical OR types " + tb.getDataTypeString() + " and " + ta.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
		}

		stack.push( new TokenBoolean(b_a || b_b ) );
	}





	// *************************************************************************
	/**
	 * Pops the top two values from the stack.  Bitwise ANDs them
	 * depending on the data type of the top two values.  It places the new 
	 * value on the stack. If the contents can not be anded
	 * then an error message will be generated.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorBitwiseAnd(Stack stack)
	throws TokenException
	{
		Token ta = (Token)stack.pop();
		Token tb = (Token)stack.pop();
		try
		{
			switch (tb.recommendConversionType(ta))
			{
				case Token.TOKEN_LONG:
					stack.push( new TokenLong(tb.longValue() & ta.longValue() ) );
					break;
				case Token.TOKEN_INTEGER:
					stack.push( new TokenInteger(tb.intValue() & ta.intValue() ) );
					break;
				case Token.TOKEN_SHORT:
					stack.push( new TokenShort( (short)(tb.shortValue() & ta.shortValue())) );
					break;
				case Token.TOKEN_BOOLEAN:
					stack.push( new TokenBoolean(tb.booleanValue() & ta.booleanValue() ) );
					break;
                                case Token.TOKEN_FLOAT:
                                case Token.TOKEN_DOUBLE:
                                case Token.TOKEN_STRING:
                                case Token.TOKEN_DATE:
                                default:
					String err = "Evaluator: Unable to bitwise AND types " + tb.getDataTypeString() + " and " + ta.getDataTypeString();
					System.err.println( err );
					Token token = new Token( err );
					token.setDataType( Token.TOKEN_ERROR );
					stack.push(token);
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to bitwise AND types " + tb.getDataTypeString() + " and " + ta.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			Token token = new Token( err );
			token.setDataType( Token.TOKEN_ERROR );
			stack.push(token);
		}
	}



	// *************************************************************************
	/**
	 * Pops the top two values from the stack.  Logically ANDs them
	 * and places the new value on the stack.  Values that can not be
	 * converted to a boolean count as false.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorLogicalAnd(Stack stack)
	{
		Token ta = (Token)stack.pop();
		Token tb = (Token)stack.pop();

		// Unlike ||, error operands are not passed on and nothing is logged. Any operand whose
		// conversion fails counts as false, which makes the result false. Both sides were already
		// evaluated, so there is no short-circuit.
		boolean b_a = false, b_b = false;

		try
		{
			b_a = tb.booleanValue();
		}
		catch(TokenConversionException tce)
		{
		}

		try
		{
			b_b = ta.booleanValue();
		}
		catch(TokenConversionException tce)
		{
		}

		stack.push( new TokenBoolean(b_a && b_b ) );
	}






	// *************************************************************************
	/**
	 * Pops the top two values from the stack.  Exclusive ORs them
	 * depending on the data type of the top two values.  It places the new 
	 * value on the stack. If the contents can not be xored
	 * then an error message will be generated.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorXOR(Stack stack)
	throws TokenException
	{
		Token ta = (Token)stack.pop();
		Token tb = (Token)stack.pop();
		try
		{
			switch (tb.recommendConversionType(ta))
			{
				case Token.TOKEN_LONG:
					stack.push( new TokenLong(tb.longValue() ^ ta.longValue() ) );
					break;
				case Token.TOKEN_INTEGER:
					stack.push( new TokenInteger(tb.intValue() ^ ta.intValue() ) );
					break;
				case Token.TOKEN_SHORT:
					stack.push( new TokenShort( (short)(tb.shortValue() ^ ta.shortValue())) );
					break;
				case Token.TOKEN_BOOLEAN:
					// On booleans, ^ is true when exactly one side is true.
					stack.push( new TokenBoolean(tb.booleanValue() ^ ta.booleanValue() ) );
					break;
                case Token.TOKEN_FLOAT:
                case Token.TOKEN_DOUBLE:
                case Token.TOKEN_STRING:
                case Token.TOKEN_DATE:
                default:
					String err = "Evaluator: Unable to bitwise XOR types " + tb.getDataTypeString() + " and " + ta.getDataTypeString();
					System.err.println( err );
					Token token = new Token( err );
					token.setDataType( Token.TOKEN_ERROR );
					stack.push(token);
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to bitwise XOR types " + tb.getDataTypeString() + " and " + ta.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			Token token = new Token( err );
			token.setDataType( Token.TOKEN_ERROR );
			stack.push(token);
		}
	}






	// *************************************************************************
	/**
	 * Takes the top two limbs of a stack and replaces them with the larger
	 * of the two.  If they can not be compared an error token is placed on
	 * the stack.
	 * @param stack Where to extract and place tokens
	 * @param packet Where to look for and place attributes
	 */
	public final static void functionMax(Stack stack, ICapsulated packet)
	{
		Token limb_right = (Token) stack.pop();
		Token limb_left = (Token) stack.pop();

		// Equal values keep this default, so a tie returns the right operand.
		Token answer = limb_right;  // Default to the right limb

		try
		{
			switch (limb_left.recommendConversionType(limb_right))
			{
				case Token.TOKEN_STRING:
					// Strings compare by UTF-16 code unit, so upper case sorts before lower case:
					// max("Z", "a") gives "a".
					if (limb_left.stringValue().compareTo(limb_right.stringValue()) > 0) answer = limb_left;
					break;
				case Token.TOKEN_FLOAT:
				case Token.TOKEN_DOUBLE:
					if (limb_left.doubleValue() > limb_right.doubleValue()) answer = limb_left;
					break;
				case Token.TOKEN_LONG:
				case Token.TOKEN_INTEGER:
				case Token.TOKEN_SHORT:
				case Token.TOKEN_DATE:
					// Long, int, short and date pairs all compare through their long values.
					if (limb_left.longValue() > limb_right.longValue())  answer = limb_left;
					break;
				case Token.TOKEN_BOOLEAN:
					// With false ordered below true, returning the left only when it is true gives
					// true whenever either operand is true.
					if (limb_left.booleanValue() == true)    answer = limb_left;
					break;
				default:
					String err = "Evaluator: Unable to compare types " + limb_left.getDataTypeString() + " and " + limb_right.getDataTypeString();
					System.err.println( err );
					answer = new Token( err );
					answer.setDataType( Token.TOKEN_ERROR );
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to compare types " + limb_left.getDataTypeString() + " and " + limb_right.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			answer = new Token( err );
			answer.setDataType( Token.TOKEN_ERROR );
		}

		stack.push(answer);
	}





	// *************************************************************************
	/**
	 * Takes the top two limbs of a stack and replaces them with the smaller
	 * of the two.  If they can not be compared an error token is placed on
	 * the stack.
	 * @param stack Where to extract and place tokens
	 * @param packet Where to look for and place attributes
	 */
	public final static void functionMin(Stack stack, ICapsulated packet)
	{
		Token limb_right = (Token) stack.pop();
		Token limb_left = (Token) stack.pop();

		Token answer = limb_right;  // Default to the right limb

		try
		{
			switch (limb_left.recommendConversionType(limb_right))
			{
				case Token.TOKEN_STRING:
					if (limb_left.stringValue().compareTo(limb_right.stringValue()) < 0) answer = limb_left;
					break;
				case Token.TOKEN_FLOAT:
				case Token.TOKEN_DOUBLE:
					if (limb_left.doubleValue() < limb_right.doubleValue()) answer = limb_left;
					break;
				case Token.TOKEN_LONG:
				case Token.TOKEN_INTEGER:
				case Token.TOKEN_SHORT:
				case Token.TOKEN_DATE:
					if (limb_left.longValue() < limb_right.longValue())  answer = limb_left;
					break;
				case Token.TOKEN_BOOLEAN:
					// Returning the left when the right is true gives false whenever either
					// operand is false, so min(true, false) and min(false, true) both give false.
					if (limb_right.booleanValue() == true)    answer = limb_left;
					break;
				default:
					String err = "Evaluator: Unable to compare types " + limb_left.getDataTypeString() + " and " + limb_right.getDataTypeString();
					System.err.println( err );
					answer = new Token( err );
					answer.setDataType( Token.TOKEN_ERROR );
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to compare types " + limb_left.getDataTypeString() + " and " + limb_right.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			answer = new Token( err );
			answer.setDataType( Token.TOKEN_ERROR );
		}

		stack.push(answer);
	}



	// *************************************************************************
	// * String functions
	// *************************************************************************


	// *************************************************************************
	/**
	 * Takes the top limb of a stack convertes it to a lower case string.  The
	 * converted value is placed on the stack.
	 * @param stack Where to extract and place tokens
	 * @param packet Where to look for and place attributes
	 */
	public final static void functionToLowerCase(Stack stack, ICapsulated packet)
	{
		Token ta = (Token) stack.pop();

		try
		{
			// toLowerCase() uses the default locale, so the same input can give different results
			// on machines with different locales.
			String str = ta.stringValue().toLowerCase();
			stack.push( new TokenString(str) );
		}
		catch (TokenConversionException tce)
		{
			if (ta.getDataType() != Token.TOKEN_ERROR)
			{
				ta = new Token("Unable to convert token " + ta.getDataTypeString() + " to a string because " + tce.getMessage() );
				ta.setDataType( Token.TOKEN_ERROR);
			}

			stack.push(ta);
		}
	}


	// *************************************************************************
	/**
	 * Takes the top limb of a stack convertes it to a upper case string.  The
	 * converted value is placed on the stack.
	 * @param stack Where to extract and place tokens
	 * @param packet Where to look for and place attributes
	 */
	public final static void functionToUpperCase(Stack stack, ICapsulated packet)
	{
		Token ta = (Token) stack.pop();

		try
		{
			// toUpperCase() uses the default locale and may change the length: "ß" becomes "SS".
			String str = ta.stringValue().toUpperCase();
			stack.push( new TokenString(str) );
		}
		catch (TokenConversionException tce)
		{
			if (ta.getDataType() != Token.TOKEN_ERROR)
			{
				String err = "Evaluator: Unable to convert token " + ta.getDataTypeString() + " to a string because " + tce.getMessage();
				System.err.println( err );
				ta = new Token( err );
				ta.setDataType( Token.TOKEN_ERROR);
			}

			stack.push(ta);
		}
	}



	// *************************************************************************
	/**
	 * Takes the top limb of a stack and converts it to a string value.  It then
	 * replaces it with a long value of its length.  If there are any problems converting to a 
	 * string then an error conversion is returned.
	 * @param stack Where to extract and place tokens
	 * @param packet Where to look for and place attributes
	 */
	public final static void functionLength(Stack stack, ICapsulated packet)
	{
		Token ta = (Token) stack.pop();

		try
		{
			// Length counts UTF-16 code units, so a character outside the Basic Multilingual Plane
			// counts as 2. The result is always a long token.
			long len = ta.stringValue().length();
			stack.push( new TokenLong(len));
		}
		catch (TokenConversionException tce)
		{
			if (ta.getDataType() != Token.TOKEN_ERROR)
			{
				String err = "Evaluator: Unable to convert token " + ta.getDataTypeString() + " to a string because " + tce.getMessage();
				System.err.println( err );
				ta = new Token( err );
				ta.setDataType( Token.TOKEN_ERROR);
			}

			stack.push(ta);
		}
	}


	// *************************************************************************
	/**
	 * Takes the top limb of a stack and converts it to a string value, removes white
	 * space from the beginning and the end and places the result on the stack.  If the
	 * value can not be converted to a string an error token is placed on the stack.
	 * @param stack Where to extract and place tokens
	 * @param packet Where to look for and place attributes
	 */
	public final static void functionTrim(Stack stack, ICapsulated packet)
	{
		Token ta = (Token) stack.pop();

		try
		{
			String str = ta.stringValue();
			// trim() removes every character up to U+0020 from both ends, control characters
			// included, but not other Unicode spaces.
			stack.push(new TokenString(str.trim()) );
		}
		catch (TokenConversionException tce)
		{
			if (ta.getDataType() != Token.TOKEN_ERROR)
			{
				String err = "Evaluator: Unable to convert token " + ta.getDataTypeString() + " to a string because " + tce.getMessage();
				System.err.println( err );
				ta = new Token( err );
				ta.setDataType( Token.TOKEN_ERROR);
			}

			stack.push(ta);
		}
	}



	// *************************************************************************
	/**
	 * Takes the top three limbs of the stack.  The first limb is the final parameter, the
	 * second limb is the starting parameter and the third parameter is the string to be
	 * manipulated.  It then replaces them with a String value.  If there are any problems converting to a 
	 * string or integer then an error conversion is returned.
	 * @param stack Where extract and place tokens
	 * @param packet Where to look for and place attributes
	 */
	public final static void functionSubstring(Stack stack, ICapsulated packet)
	{
		Token a_token = (Token) stack.pop();   // End index
		Token b_token = (Token) stack.pop();   // Begin index
		Token ta = (Token) stack.pop();   // Source

		try
		{
			String str = ta.stringValue();
			int start_pos = b_token.intValue();
			int end_pos = a_token.intValue();
			// The end index is exclusive, so substring("hello", 1, 3) gives "el". Out-of-range or
			// reversed indices throw StringIndexOutOfBoundsException, which the catch below takes.
			stack.push( new TokenString(str.substring(start_pos, end_pos) ) );
		}
		catch (TokenConversionException | StringIndexOutOfBoundsException tce)
		{
			String err = "Evaluator: Unable to substring() " + ta.getDataTypeString() + " from " + b_token.getDataTypeString() + " to " + a_token.getDataTypeString();
			System.err.println( err );
			Token token = new Token( err );
			token.setDataType( Token.TOKEN_ERROR );
			stack.push(token);
		}
	}



	// *************************************************************************
	/**
	 * Takes the top two limbs of the stack.  The first limb is matched against the string
	 * in the second limb to see if it is at the end of the string.  A TokenBoolean
	 * with the value true or false is placed on the stack.  
	 * If any of the type conversions do not work then an error token is placed on the stack.
	 * @param stack Where extract and place tokens
	 * @param packet Where to look for and place attributes
	 */
	public final static void functionEndsWith(Stack stack, ICapsulated packet)
	{
		// The suffix is on top and the source beneath it, so the call reads endsWith(source,
		// suffix).
		Token end_token = (Token) stack.pop();
		Token source_token = (Token) stack.pop();

		try
		{
			String str = source_token.stringValue();
			String end = end_token.stringValue();
			stack.push( new TokenBoolean(str.endsWith(end) ) );
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Invalid parameters to endsWith() " + source_token.getDataTypeString() + " with " + end_token.getDataTypeString();
			Token ta = new Token( err );
			System.err.println( err );
			ta.setDataType( Token.TOKEN_ERROR );
			stack.push(ta);
		}
	}





	// *************************************************************************
	/**
	 * Takes the top two limbs of the stack.  The first limb is matched against the string
	 * in the second limb to see if it in at the beginning of the string.  A TokenBoolean
	 * with the value true or false is placed on the stack.  
	 * If any of the type conversions do not work then an error token is placed on the stack.
	 * @param stack Where extract and place tokens
	 * @param packet Where to look for and place attributes
	 */
	public final static void functionStartsWith(Stack stack, ICapsulated packet)
	{
		// The prefix is on top and the source beneath it, so the call reads startsWith(source,
		// prefix).
		Token start_token = (Token) stack.pop();
		Token source_token = (Token) stack.pop();

		try
		{
			String str = source_token.stringValue();
			String end = start_token.stringValue();
			stack.push( new TokenBoolean(str.startsWith(end) ));
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to startsWith() " + source_token.getDataTypeString() + " with " + start_token.getDataTypeString();
			System.err.println( err );
			Token ta = new Token( err );
			ta.setDataType( Token.TOKEN_ERROR );
			stack.push(ta);
		}
	}



	// *************************************************************************
	/**
	 * Takes the top two limbs of the stack.  They are compared and the result
	 * is placed as a TokenLong.  If there
	 * are problems then a Token with an error is used.
	 * @param stack Where extract and place tokens
	 * @param packet Where to look for and place attributes
	 */
	public final static void functionCMP(Stack stack, ICapsulated packet)
	{
		Token right_token = (Token) stack.pop();
		Token left_token = (Token) stack.pop();
		// Starts as a long token and is replaced only by an error token, so the result is always
		// one or the other.
		Token ta = new TokenLong();

		try
		{
			switch (left_token.recommendConversionType(right_token))
			{
				case Token.TOKEN_STRING:
					// For strings the raw compareTo difference is stored, not -1/0/1: cmp("a",
					// "c") gives -2. Only the sign of a string result carries meaning.
					ta.setValue(left_token.stringValue().compareTo(right_token.stringValue()));
					break;
				case Token.TOKEN_DOUBLE:
				case Token.TOKEN_FLOAT:
					double dl = left_token.doubleValue();
					double dr = right_token.doubleValue();
					// NaN compares neither less nor equal, so any pair with a NaN gives 1.
					ta.setValue(dl < dr ? -1 : (dl == dr ? 0 : 1));
					break;
				case Token.TOKEN_LONG:
				case Token.TOKEN_INTEGER:
				case Token.TOKEN_SHORT:
				case Token.TOKEN_DATE:
					long ll = left_token.longValue();
					long lr = right_token.longValue();
					ta.setValue(ll < lr ? -1 : (ll == lr ? 0 : 1));
					break;
				case Token.TOKEN_BOOLEAN:
					boolean bl = left_token.booleanValue(),
					br = right_token.booleanValue();
					// false orders before true, so cmp(false, true) gives -1.
					ta.setValue(bl == br ? 0 : (bl == false ? -1 : 1));
					break;
				default:
					String err = "Evaluator: Unable to compare() " + left_token.getDataTypeString() + " with " + right_token.getDataTypeString();
					System.err.println( err );
					ta = new Token( err );
					ta.setDataType( Token.TOKEN_ERROR );
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to compare types " + left_token.getDataTypeString() + " and " + right_token.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			ta = new Token( err );
			ta.setDataType( Token.TOKEN_ERROR );
		}

		stack.push(ta);
	}



	// *************************************************************************
	/**
	 * Takes the top two limbs of the stack.  They are compared and the result
	 * is placed as a TokenLong.  If there
	 * are problems then a Token with an error is used.  Calls compareToIgnoreCase() on
	 * the String() objects.
	 * @param stack Where extract and place tokens
	 * @param packet Where to look for and place attributes
	 */
	public final static void functionCMPIgnoreCase(Stack stack, ICapsulated packet)
	{
		Token right_token = (Token) stack.pop();
		Token left_token = (Token) stack.pop();
		Token ta = new TokenLong();

		try
		{
			switch (left_token.recommendConversionType(right_token))
			{
				case Token.TOKEN_STRING:
					// Case is folded character by character, so cmpi("ABC", "abd") gives -1. The
					// numeric and boolean branches below behave exactly as in cmp().
					ta.setValue(left_token.stringValue().compareToIgnoreCase(right_token.stringValue()));
					break;
				case Token.TOKEN_DOUBLE:
				case Token.TOKEN_FLOAT:
					double dl = left_token.doubleValue();
					double dr = right_token.doubleValue();
					ta.setValue(dl < dr ? -1 : (dl == dr ? 0 : 1));
					break;
				case Token.TOKEN_LONG:
				case Token.TOKEN_INTEGER:
				case Token.TOKEN_SHORT:
				case Token.TOKEN_DATE:
					long ll = left_token.longValue();
					long lr = right_token.longValue();
					ta.setValue(ll < lr ? -1 : (ll == lr ? 0 : 1));
					break;
				case Token.TOKEN_BOOLEAN:
					boolean bl = left_token.booleanValue(),
					br = right_token.booleanValue();
					ta.setValue(bl == br ? 0 : (bl == false ? -1 : 1));
					break;
				default:
					String err = "Evaluator: Unable to compare() " + left_token.getDataTypeString() + " with " + right_token.getDataTypeString();
					System.err.println( err );
					ta = new Token( err );
					ta.setDataType( Token.TOKEN_ERROR );
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to compare types " + left_token.getDataTypeString() + " and " + right_token.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			ta = new Token( err );
			ta.setDataType( Token.TOKEN_ERROR );
		}

		stack.push(ta);
	}






	// *************************************************************************
	// * Normal operators (greater, less, equal, etc)
	// *************************************************************************





	// *************************************************************************
	/**
	 * Pops the top two values from the stack.  Logically tests for equality and
	 * places the result in a new token on the stack. If the contents can not be 
	 * extracted then an error message will be generated.  If there is a conversion
	 * problem it defaults to logic resulting in a false value.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorEqual(Stack stack)
	{
		Token ta = (Token)stack.pop();
		Token tb = (Token)stack.pop();
		TokenBoolean token = new TokenBoolean();

		try
		{
			// No path here produces an error token. A pair with no shared type, or a failed
			// conversion, yields a plain false.
			switch (tb.recommendConversionType(ta))
			{
				case Token.TOKEN_STRING:
					token.setValue(tb.stringValue().equals(ta.stringValue()));
					break;
				case Token.TOKEN_DOUBLE:
					// NaN equals nothing, itself included, so a NaN operand gives false here and
					// true in !=.
					token.setValue(tb.doubleValue() == ta.doubleValue() );
					break;
				case Token.TOKEN_FLOAT:
					// Float pairs compare at float precision, so values that differ only beyond
					// that precision count as equal.
					token.setValue(tb.floatValue() == ta.floatValue() );
					break;
				case Token.TOKEN_LONG:
				case Token.TOKEN_INTEGER:
				case Token.TOKEN_SHORT:
				case Token.TOKEN_DATE:
					token.setValue(tb.longValue() == ta.longValue() );
					break;
				case Token.TOKEN_BOOLEAN:
					token.setValue(tb.booleanValue() == ta.booleanValue() );
					break;
				default:
					System.err.println("Evaluator: Defaulting to false because can not compare (equal) types " + tb.getDataTypeString() + " and " + ta.getDataTypeString());
					token.setValue(false);  // Default to false on any comparison
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			System.err.println("Evaluator: Defaulting to false because can not compare (equal) types " + tb.getDataTypeString() + " and " + ta.getDataTypeString() + " because " + tce.getMessage());
			token.setValue(false);  // Default to false on any comparison
		}

		stack.push(token);
	}







	// *************************************************************************
	/**
	 * Pops the top two values from the stack.  Logically tests for inequality and
	 * places the result in a new token on the stack. If the contents can not be 
	 * extracted then an error message will be generated.  If there is a conversion
	 * problem it defaults to logic resulting in a true value.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorNotEqual(Stack stack)
	{
		Token ta = (Token)stack.pop();
		Token tb = (Token)stack.pop();
		TokenBoolean token = new TokenBoolean();

		try
		{
			// Every failure path yields true, the opposite of ==, so a != b stays the negation of
			// a == b even for pairs that cannot be compared.
			switch (tb.recommendConversionType(ta))
			{
				case Token.TOKEN_STRING:
					token.setValue( !tb.stringValue().equals(ta.stringValue()));
					break;
				case Token.TOKEN_DOUBLE:
					token.setValue( tb.doubleValue() != ta.doubleValue() );
					break;
				case Token.TOKEN_FLOAT:
					token.setValue( tb.floatValue() != ta.floatValue() );
					break;
				case Token.TOKEN_LONG:
				case Token.TOKEN_INTEGER:
				case Token.TOKEN_SHORT:
				case Token.TOKEN_DATE:
					token.setValue( tb.longValue() != ta.longValue() );
					break;
				case Token.TOKEN_BOOLEAN:
					token.setValue(( tb.booleanValue() != ta.booleanValue() ));
					break;
				default:
					System.err.println("Evaluator: Defaulting to true because can not compare (not equal) types " + tb.getDataTypeString() + " and " + ta.getDataTypeString());
					token.setValue(true);  // Default to true if invalid comparison
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			System.err.println("Evaluator: Defaulting to true because can not compare (not equal) types " + tb.getDataTypeString() + " and " + ta.getDataTypeString() + " because " + tce.getMessage());
			token.setValue(true);  // Default to true if invalid comparison
		}

		stack.push(token);
	}







	// *************************************************************************
	/**
	 * Pops the top two values from the stack.  Logically tests for less than and
	 * places the result in a new token on the stack. If the contents can not be 
	 * extracted then an error message will be generated.  If there is a conversion
	 * problem it defaults to logic resulting in a false value.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorLess(Stack stack)
	{
		Token ta = (Token)stack.pop();
		Token tb = (Token)stack.pop();
		TokenBoolean token = new TokenBoolean();

		try
		{
			switch (tb.recommendConversionType(ta))
			{
				case Token.TOKEN_STRING:
					// String ordering is by UTF-16 code unit and case-sensitive, so "Z" < "a" is
					// true.
					token.setValue(tb.stringValue().compareTo(ta.stringValue()) < 0);
					break;
				case Token.TOKEN_DOUBLE:
					token.setValue(tb.doubleValue() < ta.doubleValue() );
					break;
				case Token.TOKEN_FLOAT:
					token.setValue(tb.floatValue() < ta.floatValue() );
					break;
				case Token.TOKEN_LONG:
				case Token.TOKEN_INTEGER:
				case Token.TOKEN_SHORT:
				case Token.TOKEN_DATE:
					token.setValue(tb.longValue() < ta.longValue() );
					break;
				case Token.TOKEN_BOOLEAN:
					// Booleans order false before true, so only false < true is true.
					token.setValue( tb.booleanValue() == false && ta.booleanValue() == true);
					break;
				default:
					System.err.println("Evaluator: Defaulting to false because can not compare (less) types " + tb.getDataTypeString() + " and " + ta.getDataTypeString());
					token.setValue(false);  // Default to false on any comparison
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			System.err.println("Evaluator: Defaulting to false because can not compare (less) types " + tb.getDataTypeString() + " and " + ta.getDataTypeString() + " because " + tce.getMessage());
			token.setValue(false);  // Default to false on any comparison
		}

		stack.push(token);
	}








	// *************************************************************************
	/**
	 * Pops the top two values from the stack.  Logically tests for less than or equal and
	 * places the result in a new token on the stack. If the contents can not be 
	 * extracted then an error message will be generated.  If there is a conversion
	 * problem it defaults to logic resulting in a false value.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorLessEqual(Stack stack)
	{
		Token ta = (Token)stack.pop();
		Token tb = (Token)stack.pop();
		TokenBoolean token = new TokenBoolean();

		try
		{
			switch (tb.recommendConversionType(ta))
			{
				case Token.TOKEN_STRING:
					token.setValue(tb.stringValue().compareTo(ta.stringValue()) <= 0);
					break;
				case Token.TOKEN_DOUBLE:
					token.setValue(tb.doubleValue() <= ta.doubleValue() );
					break;
				case Token.TOKEN_FLOAT:
					token.setValue(tb.floatValue() <= ta.floatValue() );
					break;
				case Token.TOKEN_LONG:
				case Token.TOKEN_INTEGER:
				case Token.TOKEN_SHORT:
				case Token.TOKEN_DATE:
					token.setValue(tb.longValue() <= ta.longValue() );
					break;
				case Token.TOKEN_BOOLEAN:
					// false is <= anything, and anything is <= true.
					token.setValue( tb.booleanValue() == false || ta.booleanValue() == true);
					break;
				default:
					System.err.println("Evaluator: Defaulting to false because can not compare (less equal) types " + tb.getDataTypeString() + " and " + ta.getDataTypeString());
					token.setValue( false );  // Default to false on any comparison
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			System.err.println("Evaluator: Defaulting to false because can not compare (less equal) types " + tb.getDataTypeString() + " and " + ta.getDataTypeString() + " because " + tce.getMessage());
			token.setValue(false);  // Default to false on any comparison
		}

		stack.push(token);
	}






	// *************************************************************************
	/**
	 * Pops the top two values from the stack.  Logically tests for greater than and
	 * places the result in a new token on the stack. If the contents can not be 
	 * extracted then an error message will be generated.  If there is a conversion
	 * problem it defaults to logic resulting in a false value.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorGreater(Stack stack)
	{
		Token ta = (Token)stack.pop();
		Token tb = (Token)stack.pop();
		TokenBoolean token = new TokenBoolean();

		try
		{
			switch (tb.recommendConversionType(ta))
			{
				case Token.TOKEN_STRING:
					token.setValue(tb.stringValue().compareTo(ta.stringValue()) > 0);
					break;
				case Token.TOKEN_DOUBLE:
					token.setValue(tb.doubleValue() > ta.doubleValue() );
					break;
				case Token.TOKEN_FLOAT:
					token.setValue(tb.floatValue() > ta.floatValue() );
					break;
				case Token.TOKEN_LONG:
				case Token.TOKEN_INTEGER:
				case Token.TOKEN_SHORT:
				case Token.TOKEN_DATE:
					token.setValue(tb.longValue() > ta.longValue() );
					break;
				case Token.TOKEN_BOOLEAN:
					// Only true > false is true.
					token.setValue( ta.booleanValue() == false && tb.booleanValue() == true );
					break;
				default:
					System.err.println("Evaluator: Defaulting to false because can not compare (greater) types " + tb.getDataTypeString() + " and " + ta.getDataTypeString());
					token.setValue(false);  // Default to false on any comparison
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			System.err.println("Evaluator: Defaulting to false because can not compare (greater) types " + tb.getDataTypeString() + " and " + ta.getDataTypeString() + " because " + tce.getMessage());
			token.setValue(false);  // Default to false on any comparison
		}

		stack.push(token);
	}







	// *************************************************************************
	/**
	 * Pops the top two values from the stack.  Logically tests for greater than or equal and
	 * places the result in a new token on the stack. If the contents can not be 
	 * extracted then an error message will be generated.  If there is a conversion
	 * problem it defaults to logic resulting in a false value.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorGreaterEqual(Stack stack)
	{
		Token ta = (Token)stack.pop();
		Token tb = (Token)stack.pop();
		TokenBoolean token = new TokenBoolean();

		try
		{
			switch (tb.recommendConversionType(ta))
			{
				case Token.TOKEN_STRING:
					token.setValue(tb.stringValue().compareTo(ta.stringValue()) >= 0);
					break;
				case Token.TOKEN_DOUBLE:
					token.setValue(tb.doubleValue() >= ta.doubleValue() );
					break;
				case Token.TOKEN_FLOAT:
					token.setValue(tb.floatValue() >= ta.floatValue() );
					break;
				case Token.TOKEN_LONG:
				case Token.TOKEN_INTEGER:
				case Token.TOKEN_SHORT:
				case Token.TOKEN_DATE:
					token.setValue(tb.longValue() >= ta.longValue() );
					break;
				case Token.TOKEN_BOOLEAN:
					// true is >= anything, and anything is >= false.
					token.setValue( ta.booleanValue() == false || tb.booleanValue() == true );
					break;
				default:
					System.err.println("Evaluator: Defaulting to false because can not compare (greater equal) types " + tb.getDataTypeString() + " and " + ta.getDataTypeString());
					token.setValue(false);  // Default to false on any comparison
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			System.err.println("Evaluator: Defaulting to false because can not compare (greater equal) types " + tb.getDataTypeString() + " and " + ta.getDataTypeString() + " because " + tce.getMessage());
			token.setValue(false);  // Default to false on any comparison
		}

		stack.push(token);
	}


	// *************************************************************************
	// * Bitshift operators
	// *************************************************************************



	// *************************************************************************
	/**
	 * Performs the leftShift() operation which shifts the data towards the most
	 * significant bits without be concerned for sign.  The leftShift operation <<
	 * takes the top two elements from the stack, shifts the first value over to the 
	 * left by the number in the second and places the result on the stack.  
	 * Any decimal values in the shift value are truncated.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorLeftShift(Stack stack)
	{
		Token right=(Token)stack.pop(), left=(Token)stack.pop();
		long shift_amount = 0L;

		try
		{
			// The shift amount is read as a long and cast to int. Java then uses only the low five
			// bits for int and short shifts and the low six bits for long shifts, so 1 << 33 on an
			// int moves by 1 and gives 2.
			shift_amount = right.longValue();

			// The left operand's own type picks the branch, with no shared-type step. Only long,
			// int and short values shift; a double left operand gets an error token even when it
			// holds a whole number.
			switch (left.getDataType())
			{
				case Token.TOKEN_LONG:
					stack.push( new TokenLong(left.longValue() << (int)shift_amount));
					break;
				case Token.TOKEN_INTEGER:
					stack.push( new TokenInteger(left.intValue() << (int)shift_amount));
					break;
				case Token.TOKEN_SHORT:
					// A short is shifted as an int and then narrowed, so bits moved past bit 15
					// are lost: 0x4000 << 1 gives -32768.
					stack.push( new TokenShort((short)(left.shortValue() << (int)shift_amount)));
					break;
				default:
					String err = "Evaluator: Unable to leftShift() " + left.getDataTypeString() + " with " + right.getDataTypeString();
					System.err.println( err );
					Token token = new Token( err );
					token.setDataType( Token.TOKEN_ERROR );
					stack.push(token);
					break;
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to leftShift() " + left.getDataTypeString() + " with " + right.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			Token token = new Token( err );
			token.setDataType( Token.TOKEN_ERROR );
			stack.push(token);
		}
	}



	// *************************************************************************
	/**
	 * Pops the top two values from the stack.  Shifts the first value to the right
	 * the number of times indicated by the second value and places the result on
	 * the stack.  The operation is >> and it keeps the sign of the value.
	 * Any decimal values in the shift are truncated.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorRightShiftSign(Stack stack)
	{
		Token right=(Token)stack.pop(), left=(Token)stack.pop();
		long shift_amount;
		// token stays null for double, float and every type with no case, and the check after the
		// catch turns that into an error token.
		Token token = null;

		try
		{
			shift_amount = right.longValue();

			switch (left.getDataType())
			{
				case Token.TOKEN_LONG:
					token = new TokenLong(left.longValue() >> (int)shift_amount);
					break;
				case Token.TOKEN_INTEGER:
					token = new TokenInteger(left.intValue() >> (int)shift_amount);
					break;
				case Token.TOKEN_SHORT:
					token = new TokenShort((short)(left.shortValue() >> (int)shift_amount));
					break;
				case Token.TOKEN_DOUBLE:
				case Token.TOKEN_FLOAT:
					break;
                case Token.TOKEN_STRING:
                case Token.TOKEN_BOOLEAN:
                case Token.TOKEN_DATE:
                default:
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to rightShift() " + left.getDataTypeString() + " with " + right.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			token = new Token( err );
			token.setDataType( Token.TOKEN_ERROR );
		}

		// If no result was produced then the type is not supported
		if (token == null)
		{
			String err = "Evaluator: Unable to rightShift() " + left.getDataTypeString() + " with " + right.getDataTypeString();
			System.err.println( err );
			token = new Token( err );
			token.setDataType( Token.TOKEN_ERROR );
		}

		stack.push(token);
	}



	// *************************************************************************
	/**
	 * Shifts the first value to the right the number of times indicated by 
	 * the second value and places the result on the stack.  The operator is
	 * >>> and shifts the values shifting in zeros from the high side.  This
	 * is not the usual division by 2^n as the sign is ignored.  Any decimal
	 * values in the shift are truncated.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorRightShift0(Stack stack)
	{
		Token right=(Token)stack.pop(), left=(Token)stack.pop();
		long shift_amount;
		// As in the signed shift, a null token after the switch marks an unsupported type.
		Token token = null;


		try
		{
			shift_amount = right.longValue();

			switch (left.getDataType())
			{
				case Token.TOKEN_LONG:
					token = new TokenLong(left.longValue() >>> (int)shift_amount);
					break;
				case Token.TOKEN_INTEGER:
					token = new TokenInteger(left.intValue() >>> (int)shift_amount);
					break;
				case Token.TOKEN_SHORT:
					// The short is sign-extended to int before >>>, and the cast keeps only the
					// low 16 bits, so a negative short stays negative. -1 >>> 1 is 0x7FFFFFFF as
					// an int and narrows back to -1.
					token = new TokenShort((short)(left.shortValue() >>> (int)shift_amount));
					break;
				case Token.TOKEN_DOUBLE:
				case Token.TOKEN_FLOAT:
					break;
                case Token.TOKEN_STRING:
                case Token.TOKEN_BOOLEAN:
                case Token.TOKEN_DATE:
                default:
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to rightShift0() " + left.getDataTypeString() + " with " + right.getDataTypeString() + " because " + tce.getMessage();
			token = new Token( err );
			System.err.println( err );
			token.setDataType( Token.TOKEN_ERROR );
		}

		// If no result was produced then the type is not supported
		if (token == null)
		{
			String err = "Evaluator: Unable to rightShift0() " + left.getDataTypeString() + " with " + right.getDataTypeString();
			System.err.println( err );
			token = new Token( err );
			token.setDataType( Token.TOKEN_ERROR );
		}

		stack.push(token);
	}


	// *************************************************************************
	// * Arithmetic operators
	// *************************************************************************


	// *************************************************************************
	/**
	 * Performs a modulo operation on the two elements.  The result is placed 
	 * on the stack.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorModulo(Stack stack)
	{
		Token right=(Token)stack.pop(), left=(Token)stack.pop();
		// token stays null for types with no branch, and the check after the catch turns that into
		// an error token.
		Token token = null;

		try
		{
			switch (left.recommendConversionType(right))
			{
				case Token.TOKEN_DOUBLE:
				case Token.TOKEN_FLOAT:
					// IEEEremainder rounds the quotient to the nearest integer instead of
					// truncating it. So 5.0 % 3.0 gives -1.0 here (5 - 3*2), where Java's %
					// operator would give 2.0.
					token = new TokenDouble( Math.IEEEremainder( left.doubleValue(), right.doubleValue() ));
					break;
				case Token.TOKEN_LONG:
					// Integer remainders take the sign of the left operand: -7 % 3 gives -1. A
					// zero right operand throws ArithmeticException, which the catch below takes.
					token = new TokenLong( left.longValue() % right.longValue());
					break;
				case Token.TOKEN_INTEGER:
					token = new TokenInteger(left.intValue() % right.intValue());
					break;
				case Token.TOKEN_SHORT:
					token = new TokenShort( (short) (left.shortValue() % right.shortValue()));
					break;
				case Token.TOKEN_DATE:
					// A date pair yields a plain long remainder, not a date.
					token = new TokenLong( left.longValue() % right.longValue());
					break;
                case Token.TOKEN_STRING:
                case Token.TOKEN_BOOLEAN:
                default:
			}
		}
		catch (TokenConversionException | ArithmeticException tce)
		{
			String err = "Evaluator: Unable to modulo() " + left.getDataTypeString() + " with " + right.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			token = new Token( err );
			token.setDataType( Token.TOKEN_ERROR );
		}

		// If no result was produced then the types are not supported
		if (token == null)
		{
			String err = "Evaluator: Unable to modulo() " + left.getDataTypeString() + " with " + right.getDataTypeString();
			System.err.println( err );
			token = new Token( err );
			token.setDataType( Token.TOKEN_ERROR );
		}

		stack.push(token);
	}





	// *************************************************************************
	/**
	 * Pops the top two values from the stack.  Calculates left ^ rights and places 
	 * the result on the stack.  If there are any conversion problems an error token is placed.   
	 * The result is always a double value regardless of the input.
	 * @param stack Where to look for and place tokens
	 */
	public final static void operatorPower(Stack stack)
	{
		Token right=(Token)stack.pop(), left=(Token)stack.pop();
		Token token = null;

		try
		{
			switch (left.recommendConversionType(right))
			{
				case Token.TOKEN_FLOAT:
				case Token.TOKEN_DOUBLE:
					token = new TokenDouble( Math.pow( left.doubleValue(), right.doubleValue() ));
					break;
				case Token.TOKEN_SHORT:
				case Token.TOKEN_INTEGER:
				case Token.TOKEN_LONG:
					// Math.pow works in double, so long operands are widened first and the result
					// is a double: 2 ^ 10 gives 1024.0. Values above 2^53 can lose low digits in
					// the widening.
					token = new TokenDouble( Math.pow( left.longValue(), right.longValue() ));
					break;
				default:
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to power() " + left.getDataTypeString() + " with " + right.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			token = new Token( err );
			token.setDataType( Token.TOKEN_ERROR );
		}

		// If no result was produced then the types are not supported
		if (token == null)
		{
			String err = "Evaluator: Unable to power() " + left.getDataTypeString() + " with " + right.getDataTypeString();
			System.err.println( err );
			token = new Token( err );
			token.setDataType( Token.TOKEN_ERROR );
		}

		stack.push(token);
	}



	// *************************************************************************
	/**
	 * Does absolutely nothing.
	 * @param stack Where to look for and place tokens
	 */
	public final static void unaryPlus(Stack stack)
	{

	}


	// *************************************************************************
	/**
	 * Pops the top value from the stack, negates it (negative number, complement of
	 * boolean) and places the result back on the stack.  If there
	 * are any problems, or a string or date is supplied, an error token is placed
	 * on the stack.
	 * @param stack Where to look for and place tokens
	 */
	public final static void unaryMinus(Stack stack)
	{
		Token token = (Token)stack.pop();
		Token newToken = null;

		try
		{
			switch(token.getDataType())
			{
				case Token.TOKEN_DOUBLE:
					// Negating the most negative value wraps back to itself: -(-2147483648) is
					// -2147483648 for ints, and for shorts -(-32768) narrows to -32768.
					newToken = new TokenDouble( -1 * token.doubleValue() );
					break;
				case Token.TOKEN_FLOAT:
					newToken = new TokenFloat( -1 * token.floatValue() );
					break;
				case Token.TOKEN_LONG:
					newToken = new TokenLong( -1 * token.longValue() );
					break;
				case Token.TOKEN_INTEGER:
					newToken = new TokenInteger( -1 * token.intValue() );
					break;
				case Token.TOKEN_SHORT:
					newToken = new TokenShort( (short) (-1 * token.shortValue() ));
					break;
				case Token.TOKEN_BOOLEAN:
					// For booleans, unary minus is logical NOT.
					newToken = new TokenBoolean( !token.booleanValue() );
					break;
                case Token.TOKEN_STRING:
                case Token.TOKEN_DATE:
                default:
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to unaryMinus() " + token.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			newToken = new Token( err );
			newToken.setDataType( Token.TOKEN_ERROR );
		}

		// If no result was produced then the type is not supported
		if (newToken == null)
		{
			String err = "Evaluator: Unable to unaryMinus() " + token.getDataTypeString();
			System.err.println( err );
			newToken = new Token( err );
			newToken.setDataType( Token.TOKEN_ERROR );
		}

		stack.push(newToken);
	}




	// *************************************************************************
	/**
	 * Pops the top value from the stack, adds 1 to it, and places the result back
	 * onthe stack.  Boolean values are negated.  If the value is a string or error
	 * then an error token is placed on the stack.
	 * @param stack Where to look for and place tokens
	 */
	public final static void unaryPlus2(Stack stack)
	{
		Token token = (Token)stack.pop();
		Token newToken = null;

		try
		{
			switch(token.getDataType())
			{
				case Token.TOKEN_DOUBLE:
					newToken = new TokenDouble( token.doubleValue() + 1 );
					break;
				case Token.TOKEN_FLOAT:
					newToken = new TokenFloat( token.floatValue() + 1 );
					break;
				case Token.TOKEN_LONG:
					newToken = new TokenLong( token.longValue() + 1 );
					break;
				case Token.TOKEN_INTEGER:
					newToken = new TokenInteger( token.intValue() + 1 );
					break;
				case Token.TOKEN_SHORT:
					newToken = new TokenShort( (short) (token.shortValue() + 1 ));
					break;
				case Token.TOKEN_DATE:
					// A date moves by 1 in its long value and stays a date.
					newToken = new TokenDate( token.longValue() + 1 );
					break;
				case Token.TOKEN_BOOLEAN:
					// Increment on a boolean flips it, exactly as decrement does.
					newToken = new TokenBoolean( !token.booleanValue() );
					break;
                case Token.TOKEN_STRING:
                default:
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to unaryPlus2() " + token.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			newToken = new Token( err );
			newToken.setDataType( Token.TOKEN_ERROR );
		}

		// If no result was produced then the type is not supported
		if (newToken == null)
		{
			newToken = new Token("Unable to unaryPlus2() " + token.getDataTypeString() );
			newToken.setDataType( Token.TOKEN_ERROR );
		}

		stack.push(newToken);

	}






	// *************************************************************************
	/**
	 * Pops the top value from the stack, subtracts 1 from it, and places the result back
	 * onthe stack.
	 * @param stack Where to look for and place tokens
	 */
	public final static void unaryMinus2(Stack stack)
	{
		Token token = (Token)stack.pop();
		Token newToken = null;

		try
		{
			switch(token.getDataType())
			{
				case Token.TOKEN_DOUBLE:
					newToken = new TokenDouble( token.doubleValue() - 1 );
					break;
				case Token.TOKEN_FLOAT:
					newToken = new TokenFloat( token.floatValue() - 1 );
					break;
				case Token.TOKEN_LONG:
					newToken = new TokenLong( token.longValue() - 1 );
					break;
				case Token.TOKEN_INTEGER:
					newToken = new TokenInteger( token.intValue() - 1 );
					break;
				case Token.TOKEN_SHORT:
					// The decrement is computed in int and narrowed, so (short)(-32768 - 1) wraps
					// to 32767.
					newToken = new TokenShort( (short) (token.shortValue() - 1 ));
					break;
				case Token.TOKEN_DATE:
					newToken = new TokenDate( token.longValue() - 1 );
					break;
				case Token.TOKEN_BOOLEAN:
					newToken = new TokenBoolean( !token.booleanValue() );
					break;
                case Token.TOKEN_STRING:
                default:
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to unaryMinus() " + token.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			newToken = new Token( err );
			newToken.setDataType( Token.TOKEN_ERROR );
		}

		// If no result was produced then the type is not supported
		if (newToken == null)
		{
			String err = "Evaluator: Unable to unaryMinus() " + token.getDataTypeString();
			System.err.println( err );
			newToken = new Token( err );
			newToken.setDataType( Token.TOKEN_ERROR );
		}

		stack.push(newToken);
	}





	// *************************************************************************
	/**
	 * Pops the top value from the stack, logically negates it, and places the result 
	 * back onthe stack.  For numeric values a value of the same type is placed on
	 * the stack that is 1 for zero and 0 for non-zero values.  Boolean values are
	 * logically negated.  If there were any problems converting the value, then an
	 * error token is placed on the stack.
	 * @param stack Where to look for and place tokens
	 */
	public final static void unaryBang(Stack stack)
	{
		Token token = (Token)stack.pop();
		Token newToken = null;

		try
		{
			switch(token.getDataType())
			{
				case Token.TOKEN_DOUBLE:
					// The result keeps the operand's numeric type instead of becoming a boolean:
					// !5 gives 0 and !0 gives 1. NaN is not equal to 0.0, so !NaN gives 0.
					newToken = new TokenDouble( token.doubleValue() == 0.0 ? 1 : 0 );
					break;
				case Token.TOKEN_FLOAT:
					newToken = new TokenFloat( token.floatValue() == 0.0f ? 1 : 0 );
					break;
				case Token.TOKEN_LONG:
					newToken = new TokenLong( token.longValue() == 0 ? 1 : 0 );
					break;
				case Token.TOKEN_INTEGER:
					newToken = new TokenInteger( token.intValue() == 0 ? 1 : 0 );
					break;
				case Token.TOKEN_SHORT:
					newToken = new TokenShort( token.shortValue() == 0 ? (short)1 : (short)0  );
					break;
				case Token.TOKEN_BOOLEAN:
					newToken = new TokenBoolean( !token.booleanValue() );
					break;
                case Token.TOKEN_STRING:
                case Token.TOKEN_DATE:
                default:
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to unaryBang() " + token.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			newToken = new Token( err );
			newToken.setDataType( Token.TOKEN_ERROR );
		}

		// If no result was produced then the type is not supported
		if (newToken == null)
		{
			String err = "Evaluator: Unable to unaryBang() " + token.getDataTypeString();
			System.err.println( err );
			newToken = new Token( err );
			newToken.setDataType( Token.TOKEN_ERROR );
		}

		stack.push(newToken);
	}



	// *************************************************************************
	/**
	 * Pops the top value from the stack, negates it bit by bit, and places the result 
	 * back on the stack.  Boolean values are logically negated.  If there were 
	 * any problems converting the value, then an error token is placed on the stack.
	 * @param stack Where to look for and place tokens
	 */
	public final static void unaryTwiddle(Stack stack)
	{
		Token token = (Token)stack.pop();
		Token newToken = null;

		try
		{
			switch(token.getDataType())
			{
				case Token.TOKEN_LONG:
					newToken = new TokenLong( ~token.longValue() );
					break;
				case Token.TOKEN_INTEGER:
					newToken = new TokenInteger( ~token.intValue() );
					break;
				case Token.TOKEN_SHORT:
					// ~ on a short works on the promoted int and narrows back, so ~0 gives -1 and
					// ~(-1) gives 0.
					newToken = new TokenShort( (short) ~token.shortValue() );
					break;
				case Token.TOKEN_BOOLEAN:
					newToken = new TokenBoolean( !token.booleanValue() );
					break;
				case Token.TOKEN_DOUBLE:
				case Token.TOKEN_FLOAT:
				case Token.TOKEN_STRING:
				case Token.TOKEN_DATE:
				default:
			}
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable to unaryTwiddle() " + token.getDataTypeString() + " because " + tce.getMessage();
			System.err.println( err );
			newToken = new Token( err );
			newToken.setDataType( Token.TOKEN_ERROR );
		}

		// If no result was produced then the type is not supported
		if (newToken == null)
		{
			String err = "Evaluator: Unable to unaryTwiddle() " + token.getDataTypeString();
			System.err.println( err );
			newToken = new Token( err );
			newToken.setDataType( Token.TOKEN_ERROR );
		}

		stack.push(newToken);
	}





	// *************************************************************************
	// * Regexp functions
	// *************************************************************************


	// *************************************************************************
	/**
	 * This takes a boolean match of two elements.
	 * Note that bmatch takes the regex first!!
	 * @param stack Where to find the tokens and place the result.
	 * @param packet The packet to look for attributes in.
	 */
	public final static void functionBRegexp(Stack stack, ICapsulated packet)
	{
		BMatch(stack, packet);
	}



	// *************************************************************************
	/**
	 * This takes a count of the number of matching regexps.
	 * Note that imatch takes the regex first!!
	 * @param stack Where to find the tokens and place the result.
	 * @param packet The packet to look for attributes in.
	 */
	public final static void functionIRegexp(Stack stack, ICapsulated packet)
	{
		IMatch(stack, packet);
	}



	// *************************************************************************
	/**
	 * This takes returns the first match of the regexp
	 * @param stack Where to find the tokens and place the result.
	 * @param packet The packet to look for attributes in.
	 */
	public final static void functionSRegexp(Stack stack, ICapsulated packet)
	{
		SMatch(stack, packet);
	}






	// *************************************************************************
	/**
	 * This takes a boolean match of two elements
	 * Note that bmatch takes the regex first!!
	 * @param stack Where to find the tokens and place the result.
	 * @param packet The packet to look for attributes in.
	 */
	private final static void BMatch(Stack stack, ICapsulated packet)
	{
		try
		{
			// The order MUST be correct here!!!
			// Remember all functions POP off of the stack.
			Token to_match = (Token)stack.pop();
			// The string to test is on top and the regex beneath it, so the call reads
			// bregexp(regex, string).
			Token regexp = (Token)stack.pop();


			String theRegex = regexp.stringValue();
			String theString = to_match.stringValue();


			// The pattern is compiled on every call. An invalid regex becomes an error token
			// through the PatternSyntaxException catch.
			Pattern pattern = Pattern.compile( theRegex );
			Matcher matcher = pattern.matcher( theString );

			// find() looks for the pattern anywhere in the string, not for a whole-string match,
			// so bregexp("b", "abc") is true. A full match needs ^ and $ in the pattern.
			if (matcher.find() == true)
				stack.push( new TokenBoolean(true) );
			else
				stack.push( new TokenBoolean(false) );
		}
		catch (TokenConversionException tce)
		{
			Token ta = new Token("Unable perform a BMatch because " + tce.getMessage() );
			ta.setDataType(Token.TOKEN_ERROR);
			stack.push(ta);
		}
		catch (PatternSyntaxException pse)
		{
			Token ta = new Token("Unable perform a BMatch because " + pse.getMessage() );
			ta.setDataType(Token.TOKEN_ERROR);
			stack.push(ta);
		}
	}







	// *************************************************************************
	/**
	 * This takes a count of the number of matching regexps.
	 * @param stack Where to find the tokens and place the result.
	 * @param packet The packet to look for attributes in.
	 */
	private final static void IMatch(Stack stack, ICapsulated packet)
	{
		try
		{
			// Remember all functions POP off of the stack.
			// so the order is reversed!!!
			Token to_match = (Token)stack.pop();
			Token regexp = (Token)stack.pop();
			String theRegex = regexp.stringValue();
			String theString = to_match.stringValue();


			Pattern pattern = Pattern.compile( theRegex );
			Matcher matcher = pattern.matcher( theString );

			int count = 0;
			// find() resumes after each match, so matches do not overlap: iregexp("aa", "aaaa")
			// gives 2. A pattern that can match nothing matches at every position, end included:
			// iregexp("x*", "abc") gives 4.
			while (matcher.find() == true)
				count++;

			stack.push( new TokenInteger(count) );
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable perform an IMatch because " + tce.getMessage();
			System.err.println( err );
			Token ta = new Token( err );
			ta.setDataType(Token.TOKEN_ERROR);
			stack.push(ta);
		}
		catch (Exception e)
		{
			// This broader catch also covers PatternSyntaxException, so an invalid regex gives an
			// error token here too.
			String err = "Evaluator: Unable perform an IMatch because " + e.getMessage();
			System.err.println( err );
			Token ta = new Token( err );
			ta.setDataType(Token.TOKEN_ERROR);
			stack.push(ta);

		}
	}




	// *************************************************************************
	/**
	 * This places the first match of the regexp on the stack
	 * @param stack Where to find the tokens and place the result.
	 * @param packet The packet to look for attributes in.
	 */
	private final static void SMatch(Stack stack, ICapsulated packet)
	{
		try
		{
			Token to_match = (Token)stack.pop();
			Token regexp = (Token)stack.pop();
			String theRegex = regexp.stringValue();
			String theString = to_match.stringValue();

			Pattern pattern = Pattern.compile( theRegex );
			Matcher matcher = pattern.matcher( theString );

			boolean result = matcher.find();
			// No match pushes an empty string, and so does a pattern whose first match is empty;
			// the result alone does not tell the two apart.
			if (result)
			{
				// group() is the whole first match, not a capture group: sregexp("[0-9]+",
				// "ab12cd34") gives "12".
				String val = matcher.group();
				stack.push( new TokenString(val) );
			}

			else
				stack.push( new TokenString("") ); // Default if there are no matches is empty string
		}
		catch (TokenConversionException tce)
		{
			String err = "Evaluator: Unable perform a SMatch because " + tce.getMessage();
			System.err.println( err );
			Token ta = new Token( err );
			ta.setDataType(Token.TOKEN_ERROR);
			stack.push(ta);
		}
		catch (PatternSyntaxException pse)
		{
			String err = "Evaluator: Unable perform a SMatch because " + pse.getMessage();
			System.err.println( err );
			Token ta = new Token( err );
			ta.setDataType(Token.TOKEN_ERROR);
			stack.push(ta);
		}
	}




	// *************************************************************************
	/**
	 * Accepts a Token operator and two or more limbs on the stack and converts
	 * them to a single limb (result) at the end of evaluation of the stack.
	 * @param stack Where to find the tokens and place the result.
	 * @param op The operation to perform on the above elements of the tokens.
	 * @param packet The packet to look for attributes in.
	 */
	public final static void functionEvaluate(Stack stack, TokenFunction op, ICapsulated packet)
	throws TokenException
	{
		// A named function ends in FuncState, every other state is an operator
		if (op.getLastParsedState() == Tokenizer.FuncState) {
			// Names are matched case-insensitively and include the opening parenthesis, so a
			// function token must carry "abs(" and not "abs". A name with no match throws below
			// instead of pushing an error token.
			if (op.getName().equalsIgnoreCase( "abs(" ))
				functionAbs(stack, packet);

			else if (op.getName().equalsIgnoreCase( "acos(" ))
				functionAcos(stack, packet);

			else if (op.getName().equalsIgnoreCase( "asin(" ))
				functionAsin(stack, packet);

			else if (op.getName().equalsIgnoreCase( "atan(" ))
				functionAtan(stack, packet);

			else if (op.getName().equalsIgnoreCase( "boolean(" ))
				functionBoolean(stack, packet);

			else if (op.getName().equalsIgnoreCase( "bregexp(" ))
				functionBRegexp(stack, packet);

			else if (op.getName().equalsIgnoreCase( "ceil(" ))
				functionCeil(stack, packet);

			else if (op.getName().equalsIgnoreCase( "cmp(" ))
				functionCMP(stack, packet);

			else if (op.getName().equalsIgnoreCase( "cmpi(" ))
				functionCMPIgnoreCase(stack, packet);

			else if (op.getName().equalsIgnoreCase( "cos(" ))
				functionCos(stack, packet);

			else if (op.getName().equalsIgnoreCase( "date(" ))
				functionDate(stack, packet);

			else if (op.getName().equalsIgnoreCase( "double(" ))
				functionDouble(stack, packet);

			else if (op.getName().equalsIgnoreCase( "endsWith(" ))
				functionEndsWith(stack, packet);

			else if (op.getName().equalsIgnoreCase( "exp(" ))
				functionExp(stack, packet);

			else if (op.getName().equalsIgnoreCase( "exist(" ))
				functionExist(stack, packet);

			else if (op.getName().equalsIgnoreCase( "float(" ))
				functionFloat(stack, packet);

			else if (op.getName().equalsIgnoreCase( "floor(" ))
				functionFloor(stack, packet);

			else if (op.getName().equalsIgnoreCase( "int(" ))
				functionInteger(stack, packet);

			else if (op.getName().equalsIgnoreCase( "integer(" ))
				functionInteger(stack, packet);

			else if (op.getName().equalsIgnoreCase( "iregexp(" ))
				functionIRegexp(stack, packet);

			else if (op.getName().equalsIgnoreCase( "length(" ))
				functionLength(stack, packet);

			else if (op.getName().equalsIgnoreCase( "log(" ))
				functionLog(stack, packet);

			else if (op.getName().equalsIgnoreCase( "long(" ))
				functionLong(stack, packet);

			else if (op.getName().equalsIgnoreCase( "max(" ))
				functionMax(stack, packet);

			else if (op.getName().equalsIgnoreCase( "min(" ))
				functionMin(stack, packet);

			else if (op.getName().equalsIgnoreCase( "rint(" ))
				functionRint(stack, packet);

			else if (op.getName().equalsIgnoreCase( "round(" ))
				functionRound(stack, packet);

			else if (op.getName().equalsIgnoreCase( "read(" ))
				functionRead(stack, packet);

			else if (op.getName().equalsIgnoreCase( "short(" ))
				functionShort(stack, packet);

			else if (op.getName().equalsIgnoreCase( "sin(" ))
				functionSin(stack, packet);

			else if (op.getName().equalsIgnoreCase( "sqrt(" ))
				functionSqrt(stack, packet);

			else if (op.getName().equalsIgnoreCase( "sregexp(" ))
				functionSRegexp(stack, packet);

			else if (op.getName().equalsIgnoreCase( "startsWith(" ))
				functionStartsWith(stack, packet);

			else if (op.getName().equalsIgnoreCase( "string(" ))
				functionString(stack, packet);

			else if (op.getName().equalsIgnoreCase( "substring(" ))
				functionSubstring(stack, packet);

			else if (op.getName().equalsIgnoreCase( "tan(" ))
				functionTan(stack, packet);

			else if (op.getName().equalsIgnoreCase( "toLowerCase(" ))
				functionToLowerCase(stack, packet);

			else if (op.getName().equalsIgnoreCase( "toUpperCase(" ))
				functionToUpperCase(stack, packet);

			else if (op.getName().equalsIgnoreCase( "trim(" ))
				functionTrim(stack, packet);

			else if (op.getName().equalsIgnoreCase( "write(" ))
				functionWrite(stack, packet);

			else
			{
				String err = "Evaluator: Unexpected function name " + op.getName();
				System.err.println( err );
				throw new TokenException( err );
			}
		}
		else
		{
			// An unknown operator state throws TokenException instead of pushing an error token.
			// One unrecognised operator therefore aborts the whole evaluation, while a bad operand
			// only produces an error token that flows on through the stack.
			switch(op.getLastParsedState())
			{
				case Tokenizer.BarState: operatorBitwiseOr(stack); break;
				case Tokenizer.BarState2: operatorLogicalOr(stack); break;
				case Tokenizer.AmpState: operatorBitwiseAnd(stack); break;
				case Tokenizer.AmpState2: operatorLogicalAnd(stack); break;
				case Tokenizer.CaretState: operatorXOR(stack); break;
				case Tokenizer.EqualState2: operatorEqual(stack); break;
				case Tokenizer.BangState: unaryBang(stack); break;
				case Tokenizer.BangEqState: operatorNotEqual(stack); break;
				case Tokenizer.LessState: operatorLess(stack); break;
				case Tokenizer.LessEqState: operatorLessEqual(stack); break;
				case Tokenizer.LessState2: operatorLeftShift(stack); break;
				case Tokenizer.GreatState: operatorGreater(stack); break;
				case Tokenizer.GreatEqState: operatorGreaterEqual(stack); break;
				case Tokenizer.GreatState2: operatorRightShiftSign(stack); break;
				case Tokenizer.GreatState3: operatorRightShift0(stack); break;
				case Tokenizer.PlusState:
					// The operator specific type selects the two-operand form. Any other value
					// treats + as unary, which leaves the operand on the stack as it is.
					if (op.getSpecificType() == ParsingToken.SPECIFIC_TYPE_OPERATOR) operatorAdd(stack);
					else unaryPlus(stack);
					break;
				case Tokenizer.PlusState2: unaryPlus2(stack); break;
				case Tokenizer.MinusState:
					if (op.getSpecificType() == ParsingToken.SPECIFIC_TYPE_OPERATOR) operatorSubtract(stack);
					else unaryMinus(stack);
					break;
				case Tokenizer.MinusState2: unaryMinus2(stack); break;
				case Tokenizer.MultState: operatorMultiply(stack); break;
				case Tokenizer.MultState2: operatorPower(stack); break;
				case Tokenizer.DivState: operatorDivide(stack); break;
				case Tokenizer.PercentState: operatorModulo(stack); break;
				case Tokenizer.TwiddleState: unaryTwiddle(stack); break;
				default:
					String err = "Evaluator: Unable to evaluate function because unexpected type: " + op.getLastParsedStateString();
					System.err.println( err );
					throw new TokenException( err );
			}
		}
	}






	// *************************************************************************
	/**
	 * Accepts a list of Tokens that are RPN compatible and processes them
	 * until there is only a single element stored in the stack.  The
	 * container that holds the result is extracted into an object and returned.
	 * @param list The RPN list of tokens.
	 */
	public final static Object rpnEvaluateToObject(List list)
	 throws TokenException
	{
		return rpnEvaluateToObject(list, (ICapsulated)null);
	}

 	// *************************************************************************
 	/**
 	 * Accepts a list of Tokens that are RPN compatible and processes them
 	 * until there is only a single element stored in the stack.  The
 	 * container that holds the result is extracted into an object and returned.
	 * The Tokens in the list are applied to the packet passed into the function
 	 * @param list The RPN list of tokens.
 	 * @param packet The packet to look for or place attributes in.
 	 */
 	public final static Object rpnEvaluateToObject(List list, ICapsulated packet)
 	 throws TokenException
	{
		// When the list is empty, rpnEvaluate gives null and objectValue() below throws
		// NullPointerException. Otherwise the result is the token's plain value or, when that is
		// null, the Token itself, so callers must be ready for a Token instance.
		Token result_token;
		Object ret_object;

		// Evaluate the list against the packet
		result_token = rpnEvaluate(list, packet);

		// Extract the result token to an object
		ret_object = result_token.objectValue();

		// If the container was valid return that, otherwise return the token
		if (ret_object != null) return ret_object;
		else return result_token;
	}





	// *************************************************************************
	/**
	 * Accepts a list of Tokens that are RPN compatible and processes them
	 * until there is only a single element stored in the stack.  The
	 * container that holds the result is returned.
	 * @param list The RPN list of tokens.
	 */
	public final static Token rpnEvaluate(List list)
	 throws TokenException
	{
		return rpnEvaluate(list, (ICapsulated)null);
	}





	// *************************************************************************
	/**
	 * Accepts a list of Tokens that are RPN compatible and processes them
	 * until there is only a single element stored in the stack.  The
	 * container that holds the result is returned.
	 * @param list The RPN list of tokens.
	 * @param packet An optional packet to pull parameters from.
	 */
	public final static Token rpnEvaluate(List list, ICapsulated packet)
	 throws TokenException
	{
		// An empty list returns null instead of throwing.
		if (list.isEmpty() == true) return null;

		// Too few operands for an operator make stack.pop() throw EmptyStackException, which no
		// method here catches.
		Stack stack = new Stack();
		Iterator it = list.iterator();
		Token token;

		while (it.hasNext() == true)
		{
			token = (Token)it.next();

			// Depending on the type of token we will do something different
			switch (token.getDataType())
			{
					// An error token can not be evaluated
				case Token.TOKEN_ERROR:
					// Only error tokens in the input list stop evaluation. An error token produced
					// by an operator is pushed like any other value and can become the final
					// result.
					String err = "Evaluator: Unable to evaluate a token with data type " + token.getDataTypeString();
					System.err.println( err );
					throw new TokenException( err );

					// A function or operator is executed
				case Token.TOKEN_FUNCTION:
					functionEvaluate(stack, (TokenFunction)token, packet);
					break;

					// Anything else is a value so we just push it
				case Token.TOKEN_BOOLEAN:
				case Token.TOKEN_DOUBLE:
				case Token.TOKEN_FLOAT:
				case Token.TOKEN_LONG:
				case Token.TOKEN_INTEGER:
				case Token.TOKEN_SHORT:
				case Token.TOKEN_DATE:
				case Token.TOKEN_STRING:
				default:
					// Value types, and any type not listed, are pushed as operands.
					stack.push( token );
					break;
			}
		}


		// If there is a single element on the stack then return it
		if (stack.size() == 1)
		{
			// Exactly one value must remain. "1 2" with no operator leaves two values and throws
			// below.
			return ((Token)stack.pop());
		}

		// If there is more or less than a single element then it is an error
		else
		{
			String err = "Evaluator: Evaluation did not complete, stack size is not one";
			System.err.println( err );
			throw new TokenException( err );
		}
	}






	// *************************************************************************
	/**
	 * Processes the passed in expression from infix to reverse polish notation
	 * evaluates it and returns the result.
	 * @param expression The expression to be evaluated.
	 */
	public final static Token evaluate(String expression)
	 throws TokenException, TokenConversionException
	{
		return evaluate(expression, (ICapsulated)null);
	}


	// *************************************************************************
	/**
	 * Processes the passed in expression from infix to reverse polish notation
	 * evaluates it and returns the result.
	 * @param expression The expression to be evaluated.
	 * @param packet The packet of attributes that may be a source or destination.
	 */
	public final static Token evaluate(String expression, ICapsulated packet)
	 throws TokenException, TokenConversionException
	{
		// Build the tokens in RPN form for evaluation by the rpnEvaluate function
		List rpn_tokens = Tokenizer.rpn(expression);

		// Evaluate the RPN representation and return the result
		return rpnEvaluate(rpn_tokens, packet);
	}



	// *************************************************************************
	/**
	 * Processes the passed in expression from infix to reverse polish notation
	 * evaluates it and returns the result.  The token value is extracted into
	 * an object.
	 * @param expression The expression to be evaluated.
	 */
	public final static Object evaluateToObject(String expression)
	throws TokenException, TokenConversionException
	{
		return evaluateToObject(expression, (ICapsulated)null);
	}



	// *************************************************************************
	/**
	 * Processes the passed in expression from infix to reverse polish notation
	 * evaluates it and returns the result.  The token value is extracted into
	 * an object.
	 * @param expression The expression to be evaluated.
	 * @param packet The packet of attributes that may be a destination.
	 */
	public final static Object evaluateToObject(String expression, ICapsulated packet)
	 throws TokenException, TokenConversionException
	{
		// List of all tokens that were parsed out of this string
		List rpn_tokens = Tokenizer.rpn( expression );

		// Evaluate the RPN representation and return the result
		return rpnEvaluateToObject (rpn_tokens, packet);
	}

}

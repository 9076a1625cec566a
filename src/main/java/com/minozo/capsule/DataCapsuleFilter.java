/*
 * Holds a filter expression, turns it into a token list once through Tokenizer.rpn, and evaluates
 * that list against DataCapsule objects to decide which ones pass. While no tokens are stored,
 * test returns true and filter returns its input list unchanged. The one- and two-argument forms
 * of test and filter swallow evaluation exceptions. The three-argument forms rethrow them when
 * throwExceptions is true and can also print them.
 */
package com.minozo.capsule;

import com.minozo.eval.Evaluator;
import com.minozo.eval.Token;
import com.minozo.eval.TokenConversionException;
import com.minozo.eval.TokenException;
import com.minozo.eval.Tokenizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataCapsuleFilter
	{
	// Member variables
	private String name = "";
	private String filterString = "";
	/**
	 * Package-visible RPN token list; null or empty means every capsule passes.
	 */
	List equationTokens = null;

	// Constructors
	public DataCapsuleFilter()
		{
		}

	public DataCapsuleFilter(String name)
		{
		setName(name);
		}

	// Getters and Setters
	//
	public String getName() { return name; }
	/**
	 * Null becomes the empty string, so getName never returns null.
	 */
	public void setName(final String newName) { name = newName == null ? "" : newName; }
	
	public void setFilterString(final String expression)
	throws TokenException
		{
		// Cleared first: if Tokenizer.rpn throws, no tokens remain and every capsule passes, while
		// filterString still holds the previous expression.
		equationTokens = null;
		if (expression == null || expression.length() == 0) {
			filterString = "";
			return;
			}
		equationTokens = Tokenizer.rpn(expression, false);
		filterString = expression;
		}
	public String getFilterString() { return filterString; }
	
	// Derivative methods
	//
	public boolean test(final DataCapsule capsule) { return test(capsule, true); }
	public boolean test(final DataCapsule capsule, final boolean reportErrors) {
		// Passes throwExceptions as false; the empty catches exist so this overload needs no
		// throws clause and reports failure as false.
		try { return test(capsule, reportErrors, false); }
		catch (TokenConversionException e) { }
		catch (TokenException e) { }
		return false;
		}
	public boolean test(
		final DataCapsule capsule,
		final boolean reportErrors,
		final boolean throwExceptions)
	throws
        TokenException,
        TokenConversionException
		{
		// An empty filter accepts everything without evaluating.
		if (equationTokens == null || equationTokens.size() == 0) return true;
		try {
			final Token returnToken = Evaluator.rpnEvaluate(equationTokens, capsule);
			if (returnToken.getDataType() == Token.DATA_TYPE_BOOLEAN) {
				return returnToken.booleanValue();
				}
			try {
				// A non-boolean result is an error. Building the message calls stringValue, which
				// the base Token throws from, so the inner catch builds a message without the
				// value. Either exception falls to the outer catches below.
				throw new TokenException("Unexpected return type in filter for \""
					+ filterString + "\". Return value is \""
					+ returnToken.stringValue()
					+ "\" with type "
					+ returnToken.getDataTypeString()
					+ ". A boolean was expected.");
				}
			catch (TokenConversionException tce) {
				throw new TokenException("Unexpected return type in filter for \""
					+ filterString + "\". Type "
					+ returnToken.getDataTypeString()
					+ ". A boolean was expected."
					+ " The token name is \""
					+ returnToken.getName()
					+ "\". State reason for exception is: "
					+ tce.getMessage());
				}
			}
		catch (TokenConversionException e) {
			if (reportErrors) e.printStackTrace();
			if (throwExceptions) throw e;
			}
		catch (TokenException e) {
			if (reportErrors) e.printStackTrace();
			if (throwExceptions) throw e;
			}
		// Reached only when an exception was caught and not rethrown.
		return false;
		}
	public List filter(final List list) { return filter(list, true); }
	public List filter(final List list, final boolean reportErrors) {
		List returnList = null;
		try { returnList = filter(list, reportErrors, false); }
		catch (TokenConversionException e) { }
		catch (TokenException e) { }
		return returnList;
		}
	public List filter(
		final List list,
		final boolean reportErrors,
		final boolean throwExceptions)
	throws
        TokenException,
        TokenConversionException
		{
        DataCapsule capsule;
		List	returnList;
		
		// Returns the same list instance, not a copy, when there is no filter.
		if (equationTokens == null || equationTokens.size() == 0) return list;
		// A null or empty list is returned as given.
		if (list == null || list.size() == 0) return list;

		returnList = new ArrayList();
		for (Iterator i = list.iterator(); i.hasNext(); ) {
			capsule = (DataCapsule) i.next();
			// With throwExceptions true, the first failing capsule ends the loop and no list is
			// returned; a non-DataCapsule element fails the cast above.
			if (test(capsule, reportErrors, throwExceptions)) {
				returnList.add(capsule);
				}
			}
		return returnList;
		}
	}

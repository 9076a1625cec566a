/*
 * Wraps an equation string, caches its RPN token list from Tokenizer.rpn, and evaluates that list
 * with Evaluator.rpnEvaluateToObject, optionally against a capsule that supplies values.
 * setEquation rebuilds the tokens at once. The constructor only stores the string, so its tokens
 * are built on the first evaluate.
 */
package com.minozo.eval;

import com.minozo.capsule.ICapsulated;

import java.util.List;

public class Expression
	{
	String equation = null;
	List rpnTokens = null;
	
	// Constructors
	//
	public Expression() {
		}
	public Expression(final String eqn) {
		equation = eqn;
		}
	public String toString() { return getEquation(); }
	//
	// Getters and setters
	//
	public String getEquation() {
		return equation == null ? "" : equation;
		}
	public void setEquation(
		final String eqn)
	throws
		TokenConversionException,
		TokenException {
		// Cleared before storing, so a failed rebuild leaves no tokens from the previous equation.
		rpnTokens = null;
		equation = eqn;
		buildTokenList();
		}
	public List getTokenList() { return rpnTokens; }
	//	
	// Derivative methods
	//
	public void buildTokenList()
	throws
		TokenConversionException,
		TokenException {
		rpnTokens = null;
		rpnTokens = Tokenizer.rpn(equation);
		}
	public Object evaluate(final String eqn)
	throws
		TokenConversionException,
		TokenException
		{
		return evaluate(eqn, (ICapsulated) null);
		}
	public Object evaluate(
		final String eqn,
 		final ICapsulated capsule)
	throws
		TokenConversionException,
		TokenException
		{
		setEquation(eqn);
		return evaluate(capsule);
		}
	public Object evaluate()
	throws
		TokenConversionException,
		TokenException
		{
		// The cast selects the capsule overload; a bare null would be ambiguous with
		// evaluate(String).
		return evaluate((ICapsulated) null);
		}
	public Object evaluate(final ICapsulated capsule)
	throws
		TokenConversionException,
		TokenException
		{
		// Builds the tokens lazily on first use.
		if (rpnTokens == null) buildTokenList();
		return Evaluator.rpnEvaluateToObject(rpnTokens, capsule);
		}
	}

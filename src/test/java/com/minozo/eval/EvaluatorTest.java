/*
 * Checks the expression evaluator on plain expressions and over capsules, through Evaluator
 * directly and through DataCapsule.evaluate, Expression and DataCapsuleFilter. The eval helper
 * returns the result as a Java object; the error helper first asserts that evaluation gave an
 * error token and then returns that token's message. Tests pin down the result types (integer
 * literals give Long, power gives Double), operator precedence, how a comma ends a function
 * argument, the exact wording of error messages, and that type and range errors come back as error
 * tokens while only unbalanced parentheses throw.
 */
package com.minozo.eval;

import com.minozo.capsule.DataCapsule;
import com.minozo.capsule.DataCapsuleFilter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;

/**
 * The evaluator on its own, and over capsules through DataCapsule and DataCapsuleFilter.
 */
public class EvaluatorTest
        extends TestCase
{
    public EvaluatorTest(String name)
    {
        super(name);
    }

    private static Object eval(String eq) throws TokenException
    {
        return Evaluator.evaluateToObject(eq);
    }

    /**
     * An error token carries its message as its name, which is what the tests compare.
     */
    private static String error(String eq) throws TokenException
    {
        Token t = Evaluator.evaluate(eq);
        assertEquals(eq, Token.TOKEN_ERROR, t.getDataType());
        return t.getName();
    }

    private static DataCapsule capsule(String name, String key, int value) throws Exception
    {
        DataCapsule c = new DataCapsule();
        c.setName(name);
        c.putAttribute(key, new Integer(value));
        return c;
    }

    public void testArithmeticBitwiseComparison() throws Exception
    {
        assertEquals(new Long(7), eval("1 + 2 * 3"));
        assertEquals(new Long(9), eval("(1 + 2) * 3"));
        assertEquals(new Double(2.5), eval("10.0 / 4"));
        // Power always gives a Double, even for two integers.
        assertEquals(new Double(1024.0), eval("2 ** 10"));
        // The unary minus binds tighter than power, so this is (-2) squared, 4.0 and not -4.0.
        assertEquals(new Double(4.0), eval("-2 ** 2"));
        assertEquals(new Long(2), eval("6 & 3"));
        assertEquals(new Long(5), eval("6 ^ 3"));
        assertEquals(new Long(16), eval("1 << 4"));
        // The right shift keeps the sign: -16 >> 2 is -4.
        assertEquals(new Long(-4), eval("-16 >> 2"));
        assertEquals(new Long(-6), eval("~5"));
        assertEquals(Boolean.TRUE, eval("1 < 2"));
        // A string and a number compare equal when the string holds that number.
        assertEquals(Boolean.TRUE, eval("'5' == 5"));
        assertEquals(Boolean.TRUE, eval("1 == 1.0"));
    }

    public void testLogicStringsRegexMathConversions() throws Exception
    {
        assertEquals(Boolean.TRUE, eval("1 + 2 == 3 && 4 > 3"));
        assertEquals(Boolean.FALSE, eval("!$true"));
        assertEquals("ab", eval("'a' + 'b'"));
        assertEquals("el", eval("substring('hello', 1, 3)"));
        assertEquals(new Long(5), eval("length('hello')"));
        // The escape is octal, so \101 yields A.
        assertEquals("A", eval("'\\101'"));
        assertEquals("12", eval("sregexp('[0-9]+', 'ab12cd34')"));
        // sregexp returns the first match, iregexp its index (2 in hello), bregexp whether any
        // match exists.
        assertEquals(new Integer(2), eval("iregexp('l', 'hello')"));
        assertEquals(Boolean.TRUE, eval("bregexp('l+','hello')"));
        assertEquals(new Double(4.0), eval("sqrt(16)"));
        assertEquals(new Double(3.0), eval("round(2.5)"));
        assertEquals(new Long(5), eval("abs(-5)"));
        assertEquals(new Long(9), eval("max(3, 9)"));
        // string(12) makes the left operand a string, so + concatenates and gives "123" rather
        // than 15.
        assertEquals("123", eval("string(12) + 3"));
        assertEquals(new Integer(2), eval("int(2.9)"));
        assertEquals(new Long(86400000L), eval("long(date(86400000))"));
        assertEquals(new Short((short) 5), eval("short(5)"));
    }

    public void testConstantsAndDates() throws Exception
    {
        // All time constants are in milliseconds: an hour divided by a minute is 60, and a week is
        // 7 × 86400000.
        assertEquals(new Long(60), eval("$hour / $minute"));
        assertEquals(new Long(604800000L), eval("$week"));
        assertEquals(new Double(Math.PI), eval("$pi"));
        assertEquals(Boolean.TRUE, eval("$time > 0"));
        // Adding a Long to a date moves it forward, so date(0) plus a day converts back to
        // 86400000.
        assertEquals(new Long(86400000L), eval("long(date(0) + $day)"));
    }

    public void testCapsuleReadExistWrite() throws Exception
    {
        DataCapsule c = capsule("c", "count", 7);
        assertEquals(new Long(14), Evaluator.evaluateToObject("read('count') * 2", c));
        // The bracket form reads an attribute like read, and write stores the value as a Long and
        // returns TRUE.
        assertEquals(new Long(8), c.evaluate("['count'] + 1"));
        assertEquals(Boolean.TRUE, c.evaluate("exist('count')"));
        assertEquals(Boolean.FALSE, c.evaluate("exist('nope')"));
        assertEquals(Boolean.TRUE, c.evaluate("write('n', 5)"));
        assertEquals(new Long(5), c.getAttribute("n").getValue());
        // Reading a missing attribute gives an error token instead of throwing.
        assertTrue(c.evaluate("read('nope')") instanceof Token);
    }

    public void testExpressionReusedAfterChange() throws Exception
    {
        DataCapsule c = capsule("c", "count", 7);
        Expression e = new Expression("['count'] * 2");
        assertEquals(new Long(14), e.evaluate(c));
        c.putAttribute("count", new Integer(50));
        // The Expression reads the capsule again on each evaluate, so the changed count gives 100.
        assertEquals(new Long(100), e.evaluate(c));
    }

    public void testRpnAndFilter() throws Exception
    {
        // In postfix, 1+2*3 is 1 2 3 * +: five tokens, the third the literal 3 and the last the +
        // function.
        List rpn = Tokenizer.rpn("1+2*3");
        assertEquals(5, rpn.size());
        assertTrue(rpn.get(2) instanceof TokenLong);
        assertTrue(rpn.get(4) instanceof TokenFunction);
        assertEquals(new Long(7), Evaluator.rpnEvaluate(rpn).objectValue());

        DataCapsuleFilter f = new DataCapsuleFilter("ports");
        f.setFilterString("read('port') > 80");
        List list = new ArrayList();
        // Ports 20, 80, 140 and 200; only 140 and 200 are above 80, and filter keeps them in list
        // order.
        for (int port = 20; port < 260; port += 60) list.add(capsule("p" + port, "port", port));
        assertFalse(f.test((DataCapsule) list.get(1)));
        assertTrue(f.test((DataCapsule) list.get(2)));
        List out = f.filter(list);
        assertEquals(2, out.size());
        assertSame(list.get(2), out.get(0));
    }

    public void testMistakes() throws Exception
    {
        try {
            Evaluator.evaluate("(1 + 2");
            fail("unbalanced parens accepted");
        }
        catch (TokenException e) {
            // An unbalanced expression throws, and the message reports the count of open
            // parentheses.
            assertTrue(e.getMessage(), e.getMessage().indexOf("open parens = 2") >= 0);
        }
        assertEquals("Evaluator: Unable to subtract types STRING and LONG", error("'a' - 1"));
        assertNull(Evaluator.evaluate("'a' - 1").objectValue());
        DataCapsuleFilter f = new DataCapsuleFilter();
        f.setFilterString("'a' - 1");
        // The filter's second argument is the answer to use when the expression evaluates to an
        // error.
        assertFalse(f.test(capsule("c", "count", 7), false));
    }

    /** A zero integer divisor and a substring end past the string give error tokens, not exceptions. */
    public void testZeroDivisorAndBadSubstringGiveErrors() throws Exception
    {
        // Zero as a LONG divisor or modulus gives an error token whose message goes on to give the
        // cause.
        assertTrue(error("7 / 0").startsWith("Evaluator: Unable to divide types LONG and LONG because"));
        assertTrue(error("7 % 0").startsWith("Evaluator: Unable to modulo() LONG with LONG because"));
        assertEquals("Evaluator: Unable to substring() STRING from LONG to LONG", error("substring('hello', 1, 9)"));
    }

    /** A comma pops the operators of its own argument. */
    public void testCommaEndsArgument() throws Exception
    {
        // If the comma did not pop 1+2's operators, the + would be applied after max and the
        // result would not be 4.
        assertEquals(new Long(4), eval("max(1+2, 4)"));
        assertEquals("el", eval("substring('hello', 0+1, 3)"));
        DataCapsule c = capsule("c", "count", 7);
        assertEquals(Boolean.TRUE, c.evaluate("write('n', read('count')+1)"));
        assertEquals(new Long(8), c.getAttribute("n").getValue());
    }

    public void testShortOfIntAndFloat() throws Exception
    {
        assertEquals(new Short((short) 5), eval("short(int(5))"));
        assertEquals(new Short((short) 2), eval("short(float(2.5))"));
        assertEquals(new Short((short) 7), capsule("c", "count", 7).evaluate("short(read('count'))"));
    }

    public void testPowerOfUnsupportedType() throws Exception
    {
        assertEquals("Evaluator: Unable to power() STRING with LONG", error("'a' ** 2"));
        // A boolean operand makes power fail too; the error helper asserts the error token.
        error("$true ** 2");
    }

    public void testTimeAsObject() throws Exception
    {
        // $time evaluates to a Date object, and write stores it as such.
        assertTrue(eval("$time") instanceof Date);
        DataCapsule c = capsule("c", "count", 7);
        c.evaluate("write('t', $time)");
        assertTrue(c.getAttribute("t").getValue() instanceof Date);
    }

    public void testErrorMessagesNameOperationAndBothTypes() throws Exception
    {
        assertEquals("Evaluator: Unable to divide types STRING and LONG", error("'a' / 1"));
        assertEquals("Evaluator: Unable to bitwise AND types STRING and DOUBLE", error("'a' & 1.5"));
        assertEquals("Evaluator: Unable to bitwise XOR types STRING and DOUBLE", error("'a' ^ 1.5"));
        assertTrue(error("date(0) ^ $true").startsWith("Evaluator: Unable to bitwise XOR types DATE and BOOLEAN because"));
        // A read of a missing attribute has type INVALID, which max and min name in their
        // messages.
        assertEquals("Evaluator: Unable to compare types INVALID and LONG", error("max(read('x'), 1)"));
        assertEquals("Evaluator: Unable to compare types INVALID and LONG", error("min(read('x'), 1)"));
        assertTrue(error("cmp(date(0), $true)").startsWith("Evaluator: Unable to compare types DATE and BOOLEAN because"));
        assertEquals("Unable to perform function tan() on type STRING", error("tan('a')"));
    }
}

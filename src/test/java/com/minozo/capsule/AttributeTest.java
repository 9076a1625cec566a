/*
 * Exercises the Attribute class through JUnit 3 tests. Each test builds an Attribute from a name
 * and type code, from a bare value, or from an XmlFrame parsed from XML, then checks what
 * getValue, equals, clone, serialization or the XML writers return. Conversion tests give an
 * attribute of one type a value of another and expect getValue to hand back the converted object.
 * Round-trip tests write an attribute with toXML or toIndentedXML and rebuild it from a new
 * XmlFrame. Tests share no state, and only testSerialize touches the file system, through a file
 * it deletes afterwards.
 */
package com.minozo.capsule;

import com.minozo.xml.XmlFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Type codes used below: 1 string, 4 date, 5 boolean, 9 URI,
 * 10 inet address, 11 array, 13 map.
 */
public class AttributeTest
        extends TestCase
{
    //------------------------------------------------------------
    // Constructor(s)
    //------------------------------------------------------------
    public AttributeTest(String name)
    {
        // JUnit 3 creates one instance per test method and uses this name to choose which method
        // runTest invokes, so the name must match a public test method.
        super(name);
    }
    
    //------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------
    
    /**
     * Sets up the fixture.
     * This method is called before a test is executed.
     */
    public void setUp()
    {
    }
    
    /**
     * Tears down the fixture.
     * This method is called after a test is executed.
     */
    public void tearDown()
    {
    }
    
    //------------------------------------------------------------
    // Public Class Methods
    //------------------------------------------------------------
    private static Class testClass = null;
    /**
     * The JUnit setup method
     */
    public static Test suite()
    {
        // The resolved class is cached in the static field, so later calls to suite skip the
        // reflective lookup.
        if( testClass == null )
        {
            // The class is looked up by its literal name, and a lookup failure is rethrown as an
            // Error so that suite needs no checked throws clause; renaming or moving the class
            // means updating this string.
            try { testClass = Class.forName("com.minozo.capsule.AttributeTest"); }
            catch( ClassNotFoundException e )
            { throw new NoClassDefFoundError(e.getMessage()); }
        }
        
        // TestSuite reflects over the public no-argument methods whose names begin with "test" and
        // wraps each in its own instance built with the name constructor.
        return new TestSuite(testClass);
    }
    
    /**
     * The main routine sets up and executes the test in the test runner.
     */
    public static void main(String[] args)
    {
        // Runs every collected test in the console runner, which prints failures and a summary to
        // standard output.
        TestRunner.run(suite());
    }
    
    //------------------------------------------------------------
    // Tests
    //------------------------------------------------------------
    public void testAttributeConstructOne()
    {
        try
        {
            // The name-only constructor is given no type code, and the value contains a
            // greater-than sign, a character that is special in XML, so this checks that setting
            // such text raises no AttributeException.
            Attribute attribute = new Attribute("testAttributeConstructOne");
            attribute.setValue("Five > Three");
        }
        catch( AttributeException ae )
        { fail("Could not set value: " + ae.getMessage()); }
    }
    
    public void testAttributeConstructTwo()
    {
        try
        {
            // Type code 1 is string; the value carries a less-than sign, which must also be
            // accepted without error.
            Attribute attribute = new Attribute("testAttributeConstructTwo", 1);
            attribute.setValue("4 < Twenty");
        }
        catch( AttributeException ae )
        { fail("Could not set value: " + ae.getMessage()); }
    }
    
    public void testAttributeConstructThree()
    {
        Double dval = new Double("1");
        try
        {
            // Here the value is passed to the constructor directly instead of a type code; the
            // test only requires that construction does not throw.
            Attribute attribute = new Attribute("testAttributeConstructThree", dval);
        }
        catch( AttributeException ae )
        { fail("Could not set value: " + ae.getMessage()); }
    }
    
    public void testAttributeConstructFour()
    {
        Double dval = new Double("1");
        try
        {
            // The extra boolean also takes part in equality (see testEqualsFour), and with false,
            // testSetReadOnly expects a second setValue to be refused.
            Attribute attribute = new Attribute("testAttributeConstructFour", dval, true);
        }
        catch( AttributeException ae )
        { fail("Could not set value: " + ae.getMessage()); }
    }
    
    public void testSetStringDefault()
    {
        try
        {
            Attribute attribute = new Attribute("testSetStringDefault");
            // The text mixes double quotes, an apostrophe and an ampersand, the remaining
            // XML-special characters, so all of them are accepted in one value.
            attribute.setValue("These are \"Dara's\" Cheese & Crackers");
        }
        catch( AttributeException ae )
        { fail("Could not set value: " + ae.getMessage()); }
    }
    
    public void testCreateInteger()
    {
        // The largest int value is used to show the boundary of the range is accepted without
        // overflow complaints.
        Integer val = new Integer(Integer.MAX_VALUE);
        try
        {
            Attribute attribute = new Attribute("testCreateInteger", val);
        }
        catch( AttributeException ae )
        { fail("Could not create Integer Attribute: " + ae.getMessage()); }
    }
    
    public void testDoubleOneToBoolean()
    {
        Double doub = new Double("1");
        try
        {
            // Type code 5 is boolean; the tests from here on feed it numbers and strings and
            // expect a Boolean back from getValue.
            Attribute attribute = new Attribute("testDoubleOneToBoolean", 5);
            
            // A Double of 1 is expected to convert to Boolean true.
            attribute.setValue(doub);
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
            {
                assertTrue("Return Boolean", retval instanceof Boolean);
                assertTrue("Return is true", (((Boolean)retval).booleanValue()));
            }
        }
        catch( AttributeException ae )
        { fail("Setting Double \"1\": " + ae.getMessage()); }
    }
    
    public void testDoubleZeroToBoolean()
    {
        // Zero must map to false, mirroring the one-to-true case above.
        Double doub = new Double("0");
        try
        {
            Attribute attribute = new Attribute("testDoubleZeroToBoolean", 5);
            
            attribute.setValue(doub);
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
            {
                assertTrue("Return Boolean", retval instanceof Boolean);
                assertTrue("Return is false", (!((Boolean)retval).booleanValue()));
            }
        }
        catch( AttributeException ae )
        { fail("Setting Double \"0\": " + ae.getMessage()); }
    }
    
    public void testIntegerOneToBoolean()
    {
        // The same one-to-true rule is checked for Integer input, separate from the Double path.
        Integer Int = new Integer("1");
        try
        {
            Attribute attribute = new Attribute("testIntegerOneToBoolean", 5);
            
            attribute.setValue(Int);
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
            {
                assertTrue("Return Boolean", retval instanceof Boolean);
                assertTrue("Return is true", (((Boolean)retval).booleanValue()));
            }
        }
        catch( AttributeException ae )
        { fail("Setting Integer \"1\": " + ae.getMessage()); }
    }
    
    public void testIntegerZeroToBoolean()
    {
        // Integer zero is expected to convert to false.
        Integer Int = new Integer("0");
        try
        {
            Attribute attribute = new Attribute("testIntegerZeroToBoolean", 5);
            
            attribute.setValue(Int);
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
            {
                assertTrue("Return Boolean", retval instanceof Boolean);
                assertTrue("Return is false", (!((Boolean)retval).booleanValue()));
            }
        }
        catch( AttributeException ae )
        { fail("Setting Integer \"0\": " + ae.getMessage()); }
    }
    
    public void testStringtToBoolean()
    {
        try
        {
            Attribute attribute = new Attribute("testStringtToBoolean", 5);
            
            // A single lower-case letter t is accepted as shorthand for true.
            attribute.setValue("t");
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
            {
                assertTrue("Return Boolean", retval instanceof Boolean);
                assertTrue("Return is true", (((Boolean)retval).booleanValue()));
            }
        }
        catch( AttributeException ae )
        { fail("Setting String \"t\": " + ae.getMessage()); }
    }
    
    public void testStringfToBoolean()
    {
        try
        {
            Attribute attribute = new Attribute("testStringfToBoolean", 5);
            
            // Likewise f is accepted as shorthand for false.
            attribute.setValue("f");
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
            {
                assertTrue("Return Boolean", retval instanceof Boolean);
                assertTrue("Return is true", (!((Boolean)retval).booleanValue()));
            }
        }
        catch( AttributeException ae )
        { fail("Setting String \"f\": " + ae.getMessage()); }
    }
    
    public void testString1ToBoolean()
    {
        try
        {
            Attribute attribute = new Attribute("testString1ToBoolean", 5);
            
            // The digit string 1 converts to true, like the numeric one above.
            attribute.setValue("1");
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
            {
                assertTrue("Return Boolean", retval instanceof Boolean);
                assertTrue("Return is true", (((Boolean)retval).booleanValue()));
            }
        }
        catch( AttributeException ae )
        { fail("Setting String \"1\": " + ae.getMessage()); }
    }
    
    public void testString0ToBoolean()
    {
        try
        {
            Attribute attribute = new Attribute("testString0ToBoolean", 5);
            
            // The digit string 0 converts to false.
            attribute.setValue("0");
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
            {
                assertTrue("Return Boolean", retval instanceof Boolean);
                assertTrue("Return is false", (!((Boolean)retval).booleanValue()));
            }
        }
        catch( AttributeException ae )
        { fail("Setting String \"0\": " + ae.getMessage()); }
    }
    
    public void testStringTrueToBoolean()
    {
        try
        {
            Attribute attribute = new Attribute("testStringTrueToBoolean", 5);
            
            // The full word true is accepted.
            attribute.setValue("true");
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
            {
                assertTrue("Return Boolean", retval instanceof Boolean);
                assertTrue("Return is true", (((Boolean)retval).booleanValue()));
            }
        }
        catch( AttributeException ae )
        { fail("Setting String \"true\": " + ae.getMessage()); }
    }
    
    public void testStringFalseToBoolean()
    {
        try
        {
            Attribute attribute = new Attribute("testStringFalseToBoolean", 5);
            
            // Mixed case is used on purpose: the conversion is expected to ignore case, so this
            // spelling must still yield false.
            attribute.setValue("FaLsE");
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
            {
                assertTrue("Return Boolean", retval instanceof Boolean);
                assertTrue("Return is true", (!((Boolean)retval).booleanValue()));
            }
        }
        catch( AttributeException ae )
        { fail("Setting String \"FaLsE\": " + ae.getMessage()); }
    }
    
    
    public void testDate()
    {
        // The same Date instance is kept for comparison with the returned value.
        Date now = new Date();
        try
        {
            // Type code 4 is date.
            Attribute attribute = new Attribute("testDate", 4);
            
            attribute.setValue(now);
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else if( retval instanceof Date )
                assertTrue("Values Match", ((Date)retval).getTime() == now.getTime());
            else
                fail("Return Date");
        }
        catch( AttributeException ae )
        { fail("Setting Date: " + ae.getMessage()); }
    }
    
    public void testDateString()
    {
        Date now = new Date();
        try
        {
            // A Date handed to a string-typed attribute (code 1) must come back as a String; its
            // exact text is not checked.
            Attribute attribute = new Attribute("testDate", 1);
            
            attribute.setValue(now);
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
                assertTrue(retval instanceof String);
        }
        catch( AttributeException ae )
        { fail("Setting Date: " + ae.getMessage()); }
    }
    
    public void testURI()
    {
        try
        {
            Attribute attribute = new Attribute("testURI", 9);
            
            // The URI constructor declares URISyntaxException, which is why this test catches
            // Exception rather than only AttributeException.
            attribute.setValue(new URI("ftp://files.example/pub/incoming/test.txt"));
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
                assertTrue("Return URI", retval instanceof URI);
        }
        catch( Exception ae )
        { fail("Setting URI: " + ae.getMessage()); }
    }
    
    public void testURIString()
    {
        try
        {
            Attribute attribute = new Attribute("testURIString", 9);
            
            // Type code 9 is URI; a string value is expected to be parsed into a URI object.
            attribute.setValue("ftp://files.example/pub/incoming/test.txt");
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
                assertTrue("Return URI", retval instanceof URI);
        }
        catch( Exception ae )
        { fail("Setting URI: " + ae.getMessage()); }
    }
    
    public void testURIShort()
    {
        try
        {
            // A bare path with no scheme or authority is a relative URI reference, the shortest
            // form the conversion must handle.
            String arg = "/bob";
            Attribute attribute = new Attribute("testURIString", 9);
            
            
            attribute.setValue(arg);
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
            {
                assertTrue("Return URI", retval instanceof URI);
                URI uri = (URI)retval;
                // For a relative reference, java.net.URI reports no scheme or host and a port of
                // -1, its marker for an undefined port.
                assertTrue(uri.getScheme() == null);
                assertTrue(uri.getHost() == null);
                assertTrue(uri.getPort() == -1);
                assertTrue(uri.getPath() != null);
                // The path must come back character for character, showing the text was not
                // altered on the way in.
                assertTrue(uri.getPath().equals(arg));
            }
        }
        catch( AttributeException ae )
        { fail("Setting URI: " + ae.getMessage()); }
    }
    
    public void testInetAddressOne()
    {
        try
        {
            // Type code 10 is inet address.
            Attribute attribute = new Attribute("testInetAddressOne", 10);
            
            // getLocalHost throws UnknownHostException if the local host name cannot be resolved;
            // the catch turns that into a failure, so this test relies on working name resolution.
            attribute.setValue(InetAddress.getLocalHost());
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
                assertTrue("Return IP", retval instanceof InetAddress);
        }
        catch( Exception ae )
        { fail("Setting IP Address: " + ae.getMessage()); }
    }
    
    public void testInetAddressTwo()
    {
        try
        {
            // No type code is given; the attribute is built straight from an InetAddress value and
            // must return an InetAddress.
            Attribute attribute = new Attribute("testInetAddressTwo", InetAddress.getLocalHost());
            
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
                assertTrue("Return IP", retval instanceof InetAddress);
        }
        catch( Exception ae )
        { fail("Setting IP Address: " + ae.getMessage()); }
    }
    
    public void testIPtoString()
    {
        try
        {
            Attribute attribute = new Attribute("testIPtoString", 1);
            
            // The dotted text form of the address is given to a string attribute, so it must stay
            // a String and not be turned into an InetAddress.
            attribute.setValue(InetAddress.getLocalHost().getHostAddress());
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
            {
                assertTrue("Return String", retval instanceof String);
            }
        }
        catch( Exception ae )
        { fail("Setting IP Address: " + ae.getMessage()); }
    }
    
    public void testSetReadOnly()
    {
        // The variable starts as null so the later blocks compile; if creation fails, fail throws
        // AssertionFailedError and the null attribute is never used.
        Attribute attribute = null;
        try { attribute = new Attribute("testSetReadOnly", 1, false); }
        catch( AttributeException e )
        { fail("Attribute creation: " + e.getMessage()); }
        
        // With the false flag the first set must still succeed.
        try { attribute.setValue(new java.util.Date()); }
        catch( AttributeException ae )
        { fail("Setting Date: " + ae.getMessage()); }
        
        try
        {
            // fail throws AssertionFailedError, which is not an AttributeException and so escapes
            // the catch below; the test passes only if this second setValue throws.
            attribute.setValue(new java.util.Date());
            fail("Set a read-only attribute");
        }
        catch( AttributeException ae )
        { assertTrue(true); }
    }
    
    public void testSerialize()
    {
        try
        {
            Attribute attribute = null;
            // The false flag means setValue may be called once, which the single set below
            // respects.
            try { attribute = new Attribute("testSerialize", 1, false); }
            catch( AttributeException e )
            { fail("Attribute creation: " + e.getMessage()); }
            
            try
            {
                attribute.setValue("Lazarus");
            }
            catch( AttributeException ae )
            { fail("Setting Date: " + ae.getMessage()); }
            
            try
            {
                // The file name is relative, so it lands in the working directory of the test run.
                ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream("attribute.dat"));
                os.writeObject(attribute);
                os.flush();
                os.close();
            }
            catch( Exception e )
            {
                e.printStackTrace();
                fail("Serializing threw: \"" + e.getClass() + "\" - message:" + e.getMessage());
            }
            
            Attribute lazarus = null;
            try
            {
                ObjectInputStream is = new ObjectInputStream(new FileInputStream("attribute.dat"));
                // The object read back is a new instance, so the check below tests value equality,
                // not identity.
                lazarus = (Attribute)is.readObject();
                is.close();
            }
            catch( IOException ioe )
            { fail("De-serializing: " + ioe.getMessage()); }
            catch( ClassNotFoundException cnfe )
            { fail("De-serializing: " + cnfe.getMessage()); }
            
            // The round-tripped attribute must compare equal to the original, so every field that
            // equals uses has to survive serialization.
            assertTrue(lazarus.equals(attribute));
        }
        finally
        {
            // This runs whether the assertions passed or not, so a failed run leaves no stale
            // attribute.dat for the next one.
            File dat = new File("attribute.dat");
            if( dat.exists() )
                dat.delete();
        }
    }
    
    public void testEqualsOne()
    {
        try
        {
            // The three-argument constructor takes name, type code and value together; two
            // attributes built from identical arguments must be equal.
            Attribute attribute1 = new Attribute("testEqualsOne", 1, "bob");
            Attribute attribute2 = new Attribute("testEqualsOne", 1, "bob");
            assertTrue(attribute1.equals(attribute2));
        }
        catch( AttributeException ae )
        { fail("Creating attributes: " + ae.getMessage()); }
    }
    
    public void testEqualsTwo()
    {
        try
        {
            Attribute attribute1 = new Attribute("testEqualsOne", 1, "bob");
            // The names differ only by the final character, and that alone must make the
            // attributes unequal.
            Attribute attribute2 = new Attribute("testEqualsOn", 1, "bob");
            assertTrue(!attribute1.equals(attribute2));
        }
        catch( AttributeException ae )
        { fail("Creating attributes: " + ae.getMessage()); }
    }
    
    public void testEqualsThree()
    {
        try
        {
            Attribute attribute1 = new Attribute("testEqualsOne", 1, "bob");
            // A trailing space in the value must break equality, so values are compared as given,
            // without trimming.
            Attribute attribute2 = new Attribute("testEqualsOne", 1, "bob ");
            assertTrue(!attribute1.equals(attribute2));
        }
        catch( AttributeException ae )
        { fail("Creating attributes: " + ae.getMessage()); }
    }
    
    public void testEqualsFour()
    {
        try
        {
            // Name, type and value match; only the boolean flag differs, and the attributes must
            // then be unequal.
            Attribute attribute1 = new Attribute("testEqualsOne", 1, "bob", true);
            Attribute attribute2 = new Attribute("testEqualsOne", 1, "bob", false);
            assertTrue(!attribute1.equals(attribute2));
        }
        catch( AttributeException ae )
        { fail("Creating attributes: " + ae.getMessage()); }
    }
    
    public void testStringArray()
    {
        Attribute attribute = null;
        String[] array = new String[5];
        array[0] = "One";
        array[1] = "Two";
        array[2] = "Three";
        array[3] = "Four";
        array[4] = "Five";
        
        // Type code 11 is array; a String array is accepted for it.
        try { attribute = new Attribute("testStringArray", 11, array, true); }
        catch( AttributeException ae )
        { fail("Could not create the String array: " + ae.getMessage()); }
        
        try
        {
            // The indentation level is 2 and the output is thrown away: the test only checks that
            // writing indented XML raises nothing.
            attribute.toIndentedXML(2);
        }
        catch( Exception e )
        { fail("Something strange happened: " + e.toString() + "-" + e.getMessage()); }
    }
    
    public void testEmptyArray()
    {
        Attribute attribute = null;
        String[] array = new String[0];
        
        // A zero-length array is the edge case here; creating it and writing it as XML must both
        // succeed.
        try { attribute = new Attribute("testEmptyArray", 11, array, true); }
        catch( AttributeException ae )
        { fail("Could not create the empty String array: " + ae.getMessage()); }
        
        try
        {
            attribute.toXML();
        }
        catch( Exception e )
        { fail("Something strange happened: " + e.toString() + "-" + e.getMessage()); }
    }
    
    public void testStringArrayParse()
    {
        Attribute attribute = null;
        String[] array = new String[5];
        array[0] = "One";
        array[1] = "Two";
        array[2] = "Three";
        array[3] = "Four";
        array[4] = "Five";
        
        try { attribute = new Attribute("testStringArray", 11, array, true); }
        catch( AttributeException ae )
        { fail("Could not create the String array: " + ae.getMessage()); }
        
        try
        {
            // The attribute is written with toXML, parsed into an XmlFrame and rebuilt, so both
            // the writer and the XML constructor are exercised.
            Attribute attribute2 = new Attribute(new XmlFrame(attribute.toXML()));
            assertTrue("Value is Object[]", attribute2.getValue() instanceof Object[]);
            // The element at index 3 must come back as the string Four, confirming element order
            // survives the round trip.
            assertTrue(((String)((Object[])attribute2.getValue())[3]).equals("Four"));
        }
        catch( Exception e )
        {
            // The stack trace is captured into a byte buffer so it can be appended to the failure
            // message; the PrintWriter's autoflush pushes the text into the buffer before out is
            // read.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            e.printStackTrace(new PrintWriter(out, true));
            fail("Something strange happened: " + e.toString() + "-" + e.getMessage() + "\r\n" + out);
        }
    }
    
    public void testStringArrayEquals()
    {
        Attribute attribute1 = null;
        Attribute attribute2 = null;
        Date now = new Date();
        
        try
        {
            String[] array = new String[5];
            array[0] = "One";
            array[1] = "Two";
            array[2] = "Three";
            array[3] = "Four";
            array[4] = "Five";
            // Each attribute gets its own array instance with the same contents, so equals must
            // compare elements, not array identity.
            attribute1 = new Attribute("testStringArrayEquals", 11, array, true);
        }
        catch( AttributeException ae )
        { fail("Could not create the String array: " + ae.getMessage()); }
        
        try
        {
            String[] array = new String[5];
            array[0] = "One";
            array[1] = "Two";
            array[2] = "Three";
            array[3] = "Four";
            array[4] = "Five";
            attribute2 = new Attribute("testStringArrayEquals", 11, array, true);
        }
        catch( AttributeException ae )
        { fail("Could not create the String array: " + ae.getMessage()); }
        
        try
        {
            assertTrue("Attribute1 == Attribute2", attribute1.equals(attribute2));
        }
        catch( Exception e )
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            e.printStackTrace(new PrintWriter(out, true));
            fail("Something strange happened: " + e.toString() + "-" + e.getMessage() + "\r\n" + out);
        }
    }
    
    public void testMixedArray()
    {
        Attribute attribute = null;
        Object[] array = new Object[5];
        array[0] = "One";
        array[1] = new Integer(2);
        array[2] = new Long(3);
        array[3] = new Date();
        // The five elements have five different types, so the array type must allow mixed element
        // types; this test only checks that construction works.
        array[4] = new Boolean(true);
        
        try { attribute = new Attribute("testMixedArrayOne", 11, array, true); }
        catch( AttributeException ae )
        { fail("Could not create the mixed array: " + ae.getMessage()); }
    }
    
    public void testMixedArrayParse()
    {
        Attribute attribute = null;
        Object[] array = new Object[5];
        array[0] = "One";
        array[1] = new Integer(2);
        array[2] = new Long(3);
        array[3] = new Date();
        array[4] = new Boolean(true);
        
        try { attribute = new Attribute("testMixedArray", 11, array, true); }
        catch( AttributeException ae )
        { fail("Could not create the mixed array: " + ae.getMessage()); }
        
        try
        {
            Attribute attribute2 = new Attribute(new XmlFrame(attribute.toXML()));
            // Only the array type of the rebuilt value is checked, not the converted type of each
            // element.
            assertTrue("Value is Object[]", attribute2.getValue() instanceof Object[]);
        }
        catch( Exception e )
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            e.printStackTrace(new PrintWriter(out, true));
            fail("Something strange happened: " + e.toString() + "-" + e.getMessage() + "\r\n" + out);
        }
    }
    
    public void testMixedArrayEquals()
    {
        Attribute attribute1 = null;
        Attribute attribute2 = null;
        // One Date is shared by both arrays; two separate new Date calls could differ by a
        // millisecond and make the attributes unequal by chance.
        Date time = new Date();
        
        try
        {
            Object[] array = new Object[5];
            array[0] = "One";
            array[1] = new Integer(2);
            array[2] = new Long(3);
            array[3] = time;
            array[4] = new Boolean(true);
            attribute1 = new Attribute("testMixedArrayEquals", 11, array, true);
        }
        catch( AttributeException ae )
        { fail("Could not create the mixed array: " + ae.getMessage()); }
        
        try
        {
            Object[] array = new Object[5];
            array[0] = "One";
            array[1] = new Integer(2);
            array[2] = new Long(3);
            array[3] = time;
            array[4] = new Boolean(true);
            attribute2 = new Attribute("testMixedArrayEquals", 11, array, true);
        }
        catch( AttributeException ae )
        { fail("Could not create the mixed array: " + ae.getMessage()); }
        
        try
        {
            assertTrue("Attribute1 == Attribute2", attribute1.equals(attribute2));
        }
        catch( Exception e )
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            e.printStackTrace(new PrintWriter(out, true));
            fail("Something strange happened: " + e.toString() + "-" + e.getMessage() + "\r\n" + out);
        }
    }
    
    public void testStringMap()
    {
        // The map is only built and filled; no Attribute is created from it.
        HashMap map = new HashMap();
        map.put("One", "FirstElement");
        map.put("Two", "SecondElement");
        map.put("Three", "ThirdElement");
        map.put("Four", "FourthElement");
        map.put("Five", "FifthElement");
    }
    
    public void testStringTable()
    {
        // Same entries as testStringMap but in a Hashtable, again without creating an Attribute.
        Hashtable map = new Hashtable();
        map.put("One", "FirstElement");
        map.put("Two", "SecondElement");
        map.put("Three", "ThirdElement");
        map.put("Four", "FourthElement");
        map.put("Five", "FifthElement");
    }
    
    public void testCreateDouble1()
    {
        // The largest double value must come back exactly, so comparison uses == on the primitive
        // values.
        Double dub = new Double(Double.MAX_VALUE);
        try
        {
            Attribute attribute = new Attribute("testCreateDouble1", dub);
            assertTrue( dub.doubleValue() == ((Double)attribute.getValue()).doubleValue());
        }
        catch( AttributeException ae )
        { fail("Could not create Double Attribute: " + ae.getMessage()); }
    }
    
    public void testCreateDouble2()
    {
        // A large value in exponent form is checked the same way, exact equality after storage.
        Double dub = new Double(5.976E24);
        try
        {
            Attribute attribute = new Attribute("testCreateDouble2", dub);
            assertTrue( dub.doubleValue() == ((Double)attribute.getValue()).doubleValue());
        }
        catch( AttributeException ae )
        { fail("Could not create Double Attribute: " + ae.getMessage()); }
    }
    
    public void testUnit()
    {
        String UNITS = "EventsPerSec";
        Attribute attribute = null;
        try
        {
            attribute = new Attribute("testUnit", new Integer(5));
            // The unit is set after construction and must read back unchanged.
            attribute.setUnit(UNITS);
            assertTrue(attribute.getUnit().equals(UNITS));
            // The unit must also survive the XML round trip along with the Integer type of the
            // value.
            Attribute attribute2 = new Attribute(new XmlFrame(attribute.toXML()));
            assertTrue("Value is Integer", attribute2.getValue() instanceof Integer);
            assertTrue(attribute2.getUnit().equals(UNITS));
        }
        catch( Exception ae )
        { fail("Could not create Integer Attribute: " + ae.getMessage()); }
    }
    
    public void testName()
    {
        Attribute attribute = null;
        try
        {
            // An empty name must be rejected; any Exception counts, since the catch below accepts
            // every Exception type.
            attribute = new Attribute("", new Integer(5));
            fail("Should not allow empty names");
        }
        catch( Exception e ) {}
        try
        {
            // A null name must be rejected the same way, and an exception of any type is accepted.
            attribute = new Attribute(null, new Integer(5));
            fail("Should not allow null names");
        }
        catch( Exception e ) {}
    }
    
    public void testByteArray()
    {
        // The five bytes hold the values 0 to 4.
        byte[] bytes = new byte[5];
        bytes[0] = 0;
        bytes[1] = 1;
        bytes[2] = 2;
        bytes[3] = 3;
        bytes[4] = 4;
        
        Attribute attribute = null;
        String xml = null;
        try
        {
            // No type code is given; the attribute is built from the byte array itself.
            attribute = new Attribute("bytes", bytes);
            // Indent level 0 is used, and this XML text is then parsed in the next block.
            xml = attribute.toIndentedXML(0);
        }
        catch( Exception ae )
        { fail("BYTES " + ae.getMessage()); }
        
        try
        {
            attribute = new Attribute(new XmlFrame(xml));
            byte[] value = (byte[])attribute.getValue();
            // Only the original length is compared; a shorter rebuilt array would throw
            // ArrayIndexOutOfBoundsException, which the catch turns into a failure.
            for( int i=0; i<bytes.length; i++ )
                if( value[i] != bytes[i] )
                    fail("New attribute from XML does not match original at byte " + i);
        }
        catch( Exception ae )
        { fail("BYTES " + ae.getMessage()); }
    }
    
    public void testMapOne()
    {
        try
        {
            // Type code 13 is map.
            Attribute attribute = new Attribute("testMapOne", 13);
            HashMap map = new HashMap();
            map.put("key", "VALUE");
            map.put("key2", new Integer(3));
            // The map holds a String and an Integer value; the test only requires a Map back.
            attribute.setValue(map);
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
            {
                assertTrue("Return Map", retval instanceof Map);
            }
        }
        catch( Exception ae )
        { fail("Setting Map: " + ae.getMessage()); }
    }
    
    public void testMapTwo()
    {
        try
        {
            Attribute attribute = new Attribute("testMapOne", 13);
            HashMap map = new HashMap();
            map.put("key", "VALUE");
            attribute.setValue(map);
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
            {
                // The cast would throw ClassCastException for a non-Map, which the catch turns
                // into a failure.
                Map retmap = (Map)retval;
                Object value = retmap.get("key");
                assertTrue("Value type", value instanceof String);
                // The String value stored under "key" must come back equal, checked after
                // confirming its type.
                assertTrue("Value match", "VALUE".equals((String)value));
            }
        }
        catch( Exception ae )
        { fail("Setting Map: " + ae.getMessage()); }
    }
    
    public void testMapParseOne()
    {
        try
        {
            // This XML shows the expected map form: one entry element per key, each with key and
            // type attributes and the value as text.
            final String XML =
                    "<Attribute name=\"testMapOne\" type=\"Map\">" +
                    "<entry key=\"key\" type=\"String\">VALUE</entry>" +
                    "<entry key=\"key2\" type=\"Integer\">3</entry>" +
                    "</Attribute>";
            Attribute attribute = new Attribute(new XmlFrame(XML));
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
            {
                Map retmap = (Map)retval;
                Object value = retmap.get("key");
                assertTrue("Value type", value instanceof String);
                assertTrue("Value match", "VALUE".equals((String)value));
                value = retmap.get("key2");
                assertTrue("Value2 type", value instanceof Integer);
                // The entry typed Integer with text 3 must be parsed into an Integer of 3, not
                // left as a String.
                assertTrue("Value2 match", 3 == ((Integer)value).intValue());
            }
        }
        catch( Exception ae )
        { fail("Parsing Map: " + ae.getMessage()); }
    }
    
    public void testMapNest()
    {
        try
        {
            // A parent map holds two child maps, each with toy and pet keys, to check that maps
            // can nest.
            Map parentMap = new HashMap();
            Map childMapB = new HashMap();
            Map childMapC = new HashMap();
            childMapB.put("toy", "rocket");
            childMapB.put("pet", "Darby");
            childMapC.put("toy", "SoccerBall");
            childMapC.put("pet", "Baily");
            parentMap.put("Alden", childMapB);
            parentMap.put("Mirela", childMapC);
            
            Attribute attribute = new Attribute("testMapNest", 13);
            attribute.setValue(parentMap);
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
            {
                Map retmap = (Map)retval;
                // The child maps are only cast; a non-Map value would raise ClassCastException and
                // fail the test through the catch.
                Map Bmap = (Map)retmap.get("Alden");
                Map cap = (Map)retmap.get("Mirela");
            }
        }
        catch( Exception ae )
        { fail("Parsing Map: " + ae.getMessage()); }
    }
    
    public void testMapParseTwo()
    {
        try
        {
            // A nested map is written as an entry of type Map whose children are further entry
            // elements.
            final String XML =
                    "<Attribute name=\"testMapNest\" type=\"Map\">" +
                    "<entry key=\"Mirela\" type=\"Map\">" +
                    "<entry key=\"toy\" type=\"String\">SoccerBall</entry>" +
                    "<entry key=\"pet\" type=\"String\">Baily</entry>" +
                    "</entry>" +
                    "<entry key=\"Alden\" type=\"Map\">" +
                    "<entry key=\"toy\" type=\"String\">rocket</entry>" +
                    "<entry key=\"pet\" type=\"String\">Darby</entry>" +
                    "</entry>" +
                    "</Attribute>";
            Attribute attribute = new Attribute(new XmlFrame(XML));
            Object retval = attribute.getValue();
            if( retval == null )
                fail("Returned null reference");
            else
            {
                Map parentMap = (Map)retval;
                Map childMapB = (Map)parentMap.get("Alden");
                Map childMapC = (Map)parentMap.get("Mirela");
                // Values are read from both nested maps so that each level of parsing is checked.
                Object value = childMapC.get("toy");
                assertTrue("Value type", value instanceof String);
                assertTrue("Value match", "SoccerBall".equals((String)value));
                value = childMapB.get("toy");
                assertTrue("Value2 type", value instanceof String);
                assertTrue("Value2 match", "rocket".equals((String)value));
            }
        }
        catch( Exception ae )
        { fail("Parsing Map: " + ae.getMessage()); }
    }
    
    public void testMapEquals()
    {
        try
        {
            // The XML lists the two outer entries in a different order from the put calls below,
            // so equality must not depend on entry order.
            final String XML =
                    "<Attribute name=\"testMapEquals\" type=\"Map\">" +
                    "<entry key=\"Mirela\" type=\"Map\">" +
                    "<entry key=\"toy\" type=\"String\">SoccerBall</entry>" +
                    "<entry key=\"pet\" type=\"String\">Baily</entry>" +
                    "</entry>" +
                    "<entry key=\"Alden\" type=\"Map\">" +
                    "<entry key=\"toy\" type=\"String\">rocket</entry>" +
                    "<entry key=\"pet\" type=\"String\">Darby</entry>" +
                    "</entry>" +
                    "</Attribute>";
            // Built from XML; the second attribute below is built from the same data through
            // setValue.
            Attribute attributeA = new Attribute(new XmlFrame(XML));
            
            Map parentMap = new HashMap();
            Map childMapB = new HashMap();
            Map childMapC = new HashMap();
            childMapB.put("toy", "rocket");
            childMapB.put("pet", "Darby");
            childMapC.put("toy", "SoccerBall");
            childMapC.put("pet", "Baily");
            parentMap.put("Alden", childMapB);
            parentMap.put("Mirela", childMapC);
            
            Attribute attributeB = new Attribute("testMapEquals", 13);
            attributeB.setValue(parentMap);
            
            // The parsed and programmatically built attributes must compare equal, which means
            // nested maps are compared by content.
            assertTrue("Attributes should be equal", attributeA.equals(attributeB));
        }
        catch( Exception ae )
        { fail("Parsing Map: " + ae.getMessage()); }
    }
    
    public void testBoolean()
    {
        try
        {
            // No type code is given; a Boolean value must come back as a Boolean with the same
            // truth value.
            Attribute attribute = new Attribute("BOOL", new Boolean(true));
            assertTrue("Should be Boolean object", attribute.getValue() instanceof Boolean);
            assertTrue("Boolean value should be true", ((Boolean)attribute.getValue()).booleanValue());
            attribute = new Attribute("BOOL", new Boolean(false));
            assertTrue("Should be Boolean object", attribute.getValue() instanceof Boolean);
            assertTrue("Boolean value should be false", !((Boolean)attribute.getValue()).booleanValue());
        }
        catch( Exception e )
        { fail("Creating Boolean attribute: " + e.getMessage()); }
    }
    
    public void testBooleanParse()
    {
        try
        {
            Attribute attribute = new Attribute("BOOL", new Boolean(true));
            String XML = attribute.toXML();
            // The XML is printed to standard output so the written form can be inspected in the
            // test log.
            System.out.println(XML);
            Attribute attributeA = new Attribute(new XmlFrame(XML));
            System.out.println(attributeA.toXML());
            assertTrue("Should be Boolean object", attributeA.getValue() instanceof Boolean);
            assertTrue("Boolean value should be true", ((Boolean)attributeA.getValue()).booleanValue());
            
            // The false case is checked separately, since parsing has to tell the two values
            // apart.
            attribute = new Attribute("BOOL", new Boolean(false));
            XML = attribute.toXML();
            System.out.println(XML);
            attributeA = new Attribute(new XmlFrame(XML));
            System.out.println(attributeA.toXML());
            assertTrue("Should be Boolean object", attributeA.getValue() instanceof Boolean);
            assertTrue("Boolean value should be false", !((Boolean)attributeA.getValue()).booleanValue());
        }
        catch( Exception e )
        { fail("Creating Boolean attribute: " + e.getMessage()); }
    }
    
    public void testCloneWithoutValue() throws Exception
    {
        // An attribute made from a name and type holds no value until one is set.
        Attribute attribute = new Attribute("testClone", Attribute.INTEGER_TYPE);
        // The clone is compared with equals below, so it must match the original even though
        // neither holds a value.
        Attribute copy = (Attribute)attribute.clone();
        assertNull(copy.getValue());
        assertEquals(attribute, copy);
    }
    
    public void testDateFromNumber() throws Exception
    {
        // Whole numbers are read as epoch milliseconds; other values fail the conversion.
        Attribute attribute = new Attribute("testDate", Attribute.DATE_TYPE, new Long(1000));
        // A Long of 1000 becomes the Date one second after the epoch.
        assertEquals(new Date(1000), attribute.getValue());
        // fail sits inside the try on purpose: its AssertionFailedError is not an
        // AttributeException, so the test passes only if setValue itself throws.
        try { attribute.setValue(new Double(1.5)); fail("Double converted to Date"); }
        catch( AttributeException ae ) { }
    }
    
    public void testNullElementToXML() throws Exception
    {
        // A null element is written as an empty entry of unknown type.
        Attribute attribute = new Attribute("testNull", new Object[] {"x", null});
        // The array type records the element count in brackets, here 2, and each element is an
        // entry whose type attribute names its class.
        assertEquals("<Attribute name=\"testNull\" type=\"Array[2]\"><entry type=\"String\">x</entry>"
                     + "<entry type=\"Unknown\"></entry></Attribute>", attribute.toXML());
        HashMap map = new HashMap();
        // A key mapped to null checks that map entries follow the same null rule as array
        // elements.
        map.put("k", null);
        // The map form keeps the key attribute on the entry and writes the null value with type
        // Unknown and no text.
        assertEquals("<Attribute name=\"testNull\" type=\"Map\"><entry key=\"k\" type=\"Unknown\"></entry></Attribute>",
                     new Attribute("testNull", map).toXML());
    }
}

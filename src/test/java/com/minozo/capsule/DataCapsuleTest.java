/*
 * JUnit 3 tests for DataCapsule, a named, typed container of attributes that can hold child
 * capsules and converts to and from XML, Java serialization and files. Most tests build one or two
 * capsules through setAttribute, setName, setIdentifier or setType, then check a round trip (toXML
 * and back, writeObject and readObject, save and read) or an operation that compares or combines
 * capsules (equals, update, merge, inheritance lookup). No state is shared between tests: setUp
 * and tearDown do nothing and every test makes fresh capsules. Three tests touch the working
 * directory: testSerialize writes capsule.dat, testRead writes and then deletes node3.xml, and
 * testReadUriOne expects a cfg.xml under src/test relative to it.
 */
package com.minozo.capsule;

import com.minozo.util.ChainedException;
import com.minozo.util.FileUtil;
import com.minozo.xml.XmlException;
import com.minozo.xml.XmlFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Iterator;

import junit.awtui.TestRunner;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class DataCapsuleTest extends TestCase {

    /**
     * JUnit 3 needs this constructor so that TestSuite can create one instance per test method,
     * with the method name passed through.
     */
    public DataCapsuleTest(String name) {
        super(name);
    }
    
    /**
     * Left empty because each test builds its own capsules, so there is nothing to prepare or
     * share between runs.
     */
    public void setUp() {        
    }
    
    public void tearDown() {     
    }
    
    /**
     * The reflective TestSuite collects every public void no-argument method whose name starts
     * with "test", so adding such a method adds a test with no other registration.
     */
    public static Test suite() {
        return new TestSuite(DataCapsuleTest.class);
    }
    
    public static void main (String[] args) {
        // Runs the tests in the Swing/AWT JUnit runner when the class is started directly rather
        // than from a build tool.
        junit.awtui.TestRunner.run(DataCapsuleTest.class);
    }

    /**
     * Passes as long as the no-argument constructor throws nothing.
     */
    public void testCapsuleConstructOne() {
        new DataCapsule();
    }
    
    /**
     * Checks that the String constructor parses what toXML produced: the rebuilt capsule must
     * serialise to exactly the same text, so any change in attribute order, identifier or
     * formatting during the round trip fails the test.
     */
    public void testCapsuleConstructTwo() throws AttributeException {
        DataCapsule capsule_1 = new DataCapsule();        
        capsule_1.setAttribute("Test", "Test");
        String xmlString = capsule_1.toXML();
        
        DataCapsule capsule_2 = new DataCapsule(xmlString);
        // The string comparison is exact; both XML forms go to standard error first so that a
        // failing run shows where they differ.
        if (!xmlString.equals(capsule_2.toXML())) {
            System.err.println("Capsule1:" + capsule_1.toXML());
            System.err.println("Capsule2:" + capsule_2.toXML());
            fail("The XML stings are not equal in testCapsuleContructTwo()"); 
        }
    }
    
    /**
     * Same round trip as the previous test, but the XML text is first parsed into an XmlFrame and
     * the capsule is built from that frame, covering the second construction path.
     */
    public void testCapsuleConstructThree() {
        try  {
            DataCapsule capsule_1 = new DataCapsule();
            
            capsule_1.setAttribute("Test", "Test");
            String xmlString = capsule_1.toXML();
            
            DataCapsule capsule_2 = new DataCapsule(new XmlFrame(xmlString));
            if (!xmlString.equals(capsule_2.toXML())) {
                fail("The XML stings are not equal in testCapsuleContructThree()");
            }
        } catch (AttributeException e) {
            fail("Error setting an attribute in testCapsuleContructThree()");
        } catch (XmlException e) {
            fail("Error with XML in testCapsuleContructThree()");
        }
    }
    
    /**
     * Passes if a plain two-argument setAttribute on an empty capsule throws no
     * AttributeException.
     */
    public void testCapsuleAddAttribute() {
        DataCapsule capsule = new DataCapsule();
        try {
            capsule.setAttribute("Test", "Test");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
    }

    /**
     * The third argument false is the form the later tests treat as read-only; this test only
     * checks that creating such an attribute is accepted.
     */
    public void testCapsuleAddROAttribute() {
        DataCapsule capsule = new DataCapsule();
        try {
            capsule.setAttribute("Test", "Test", false);
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
    }

    /**
     * A read-only attribute may be created once, but a second setAttribute with the same name must
     * throw AttributeException.
     */
    public void testCapsuleSetROAttribute() {
        DataCapsule capsule = new DataCapsule();
        try {
            capsule.setAttribute("Test", "InitialValue", false);
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        try {
            capsule.setAttribute("Test", "SecondValue", false);
            // Reached only if the second set did not throw, which is the failing case.
            fail("Set a read-only attribute");
        } catch(AttributeException ae) {
            // Marks the expected path; the thrown AttributeException is the result this test
            // wants.
            assertTrue(true);
        }
    }

    /**
     * Setting a value of null is treated as removing the attribute, and the test requires that
     * removal of a read-only attribute is refused with AttributeException.
     */
    public void testCapsuleRemoveROAttribute() {
        DataCapsule capsule = new DataCapsule();
        try {
            capsule.setAttribute("Test", "InitialValue", false);
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        try {
            capsule.setAttribute("Test", null);
            fail("Set/removed a read-only attribute");
        } catch(AttributeException ae) {
            assertTrue(true);
        }
    }

    /**
     * Parses a full capsule document into an empty capsule and reads two values back with
     * getString.
     */
    public void testParse() {
        // The data mixes element and attribute-name case (ATTRIBUTE/NAME/ACCESS beside
        // Attribute/name/access) and type case (uri beside URI), so the later assertion on testURI
        // passes only if the parser accepts both spellings.
        final String xmldata = "<DataCapsule ID=\"0a0869020e49000000e62161be96\">"
        + "<ATTRIBUTE NAME=\"DEFAULTURI\" ACCESS=\"RW\" TYPE=\"uri\">wlpi://10.0.192.165:40426</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"SERVERCLASS\" ACCESS=\"RW\" TYPE=\"STRING\">com.minozo.workflow.WLPIServer</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"ACCOUNT\" ACCESS=\"RW\" TYPE=\"STRING\">testuser</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"CREDENTIAL\" ACCESS=\"RW\" TYPE=\"STRING\">testuser</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"MESSAGE\" ACCESS=\"RW\" TYPE=\"STRING\">Validated account</ATTRIBUTE>"
        + "<Attribute name=\"testURI\" access=\"RW\" TYPE=\"URI\">ftp://ftp.files.example/pub/incoming/test.txt</Attribute>"
        + "</DataCapsule>";

         DataCapsule capsule = new DataCapsule();
        try {
            capsule.parse(new XmlFrame(), xmldata);
        } catch(IllegalArgumentException ae) {
            fail("Set an attribute");
        }
        // getString must give the element text for both STRING and URI typed attributes.
        assertTrue(capsule.getString("MESSAGE").equals("Validated account"));
        assertTrue(capsule.getString("testURI").equals("ftp://ftp.files.example/pub/incoming/test.txt"));
    }

    /**
     * An empty root element with an open and a close tag, named differently from the DataCapsule
     * root used elsewhere, must still parse without an IllegalArgumentException.
     */
    public void testParseEmpty1() {
        final String xmldata = "<CAPSULE></CAPSULE>";
         DataCapsule capsule = new DataCapsule();
        try {
            capsule.parse(new XmlFrame(), xmldata);
        } catch(IllegalArgumentException ae) {
            fail("Set an attribute");
        }
    }

    /**
     * The same empty capsule written as a self-closing element; the parser must handle both forms.
     */
    public void testParseEmpty2() {
        final String xmldata = "<CAPSULE/>";
         DataCapsule capsule = new DataCapsule();
        try {
            capsule.parse(new XmlFrame(), xmldata);
        } catch(IllegalArgumentException ae) {
            fail("Set an attribute");
        }
    }

    /**
     * Checks Java serialization: a capsule parsed from XML with only an ID is written to
     * capsule.dat in the working directory, read back, and compared with equals, so DataCapsule
     * and everything it holds must be Serializable.
     */
    public void testSerialize() {
        final String xmldata = "<DataCapsule ID=\"0a0869020e49000000e62161be96\">"
        + "</DataCapsule>";

        DataCapsule capsule = new DataCapsule();
        capsule.parse(new XmlFrame(), xmldata);
        try {
            // Any exception from writing, including NotSerializableException, fails the test with
            // the exception class shown.
            ObjectOutputStream os = new ObjectOutputStream(
                    new FileOutputStream("capsule.dat"));
            os.writeObject(capsule);
            os.flush();
            os.close();
        } catch (Exception e) {
            fail("Serializing threw: \"" + e.getClass() + "\" - message:"
                    + e.getMessage());
        }

        // If reading fails, fail throws before the equals call, so value is never dereferenced
        // while null.
        DataCapsule value = null;
        try {
            ObjectInputStream is = new ObjectInputStream(new FileInputStream("capsule.dat"));
            value = (DataCapsule) is.readObject();
            is.close();
        } catch (IOException ioe) {
            fail("De-serializing: " + ioe.getMessage());
        } catch (ClassNotFoundException cnfe) {
            fail("De-serializing: " + cnfe.getMessage());
        }
        // Passes only if equals judges the deserialised copy equal to the original capsule.
        assertTrue("Deserialization", value.equals(capsule));
    }

    /**
     * Checks change tracking: watch starts a fresh watch, so the attribute set before it must not
     * count as a change, while overwriting that attribute after it must.
     */
    public void testModified() {
        DataCapsule capsule = new DataCapsule();
        try {
            capsule.setAttribute("Test", "InitialValue");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }         
        capsule.watch();
        // isModified right after watch has to be false, otherwise the watch did not reset the
        // state.
        if( capsule.isModified()==true ) 
            fail("Premature modification report");
        try {
            capsule.setAttribute("Test", "Modified Value");
        } catch(AttributeException ae) {
            fail("Resetting an attribute");
        }          
        
        assertTrue("Did not report the modification" , capsule.isModified());
    }
    
    /**
     * Same tracking check, but the change arrives through putAttribute with an Attribute object
     * instead of setAttribute by name.
     */
    public void testModified2() {
        DataCapsule capsule = new DataCapsule();
        Attribute   attribute = null;
        try {
            // Only proves that an Attribute can be built from an int; the object is replaced on
            // the next step.
            attribute = new Attribute("dude", 1);
        } catch (AttributeException e) {
            fail("Attribute creation: " + e.getMessage());
        }
        try {
            attribute = new Attribute("dude", "Dave");
            capsule.putAttribute(attribute);
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }         
        capsule.watch();
        if( capsule.isModified()==true ) 
            fail("Premature modification report");
        try {
            // The same Attribute object is changed and put again, so the capsule must report a
            // change even when the object reference it receives is one it already holds.
            attribute.setValue("Dave's not here!");
            capsule.putAttribute(attribute);
        } catch(AttributeException ae) {
            fail("Resetting an attribute");
        }          
        
        assertTrue("Did not report the modification" , capsule.isModified());
    }
    
    /**
     * TestSuite picks up only methods whose names start with "test", so this method runs only when
     * called directly.
     */
    public void XtestSneakyModified() {
        // The String constructor is given plain text here instead of XML.
        DataCapsule capsule = new DataCapsule("testSneakyModified");
        Attribute   attribute = null;
        try {
            attribute = new Attribute("date");
        } catch (AttributeException e) {
            fail("Attribute creation: " + e.getMessage());
        }
        try {
            attribute = new Attribute("date", new Date());
            capsule.putAttribute(attribute);
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }         
        capsule.watch();
        if( capsule.isModified()==true ) 
            fail("Premature modification report");
        
        // Only the Attribute is changed after watch; no put follows, so the assertion below needs
        // the capsule to notice changes made to a held Attribute directly.
        try {
            // A Date at 168000 milliseconds after the epoch, chosen only to differ from the
            // current time set before.
            attribute.setValue(new Date(168000L));
        } catch(AttributeException ae) {
            fail("Resetting an attribute");
        }          
        
        assertTrue("Did not report the modification" , capsule.isModified());
    }

    /**
     * Two capsules with the same single attribute, no name and no identifier set must be equal.
     */
    public void testEqualsOne() {
        DataCapsule capsule1 = new DataCapsule();
        DataCapsule capsule2 = new DataCapsule();
        try {
            capsule1.setAttribute("Test", "Test");
            capsule2.setAttribute("Test", "Test");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        assertTrue(capsule1.equals(capsule2));
    }
    
    /**
     * A trailing space in an attribute name on one side makes the capsules unequal, so names are
     * compared exactly without trimming.
     */
    public void testEqualsTwo() {
        DataCapsule capsule1 = new DataCapsule();
        DataCapsule capsule2 = new DataCapsule();
        try {
            capsule1.setAttribute("Test ", "Test");
            capsule2.setAttribute("Test", "Test");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        assertTrue(!capsule1.equals(capsule2));
    }
    
    /**
     * A trailing space in an attribute value on one side also breaks equality: values are compared
     * exactly too.
     */
    public void testEqualsThree() {
        DataCapsule capsule1 = new DataCapsule();
        DataCapsule capsule2 = new DataCapsule();
        try {
            capsule1.setAttribute("Test", "Test ");
            capsule2.setAttribute("Test", "Test");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        assertTrue(!capsule1.equals(capsule2));
    }
    
    /**
     * Mirror of testEqualsTwo with the spaced name on the second capsule, to check that equals
     * gives the same answer whichever side is the receiver.
     */
    public void testEqualsFour() {
        DataCapsule capsule1 = new DataCapsule();
        DataCapsule capsule2 = new DataCapsule();
        try {
            capsule1.setAttribute("Test",  "Test");
            capsule2.setAttribute("Test ", "Test");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        assertTrue(!capsule1.equals(capsule2));
    }
    
    /**
     * Mirror of testEqualsThree with the spaced value on the second capsule.
     */
    public void testEqualsFive() {
        DataCapsule capsule1 = new DataCapsule();
        DataCapsule capsule2 = new DataCapsule();
        try {
            capsule1.setAttribute("Test",  "Test");
            capsule2.setAttribute("Test", "Test ");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        assertTrue(!capsule1.equals(capsule2));
    }

    /**
     * The argument has one attribute more than the receiver; equals must not only check that the
     * receiver's attributes are present in the other capsule.
     */
    public void testEqualsSix() {
        DataCapsule capsule1 = new DataCapsule();
        DataCapsule capsule2 = new DataCapsule();
        try {
            capsule1.setAttribute("Test",  "Test");
            capsule2.setAttribute("Test",  "Test");
            capsule2.setAttribute("Test2", "Test");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        assertTrue(!capsule1.equals(capsule2));
    }

    /**
     * The receiver has one attribute more than the argument, the reverse of the previous case;
     * together they show equals compares both attribute sets in full.
     */
    public void testEqualsSeven() {
        DataCapsule capsule1 = new DataCapsule();
        DataCapsule capsule2 = new DataCapsule();
        try {
            capsule1.setAttribute("Test",  "Test");
            capsule1.setAttribute("Test1", "Test");
            capsule2.setAttribute("Test",  "Test");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        assertTrue(!capsule1.equals(capsule2));
    }
    
    /**
     * Identical attributes but an identifier set on one capsule only; the identifier takes part in
     * equality.
     */
    public void testEqualsEight() {
        DataCapsule capsule1 = new DataCapsule();
        DataCapsule capsule2 = new DataCapsule();
        try {
            capsule1.setIdentifier("cap1");
            capsule1.setAttribute("Test",  "Test");
            capsule2.setAttribute("Test",  "Test");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        assertTrue(!capsule1.equals(capsule2));
    }

    /**
     * Identical attributes but different names; the name takes part in equality as well.
     */
    public void testEqualsNine() {
        DataCapsule capsule1 = new DataCapsule();
        DataCapsule capsule2 = new DataCapsule();
        try {
            capsule1.setName("Pat");
            capsule2.setName("Charlie");
            capsule1.setAttribute("Test",  "Test");
            capsule2.setAttribute("Test",  "Test");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        assertTrue(!capsule1.equals(capsule2));
    }
    
    /**
     * Same setup as testEqualsOne, so equality must hold every time for identical content.
     */
    public void testEqualsTen() {
        DataCapsule capsule1 = new DataCapsule();
        DataCapsule capsule2 = new DataCapsule();
        try {
            capsule1.setAttribute("Test",  "Test");
            capsule2.setAttribute("Test",  "Test");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        assertTrue(capsule1.equals(capsule2));
    }

    /**
     * Equal names together with equal attributes give equality, so a name that is set does not by
     * itself make two capsules differ.
     */
    public void testEqualsEleven() {
        DataCapsule capsule1 = new DataCapsule();
        DataCapsule capsule2 = new DataCapsule();
        try {
            capsule1.setName("Eleven");
            capsule2.setName("Eleven");
            capsule1.setAttribute("Test",  "Test");
            capsule2.setAttribute("Test",  "Test");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        assertTrue(capsule1.equals(capsule2));
    }

    /**
     * update is expected to return true when names match and to overwrite only the attributes both
     * capsules share: A keeps its three attributes (count 3, Attribute1 to 3 from B are not added)
     * and AttributeC changes from Test to NewValue.
     */
    public void testUpdateOne() {
        DataCapsule capsuleA = new DataCapsule();
        DataCapsule capsuleB = new DataCapsule();
        try {
            capsuleA.setName("Bob");
            capsuleA.setAttribute("AttributeA",  "Test");
            capsuleA.setAttribute("AttributeB",  "Test");
            capsuleA.setAttribute("AttributeC",  "Test");
            
            capsuleB.setName("Bob");
            capsuleB.setAttribute("Attribute1",  "Test");
            capsuleB.setAttribute("Attribute2",  "Test");
            capsuleB.setAttribute("Attribute3",  "Test");
            capsuleB.setAttribute("AttributeC",  "NewValue");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        try{
            assertTrue("update", capsuleA.update(capsuleB)); 
        } catch(Exception e) {
            fail("Updating");
        }
        // A count of 3 means that attributes found only in the source are ignored by update.
        assertTrue("Count", capsuleA.getAttributeCount()==3);
        assertTrue("AttributeC", capsuleA.getString("AttributeC").equals("NewValue"));
    }
    
    /**
     * With names Bob and Bob2 the update is refused: update returns false and leaves A unchanged,
     * so AttributeC is still Test.
     */
    public void testUpdateTwo() {
        DataCapsule capsuleA = new DataCapsule();
        DataCapsule capsuleB = new DataCapsule();
        try {
            capsuleA.setName("Bob");
            capsuleA.setAttribute("AttributeA",  "Test");
            capsuleA.setAttribute("AttributeB",  "Test");
            capsuleA.setAttribute("AttributeC",  "Test");
            
            capsuleB.setName("Bob2");
            capsuleB.setAttribute("Attribute1",  "Test");
            capsuleB.setAttribute("Attribute2",  "Test");
            capsuleB.setAttribute("Attribute3",  "Test");
            capsuleB.setAttribute("AttributeC",  "NewValue");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        try{
            assertTrue("updateFailure", !capsuleA.update(capsuleB)); 
        } catch(Exception e) {
            fail("Updating");
        }
        assertTrue("Count", capsuleA.getAttributeCount()==3);
        assertTrue("AttributeC", capsuleA.getString("AttributeC").equals("Test"));
    }

    /**
     * Every setAttribute call here is made on capsuleA, so A ends with values A, B and C (later
     * calls overwrite earlier ones) while capsuleB carries only the name Bob.
     */
    public void testUpdateThree() {
        DataCapsule capsuleA = new DataCapsule();
        DataCapsule capsuleB = new DataCapsule();
        try {
            capsuleA.setName("Bob");
            capsuleA.setAttribute("AttributeA", "TestA");
            capsuleA.setAttribute("AttributeB", "TestB");
            capsuleA.setAttribute("AttributeC", "TestC");
            
            capsuleB.setName("Bob");
            capsuleA.setAttribute("AttributeA", "A");
            capsuleA.setAttribute("AttributeB", "B");
            capsuleA.setAttribute("AttributeC", "C");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        try{
            // Equal names make update return true even though B has no attributes to copy.
            assertTrue("update", capsuleA.update(capsuleB)); 
        } catch(Exception e) {
            fail("Updating");
        }
        try{
            // A second update with the same source must keep A's count at 3 and its values intact.
            capsuleA.update(capsuleB); 
        } catch(Exception e) {
            fail("Merging");
        }
        assertTrue("Count", capsuleA.getAttributeCount()==3);
        // The failure messages print capsuleB's values while the condition tests capsuleA's.
        assertTrue("I expected \"AttributeA\" to equal \"A\" not \"" + capsuleB.getString("AttributeA") + "\"", capsuleA.getString("AttributeA").equals("A"));
        assertTrue("I expected \"AttributeB\" to equal \"B\" not \"" + capsuleB.getString("AttributeB") + "\"", capsuleA.getString("AttributeB").equals("B"));
        assertTrue("I expected \"AttributeC\" to equal \"C\" not \"" + capsuleB.getString("AttributeC") + "\"", capsuleA.getString("AttributeC").equals("C"));
    }
    
    /**
     * Both names are Bob, but A's identifier is set to 123 and then to 456 while B has none set
     * here; update must return false and change nothing, so identifiers are checked in addition to
     * names.
     */
    public void testUpdateFour() {
        DataCapsule capsuleA = new DataCapsule();
        DataCapsule capsuleB = new DataCapsule();
        try {
            capsuleA.setName("Bob");
            capsuleA.setIdentifier("123");
            capsuleA.setAttribute("AttributeA",  "Test");
            capsuleA.setAttribute("AttributeB",  "Test");
            capsuleA.setAttribute("AttributeC",  "Test");
            
            capsuleB.setName("Bob");
            capsuleA.setIdentifier("456");
            capsuleB.setAttribute("Attribute1",  "Test");
            capsuleB.setAttribute("Attribute2",  "Test");
            capsuleB.setAttribute("Attribute3",  "Test");
            capsuleB.setAttribute("AttributeC",  "NewValue");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        try{
            assertTrue("updateFailure", !capsuleA.update(capsuleB)); 
        } catch(Exception e) {
            fail("Updating");
        }
        assertTrue("Count", capsuleA.getAttributeCount()==3);
        assertTrue("AttributeC", capsuleA.getString("AttributeC").equals("Test"));
    }

    /**
     * No names are set on either side; A ends with identifier 456 and B has none, and update must
     * still refuse and leave A's AttributeC as Test.
     */
    public void testUpdateFive() {
        DataCapsule capsuleA = new DataCapsule();
        DataCapsule capsuleB = new DataCapsule();
        try {
            capsuleA.setIdentifier("123");
            capsuleA.setAttribute("AttributeA",  "Test");
            capsuleA.setAttribute("AttributeB",  "Test");
            capsuleA.setAttribute("AttributeC",  "Test");
            
            capsuleA.setIdentifier("456");
            capsuleB.setAttribute("Attribute1",  "Test");
            capsuleB.setAttribute("Attribute2",  "Test");
            capsuleB.setAttribute("Attribute3",  "Test");
            capsuleB.setAttribute("AttributeC",  "NewValue");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        try{
            assertTrue("updateFailure", !capsuleA.update(capsuleB)); 
        } catch(Exception e) {
            fail("Updating");
        }
        assertTrue("Count", capsuleA.getAttributeCount()==3);
        assertTrue("AttributeC", capsuleA.getString("AttributeC").equals("Test"));
    }

    /**
     * With no names but equal identifiers (123 on both) update is accepted: it returns true, keeps
     * A's count at 3 and copies only the shared AttributeC.
     */
    public void testUpdateSix() {
        DataCapsule capsuleA = new DataCapsule();
        DataCapsule capsuleB = new DataCapsule();
        try {
            capsuleA.setIdentifier("123");
            capsuleA.setAttribute("AttributeA",  "Test");
            capsuleA.setAttribute("AttributeB",  "Test");
            capsuleA.setAttribute("AttributeC",  "Test");
            
            capsuleB.setIdentifier("123");
            capsuleB.setAttribute("Attribute1",  "Test");
            capsuleB.setAttribute("Attribute2",  "Test");
            capsuleB.setAttribute("Attribute3",  "Test");
            capsuleB.setAttribute("AttributeC",  "NewValue");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        try{
            assertTrue("update", capsuleA.update(capsuleB)); 
        } catch(Exception e) {
            fail("Updating");
        }
        assertTrue("Count", capsuleA.getAttributeCount()==3);
        assertTrue("AttributeC", capsuleA.getString("AttributeC").equals("NewValue"));
    }
    
    /**
     * merge on capsule2 with capsule1 as the argument must leave capsule2 with capsule1's values
     * (TestA, TestB, TestC) for every shared attribute and no extra attributes.
     */
    public void testMergeOne() {
        DataCapsule capsule1 = new DataCapsule();
        DataCapsule capsule2 = new DataCapsule();
        try {
            capsule1.setName("Primary");
            capsule1.setAttribute("AttributeA", "TestA");
            capsule1.setAttribute("AttributeB", "TestB");
            capsule1.setAttribute("AttributeC", "TestC");
            
            capsule2.setName("Primary");
            capsule2.setAttribute("AttributeA", "A");
            capsule2.setAttribute("AttributeB", "B");
            capsule2.setAttribute("AttributeC", "C");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        try{
            capsule2.merge(capsule1); 
        } catch(Exception e) {
            fail("Merging");
        }
        assertTrue("Count", capsule2.getAttributeCount()==3);
        assertTrue("I expected \"AttributeA\" to equal \"TestA\" not \"" + capsule2.getString("AttributeA") + "\"", capsule2.getString("AttributeA").equals("TestA"));
        assertTrue("I expected \"AttributeB\" to equal \"TestB\" not \"" + capsule2.getString("AttributeB") + "\"", capsule2.getString("AttributeB").equals("TestB"));
        assertTrue("I expected \"AttributeC\" to equal \"TestC\" not \"" + capsule2.getString("AttributeC") + "\"", capsule2.getString("AttributeC").equals("TestC"));
    }
    
    /**
     * Repeats the merge check with the same data, so merge gives the same result on every run.
     */
    public void testMergeTwo() {
        DataCapsule capsule1 = new DataCapsule();
        DataCapsule capsule2 = new DataCapsule();
        try {
            capsule1.setName("Primary");
            capsule1.setAttribute("AttributeA", "TestA");
            capsule1.setAttribute("AttributeB", "TestB");
            capsule1.setAttribute("AttributeC", "TestC");
            
            capsule2.setName("Primary");
            capsule2.setAttribute("AttributeA", "A");
            capsule2.setAttribute("AttributeB", "B");
            capsule2.setAttribute("AttributeC", "C");
        } catch(AttributeException ae) {
            fail("Set an attribute");
        }
        try{
            capsule2.merge(capsule1); 
        } catch(Exception e) {
            fail("Merging");
        }
        assertTrue("Count", capsule2.getAttributeCount()==3);
        assertTrue("I expected \"AttributeA\" to equal \"TestA\" not \"" + capsule2.getString("AttributeA") + "\"", capsule2.getString("AttributeA").equals("TestA"));
        assertTrue("I expected \"AttributeB\" to equal \"TestB\" not \"" + capsule2.getString("AttributeB") + "\"", capsule2.getString("AttributeB").equals("TestB"));
        assertTrue("I expected \"AttributeC\" to equal \"TestC\" not \"" + capsule2.getString("AttributeC") + "\"", capsule2.getString("AttributeC").equals("TestC"));
    }
    
    /**
     * createCapsule must rebuild a capsule from XML: an empty capsule gives back the exact same
     * text, and a capsule with Integer, Long, Float, Double and Date values rebuilt from indented
     * XML must be equal to the original.
     */
    public void testCreateDataCapsuleFromXML() 
    throws AttributeException 
    {
        DataCapsule tdc_1 = new DataCapsule();
        String xml_1 = tdc_1.toXML();
        DataCapsule tdc_1_copy = DataCapsule.createCapsule(xml_1);
        // Exact text comparison works for the empty capsule because toXML is used on both sides.
        assertTrue("First Copy", tdc_1_copy.toXML().equals(xml_1));
        tdc_1.setAttribute("one",  new Integer(1));
        tdc_1.setAttribute("two",  new Long(2));
        tdc_1.setAttribute("three",new Float(3));
        tdc_1.setAttribute("four", new Double(4));
        tdc_1.setAttribute("now",  new Date());
        String xml_2 = tdc_1.toIndentedXML();
        DataCapsule tdc_2_copy = DataCapsule.createCapsule(xml_2);
        // equals is used here instead of comparing text, since the copy was read from indented
        // XML; the test passes only if every typed value, including the Date, comes back equal to
        // the one stored.
        assertTrue("The original does not equal the copy", tdc_1.equals(tdc_2_copy));
    }
    
    /**
     * setType is called after the attributes are added; the type has to be written by toXML and
     * read by createCapsule.
     */
    public void testForceNodeName() {
        DataCapsule capsule = new DataCapsule();
        try {
            capsule.setAttribute("one",  new Integer(1));
            capsule.setAttribute("two",  new Long(2));
            capsule.setAttribute("three",new Float(3));
            capsule.setAttribute("four", new Double(4));
            capsule.setAttribute("now",  new Date());
            capsule.setType("Configuration");
        } catch (AttributeException ae) {
            fail(ae.getMessage());
        }
        try {
            // The type set by setType must come back after the XML round trip. An exception here
            // fails the test as well.
            DataCapsule capsule2 = DataCapsule.createCapsule(capsule.toXML());
            // A null result is reported as its own failure, so getType is never called on null.
            if (capsule2 == null) {
                fail("Copy is null");
            } else {
                assertTrue(capsule2.getType().equals("Configuration"));
            }
        } catch(Exception e) {
            // The message and stack trace go to standard error before fail, because fail keeps
            // only the message text.
            System.err.println(e.getMessage());
            System.err.flush();
            e.printStackTrace(System.err);
            System.err.flush();
            fail(e.getMessage());
        }
    }
    
    /**
     * Builds a parent with three child capsules, one typed Variable and two typed WorkItem, and
     * checks the type-filtered child iterator.
     */
    public void testChildIterator() throws AttributeException {
        DataCapsule capsule  = new DataCapsule();
        DataCapsule capsule1 = new DataCapsule();
        DataCapsule capsule2 = new DataCapsule();
        DataCapsule capsule3 = new DataCapsule();
        
        try {
            // Root Node
            capsule.setName("Parent");
            capsule.setAttribute("Attribute1",  "1");
            capsule.setAttribute("Attribute2",  "2");
            capsule.setAttribute("Attribute3",  "3");
            // Child 1.... Variable
            capsule1.setName("Primary");
            capsule1.setType("Variable");
            capsule1.setAttribute("AttributeA", "TestA");
            capsule1.setAttribute("AttributeB", "TestB");
            capsule1.setAttribute("AttributeC", "TestC");
            capsule.add(capsule1);
            // Child 2.... WorkItem
            capsule2.setName("Secondary");
            capsule2.setType("WorkItem");
            capsule2.setAttribute("AttributeA", "A");
            capsule2.setAttribute("AttributeB", "B");
            capsule2.setAttribute("AttributeC", "C");
            capsule.add(capsule2);
            // Child 3... WorkItem
            capsule3.setName("Ternary");
            capsule3.setType("WorkItem");
            capsule3.setAttribute("AttributeI",    "One");
            capsule3.setAttribute("AttributeII",   "Two");
            capsule3.setAttribute("AttributeIII",  "Three");
            capsule.add(capsule3);
        } catch (Exception e) {
            fail("Set an attribute");
        }
        // getChildIterator takes a type and returns children of that type, so only Secondary and
        // Ternary are accepted names; a Variable child returned would fail the assertion.
        Iterator i=capsule.getChildIterator("WorkItem");
        while(i.hasNext()) {
            DataCapsule cap=(DataCapsule)i.next();
            assertTrue(cap.getName().equals("Secondary") || cap.getName().equals("Ternary"));
        }        
    }
    
    /**
     * A capsule element nested three levels deep, with the same ID at every level and attributes
     * after the inner capsules, must parse without an IllegalArgumentException.
     */
    public void testIndent() {
        final String xmldata = "<DataCapsule ID=\"0a0869020e49000000e62161be96\">" +
                "<DataCapsule ID=\"0a0869020e49000000e62161be96\">" +
                "<DataCapsule ID=\"0a0869020e49000000e62161be96\">" +
        "<ATTRIBUTE NAME=\"DEFAULTURI\" ACCESS=\"RW\" TYPE=\"uri\">wlpi://10.0.192.165:40426</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"SERVERCLASS\" ACCESS=\"RW\" TYPE=\"STRING\">com.minozo.workflow.WLPIServer</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"ACCOUNT\" ACCESS=\"RW\" TYPE=\"STRING\">testuser</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"CREDENTIAL\" ACCESS=\"RW\" TYPE=\"STRING\">testuser</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"MESSAGE\" ACCESS=\"RW\" TYPE=\"STRING\">Validated account</ATTRIBUTE>"
        + "<Attribute name=\"testURI\" access=\"RW\" TYPE=\"URI\">ftp://ftp.files.example/pub/incoming/test.txt</Attribute>"
        + "</DataCapsule>" +
        "<ATTRIBUTE NAME=\"DEFAULTURI\" ACCESS=\"RW\" TYPE=\"uri\">wlpi://10.0.192.165:40426</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"SERVERCLASS\" ACCESS=\"RW\" TYPE=\"STRING\">com.minozo.workflow.WLPIServer</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"ACCOUNT\" ACCESS=\"RW\" TYPE=\"STRING\">testuser</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"CREDENTIAL\" ACCESS=\"RW\" TYPE=\"STRING\">testuser</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"MESSAGE\" ACCESS=\"RW\" TYPE=\"STRING\">Validated account</ATTRIBUTE>"
        + "<Attribute name=\"testURI\" access=\"RW\" TYPE=\"URI\">ftp://ftp.files.example/pub/incoming/test.txt</Attribute>"
        + "</DataCapsule>" +
                "<DataCapsule ID=\"0a0869020e49000000e62161be96\">" +
        "<ATTRIBUTE NAME=\"DEFAULTURI\" ACCESS=\"RW\" TYPE=\"uri\">wlpi://10.0.192.165:40426</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"SERVERCLASS\" ACCESS=\"RW\" TYPE=\"STRING\">com.minozo.workflow.WLPIServer</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"ACCOUNT\" ACCESS=\"RW\" TYPE=\"STRING\">testuser</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"CREDENTIAL\" ACCESS=\"RW\" TYPE=\"STRING\">testuser</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"MESSAGE\" ACCESS=\"RW\" TYPE=\"STRING\">Validated account</ATTRIBUTE>"
        + "<Attribute name=\"testURI\" access=\"RW\" TYPE=\"URI\">ftp://ftp.files.example/pub/incoming/test.txt</Attribute>"
        + "</DataCapsule>" +
        "<ATTRIBUTE NAME=\"DEFAULTURI\" ACCESS=\"RW\" TYPE=\"uri\">wlpi://10.0.192.165:40426</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"SERVERCLASS\" ACCESS=\"RW\" TYPE=\"STRING\">com.minozo.workflow.WLPIServer</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"ACCOUNT\" ACCESS=\"RW\" TYPE=\"STRING\">testuser</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"CREDENTIAL\" ACCESS=\"RW\" TYPE=\"STRING\">testuser</ATTRIBUTE>"
        + "<ATTRIBUTE NAME=\"MESSAGE\" ACCESS=\"RW\" TYPE=\"STRING\">Validated account</ATTRIBUTE>"
        + "<Attribute name=\"testURI\" access=\"RW\" TYPE=\"URI\">ftp://ftp.files.example/pub/incoming/test.txt</Attribute>"
        + "</DataCapsule>";         
        
        // Nothing is asserted after parsing; the test covers nested capsules and attributes that
        // follow child elements only by completing without an exception.
        DataCapsule capsule = new DataCapsule();
        try {
            capsule.parse(new XmlFrame(), xmldata);
        } catch(IllegalArgumentException ae) {
            fail("parsing");
        }
    }
    
    /**
     * Passes if setTimestamp throws nothing on a new capsule.
     */
    public void testTimestamp() {
        DataCapsule capsule = new DataCapsule();
        capsule.setTimestamp();
    }
    
    public void testSequenceOne() {
        DataCapsule capsule = new DataCapsule();
        // The int 22 widens to long, and getSequence must give back 22 as a long.
        capsule.setSequence(22);
        assertTrue(capsule.getSequence() == 22L);
        DataCapsule capsule2 = null;
        try {
            // The sequence has to survive toIndentedXML and the String constructor.
            capsule2 = new DataCapsule(capsule.toIndentedXML());
            assertTrue(capsule2.getSequence() == capsule.getSequence());
        } catch( IllegalArgumentException ae) {
            fail("parsing XML");
        }
        // After removeSequence, getSequence gives Long.MIN_VALUE, the value this class uses when
        // no sequence is set.
        capsule2.removeSequence();
        assertTrue(capsule2.getSequence() == Long.MIN_VALUE);
    }
    
    /**
     * insert turns a single value into a list: the first insert stores a string (type 1), the
     * second converts the attribute to an array (type 11) of two, and a third value of another
     * class appends, giving three elements.
     */
    public void testInsert() {
        DataCapsule capsule = new DataCapsule();
        String NAME = "Bob";
        
        capsule.insert(NAME, "First Value");
        assertTrue("Should contain a value",  capsule.getAttribute(NAME)!=null);
        assertTrue("Should be String", capsule.getAttribute(NAME).getType()==1);
        try {
            capsule.insert(NAME, "Second Value");
            assertTrue("Should contain a value",  capsule.getAttribute(NAME)!=null);
            assertTrue("Should be array", capsule.getAttribute(NAME).getType()==11);
            assertTrue("Should be 2 elements", capsule.getArray(NAME).length==2);
        } catch(IllegalArgumentException ae) {
            fail("inserting attribute data");
        } catch(DataCapsuleException ae) {
            fail("retrieving attribute data");
        }
        
        try {
            // An array may hold mixed element types; a Long after two Strings is accepted and
            // counted.
            capsule.insert(NAME, new Long(32767));
            assertTrue("Should contain a value",  capsule.getAttribute(NAME)!=null);
            assertTrue("Should be array", capsule.getAttribute(NAME).getType()==11);
            assertTrue("Should be 3 elements", capsule.getArray(NAME).length==3);
        } catch(IllegalArgumentException ae) {
            fail("inserting attribute data");
        } catch(DataCapsuleException ae) {
            fail("retrieving attribute data");
        }
    }
    
    /**
     * Sets up a tree with capsule at the root, capsule1 and capsule2 as its children and capsule3
     * as a child of capsule1, then checks lookup through ancestors.
     */
    public void testInherit() 
    throws AttributeException
    {
        DataCapsule capsule  = new DataCapsule();
        DataCapsule capsule1 = new DataCapsule();
        DataCapsule capsule2 = new DataCapsule();
        DataCapsule capsule3 = new DataCapsule();
        
        try {
            // Root Node
            capsule.setName("Parent");
            capsule.setAttribute("Home",        "Grey");
            capsule.setAttribute("Car",         "Ford");
            capsule.setAttribute("Room",        "Master");
            capsule.setAttribute("AttributeA",  "Root");
            // Child 1....Capsule
            capsule1.setName("Primary");
            capsule1.setType("Variable");
            capsule1.setAttribute("AttributeA", "Primary");
            capsule1.setAttribute("Room",       "1");
            capsule.add(capsule1);
            // Child 2....Capsule
            capsule2.setName("Secondary");
            capsule2.setType("WorkItem");
            capsule2.setAttribute("AttributeA", "Secondary");
            capsule2.setAttribute("Room",       "2");
            capsule.add(capsule2);
            // Child 3...Capsule
            capsule3.setName("SubA");
            capsule3.setType("WorkItem");
            capsule3.setAttribute("AttributeI",    "One");
            capsule3.setAttribute("AttributeII",   "Two");
            capsule3.setAttribute("AttributeIII",  "Three");
            capsule3.setAttribute("AttributeC",    "Ternary");
            capsule3.setAttribute("Room",       "3");
            capsule1.add(capsule3);
        } catch (Exception e) {
            fail("Set an attribute");
        }
        
        // With inheriting on, get looks in the capsule first and then up through its ancestors.
        capsule1.setInheriting(true);
        capsule2.setInheriting(true);
        capsule3.setInheriting(true);
        
        // Home is found only on the root, two levels up, so the lookup goes past the immediate
        // parent.
        assertEquals(capsule3.get("Home"), "Grey");
        // Room exists on all three levels and the child's own value 3 wins over Master from the
        // root and 1 from capsule1.
        assertEquals(capsule3.get("Room"), "3");
        // AttributeA comes from the nearest ancestor (Primary on capsule1), not from the root's
        // Root value.
        assertEquals(capsule3.get("AttributeA"), "Primary");
        // An attribute missing from the whole chain gives null, not an exception.
        assertNull(capsule3.get("AttributeB"));

        // With inheriting off, only the capsule's own attributes are visible, so Home and
        // AttributeA become null while its own Room stays 3.
        capsule3.setInheriting(false);
        
        assertNull(capsule3.get("Home"));
        assertNull(capsule3.get("AttributeA"));
        assertNull(capsule3.get("AttributeB"));
        assertEquals(capsule3.get("Room"), "3");
    }

    /**
     * save writes the capsule to node3.xml in the working directory and DataCapsule.read loads it
     * back by file URI; the loaded capsule must equal the original, including its typed values and
     * type.
     */
    public void testRead() {
        File file = new File ("node3.xml");
        URI  uri = FileUtil.getFileURI(file);
        DataCapsule capsule = new DataCapsule();
        DataCapsule newcap = null;
        try {
            capsule.setAttribute("one",  new Integer(1));
            capsule.setAttribute("two",  new Long(2));
            capsule.setAttribute("three",new Float(3));
            capsule.setAttribute("four", new Double(4));
            capsule.setAttribute("now",  new Date());
            capsule.setType("Configuration");
            capsule.save(file);
            newcap = DataCapsule.read(uri);
            assertTrue("Capsules are not equal", capsule.equals(newcap));
        } catch(Exception e) { fail("retrieving file "
                + e.getMessage()); }
        finally {
            // The file is deleted in finally, so it is removed whether the comparison passes,
            // fails or throws.
            file.delete();
        }
    }
    
    /**
     * addAttributes pairs the two arrays by index (Key1 with Value1, Key2 with the Date, Key3 with
     * the Long); get and getAttributeValue must both give back the stored object.
     */
    public void testGroupFill() {
        String keys[]   = {"Key1", "Key2", "Key3" };
        Object values[] = {"Value1", new Date(), new Long(3)};
        DataCapsule capsule = new DataCapsule();
        capsule.addAttributes(keys, values);
        assertTrue(capsule.get(keys[0]).equals(values[0]));
        assertTrue(capsule.getAttributeValue(keys[2]).equals(values[2]));
    }
    
    /**
     * addToAttribute behaves like insert: the first call stores a string (type 1), the next turns
     * it into an array (type 11), and three values of three classes give an array of length 3.
     */
    public void testAddToAttribute() {
        final String TEST_TAG = "TEST1";
        DataCapsule capsule = new DataCapsule();
        try {
            capsule.addToAttribute(TEST_TAG, "ValueOne");
            // attr is fetched only once, so the later type checks pass only if addToAttribute
            // changes this same Attribute object rather than replacing it in the capsule.
            Attribute attr = capsule.getAttribute(TEST_TAG);
            assertTrue("Should be string typed", attr.getType()==1);
            capsule.addToAttribute(TEST_TAG, new Date());
            assertTrue("Should be string typed", attr.getType()==11);
            capsule.addToAttribute(TEST_TAG, new Integer(5));
            assertTrue("Should be string typed", attr.getType()==11);
            Object array[] = capsule.getArray(TEST_TAG);
            assertTrue("Array size", array.length==3);
        } catch (ChainedException e) {
            fail(e.getMessage());
        }
    }
    
    /**
     * set stores a Boolean and getBoolean unboxes it; the second set overwrites the first, so
     * false must come back after true.
     */
    public void testBoolean() {
        final String TEST_TAG = "TEST1";
        DataCapsule capsule = new DataCapsule();
        try {
            capsule.set("BOOL", new Boolean(true));
            assertTrue("Boolean value should be true", capsule.getBoolean("BOOL"));
            capsule.set("BOOL", new Boolean(false));
            assertTrue("Boolean value should be false", !capsule.getBoolean("BOOL"));
        } catch (Exception e) {
            fail(e.getMessage());
        }
    }
    
    /**
     * Reads the same configuration file through two URIs, one built from the relative path and one
     * from the working directory plus that path.
     */
    public void testReadUriOne() {
        URI      uri  = null;
        String   path = "src/test/com/minozo/capsule/cfg.xml";
        String   CURR_DIR = System.getProperty("user.dir");
        // On Windows user.dir contains backslashes, which are not legal in a URI and would make
        // the URI constructor throw URISyntaxException, so they are turned into forward slashes
        // first.
        CURR_DIR = CURR_DIR.replace('\\', '/');
        DataCapsule capsule = null;
        String RELATIVE_URI = "file://" + path ;
        // The absolute form inserts the working directory, so the file is found there whatever the
        // relative form resolves to.
        String ABSOLUTE_URI = "file://" + CURR_DIR + "/" + path ;
        try {
            uri = new URI(RELATIVE_URI);
            capsule = DataCapsule.read(uri);
            // reset is called on the capsule just read; if read had returned null this call would
            // throw and end the test as an error.
            capsule.reset();
        } catch (DataCapsuleException e) {
            fail(e.getMessage());
        } catch (URISyntaxException e) {
            fail(e.getMessage());
        }
        
        try {
            uri = new URI(ABSOLUTE_URI);
            // Only the absence of an exception is checked; the returned capsule is not examined.
            DataCapsule.read(uri);
        } catch (DataCapsuleException e) {
            fail(e.getMessage());
        } catch (URISyntaxException e) {
            fail(e.getMessage());
        }
    }
}

/*
 * Tests CapsuleComparator by building pairs of DataCapsule trees in memory, getting a comparator
 * from its constructor or from primary.getCapsuleComparator(secondary), and checking the six
 * counters it exposes for added, changed and deleted attributes and children. In these tests the
 * counts describe the argument relative to the receiver: an attribute or child found only in the
 * argument counts as added, and one found only in the receiver counts as deleted. Each test builds
 * its whole fixture locally, so setUp and tearDown do nothing and no state passes between tests.
 * The static cachedClass field is shared by suite and main, and each resolves this class by name
 * only if it is still null.
 */
package com.minozo.capsule;

import java.util.Date;
import java.util.Iterator;

import junit.awtui.TestRunner;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * The test case defines the fixture to run multiple tests.
 * 
 * To define a test case<br> 1) implement a subclass of TestCase<br> 2)
 * define instance variables that store the state of the fixture<br> 3)
 * initialize the fixture state by overriding setUp<br> 4) clean-up
 * after a test by overriding tearDown.<br>
 * 
 * Each test runs in its own fixture so there can be no side effects
 * among test runs.
 *  
 */
public class ComparatorTest extends TestCase
{

    /**
     * Constructor for ComparatorTest.
     * @param name the name of the test to run
     */
    public ComparatorTest( String name )
    {
        // JUnit 3 treats the name as the test method to run, and TestSuite passes each test method
        // name here when it builds the suite by reflection.
        super( name );
    }

    /**
     * Members for suite method
     */
        static Class cachedClass;

    /**
     * Initialize the fixture state for this test case. Called before
     * each test is invoked.
     */
    public void setUp()
    {
    }

    /**
     * Tear down the fixture state for this test case. Called after
     * each test is invoked.
     */
    public void tearDown()
    {
    }

	/**
	 * Adds specified test cases to a <code> TestSuite </code>. 
	 * The TestSuite can be run using a <code> TestRunner </code>.
	 * @return A TestSuite containing test cases.
	 */
        public static Test suite()
        {
                // Class.forName runs only when cachedClass is still null, and main fills the same
                // field, so whichever of the two runs first does the lookup and the other reuses
                // its result.
                Class c;
                if ((c = cachedClass) == null)
                {
                        try
                        {
                                c = Class.forName( "com.minozo.capsule.ComparatorTest" );
                        } catch (ClassNotFoundException e)
                        {
                                // ClassNotFoundException is checked and suite declares no
                                // exceptions, so it is rethrown as the unchecked
                                // NoClassDefFoundError with the same message.
                                throw new NoClassDefFoundError( e.getMessage() );
                        }
                        cachedClass = c;
                }

                // TestSuite(Class) collects the public no-argument methods whose names start with
                // "test", so XXtestAddedChild is not part of the run.
                return new TestSuite( c );
        }

    /**
     * Main method to run the tests with the graphical test runner.
     */
    public static void main( String args[] )
    {
        Class c;

        // Same lookup as in suite, reading and filling the shared cachedClass field.
        if ((c = cachedClass) == null)
        {
            try
            {
                c = Class.forName( "com.minozo.capsule.ComparatorTest" );
            } catch (ClassNotFoundException e)
            {
                throw new NoClassDefFoundError( e.getMessage() );
            }
            cachedClass = c;
        }

        // The runner is given the class itself and builds the suite from it.
        TestRunner.run( c );
    }

    /**
     * Builds a comparator from two empty capsules through the public constructor; the real check
     * is that construction throws nothing, since any exception is turned into a failure carrying
     * its message.
     */
    public void testComaratorConstructOne()
    {
        try
        {
            CapsuleComparator tester = new CapsuleComparator( new DataCapsule(), new DataCapsule() );
            assertTrue( tester != null );
        } catch (Exception e)
        {
            fail( "Could not construct: " + e.getMessage() );
        }
    }
    
    /**
     * Same as the first construct test, except the capsules are created before the try, so an
     * exception from the DataCapsule constructor reaches JUnit as an error instead of going
     * through fail.
     */
    public void testComaratorConstructTwo()
    {
        DataCapsule primary = new DataCapsule();
        DataCapsule secondary = new DataCapsule();
        
        try
        {
            CapsuleComparator tester = new CapsuleComparator( primary, secondary );
            assertTrue( tester != null );
        } catch (Exception e)
        {
            fail( "Could not construct: " + e.getMessage() );
        }
   }
    
    
    /**
     * Gets the comparator through DataCapsule.getCapsuleComparator instead of the constructor,
     * with the receiver as the first capsule and the argument as the second.
     */
    public void testComaratorConstructThree()
    {
        DataCapsule primary = new DataCapsule();
        DataCapsule secondary = new DataCapsule();
        
        try
        {
            CapsuleComparator tester = primary.getCapsuleComparator( secondary );
            assertTrue( tester != null );
        } catch (Exception e)
        {
            fail( "Could not construct: " + e.getMessage() );
        }

    }
    
    /**
     * Passing the receiver as its own argument must also give a comparator; testSameOne builds on
     * this self-comparison.
     */
    public void testComaratorConstructFour()
    {
        DataCapsule primary = new DataCapsule();
        
        try
        {
            CapsuleComparator tester = primary.getCapsuleComparator( primary );
            assertTrue( tester != null );
        } catch (Exception e)
        {
            fail( "Could not construct: " + e.getMessage() );
        }

    }   
    
    /**
     * Compares a capsule with itself, so all six counters must be zero; even the Date attribute
     * cannot differ, because both sides read the same object.
     */
    public void testSameOne()
    {
        DataCapsule primary = new DataCapsule();
        
        CapsuleComparator tester = null;

        //
        // Construct a Capsule which has the following info:
        //    <Capsule>
        //       <Attribute1 type="java.lang.String">Value1</Attribute1>
        //       <Attribute2 type="java.lang.Integer">2</Attribute2>
        //       <Attribute3 type="java.lang.Long">3</Attribute3>
        //       <Attribute4 type="java.util.Date">new Date()</Attribute4>
        //    </Capsule>
        try
        {
            // Attribute setup sits inside the try so any exception from it ends the test through
            // fail, which throws and stops the test before a half-built capsule is compared.
            primary.setAttribute( "Attribute1", "Value1" );
            primary.setAttribute( "Attribute2", new Integer( 2 ) );
            primary.setAttribute( "Attribute3", new Long( 3 ) );
            // Four value types, String, Integer, Long and Date, are stored under distinct names,
            // matching the typed elements sketched in the comment above.
            primary.setAttribute( "Attribute4", new Date() );
        } catch (Exception e)
        {
            fail( "Could not create primary capsule: " + e.getMessage() );
        }

        tester = primary.getCapsuleComparator( primary ); 

        // The counter checks are in the else branch, so none of them is called through a null
        // comparator.
        if (tester == null) 
        {
            fail( "tester is null" );
        } else 
        {
            assertTrue( tester.getAddedAttributeCount() == 0 );
            assertTrue( tester.getChangedAttributeCount() == 0 );
            assertTrue( tester.getDeletedAttributeCount() == 0 );
            assertTrue( tester.getAddedChildCount() == 0 );
            assertTrue( tester.getChangedChildCount() == 0 );
            assertTrue( tester.getDeletedChildCount() == 0 );            
        }
    }
    
    /**
     * Builds two separate trees with equal content and checks both the counters and isEquivalent,
     * so it is equal content, not shared identity, that must make them match.
     */
    public void testSameTwo()
    {
        DataCapsule primary = new DataCapsule();
        DataCapsule secondary = new DataCapsule();
        DataCapsule child1 = new DataCapsule();
        DataCapsule child2 = new DataCapsule();
        
        CapsuleComparator tester = null;
        // One Date instance is stored on both sides so Attribute4 holds the same value in each
        // capsule; two separate new Date() calls need not give equal times.
        Date time = new Date();

        //
        // Construct a Capsule which has the following info:
        //    <Capsule>
        //       <Attribute1 type="java.lang.String">Value1</Attribute1>
        //       <Attribute2 type="java.lang.Integer">2</Attribute2>
        //       <Attribute3 type="java.lang.Long">3</Attribute3>
        //       <Attribute4 type="java.util.Date">new Date()</Attribute4>
        //       <Capsule />
        //    </Capsule>
        try
        {

            
            primary.setAttribute( "Attribute1", "Value1" );
            primary.setAttribute( "Attribute2", new Integer( 2 ) );
            primary.setAttribute( "Attribute3", new Long( 3 ) );
            primary.setAttribute( "Attribute4", time );
            // Each side gets its own empty child, and the two children must pair up as unchanged
            // rather than count as one added and one deleted.
            primary.add( child1 );

            secondary.setAttribute( "Attribute1", "Value1" );
            secondary.setAttribute( "Attribute2", new Integer( 2 ) );
            secondary.setAttribute( "Attribute3", new Long( 3 ) );
            secondary.setAttribute( "Attribute4", time );
            secondary.add( child2 );
 
        } catch (Exception e)
        {
            fail( "Could not create capsule: " + e.getMessage() );
        }

        // The receiver is primary and the argument is secondary, the same direction every test
        // below uses, which fixes what added and deleted mean.
        tester = primary.getCapsuleComparator( secondary );
        
        if (tester == null) 
        {
            fail( "tester is null" );
        } else 
        {
            assertTrue( tester.getAddedAttributeCount() == 0 );
            // Checked first with an explicit message so a nonzero change count is reported with
            // its value before isEquivalent is asserted.
            if (tester.getChangedAttributeCount() != 0) 
            {
                fail( "The change count should be zero not " + tester.getChangedAttributeCount() );
            }
            // The test expects isEquivalent to be true together with all six counters at zero.
            assertTrue("Caps are not equal", tester.isEquivalent());
            
            assertTrue( "AAC=" + tester.getAddedAttributeCount() + " should be 0", tester.getAddedAttributeCount() == 0 ); 
            assertTrue( "CAC=" + tester.getChangedAttributeCount() + " should be 0", tester.getChangedAttributeCount() == 0 ); 
            assertTrue( "DAC=" + tester.getDeletedAttributeCount() + " should be 0", tester.getDeletedAttributeCount() == 0 ); 
            assertTrue( "ACC=" + tester.getAddedChildCount() + " should be 0", tester.getAddedChildCount() == 0 ); 
            assertTrue( "CCC=" + tester.getChangedChildCount() + " should be 0", tester.getChangedChildCount() == 0 ); 
            assertTrue( "DCC=" + tester.getDeletedChildCount() + " should be 0", tester.getDeletedChildCount() == 0 ); 
        }
    }
    
    /**
     * Primary holds Attribute4 and secondary does not, so the comparator must report exactly one
     * deleted attribute, since an attribute found only on the receiver side counts as deleted.
     */
    public void testDeletedAttribute()
    {
        DataCapsule primary = new DataCapsule();
        DataCapsule secondary = new DataCapsule();
        DataCapsule child1 = new DataCapsule();
        DataCapsule child2 = new DataCapsule();
        
        CapsuleComparator tester = null;

        //
        // Construct a Capsule which has the following info:
        //    <Capsule>
        //       <Attribute1 type="java.lang.String">Value1</Attribute1>
        //       <Attribute2 type="java.lang.Integer">2</Attribute2>
        //       <Attribute3 type="java.lang.Long">3</Attribute3>
        //       <Attribute4 type="java.util.Date">new Date()</Attribute4>
        //       <Capsule />
        //    </Capsule>
        try
        {

            
            primary.setAttribute( "Attribute1", "Value1" );
            primary.setAttribute( "Attribute2", new Integer( 2 ) );
            primary.setAttribute( "Attribute3", new Long( 3 ) );
            primary.setAttribute( "Attribute4", new Date() );
            primary.add( child1 );

            secondary.setAttribute( "Attribute1", "Value1" );
            secondary.setAttribute( "Attribute2", new Integer( 2 ) );
            secondary.setAttribute( "Attribute3", new Long( 3 ) );
            // Secondary sets only the first three attributes, which is what turns Attribute4 into
            // a deletion; both sides keep one empty child each.
            secondary.add( child2 );
 
        } catch (Exception e)
        {
            fail( "Could not create capsule: " + e.getMessage() );
        }

        tester = primary.getCapsuleComparator( secondary );
        
        if (tester == null) 
        {
            fail( "tester is null" );
        } else 
        {           
            assertTrue( "AAC=" + tester.getAddedAttributeCount() + " should be 0", tester.getAddedAttributeCount() == 0 ); 
            assertTrue( "CAC=" + tester.getChangedAttributeCount() + " should be 0", tester.getChangedAttributeCount() == 0 ); 
            // Worked case: receiver names {Attribute1..Attribute4}, argument names
            // {Attribute1..Attribute3}; the one name missing from the argument gives a deleted
            // count of 1 and nothing added or changed.
            assertTrue( "DAC=" + tester.getDeletedAttributeCount() + " should be 1", tester.getDeletedAttributeCount() == 1 ); 
            assertTrue( "ACC=" + tester.getAddedChildCount() + " should be 0", tester.getAddedChildCount() == 0 ); 
            assertTrue( "CCC=" + tester.getChangedChildCount() + " should be 0", tester.getChangedChildCount() == 0 ); 
            assertTrue( "DCC=" + tester.getDeletedChildCount() + " should be 0", tester.getDeletedChildCount() == 0 );
        }
    }

    /**
     * The child counterpart of testDeletedAttribute: attributes match through the shared Date, and
     * only primary holds a child, so exactly one child is counted as deleted.
     */
    public void testDeletedChild()
    {
        DataCapsule primary = new DataCapsule();
        DataCapsule secondary = new DataCapsule();
        DataCapsule child1 = new DataCapsule();
        DataCapsule child2 = new DataCapsule();
        
        CapsuleComparator tester = null;
        Date time = new Date();

        //
        // Construct a Capsule which has the following info:
        //    <Capsule>
        //       <Attribute1 type="java.lang.String">Value1</Attribute1>
        //       <Attribute2 type="java.lang.Integer">2</Attribute2>
        //       <Attribute3 type="java.lang.Long">3</Attribute3>
        //       <Attribute4 type="java.util.Date">new Date()</Attribute4>
        //       <Capsule />
        //    </Capsule>
        try
        {

            
            primary.setAttribute( "Attribute1", "Value1" );
            primary.setAttribute( "Attribute2", new Integer( 2 ) );
            primary.setAttribute( "Attribute3", new Long( 3 ) );
            primary.setAttribute( "Attribute4", time );
            primary.add( child1 );

            secondary.setAttribute( "Attribute1", "Value1" );
            secondary.setAttribute( "Attribute2", new Integer( 2 ) );
            secondary.setAttribute( "Attribute3", new Long( 3 ) );
            // No add call follows for secondary, so it has zero children against primary's one.
            secondary.setAttribute( "Attribute4", time );
 
        } catch (Exception e)
        {
            fail( "Could not create capsule: " + e.getMessage() );
        }

        tester = primary.getCapsuleComparator( secondary );
        
        if (tester == null) 
        {
            fail( "tester is null" );
        } else 
        {           
            assertTrue( "AAC=" + tester.getAddedAttributeCount() + " should be 0", tester.getAddedAttributeCount() == 0 ); 
            assertTrue( "CAC=" + tester.getChangedAttributeCount() + " should be 0", tester.getChangedAttributeCount() == 0 ); 
            assertTrue( "DAC=" + tester.getDeletedAttributeCount() + " should be 0", tester.getDeletedAttributeCount() == 0 ); 
            assertTrue( "ACC=" + tester.getAddedChildCount() + " should be 0", tester.getAddedChildCount() == 0 ); 
            assertTrue( "CCC=" + tester.getChangedChildCount() + " should be 0", tester.getChangedChildCount() == 0 ); 
            // The missing child must not change the attribute counters, which all stay zero.
            assertTrue( "DCC=" + tester.getDeletedChildCount() + " should be 1", tester.getDeletedChildCount() == 1 ); 
        }
    }

    /**
     * The reverse of testDeletedAttribute: Attribute4 exists only on the argument side, so it
     * counts as one added attribute while the three shared names stay unchanged.
     */
    public void testAddedAttribute()
    {
        DataCapsule primary = new DataCapsule();
        DataCapsule secondary = new DataCapsule();
        DataCapsule child1 = new DataCapsule();
        DataCapsule child2 = new DataCapsule();
        
        CapsuleComparator tester = null;

        //
        // Construct a Capsule which has the following info:
        //    <Capsule>
        //       <Attribute1 type="java.lang.String">Value1</Attribute1>
        //       <Attribute2 type="java.lang.Integer">2</Attribute2>
        //       <Attribute3 type="java.lang.Long">3</Attribute3>
        //       <Capsule />
        //    </Capsule>
        try
        {
            primary.setAttribute( "Attribute1", "Value1" );
            primary.setAttribute( "Attribute2", new Integer( 2 ) );
            primary.setAttribute( "Attribute3", new Long( 3 ) );
            primary.add( child1 );

            secondary.setAttribute( "Attribute1", "Value1" );
            secondary.setAttribute( "Attribute2", new Integer( 2 ) );
            secondary.setAttribute( "Attribute3", new Long( 3 ) );
            // Only secondary sets a Date, so no shared Date instance is needed for the other
            // attributes to compare equal.
            secondary.setAttribute( "Attribute4", new Date() );
            secondary.add( child2 );
 
        } catch (Exception e)
        {
            fail( "Could not create capsule: " + e.getMessage() );
        }

        tester = primary.getCapsuleComparator( secondary );
        
        if (tester == null) 
        {
            fail( "tester is null" );
        } else 
        {           
            assertTrue( "AAC=" + tester.getAddedAttributeCount() + " should be 1", tester.getAddedAttributeCount() == 1 ); 
            assertTrue( "CAC=" + tester.getChangedAttributeCount() + " should be 0", tester.getChangedAttributeCount() == 0 ); 
            assertTrue( "DAC=" + tester.getDeletedAttributeCount() + " should be 0", tester.getDeletedAttributeCount() == 0 ); 
            assertTrue( "ACC=" + tester.getAddedChildCount() + " should be 0", tester.getAddedChildCount() == 0 ); 
            assertTrue( "CCC=" + tester.getChangedChildCount() + " should be 0", tester.getChangedChildCount() == 0 ); 
            assertTrue( "DCC=" + tester.getDeletedChildCount() + " should be 0", tester.getDeletedChildCount() == 0 ); 
        }
    }
    
    /**
     * Uses the same fixture shape as the other child tests but adds child1 to both parents and
     * child2 to secondary as well, expecting one added child and nothing else.
     */
    public void XXtestAddedChild()
    {
        DataCapsule primary = new DataCapsule();
        DataCapsule secondary = new DataCapsule();
        DataCapsule child1 = new DataCapsule();
        DataCapsule child2 = new DataCapsule();
        
        CapsuleComparator tester = null;

        //
        // Construct a Capsule which has the following info:
        //    <Capsule>
        //       <Attribute1 type="java.lang.String">Value1</Attribute1>
        //       <Attribute2 type="java.lang.Integer">2</Attribute2>
        //       <Attribute3 type="java.lang.Long">3</Attribute3>
        //       <Attribute4 type="java.util.Date">new Date()</Attribute4>
        //       <Capsule />
        //    </Capsule>
        try
        {

            
            primary.setAttribute( "Attribute1", "Value1" );
            primary.setAttribute( "Attribute2", new Integer( 2 ) );
            primary.setAttribute( "Attribute3", new Long( 3 ) );
            primary.setAttribute( "Attribute4", new Date() );
            primary.add( child1 );

            secondary.setAttribute( "Attribute1", "Value1" );
            secondary.setAttribute( "Attribute2", new Integer( 2 ) );
            secondary.setAttribute( "Attribute3", new Long( 3 ) );
            secondary.setAttribute( "Attribute4", new Date() );
            secondary.add( child1 );
            secondary.add( child2 );
 
        } catch (Exception e)
        {
            fail( "Could not create capsule: " + e.getMessage() );
        }

        tester = primary.getCapsuleComparator( secondary );
        
        if (tester == null) 
        {
            fail( "tester is null" );
        } else 
        {           
            assertTrue( "AAC=" + tester.getAddedAttributeCount() + " should be 0", tester.getAddedAttributeCount() == 0 ); 
            assertTrue( "CAC=" + tester.getChangedAttributeCount() + " should be 0", tester.getChangedAttributeCount() == 0 ); 
            assertTrue( "DAC=" + tester.getDeletedAttributeCount() + " should be 0", tester.getDeletedAttributeCount() == 0 ); 
            assertTrue( "ACC=" + tester.getAddedChildCount() + " should be 1", tester.getAddedChildCount() == 1 ); 
            assertTrue( "CCC=" + tester.getChangedChildCount() + " should be 0", tester.getChangedChildCount() == 0 ); 
            assertTrue( "DCC=" + tester.getDeletedChildCount() + " should be 0", tester.getDeletedChildCount() == 0 ); 
        }
    }
    
    /**
     * Both sides have the same three attribute names and only the value of Attribute3 differs, 3
     * versus 33333, so the expected result is one changed attribute and no added or deleted ones.
     */
    public void testChangedAttribute()
    {
        DataCapsule primary = new DataCapsule();
        DataCapsule secondary = new DataCapsule();
        DataCapsule child1 = new DataCapsule();
        DataCapsule child2 = new DataCapsule();
        
        CapsuleComparator tester = null;

        //
        // Construct a Capsule which has the following info:
        //    <Capsule>
        //       <Attribute1 type="java.lang.String">Value1</Attribute1>
        //       <Attribute2 type="java.lang.Integer">2</Attribute2>
        //       <Attribute3 type="java.lang.Long">3</Attribute3>
        //       <Capsule />
        //    </Capsule>
        try
        {
            primary.setAttribute( "Attribute1", "Value1" );
            primary.setAttribute( "Attribute2", new Integer( 2 ) );
            primary.setAttribute( "Attribute3", new Long( 3 ) );
            primary.add( child1 );

            secondary.setAttribute( "Attribute1", "Value1" );
            secondary.setAttribute( "Attribute2", new Integer( 2 ) );
            secondary.setAttribute( "Attribute3", new Long( 33333 ) );
            // Each side carries one empty child, and these must not appear in any child counter.
            secondary.add( child2 );
 
        } catch (Exception e)
        {
            fail( "Could not create capsule: " + e.getMessage() );
        }

        tester = primary.getCapsuleComparator( secondary );
        
        if (tester == null) 
        {
            fail( "tester is null" );
        } else 
        {           
            assertTrue( "AAC=" + tester.getAddedAttributeCount() + " should be 0", tester.getAddedAttributeCount() == 0 ); 
            assertTrue( "CAC=" + tester.getChangedAttributeCount() + " should be 1", tester.getChangedAttributeCount() == 1 ); 
            assertTrue( "DAC=" + tester.getDeletedAttributeCount() + " should be 0", tester.getDeletedAttributeCount() == 0 ); 
            assertTrue( "ACC=" + tester.getAddedChildCount() + " should be 0", tester.getAddedChildCount() == 0 ); 
            assertTrue( "CCC=" + tester.getChangedChildCount() + " should be 0", tester.getChangedChildCount() == 0 ); 
            assertTrue( "DCC=" + tester.getDeletedChildCount() + " should be 0", tester.getDeletedChildCount() == 0 );
        }
    }
    
    /**
     * Top-level attributes match and each side has one child; the two children differ only in
     * their own Attribute1, Value1 versus ValueChanged.
     */
    public void testChangedChild()
    {
        DataCapsule primary = new DataCapsule();
        DataCapsule secondary = new DataCapsule();
        DataCapsule child1 = new DataCapsule();
        DataCapsule child2 = new DataCapsule();
        
        CapsuleComparator tester = null;

        //
        // Construct a Capsule which has the following info:
        //    <Capsule>
        //       <Attribute1 type="java.lang.String">Value1</Attribute1>
        //       <Attribute2 type="java.lang.Integer">2</Attribute2>
        //       <Attribute3 type="java.lang.Long">3</Attribute3>
        //       <Capsule>
        //         <Attribute1 type="java.lang.String">Value1</Attribute1>
        //       </Capsule>
        //    </Capsule>
        try
        {
            primary.setAttribute( "Attribute1", "Value1" );
            primary.setAttribute( "Attribute2", new Integer( 2 ) );
            primary.setAttribute( "Attribute3", new Long( 3 ) );
            child1.setAttribute("Attribute1", "Value1");
            primary.add( child1 );

            secondary.setAttribute( "Attribute1", "Value1" );
            secondary.setAttribute( "Attribute2", new Integer( 2 ) );
            secondary.setAttribute( "Attribute3", new Long( 3 ) );
            child2.setAttribute("Attribute1", "ValueChanged");
            secondary.add( child2 );
 
        } catch (Exception e)
        {
            fail( "Could not create capsule: " + e.getMessage() );
        }

        tester = primary.getCapsuleComparator( secondary );
        
        if (tester == null) 
        {
            fail( "tester is null" );
        } else 
        {           
            assertTrue( "AAC=" + tester.getAddedAttributeCount() + " should be 0", tester.getAddedAttributeCount() == 0 ); 
            // The child's differing attribute is counted once as a changed child, not as a changed
            // attribute of the parent, so all the attribute counters stay zero.
            assertTrue( "CAC=" + tester.getChangedAttributeCount() + " should be 0", tester.getChangedAttributeCount() == 0 ); 
            assertTrue( "DAC=" + tester.getDeletedAttributeCount() + " should be 0", tester.getDeletedAttributeCount() == 0 ); 
            assertTrue( "ACC=" + tester.getAddedChildCount() + " should be 0", tester.getAddedChildCount() == 0 ); 
            assertTrue( "CCC=" + tester.getChangedChildCount() + " should be 1", tester.getChangedChildCount() == 1 ); 
            assertTrue( "DCC=" + tester.getDeletedChildCount() + " should be 0", tester.getDeletedChildCount() == 0 );
        }
    }
    
    /**
     * Checks which attributes are reported rather than how many: Attribute2 (2 versus 222) and
     * Attribute3 (3 versus 333) differ, Attribute1 matches, and the ValueChanged attribute belongs
     * to the child, not the parent.
     */
    public void testChangedAttributeIterator()
    {
        DataCapsule primary = new DataCapsule();
        DataCapsule secondary = new DataCapsule();
        DataCapsule child1 = new DataCapsule();
        DataCapsule child2 = new DataCapsule();
        
        CapsuleComparator tester = null;

        //
        // Construct a Capsule which has the following info:
        //    <Capsule>
        //       <Attribute1 type="java.lang.String">Value1</Attribute1>
        //       <Attribute2 type="java.lang.Integer">2</Attribute2>
        //       <Attribute3 type="java.lang.Long">3</Attribute3>
        //       <Capsule>
        //         <Attribute1 type="java.lang.String">Value1</Attribute1>
        //       </Capsule>
        //    </Capsule>
        try
        {
            primary.setAttribute( "Attribute1", "Value1" );
            primary.setAttribute( "Attribute2", new Integer( 2 ) );
            primary.setAttribute( "Attribute3", new Long( 3 ) );
            child1.setAttribute("Attribute1", "Value1");
            primary.add( child1 );

            secondary.setAttribute( "Attribute1", "Value1" );
            secondary.setAttribute( "Attribute2", new Integer( 222 ) );
            secondary.setAttribute( "Attribute3", new Long( 333 ) );
            child2.setAttribute("Attribute1", "ValueChanged");
            secondary.add( child2 );
 
        } catch (Exception e)
        {
            fail( "Could not create capsule: " + e.getMessage() );
        }

        tester = primary.getCapsuleComparator( secondary );
        
        if (tester == null) 
        {
            fail( "tester is null" );
        } else 
        {           
            // The iterator yields Attribute objects, cast here, and every name it returns must be
            // Attribute2 or Attribute3; Attribute1 or the child's attribute appearing in it would
            // fail the test.
            Iterator i = tester.getChangedAttributeIterator();
            while (i.hasNext()) {
                Attribute attr = (Attribute)i.next();
                assertTrue( attr.getName().equals( "Attribute2" ) ||
                            attr.getName().equals( "Attribute3" ) );
            }
        }
    }

}

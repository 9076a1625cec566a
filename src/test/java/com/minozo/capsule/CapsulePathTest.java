/*
 * JUnit 3 test that builds CapsulePath objects from several path strings and fails only if a
 * constructor throws; no query results are checked.
 */
package com.minozo.capsule;

import junit.awtui.TestRunner;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * <p>The CapsulePathTest is a unit test for
 * parsing capsule paths.
 *
 */
public class CapsulePathTest extends TestCase
{
  public CapsulePathTest(String name)
  {
    super(name);
  }

  public void setUp()
  {
  }

  public void tearDown()
  {
  }

  public static Test suite()
  {
    return new TestSuite(CapsulePathTest.class);
  }

  public static void main(java.lang.String[] args)
  {
    TestRunner.run(CapsulePathTest.class);
  }

  public void testParse() 
  {
    try
    {
      CapsulePath path = new CapsulePath("/root/child/grandchild");
      // A trailing slash adds no empty step, because the leftover-chunk check runs only while
      // characters remain after the last delimiter.
      path = new CapsulePath("/root/child/grandchild/");

      path = new CapsulePath("/root/child::para[position()=1]");

      // abbreviated path specification
      path = new CapsulePath("//child");
    }
    catch(Exception e) { fail("Could not parse: " + e.getMessage()); }
  }
}

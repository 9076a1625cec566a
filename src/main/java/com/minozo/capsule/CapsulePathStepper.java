/*
 * Builds a root capsule of type Root with Cat and Dog children, each named Bob and given three
 * attributes and two capsules built from XML strings. It then prints the tree, runs one path query
 * and prints each match with its path.
 */
package com.minozo.capsule;

import java.util.List;

/**
 * Builds a small sample capsule tree and runs a path query against it.
 */
public class CapsulePathStepper
{
  /**
   * Driver method for testing
   */
  public static void main(String[] args)
  {
    DataCapsule root = new DataCapsule();
    root.setType("Root");

    DataCapsule capsuleA = new DataCapsule();
    capsuleA.setType("Cat");
    DataCapsule capsuleB = new DataCapsule();
    capsuleB.setType("Dog");

    // Exceptions from add and setAttribute are caught and dropped, so a failed step leaves the
    // tree partly built and the run continues.
    try
    {
      root.add(capsuleA);
        capsuleA.setName("Bob");
        capsuleA.setAttribute("AttributeA", "Test");
        capsuleA.setAttribute("AttributeB", "Test");
        capsuleA.setAttribute("AttributeC", "Test");
        capsuleA.add(new DataCapsule("<Kitten name='Lucy'/>"));
        capsuleA.add(new DataCapsule("<Kitten name='Baily'/>"));
      root.add(capsuleB);
        capsuleB.setName("Bob");
        capsuleB.setAttribute("Attribute1", "Test");
        capsuleB.setAttribute("Attribute2", "Test");
        capsuleB.setAttribute("Attribute3", "Test");
        capsuleB.add(new DataCapsule("<Puppy name='Timber'/>"));
        capsuleB.add(new DataCapsule("<Puppy name='Yukon'/>"));
    }
    catch(DataCapsuleException xpe) {}
    catch(AttributeException ae) {}

    System.out.println(root.toIndentedXML());

    // After the Dog step, the query searches only Dog's children, so the Kitten capsules added
    // under Cat are not reached through this path.
    CapsulePath path = new CapsulePath("/Root/Dog/Kitten");
    List results = path.query(root);
    System.out.println();

    System.out.println(results.size() + " Results:");
    for(java.util.Iterator it = results.iterator(); it.hasNext(); )
    {
      DataCapsule cap = (DataCapsule)it.next();
      System.out.println(cap.getPath() + " - " + cap.toIndentedXML());
    }

    path = new CapsulePath("/root/Dog/Puppy");
    path = new CapsulePath("//Kitten");
    path = new CapsulePath("/*");
    path = new CapsulePath("//*");
    path = new CapsulePath("/*/*/*");
  }
}

package com.minozo.capsule;

import java.io.File;

/**
 * This is a little standalone class that will test the time to construct a DataCapsule by
 * how much time parsing it from a string takes vs how much time it takes to clone it
 * internally.
 */
public class CtorPerformance
{

    /**
     * Loaded once by the constructor and used as the source for both timing runs. A failed read is
     * only printed, and this field then stays null.
     */
    DataCapsule testCapsule = null;

    /**
     * Constructor for CtorPerformance.
     */
    public CtorPerformance()
    {
        // The path is relative, so it resolves against the working directory the program starts
        // in.
        File datafile = new File( "src/test/example/sample/capsule/mib.xml" );
        System.out.println( "Reading from " + datafile.getAbsolutePath() );
        try
        {
            testCapsule = DataCapsule.read( datafile );
            System.out.println( "Primed test capsule" );
        } catch (DataCapsuleException e)
        {
            e.printStackTrace();
        }
    }

    public long runStringParse( int limit )
    {
        long startTime = System.currentTimeMillis();
        // This serialization falls inside the timed span.
        String rawData = testCapsule.toIndentedXML();
        DataCapsule cap = null;
        // Only the last capsule is compared with the source, so limit must be at least 1 for cap
        // to be set.
        for (int i = 0;i<limit; i++)
        {
            cap = new DataCapsule( rawData );
        }
        long endTime = System.currentTimeMillis();

        if (testCapsule.equals( cap ))
        {
            System.out.println( "Parse Success!" );
        } else
        {
            System.out.println( "Parse Failed!" );
            System.out.println( cap.toIndentedXML() );
        }

        return endTime - startTime;        
    }

    public long runClone( int limit )
    {
        long startTime = System.currentTimeMillis();
        // The result is discarded, but the call keeps the same serialization inside the timed span
        // as in runStringParse.
        testCapsule.toIndentedXML();
        DataCapsule cap = null;
        for (int i = 0;i<limit; i++)
        {
            cap = new DataCapsule( testCapsule );
        }
        long endTime = System.currentTimeMillis();

        if (testCapsule.equals( cap ))
        {
            System.out.println( "Clone Success!" );
        } else
        {
            System.out.println( "Clone Failed!" );
            System.out.println( cap.toIndentedXML() );
        }

        return endTime - startTime;        
    }

    /**
     * Runs the string parse and clone timings and prints the results.
     * @param args unused
     */
    public static void main( String[] args )
    {
        long elapsed = 0;

        int limit = 1000;

        CtorPerformance test = new CtorPerformance();
        // The read failure is already printed; stop with a failure code instead of timing nothing.
        if (test.testCapsule == null)
            System.exit( 1 );

        elapsed = test.runStringParse( limit );

        // elapsed / limit is whole milliseconds per cycle, and the last term is seconds per cycle:
        // 2500 ms over 1000 cycles prints 2 and 0.0025.
        System.out.println( "String test ran " + limit + " cycles in " + elapsed + "ms " + (elapsed / limit) + "each " + (elapsed/1000.0)/limit );

        elapsed = test.runClone( limit );
        System.out.println( "Clone test ran " + limit + " cycles in " + elapsed + "ms " + (elapsed / limit) + "each"  );

    }
}

/*
 * Checks ISO 8601 formatting and parsing in UTC, New York and Kolkata, which changes the JVM
 * default zone. `setUp` saves the default and `tearDown` restores it, so no zone leaks into other
 * tests. `toBasic` writes in the default zone with its offset, and `toDate` must parse extended,
 * basic, comma and offset forms back to the same instant.
 */
package com.minozo.util;

import java.util.Date;
import java.util.TimeZone;

import junit.framework.TestCase;

/**
 * Tests ISO 8601 reading and writing, in a zone with daylight saving and in UTC.
 */
public class ISO8601Test extends TestCase
{
    private TimeZone saved;

    protected void setUp() { saved = TimeZone.getDefault(); }

    protected void tearDown() { TimeZone.setDefault(saved); }

    /** 2005-11-05T12:34:56.789Z */
    private static final long NOV = 1131194096789L;

    /** 2005-07-01T12:00:00.000Z, in summer time in New York */
    private static final long JUL = 1120219200000L;

    public void testWriteAndRead()
    {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("20051105T123456789Z", ISO8601.toBasic(new Date(NOV)));
        assertEquals("20051105T123456789Z", ISO8601.toString(new Date(NOV)));
        // The extended form, a space for "T", a comma before the fraction, and the basic form all
        // parse to the same instant; a time with no date gives null, while a duration throws.
        assertEquals(NOV, ISO8601.toDate("2005-11-05T12:34:56.789Z").getTime());
        assertEquals(NOV, ISO8601.toDate("2005-11-05 12:34:56,789Z").getTime());
        assertEquals(NOV, ISO8601.toDate("20051105T123456789Z").getTime());
        assertNull(ISO8601.toDate("12:34Z"));
        try { ISO8601.toDate("P1D"); fail(); } catch (IllegalArgumentException e) { }
    }

    public void testZoneOffsets()
    {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // NOV falls in standard time, so 12:34 UTC is written as 07:34 at -0500; JUL falls in
        // summer time, so 12:00 UTC becomes 08:00 at -0400.
        assertEquals("20051105T073456789-0500", ISO8601.toBasic(new Date(NOV)));
        assertEquals("20050701T080000000-0400", ISO8601.toBasic(new Date(JUL)));
        for (long t : new long[] { NOV, JUL })
            assertEquals(t, ISO8601.toDate(ISO8601.toBasic(new Date(t))).getTime());
        assertEquals(JUL, ISO8601.toDate("2005-07-01T12:00:00.000Z").getTime());
        // 17:30 at +05:30 and 07:00 at -0500 both mean 12:00 UTC, so both give JUL.
        assertEquals(JUL, ISO8601.toDate("2005-07-01T17:30+05:30").getTime());
        assertEquals(JUL, ISO8601.toDate("2005-07-01T07:00:00-0500").getTime());
        assertEquals(NOV, ISO8601.toDate("2005-11-05T07:34:56.789-05:00").getTime());
    }

    public void testFieldsAndFractions()
    {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Missing fields count as zero: dropping the seconds removes 56789 ms, and ".5" is 500 ms
        // (789 - 500 = 289).
        assertEquals(NOV - 56789, ISO8601.toDate("2005-11-05T12:34Z").getTime());
        assertEquals(NOV - 789, ISO8601.toDate("2005-11-05T12:34:56Z").getTime());
        assertEquals(NOV - 289, ISO8601.toDate("2005-11-05T12:34:56.5Z").getTime());
        // ".1234" keeps only 123 ms, so 789 - 123 = 666 ms less than NOV.
        assertEquals(NOV - 666, ISO8601.toDate("2005-11-05T12:34:56.1234Z").getTime());
        assertEquals(NOV, ISO8601.toDate("20051105T123456.789Z").getTime());
        assertEquals(NOV, ISO8601.toDate("20051105T123456,789Z").getTime());
        assertEquals(ISO8601.toDate("2005-11-05"), ISO8601.toDate("20051105"));
        // A date alone is midnight in the default zone: midnight UTC is 1131148800000, minus 5 h
        // 30 min (19800000 ms) for Kolkata gives 1131129000000.
        assertEquals(1131129000000L, ISO8601.toDate("20051105").getTime());
    }
}

package com.minozo.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The ISO8601 class provides conversion methods between java.util.Date and the ISO 8601 date format.
 * <p>
 * ISO-8601 has a basic mode which is all one string and an extended mode which includes delimiters
 * (-,:,.) to make it nicer to read.  The date and time parts are separated by a 'T' or a space, e.g.
 * 2005-11-05T12:34:56.789Z
 * <p>
 * DATE FORMATS
 * Basic
 * 20051105      2005 is 4 character year, 11 is 2 character month, 05 is 2 character day
 * Extended
 * 2005-11-05    2005 is 4 character year, 11 is 2 character month, 05 is 2 character day
 * <p>
 * TIME FORMATS
 * Basic  (Extended is this with : inserted in the appropriate spots)
 * 123456       - 12 is 2 character hour, 34 is 2 character minute, 56 is 2 character seconds
 * 123456,789   - 12 is 2 character hour, 34 is 2 character minute, 56 is 2 character seconds, 789 is milliseconds
 * 123456.789   - same as above
 * <p>
 * OFFSETS TIME FORMAT
 * Basic  (Extended is this with : inserted in the appropriate spots)
 * Z
 * +12          - 12 is 2 character hour
 * +1234        - 12 is 2 character hour, 34 is 2 character minute
 */
public final class ISO8601 {

    private static final long SECONDS_PER_MINUTE = 3600;

    private static final long SECONDS_PER_HOUR = 216000;

    private static final long SECONDS_PER_DAY = 5184000;

    /** A TimeZone for GMT */
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /** No constructor because this is a static utility class. */
    private ISO8601() {
    }

    /**
     * Converts an ISO 8601 formatted string into an instance of the {@link Date} class.
     * The {@link Date} retuned will be based on the current date if not enough information
     * is provided to determine the date
     *
     * @param iso The ISO 8601 format string.
     * @return A Date object which represents the ISO 8601 string, or null if the string holds no date part.
     * @exception IllegalArgumentException If the string contains information that cannot be derived into 
     * a date.
     */
    public static Date toDate(String iso) throws IllegalArgumentException {
        // First check for duration by looking for a P or a /  - periods of time are not supported
        if (iso.indexOf("P") >= 0 || iso.indexOf("p") >= 0 || iso.indexOf("/") >= 0) {
            throw new IllegalArgumentException("Cannot convert periods of time to a date");
        }

        // Next determine if T or space is entered to try to split date portion and time portion
        boolean ambiguous = false; // A Boolean flag to indicate if the date string does not disambiguate between the date part and the time part
        // A null argument has already failed at the first indexOf with a NullPointerException.
        // Trimming means a separator space can never be the first or last character.
        iso = iso.trim();
        iso = iso.toUpperCase();
        char[] text = iso.toCharArray();
        
        char[] date = null;      // The character array which should have the date portion in it
        char[] time = null;      // The character array which should have the time portion in it
        // The first space or 'T' splits the text, and everything after it is the time. For
        // example, "2005-11-05T12:34:56Z" gives date "2005-11-05" and time "12:34:56Z". Because of
        // the upper-casing, a lowercase 't' also splits.
        for (int i=0; i<text.length; i++) {
            if (text[i] == ' ' || text[i] == 'T') {
                // Found space or T separator which indicates date and time are separate parts of string
                date = new char[i];
                for (int x=0; x<date.length; x++) {
                    date[x] = text[x];
                }
                // Step past the separator so it is not copied into the time part.
                i++;
                time = new char[text.length-i];
                for (int x=0; x<time.length; x++) {
                    time[x] = text[x+i];
                }
                break;
            }
        }
        // With no separator, the first marker character found decides the kind. "2005-11-05" is
        // treated as a date only, and "12:34Z" as a time only.
        if (date == null && time == null) {
            // Now check for extended format date -'s Y's D's or W's
            for (int i=0; i<text.length; i++) {
                if (text[i] == '-' || text[i] == 'Y' || text[i] == 'D' || text[i] == 'W') {
                    date = text;
                    break;
                } else if (text[i] == ':' || text[i] == 'H' || text[i] == 'S' || text[i] == 'Z' || text[i] == ',' || text[i] == '.') {
                    time = text;
                    break;
                }
            }
        }
        // All digits: the text is read as a date only, so "20051105" gives midnight on 5
        // November 2005.
        if (date == null && time == null) {
            // Ambiguous (such as all numbers in text from above).  Just call both of them date and time
            ambiguous = true;
            date = new char[text.length];
            time = new char[text.length];
            for (int i=0; i<text.length; i++) {
                date[i] = text[i];
                time[i] = text[i];
            }
        }

        // Parse the date and time
        Calendar datecal = null;
        if (date != null) {
            if (contains(date, 'W')) {
                datecal = parseDateWithWeek(date);
            } else {
                datecal = parseDate(new String(date));
            }
        }
        Calendar timecal = null;
        if (time != null && !ambiguous) {
            // A NumberFormatException escaping either parser still honours the declared contract,
            // since it extends IllegalArgumentException.
            timecal = parseTime(new String(time));
        }

        // Now merge the two calendar objects if they are both not null.
        if (datecal != null) {
            if (timecal != null) {
                datecal.set(Calendar.HOUR_OF_DAY, timecal.get(Calendar.HOUR_OF_DAY));
                datecal.set(Calendar.MINUTE, timecal.get(Calendar.MINUTE));
                datecal.set(Calendar.SECOND, timecal.get(Calendar.SECOND));
                datecal.set(Calendar.MILLISECOND, timecal.get(Calendar.MILLISECOND));
                // The parsed offset is the whole offset from UTC, so no daylight saving is added.
                datecal.set(Calendar.ZONE_OFFSET, timecal.get(Calendar.ZONE_OFFSET));
                datecal.set(Calendar.DST_OFFSET, 0);
            } else {
                // No time information
                datecal.set(Calendar.HOUR_OF_DAY, 0);
                datecal.set(Calendar.MINUTE, 0);
                datecal.set(Calendar.SECOND, 0);
                datecal.set(Calendar.MILLISECOND, 0);
                // This also brings the week-date result, which is the current GMT time, to
                // midnight GMT.
                return datecal.getTime();
            }
            return datecal.getTime();
        }
        // A time-only string has no date part, so the result is null.
        return null;
    }

    /**
     * Checks to see if <code>symbol</code> is in <code>text</code> array.
     * @param text Character array to look for <code>symbol</code> within.
     * @param symbol The symbol to look for
     * @return True, if <code>symbol</code> is contained within <code>text</code> array; false otherwise
     */
    private static boolean contains(char[] text, char symbol) {
        for (int i=0; i<text.length; i++) {
            if (text[i] == symbol) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a character array containing a date based on <code>W</code>.  The week date is not
     * parsed; the current time in GMT is returned.
     * @param text Date is contained here.
     * @return A Calendar object for the current time in GMT.
     * @exception IllegalArgumentException If the date cannot be parsed.
     */
    private static Calendar parseDateWithWeek(char[] text) throws IllegalArgumentException {
        return GregorianCalendar.getInstance(GMT);
    }

    /**
     * Parses a string representing an ISO-8601 date in the extended or basic format.
     * @param text The ISO-8601 date string
     * @return A Calendar object with the date parsed from <code>text</code> set and the time of day set to zero.
     * @exception IllegalArgumentException Thrown when the ISO-8601 date string cannot be parsed
     */
    private static Calendar parseDate(String text) throws IllegalArgumentException {
        // The calendar starts at the current date in the default zone and is lenient. Fields left
        // unset keep today's values, and out-of-range values such as month 13 roll over instead of
        // throwing.
        Calendar retval = GregorianCalendar.getInstance();
        int mark = 0;
        int mode = 0;

        // start with clean slate in calendar
        retval.set(Calendar.HOUR_OF_DAY, 0);
        retval.set(Calendar.MINUTE, 0);
        retval.set(Calendar.SECOND, 0);
        retval.set(Calendar.MILLISECOND, 0);

        for (int i=0; i<text.length(); i++) {
            switch (text.charAt(i)) {
            case '-':
                if (i == 0) {
                    if (text.charAt(i+1) == '-') {
                        if (text.charAt(i+2) == '-') {
                            if (text.length() == 6 || text.length() == 5 || text.length() == 4) {
                                // TODO : Finish this section of truncated
                                break;
                            } else {
                                throw new IllegalArgumentException("\""+text+"\" truncated date could not be parsed at position '"+(i+3)+"' text["+(i+3)+"]='"+text.charAt(i+3)+"'");
                            }
                        } else {
                            // Truncated day
                            if (text.length() != 4) {
                                text.length();
                            }
                        }
                    } else {
                        // Truncated month
                        text.length();
                    }
                    break;
                }

                // Field parser
                switch (mode) {
                case 0:   // Setting the year
                    // For example, in "2005-11-05" the year is set at the first '-' and the month
                    // at the second. The day is taken after the loop.
                    retval.set(Calendar.YEAR, Integer.parseInt(text.substring(mark, i)));
                    break;
                case 1:   // Setting the month
                    // Calendar months are zero-based, so "11" becomes 10 (November).
                    retval.set(Calendar.MONTH, Integer.parseInt(text.substring(mark, i))-1);
                    break;
                case 2:   // Setting the day
                    // A third '-' after the year, month and day fields is rejected.
                    throw new IllegalArgumentException("Extra delimiter character '-' can not be used at position '"+i+"' in date field");
                default:
                    break;
                }

                // Update tracking
                mark = i+1;
                mode++;
                break;
            default:
                // Do nothing - this loop only cares if '-' is in the string, other characters are assumed valid
                break;
            }
        }
        switch (mode) {
        case 0:   // No seps
            // Basic dates must be exactly 8 digits, yyyyMMdd.
            if (text.length() > 8) {
                throw new IllegalArgumentException("Compact date format requires 8 characters");
            } else if (text.length() == 8) {
                // Basic format date (e.g. 20041203)
                retval.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
                retval.set(Calendar.MONTH, Integer.parseInt(text.substring(4, 6))-1);
                retval.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(6)));
            } else {
                throw new IllegalArgumentException("Compact date format requires 8 characters");
            }
            break;
        case 1:   // '-' is in text - not supported here
            // A single '-', as in "2005-11", is rejected.
            throw new IllegalArgumentException("Cannot mix extended and compact date formats");
        case 2:   // No other seps, just day
            // The day is everything after the last '-'.
            retval.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(mark)));
            break;
        case 3:   // One other sep, not possible
            break;
        default:
        }
        return retval;
    }

    /**
     * Parses the ISO-8601 time format into Calendar.
     * @param text The ISO-8601 time format as a string
     * @return A Calendar object with the years, months, and day components set to placeholder values and the other
     * components set.
     * @exception IllegalArgumentException If the string cannot be parsed into a valid time
     */
    private static Calendar parseTime(String text) throws IllegalArgumentException {
        Calendar retval = GregorianCalendar.getInstance();

        // Placeholder date
        retval.set(Calendar.YEAR, 1111);
        retval.set(Calendar.MONTH, Calendar.DECEMBER);
        retval.set(Calendar.DAY_OF_MONTH, 11);
        retval.set(Calendar.SECOND, 0);
        retval.set(Calendar.MILLISECOND, 0);

        String time = null;
        String zone = null;
        int offset = 0;
        boolean west = false;
        // The check is "> 0" because a '-' at position 0 marks truncation, not a negative offset.
        // For example, "12:00-05:00" gives time "12:00", zone "05:00" and a west offset.
        if (text.indexOf('-') > 0) {
            time = text.substring(0, text.indexOf('-'));
            zone = text.substring(text.indexOf('-')+1);
            west = true;
        } else if (text.indexOf('+') > 0) {
            time = text.substring(0, text.indexOf('+'));
            zone = text.substring(text.indexOf('+')+1);
        } else if (text.indexOf('Z') > 0) {
            time = text.substring(0, text.indexOf('Z'));
        } else if (text.indexOf('z') > 0) {
            time = text.substring(0, text.indexOf('z'));
        } else {
            time = text;
        }
        // Sets up offset
        if (zone != null) {
            // Extended offsets (hh:mm) need one more character than basic ones (hhmm)
            int zoneLength = (zone.indexOf(':') > 0) ? 5 : 4;
            // Characters past hh:mm or hhmm are dropped, so "05:30:00" becomes "05:30".
            if (zone.length() > zoneLength) {
                zone = zone.substring(0, zoneLength);
            }
            try {
                if (zone.indexOf(':') > 0) {
                    offset = Integer.parseInt(zone.substring(0, zone.indexOf(':')))*60*60;
                    offset += Integer.parseInt(zone.substring(zone.indexOf(':')+1))*60;
                } else if (zone.length() < 4) {
                    // With fewer than 4 characters the zone is hours only, so "05" gives 18000 s.
                    offset = Integer.parseInt(zone)*60*60;
                } else {
                    offset = Integer.parseInt(zone.substring(0, 2))*60*60;
                    offset += Integer.parseInt(zone.substring(2, 4))*60;
                }
                // Convert seconds to milliseconds. "05:30" is 19800 s, which becomes 19800000 ms.
                offset *= 1000;
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException("Can not parse time zone - number format exception");
            }
        }
        if (west) {
            // West of GMT is negative, so "-05" gives -18000000.
            offset *= -1;
        }
        retval.set(Calendar.ZONE_OFFSET, offset);

        // Parses the time field
        int mark = 0;
        if (time != null) {
            int mode = 0;
            for (int i=0; i<time.length(); i++) {
                // The time string is always a prefix of text, so indexing text here reads the same
                // characters as time.
                switch (text.charAt(i)) {
                case ':':  // Field delimiter
                    try {
                        switch (mode) {
                        case 0:  // Set hours
                            retval.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(mark, i)));
                            break;
                        case 1:  // Set minutes
                            retval.set(Calendar.MINUTE, Integer.parseInt(time.substring(mark, i)));
                            break;
                        case 2:  // Can not set again
                            throw new IllegalArgumentException("Time delimiter ':' cannot be used at position '"+i+"' in time field");
                        default:
                        }
                    } catch (NumberFormatException nfe) {
                        throw new IllegalArgumentException("Can not parse time - number format exception at position '"+i+"' in time field");
                    }
                    mark = i + 1;
                    mode++;
                    break;
                // A leading '-' marks omitted leading fields. A '-' anywhere else is rejected.
                case '-':  // Truncation delimiter
                    if (i == 0) {
                        if (text.charAt(i+1) == '-') {
                            if (text.charAt(i+2) == '-') {
                          throw new IllegalArgumentException("Can not truncate entire time at position '"+(i+2)+"'");
                            } else {
                                mode = 2;   // truncate hours and minutes
                                mark = i + 3;
                                i = time.length();   // to end loop
                            }
                        } else {
                            mode = 1;
                            mark = i + 2;
                        }
                    } else {
                        throw new IllegalArgumentException("Truncation character '-' can not be used at position '"+i+"' in time field");
                    }
                    break;
                case '.':  // decimal separator of seconds
                case ',':  // decimal separator of seconds
                    // A fraction is accepted only in the seconds field: after two colons, or after
                    // six digits of a basic time.
                    if (mode == 2 || (mode == 0 && i == 6)) {
                        // Milliseconds separator
                    } else if (mode == 0) {
                        throw new IllegalArgumentException("Can not specify fractions in the hours time field at position '"+i+"'");
                    } else if (mode == 1) {
                        throw new IllegalArgumentException("Can not specify fractions in the minutes time field at position '"+i+"'");
                    } else {
                        throw new IllegalArgumentException("Can not specify fractions in time at position '"+i+"'");
                    }
                    break;
                // Digits need no action here. Field values are cut out later using mark.
                case '0':  // Just to note that it can come through here
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    break;
                default:
                    throw new IllegalArgumentException("Illegal character '"+time.charAt(i)+"' at position '"+i+"' in time field");
                }
            }

            // extract minutes and seconds

            String secondsField = null;
            switch (mode) {
            case 0:   // No delimiters
                // "234541" gives 23:45:41. Any characters after the sixth are seconds fractions.
                if (time.length() >= 6) {
                    // Basic format time string (e.g. 234541)
                    retval.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0,2)));
                    retval.set(Calendar.MINUTE, Integer.parseInt(time.substring(2,4)));
                    secondsField = time.substring(4);
                } else {
                    throw new IllegalArgumentException("Compact date format requires at least 6 characters");
                }
                break;
            case 1:   // Only one delimeter
                // Hours and minutes
                retval.set(Calendar.MINUTE, Integer.parseInt(time.substring(mark, mark+2)));
                secondsField = null;
                break;
            case 2:   // two separator characters
                // Just seconds
                secondsField = time.substring(mark);
                break;
            case 3:   // 3 separator characters - not useful for determining any of the fields
                break;
            default:
            }

            // parse the seconds field
            if (secondsField != null && secondsField.length() > 0) {
                if (secondsField.indexOf(',') > 0) {
                    int ptr = secondsField.indexOf(',');
                    retval.set(Calendar.SECOND, Integer.parseInt(secondsField.substring(0, ptr)));
                    // The digits after the separator are a decimal fraction of a second, so ",789"
                    // gives 789 ms and ",5" gives 500 ms.
                    retval.set(Calendar.MILLISECOND, toMillis(secondsField.substring(ptr+1)));
                } else if (secondsField.indexOf('.') > 0) {
                    int ptr = secondsField.indexOf('.');
                    retval.set(Calendar.SECOND, Integer.parseInt(secondsField.substring(0, ptr)));
                    retval.set(Calendar.MILLISECOND, toMillis(secondsField.substring(ptr+1)));
                } else if (secondsField.length() <= 2) {
                    retval.set(Calendar.SECOND, Integer.parseInt(secondsField));
                } else {
                    // A compact seconds field has two digits of seconds, then up to three of
                    // milliseconds. "56789" gives 56 s and 789 ms, and "5678901" keeps only 789.
                    retval.set(Calendar.SECOND, Integer.parseInt(secondsField.substring(0, 2)));
                    if (secondsField.length() < 6) {
                        retval.set(Calendar.MILLISECOND, toMillis(secondsField.substring(2)));
                    } else {
                        retval.set(Calendar.MILLISECOND, Integer.parseInt(secondsField.substring(2, 5)));
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Converts a {@link Date} into its ISO 8601 string representation.
     * Alias for toBasic(d)
     * @param d The Date to convert.
     * @return The ISO 8601 string representing the date.
     */
    public static String toString(Date d) {
        return toBasic(d);
    }

    /**
     * Converts a {@link Date} into its ISO 8601 string representation without
     * the non-essential seperators.
     *
     * @param date The Date to convert.
     * @return The ISO 8601 string representing the date.
     */
    public static String toBasic(Date date) {
        // The default time zone is used. The output has no separators, for example
        // "20051105T123456789Z".
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        StringBuffer retval = new StringBuffer();

        retval.append(zeropad(cal.get(Calendar.YEAR), 4));
        retval.append(zeropad(cal.get(Calendar.MONTH)+1, 2));
        retval.append(zeropad(cal.get(Calendar.DAY_OF_MONTH), 2));
        retval.append("T");
        retval.append(zeropad(cal.get(Calendar.HOUR_OF_DAY), 2));
        retval.append(zeropad(cal.get(Calendar.MINUTE), 2));
        retval.append(zeropad(cal.get(Calendar.SECOND), 2));
        retval.append(zeropad(cal.get(Calendar.MILLISECOND), 3));

        // The offset includes daylight saving. For example, -18000000 ms gives hours -5 and
        // minutes 0, written "-0500". +05:30 gives "+0530", and -09:30 gives -9 and -30, which are
        // negated to "-0930".
        int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET))/1000;
        int hours = offset/(60*60);
        int minutes = (offset - hours*(60*60))/60;
        if (offset == 0) {
            retval.append("Z");
        } else {
            // Signs are removed before padding because zeropad would turn -5 into "0-5".
            if (offset < 0) {
                retval.append("-");
                hours *= -1;
                minutes *= -1;
            } else {
                retval.append("+");
            }
            retval.append(zeropad(hours, 2));
            retval.append(zeropad(minutes, 2));
        }
        return retval.toString();
    }

    /**
     * Reads the digits of a decimal fraction of a second as milliseconds.
     *
     * @param fraction The digits after the decimal separator, for example "5" or "1234".
     * @return The milliseconds, truncated after the third digit: "5" gives 500, "1234" gives 123.
     */
    private static int toMillis(String fraction) {
        return Integer.parseInt((fraction + "000").substring(0, 3));
    }

    /**
     * Pads an integer with zeros up to a given length.
     *
     * @param num The number to pad.
     * @param size The number of digits the value should have.
     * @return A string containing the value of <code>num</code> padded with up to <code>size</code> zeros.
     */
    private static String zeropad(int num, int size) {
        String value = Integer.toString(num);
        if (value.length() >= size) {
            return value;
        } else {
            StringBuffer buf = new StringBuffer(size);
            // One '0' is appended for each missing digit, so zeropad(7, 3) gives "007". Values
            // already at least size digits long are returned unchanged.
            for (int i=0; i++ < size-value.length(); buf.append('0'));
            buf.append(value);
            return buf.toString();
        }
    }

}

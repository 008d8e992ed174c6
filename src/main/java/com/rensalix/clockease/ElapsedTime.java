/*
 * Holds a span of time as a count of milliseconds in an int, either given directly or measured
 * between two dates (using now when no end is given). It can render that span as
 * hours:minutes:seconds.
 */
package com.rensalix.clockease;

import java.util.Date;

/**
 * This provides an object that stores an amount of time elapsed.
 */
public class ElapsedTime {
    
    /**
     * A signed int can hold at most about 596 hours (2^31-1 ms); a negative value means the end
     * came before the start.
     */
    private int _millis;
    
    
    /**
     * Construct an ElapsedTime object representation the specified
	 * number of milliseconds.
     *
     * @param millis    The number of milliseconds of elapsed time.
     */
    public ElapsedTime (int millis) {
        _millis = millis;
    }

    
    /**
     * Construct an ElapsedTime object by calculating the time elapsed
     * between two date instances.  The 'end' date is optional, and
     * if not specified the current date/time is used.
     *
     * @param start     The start date/time.
	 * @param end		The end date/time, or null if <code>new Date()</code>
	 *					should be substituted.
     */
    public ElapsedTime (Date start, Date end) {
        if (end == null)
            end = new Date(); // now
        // The long difference is narrowed to int, so only spans within the int range keep their
        // value. An end earlier than start gives a negative count.
        _millis = (int)(end.getTime() - start.getTime());
    }
    
    
    /**
     * Get the total number of milliseconds represented by this object.
     *
     * @return  The total number of milliseconds.
     */
    public int getMillis () {
        return _millis;
    }
    
    
    /**
     * Set the total number of milliseconds represented by this object.
     *
     * @param millis    The total number of milliseconds.
     */
    public void setMillis (int millis) {
        _millis = millis;
    }
    
    
    /**
     * Get a string representing this elapsed time object formatted like
     * so: 00:00:00 (ie. hours:minutes:seconds).
     *
     * @return  A string representation of this elapsed time.
     */
    public String getAsHHMMSS () {
        // For example, 3,725,000 ms gives 1 hour, leaving 125,000; that gives 2 minutes, leaving
        // 5,000; that gives 5 seconds, so the result is 01:02:05. Leftover milliseconds are
        // dropped.
        int m = _millis;
        // Hours are not wrapped at 24, so long spans give more than two hour digits.
        int hours = m / (1000 * 60 * 60);
        m -= hours * 1000 * 60 * 60;
        int minutes = m / (1000 * 60);
        m -= minutes * 1000 * 60;
        int seconds = m / 1000;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

}

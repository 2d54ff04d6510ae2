package com.selsaza.psnext.util;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * A time zone for simple date calculations that never observes daylight saving time.
 */

public class PlainTimeZone extends SimpleTimeZone {
    public static final long serialVersionUID = 6990329239042597461L;

    public PlainTimeZone() {
        // Keeps only the raw offset of the default zone, so the daylight saving rules are dropped.
        super(TimeZone.getDefault().getRawOffset(), TimeZone.getDefault().getID());
    }

    /**
     * Construct a PlainTimeZone
     *
     * @param rawOffset the base offset for the localtime zone
     * @param ID the locale-specific ID
     */
    public PlainTimeZone(int rawOffset, String ID) {
        super(rawOffset, ID);
    }

    /**
     * Daylight saving time is never used by this time zone.
     *
     * @return always false
     */     
    public boolean useDaylightTime() {
        // Reports no daylight saving even when the ID names a zone that uses it.
        return false;
    }
}

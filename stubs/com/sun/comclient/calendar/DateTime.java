// Stand-in for the calendar server's client library (com.sun.comclient.calendar), which can't be
// had here: the date and time of an iCalendar (RFC 2445) property, in UTC (a value ending in Z),
// in the zone its TZID names, or else in the zone given; a DATE value is its day's midnight.
// Written (toString) in its zone, in the format of its component or like java.util.Date.
package com.sun.comclient.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTime extends GregorianCalendar {

    /** The SimpleDateFormat pattern of toString; null for that of java.util.Date. */
    String format;

    DateTime(String value, String tzid, TimeZone zone) throws ParseException {
        String v = value.trim();
        if (v.endsWith("Z")) {
            zone = TimeZone.getTimeZone("UTC");
            v = v.substring(0, v.length() - 1);
        } else if (tzid != null) {
            zone = TimeZone.getTimeZone(tzid);
        }
        SimpleDateFormat f = new SimpleDateFormat(v.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss");
        f.setLenient(false);
        f.setTimeZone(zone);
        setTimeZone(zone);
        setTime(f.parse(v));
    }

    public String toString() {
        SimpleDateFormat f = new SimpleDateFormat((format != null) ? format : "EEE MMM dd HH:mm:ss zzz yyyy");
        f.setTimeZone(getTimeZone());
        return f.format(getTime());
    }
}

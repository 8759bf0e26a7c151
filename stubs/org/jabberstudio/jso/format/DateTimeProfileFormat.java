// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.format;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** XMPP date/time profiles in UTC: 1 date, 2 time, 3 date and time. */
public class DateTimeProfileFormat extends DateFormat {
    private final SimpleDateFormat format;

    private DateTimeProfileFormat(String pattern) {
        format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        numberFormat = NumberFormat.getIntegerInstance();
    }

    public static DateTimeProfileFormat getInstance(int profile) {
        return new DateTimeProfileFormat(profile == 1 ? "yyyy-MM-dd" : profile == 2 ? "HH:mm:ss'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    public StringBuffer format(Date date, StringBuffer to, FieldPosition pos) {
        synchronized (format) { return format.format(date, to, pos); }
    }

    public Date parse(String text, ParsePosition pos) {
        synchronized (format) { return format.parse(text, pos); }
    }
}

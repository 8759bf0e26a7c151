// Stand-in for the calendar server's client library (com.sun.comclient.calendar), which can't be
// had here: an event parsed from iCalendar (RFC 2445) text.
package com.sun.comclient.calendar;

import java.text.ParseException;

public class VEvent extends CalendarComponent {

    public VEvent(String text) throws ParseException {
        super("VEVENT", text);
    }

    /**
     * @param dateFormat the SimpleDateFormat pattern its dates are written in (DateTime.toString)
     */
    public VEvent(String text, String dateFormat) throws ParseException {
        super("VEVENT", text);
        this.dateFormat = dateFormat;
    }

    /** DTSTART; null when the event has none. */
    public DateTime getStart() throws ParseException {
        return getDateTime("DTSTART");
    }

    /** DTEND; null when the event has none. */
    public DateTime getEndTime() throws ParseException {
        return getDateTime("DTEND");
    }

    public String getLocation() {
        return getProperty("LOCATION");
    }
}

// Stand-in for the calendar server's client library (com.sun.comclient.calendar), which can't be
// had here: an event parsed from iCalendar (RFC 2445) text.
package com.sun.comclient.calendar;

import java.text.ParseException;

public class VEvent extends CalendarComponent {

    public VEvent(String text) throws ParseException {
        super("VEVENT", text);
    }

    /** DTEND; null when the event has none. */
    public DateTime getEndTime() throws ParseException {
        return getDateTime("DTEND");
    }
}

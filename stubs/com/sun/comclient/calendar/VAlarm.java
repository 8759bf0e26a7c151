// Stand-in for the calendar server's client library (com.sun.comclient.calendar), which can't be
// had here: an alarm (VALARM) of an event or task, parsed from iCalendar (RFC 2445) text.
package com.sun.comclient.calendar;

import java.text.ParseException;

public class VAlarm extends CalendarComponent {

    VAlarm(String text) throws ParseException {
        super("VALARM", text);
    }
}

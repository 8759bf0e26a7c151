// Stand-in for the calendar server's client library (com.sun.comclient.calendar), which can't be
// had here: a task parsed from iCalendar (RFC 2445) text.
package com.sun.comclient.calendar;

import java.text.ParseException;

public class VTodo extends CalendarComponent {

    public VTodo(String text) throws ParseException {
        super("VTODO", text);
    }

    /** DUE; null when the task has none. */
    public DateTime getDueTime() throws ParseException {
        return getDateTime("DUE");
    }
}

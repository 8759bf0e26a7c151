// Stand-in for the calendar server's client library (com.sun.comclient.calendar.socs), which
// can't be had here: reads a task from the calendar server's XML as SOCSEvent reads an event,
// from the first element named todo or vtodo.
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.VTodo;

import java.io.Reader;
import java.util.TimeZone;

public class SOCSTodo {

    /** The task in the XML read; null when it holds none. */
    public static VTodo parse(Reader in, TimeZone tz) throws Exception {
        String text = SOCSEvent.toRFC2445(in, "vtodo", tz);
        return (text == null) ? null : new VTodo(text);
    }
}

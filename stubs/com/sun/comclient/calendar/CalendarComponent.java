// Stand-in for the calendar server's client library (com.sun.comclient.calendar), which can't be
// had here: an iCalendar (RFC 2445) component (VEVENT, VTODO, VALARM) parsed from its text, alone
// or inside a VCALENDAR, and written back as a VCALENDAR.
package com.sun.comclient.calendar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

abstract class CalendarComponent {

    private final String _text;

    /** The format DateTime.toString writes the component's dates in; null for its default. */
    String dateFormat;

    /**
     * The lines from BEGIN:name to END:name (unfolded), with those of the components inside; lines
     * end in CRLF or LF, or in a lone CR where a text was cut after one.
     */
    CalendarComponent(String name, String text) throws ParseException {
        String unfolded = text.replaceAll("\r?\n[ \t]", "");
        StringBuilder b = new StringBuilder();
        boolean in = false;
        for (String line : unfolded.split("\r\n?|\n")) {
            if (line.equalsIgnoreCase("BEGIN:" + name)) in = true;
            if (in) b.append(line).append("\r\n");
            if (in && line.equalsIgnoreCase("END:" + name)) {
                _text = b.toString();
                return;
            }
        }
        throw new ParseException("no " + name + " in " + text, 0);
    }

    /** The line of the component's own property name (not one of a component inside); null if none. */
    private String line(String name) {
        int depth = 0;
        for (String line : _text.split("\r\n")) {
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) depth++;
            else if (line.regionMatches(true, 0, "END:", 0, 4)) depth--;
            else if (depth == 1 && line.length() > name.length()
                    && line.regionMatches(true, 0, name, 0, name.length())
                    && ":;".indexOf(line.charAt(name.length())) >= 0) {
                return line;
            }
        }
        return null;
    }

    /** The text value of the component's own property name, its escapes kept; null when it has none. */
    String getProperty(String name) {
        String line = line(name);
        return (line == null) ? null : line.substring(line.indexOf(':') + 1);
    }

    /** The value of the component's own property name as a DateTime; null when it has none. */
    DateTime getDateTime(String name) throws ParseException {
        String line = line(name);
        if (line == null) return null;
        int colon = line.indexOf(':');
        String tzid = null;
        for (String param : line.substring(0, colon).split(";")) {
            if (param.regionMatches(true, 0, "TZID=", 0, 5)) tzid = param.substring(5);
        }
        DateTime dt = new DateTime(line.substring(colon + 1), tzid, TimeZone.getDefault());
        dt.format = dateFormat;
        return dt;
    }

    /** The texts of the components named name right inside this one. */
    List<String> getComponents(String name) {
        List<String> found = new ArrayList<>();
        StringBuilder b = null;
        int depth = 0;
        for (String line : _text.split("\r\n")) {
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6) && ++depth == 2 && line.equalsIgnoreCase("BEGIN:" + name)) {
                b = new StringBuilder();
            }
            if (b != null) b.append(line).append("\r\n");
            if (line.regionMatches(true, 0, "END:", 0, 4) && depth-- == 2 && b != null) {
                found.add(b.toString());
                b = null;
            }
        }
        return found;
    }

    public String getSummary() {
        return getProperty("SUMMARY");
    }

    public String getDescription() {
        return getProperty("DESCRIPTION");
    }

    /** The alarms of the component. */
    public VAlarm[] getAlarmComponents() throws ParseException {
        List<String> texts = getComponents("VALARM");
        VAlarm[] alarms = new VAlarm[texts.size()];
        for (int i = 0; i < alarms.length; i++) alarms[i] = new VAlarm(texts.get(i));
        return alarms;
    }

    public String toRFC2445() {
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//comclient stand-in//EN\r\n" + _text + "END:VCALENDAR\r\n";
    }
}

/*
 * Turns conference event strings into ConferenceEventTuple objects and back. The parsing
 * constructor reads the destination and status attributes of each tuple child into one shared
 * list, and addTuple appends to that list. toString writes the list, in order, as an event element
 * whose tuple attributes are single-quoted.
 */
package com.sun.im.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.StreamElement;

/**
 * Reads and writes conference event strings: event elements holding tuple elements with
 * destination and status attributes.
 */
public class ConferenceEventHelper {

    /**
     * Holds the tuples in the order they were read or added; getTuples returns this same list, so
     * changes made through it show up in toString.
     */
    private final ArrayList _tuples = new ArrayList();

    public ConferenceEventHelper() {
    }

    /**
     * Reads an event string; one that is not well-formed gives no tuples.
     */
    public ConferenceEventHelper(String event) {
        try {
            StreamElement e = JSOImplementation.getInstance().getDataFactory().importElement(event);
            for (Iterator i = e.listElements("tuple").iterator(); i.hasNext();) {
                StreamElement t = (StreamElement) i.next();
                ConferenceEventTuple tuple = new ConferenceEventTuple(t.getAttributeValue("destination"));
                tuple.status = t.getAttributeValue("status");
                _tuples.add(tuple);
            }
        } catch (IllegalArgumentException notXml) {
            // no tuples
        }
    }

    public void addTuple(ConferenceEventTuple tuple) {
        _tuples.add(tuple);
    }

    public Collection getTuples() {
        return _tuples;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("<event>");
        for (Iterator i = _tuples.iterator(); i.hasNext();) {
            ConferenceEventTuple t = (ConferenceEventTuple) i.next();
            sb.append("<tuple destination='").append(escape(t.destination))
              .append("' status='").append(escape(t.status)).append("'/>");
        }
        return sb.append("</event>").toString();
    }

    private static String escape(String s) {
        // Replaces & first so that the entities added afterwards are not escaped again, e.g. "a<b"
        // becomes "a&lt;b"; null is written as an empty value.
        return (s == null) ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
    }
}

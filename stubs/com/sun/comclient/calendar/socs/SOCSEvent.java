// Stand-in for the calendar server's client library (com.sun.comclient.calendar.socs), which
// can't be had here: reads an event from the calendar server's XML, taken as an XML form of
// iCalendar. The first element named event or vevent (any case) is the event; each element in
// it that holds text is a property of its name (its attributes the parameters), each that holds
// elements a component inside (e.g. valarm). A date-time without a zone gets the zone given.
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.VEvent;

import java.io.Reader;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SOCSEvent {

    private static final Pattern LOCAL_TIME = Pattern.compile("\\d{8}T\\d{6}");

    /** The event in the XML read; null when it holds none. */
    public static VEvent parse(Reader in, TimeZone tz) throws Exception {
        String text = toRFC2445(in, "vevent", tz);
        return (text == null) ? null : new VEvent(text);
    }

    /** The iCalendar text of the first element named name or its last part; null if none. */
    static String toRFC2445(Reader in, String name, TimeZone tz) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        NodeList all = f.newDocumentBuilder().parse(new InputSource(in)).getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            String n = name((Element) all.item(i));
            if (n.equals(name) || n.equals(name.substring(1))) {
                StringBuilder b = new StringBuilder();
                component(b, (Element) all.item(i), name, tz);
                return b.toString();
            }
        }
        return null;
    }

    private static String name(Element e) {
        String n = (e.getLocalName() != null) ? e.getLocalName() : e.getTagName();
        return n.toLowerCase();
    }

    private static void component(StringBuilder b, Element e, String name, TimeZone tz) {
        b.append("BEGIN:").append(name.toUpperCase()).append("\r\n");
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (!(c instanceof Element)) continue;
            Element p = (Element) c;
            if (p.getElementsByTagName("*").getLength() > 0) {
                component(b, p, name(p), tz);
                continue;
            }
            String value = p.getTextContent().trim();
            b.append(name(p).toUpperCase());
            NamedNodeMap attrs = p.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node a = attrs.item(i);
                if (a.getNodeName().startsWith("xmlns")) continue;
                b.append(';').append(a.getNodeName().toUpperCase()).append('=').append(a.getNodeValue());
            }
            if (LOCAL_TIME.matcher(value).matches() && !p.hasAttribute("tzid") && !p.hasAttribute("TZID")) {
                b.append(";TZID=").append(tz.getID());
            }
            b.append(':').append(value.replace("\n", "\\n")).append("\r\n");
        }
        b.append("END:").append(name.toUpperCase()).append("\r\n");
    }
}

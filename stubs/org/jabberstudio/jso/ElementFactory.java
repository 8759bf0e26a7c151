// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso;

import java.util.Map;

/** Extension registry entry: tells the data factory which class to make for each element name. */
public interface ElementFactory {
    /** NSI -> implementation class (with a public no-argument constructor). */
    Map<NSI, Class<?>> getElementClasses();
}

// Stand-in for the outside XMPP stream library.
package org.jabberstudio.jso.x.core;

import java.util.List;
import org.jabberstudio.jso.StreamElement;

public interface PrivacyList extends StreamElement {
    String getName();
    List listItems();
    /** Appends and returns a new item with that action. */
    PrivacyItem addItem(PrivacyItem.Action action);
}

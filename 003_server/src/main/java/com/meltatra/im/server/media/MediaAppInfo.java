/*
 * Describes the voice component to the collaboration session provider. It gives a gateway/voip
 * identity and the set of Jingle features the component advertises.
 */
package com.meltatra.im.server.media;

import com.sun.im.service.ApplicationInfo;

public class MediaAppInfo extends ApplicationInfo {
    public MediaAppInfo() {
	super();
	setName("VOIP Component");
	setCategory("gateway");
        setType("voip");
        // The query-qualified URIs advertise the individual Jingle actions, from initiate through
        // terminate.
        addFeature("http://jabber.org/protocol/jingle");
        addFeature("http://jabber.org/protocol/jingle/audio");
        addFeature("http://jabber.org/protocol/jingle?action=initiate");
        addFeature("http://jabber.org/protocol/jingle?action=redirect");
        addFeature("http://jabber.org/protocol/jingle?action=accept");
        addFeature("http://jabber.org/protocol/jingle?action=negotiate");
        addFeature("http://jabber.org/protocol/jingle?action=terminate");
    }
}

package com.meltatra.im.server;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The converters message content goes through before delivery: the external document
 * converter when iim_server.conversion.external.command is set.
 */
public class ContentFilters {

    private static List _converters;

    private static synchronized List converters() {
        if (_converters == null) {
            String cmd = ServerConfig.getServerConfig().getSetting(ExternalDocumentConverter.FORMAT_OPTION);
            _converters = (cmd == null || cmd.trim().length() == 0)
                ? Collections.EMPTY_LIST : Collections.singletonList(new ExternalDocumentConverter());
        }
        return _converters;
    }

    static boolean conversionEnabled() {
        return !converters().isEmpty();
    }

    /**
     * Over MessageConverter instances.
     */
    static Iterator conversionIterator() {
        return converters().iterator();
    }
}

package com.meltatra.im.server;

import com.sun.im.provider.ByteStreamFilter;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The converters message content goes through before delivery: the external document
 * converter when iim_server.conversion.external.command is set. And the filters in-band byte
 * streams go through: the ByteStreamFilter classes named, comma separated, by
 * iim_server.bytestream.filter, each made once.
 */
public class ContentFilters {

    static final String FILTERS = "iim_server.bytestream.filter";

    private static List _converters;

    private static List _filters;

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

    /**
     * Over ByteStreamFilter instances.
     */
    static synchronized Iterator iterator() {
        if (_filters == null) {
            _filters = new LinkedList();
            String names = ServerConfig.getServerConfig().getSetting(FILTERS, "");
            for (StringTokenizer st = new StringTokenizer(names, ", "); st.hasMoreTokens();) {
                String name = st.nextToken();
                try {
                    _filters.add((ByteStreamFilter) Class.forName(name).newInstance());
                    Log.info("[ContentFilters] loaded " + name);
                } catch (Exception e) {
                    Log.error("[ContentFilters] cannot load " + name + ": " + e);
                }
            }
        }
        return _filters.iterator();
    }
}

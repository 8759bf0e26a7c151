/*
 * Predicate deciding whether a given Stream matches some condition.
 */
package com.meltatra.im.server;

import org.jabberstudio.jso.Stream;

public interface StreamFilter { public boolean matches(Stream stream); }

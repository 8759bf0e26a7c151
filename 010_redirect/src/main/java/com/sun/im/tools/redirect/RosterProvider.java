package com.sun.im.tools.redirect;

import java.util.Enumeration;

/**
 * A source of the rosters of every user of a deployment, for the redirect table generator.
 */
public interface RosterProvider {

    /**
     * The users' rosters, each a {@link UserRoster}.
     */
    Enumeration userRosters();
}

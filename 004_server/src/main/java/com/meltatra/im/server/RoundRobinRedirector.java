/*
 * Hands out hosts from a hosts file in turn, ignoring the client, user and domain.
 */
package com.meltatra.im.server;

import com.sun.im.provider.Redirector;

import java.io.File;
import java.net.InetAddress;

/**
 * Simple round robin redirector
 *
 */
class RoundRobinRedirector implements Redirector {

    private static final String DB_HOSTS_FILE = "iim_server.redirect.roundrobin.hosts";
	static private ServerConfig _config = ServerConfig.getServerConfig();

    private String[]    _hosts;
    private int         _index = 0;

	/**
	 * Throws when the file yields no hosts, so _hosts is never empty and the modulo in
	 * getOtherHost never divides by zero.
	 */
	RoundRobinRedirector() throws Exception {

		String hostsFileName = _config.getSetting(DB_HOSTS_FILE, 
	                               NMS.getConfigDir() + File.separator + RedirectManager.DEF_DB_HOSTS);

        _hosts = RedirectManager.loadHostsFile(hostsFileName);
        if (_hosts == null) {
            throw new Exception ("Unable to get the redirect hosts");
        }
	}

	/**
	 * Synchronized so each call advances the shared index exactly once. With three hosts,
	 * successive calls return the first, second and third hosts, then the first again.
	 */
	public synchronized String getOtherHost(InetAddress client, String uid, String dom) {

        String host = _hosts[_index];
        _index++;
        _index %= _hosts.length;

        Log.debug("[RoundRobinRedirector] Redirecting " + uid + "@" + dom 
                  + " to " + host);
		return host;
	}

}

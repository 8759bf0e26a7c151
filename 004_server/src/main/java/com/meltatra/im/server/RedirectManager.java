/*
 * Builds an ordered list of Redirector providers from the server configuration when the class
 * loads, and uses it to decide whether an endpoint should be sent elsewhere. redirected asks each
 * provider in list order for another host, and the first non-null answer ends the search. That
 * answer becomes either a refusal or a see-other-host error. loadHostsFile reads one-host-per-line
 * files for the round-robin provider and the partition mapper. main runs the regex provider from
 * the command line.
 */
package com.meltatra.im.server;

import com.sun.im.provider.Redirector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Packet;

public class RedirectManager {

	private static final String CFGNAME_ENABLE = "iim_server.redirect.enable";
	private static final String CFGNAME_PROVIDERS = "iim_server.redirect.provider";
	private static final String CFGNAME_REGEX_FILE = "iim_server.redirect.regex.rules";

	private static final String CFGVAL_PROVIDER_DB = "db";
	private static final String CFGVAL_PROVIDER_REGEX = "regex";
	private static final String CFGVAL_PROVIDER_ROUNDROBIN = "roundrobin";

	private static final String DEF_REGEX_FILE = "redirect.rules";

    static final String DEF_DB_HOSTS = "redirect.hosts";

	/**
	 * Declared before the static block, so it is already set when init runs, because static
	 * initializers execute in textual order.
	 */
	private static ServerConfig _config = ServerConfig.getServerConfig();

	/**
	 * init only appends to this list, so calling it again adds a second copy of each provider.
	 */
	private static LinkedList _redirectors = new LinkedList();

	static {
		init();
	}

	public static void init() {

		// Takes a comma-separated list: for example, "regex, roundrobin" yields two providers
		// tried in that order. With no setting the list stays empty and nothing is redirected.
		String s = _config.getSetting(CFGNAME_PROVIDERS);

		if (s != null) {
			StringTokenizer st = new StringTokenizer(s, ",");
			while (st.hasMoreTokens()) {
				Redirector r = null;
				String providerClass = st.nextToken().trim();
				try {
					// The keywords db, regex and roundrobin are matched ignoring case. Any other
					// token is taken as a class name and built through its no-argument
					// constructor.
					if (providerClass.equalsIgnoreCase(CFGVAL_PROVIDER_DB)) {
						r = new DatabaseRedirector();
					} else if (providerClass.equalsIgnoreCase(CFGVAL_PROVIDER_REGEX)) {
						r = new RegexRedirector(_config.getSetting(
							CFGNAME_REGEX_FILE,
							NMS.getConfigDir() 
							+ File.separator + DEF_REGEX_FILE));
					} else if (providerClass.equalsIgnoreCase(CFGVAL_PROVIDER_ROUNDROBIN)) {
						r = new RoundRobinRedirector();
					} else {
						r = (Redirector)(Class.forName(providerClass).newInstance());
					}
					if (r != null) {
						_redirectors.add(r);
                        Log.info("[Redirect] using redirector " + providerClass);
                    }
				} catch (Exception e) {
                    // A provider that fails to build is logged and skipped, so the remaining
                    // tokens still load.
                    Log.printStackTrace(e);
					Log.error("[Redirect] Failed to load redirect provider: " + providerClass);
				}
			}
		}
    }

    public static boolean redirected(StreamEndPoint ep, String uid, String packetId) {
        
        if (_redirectors.size() == 0) {
            return false;
        }
        

        JID domain = ep.getStream().getOutboundContext().getFrom();

        Log.info("[Redirect] determining redirection for " + uid + "@" + domain);

        Iterator iterator = _redirectors.iterator();
        while (iterator.hasNext()) {
            Redirector redirector = (Redirector) iterator.next();
            String host = redirector.getOtherHost(ep.getClientAddress(), uid, domain.toString());
            // A host of "-" means refuse: clients get a not-authorized stream error and are
            // closed, and other endpoints get an error packet tied to packetId.
            if (host != null && host.equals("-")) {
                if (ep instanceof ClientSession) {
                    ep.sendStreamError("not-authorized");
                    ep.close();
                } else {
                    ep.send(GatewayedEndPoint.createErrorPacket(ep.getDataFactory(), "not-authorized", null, null, null, packetId));
                }
                return true;
            } else
            if (host != null) {
                // Any other non-null host is a redirect and goes into both see-other-host fields.
                // Returning here means later providers are not asked.
                if (ep instanceof ClientSession) {
                    ep.sendStreamError("see-other-host", host, host);
                    ep.close();
                } else {
                    Packet redirectPacket = GatewayedEndPoint.createErrorPacket(ep.getDataFactory(), "see-other-host", host, host, null, packetId);
                    ep.send(redirectPacket);
                }
                return true;
            }
        }

        // Reached only when every provider returned null.
        return false;
    }

	//test method for regex redirector
	public static void main(String arg[]) {
		try {
			Log.init();
			// The arguments are the rules file, a uid and a domain. The client is null, so only
			// the uid pattern is tested.
			RegexRedirector rr = new RegexRedirector(arg[0]);
			System.out.println(rr.getOtherHost(null, arg[1], arg[2]));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    
    public static String[] loadHostsFile(String hostsFileName) throws IOException {

        BufferedReader reader = null;
        String [] hosts = null;
        try {
    		reader = new BufferedReader(new InputStreamReader
	           (new FileInputStream(hostsFileName), "UTF-8"));
        
            String line;
            ArrayList hostList = new ArrayList();
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed first, so indented # or ! comments and whitespace-only lines
                // are skipped too.
                if (line.equals("") || line.startsWith("#") || line.startsWith("!")) {
                    continue;
                }
                hostList.add(line);
            }
            // A file with no usable lines yields null rather than an empty array, and callers
            // treat null as failure. A file that cannot be opened throws instead.
            if (hostList.size() > 0) {
                hosts = (String []) hostList.toArray(new String[hostList.size()]);
            } 
        } finally {
            // Errors on close are ignored so they cannot replace the result or an earlier
            // exception.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {}
            }
        }
        return hosts;
    }
}

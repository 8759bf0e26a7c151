/*
 * Redirects by matching the user, and the client address when known, against an ordered list of
 * rules read from a text file at construction. Each rule holds a target host, an address pattern
 * and a uid pattern. getOtherHost returns the host of the first rule whose patterns both accept,
 * or null.
 */
package com.meltatra.im.server;

import com.sun.im.provider.Redirector;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Very simple redirector based on regular expressions and ip address. The redirection rules are loaded from a local file.
 *
 */
class RegexRedirector implements Redirector {

	private LinkedList _patterns = new LinkedList();

	class CombinedPattern {
		Pattern ipPattern;
		Pattern uidPattern;
		String host;

		CombinedPattern(String host, Pattern ip, Pattern uid) {
			this.host = host;
			ipPattern = ip;
			uidPattern = uid;
			Log.debug("[Redirect] new rule: " + host + " " + uidPattern.toString());
		}

		/**
		 * A null ip skips the address test, so the rule then depends on the uid pattern alone.
		 * Matcher.matches requires the whole string to match, not just a part of it.
		 */
		boolean matches(String ip, String uid) {
            boolean matched = true;
            if (ip != null) {
                Matcher	m = ipPattern.matcher(ip);
		        matched = m.matches();
        		Log.debug("[Redirect] ip " + ip + " " + matched);
            }
            if (matched && uid != null) {
    			Matcher	m = uidPattern.matcher(uid);
    			matched = m.matches();
    			Log.debug("[Redirect] uid " + uid + " " + matched);
		    }
			return matched;
		}

		String getHost() {
			return host;
		}
	}

	RegexRedirector(String rulesFileName) throws Exception {

		BufferedReader reader = new BufferedReader(new InputStreamReader
	           (new FileInputStream(rulesFileName), "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			try {
				line = line.trim();
				if (line.equals("") || line.startsWith("#") || line.startsWith("!")) {
					continue;
				}

				// Each rule line is the host, the address regex and the uid regex, separated by
				// spaces or tabs, for example "hostB .* alice@.*".
				String[] fields = line.split("[ \t]+"); // whitespace is not really
														// a problem, as IP address
														// and username don't usually
														// have blank space
				if (fields.length != 3) {
					// Lines with other than three fields are warned about and skipped.
					Log.warning("[Redirect] "
						+ "Ignoring invalid line found in " + rulesFileName + " : " + line);
					continue;
				}

				Log.debug("[Redirect] new rule: " + Arrays.toString(fields));

				Pattern ipPattern = Pattern.compile(fields[1], Pattern.CASE_INSENSITIVE);
				Pattern uidPattern = Pattern.compile(fields[2], Pattern.CASE_INSENSITIVE);

				_patterns.add(new CombinedPattern(fields[0], ipPattern, uidPattern));
				
			} catch (Exception e) {
                Log.printStackTrace(e);
				// A pattern that fails to compile stops reading, but rules already added stay in
				// force.
				Log.error("[Redirect] "
					+ "invalid line found in " + rulesFileName 
					+ " - ignoring it and any subsequent ones : " + line);
				break;
			}
		}
		reader.close();
	}

	public String getOtherHost(InetAddress client, String uid, String domain) {

		Log.debug("[Redirect] checking client=" + client 
                    + " uid=" + uid
			        + " domain=" + domain);

		for (Iterator iterator = _patterns.iterator(); iterator.hasNext();) {
			CombinedPattern pattern = (CombinedPattern) iterator.next();

            // InetAddress.toString gives text of the form name/address, where the name may be
            // empty, so address patterns must allow for the slash.
            String sIP = client != null? client.toString(): null;
			// The uid is tested as uid@domain, so the example rule sends alice in any domain to
			// hostB. Rules are tried in file order.
			if (pattern.matches(sIP, uid + "@" + domain)) {
				return pattern.getHost();
			}
		}
		return null;
	}
}

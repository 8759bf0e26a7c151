package com.meltatra.im.server;

import com.meltatra.im.server.util.WildCardPattern;
import com.sun.im.provider.ConferenceStorageProvider;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.StringUtility;

import java.io.File;
import java.net.URLDecoder;
import java.util.LinkedList;

/**
 * Keeps conference rooms in files: <db>/muc/<room id>/ holds affiliations.xml and
 * configuration.xml. FileNewsStorage keeps news channels the same way under <db>/pubsub.
 */
public class FileGroupChatStorage implements ConferenceStorageProvider {

	private static final String AFFILIATIONS_FILE = "affiliations.xml"; //$NON-NLS-1$
	private static final String CONFIGURATION_FILE = "configuration.xml"; //$NON-NLS-1$

	String _name;
	String _subDomain;

	public FileGroupChatStorage() {
		this("muc"); //$NON-NLS-1$
	}

	/**
	 * name is the directory below the db directory, and the sub-domain of the rooms in search.
	 */
	FileGroupChatStorage(String name) {
		_name = name;
		_subDomain = name + '.';
	}

	File getBaseDirectory() {
		return new File(NMS.getDBDir(), _name);
	}

	File getDirectory(String id, boolean create) {
		File dir = new File(getBaseDirectory(), FileUserSettings.fileName(id));
		if (create) dir.mkdirs();
		return dir;
	}

	void removeDirectory(File dir) {
		if (dir.exists() && !FileUtility.deleteDirectory(dir))
			Log.error("[FileGroupChatStorage] cannot remove " + dir); //$NON-NLS-1$
	}

	public String loadAffiliations(String id) throws Exception {
		return FileUserSettings.read(new File(getDirectory(id, false), AFFILIATIONS_FILE));
	}

	public void saveAffiliations(String id, String xml) throws Exception {
		FileUserSettings.write(new File(getDirectory(id, true), AFFILIATIONS_FILE), xml);
	}

	public String loadConfiguration(String id) throws Exception {
		return FileUserSettings.read(new File(getDirectory(id, false), CONFIGURATION_FILE));
	}

	public void saveConfiguration(String id, String xml) throws Exception {
		FileUserSettings.write(new File(getDirectory(id, true), CONFIGURATION_FILE), xml);
	}

	public void destroy(String id) throws Exception {
		removeDirectory(getDirectory(id, false));
	}

	public boolean exists(String id) {
		return getDirectory(id, false).isDirectory();
	}

	public void create(String id) throws Exception {
		getDirectory(id, true);
	}

	public String[] search(String pattern) {
		return search(pattern, null);
	}

	public String[] search(CollaborationPrincipal p, String pattern, boolean ignoreDomain) {
		return search(pattern, ignoreDomain ? NMS.getName() : p.getDomainName());
	}

	/**
	 * The ids matching pattern ('*' is a wildcard), only those of rooms in domain unless it is
	 * null; null when none match.
	 */
	private String[] search(String pattern, String domain) {
		WildCardPattern wcp = new WildCardPattern(pattern);
		LinkedList results = new LinkedList();
		String[] names = getBaseDirectory().list();
		for (int i = 0; names != null && i < names.length; i++) {
			String id;
			try {
				id = URLDecoder.decode(names[i], "UTF-8"); //$NON-NLS-1$
			} catch (Exception e) {
				continue;
			}
			if (!new File(getBaseDirectory(), names[i]).isDirectory() || !wcp.matchIgnoreCase(id))
				continue;
			if (domain == null || StringUtility.getDomainFromAddress(id, "").equalsIgnoreCase(_subDomain + domain)) //$NON-NLS-1$
				results.add(id);
		}
		return results.isEmpty() ? null : (String[]) results.toArray(new String[results.size()]);
	}
}

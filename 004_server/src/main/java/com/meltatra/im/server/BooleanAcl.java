/*
 * Stores boolean permissions for administrator and feature rights as small text files, one per
 * permission key, each listing users (u:), groups (g:) and a default (d:). getFile() maps a key to
 * its file, check() evaluates a file for one user, get() loads it into a BooleanAccessControlList
 * and set() writes one back in the same line format. The per-permission wrappers share one
 * pattern: every check other than checkAdmin() passes admins first, reading or replacing any list
 * requires the caller to pass checkAdmin(), and a missing or unreadable file falls back to a
 * per-permission default.
 */
package com.meltatra.im.server;

import com.sun.im.provider.RealmException;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Acl file lines:
 * u:user
 * g:group
 * d:true/false
 */
public class BooleanAcl
{
	/**
	 * Keys naming the ACL files; getFile() turns each one into <config dir>/acls/<key>.acl.
	 */
	static final String ADMINNAME = "sysAdmin";
	static FileUserSettings us = new FileUserSettings();
	static final String TOPICSADDDELNAME = "sysTopicsAdd";
	static final String ROOMSADDDELNAME = "sysRoomsAdd";
	static final String SAVEUSERSETTINGSNAME = "sysSaveUserSettings";
	static final String SENDALERTSNAME = "sysSendAlerts";
	static final String WATCHNAME = "sysWatch";

	static final String USER = "user";
	static final String EXT = ".acl";
	static final String SUBDIR = "acls";

	/**
	 * Builds the path without checking that the file exists; for example ADMINNAME resolves to
	 * acls/sysAdmin.acl under NMS.getConfigDir().
	 */
	public static File getFile(String key)
	{
		String filename = key+EXT;
		File f = new File(NMS.getConfigDir(), SUBDIR);
		return new File(f, filename);
	}

	/**
	 * Returns defaultValue when the file is missing or reading it throws. Otherwise the result is
	 * true if the user matched any u: or g: line, or if the file's own default is true.
	 */
	private static boolean check(File f, LocalUser u, boolean defaultValue)
	{
		if (!f.exists())
		{
			String m = "[BooleanAcl] missing acl file: "+ f.getAbsolutePath();
			Log.debug(m);
			return defaultValue;
		}

		BufferedReader d = null;
		String m = "[BooleanAcl] checking access of "+u.getUID()+" based on "+f.getAbsolutePath();
		Log.debug(m);

		// userAccess latches to true on the first match, and later lines are not compared against
		// the user. defaultAccess starts true, so a file with no d: line lets every user pass. The
		// defaultValue parameter only covers a missing or failing file.
		boolean userAccess = false;
		boolean defaultAccess = true;

		try
		{
			d = new BufferedReader(new FileReader(f));
			String line;
			while ((line=d.readLine()) != null)
			{
				line = line.trim();
				if (line.equals(""))
				{
					continue;
				}

				// Only the first two colon-separated tokens are used, so anything after a second
				// colon is ignored. Lines with fewer than two tokens are logged and skipped.
				StringTokenizer st = new StringTokenizer(line, ":");
				if (st.countTokens() < 2)
				{
					Log.error("[BooleanAcl] invalid line in acl file: "+ f.getAbsolutePath());
					continue;
				}

				String type = st.nextToken();
				type = type.trim();

				String value = st.nextToken();
				value = value.trim();

				if (type.equals("u"))
				{
					// The entry is passed through appendDomainToAddress with the server name, then
					// compared, ignoring case, with the user's UID stripped of its resource.
					value = StringUtility.appendDomainToAddress(value, NMS.getName());
					if (!userAccess)
					{
						String bareUid = StringUtility.removeResource(u.getUID());
						userAccess = bareUid.equalsIgnoreCase(value);
					}
				}
				else if (type.equals("g"))
				{
					String group = StringUtility.getLocalPartFromAddress(value);
					String server = StringUtility.getDomainFromAddress(value, NMS.getName());
					NMSGroup nmsg = null;
					try
					{
						// The group is looked up on behalf of the user being checked. A
						// RealmException skips only this line rather than failing the whole check.
						nmsg = RealmManager.getGroup(u, group);
						if (!userAccess)
						{
							userAccess = ((nmsg !=null) && nmsg.hasMember(u));
						}
					}
					catch ( RealmException e )
					{
						continue;
					}
				}
				else if (type.equals("d"))
				{
					// When a file has several d: lines, the last one wins because each assignment
					// overwrites the previous one.
					defaultAccess = value.equalsIgnoreCase("true");
				}
				else
				{
					Log.warning("[BooleanAcl] invalid line in acl file: "+ f);
				}
			}
			// For example, a file whose only d: line is d:false grants access only to listed users
			// and group members, while d:true grants it to everyone whatever the entries say.
			return userAccess || defaultAccess;
		}
		catch ( Exception e )
		{
			m = "[BooleanAcl] check("+f.toString()+","+u.getUID()+") failed: "+e.toString();
			Log.warning(m);
			Log.printStackTrace(e);
		}
		finally
		{
			try
			{
				if (d != null)
				{
					d.close();
				}
			}
			catch ( Exception e ) {}
		}
		// Reached only after an exception, since the try block returns on success.
		return defaultValue;
	}

	/**
	 * Returns null rather than an empty list when the file is missing or reading fails. Unlike
	 * check(), this method skips unknown line types without logging them.
	 */
	protected static BooleanAccessControlList get(File f)
		throws AclException
	{
		if (!f.exists())
		{
                        Log.debug("[BooleanAcl] missing acl file: "+ f.getAbsolutePath());
                        return null;
		}
		BufferedReader d = null;
		try
		{
                        Log.debug("Getting acl file: "+f.getAbsolutePath());
			BooleanAccessControlList ret = new BooleanAccessControlList();
			d = new BufferedReader(new FileReader(f));
			String line;
			while ((line=d.readLine()) != null)
			{
				line = line.trim();
				if (line.equals(""))
				{
					continue;
				}

				StringTokenizer st = new StringTokenizer(line, ":");
				if (st.countTokens() < 2)
				{
					Log.error("[BooleanAcl] invalid line in acl file: "+ f.getAbsolutePath());
					continue;
				}

				String type = st.nextToken();
				type = type.trim();

				String value = st.nextToken();
				value = value.trim();

                                if (type.equals("u"))
				{
					// Entries in this server's domain are resolved to LocalUser objects and
					// dropped if the realm has no such user. Entries for another domain become
					// RemoteUser objects without any lookup.
					value = StringUtility.appendDomainToAddress(value, NMS.getName());
					String server = StringUtility.getDomainFromAddress(value, NMS.getName());

					// find the user info
					if (server.equalsIgnoreCase(NMS.getName()))
					{
						try
						{
							LocalUser nmsUser =
								RealmManager.getUser(value);
							if ( nmsUser != null )
							{
								ret.add(nmsUser);
							}
						}
						catch(RealmException re)
						{
							Log.warning("[BooleanAcl] user not found: "+ re);
						}
					}
					else
					{
						String remoteuids[] = new String[1];
						remoteuids[0] = value;
						ret.add(new RemoteUser(value, server, null));
					}
                                }
                                else if (type.equals("g"))
                                {
					String group = StringUtility.getLocalPartFromAddress(value);
					String server = StringUtility.getDomainFromAddress(value, NMS.getName());
					NMSGroup nmsg = null;
					try
					{
						// The group is looked up with no user context. If the lookup fails or
						// finds nothing, a placeholder NMSGroup built from the name and domain is
						// added, so the entry is kept and written back by set().
						nmsg = RealmManager.getGroup(null, group);
					}
					catch ( RealmException e )
					{
						Log.warning("Invalid group "+value+" in acl : "+ f.getName());
					}
					if (nmsg != null)
					{
						ret.add(nmsg);
					}
					else
					{
						ret.add(new NMSGroup(group, server, group));
					}
                                }
                                else if (type.equals("d"))
                                {
                                        // As in check(), a later d: line overrides an earlier one.
                                        ret.setDefault(value.equalsIgnoreCase("true"));
                                }
			}
			return ret;
		}
		catch ( Exception e )
		{
			Log.error("[BooleanAcl] get("+f.getAbsolutePath()+") failed : "+e.toString());
			Log.printStackTrace(e);
			return null;
		}
		finally
		{
			try
			{
				if (d != null)
				{
					d.close();
				}
			}
			catch ( Exception e ) {}
		}
	}

	/**
	 * Writes to a temp file and then renames it over the target. A failed write or rename is
	 * logged and throws an IOException. Local principals are written as bare names and others as full UIDs,
	 * which is how check() and get() read them back. Principals that are neither LocalUser nor
	 * NMSGroup are dropped. The "d:" line is always written last.
	 */
	protected static void set(File f, BooleanAccessControlList acl)
		throws IOException
	{
		PrintWriter d = null;
		try
		{
			// Writing to a temp file first leaves the existing ACL untouched until the rename
			// succeeds.
			File tempfile = PlatformUtil.getTempFile(f);
			d = new PrintWriter(new BufferedWriter(new FileWriter(tempfile)));
			Enumeration e = acl.entries();
			while (e.hasMoreElements())
			{
				IMPrincipal p = (IMPrincipal)e.nextElement();
				String uid;
				if (NMS.getName().equalsIgnoreCase(p.getDomainName()))
				{
					uid = p.getName();
				}
				else
				{
					uid = p.getUID();
				}
				if (p instanceof BaseUser)
				{
					d.println("u:" + uid);
				}
				else if (p instanceof NMSGroup)
				{
					d.println("g:" + uid);
				}
			}
			d.println("d:"+acl.getDefault());
			// PrintWriter does not throw IOExceptions, so checkError() after close() is the only
			// way to detect a failed write. d is cleared so the catch block does not close it a
			// second time.
			d.close();
			boolean writeFailed = d.checkError();
			d = null;
			if (writeFailed)
			{
				throw new IOException("Writing the file "+ tempfile.getAbsolutePath()+" failed");
			}
			if(!PlatformUtil.renameTempFile(tempfile, f))
			{
				Log.error("Renaming the file from "+ tempfile.getAbsolutePath()+" to "+f.getAbsolutePath()+" failed");
				throw new IOException("Renaming the file from "+ tempfile.getAbsolutePath()+" to "+f.getAbsolutePath()+" failed");
			}
		}
		catch ( IOException e )
		{
			Log.error("[BooleanAcl] write error: "+ e);
			if (d != null)
			{
				d.close();
			}
			throw e;
		}
	}

	/**
	 * Admin rights fall back to false when the admin file is missing or unreadable, so no user is
	 * an admin until a readable file grants it.
	 */
	static boolean checkAdmin (LocalUser u)
	{
		return check(getFile(ADMINNAME), u, false);
	}

	/**
	 * Only admins may read any list. Like get(), this returns null if the file is missing.
	 */
	static BooleanAccessControlList getAdmin (LocalUser u)
		throws AclException
	{
		if (!checkAdmin(u))
		{
			throw new AclException("[BooleanAcl] access denied");
		}
		return get(getFile(ADMINNAME));
	}

	/**
	 * The caller must pass the admin check before the list is replaced; the same gate guards every
	 * set wrapper below.
	 */
	static void setAdmin (BooleanAccessControlList acl, LocalUser u)
		throws AclException, IOException
	{
		if (!checkAdmin(u))
		{
			throw new AclException("[BooleanAcl] access denied");
		}
		set(getFile(ADMINNAME), acl);
	}

	/**
	 * Topic rights fall back to false like admin rights, while rooms, saved settings, watch and
	 * alerts fall back to true.
	 */
	static boolean checkTopicsAddDel (LocalUser u)
	{
		if (checkAdmin(u)) return true;
		return check(getFile(TOPICSADDDELNAME),u, false);
	}

	static BooleanAccessControlList getTopicsAddDel (LocalUser u)
		throws AclException
	{
		if (!checkAdmin(u))
		{
			throw new AclException("[BooleanAcl] access denied");
		}
		return get(getFile(TOPICSADDDELNAME));
	}

	static void setTopicsAddDel (BooleanAccessControlList acl, LocalUser u)
		throws AclException, IOException
	{
		if (!checkAdmin(u))
		{
			throw new AclException("[BooleanAcl] access denied");
		}
		set(getFile(TOPICSADDDELNAME), acl);
	}

	static boolean checkRoomsAddDel (LocalUser u)
	{
		if (checkAdmin(u)) return true;
		return check(getFile(ROOMSADDDELNAME),u, true);
	}

	static BooleanAccessControlList getRoomsAddDel (LocalUser u)
		throws AclException
	{
		if (!checkAdmin(u))
		{
			throw new AclException("[BooleanAcl] access denied");
		}
		return get(getFile(ROOMSADDDELNAME));
	}

	static void setRoomsAddDel (BooleanAccessControlList acl, LocalUser u)
		throws AclException, IOException
	{
		if (!checkAdmin(u))
		{
			throw new AclException("[BooleanAcl] access denied");
		}
		set(getFile(ROOMSADDDELNAME), acl);
	}

	static boolean checkSaveUserSettings (LocalUser u)
	{
		if (checkAdmin(u)) return true;
		return check(getFile(SAVEUSERSETTINGSNAME), u, true);
	}

	static BooleanAccessControlList getSaveUserSettings (LocalUser u)
		throws AclException
	{
		if (!checkAdmin(u))
		{
			throw new AclException("[BooleanAcl] access denied");
		}
		return get(getFile(SAVEUSERSETTINGSNAME));
	}

	static void setSaveUserSettings (BooleanAccessControlList acl, LocalUser u) throws AclException, IOException {
		if (!checkAdmin(u)) {
			throw new AclException("[BooleanAcl] access denied");
		}
		set(getFile(SAVEUSERSETTINGSNAME), acl);
	}


	static boolean checkWatch (LocalUser u) {
		if (checkAdmin(u)) return true;
		return check(getFile(WATCHNAME), u, true);
	}

	static BooleanAccessControlList getWatch (LocalUser u)
		throws AclException
	{
		if (!checkAdmin(u)) {
			throw new AclException("[BooleanAcl] access denied");
		}
		return get(getFile(WATCHNAME));
	}

	static void setWatch (BooleanAccessControlList acl, LocalUser u)
		throws AclException, IOException
	{
		if (!checkAdmin(u))
		{
			throw new AclException("[BooleanAcl] access denied");
		}
		set(getFile(WATCHNAME), acl);
	}


	static boolean checkSendAlerts (LocalUser u) {
		if (checkAdmin(u)) return true;
		return check(getFile(SENDALERTSNAME), u,true);
	}

	static BooleanAccessControlList getSendAlerts (LocalUser u)
		throws AclException
	{
		if (!checkAdmin(u))
		{
			throw new AclException("[BooleanAcl] access denied");
		}
		return get(getFile(SENDALERTSNAME));
	}

	static void setSendAlerts (BooleanAccessControlList acl, LocalUser u) throws AclException, IOException {
		if (!checkAdmin(u)) {
			throw new AclException("[BooleanAcl] access denied");
		}
		set(getFile(SENDALERTSNAME), acl);
	}

}

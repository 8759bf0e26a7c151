package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps user settings in files below the db directory, one directory per user:
 * <db>/user/<bucket>/<uid>/ with roster.xml, newsroster.xml, privacy.xml, user.properties and
 * private/<namespace>.xml for each private namespace. The bucket is two hex digits of a hash
 * of the uid. There are no settings set by policy in files, so the "dynamic" getters return
 * null.
 */
public class FileUserSettings implements UserSettingsStorageProvider
{
  static final String ROSTER_FILE = "roster.xml";
  static final String NEWS_ROSTER_FILE = "newsroster.xml";
  static final String PRIVACY_FILE = "privacy.xml";
  static final String PROPERTIES_FILE = "user.properties";

  /**
   * The local part names the directory for users of this server, the full uid for others.
   */
  static File getUserDir(CollaborationPrincipal user)
  {
    String uid = StringUtility.removeResource(user.getUID());
    if (StringUtility.getDomainFromAddress(uid, NMS.getName()).equalsIgnoreCase(NMS.getName()))
      uid = StringUtility.getLocalPartFromAddress(uid);
    uid = uid.toLowerCase();
    String bucket = Integer.toHexString(0x100 | (uid.hashCode() & 0xff)).substring(1);
    return new File(new File(new File(NMS.getDBDir(), "user"), bucket), fileName(uid));
  }

  /**
   * A name safe for one path element: URL-encoded, with a leading dot escaped.
   */
  static String fileName(String name)
  {
    try {
      name = URLEncoder.encode(name, "UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    return name.startsWith(".") ? "%2E" + name.substring(1) : name;
  }

  /**
   * The UTF-8 text of f, or null when there is no such file.
   */
  static String read(File f) throws IOException
  {
    if (!f.exists()) return null;
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  /**
   * Replaces f with text through a temporary file; null deletes f.
   */
  static void write(File f, String text) throws IOException
  {
    if (text == null) {
      f.delete();
      return;
    }
    f.getParentFile().mkdirs();
    File tmp = PlatformUtil.getTempFile(f);
    Files.write(tmp.toPath(), text.getBytes("UTF-8"));
    if (!PlatformUtil.renameTempFile(tmp, f))
      throw new IOException("cannot replace " + f);
  }

  private String readUserFile(CollaborationPrincipal user, String name) throws IOException
  {
    return read(new File(getUserDir(user), name));
  }

  private void writeUserFile(CollaborationPrincipal user, String name, String text) throws IOException
  {
    write(new File(getUserDir(user), name), text);
  }

  public Properties getUserProperties(CollaborationPrincipal user)
  {
    try {
      Properties props = new Properties();
      String s = readUserFile(user, PROPERTIES_FILE);
      if (s != null) props.load(new ByteArrayInputStream(s.getBytes("ISO-8859-1")));
      return props;
    } catch (Exception e) {
      Log.error("[FileUserSettings] Failed to load properties for " + user.getUID() + " - " + e.toString());
      return null;
    }
  }

  public void saveUserProperties(Properties newProps, CollaborationPrincipal user, boolean merge) throws Exception
  {
    synchronized (FileUserSettings.class) {
      Properties props = newProps;
      if (merge) {
        props = getUserProperties(user);
        props.putAll(newProps);
      }
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      props.store(buffer, user.getDisplayName());
      writeUserFile(user, PROPERTIES_FILE, buffer.toString("ISO-8859-1"));
    }
  }

  /**
   * Sets the attributes on the principal and keeps them (the first value of each) in the
   * user's properties.
   */
  public void saveUserAttributes(Map attrMap, CollaborationPrincipal user) throws Exception
  {
    Properties props = new Properties();
    for (Iterator i = attrMap.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry e = (Map.Entry) i.next();
      Object value = e.getValue();
      Set values = (value instanceof Set) ? (Set) value : new HashSet();
      if (!(value instanceof Set)) values.add(value);
      user.setAttributeValues((String) e.getKey(), values);
      String first = StringUtility.getFirstAttr(value);
      if (first != null) props.setProperty((String) e.getKey(), first);
    }
    saveUserProperties(props, user, true);
  }

  public String getPrivacy(CollaborationPrincipal user) throws Exception
  {
    return readUserFile(user, PRIVACY_FILE);
  }

  public String getDynamicPrivacy(CollaborationPrincipal user) throws Exception
  {
    return null;
  }

  public void savePrivacy(CollaborationPrincipal user, String xml) throws Exception
  {
    writeUserFile(user, PRIVACY_FILE, xml);
  }

  public String getRoster(CollaborationPrincipal user) throws Exception
  {
    return readUserFile(user, ROSTER_FILE);
  }

  public String getDynamicRoster(CollaborationPrincipal user) throws Exception
  {
    return null;
  }

  public void saveRoster(CollaborationPrincipal user, String roster) throws Exception
  {
    writeUserFile(user, ROSTER_FILE, roster);
  }

  public String getNewsRoster(CollaborationPrincipal user) throws Exception
  {
    return readUserFile(user, NEWS_ROSTER_FILE);
  }

  public String getDynamicNewsRoster(CollaborationPrincipal user) throws Exception
  {
    return null;
  }

  public void saveNewsRoster(CollaborationPrincipal user, String roster) throws Exception
  {
    writeUserFile(user, NEWS_ROSTER_FILE, roster);
  }

  public boolean hasRoster(CollaborationPrincipal user) throws Exception
  {
    String s = getRoster(user);
    return s != null && s.trim().length() > 0;
  }

  public String getPrivateSettings(CollaborationPrincipal user, String namespace) throws Exception
  {
    return readUserFile(user, "private" + File.separator + fileName(namespace) + ".xml");
  }

  public String getDynamicPrivateSettings(CollaborationPrincipal user, String namespace) throws Exception
  {
    return null;
  }

  public void savePrivateSettings(CollaborationPrincipal user, String namespace, String xml) throws Exception
  {
    writeUserFile(user, "private" + File.separator + fileName(namespace) + ".xml", xml);
  }
}

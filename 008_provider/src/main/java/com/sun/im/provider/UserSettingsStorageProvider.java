/*
 * Declares storage of each user's settings, keyed by a CollaborationPrincipal: every kind of
 * setting has a getter and a save method, and privacy, roster, news roster and private settings
 * also have a dynamic getter. Every method except getUserProperties declares Exception, so callers
 * of the others must handle a failing store.
 */
package com.sun.im.provider;

import com.sun.im.service.CollaborationPrincipal;

import java.util.Map;
import java.util.Properties;

/**
 * Stores the settings of each user: properties, privacy lists, roster, news roster and private
 * XML. The "dynamic" getters return what was set for the user by policy rather than by the
 * user.
 */
public interface UserSettingsStorageProvider {

  public Properties getUserProperties(CollaborationPrincipal user);

  public void saveUserProperties(Properties props, CollaborationPrincipal user, boolean merge)
    throws Exception;

  public void saveUserAttributes(Map attributes, CollaborationPrincipal user) throws Exception;

  public String getPrivacy(CollaborationPrincipal user) throws Exception;

  public String getDynamicPrivacy(CollaborationPrincipal user) throws Exception;

  public void savePrivacy(CollaborationPrincipal user, String xml) throws Exception;

  public String getRoster(CollaborationPrincipal user) throws Exception;

  public String getDynamicRoster(CollaborationPrincipal user) throws Exception;

  public void saveRoster(CollaborationPrincipal user, String roster) throws Exception;

  public String getNewsRoster(CollaborationPrincipal user) throws Exception;

  public String getDynamicNewsRoster(CollaborationPrincipal user) throws Exception;

  public void saveNewsRoster(CollaborationPrincipal user, String roster) throws Exception;

  /**
   * Answers whether a roster is stored for the user without fetching its text through getRoster.
   */
  public boolean hasRoster(CollaborationPrincipal user) throws Exception;

  /**
   * The namespace selects one block of the user's private XML, and the same namespace must be
   * passed to savePrivateSettings to write that block back.
   */
  public String getPrivateSettings(CollaborationPrincipal user, String namespace) throws Exception;

  public String getDynamicPrivateSettings(CollaborationPrincipal user, String namespace)
    throws Exception;

  public void savePrivateSettings(CollaborationPrincipal user, String namespace, String xml)
    throws Exception;
}

package com.sun.im.provider;

import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;

import java.util.Map;

/**
 * A directory of users and groups, and the stores that hold their data. The server loads the
 * configured implementation by name, through a public no-argument constructor.
 */
public interface Realm {

  public void stop();

  /**
   * The principal for uid when password is right, null otherwise.
   */
  public CollaborationPrincipal authenticate(String uid, String password) throws RealmException;

  /**
   * The user uid, looked up in the domain of principal.
   */
  public CollaborationPrincipal getPrincipal(CollaborationPrincipal principal, String uid)
    throws RealmException;

  public CollaborationPrincipal getPrincipal(String searchBase, String uid) throws RealmException;

  public CollaborationGroup getGroup(CollaborationPrincipal principal, String dn)
    throws RealmException;

  public CollaborationPrincipal[] expandGroup(CollaborationPrincipal principal, CollaborationGroup group)
    throws RealmException;

  public boolean isMemberOfGroup(CollaborationPrincipal principal, CollaborationGroup group)
    throws RealmException;

  /**
   * attributeType 2 searches by id, 4 by mail address, any other value by name.
   */
  public RealmSearchResults search(CollaborationPrincipal principal, String pattern,
                                   int attributeType, String filter) throws RealmException;

  public RealmSearchResults search(String base, String pattern, int attributeType, String filter)
    throws RealmException;

  /**
   * The principals matching an LDAP-style filter below baseDN.
   */
  public RealmSearchResults search(String filter, String baseDN) throws RealmException;

  public String getSearchBase(String domainName) throws RealmException;

  public String getDomainName(String searchBase) throws RealmException;

  public CollaborationPrincipal createUser(String uid, String password, Map attributes)
    throws RealmException;

  public void removeUser(String uid) throws RealmException;

  public boolean changeUserPassword(String uid, String password) throws RealmException;

  public String getUserPassword(CollaborationPrincipal principal);

  public UserSettingsStorageProvider getUserSettingsStorageProvider();

  public ConferenceStore getConferenceStore();

  /**
   * The conference store as the conference handlers use it.
   */
  public default ConferenceStorageProvider getConferenceStorageProvider() {
    return (ConferenceStorageProvider) getConferenceStore();
  }

  public NewsStorageProvider getNewsStorageProvider();

  public PolicyProvider getPolicyProvider();
}

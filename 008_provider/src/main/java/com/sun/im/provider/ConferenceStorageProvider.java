package com.sun.im.provider;

import com.sun.im.service.CollaborationPrincipal;

/**
 * Stores conference rooms: for each room id, its affiliations and its configuration, both as
 * XML.
 */
public interface ConferenceStorageProvider extends ConferenceStore {

  public String loadAffiliations(String id) throws Exception;

  public void saveAffiliations(String id, String xml) throws Exception;

  public String loadConfiguration(String id) throws Exception;

  public void saveConfiguration(String id, String xml) throws Exception;

  public void destroy(String id) throws Exception;

  public boolean exists(String id);

  public void create(String id) throws Exception;

  /**
   * The ids of the rooms matching pattern.
   */
  public String[] search(String pattern);

  /**
   * The ids of the rooms matching pattern in the domain of p, or in every domain when
   * ignoreDomain is true.
   */
  public String[] search(CollaborationPrincipal p, String pattern, boolean ignoreDomain);
}

package com.sun.im.provider;

import com.sun.im.service.CollaborationPrincipal;

/**
 * The outcome of a realm search.
 */
public interface RealmSearchResults {

  /**
   * The principals found; null when the search failed or did not run.
   */
  public CollaborationPrincipal[] get();

  /**
   * 1: cut at the size limit, 2: complete, 3: invalid filter, 4: searching is off,
   * 5: the search failed.
   */
  public int getSearchStatus();
}

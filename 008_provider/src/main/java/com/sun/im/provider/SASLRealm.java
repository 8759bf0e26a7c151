package com.sun.im.provider;

/**
 * Plugin point for registration of SASL provider for a User
 */
public interface SASLRealm {

  /**
   * Returns SASL provider for user id. Returns <code>null</code> if the
   * service doesn't handle or know the user id
   * @param uid Id of the user
   * @return SASL mechanism provider
   */
  public SASLServerProvider getSASLProvider(String uid);

  /**
   * Returns list of supported SASL mechanisms
   * @return list of mechanisms
   */
  public String[] getSupportedMechanisms();
}

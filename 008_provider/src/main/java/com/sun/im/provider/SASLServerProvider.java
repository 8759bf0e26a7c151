package com.sun.im.provider;

import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationPrincipal;

import com.sun.im.service.SASLData;
import com.sun.im.service.SASLProviderException;

/**
 * Defines interface for providing SASL security
 */
public interface SASLServerProvider {
 
  /**
   * Represents authenticated user.
   * @return Authenticated user
   * @throws AuthenticationException if authentication fails
   */
  public CollaborationPrincipal getUser() throws AuthenticationException;

  /**
   * Initialize the provider
   * @throws SASLProviderException with details of failure
   */
  public void init() throws SASLProviderException;

  /**
   * Process SASL data.
   * @param data SASL data to process
   * @throws SASLProviderException with details of failure
   */
  public void process(SASLData data) throws SASLProviderException;

  /**
   * Close the provider.
   */
  public void close();
}

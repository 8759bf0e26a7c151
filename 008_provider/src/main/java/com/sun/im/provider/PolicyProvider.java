package com.sun.im.provider;

/**
 * The source of the access policy a realm applies to its users.
 */
public interface PolicyProvider {
}

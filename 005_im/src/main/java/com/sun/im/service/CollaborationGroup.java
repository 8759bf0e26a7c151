package com.sun.im.service;

/**
 * A principal that stands for a group of principals.
 */
public interface CollaborationGroup extends CollaborationPrincipal {
}

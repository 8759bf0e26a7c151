package com.sun.im.provider;

import com.sun.im.service.Poll;

/**
 * An archive provider that also archives polls.
 */
public interface PollArchiveProvider {

  public void newPoll(String originator, Poll poll);

  public void pollAnswer(String originator, String pollId, String answer);
}

package com.sun.im.service;

/**
 * A question sent to several users, with the answers they can choose from.
 */
public interface Poll {

    public String getPollID();

    public String getQuestion();

    /**
     * The access setting of the poll, such as "none".
     */
    public String getAccess();

    public int countAnswers();

    public String getAnswer(int index);
}

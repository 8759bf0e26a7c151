// Stand-in for the voice bridge (com.sun.voip), which can't be had here: the two parties of a
// call, each a name and a number (a telephone number or a sip:/tel: address).
package com.sun.voip;

public class CallParticipant {
    private String name;
    private String displayName;
    private String phoneNumber;
    private String secondPartyName;
    private String secondPartyNumber;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setSecondPartyName(String secondPartyName) {
        this.secondPartyName = secondPartyName;
    }

    public String getSecondPartyName() {
        return secondPartyName;
    }

    public void setSecondPartyNumber(String secondPartyNumber) {
        this.secondPartyNumber = secondPartyNumber;
    }

    public String getSecondPartyNumber() {
        return secondPartyNumber;
    }
}

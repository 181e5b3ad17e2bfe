/*
 * Holds one member of a group: an email address and whether the membership is still pending.
 */
package com.tallelor.trackr.data;

/**
 * There is no equals or hashCode, so the HashSet built by GroupPersistor keeps every instance
 * separately.
 */
public class GroupMember {
    private String emailAddress;
    private boolean isPending;

    public GroupMember(String emailAddress, boolean isPending) {
        this.emailAddress = emailAddress;
        this.isPending = isPending;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean isPending() {
        return isPending;
    }
}

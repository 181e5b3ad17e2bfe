// Stand-in for the Zendesk SDK 1.x (com.zendesk.sdk.model.access.AnonymousIdentity): an identity with no user details.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity implements Identity {
    private AnonymousIdentity() {
    }

    public static class Builder {
        public Identity build() {
            return new AnonymousIdentity();
        }
    }
}

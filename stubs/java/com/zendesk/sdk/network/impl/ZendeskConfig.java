// Stand-in for the Zendesk SDK 1.x (com.zendesk.sdk.network.impl.ZendeskConfig): holds the help-desk
// address, application and client ids, and the identity that the help-center screens use.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.access.Identity;

public enum ZendeskConfig {
    INSTANCE;

    private String zendeskUrl;
    private String applicationId;
    private String oauthClientId;
    private Identity identity;

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    /** The help-desk address given to init, or null before init. */
    public String getZendeskUrl() {
        return zendeskUrl;
    }
}

// Stand-in for the Zendesk SDK 1.x (com.zendesk.sdk.model.access.Identity): who support requests come from.
package com.zendesk.sdk.model.access;

public interface Identity {
}

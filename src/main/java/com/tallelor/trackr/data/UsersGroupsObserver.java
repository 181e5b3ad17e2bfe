/*
 * Watches the users-groups URI of one user, obtained from the group persistor, and passes each
 * observed change to an optional listener together with that user's id.
 */
package com.tallelor.trackr.data;

import android.net.Uri;

public class UsersGroupsObserver extends Observer {

    private final String user;

    public interface Listener {
        void onUsersGroupsChanged(String userId);
    }

    private Listener listener;

    public UsersGroupsObserver(String user) {
        this.user = user;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onChangeObserved() {
        // With no listener set, changes are dropped.
        if (listener != null) {
            listener.onUsersGroupsChanged(user);
        }
    }

    @Override
    protected Uri getObservedUri(Persistor persistor) {
        return persistor.getGroupPersistor().getUriForUsersGroups(user);
    }
}

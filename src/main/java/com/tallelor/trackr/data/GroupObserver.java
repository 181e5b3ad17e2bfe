/*
 * Watches one group's uuid URI and reports any change there to an optional listener as that
 * group's uuid.
 */
package com.tallelor.trackr.data;

import android.net.Uri;

public class GroupObserver extends Observer {
    public interface Listener {
        void onGroupChange(String groupUuid);
    }

    private final String groupUuid;
    private Listener listener;

    public GroupObserver(String groupUuid) {
        this.groupUuid = groupUuid;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onChangeObserved() {
        // Copying the field to a local means that a setListener(null) on another thread between
        // the check and the call cannot cause a null dereference.
        Listener listener = this.listener;
        if (listener != null) {
            listener.onGroupChange(groupUuid);
        }
    }

    /**
     * GroupPersistor notifies this URI from persist, setGroupMembers and setTrackrs, but not from
     * create or forget.
     */
    @Override
    protected Uri getObservedUri(Persistor persistor) {
        return persistor.getGroupPersistor().getUriForGroupUuid(groupUuid);
    }
}

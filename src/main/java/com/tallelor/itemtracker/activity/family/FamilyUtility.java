package com.tallelor.itemtracker.activity.family;

import com.tallelor.common.TrackrApp;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.Group;

/**
 * Helpers shared by the group screens.
 */
class FamilyUtility {

    /**
     * @return true when the signed-in user owns the group; false for a null group or no user
     */
    static boolean isOwnerOfGroup(Group group) {
        return group != null && group.isOwner(TrackrUser.getCurrentUser(TrackrApp.getAppContext()));
    }
}

/*
 * Refreshes the stored copy of the current user's groups from the server on the IntentService
 * worker thread. It loads the stored groups and fetches the server's list. Only when both reads
 * succeed does it forget every stored group and reinsert each server group not flagged deleted,
 * with the members and tracker ids fetched for that group, and then request an item sync through
 * PhSyncService. The reload broadcast goes out for every non-null intent, even when there is no
 * user or a read failed, so listeners reload whatever is stored.
 */
package com.tallelor.trackr;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.crowd.response.RetrieveUsersAndItemsOfGroupResponse;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.trackr.data.Group;
import com.tallelor.trackr.data.GroupMember;
import com.tallelor.trackr.data.PersistenceException;
import com.tallelor.trackr.data.Persistor;
import com.tallelor.common.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Get all items from the groups the user belongs to.
 */
public class GroupService extends IntentService
{
   public static final String ACTION_RELOAD_GROUP_ITEMS = "com.tallelor.itemtrackr.reload_group_items";
   private static final String LOG_TAG = "GroupService";


   public GroupService()
   {
      // IntentService uses this name for its worker thread.
      super(LOG_TAG);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null) {
         TrackrUser user = TrackrUser.getCurrentUser(this);
         if (user != null) {
            String authToken = user.getAuthToken(this);

            Persistor persistor = new Persistor(this);
            // Stays null if the read fails, which later skips the whole replace step so the stored
            // groups are kept.
            Set<Group> databaseGroups = null;
            try {
               databaseGroups = Group.getGroups(user.getName(), persistor);
            }
            catch (PersistenceException e) {
               Log.w(LOG_TAG, "Error getting groups.", e);
            }

            ArrayList<Group> serverGroups = CrowdClient.retrieveAllGroupsTheUserBelongsTo(authToken);
            Log.d(LOG_TAG, "Got groups from server: " + serverGroups);

            // Without both lists the stored groups are left alone; forgetting them on a failed
            // server call would leave the user with no groups until the next refresh.
            if (databaseGroups != null && serverGroups != null) {
               // Every stored group is removed before reinsertion, so groups the user no longer
               // belongs to do not survive; a failure to forget one group is logged and the loop
               // goes on.
               for (Group currentGroup : databaseGroups) {
                  try {
                     currentGroup.forget(persistor);
                  }
                  catch (PersistenceException e) {
                     Log.w(LOG_TAG, "Error forgetting groups.", e);
                  }
               }

               for (Group serverGroup : serverGroups) {
                  Log.v(LOG_TAG, "Persisting group, " + serverGroup.getUuid() + ", isDeleted: " + serverGroup.isDeleted());
                  // Groups flagged deleted on the server are not reinserted, so after the forget
                  // pass they are gone locally.
                  if (!serverGroup.isDeleted()) {
                     Group group = null;
                     try {
                        group = Group.insert(user.getName(), serverGroup.getUuid(), serverGroup.getName(),
                              serverGroup.getOwnersEmail(), serverGroup.isDeleted(), persistor);
                     }
                     catch (PersistenceException e) {
                        Log.w(LOG_TAG, "Could not persist group.", e);
                     }

                     // Members and trackers are fetched only for groups that were stored, because
                     // they are persisted through the returned group.
                     if (group != null) {
                        RetrieveUsersAndItemsOfGroupResponse response =
                                 CrowdClient.showAllUsersAndItemsInASpecificGroup(serverGroup.getUuid(), authToken);

                        // Only a 200 response stores members and tracker ids; any other code is
                        // ignored and the group keeps only what insert stored.
                        switch (response.getResponseCode()) {
                        case 200:
                           if (response.getGroupMembers() != null) {
                              // The response's members are copied into a fresh list before
                              // persisting; the same copy is made for tracker ids below.
                              Collection<GroupMember> groupMembers = new ArrayList<GroupMember>();
                              for (GroupMember groupMember : response.getGroupMembers()) {
                                 groupMembers.add(groupMember);
                              }
                              if (groupMembers != null) {
                                 try {
                                    group.persistGroupMembers(groupMembers, persistor);
                                 }
                                 catch (PersistenceException e) {
                                    Log.w(LOG_TAG, "Unable to set group members.", e);
                                 }
                              }
                           }

                           if (response.getTrackerIds() != null) {
                              Collection<String> trackerIds = new ArrayList<String>();
                              for (String trackerId : response.getTrackerIds()) {
                                 trackerIds.add(trackerId);
                              }
                              if (trackerIds != null) {
                                 try {
                                    group.persistTrackrs(trackerIds, persistor);
                                 }
                                 catch (PersistenceException e) {
                                    Log.w(LOG_TAG, "Unable to set trackerIds.", e);
                                 }
                              }
                           }
                           break;
                        }
                     }
                  }
               }

               // Request a sync of the items
               Bundle bundle = new Bundle();
               // Reached only when the replace step ran, so a failed read never triggers an item
               // sync.
               bundle.putBoolean("com.tallelor.itemtracker.provider.extra.syncitems", true);
               PhSyncService.requestSync(bundle, this);
            }
         }

         sendBroadcast(new Intent(ACTION_RELOAD_GROUP_ITEMS));
      }
   }
}

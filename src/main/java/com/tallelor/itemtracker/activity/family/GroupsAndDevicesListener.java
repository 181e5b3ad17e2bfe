/*
 * Callbacks a fragment uses to reach its host: show a message, refresh data, toggle swipe
 * refreshing and edit mode, and get the Group.
 */
package com.tallelor.itemtracker.activity.family;

import androidx.fragment.app.Fragment;

import com.tallelor.trackr.data.Group;

interface GroupsAndDevicesListener {

  public void setMessage(String message);

  public void refreshData(Fragment fragment);

  public void setSwipeRefreshing(boolean refreshing);

  public Group getGroup();

  public void enableEditMode(boolean enable);

}

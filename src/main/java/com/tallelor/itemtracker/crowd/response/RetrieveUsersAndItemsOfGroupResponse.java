/*
 * Holds the result of fetching one group: its name, the owner's email, its members and the tracker
 * identifiers attached to it. Every field is null until its setter runs, and no setter checks its
 * input.
 */
package com.tallelor.itemtracker.crowd.response;

import com.tallelor.trackr.data.GroupMember;

import java.util.Collection;

public class RetrieveUsersAndItemsOfGroupResponse extends BaseResponse {

	private String name;
	private String ownersEmail;
	private Collection<GroupMember> groupMembers;
	private Collection<String> trackerIds;
	
	public String getName() {
		return name;
	}
	public String getOwnersEmail() {
		return ownersEmail;
	}
	public Collection<GroupMember> getGroupMembers() {
		return groupMembers;
	}
	public Collection<String> getTrackerIds() {
		return trackerIds;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setOwnersEmail(String email) {
		this.ownersEmail = email;
	}
	
	/**
	 * Stores the caller's collection by reference, so later changes the caller makes to it show
	 * through getGroupMembers; setTrackerIds behaves the same way.
	 */
	public void setGroupMembers(Collection<GroupMember> groupMembers) {
		this.groupMembers = groupMembers;
	}
	
	public void setTrackerIds(Collection<String> trackerIds) {
		this.trackerIds = trackerIds;
	}
}

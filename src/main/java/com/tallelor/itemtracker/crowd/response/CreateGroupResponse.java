package com.tallelor.itemtracker.crowd.response;

/**
 * Answer to creating a group: the status code, the id the platform gave the group and its name.
 * The id stays null when the group was not created.
 */
public class CreateGroupResponse extends BaseResponse {

    private String groupId;
    private String name;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

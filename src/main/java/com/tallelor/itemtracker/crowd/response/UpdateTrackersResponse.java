/*
 * Response that carries a list of strings; either constructor leaves the list null until
 * setUpdatedTrackers supplies one.
 */
package com.tallelor.itemtracker.crowd.response;

import java.util.List;

public class UpdateTrackersResponse extends BaseResponse {

    List<String> updatedTrackers;

    public UpdateTrackersResponse() {
    }

    public UpdateTrackersResponse(int responseCode){
        super(responseCode);
    }

    public void setUpdatedTrackers(List<String> updatedTrackers) {
        this.updatedTrackers = updatedTrackers;
    }

    public List<String> getUpdatedTrackers() {
        return updatedTrackers;
    }
}

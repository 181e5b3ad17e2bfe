/*
 * Carries the list of tracker identifiers reported as updated, alongside the response code kept by
 * BaseResponse.
 */
package com.tallelor.itemtracker.crowd.response;

import java.util.List;

public class UpdateBatchTrackersWithSharedSecret extends BaseResponse {

	List<String> updatedTrackers;

	/**
	 * Leaves the response code to BaseResponse's no-argument constructor, and the list stays null
	 * until setUpdatedTrackers runs.
	 */
	public UpdateBatchTrackersWithSharedSecret() {
    }

    public UpdateBatchTrackersWithSharedSecret(int responseCode) {
        super(responseCode);
    }

    public void setUpdatedTrackers(List<String> updatedTrackers) {
		this.updatedTrackers = updatedTrackers;
	}

	public List<String> getUpdatedTrackers() {
		return updatedTrackers;
	}
}

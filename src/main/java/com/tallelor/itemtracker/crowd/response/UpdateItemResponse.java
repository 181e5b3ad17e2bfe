package com.tallelor.itemtracker.crowd.response;

/**
 * Answer to updating an item: the status code and the id of the item the platform updated.
 */
public class UpdateItemResponse extends BaseResponse {

    private String itemId;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}

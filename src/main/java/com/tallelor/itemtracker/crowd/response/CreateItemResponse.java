package com.tallelor.itemtracker.crowd.response;

/**
 * Answer to creating an item: the status code and the id the platform gave the item.
 */
public class CreateItemResponse extends BaseResponse {

    private String itemId;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}

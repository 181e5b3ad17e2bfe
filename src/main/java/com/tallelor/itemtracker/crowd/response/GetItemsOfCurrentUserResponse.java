/*
 * Carries a response payload made of a list of item records. Each ServerItem is a value holder:
 * its fields are set once by the constructor and are then exposed only through getters. The list
 * is held by reference and is null until setItems is called.
 */
package com.tallelor.itemtracker.crowd.response;

import java.util.ArrayList;

public class GetItemsOfCurrentUserResponse extends BaseResponse{

    /**
     * getItems returns this same list object, so any change a caller makes to it is seen by every
     * later reader of the response.
     */
    private ArrayList<ServerItem> items;

    public ArrayList<ServerItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<ServerItem> items) {
        this.items = items;
    }

    /**
     * The class is static nested, so it can be built without an enclosing response. It has no
     * setters, so its values cannot change through its public methods after construction, although
     * subclasses and code in this package can reach the protected fields.
     */
    public static class ServerItem {

        protected String trackrId;
        protected String name;
        protected String iconName;
        protected String type;
        protected int ownershipOrder;
        protected long lastUpdated;
        protected boolean deleted;
        protected long timeUpdatedDiff;
        protected String ownersEmail;
        protected boolean isGroupItem;

        /**
         * Every argument is stored exactly as given, with no checks. A null string stays null and
         * is returned as null by its getter.
         */
        public ServerItem(String trackrId, String name, String iconName, String type, int ownershipOrder,
                          long lastUpdated, boolean deleted, long timeUpdatedDiff, String ownersEmail, boolean isGroupItem) {

            super();
            this.trackrId = trackrId;
            this.name = name;
            this.iconName = iconName;
            this.type = type;
            this.ownershipOrder = ownershipOrder;
            this.lastUpdated = lastUpdated;
            this.deleted = deleted;
            this.timeUpdatedDiff = timeUpdatedDiff;
            this.ownersEmail=ownersEmail;
            this.isGroupItem=isGroupItem;
        }

        public String getTrackrId() {
            return trackrId;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public int getOwnershipOrder() {
            return ownershipOrder;
        }

        public long getLastUpdated() {
            return lastUpdated;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public long getTimeUpdatedDiff() {
            return timeUpdatedDiff;
        }

        public String getIconName() {
            return iconName;
        }

        public String getOwnersEmail() {
            return ownersEmail;
        }

        public boolean isGroupItem() {
            return isGroupItem;
        }
    }

}

/*
 * Holds the items returned for the current user as a list of ServerItem records, with a plain
 * getter and setter for the list. Each ServerItem is filled in a single constructor call and has
 * no setters, though its protected and package-private fields stay writable from this package. The
 * list, the location and the place set are kept by reference, so anyone holding the same objects
 * sees their later changes.
 */
package com.tallelor.itemtracker.crowd.response;

import android.location.Location;

import com.tallelor.trackr.data.Place;

import java.util.ArrayList;
import java.util.Set;

public class RetrievedItemsOfCurrentUserResponse extends BaseResponse {

	private ArrayList<ServerItem> items;

	public ArrayList<ServerItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<ServerItem> items) {
		this.items = items;
	}

	/**
	 * Static nested class, so an item can be created without an enclosing response object.
	 */
	public static class ServerItem {

        private String seenByType;
        private String seenByName;

        /**
         * ownershipOrder, lastUpdated and isGroupItem have no getter, so only code in this package
         * can read them.
         */
        int ownershipOrder;
		protected int id;

		String iconName;
		long timeUpdatedDiff;
		protected boolean lost;
		Location lastKnownLocation;
		protected String ownersEmail;
		int batteryLevel;
		long lastUpdated;
		boolean isGroupItem;
		protected String type;
		protected String name;
		protected String trackrId;
		String lastTimeSeen;
		protected boolean deleted;
		long lastTimeSeenDiff;
		protected Set<Place> places;


		/**
		 * Arguments are stored as given, with no null or range checks. The parameter order differs
		 * from the field order, with seenByType and seenByName last. Many parameters share a type:
		 * three longs, three booleans, three ints and eight Strings. A swapped argument therefore
		 * still compiles and lands in the wrong field.
		 */
		public ServerItem(int ownershipOrder, int id, String iconName, long timeUpdatedDiff, boolean lost,
						  Location lastKnownLocation, String ownersEmail, int batteryLevel, long lastUpdated,
                          boolean isGroupItem, String type, String name, String trackrId, String lastTimeSeen,
                          boolean deleted, long lastTimeSeenDiff, Set<Place> places, String seenByType, String seenByName) {
			this.ownershipOrder = ownershipOrder;
            this.id = id;
            this.iconName = iconName;
            this.timeUpdatedDiff = timeUpdatedDiff;
            this.lost = lost;
            this.lastKnownLocation = lastKnownLocation;
            this.ownersEmail = ownersEmail;
            this.batteryLevel = batteryLevel;
            this.lastUpdated = lastUpdated;
            this.isGroupItem = isGroupItem;
            this.type = type;
            this.name = name;
            this.trackrId = trackrId;
            this.lastTimeSeen = lastTimeSeen;
            this.deleted = deleted;
            this.lastTimeSeenDiff = lastTimeSeenDiff;
            this.places = places;
            this.seenByType = seenByType;
            this.seenByName = seenByName;
		}

		public int getId() {
			return id;
		}

		public String getIconName() {
			return iconName;
		}

		public long getTimeUpdatedDiff() {
			return timeUpdatedDiff;
		}

		public boolean isLost() {
			return lost;
		}

		/**
		 * Returns the same Location object passed to the constructor. Location is mutable, so
		 * changes made through the returned object reach this item.
		 */
		public Location getLastKnownLocation() {
			return lastKnownLocation;
		}

		public String getOwnersEmail() {
			return ownersEmail;
		}

		public int getBatteryLevel() {
			return batteryLevel;
		}

		public String getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		public String getTrackrId() {
			return trackrId;
		}

		public String getLastTimeSeen() {
			return lastTimeSeen;
		}

		public boolean isDeleted() {
			return deleted;
		}

		public long getLastTimeSeenDiff() {
			return lastTimeSeenDiff;
		}

		/**
		 * Returns the stored set itself, or null if the constructor received null.
		 */
		public Set<Place> getPlaces() {
			return places;
		}

        public String getSeenByType() {
            return seenByType;
        }

        public String getSeenByName() {
            return seenByName;
        }
    }
}

/*
 * Holds the table names, URI path segments and column names shared between the provider and its
 * callers. They are nested by table: groups with its members and trackrs child tables, and places.
 */
package com.tallelor.trackr.provider;

public abstract class TrackrContract {
    /**
     * This is the manifest metadata key the provider reads its authority from, not the authority
     * itself.
     */
    public static final String METADATA_AUTHORITY = "com.trackr.provider.authority";

    public static class Groups {
        public static final String TABLE_NAME = "groups";

        /**
         * The PATH values equal the literal segments in the provider's URI patterns; for example,
         * PATH followed by PATH_BY_USER gives 'groups/users'.
         */
        public static final String PATH = "groups";
        public static final String PATH_BY_UUID = "uuid";
        public static final String PATH_BY_USER = "users";

        public interface Columns {
            /**
             * '_id' is the row id that insertGroup appends to the returned URI and that GROUP
             * requests filter on.
             */
            String ID = "_id";
            String USER = "user";
            String UUID = "uuid";
            String NAME = "name";
            String OWNERS_EMAIL = "owners_email";
            String IS_DELETED = "is_deleted";
        }

        public static class Members {
            public static final String TABLE_NAME = "group_members";

            public static final String PATH = "members";

            public interface Columns {
                String ID = "_id";
                /**
                 * On insert the provider fills this column from the group id in the request path.
                 */
                String GROUP_ID = "group_id";
                String EMAIL_ADDRESS = "email_address";
                String IS_PENDING = "is_pending";
            }
        }

        public static class Trackrs {
            public static final String TABLE_NAME = "group_trackrs";

            public static final String PATH = "trackrs";

            public interface Columns {
                String ID = "_id";
                String GROUP_ID = "group_id";
                String TRACKR_ID = "trackr_id";
            }
        }

    }

    public static class Places {
        public static final String TABLE_NAME = "places";

        public static final String PATH = "places";
        /**
         * Combined as 'places/tracker_id/<id>', it queries or deletes the places for one tracker.
         */
        public static final String PATH_BY_TRACKER_ID = "tracker_id";

        public interface Columns {
            String ID = "_id";
            String TRACKER_ID = "tracker_id";
            String FIRST_SEEN = "first_seen";
            String LAST_SEEN = "last_seen";
            String LATITUDE = "latitude";
            String LONGITUDE = "longitude";
            String RADIUS = "radius";
            String SEEN_BY_NAME = "seen_by_name";
            String SEEN_BY_TYPE = "seen_by_type";
            String COUNT = "count";
        }
    }
}

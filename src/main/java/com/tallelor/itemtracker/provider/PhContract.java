/*
 * Defines the names shared by the ItemTracker content provider and its callers: one authority,
 * content URIs built under it, cursor MIME types, table and column names, and SQL selections with
 * matching argument arrays that pick tracker and item rows due for synchronization. Tracker and
 * Item each derive their URIs from the private root URI, so changing AUTHORITY moves every URI at
 * once. The selections compare stored values with the SyncStatus strings and with the interval
 * constants in Tracker, so those values must stay in step with what is written to the tables.
 */
package com.tallelor.itemtracker.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * "Contract" for values stored in the ItemTracker content provider: authority, content URIs, MIME types, table and
 * column names and the selections used to find rows that need to be synchronized.
 */
public final class PhContract
{
   public static final String AUTHORITY = "com.tallelor.itemtracker.provider.phprovider";

   private static final Uri CONTENT_URI = new Uri.Builder()
                                                  .scheme(ContentResolver.SCHEME_CONTENT)
                                                  .authority(AUTHORITY)
                                                  .build();

   public static final class Tracker
   {

      /**
       * 60 * 1000 = 60000 ms; the push selection treats a row synced longer ago than this as due
       * again.
       */
      static final long MIN_UPDATE_INTERVAL = 60 * 1000l;

      /**
       * Ten update intervals, 600000 ms; the pull selection uses this as the minimum age of the
       * last sync.
       */
      static final long MIN_PULL_INTERVAL = MIN_UPDATE_INTERVAL * 10l;

      static final double MIN_LAT_CHANGE_FOR_SYNC = .00013474800000000002;

      static final double MIN_LON_CHANGE_FOR_SYNC = .00013474800000000002;

      static final String TRACKR_TABLE_NAME = "tracker";


      /**
       * Expands to
       * "vnd.android.cursor.dir/vnd.com.tallelor.itemtracker.provider.phprovider.tracker".
       * CONTENT_ITEM_TYPE has the same subtype with the single-item base type.
       */
      static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.tallelor.itemtracker.provider"
         + ".phprovider" + "." + "tracker";


      static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd" + ".com.tallelor" + "" + "" +
         ".itemtracker.provider" + ".phprovider" + "." + "tracker";


      static final String BASE_PATH = "tracker";

      public static final Uri CONTENT_URI = PhContract.CONTENT_URI.buildUpon().appendPath(BASE_PATH).build();

      static final String NEED_PUSH_PATH = "need_push";

      static final String NEED_PULL_PATH = "need_pull";

      static final String NEED_ITEM_PATH = "need_item";

      static final Uri CONTENT_URI_NEED_PUSH = CONTENT_URI.buildUpon().appendPath(NEED_PUSH_PATH).build();

      static final Uri CONTENT_URI_NEED_PULL = CONTENT_URI.buildUpon().appendPath(NEED_PULL_PATH).build();

      static final Uri CONTENT_URI_NEED_ITEM = CONTENT_URI.buildUpon().appendPath(NEED_ITEM_PATH).build();

      public static final class Columns
      {
         /**
          * Reuses the platform _id name, which cursor adapters require as the row key column.
          */
         public static final String ID = BaseColumns._ID;

         public static final String TRACKER_ID = "trackerId";

         public static final String ACCURACY = "accuracy";

         public static final String LAST_KNOWN_LAT = "lastKnownLat";

         public static final String LAST_KNOWN_LON = "lastKnownLon";

         public static final String LAST_TIME_UPDATED = "lastTimeUpdated";

         public static final String LAST_TIME_SYNCD = "lastTimeSyncd";

         public static final String LAST_SYNCD_LAT = "lastLatSyncd";

         public static final String LAST_SYNCD_LON = "lastLonSyncd";

         public static final String IS_TRACKED = "isTracked";

         public static final String BATTERY = "battery";

         public static final String CONNECTED = "connected";

         public static final String FIRMWARE_VERSION = "firmwareVersion";

         public static final String SYNC_STATUS = "syncStatus";

         public static final String SEEN_BY_TYPE = "seenByType";

         public static final String SEEN_BY_NAME = "seenByName";

         static final String BATTERY_TIMESTAMP = "batteryTimestamp";

         static final String ITEM_ID = "itemId";

         static final String SHOULD_DELETE = "shouldDelete";

         static final String ITEM_NAME = "name";
      }

      /**
       * Selections and their argument arrays are paired by name; each array's length and order
       * must match the '?' placeholders of its selection string.
       */
      static final class Sql
      {

         // values for NEED_PULL_PATH
         static final String SELECTION_NEED_PULL = Columns.IS_TRACKED + "=? AND " + Columns
                                                                                       .SYNC_STATUS + "=? AND " + "("
            + Columns.LAST_TIME_SYNCD + " IS NULL OR (" +
            "(strftime('%s','now') * 1000) - " + Columns.LAST_TIME_SYNCD + ") > " + MIN_PULL_INTERVAL +
            ")";

         /**
          * Fills the two placeholders of SELECTION_NEED_PULL in order: isTracked = 1, then
          * syncStatus = synchronized. The query then keeps rows never synced, or whose
          * lastTimeSyncd in epoch milliseconds is more than MIN_PULL_INTERVAL behind SQLite's
          * current seconds times 1000; a row synced 300000 ms ago fails 300000 > 600000 and is
          * skipped.
          */
         static final String[] SELECTION_ARGS_NEED_PULL = new String[]{
            Integer.toString(1),
            PhContract.SyncStatus.SYNCHRONIZED
         };

         // values for NEED_PUSH_PATH
         static final String SELECTION_NEED_PUSH = Columns.LAST_KNOWN_LAT + " IS NOT NULL AND " + Columns.LAST_KNOWN_LON +
            " IS NOT NULL  AND " + Columns.SYNC_STATUS + "=? AND " + "(" + Columns.LAST_TIME_SYNCD + " IS NULL OR (" +
            "(strftime('%s','now') * 1000) - " + Columns.LAST_TIME_SYNCD + ") > " + MIN_UPDATE_INTERVAL +
            " OR " + Columns.LAST_SYNCD_LAT + " IS NULL" +
            " OR " + Columns.LAST_SYNCD_LON + " IS NULL" +
            ")";

         /**
          * Sole argument for SELECTION_NEED_PUSH's one placeholder, syncStatus = unsynchronized. A
          * row must also have both last-known coordinates, and then qualifies if it was never
          * synced, was synced more than MIN_UPDATE_INTERVAL ago, or lacks either synced
          * coordinate; one synced 30000 ms ago with both synced coordinates set is held back until
          * 60000 ms have passed.
          */
         static final String[] SELECTION_ARGS_NEED_PUSH = new String[]{
            PhContract.SyncStatus.UNSYNCHRONIZED
         };

         // values for NEED_ITEM_PATH
         static final String SELECTION_NEED_ITEM = Columns.IS_TRACKED + "=? AND " + Columns.ITEM_ID + " IS NULL";

         /**
          * Matches SELECTION_NEED_ITEM's single placeholder, so the query returns tracked rows
          * whose itemId is still NULL.
          */
         static final String[] SELECTION_ARGS_NEED_ITEM = new String[]{Integer.toString(1)};

      }

   }

   public static final class Item
   {

      static final String ITEM_TABLE_NAME = "item";

      static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.tallelor" + "" + "" +
         ".itemtracker.provider.phprovider.item";

      static final String STRING_VALUE_NONE = "NONE";

      static final String BASE_PATH = "item";

      public static final Uri CONTENT_URI = PhContract.CONTENT_URI.buildUpon().appendPath(BASE_PATH).build();

      static final String NEED_SYNC_PATH = "need_sync";

      static final Uri CONTENT_URI_NEED_SYNC = CONTENT_URI.buildUpon().appendPath(NEED_SYNC_PATH).build();

      public static class Columns
      {
         public static final String PERIPHERAL_ADDRESS = "address";

         public static final String PERIPHERAL_TYPE = "peripheral_type";

         public static final String PERIPHERAL_NAME = "peripheral_name";

         public static final String PERIPHERAL_IMAGE_URI = "peripheral_image_uri";

         public static final String PERIPHERAL_ALERT_DURATION = "peripheral_alert_duration";

         public static final String PHONE_AUDIBLE_ALERT_ON = "phone_audible_alert";

         public static final String PHONE_ALERT_DISABLED = "phone_alert_disabled";

         public static final String PHONE_ALERT_VOLUME = "phone_alert_volume";

         public static final String PHONE_ALERT_URI = "phone_alert_media";

         public static final String PHONE_VIBRATE_ALERT_ON = "phone_vibrate_alert";

         public static final String PHONE_ALERT_DURATION = "phone_alert_duration";

         /**
          * Spelled tracker_id here, while the tracker table's column is trackerId.
          */
         public static final String TRACKER_ID = "tracker_id";

         public static final String PERIPHERAL_PHOTO_URI = "peripheral_photo_uri";

         public static final String PERIPHERAL_ICON = "peripheral_icon";

         public static final String OWNERS_EMAIL = "ownersEmail";

         public static final String LAST_UPDATED = "lastUpdated";

         public static final String DEVICE_CONNECTION_STATE = "device_connection_status";

         public static final String LOST = "lost";

         public static final String CAN_RING_PHONE = "canRingPhone";

         public static final String ITEM_HISTORY_SETTING = "itemHistoryEnabledState";

         static final String SYNC_STATUS = "syncStatus";

         public static final String SHOULD_DELETE = "shouldDelete";


      }

      /**
       * Lists all 22 names declared in Item.Columns, in its own order and without _id; a column
       * added to Columns appears in projections built from this array only if it is added here as
       * well.
       */
      public static final String[] ALL_COLUMN_KEYS_PERIPHERAL_PREFS = {
         Columns.PERIPHERAL_ADDRESS,
         Columns.PERIPHERAL_TYPE,
         Columns.PERIPHERAL_NAME,
         Columns.PERIPHERAL_IMAGE_URI,
         Columns.PERIPHERAL_ALERT_DURATION,
         Columns.PHONE_AUDIBLE_ALERT_ON,
         Columns.PHONE_ALERT_DISABLED,
         Columns.PHONE_ALERT_VOLUME,
         Columns.PHONE_ALERT_URI,
         Columns.PHONE_VIBRATE_ALERT_ON,
         Columns.PHONE_ALERT_DURATION,
         Columns.DEVICE_CONNECTION_STATE,
         Columns.TRACKER_ID,
         Columns.PERIPHERAL_PHOTO_URI,
         Columns.PERIPHERAL_ICON,
         Columns.SHOULD_DELETE,
         Columns.SYNC_STATUS,
         Columns.LAST_UPDATED,
         Columns.OWNERS_EMAIL,
         Columns.LOST,
         Columns.CAN_RING_PHONE,
         Columns.ITEM_HISTORY_SETTING
      };

      /**
       * Single-column projection for fetching just peripheral addresses.
       */
      public static final String[] ALL_COLUMN_PERIPHERAL_ADDRESS_PREFS = {Columns.PERIPHERAL_ADDRESS};

      static class Sql
      {
         /**
          * Selects item rows whose syncStatus equals the one argument below, unsynchronized.
          */
         static final String SELECTION_SYNC_ITEM = Columns.SYNC_STATUS + "=?";

         static final String[] SELECTION_ARGS_SYNC_ITEM = new String[]{
            PhContract.SyncStatus.UNSYNCHRONIZED
         };


      }


   }

   /**
    * Status strings stored in the syncStatus columns of both tables. The selections above match
    * synchronized (tracker pull) and unsynchronized (tracker push, item sync); a row marked new
    * matches none of them.
    */
   public static final class SyncStatus
   {
      static final String NEW = "new";

      public static final String SYNCHRONIZED = "synchronized";

      public static final String UNSYNCHRONIZED = "unsynchronized";
   }

}

/*
 * Serves two SQLite tables, "tracker" and "item", as an Android content provider, and offers
 * static helpers that read and write those tables through a ContentResolver. URIs are mapped by a
 * static UriMatcher to plain table access, to a single tracker row by _id, or to filtered "need
 * push/pull/item/sync" queries that AND extra conditions onto any caller selection. Inserts on
 * either table URI act as upserts, keyed by trackerId or by address, and the static savers follow
 * an update-then-insert pattern of their own. Every write sends a change notification unless the
 * calling thread is inside applyBatch, which runs all operations in one transaction and notifies
 * the collected URIs once at the end. onCreate must succeed before any CRUD call, since those
 * calls reach the database only through dbHelper.
 */
package com.tallelor.itemtracker.provider;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrLocation;
import com.tallelor.utility.LocationUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class PhProvider extends ContentProvider {
	/**
	 * Set only in onCreate when a Context is available; every CRUD method opens its database
	 * through this helper on each call.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * Maps this provider's authority and paths to UriCode values; a URI that matches nothing
	 * yields NO_MATCH, which falls to each switch's default case.
	 */
	private static final UriMatcher uriMatcher;
	private static final String LOG_TAG = "ItmTrkrSvcPersistHlpr";

	/**
	 * Codes produced by uriMatcher. query handles all seven, delete and update handle only
	 * TRACKER, TRACKER_ITEM and ITEM, and insert handles only TRACKER and ITEM.
	 */
	private interface UriCode {
		int TRACKER = 1000;
		int TRACKER_ITEM = 1001;
		int TRACKER_NEED_PUSH = 1002;
		int TRACKER_NEED_PULL = 1003;
		int TRACKER_NEED_ITEM = 1004;
		int ITEM = 1005;
		int ITEM_NEED_SYNC = 1006;
	}

	static
	{
		// The filtered paths are taken from PhContract URIs, so they keep matching the contract's
		// constants; "tracker/#" matches only a numeric last segment, which the TRACKER_ITEM cases
		// use as the _id.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.tallelor.itemtracker.provider.phprovider", "tracker", UriCode.TRACKER);
		uriMatcher.addURI("com.tallelor.itemtracker.provider.phprovider", "tracker/#", UriCode.TRACKER_ITEM);
		uriMatcher.addURI("com.tallelor.itemtracker.provider.phprovider", PhContract.Tracker.CONTENT_URI_NEED_PUSH.getPath(), UriCode.TRACKER_NEED_PUSH);
		uriMatcher.addURI("com.tallelor.itemtracker.provider.phprovider", PhContract.Tracker.CONTENT_URI_NEED_PULL.getPath(), UriCode.TRACKER_NEED_PULL);
		uriMatcher.addURI("com.tallelor.itemtracker.provider.phprovider", PhContract.Tracker.CONTENT_URI_NEED_ITEM.getPath(), UriCode.TRACKER_NEED_ITEM);
		uriMatcher.addURI("com.tallelor.itemtracker.provider.phprovider", PhContract.Item.CONTENT_URI.getPath(), UriCode.ITEM);
		uriMatcher.addURI("com.tallelor.itemtracker.provider.phprovider", PhContract.Item.CONTENT_URI_NEED_SYNC.getPath(), UriCode.ITEM_NEED_SYNC);
	}

	/**
	 * Per-thread flag, so a batch running on one thread suppresses notifications only for
	 * operations on that same thread; applyBatch sets it and removes it.
	 */
	private final ThreadLocal<Boolean> mIsInBatchMode = new ThreadLocal<>();

	@Override
	public boolean onCreate() {
		// Returning false reports a failed start to the framework and leaves dbHelper null;
		// TrackrApp.setAppContext is handed the provider itself, not the Context.
		Context context = getContext();
		if (context != null) {
			dbHelper = new DatabaseHelper(context);
			TrackrApp.setAppContext(this);
			return true;
		}
		return false;

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Dispatches on the matched code; an unmatched URI or a null database returns null instead
		// of a cursor, so callers must check for null.
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		if (database != null) {
			switch (uriMatcher.match(uri)) {
				case UriCode.TRACKER:
					return database.query("tracker", projection, selection, selectionArgs, null,
							null, sortOrder);
				case UriCode.TRACKER_ITEM:
					// The id from the path is put in front: selection "name=?" with args {"x"} on
					// tracker/7 becomes "_id=? AND (name=?)" with args {"7","x"}.
					return database.query("tracker", projection, augmentSelectionForId(selection,
							"_id"),
							augmentSelectionForIdArgs(selectionArgs, uri.getLastPathSegment()), null, null, sortOrder);
				case UriCode.TRACKER_NEED_PUSH:
					return queryTrackersNeedingPush(database, projection, selection, selectionArgs, sortOrder);
				case UriCode.TRACKER_NEED_PULL:
					return queryTrackersNeedingPull(database, projection, selection, selectionArgs, sortOrder);
				case UriCode.TRACKER_NEED_ITEM:
					return queryTrackersNeedingItem(database, projection, selection, selectionArgs, sortOrder);
				case UriCode.ITEM:
					return database.query("item", projection, selection, selectionArgs, null,
							null, sortOrder);
				case UriCode.ITEM_NEED_SYNC:
					return queryItemsNeedingSync(database, projection, selection, selectionArgs, sortOrder);
				default:
					break;
			}
		}
		return null;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch (uriMatcher.match(uri)) {
			case UriCode.TRACKER:
				type = "vnd.android.cursor.dir/vnd.com.tallelor.itemtracker.provider.phprovider.tracker";
				break;
			case UriCode.TRACKER_ITEM:
				type = "vnd.android.cursor.item/vnd.com.tallelor.itemtracker.provider.phprovider.tracker";
				break;
			case UriCode.ITEM:
				type = "vnd.android.cursor.dir/vnd.com.tallelor.itemtracker.provider.phprovider.item";
				break;
			default:
				type = "";
				break;
		}

		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the two table URIs accept inserts, and both upsert; a row URI or filtered URI
		// returns null without writing. Notification for inserts happens inside the helpers.
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		if (database != null) {
			switch (uriMatcher.match(uri)) {
				case UriCode.TRACKER:
					return insertOrUpdateTracker(database, values);
				case UriCode.ITEM:
					return insertOrUpdateItem(database, values);
				default:
					break;
			}
		}

		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Starts at 0, so an unmatched URI reports no rows and sends no notification.
		int rowsAffected = 0;
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		if (database != null) {
			switch (uriMatcher.match(uri)) {
				case UriCode.TRACKER:
					rowsAffected = database.delete("tracker", selection, selectionArgs);
					break;
				case UriCode.TRACKER_ITEM:
					// The caller's selection is not used here; only the id from the path picks the
					// row.
					rowsAffected = database.delete("tracker", "_id=?", new String[]{uri.getLastPathSegment()});
					break;
				case UriCode.ITEM:
					rowsAffected = database.delete("item", selection, selectionArgs);
					break;
				default:
					break;
			}
		}

		// Notifies only when rows changed, and not while this thread is inside applyBatch, which
		// notifies once at the end; the false argument asks for no network sync.
		if (rowsAffected > 0 && !isInBatchMode()) {
			getContext().getContentResolver().notifyChange(uri, null, false);
		}

		return rowsAffected;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rowsAffected = 0;
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		if (database != null) {
			switch (uriMatcher.match(uri)) {
				case UriCode.TRACKER:
					rowsAffected = database.update("tracker", values, selection, selectionArgs);
					break;
				case UriCode.TRACKER_ITEM:
					// Same id prepending as query, so the caller's selection can only narrow the
					// one row named in the path.
					rowsAffected = database.update("tracker", values,
							augmentSelectionForId(selection, "_id"),
							augmentSelectionForIdArgs(selectionArgs, uri.getLastPathSegment()));
					break;
				case UriCode.ITEM:
					rowsAffected = database.update("item", values, selection, selectionArgs);
					break;
				default:
					break;
			}
		}


		if (rowsAffected > 0 && !isInBatchMode()) {
			getContext().getContentResolver().notifyChange(uri, null, false);
		}
		return rowsAffected;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// Overrides batching so that all operations share one transaction and one round of
		// notifications.
		Log.d(LOG_TAG, "applyBatch() for " + operations.size() + " operations");
		ContentProviderResult[] results;
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// The flag is set before the transaction opens, so every nested insert, update or delete
		// that super.applyBatch makes on this thread skips its own notification.
		mIsInBatchMode.set(true);
		// insertOrUpdateTracker and insertOrUpdateItem open their own transactions, which nest
		// inside this one; the batch commits or rolls back as a whole at endTransaction.
		database.beginTransaction();
		try {
			// super.applyBatch runs each operation through this provider's insert, update and
			// delete. An exception skips setTransactionSuccessful, so the finally block rolls
			// everything back and no notifications are sent.
			results = super.applyBatch(operations);
			database.setTransactionSuccessful();

			//Send notifications
			Set<Uri> uris = new HashSet<>();
			// Operation URIs that are not the same objects as the two table URI constants are
			// collected, then each result URI, such as the row URI an insert returns, is added;
			// the set removes duplicates so each URI is notified once.
			for (ContentProviderOperation op : operations) {
				if (op.getUri() != PhContract.Tracker.CONTENT_URI && op.getUri() != PhContract.Item.CONTENT_URI) {
					uris.add(op.getUri());
				}
			}
			for (ContentProviderResult result : results) {
				if (result.uri != null) {
					uris.add(result.uri);
				}
			}
			Log.d(LOG_TAG, "applyBatch() complete. Notifying " + uris.size() + " uri's");
			for (Uri uri : uris) {
				Log.v(LOG_TAG, "notifyChange(" + uri + ")");
				getContext().getContentResolver().notifyChange(uri, null, false);
			}
		} finally {
			// Removed before endTransaction in the finally, so a failed batch does not leave this
			// thread in batch mode for later single calls.
			mIsInBatchMode.remove();
			database.endTransaction();
		}
		return results;
	}

	/**
	 * While in batch mode, single operations send no change notifications; the batch notifies
	 * once it completes.
	 *
	 * @return If the calling thread is in the middle of a batch mode transaction.
	 */
	private boolean isInBatchMode() {
		// An unset ThreadLocal returns null, so the null check keeps unboxing from failing on
		// threads outside a batch.
		return mIsInBatchMode.get() != null && mIsInBatchMode.get();
	}

	/**
	 * Selects trackers with a known position whose syncStatus matches the contract's need-push
	 * argument and that were never synced, were last synced more than 60000 ms ago, or lack a
	 * synced coordinate. The caller's selection goes in front and its args come first so the ?
	 * positions still line up: selection "name=?" with args {"a"} gives args {"a", then the
	 * need-push args}.
	 */
	private Cursor queryTrackersNeedingPush(SQLiteDatabase database, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// strftime('%s','now') gives whole seconds, so times 1000 it is compared with
		// lastTimeSyncd as milliseconds at one-second resolution.
		String needPushSql = "lastKnownLat IS NOT NULL AND lastKnownLon IS NOT NULL  AND syncStatus=? AND (lastTimeSyncd IS NULL OR ((strftime('%s','now') * 1000) - lastTimeSyncd) > 60000 OR lastLatSyncd IS NULL OR lastLonSyncd IS NULL)";
		String sql;
		// With no caller selection, any caller args are dropped and only the contract args are
		// bound, since the built SQL has no place for them.
		if (TextUtils.isEmpty(selection)) {
			sql = needPushSql;
			selectionArgs = PhContract.Tracker.Sql.SELECTION_ARGS_NEED_PUSH;
		} else {
			sql = selection + " AND (" + needPushSql + ")";
			// A selection given without args still gets the contract args, which then bind to the
			// first ? markers in the combined SQL.
			if (selectionArgs != null) {
				String[] newSelectionArgs = new String[selectionArgs.length + PhContract.Tracker.Sql.SELECTION_ARGS_NEED_PUSH.length];
				System.arraycopy(selectionArgs, 0, newSelectionArgs, 0, selectionArgs.length);
				System.arraycopy(PhContract.Tracker.Sql.SELECTION_ARGS_NEED_PUSH, 0, newSelectionArgs, selectionArgs.length, PhContract.Tracker.Sql.SELECTION_ARGS_NEED_PUSH.length);
				selectionArgs = newSelectionArgs;
			} else {
				selectionArgs = PhContract.Tracker.Sql.SELECTION_ARGS_NEED_PUSH;
			}
		}
		return database.query("tracker", projection, sql, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Tracked trackers whose syncStatus matches the contract's need-pull argument and that were
	 * never synced or last synced more than 600000 ms ago, ten times the push window. isTracked
	 * and syncStatus are bound from the contract args in that order.
	 */
	private Cursor queryTrackersNeedingPull(SQLiteDatabase database, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String needPullSql = "isTracked=? AND syncStatus=? AND (lastTimeSyncd IS NULL OR ((strftime('%s','now') * 1000) - lastTimeSyncd) > 600000)";
		String sql;
		if (TextUtils.isEmpty(selection)) {
			sql = needPullSql;
			selectionArgs = PhContract.Tracker.Sql.SELECTION_ARGS_NEED_PULL;
		} else {
			sql = selection + " AND (" + needPullSql + ")";
			if (selectionArgs != null) {
				String[] newSelectionArgs = new String[selectionArgs.length + PhContract.Tracker.Sql.SELECTION_ARGS_NEED_PULL.length];
				System.arraycopy(selectionArgs, 0, newSelectionArgs, 0, selectionArgs.length);
				System.arraycopy(PhContract.Tracker.Sql.SELECTION_ARGS_NEED_PULL, 0, newSelectionArgs, selectionArgs.length, PhContract.Tracker.Sql.SELECTION_ARGS_NEED_PULL.length);
				selectionArgs = newSelectionArgs;
			} else {
				selectionArgs = PhContract.Tracker.Sql.SELECTION_ARGS_NEED_PULL;
			}
		}
		return database.query("tracker", projection, sql, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Tracked trackers with no itemId linked yet; same selection and argument merging as the push
	 * query.
	 */
	private Cursor queryTrackersNeedingItem(SQLiteDatabase database, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String needItem = "isTracked=? AND itemId IS NULL";
		String sql;
		if (TextUtils.isEmpty(selection)) {
			sql = needItem;
			selectionArgs = PhContract.Tracker.Sql.SELECTION_ARGS_NEED_ITEM;
		} else {
			sql = selection + " AND (" + needItem + ")";
			if (selectionArgs != null) {
				String[] newSelectionArgs = new String[selectionArgs.length + PhContract.Tracker.Sql.SELECTION_ARGS_NEED_ITEM.length];
				System.arraycopy(selectionArgs, 0, newSelectionArgs, 0, selectionArgs.length);
				System.arraycopy(PhContract.Tracker.Sql.SELECTION_ARGS_NEED_ITEM, 0, newSelectionArgs, selectionArgs.length, PhContract.Tracker.Sql.SELECTION_ARGS_NEED_ITEM.length);
				selectionArgs = newSelectionArgs;
			} else {
				selectionArgs = PhContract.Tracker.Sql.SELECTION_ARGS_NEED_ITEM;
			}
		}
		return database.query("tracker", projection, sql, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Same merging against the item table, filtering only on syncStatus with the contract's sync
	 * argument.
	 */
	private Cursor queryItemsNeedingSync(SQLiteDatabase database, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String syncItemSql = "syncStatus=?";
		String sql;
		if (TextUtils.isEmpty(selection)) {
			sql = syncItemSql;
			selectionArgs = PhContract.Item.Sql.SELECTION_ARGS_SYNC_ITEM;
		} else {
			sql = selection + " AND (" + syncItemSql + ")";
			if (selectionArgs != null) {
				String[] newSelectionArgs = new String[selectionArgs.length + PhContract.Item.Sql.SELECTION_ARGS_SYNC_ITEM.length];
				System.arraycopy(selectionArgs, 0, newSelectionArgs, 0, selectionArgs.length);
				System.arraycopy(PhContract.Item.Sql.SELECTION_ARGS_SYNC_ITEM, 0, newSelectionArgs, selectionArgs.length, PhContract.Item.Sql.SELECTION_ARGS_SYNC_ITEM.length);
				selectionArgs = newSelectionArgs;
			} else {
				selectionArgs = PhContract.Item.Sql.SELECTION_ARGS_SYNC_ITEM;
			}
		}
		return database.query("item", projection, sql, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Inserts or updates a tracker location. If the {@link PhContract.Tracker} contains a tracker
	 * location with the same Trackr id as the given {@link ContentValues}, it is updated instead.
	 *
	 * @param database Writable database.
	 * @param values   New Trackr location details.
	 * @return URI to the row that was either inserted or updated.
	 */
	private Uri insertOrUpdateTracker(SQLiteDatabase database, ContentValues values) {
		// Values without trackerId are neither inserted nor updated; the empty transaction still
		// commits and null is returned.
		database.beginTransaction();
		Uri newRowUri = null;
		try {
			if (values.containsKey("trackerId")) {
				// The existing-row lookup goes through this provider's own query on the tracker
				// table URI.
				Cursor cursor = query(PhContract.Tracker.CONTENT_URI, new String[]{"_id"},
						"trackerId=?", new String[]{values.getAsString("trackerId")}, null);
				try {
					//If the same tracker already exists, update it instead.
					long rowId;
					if (cursor != null && cursor.moveToFirst()) {
						rowId = cursor.getLong(cursor.getColumnIndex("_id"));
						// Calling update() instead of database.update also sends a notification
						// for the table URI when not in batch mode, besides the row URI notified
						// below.
						update(PhContract.Tracker.CONTENT_URI, values, "_id=?",
								new String[]{Long.toString(rowId)});
					} else {
						// insert returns -1 on failure, which the rowId >= 0 check below turns
						// into a null result.
						rowId = database.insert("tracker", null, values);
					}

					if (rowId >= 0) {
						newRowUri = ContentUris.withAppendedId(PhContract.Tracker.CONTENT_URI, rowId);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		// Sent after endTransaction, so outside a batch observers are told only once the write has
		// committed.
		if (newRowUri != null && !isInBatchMode()) {
			getContext().getContentResolver().notifyChange(newRowUri, null, false);
		}

		return newRowUri;
	}

	/**
	 * Inserts or updates an Item. If the {@link PhContract.Item} already contains an Item with
	 * the same address as the given {@link ContentValues}, it is updated instead.
	 *
	 * @param database Writable database.
	 * @param values   New Item details.
	 * @return URI to the row that was either inserted or updated.
	 */
	private Uri insertOrUpdateItem(SQLiteDatabase database, ContentValues values) {
		// Values without an address are neither inserted nor updated; the transaction still
		// commits and null is returned.
		database.beginTransaction();
		Uri newRowUri = null;
		try {
			if (values.containsKey("address")) {
				// rowid is SQLite's implicit row key, read back as column 0 to build the returned
				// URI.
				Cursor cursor = query(PhContract.Item.CONTENT_URI, new String[]{"rowid"},
						"address=?", new String[]{values.getAsString("address")},
						null);
				try {
					//If the same Item already exists by address, update it instead.
					long rowId;
					if (cursor != null && cursor.moveToFirst()) {
						rowId = cursor.getLong(0);
						// The update matches by address, so every row with that address gets the
						// values, while the URI names the first one found.
						update(PhContract.Item.CONTENT_URI, values, "address=?",
								new String[]{values.getAsString("address")});
					} else {
						rowId = database.insert("item", null, values);
					}

					if (rowId >= 0) {
						newRowUri = ContentUris.withAppendedId(PhContract.Item.CONTENT_URI, rowId);
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}

			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		if (newRowUri != null && !isInBatchMode()) {
			getContext().getContentResolver().notifyChange(newRowUri, null, false);
		}

		return newRowUri;
	}

	/**
	 * Builds an insert or update operation for {@link PhContract.Tracker}, depending on the given
	 * values. If the {@link PhContract.Tracker} contains a tracker location with the same Trackr
	 * id as the given {@link ContentValues}, an update is built instead.
	 *
	 * @return The new {@link ContentProviderOperation}.
	 */
	public static ContentProviderOperation getInsertOrUpdateTrackrOperation(final ContentResolver resolver, final ContentValues values) {
		// The existence lookup runs now, while the operation is built, so the insert-or-update
		// choice reflects the table at build time, not when the batch runs. Values without
		// trackerId give null, which the caller must not add to a batch.
		if (values.containsKey("trackerId")) {
			try (Cursor cursor = resolver.query(PhContract.Tracker.CONTENT_URI, new String[]{"_id"},
					"trackerId=?", new String[]{values.getAsString("trackerId")}, null)) {
				//If the same tracker already exists, update it instead.
				if (cursor != null && cursor.moveToFirst()) {
					long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
					// The row URI and the _id selection both point at the row found; since
					// update() puts the path id in front, the final SQL is "_id=? AND (_id=?)"
					// with args {id, id}.
					ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(PhContract.Tracker.CONTENT_URI, rowId));
					builder.withYieldAllowed(true);
					builder.withValues(values);
					builder.withSelection("_id=?", new String[]{Long.toString(rowId)});
					return builder.build();
				} else {
					// The insert still goes through insertOrUpdateTracker, so a row added between
					// build and apply is updated instead of duplicated.
					ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(PhContract.Tracker.CONTENT_URI);
					builder.withYieldAllowed(true);
					builder.withValues(values);
					return builder.build();
				}
			}
		} else {
			Log.w(LOG_TAG, "Given values do not contain a valid TRACKR_ID key.");
		}

		return null;
	}

	/**
	 * Builds an insert or update operation for an Item. If the {@link PhContract.Item} already
	 * contains an Item with the same address as the given {@link ContentValues}, an update is
	 * built instead.
	 *
	 * @return The new {@link ContentProviderOperation}.
	 */
	public static ContentProviderOperation getInsertOrUpdateItemOperation(final ContentResolver resolver, final ContentValues values) {
		// Values without an address give null and a warning instead of an operation.
		if (values.containsKey("address")) {
			try (Cursor cursor = resolver.query(PhContract.Item.CONTENT_URI, new String[]{"address"},
					"address=?", new String[]{values.getAsString("address")},
					null)) {
				//If the same Item already exists by address, update it instead.
				if (cursor != null && cursor.moveToFirst()) {
					long rowId = cursor.getLong(0);
					// The update uses the table URI with an address selection, so it applies to
					// every row with that address.
					ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(PhContract.Item.CONTENT_URI);
					builder.withYieldAllowed(true);
					builder.withValues(values);
					builder.withSelection("address=?", new String[]{values.getAsString("address")});
					return builder.build();
				} else {
					// The insert goes through insertOrUpdateItem, which upserts by address when
					// the batch runs.
					ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(PhContract.Item.CONTENT_URI);
					builder.withYieldAllowed(true);
					builder.withValues(values);
					return builder.build();
				}
			}
		} else {
			Log.w(LOG_TAG, "Given values do not contain a valid PERIPHERAL_ADDRESS key.");
		}
		return null;
	}

	/**
	 * synchronized on the class, so location saves from this process run one at a time. Invalid
	 * locations and empty ids are only logged. Each save stores position, accuracy, timestamp,
	 * connection state and seenByType, clears seenByName and sets syncStatus to "unsynchronized".
	 */
	public static synchronized void persistLocation(Context context, String trackrId, Location location, long timestamp, boolean connected, String seenByType) {
		if (LocationUtils.isProvidedLocationObjectValid(location)) {
			ContentResolver resolver = context.getContentResolver();
			if (!TextUtils.isEmpty(trackrId)) {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "trackrId " + trackrId + " last location will also be updated.");
				}
				double lastKnownLatitude = location.getLatitude();
				double lastKnownLongitude = location.getLongitude();
				float lastKnownAccuracy = location.getAccuracy();

				ContentValues values = new ContentValues();
				values.put("trackerId", trackrId);
				values.put("lastKnownLat", lastKnownLatitude);
				values.put("lastKnownLon", lastKnownLongitude);
				values.put("lastTimeUpdated", timestamp);
				values.put("connected", connected);
				values.put("syncStatus", "unsynchronized");
				values.put("accuracy", lastKnownAccuracy);
				// The isTracked value from TrackrItem.getTrackedPeripherals is replaced below
				// before anything is written.
				values.put("isTracked", TrackrItem.getTrackedPeripherals().contains(trackrId));
				values.put("seenByType", seenByType);
				values.put("seenByName", "");

				// This put replaces the isTracked value set above. The stored flag is whether the
				// Item table lists trackrId's address among addresses not marked for deletion.
				if (getTrackedPeripherals(context).contains(TrackrItem.convertTrackrIdToAddress(trackrId))) {
					values.put("isTracked", true);
				} else {
					values.put("isTracked", false);
				}
				// Returns 0 when no row has this trackerId, and only then is a row inserted;
				// insert on the table URI would itself upsert by trackerId.
				int updatedRows = resolver.update(PhContract.Tracker.CONTENT_URI, values, "trackerId=?", new String[]{trackrId});

				if (updatedRows == 0) {
					resolver.insert(PhContract.Tracker.CONTENT_URI, values);
				}
			} else {
				if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
					Log.d(LOG_TAG, "No trackrId");
				}
			}
		} else {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "Location is invalid");
			}
		}
	}

	/**
	 * Returns null for a null id, a null cursor or no matching row; otherwise the first matching
	 * row is copied into a new TrackrLocation.
	 */
	public static TrackrLocation getMostRecentLocation(Context context, String trackrId) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "getMostRecentLocation(" + trackrId + ")");
		}

		ContentResolver resolver = context.getContentResolver();
		// The resolver is fetched before this check, but nothing is queried for a null id.
		if (trackrId == null) {
			return null;
		}
		Cursor locationCursor = resolver.query(PhContract.Tracker.CONTENT_URI, new String[]{
						"lastKnownLat",
						"lastKnownLon",
						"lastTimeUpdated",
						"accuracy",
						"seenByType",
						"seenByName"},
				"trackerId=?",
				new String[]{trackrId}, null
		);
		TrackrLocation trackrLocation = null;
		if (locationCursor != null) {
			try {
				if (locationCursor.moveToNext()) {
					int latitudeIndex = locationCursor.getColumnIndex("lastKnownLat");
					int longitudeIndex = locationCursor.getColumnIndex("lastKnownLon");

					int timestampIndex = locationCursor.getColumnIndex("lastTimeUpdated");
					int accuracyIndex = locationCursor.getColumnIndex("accuracy");
					int seenByTypeIndex = locationCursor.getColumnIndex("seenByType");
					int seenByNameIndex = locationCursor.getColumnIndex("seenByName");
					double latitude = locationCursor.getDouble(latitudeIndex);
					double longitude = locationCursor.getDouble(longitudeIndex);
					long time = locationCursor.getLong(timestampIndex);
					float accuracy = locationCursor.getFloat(accuracyIndex);
					String seenByType = locationCursor.getString(seenByTypeIndex);
					String seenByName = locationCursor.getString(seenByNameIndex);
					trackrLocation = new TrackrLocation("mostRecentTrackerLocation");
					trackrLocation.setLatitude(latitude);
					trackrLocation.setLongitude(longitude);
					trackrLocation.setTime(time);
					trackrLocation.setAccuracy(accuracy);
					trackrLocation.setSeenByType(seenByType);
					trackrLocation.setSeenByName(seenByName);
				}
			} finally {
				locationCursor.close();
			}
		}
		// Dumps the whole tracker table, but only when verbose logging is on for this tag.
		logTableContents(context, LOG_TAG, PhContract.Tracker.CONTENT_URI);

		return trackrLocation;
	}


	public static float getTrackerBattery(Context context, String trackrId) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "getTrackerBattery(" + trackrId + ")");
		}

		ContentResolver resolver = context.getContentResolver();
		// 100 is returned for a null id and when no row matches.
		float batteryLevel = 100;
		if (trackrId == null) {
			return batteryLevel;
		}

		String selection = "trackerId=?";
		String[] selectionArgs = new String[]{trackrId};
		String[] projection = new String[]{"battery"};
		Cursor batteryCursor = resolver.query(PhContract.Tracker.CONTENT_URI, projection, selection,
				selectionArgs, null);

		if (batteryCursor.moveToFirst()) {
			int batteryLevelIndex = batteryCursor.getColumnIndex("battery");
			batteryLevel = batteryCursor.getFloat(batteryLevelIndex);
		}
		batteryCursor.close();

		return batteryLevel;
	}

	/**
	 * Returns the stored level from before this save, or NaN when there is no row or the stored
	 * level is not above zero, letting callers tell a missing or zero reading from a real one.
	 * Example: stored 0 gives NaN; stored 42.5 gives 42.5.
	 */
	public static float saveTrackerBattery(Context context, String trackrId, float batteryLevel) {
		ContentResolver resolver = context.getContentResolver();
		String selection = "trackerId=?";
		String[] selectionArgs = new String[]{trackrId};

		//query DB for the previous battery level
		Cursor cursor = null;
		float prevBatteryLevel = Float.NaN;
		try {
			cursor = resolver.query(PhContract.Tracker.CONTENT_URI,
					new String[]{"battery"}, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				float prevBatteryLevelDB = cursor.getFloat(0);
				if (prevBatteryLevelDB > 0) {
					prevBatteryLevel = prevBatteryLevelDB;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// The new level is saved with lastTimeUpdated set to now and syncStatus "unsynchronized".
		ContentValues values = new ContentValues();
		values.put("trackerId", trackrId);
		values.put("lastTimeUpdated", System.currentTimeMillis());
		values.put("syncStatus", "unsynchronized");
		values.put("battery", batteryLevel);


		long updatedRows = 0;
		try {
			updatedRows = resolver.update(PhContract.Tracker.CONTENT_URI, values,
					selection,
					selectionArgs);
		} catch (SQLiteException e) {
			updatedRows = 0;
			//on failure, clear the tracker table; the row is inserted again below
			resolver.delete(PhContract.Tracker.CONTENT_URI, null, null);
		}

		// Reached with 0 when no row matched or after the table was cleared, so the row is written
		// back by insert.
		if (updatedRows == 0) {
			resolver.insert(PhContract.Tracker.CONTENT_URI, values);
		}

		return prevBatteryLevel;
	}

	/**
	 * Update only: unlike the other savers, nothing is inserted when no row has this trackerId, so
	 * the timestamp is dropped for unknown trackers.
	 */
	public static void saveTrackerBatteryTimestamp(Context context, String trackrId, long connectionTime) {
		ContentResolver resolver = context.getContentResolver();
		String selection = "trackerId=?";  //find the entry where the Tracker ID matches
		String[] selectionArgs = new String[]{trackrId};

		ContentValues batteryInfoValues = new ContentValues();
		batteryInfoValues.put("trackerId", trackrId);
		batteryInfoValues.put("batteryTimestamp", connectionTime);
		try {
			resolver.update(PhContract.Tracker.CONTENT_URI, batteryInfoValues,
					selection,
					selectionArgs);
		} catch (SQLiteException e) {
			//on failure, clear the tracker table
			resolver.delete(PhContract.Tracker.CONTENT_URI, null, null);
		}
	}

	/**
	 * Returns null for a null id and when no row matches.
	 */
	public static String getFirmwareVersion(Context context, String trackrId) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "getFirmwareVersion(" + trackrId + ")");
		}

		ContentResolver resolver = context.getContentResolver();
		String firmwareVersion = null;
		if (trackrId == null) {
			return null;
		}

		String selection = "trackerId=?";
		String[] selectionArgs = new String[]{trackrId};
		String[] projection = new String[]{"firmwareVersion"};
		Cursor firmwareVersionCursor = resolver.query(PhContract.Tracker.CONTENT_URI, projection, selection,
				selectionArgs, null);

		if (firmwareVersionCursor.moveToFirst()) {
			int firmwareVersionIndex = firmwareVersionCursor.getColumnIndex("firmwareVersion");
			firmwareVersion = firmwareVersionCursor.getString(firmwareVersionIndex);
		}

		firmwareVersionCursor.close();
		return firmwareVersion;
	}

	/**
	 * Same update-then-insert pattern as saveTrackerBattery, stamping lastTimeUpdated and marking
	 * the row "unsynchronized".
	 */
	public static void persistFirmwareVersion(Context context, String trackrId, String firmwareVersion) {
		ContentResolver resolver = context.getContentResolver();
		String selection = "trackerId=?";
		String[] selectionArgs = new String[]{trackrId};

		ContentValues values = new ContentValues();
		values.put("trackerId", trackrId);
		values.put("lastTimeUpdated", System.currentTimeMillis());
		values.put("syncStatus", "unsynchronized");
		values.put("firmwareVersion", firmwareVersion);

		long updatedRows = 0;
		try {
			updatedRows = resolver.update(PhContract.Tracker.CONTENT_URI, values,
					selection, selectionArgs);
		} catch (SQLiteException e) {
			updatedRows = 0;
			//on failure, clear the tracker table; the row is inserted again below
			resolver.delete(PhContract.Tracker.CONTENT_URI, null, null);
		}

		if (updatedRows == 0) {
			resolver.insert(PhContract.Tracker.CONTENT_URI, values);
		}
	}

	/**
	 * Builds a full item row from the TrackrItem, chooses its syncStatus, then writes it keyed by
	 * address. Items with no Bluetooth address are stored under "NONE", so they all share one row.
	 */
	public static void persistTrackrItem(Context context, TrackrItem trackrItem, boolean isMockItem) {
		Log.v(LOG_TAG, "Persist data");

		ContentValues values = new ContentValues();

		String peripheralDevice = trackrItem.getBluetoothAddress();
		if (peripheralDevice == null) {
			peripheralDevice = "NONE";
		}

		TrackrItem.DeviceType peripheralType = trackrItem.getDeviceType();

		values.put("address", peripheralDevice);
		values.put("peripheral_type", peripheralType.toInt());
		values.put("peripheral_name", trackrItem.getName());
		values.put("peripheral_alert_duration", trackrItem.getAlertSetting().getLinkLossDuration());
		values.put("phone_alert_duration", trackrItem.getAudibleAlarmDuration());
		values.put("phone_audible_alert", trackrItem.isAudibleAlarmEnabled() ? 1 : 0);
		values.put("canRingPhone", trackrItem.canRingPhone() ? 1 : 0);
		values.put("tracker_id", trackrItem.getTrackrId());
		// 0 clears any deletion mark, which brings the row back into getTrackedPeripherals and
		// getSyncStatus.
		values.put("shouldDelete", 0); //false


		//Photo
		if (trackrItem.getPhotoUri() != null) {
			values.put("peripheral_photo_uri", trackrItem.getPhotoUri().toString());
		} else {
			values.put("peripheral_photo_uri", "");
		}

		//Icon
		if (trackrItem.getIcon() != null && trackrItem.getIcon().getPermanentUri() != null) {
			values.put("peripheral_icon", trackrItem.getIcon().getPermanentUri().toString());
		} else {
			values.put("peripheral_icon", "");
		}

		//Uri for the currently selected alert
		if (trackrItem.getPlayableAudibleAlarmUri() != null) {
			values.put("phone_alert_media", trackrItem.getPlayableAudibleAlarmUri().toString());
		} else {
			values.put("phone_alert_media", "");
		}
		//Owners email
		values.put("ownersEmail", trackrItem.getOwnersEmail());

		//Lost Boolean
		values.put("lost", trackrItem.isLost() ? 1 : 0);



		//Item History
		values.put("itemHistoryEnabledState", trackrItem.getItemHistorySetting().getIntValue());

		// Read before the write; getSyncStatus skips rows marked for deletion, so such a row, or
		// no row, reads as null.
		String currSyncStatus = getSyncStatus(context, peripheralDevice);

		// existing comes from TrackrItem.getTrackrItem for the same address and is compared with
		// the incoming item by isUnsynced.
		TrackrItem existing = TrackrItem.getTrackrItem(peripheralDevice);
		boolean isUnsyncedTrackrItem = isUnsynced(existing, trackrItem);

		// Only mock items whose stored status is not "new" can keep their status; every other call
		// stores the item as "new" with a fresh lastUpdated. Example: mock item, stored
		// "synchronized", same name, icon and lost flag: syncStatus and lastUpdated are left out
		// of values, so the update keeps the stored ones. A mock item with no row reads null here
		// and, with existing null, is marked "unsynchronized".
		if (isMockItem && !"new".equals(currSyncStatus)) {
			//Not a new Item
			if (isUnsyncedTrackrItem) {
				values.put("syncStatus", "unsynchronized");

				long curTime = System.currentTimeMillis();
				values.put("lastUpdated", curTime);
			}

			updateOrInsertWhereDeviceEquals(context, values, peripheralDevice);
		} else {
			//Store the Item as new
			long curTime = System.currentTimeMillis();
			values.put("lastUpdated", curTime);

			values.put("syncStatus", "new");
			values.put("shouldDelete", 0); //false

			updateOrInsertWhereDeviceEquals(context, values, peripheralDevice);
		}
	}

	/**
	 * Updates every row with the address, and inserts when nothing matched; the insert reaches
	 * insertOrUpdateItem, which upserts by address.
	 */
	private static void updateOrInsertWhereDeviceEquals(Context ctx, ContentValues values, String peripheralDevice) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "Persisting peripheral prefs row: " + values.toString());
		}
		ContentResolver resolver = ctx.getContentResolver();
		String selection = "address=?";
		String[] selectionArgs = new String[]{peripheralDevice};
		//update the Item in the DB
		//returns number of rows changed
		long updatedRows;
		try {
			updatedRows = resolver.update(PhContract.Item.CONTENT_URI, values,
					selection,
					selectionArgs);
		} catch (SQLiteException e) {
			//on failure, clear the Item table and insert the row again
			resolver.delete(PhContract.Item.CONTENT_URI, null, null);
			resolver.insert(PhContract.Item.CONTENT_URI, values);
			// Set to 1 so the insert below is not run a second time.
			updatedRows = 1;
		}

		// Values without an address, as the mark helpers pass, can only change existing rows: the
		// provider's insert skips values lacking address, so nothing is created.
		if (updatedRows == 0) {
			//insert new row
			resolver.insert(PhContract.Item.CONTENT_URI, values);
			if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
				Log.v(LOG_TAG, "row inserted: " + values + "rowsAffected: " + updatedRows);
			}
		} else if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "row updated: " + values + "rowsAffected: " + updatedRows);
		}

		// Dumps the item table only when verbose logging is on.
		logTableContents(ctx, LOG_TAG, PhContract.Item.CONTENT_URI);
	}


	public static void deletePeripheralFromTable(Context context, String peripheralAddress) {
		ContentResolver resolver = context.getContentResolver();
		// MessageFormat just yields "address = ?"; every row with this address is removed,
		// whatever its deletion mark.
		String where = MessageFormat.format("{0} = ?", "address");
		String[] selectionArgs = new String[]{peripheralAddress};
		int updatedRows = resolver.delete(PhContract.Item.CONTENT_URI, where, selectionArgs);
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "deletePeripheralFromTable for address: " + peripheralAddress + ", rowsAffected: " + updatedRows);
		}
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "where: " + where + ", selectionArgs: " + Arrays.toString(selectionArgs));
		}
	}



	/**
	 * Gets the addresses of all Items that are not marked for deletion.
	 *
	 * @param context The application context
	 * @return An ArrayList of all tracked addresses of Item's in the table. This method should not
	 * return null.
	 */
	public static ArrayList<String> getTrackedPeripherals(Context context) {
		// Returns a new list on each call; persistLocation calls this once per save, so each
		// location save reads the whole item table.
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(
				PhContract.Item.CONTENT_URI,
				PhContract.Item.ALL_COLUMN_PERIPHERAL_ADDRESS_PREFS, "shouldDelete=0", null, null, null);
		ArrayList<String> trackedPeripherals = new ArrayList<>();
		// Each row's column 0 is taken as the address, following the order of the contract's
		// projection.
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
				Log.v(LOG_TAG, "DB MOVE TO " + cursor.getString(0));
			}
			trackedPeripherals.add(cursor.getString(0));
		}
		cursor.close();
		return trackedPeripherals;
	}


	/**
	 * Marks the Item as unsynchronized, keeping the new status if the Item has never been synced.
	 */
	public static void markItemAsUnsynced(Context context, String peripheralAddress) {
		ContentValues cv = new ContentValues();
		// A missing or deletion-marked row reads as null and so gets "unsynchronized".
		if ("new".equals(getSyncStatus(context, peripheralAddress))) {
			cv.put("syncStatus", "new");
		} else {
			cv.put("syncStatus", "unsynchronized");
		}
		updateOrInsertWhereDeviceEquals(context, cv, peripheralAddress);
	}

	public static void markItemAsSynced(Context context, String peripheralAddress) {
		// Updates every row with this address, including rows marked for deletion, which
		// getSyncStatus itself ignores.
		ContentValues cv = new ContentValues();
		cv.put("syncStatus", "synchronized");
		updateOrInsertWhereDeviceEquals(context, cv, peripheralAddress);
	}

	/**
	 * Returns the status of the first matching row not marked for deletion, or null when there is
	 * none; callers compare with "new".equals to stay null-tolerant.
	 */
	public static String getSyncStatus(Context context, String peripheralAddress) {
		ContentResolver resolver = context.getContentResolver();
		String[] selectionArgsInt = new String[]{
				peripheralAddress
		};


		Cursor cursor = resolver.query(
				PhContract.Item.CONTENT_URI,
				new String[]{"syncStatus"}, "address=? AND shouldDelete=0",
				selectionArgsInt, null, null);
		String syncStatus = null;
		if (cursor.moveToFirst()) {
			syncStatus = cursor.getString(cursor.getColumnIndex("syncStatus"));
		}

		cursor.close();

		return syncStatus;
	}

	/**
	 * True when there is no existing item, or when a new item is given and its name, icon or lost
	 * flag differ. A null name or icon on the existing item counts as changed; a null new item
	 * with an existing one gives false. Example: both named "Keys" with equal icons and the same
	 * lost flag gives false.
	 */
	public static boolean isUnsynced(TrackrItem existingTrackrItem, TrackrItem newTrackrItem) {
		return existingTrackrItem == null
				|| (newTrackrItem != null
				&& ((existingTrackrItem.getName() == null
				|| !existingTrackrItem.getName().equals(newTrackrItem.getName()))
				|| (existingTrackrItem.getIcon() == null
				|| !existingTrackrItem.getIcon().equals(newTrackrItem.getIcon()))
				|| !Objects.equals(existingTrackrItem.isLost(), newTrackrItem.isLost())));

	}

	/**
	 * Marks the Item as new and sets its last updated time to now.
	 *
	 * @param ctx               The application context.
	 * @param peripheralAddress Address of the Item.
	 */
	public static void markItemAsNew(Context ctx, String peripheralAddress) {
		ContentValues cv = new ContentValues();
		cv.put("syncStatus", "new");
		long curTime = System.currentTimeMillis();
		cv.put("lastUpdated", curTime);
		// lastUpdated is now in milliseconds; with no address in cv, only existing rows are
		// changed.
		updateOrInsertWhereDeviceEquals(ctx, cv, peripheralAddress);
	}

	/**
	 * Returns 0 when no row has the address; unlike getSyncStatus, rows marked for deletion are
	 * included.
	 */
	public static long getLastUpdated(Context context, String peripheralAddress) {
		ContentResolver resolver = context.getContentResolver();
		String[] selectionArgsFilter = new String[]{
				peripheralAddress
		};

		Cursor cursor = resolver.query(
				PhContract.Item.CONTENT_URI,
				new String[]{"lastUpdated"},
				"address=?",
				selectionArgsFilter, null, null);

		long lastUpdated = 0;
		if (cursor.moveToFirst()) {
			lastUpdated = cursor.getLong(cursor.getColumnIndex("lastUpdated"));
		}
		cursor.close();
		return lastUpdated;
	}

	/**
	 * Does nothing unless verbose logging is on; logs one line per row with the given columns
	 * joined by commas, reusing one buffer that is cleared after each row.
	 */
	private static void logTable(Context context, Uri uri, String[] columns) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "logTable: " + uri);
			ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(uri, columns, null, null, null, null);

			StringBuffer log = new StringBuffer();

			while (cursor.moveToNext()) {
				//loop through columns, add string to log
				for (String column : columns) {

					int columnIndex = cursor.getColumnIndex(column);
					log.append(cursor.getString(columnIndex));
					log.append(", ");
				}

				Log.v(LOG_TAG, log);
				log.delete(0, log.length());

			}
			cursor.close();
		}
	}

	/**
	 * Logs all columns and values in given table.
	 *
	 * @param ctx   The application context.
	 * @param tag   Log tag.
	 * @param table URI to target table.
	 */
	public static void logTableContents(Context ctx, String tag, Uri table) {
		ContentResolver resolver = ctx.getContentResolver();
		// The query runs only when verbose logging is on for the given tag, so normal runs skip
		// it. Output is one line shaped like {[col : val, ...][col : val, ...]}.
		if (Log.isLoggable(tag, Log.VERBOSE)) {
			StringBuilder sb = new StringBuilder();

			Cursor cursor = resolver.query(table, null, null, null, null, null);

			sb.append("{");
			while (cursor.moveToNext()) {
				sb.append("[");
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					sb.append(cursor.getColumnName(i))
							.append(" : ")
							.append(cursor.getString(i))
							.append(", ");
				}
				sb.append("]");
			}
			sb.append("}");

			Log.v(tag, sb.toString());

			cursor.close();
		}
	}

	/**
	 * Same format as logTableContents, with no log-level check and a line separator after each
	 * row, returned instead of logged.
	 */
	public static String getTableContents(Context ctx, Uri table) {
		ContentResolver resolver = ctx.getContentResolver();
		StringBuilder sb = new StringBuilder();

		Cursor cursor = resolver.query(table, null, null, null, null, null);

		sb.append("{");
		while (cursor.moveToNext()) {
			sb.append("[");
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				sb.append(cursor.getColumnName(i))
						.append(" : ")
						.append(cursor.getString(i))
						.append(", ");
			}
			sb.append("]");
			sb.append(System.lineSeparator());
		}
		sb.append("}");

		cursor.close();
		return sb.toString();
	}

	/**
	 * Takes a ContentProviderClient, so RemoteException from the client passes to the caller; the
	 * result is CSV text with a header of column names, then one line per tracker, each field
	 * followed by a comma.
	 */
	static String listTrackers(ContentProviderClient client) throws RemoteException {

		// The computed columns show the push conditions: timeDiff is milliseconds since the last
		// sync, and timeExpired uses the same 60000 ms limit as queryTrackersNeedingPush; latDiff
		// and lonDiff are the absolute drift from the last synced coordinates.
		String[] projection = new String[]{"_id", "trackerId",
				"lastKnownLat", "lastKnownLon",
				"accuracy", "battery",
				"connected", "syncStatus",
				"lastTimeSyncd", "lastLatSyncd", "lastLonSyncd",
				"isTracked",
				"itemId",
				"name",
				"(strftime('%s','now') * 1000) - lastTimeSyncd AS timeDiff",
				"abs(lastLatSyncd - lastKnownLat) AS latDiff",
				"abs(lastLonSyncd - lastKnownLon) AS lonDiff",
				"(lastTimeSyncd IS NULL OR ((strftime('%s','now') * 1000) - lastTimeSyncd) > 60000) AS timeExpired",
				"(lastLatSyncd IS NULL OR abs(lastLatSyncd - lastKnownLat) > 1.3474800000000002E-4) AS latExpired",
				"(lastLonSyncd IS NULL OR abs(lastLonSyncd - lastKnownLon) > 1.3474800000000002E-4) AS lonExpired"
		};

		StringBuilder sb = new StringBuilder();
		Cursor cursor = client.query(PhContract.Tracker.CONTENT_URI, projection, null, null, null);
		try {
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				sb.append(cursor.getColumnName(i))
						.append(",");
			}
			sb.append("\n");

			while (cursor.moveToNext()) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					sb.append(cursor.getString(i))
							.append(",");
				}
				sb.append("\n");
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return sb.toString();
	}

	private static String augmentSelectionForId(String selection, String idColumn) {
		// The id condition goes first so its ? binds to args[0], matching
		// augmentSelectionForIdArgs, which shifts the caller's args right by one.
		if (TextUtils.isEmpty(selection)) {
			return idColumn + "=?";
		} else {
			return idColumn + "=? AND (" + selection + ')';
		}
	}

	/**
	 * Example: args {"a","b"} with id "9" give {"9","a","b"}; null args give {"9"}. A new array is
	 * returned, so the caller's array is not changed.
	 */
	private static String[] augmentSelectionForIdArgs(String[] selectionArgs, String id) {
		String[] newSelectionArgs;
		if (selectionArgs != null) {
			newSelectionArgs = new String[selectionArgs.length + 1];
			System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
		} else {
			newSelectionArgs = new String[1];
		}
		newSelectionArgs[0] = id;
		return newSelectionArgs;
	}
}

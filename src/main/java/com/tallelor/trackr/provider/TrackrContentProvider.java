/*
 * Exposes the groups, group members, group trackrs and places tables through a ContentProvider,
 * routing each URI to a helper by the integer code a UriMatcher returns. onCreate must run first:
 * it registers the path patterns under the authority read from manifest metadata and creates the
 * DatabaseHelper that query, insert, delete and update open their database from. Read, update and
 * most delete helpers pin the SQL to an id or key taken from the URI path by putting a "column=?"
 * clause and its argument in front of any caller selection and arguments. Insert helpers throw
 * when SQLite reports no row and return a URI with the new row id appended. URIs with no matching
 * case give null from query and insert and -1 from delete and update, while getType gives null for
 * every URI.
 */
package com.tallelor.trackr.provider;

import static com.tallelor.trackr.provider.TrackrContract.METADATA_AUTHORITY;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.provider.DatabaseHelper;
import com.tallelor.trackr.provider.TrackrContract.Groups;
import com.tallelor.trackr.provider.TrackrContract.Places;
import com.tallelor.utility.ManifestMetadata;

import java.util.List;

/**
 * Main ContentProvider for Groups, Places and other functionality for Trackr
 */
public class TrackrContentProvider extends ContentProvider {

    /**
     * Built in onCreate, it maps URI paths to the UriCode constants that the switch statements in
     * query, insert, delete and update branch on.
     */
    UriMatcher uriMatcher;
    /**
     * Stays null when onCreate finds no context, so the data methods rely on onCreate having
     * returned true.
     */
    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // The authority is not fixed in code: it is looked up through ManifestMetadata under the
        // METADATA_AUTHORITY key, and every pattern below is registered under whatever that lookup
        // returns.
        String authorityString = ManifestMetadata
                .getString(getContext(), METADATA_AUTHORITY);
        this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // In UriMatcher patterns '#' matches only a numeric segment and '*' matches any text
        // segment, so 'groups/users/abc' reaches GROUPS_BY_USER and 'groups/5' reaches GROUP. The
        // member and trackr paths carry the group id as path segment 1.
        this.uriMatcher.addURI(authorityString, "groups", UriCode.GROUPS);
        this.uriMatcher.addURI(authorityString, "groups/users/*", UriCode.GROUPS_BY_USER);
        this.uriMatcher.addURI(authorityString, "groups/#", UriCode.GROUP);
        this.uriMatcher.addURI(authorityString, "groups/#/members", UriCode.GROUP_MEMBERS);
        this.uriMatcher.addURI(authorityString, "groups/#/trackrs", UriCode.GROUP_TRACKRS);

        this.uriMatcher.addURI(authorityString, "places/tracker_id/*", UriCode.PLACES_BY_TRACKER_ID);
        this.uriMatcher.addURI(authorityString, "places", UriCode.PLACES);

        // Without a context the method returns false and dbHelper is left unset.
        Context context = getContext();
        if (context != null) {
            this.dbHelper = new DatabaseHelper(context);
            TrackrApp.setAppContext(this);
            return true;
        }
        return false;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        // A readable database is opened on each call, and a null database is reported as a null
        // cursor rather than an exception.
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        if (db == null) {
            return null;
        }
        int uriCode = this.uriMatcher.match(uri);
        // GROUPS passes the caller's selection straight to the groups table. The other cases add a
        // filter built from the URI path before the caller's own filter.
        switch (uriCode) {
            case UriCode.GROUPS_BY_USER:
                return getGroupsByUser(db, uri, projection, selection, selectionArgs, sortOrder);
            case UriCode.GROUPS: {
                return db.query(Groups.TABLE_NAME, projection, selection, selectionArgs, null, null,
                        sortOrder);
            }
            case UriCode.GROUP: {
                return getGroup(db, uri, projection, selection, selectionArgs, sortOrder);
            }
            case UriCode.GROUP_MEMBERS: {
                return getGroupMembers(db, uri, projection, selection, selectionArgs, sortOrder);
            }
            case UriCode.GROUP_TRACKRS: {
                return getGroupTrackrs(db, uri, projection, selection, selectionArgs, sortOrder);
            }
            case UriCode.PLACES_BY_TRACKER_ID:
                return getPlaces(db, uri, projection, selection, selectionArgs, sortOrder);
            default:
                return null;
        }
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        int uriCode = this.uriMatcher.match(uri);
        // Inserts are supported for the whole groups table, a group's members or trackrs, and
        // places. Any other URI returns null without inserting.
        switch (uriCode) {
            case UriCode.GROUPS: {
                return insertGroup(db, uri, values);
            }
            case UriCode.GROUP_MEMBERS: {
                return insertGroupMember(db, uri, values);
            }
            case UriCode.GROUP_TRACKRS: {
                return insertGroupTrackr(db, uri, values);
            }
            case UriCode.PLACES: {
                return insertPlace(db, uri, values);
            }
            default:
                return null;
        }
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        int uriCode = this.uriMatcher.match(uri);
        // GROUP and place deletes honour the caller's selection, but member and trackr deletes
        // ignore it and remove every row for the group. -1 marks an unmatched URI, which keeps it
        // distinct from 0 rows deleted.
        switch (uriCode) {
            case UriCode.GROUP: {
                return deleteGroup(db, uri, selection, selectionArgs);
            }
            case UriCode.GROUP_MEMBERS: {
                return deleteGroupAllMembers(db, uri);
            }
            case UriCode.GROUP_TRACKRS: {
                return deleteGroupAllTrackrs(db, uri);
            }
            case UriCode.PLACES_BY_TRACKER_ID: {
                return deletePlaces(db, uri, selection, selectionArgs);
            }
            default:
                return -1;
        }
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection,
                            String[] selectionArgs) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        int uriCode = this.uriMatcher.match(uri);
        // Only a single group, addressed by its numeric id, can be updated. Every other URI
        // returns -1.
        switch (uriCode) {
            case UriCode.GROUP: {
                return updateGroup(db, uri, values, selection, selectionArgs);
            }
            default:
                return -1;
        }
    }

    @Override
    public final String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /**
     * Expects exactly three path segments (groups, users and the user value) and otherwise throws
     * IllegalArgumentException. The user value becomes the first bound argument.
     */
    Cursor getGroupsByUser(SQLiteDatabase db, Uri uri, String[] projection, String selection,
                           String[] selectionArgs, String sortOrder) {
        List<String> uriSegments = uri.getPathSegments();
        if (uriSegments.size() != 3) {
            throw new IllegalArgumentException("Path to get groups by user must have 3 segments. " +
                    "Supplied path, '" + uri + "', doesn't.");
        }

        final String inSelection;
        final String[] inSelectionArgs;

        // An empty selection is treated like null here. For example, path groups/users/abc with
        // selection 'name=?' and args ['x'] becomes 'user=? AND (name=?)' with args ['abc','x'],
        // so the path value sits first to match the leading placeholder.
        if(selection != null && !selection.isEmpty()) {
            inSelection = Groups.Columns.USER + "=? AND (" + selection + ")";
            if(selectionArgs != null) {
                inSelectionArgs = new String[selectionArgs.length + 1];
                inSelectionArgs[0] = uriSegments.get(2);
                System.arraycopy(selectionArgs, 0, inSelectionArgs, 1, selectionArgs.length);
            } else {
                inSelectionArgs = new String[1];
                inSelectionArgs[0] = uriSegments.get(2);
            }
        } else {
            inSelection = Groups.Columns.USER + "=?";
            inSelectionArgs = new String[1];
            inSelectionArgs[0] = uriSegments.get(2);
        }

        return db.query(Groups.TABLE_NAME, projection, inSelection, inSelectionArgs, null, null,
                sortOrder);
    }

    /**
     * ContentUris.parseId reads the trailing numeric segment, e.g. 5 from groups/5. The id is
     * bound as a string argument rather than spliced into the SQL.
     */
    Cursor getGroup(SQLiteDatabase db, Uri uri, String[] projection, String selection,
                    String[] selectionArgs, String sortOrder) {
        long id = ContentUris.parseId(uri);
        String alteredSelection = null;
        String[] alteredSelectionArgs = null;

        final String idParam = Long.toString(id);

        // The caller's selection is wrapped in parentheses so that an OR inside it cannot widen
        // the result past the id filter.
        if (selection != null) {
            alteredSelection = Groups.Columns.ID + "=? AND (" + selection + ")";
            if (selectionArgs == null) {
                alteredSelectionArgs = new String[1];
                alteredSelectionArgs[0] = idParam;
            } else {
                alteredSelectionArgs = new String[selectionArgs.length + 1];
                alteredSelectionArgs[0] = idParam;
                System.arraycopy(selectionArgs, 0, alteredSelectionArgs, 1, selectionArgs.length);
            }
        } else {
            alteredSelection = Groups.Columns.ID + "=?";
            alteredSelectionArgs = new String[1];
            alteredSelectionArgs[0] = idParam;
        }

        return db.query(Groups.TABLE_NAME, projection, alteredSelection, alteredSelectionArgs, null,
                null, sortOrder);
    }

    Cursor getGroupMembers(SQLiteDatabase db, Uri uri, String[] projection, String selection,
                           String[] selectionArgs, String sortOrder) {

        // Segment 1 is the numeric group id matched by 'groups/#/members'. It is used as text,
        // without parsing.
        String groupId = uri.getPathSegments().get(1);

        String alteredSelection = null;
        String[] alteredSelectionArgs = null;
        if (selection != null) {
            alteredSelection = Groups.Members.Columns.GROUP_ID + "=? AND (" + selection + ")";
            if (selectionArgs == null) {
                alteredSelectionArgs = new String[1];
                alteredSelectionArgs[0] = groupId;
            } else {
                alteredSelectionArgs = new String[selectionArgs.length + 1];
                alteredSelectionArgs[0] = groupId;
                System.arraycopy(selectionArgs, 0, alteredSelectionArgs, 1, selectionArgs.length);
            }
        } else {
            alteredSelection = Groups.Members.Columns.GROUP_ID + "=?";
            alteredSelectionArgs = new String[1];
            alteredSelectionArgs[0] = groupId;
        }

        return db.query(Groups.Members.TABLE_NAME, projection, alteredSelection, alteredSelectionArgs,
                null, null, sortOrder);
    }

    /**
     * Builds the same group_id filter as getGroupMembers from segment 1, but runs it against the
     * group trackrs table.
     */
    Cursor getGroupTrackrs(SQLiteDatabase db, Uri uri, String[] projection, String selection,
                           String[] selectionArgs, String sortOrder) {
        String groupId = uri.getPathSegments().get(1);

        String alteredSelection = null;
        String[] alteredSelectionArgs = null;

        if (selection != null) {
            alteredSelection = Groups.Members.Columns.GROUP_ID + "=? AND (" + selection + ")";
            if (selectionArgs == null) {
                alteredSelectionArgs = new String[1];
                alteredSelectionArgs[0] = groupId;
            } else {
                alteredSelectionArgs = new String[selectionArgs.length + 1];
                alteredSelectionArgs[0] = groupId;
                System.arraycopy(selectionArgs, 0, alteredSelectionArgs, 1, selectionArgs.length);
            }
        } else {
            alteredSelection = Groups.Members.Columns.GROUP_ID + "=?";
            alteredSelectionArgs = new String[1];
            alteredSelectionArgs[0] = groupId;
        }

        return db.query(Groups.Trackrs.TABLE_NAME, projection, alteredSelection, alteredSelectionArgs,
                null, null, sortOrder);
    }

    /**
     * Follows the same steps as getGroupsByUser for places. The path places/tracker_id/<value>
     * must have three segments, and <value> is bound as the tracker_id filter.
     */
    Cursor getPlaces(SQLiteDatabase db, Uri uri, String[] projection, String selection,
                           String[] selectionArgs, String sortOrder) {
        List<String> uriSegments = uri.getPathSegments();
        if (uriSegments.size() != 3) {
            throw new IllegalArgumentException("Path to get places by trackerid must have 3 segments. " +
                    "Supplied path, '" + uri + "', doesn't.");
        }

        final String inSelection;
        final String[] inSelectionArgs;

        if(selection != null && !selection.isEmpty()) {
            inSelection = Places.Columns.TRACKER_ID + "=? AND (" + selection + ")";
            if(selectionArgs != null) {
                inSelectionArgs = new String[selectionArgs.length + 1];
                inSelectionArgs[0] = uriSegments.get(2);
                System.arraycopy(selectionArgs, 0, inSelectionArgs, 1, selectionArgs.length);
            } else {
                inSelectionArgs = new String[1];
                inSelectionArgs[0] = uriSegments.get(2);
            }
        } else {
            inSelection = Places.Columns.TRACKER_ID + "=?";
            inSelectionArgs = new String[1];
            inSelectionArgs[0] = uriSegments.get(2);
        }

        return db.query(Places.TABLE_NAME, projection, inSelection, inSelectionArgs, null, null,
                sortOrder);
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure. This check also rejects row 0 and turns either
     * case into a RuntimeException. On success, 'groups' plus row 7 gives 'groups/7', which
     * matches the GROUP pattern.
     */
    Uri insertGroup(SQLiteDatabase db, Uri uri, ContentValues values) {
        long row = db.insert(Groups.TABLE_NAME, null, values);
        if (row <= 0) {
            throw new RuntimeException("Group was not able to be inserted.");
        }
        return ContentUris.withAppendedId(uri, row);
    }

    /**
     * Writes the group id from the path into values, overriding any group_id the caller supplied,
     * so the row belongs to the group named in the URI. The passed ContentValues is modified. For
     * example, groups/5/members with new row 12 returns groups/5/members/12.
     */
    Uri insertGroupMember(SQLiteDatabase db, Uri uri, ContentValues values) {
        String groupId = uri.getPathSegments().get(1);
        values.put(Groups.Members.Columns.GROUP_ID, groupId);
        long row = db.insert(Groups.Members.TABLE_NAME, null, values);
        if (row <= 0) {
            throw new RuntimeException("Group member was not able to be inserted.");
        }
        return uri.buildUpon().appendPath(Long.toString(row)).build();
    }

    /**
     * Follows the same steps as insertGroupMember for the group trackrs table: the group id from
     * segment 1 is forced into values before the insert.
     */
    Uri insertGroupTrackr(SQLiteDatabase db, Uri uri, ContentValues values) {
        String groupId = uri.getPathSegments().get(1);
        values.put(Groups.Trackrs.Columns.GROUP_ID, groupId);
        long row = db.insert(Groups.Trackrs.TABLE_NAME, null, values);
        if (row <= 0) {
            throw new RuntimeException("Group trackr was not able to be inserted.");
        }
        return uri.buildUpon().appendPath(Long.toString(row)).build();
    }

    /**
     * Values are inserted as given, and no tracker id is taken from the URI.
     */
    Uri insertPlace(SQLiteDatabase db, Uri uri, ContentValues values) {
        long row = db.insert(Places.TABLE_NAME, null, values);
        if (row <= 0) {
            throw new RuntimeException("Places was not able to be inserted.");
        }
        return ContentUris.withAppendedId(uri, row);
    }

    /**
     * Builds the same id-plus-selection filter as getGroup, then deletes and returns the number of
     * rows removed.
     */
    int deleteGroup(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        long groupId = ContentUris.parseId(uri);
        String alteredSelection = null;
        String[] alteredSelectionArgs = null;

        final String groupIdParam = Long.toString(groupId);

        if (selection != null) {
            alteredSelection = Groups.Columns.ID + "=? AND (" + selection + ")";
            if (selectionArgs == null) {
                alteredSelectionArgs = new String[1];
                alteredSelectionArgs[0] = groupIdParam;
            } else {
                alteredSelectionArgs = new String[selectionArgs.length + 1];
                alteredSelectionArgs[0] = groupIdParam;
                System.arraycopy(selectionArgs, 0, alteredSelectionArgs, 1, selectionArgs.length);
            }
        } else {
            alteredSelection = Groups.Columns.ID + "=?";
            alteredSelectionArgs = new String[1];
            alteredSelectionArgs[0] = groupIdParam;
        }
        return db.delete(Groups.TABLE_NAME, alteredSelection, alteredSelectionArgs);
    }

    /**
     * Removes every member row whose group_id equals segment 1 of the path, and no caller filter
     * applies.
     */
    int deleteGroupAllMembers(SQLiteDatabase db, Uri uri) {
        String groupId = uri.getPathSegments().get(1);
        String selection = Groups.Members.Columns.GROUP_ID + "=?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = groupId;
        return db.delete(Groups.Members.TABLE_NAME, selection, selectionArgs);
    }

    int deleteGroupAllTrackrs(SQLiteDatabase db, Uri uri) {
        String groupId = uri.getPathSegments().get(1);
        String selection = Groups.Trackrs.Columns.GROUP_ID + "=?";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = groupId;
        return db.delete(Groups.Trackrs.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Applies the same three-segment check and tracker_id filter as getPlaces, then returns the
     * deleted row count.
     */
    int deletePlaces(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        List<String> uriSegments = uri.getPathSegments();
        if (uriSegments.size() != 3) {
            throw new IllegalArgumentException("Path to get places by trackerid must have 3 segments. " +
                    "Supplied path, '" + uri + "', doesn't.");
        }

        final String inSelection;
        final String[] inSelectionArgs;

        if(selection != null && !selection.isEmpty()) {
            inSelection = Places.Columns.TRACKER_ID + "=? AND (" + selection + ")";
            if(selectionArgs != null) {
                inSelectionArgs = new String[selectionArgs.length + 1];
                inSelectionArgs[0] = uriSegments.get(2);
                System.arraycopy(selectionArgs, 0, inSelectionArgs, 1, selectionArgs.length);
            } else {
                inSelectionArgs = new String[1];
                inSelectionArgs[0] = uriSegments.get(2);
            }
        } else {
            inSelection = Places.Columns.TRACKER_ID + "=?";
            inSelectionArgs = new String[1];
            inSelectionArgs[0] = uriSegments.get(2);
        }

        return db.delete(Places.TABLE_NAME, inSelection, inSelectionArgs);
    }

    /**
     * Changes only rows whose _id equals the trailing id, narrowed further by any caller
     * selection, and returns the number of rows changed.
     */
    int updateGroup(SQLiteDatabase db, Uri uri, ContentValues values, String selection,
                    String[] selectionArgs) {
        long groupId = ContentUris.parseId(uri);
        String alteredSelection = null;
        String[] alteredSelectionArgs = null;

        final String groupIdParam = Long.toString(groupId);

        if (selection != null) {
            alteredSelection = Groups.Columns.ID + "=? AND (" + selection + ")";
            if (selectionArgs == null) {
                alteredSelectionArgs = new String[1];
                alteredSelectionArgs[0] = groupIdParam;
            } else {
                alteredSelectionArgs = new String[selectionArgs.length + 1];
                alteredSelectionArgs[0] = groupIdParam;
                System.arraycopy(selectionArgs, 0, alteredSelectionArgs, 1, selectionArgs.length);
            }
        } else {
            alteredSelection = Groups.Columns.ID + "=?";
            alteredSelectionArgs = new String[1];
            alteredSelectionArgs[0] = groupIdParam;
        }
        return db.update(Groups.TABLE_NAME, values, alteredSelection, alteredSelectionArgs);
    }

    /**
     * These are the codes uriMatcher returns, and each must stay distinct. They are grouped by
     * hundreds: 10xx for groups, 1100 for members, 1200 for trackrs and 13xx for places.
     */
    private interface UriCode {
        int GROUPS = 1000;
        int GROUP = 1001;
        int GROUPS_BY_USER = 1002;
        int GROUP_MEMBERS = 1100;
        int GROUP_TRACKRS = 1200;
        int PLACES = 1300;
        int PLACES_BY_TRACKER_ID = 1301;
    }

}

package com.tallelor.trackr.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.tallelor.utility.ManifestMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class GroupPersistor {
    final Context context;
    final String authority;
    final Uri baseUri;

    GroupPersistor(Context context) {
        this.context = context;
        // The authority is stored in manifest metadata rather than in code, so every URI built
        // here depends on that key being present.
        authority = ManifestMetadata.getString(context, "com.trackr.provider.authority");
        baseUri = new Uri.Builder().scheme("content").authority(authority).appendPath("groups").build();
    }

    Uri getUriForGroup(long id) {
        // Appends the id as a path segment, so id 42 gives .../groups/42.
        return ContentUris.withAppendedId(baseUri, id);
    }

    Uri getUriForGroupUuid(String uuid) {
        // For example, uuid "u1" gives .../groups/uuid/u1, which is the URI GroupObserver
        // registers on.
        return baseUri.buildUpon().appendPath("uuid").appendPath(uuid).build();
    }

    Uri getUriForUsersGroups(String user) {
        return baseUri.buildUpon().appendPath("users").appendPath(user).build();
    }

    /**
     * The user column is written only here. persist never changes it, so the group stays under the
     * same user's list.
     */
    public Group create(String user, String groupId, String name, String ownersEmail, boolean isDeleted) throws PersistenceException {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("user", user);
        values.put("uuid", groupId);
        values.put("name", name);
        values.put("owners_email", ownersEmail);
        values.put("is_deleted", isDeleted);
        // A null URI means the provider did not report a row, which is treated as a failure.
        Uri uri = cr.insert(baseUri, values);
        if (uri == null) {
            throw new PersistenceException("Insert returned null uri to " + baseUri.toString());
        }
        // Only the per-user list URI is notified, so observers on a single group's id or uuid URI
        // are not told about the new group.
        cr.notifyChange(getUriForUsersGroups(user), null, false);
        // parseId reads the last path segment of the returned URI, so .../groups/42 yields id 42.
        return new Group(ContentUris.parseId(uri), groupId, name, ownersEmail, isDeleted);
    }

    /**
     * Groups do not override equals, so the HashSet keeps one object per cursor row without
     * merging rows.
     */
    public Set<Group> getGroups(String user) throws PersistenceException {
        Set<Group> groups = new HashSet<>();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(getUriForUsersGroups(user), null, null, null, null);
        if (cursor == null) {
            throw new PersistenceException("Cursor is null to " + baseUri.toString());
        }
        try {
            if (cursor.getCount() > 0) {
                // Column indexes are looked up once, before the loop, rather than once for each
                // row.
                int idPos = cursor.getColumnIndex("_id");
                int groupIdPos = cursor.getColumnIndex("uuid");
                int namePos = cursor.getColumnIndex("name");
                int ownersEmailPos = cursor.getColumnIndex("owners_email");
                int isDeletedPos = cursor.getColumnIndex("is_deleted");
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idPos);
                    String groupId = cursor.getString(groupIdPos);
                    String name = cursor.getString(namePos);
                    String ownersEmail = cursor.getString(ownersEmailPos);
                    // The stored flag counts as deleted only when it equals 1. Any other integer
                    // reads as false.
                    boolean isDeleted = cursor.getInt(isDeletedPos) == 1;
                    Group group = new Group(id, groupId, name, ownersEmail, isDeleted);
                    groups.add(group);
                }
            }
        } finally {
            cursor.close();
        }
        return groups;
    }

    /**
     * The owning user is read before anything is deleted, because after the delete the row no
     * longer exists and the user list URI could not be built.
     */
    public void forget(long id) throws PersistenceException {
        ContentResolver cr = context.getContentResolver();
        Uri groupUri = getUriForGroup(id);
        String user = null;
        Cursor c = cr.query(getUriForGroup(id), new String[]{"user"}, null, null, null);
        try {
            // If the cursor is null or there is no matching row, user stays null and the deletes
            // still run, but no list notification is sent.
            if (c != null && c.moveToNext()) {
                user = c.getString(0);
            }
        }  finally {
            if (c != null) {
                c.close();
            }
        }
        // Member rows and trackr rows are deleted first, then the group row itself, all in one
        // applyBatch call to the provider.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(baseUri, id)
                .buildUpon().appendPath("members").build()).build());
        operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(baseUri, id)
                .buildUpon().appendPath("trackrs").build()).build());
        operations.add(ContentProviderOperation.newDelete(groupUri).build());
        try {
            cr.applyBatch(baseUri.getAuthority(), operations);
            // The notification is sent only after applyBatch returns without throwing.
            if (user != null) {
                cr.notifyChange(getUriForUsersGroups(user), null, false);
            }
        } catch (RemoteException | OperationApplicationException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Returns null when no row has this id. A null cursor is an error instead.
     */
    public Group getGroup(long id) throws PersistenceException {
        Group group = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(getUriForGroup(id), null, null, null, null);
        if (cursor == null) {
            throw new PersistenceException("Cursor is null to " + baseUri.toString());
        }
        try {
            if (cursor.moveToFirst()) {
                int idPos = cursor.getColumnIndex("_id");
                int groupIdPos = cursor.getColumnIndex("uuid");
                int namePos = cursor.getColumnIndex("name");
                int ownersEmailPos = cursor.getColumnIndex("owners_email");
                int isDeletedPos = cursor.getColumnIndex("is_deleted");

                // This overwrites the parameter with the stored _id, which is normally the same
                // value.
                id = cursor.getLong(idPos);
                String groupId = cursor.getString(groupIdPos);
                String name = cursor.getString(namePos);
                String ownersEmail = cursor.getString(ownersEmailPos);
                boolean isDeleted = cursor.getInt(isDeletedPos) == 1;
                group = new Group(id, groupId, name, ownersEmail, isDeleted);
            }
        } finally {
            cursor.close();
        }
        return group;
    }

    /**
     * Looks the group up by uuid and user with a selection, and only the first matching row is
     * used. It returns null when nothing matches.
     */
    public Group getGroup(String groupId, String user) throws PersistenceException {
        Group group = null;
        ContentResolver cr = context.getContentResolver();
        // If the provider passes this to SQLite, COLLATE NOCASE applies only to the user
        // comparison: the user matches ignoring case, while the uuid must match exactly.
        Cursor cursor = cr.query(baseUri, null, "uuid=? AND user=? COLLATE NOCASE",
                new String[]{groupId, user}, null);
        if (cursor == null) {
            throw new PersistenceException("Cursor is null to " + baseUri.toString());
        }
        try {
            if (cursor.moveToFirst()) {
                int idPos = cursor.getColumnIndex("_id");
                int namePos = cursor.getColumnIndex("name");
                int ownersEmailPos = cursor.getColumnIndex("owners_email");
                int isDeletedPos = cursor.getColumnIndex("is_deleted");

                long id = cursor.getLong(idPos);
                String name = cursor.getString(namePos);
                String ownersEmail = cursor.getString(ownersEmailPos);
                boolean isDeleted = cursor.getInt(isDeletedPos) == 1;
                // The caller's uuid is reused instead of being read back from the row.
                group = new Group(id, groupId, name, ownersEmail, isDeleted);
            }
        } finally {
            cursor.close();
        }
        return group;
    }

    /**
     * Writes every field except the user column to the row under the group's id.
     */
    public void persist(Group group) throws PersistenceException {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("uuid", group.getUuid());
        values.put("name", group.getName());
        values.put("owners_email", group.getOwnersEmail());
        values.put("is_deleted", group.isDeleted());
        int rowsUpdated = cr.update(getUriForGroup(group.getId()), values, null, null);
        // Zero updated rows means there is no row with that id, for example a group that was never
        // inserted and has id 0.
        if (rowsUpdated < 1) {
            throw new PersistenceException();
        }
        // Sent only after the update succeeded, so observers see the new values when they re-read.
        notifyGroupChange(cr, group);
    }

    public Collection<GroupMember> getGroupMembers(long id) throws PersistenceException {
        Set<GroupMember> members = new HashSet<>();
        ContentResolver cr = context.getContentResolver();
        Uri groupMembersUri = getUriForGroup(id).buildUpon().appendPath("members").build();
        // The projection fixes the column order, so the loop reads email at index 0 and the
        // pending flag at index 1.
        Cursor cursor = cr.query(groupMembersUri,
                new String[] {
                        "email_address",
                        "is_pending"
                },
                null, null, null);
        if (cursor == null) {
            throw new PersistenceException("Null cursor getting group members on uri, " + groupMembersUri);
        }
        try {
            while (cursor.moveToNext()) {
                String emailAddress = cursor.getString(0);
                // A member counts as pending only when the stored value is 1.
                boolean isPending = cursor.getInt(1) == 1;
                GroupMember gm = new GroupMember(emailAddress, isPending);
                members.add(gm);
            }
        } finally {
            cursor.close();
        }
        return members;
    }

    /**
     * Replaces the whole member list in one batch: one delete of all members, then one insert per
     * given member.
     */
    public void setGroupMembers(Group group, Collection<GroupMember> groupMembers) throws PersistenceException {
        ContentResolver cr = context.getContentResolver();
        Uri groupMembersUri = getUriForGroup(group.getId()).buildUpon().appendPath("members").build();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The delete comes first so that the inserts that follow are the only members left. With
        // an empty collection the batch just clears the members.
        operations.add(ContentProviderOperation.newDelete(groupMembersUri).build());
        for (GroupMember groupMember : groupMembers) {
            ContentValues values = new ContentValues();
            values.put("email_address", groupMember.getEmailAddress());
            values.put("is_pending", groupMember.isPending());
            operations.add(ContentProviderOperation.newInsert(groupMembersUri)
                    .withValues(values).build());
        }
        try {
            cr.applyBatch(baseUri.getAuthority(), operations);
            // Notifies the group's id and uuid URIs, which is what GroupObserver listens on.
            notifyGroupChange(cr, group);
        } catch (RemoteException | OperationApplicationException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * The result is a set of strings, so the same trackr id stored twice comes back once.
     */
    public Collection<String> getTrackrIds(long id) throws PersistenceException {
        Set<String> trackrIds = new HashSet<>();
        ContentResolver cr = context.getContentResolver();
        Uri trackrsUri = getUriForGroup(id).buildUpon().appendPath("trackrs").build();
        Cursor cursor = cr.query(trackrsUri,
                new String[] {
                        "trackr_id"
                },
                null, null, null);
        if (cursor == null) {
            throw new PersistenceException("Null cursor getting group trackrs on uri, " + trackrsUri);
        }
        try {
            while (cursor.moveToNext()) {
                String trackrId = cursor.getString(0);
                trackrIds.add(trackrId);
            }
        } finally {
            cursor.close();
        }
        return trackrIds;
    }

    /**
     * Works like setGroupMembers: clear the trackrs, then insert one row per id. A duplicate id in
     * the input is inserted once per occurrence.
     */
    public void setTrackrs(Group group, Collection<String> trackrIds) throws PersistenceException {
        ContentResolver cr = context.getContentResolver();
        Uri trackrsUri = getUriForGroup(group.getId()).buildUpon().appendPath("trackrs").build();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newDelete(trackrsUri).build());
        for (String trackrId : trackrIds) {
            ContentValues values = new ContentValues();
            values.put("trackr_id", trackrId);
            operations.add(ContentProviderOperation.newInsert(trackrsUri)
                    .withValues(values).build());
        }
        try {
            cr.applyBatch(baseUri.getAuthority(), operations);
            notifyGroupChange(cr, group);
        } catch (RemoteException | OperationApplicationException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Both URIs are notified, because observers register with notifyForDescendants false and so
     * only see changes on the exact URI they registered.
     */
    void notifyGroupChange(ContentResolver cr, Group group) {
        cr.notifyChange(getUriForGroup(group.getId()), null, false);
        cr.notifyChange(getUriForGroupUuid(group.getUuid()), null, false);
    }
}

/*
 * Stores and reads place records for trackers through a content provider whose authority comes
 * from manifest metadata. The constructor builds one base URI under "places", which is used for
 * inserts. getUriForPlaces derives a per-tracker URI from it for the query, for forget and for the
 * delete that opens setPlaces. Each write method maps a place's nine fields onto the same column
 * names that getPlaces reads back, so a renamed column must change in all of them.
 */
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
import java.util.HashSet;
import java.util.Set;

public class PlacePersistor {
    private final Context context;
    private final Uri baseUri;

    public PlacePersistor(Context context) {
        this.context = context;
        // The authority must be declared under this metadata key, and the same authority is later
        // passed to applyBatch in setPlaces.
        String authority = ManifestMetadata.getString(context, "com.trackr.provider.authority");
        baseUri = new Uri.Builder().scheme("content").authority(authority).appendPath("places").build();
    }

    private Uri getUriForPlaces(String trackerId) {
        return baseUri.buildUpon().appendPath("tracker_id").appendPath(trackerId).build();
    }

    /**
     * Inserts one row and returns a Place whose id is parsed from the last path segment of the URI
     * that the provider returns for the new row.
     */
    public Place create(long lastSeen, long count, float radius, double longitude, double latitude, long firstSeen, String trackerId, String seenByType, String seenByName) throws PersistenceException {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("last_seen", lastSeen);
        values.put("count", count);
        values.put("radius", radius);
        values.put("longitude", longitude);
        values.put("latitude", latitude);
        values.put("first_seen", firstSeen);
        values.put("tracker_id", trackerId);
        values.put("seen_by_type", seenByType);
        values.put("seen_by_name", seenByName);
        Uri uri = resolver.insert(baseUri, values);
        return new Place(ContentUris.parseId(uri), lastSeen, count, radius, longitude, latitude, firstSeen, trackerId, seenByType, seenByName);
    }

    /**
     * Does the same insert as the field-by-field overload, taking the values from an existing
     * Place; the result is a new Place that carries the provider's id.
     */
    public Place create(Place myNewPlace) throws PersistenceException {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("last_seen", myNewPlace.getLastSeen());
        values.put("count", myNewPlace.getCount());
        values.put("radius", myNewPlace.getRadius());
        values.put("longitude", myNewPlace.getLongitude());
        values.put("latitude", myNewPlace.getLatitude());
        values.put("first_seen", myNewPlace.getFirstSeen());
        values.put("tracker_id", myNewPlace.getTrackerId());
        values.put("seen_by_type", myNewPlace.getSeenByType());
        values.put("seen_by_name", myNewPlace.getSeenByName());
        Uri uri = resolver.insert(baseUri, values);
        return new Place(ContentUris.parseId(uri), myNewPlace.getLastSeen(), myNewPlace.getCount(), myNewPlace.getRadius(), myNewPlace.getLongitude(), myNewPlace.getLatitude(), myNewPlace.getFirstSeen(), myNewPlace.getTrackerId(), myNewPlace.getSeenByType(), myNewPlace.getSeenByName());
    }


    /**
     * Replaces all stored places of trackerId with the given set in a single batch.
     */
    public void setPlaces(Set<Place> places, String trackerId) throws PersistenceException {
        ContentResolver resolver = context.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The delete is queued first so that it cannot remove the inserts after it; with an empty
        // set the batch holds only this delete and the tracker's places are cleared.
        operations.add(ContentProviderOperation.newDelete(getUriForPlaces(trackerId)).build());

        for (Place place : places) {
            ContentValues values = new ContentValues();
            values.put("last_seen", place.getLastSeen());
            values.put("count", place.getCount());
            values.put("radius", place.getRadius());
            values.put("longitude", place.getLongitude());
            values.put("latitude", place.getLatitude());
            values.put("first_seen", place.getFirstSeen());
            // Each row's tracker id comes from the Place itself; the trackerId argument only
            // chooses what is deleted.
            values.put("tracker_id", place.getTrackerId());
            values.put("seen_by_type", place.getSeenByType());
            values.put("seen_by_name", place.getSeenByName());
            operations.add(ContentProviderOperation.newInsert(baseUri).withValues(values).build());
        }
        try {
            // Provider failures in the batch are wrapped in PersistenceException.
            resolver.applyBatch(baseUri.getAuthority(), operations);
        } catch (RemoteException | OperationApplicationException e) {
            throw new PersistenceException(e);
        }

    }


    /**
     * Returns an empty set, not null, when the tracker has no rows.
     */
    public Set<Place> getPlaces(String trackerId) throws PersistenceException {
        HashSet<Place> places = new HashSet<>();
        ContentResolver cr = context.getContentResolver();
        // try-with-resources closes the cursor on every exit, including the exception thrown just
        // below.
        try (Cursor c = cr.query(getUriForPlaces(trackerId), null, null, null, null)) {
            if (c == null) {
                throw new PersistenceException("Cursor is null to " + baseUri.toString());
            }
            if (c.getCount() > 0) {
                final int idIndex = c.getColumnIndex("_id");
                final int lastSeenIndex = c.getColumnIndex("last_seen");
                final int countIndex = c.getColumnIndex("count");
                final int radIndex = c.getColumnIndex("radius");
                final int longIndex = c.getColumnIndex("longitude");
                final int latIndex = c.getColumnIndex("latitude");
                final int firstSeenIndex = c.getColumnIndex("first_seen");
                final int seenByTypeIndex = c.getColumnIndex("seen_by_type");
                final int seenByNameIndex = c.getColumnIndex("seen_by_name");
                while (c.moveToNext()) {
                    // The tracker id is taken from the argument rather than the cursor; rows that
                    // compare equal under Place's equals and hashCode collapse into one set entry.
                    places.add(new Place(
                            c.getLong(idIndex),
                            c.getLong(lastSeenIndex),
                            c.getLong(countIndex),
                            c.getFloat(radIndex),
                            c.getDouble(longIndex),
                            c.getDouble(latIndex),
                            c.getLong(firstSeenIndex),
                            trackerId,
                            c.getString(seenByTypeIndex),
                            c.getString(seenByNameIndex)));
                }
            }
        }
        return places;
    }

    /**
     * Deletes every place stored for the tracker through the per-tracker URI.
     */
    public void forget(String trackerId) throws PersistenceException {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(getUriForPlaces(trackerId), null, null);
    }
}

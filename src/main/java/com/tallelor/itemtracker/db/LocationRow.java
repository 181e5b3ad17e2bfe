package com.tallelor.itemtracker.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One row of the legacy peripheral_location_table, copied from the cursor's current position.
 * A NULL column reads back as null.
 */
public class LocationRow {

    private final ContentValues values = new ContentValues();

    /**
     * @param columns the columns to copy; each must be in the cursor's projection
     */
    public LocationRow(Cursor cursor, String[] columns) {
        for (String column : columns) {
            int index = cursor.getColumnIndexOrThrow(column);
            // Reals are kept as doubles, since their text form is rounded to 15 digits.
            if (cursor.getType(index) == Cursor.FIELD_TYPE_FLOAT) {
                values.put(column, cursor.getDouble(index));
            } else {
                values.put(column, cursor.getString(index));
            }
        }
    }

    public String getDeviceAddress() {
        return values.getAsString("address");
    }

    public Double getLat() {
        return values.getAsDouble("latitude");
    }

    public Double getLon() {
        return values.getAsDouble("longitude");
    }

    public Float getAccuracy() {
        return values.getAsFloat("accuracy");
    }
}

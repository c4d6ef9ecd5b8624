/*
 * SQLite store with one row per geofence, keyed by identifier. populateLocation swaps in a new
 * list inside one transaction, and every geofence starts as not entered. getAllLocations reads the
 * rows back, and doEnter and doExit flip a single row's entered flag.
 */
package com.pelteno.insider.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelteno.insider.Insider;
import com.pelteno.insider.models.LocationModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the geofences the server answered, with the entered flag the poll service keeps.
 */
public class LocationDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "insider_locations.db";
    /**
     * Raising it runs onUpgrade, which drops every stored geofence.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_LOCATIONS = "locations";
    /**
     * These column names double as the JSON keys populateLocation reads from each geofence.
     */
    private static final String KEY_IDENTIFIER = "identifier";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_RADIUS = "radius";
    private static final String KEY_ENTERED = "entered";

    public LocationDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Identifier is the primary key; entered is a 0/1 integer flag that defaults to 0.
        db.execSQL("CREATE TABLE " + TABLE_LOCATIONS + " (" + KEY_IDENTIFIER + " TEXT PRIMARY KEY, "
                + KEY_LATITUDE + " REAL, " + KEY_LONGITUDE + " REAL, " + KEY_RADIUS + " REAL, "
                + KEY_ENTERED + " INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: stored rows are lost until the next populateLocation.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
        onCreate(db);
    }

    /**
     * Replaces the stored geofences with the given list; if any entry is malformed, the stored
     * list stays as it was.
     */
    public void populateLocation(JSONArray geofences) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // The delete and all inserts commit together, and only if setTransactionSuccessful is
            // reached.
            db.beginTransaction();
            // Deleting first makes the new list replace the old one instead of merging with it.
            db.delete(TABLE_LOCATIONS, null, null);
            for (int i = 0; i < geofences.length(); i++) {
                JSONObject geofence = geofences.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put(KEY_IDENTIFIER, geofence.getString(KEY_IDENTIFIER));
                values.put(KEY_LATITUDE, geofence.getDouble(KEY_LATITUDE));
                values.put(KEY_LONGITUDE, geofence.getDouble(KEY_LONGITUDE));
                values.put(KEY_RADIUS, geofence.getDouble(KEY_RADIUS));
                // Every refreshed geofence starts as not entered, even one that was entered
                // before.
                values.put(KEY_ENTERED, 0);
                // A duplicate identifier within one list replaces the earlier row, so the last
                // entry wins.
                db.insertWithOnConflict(TABLE_LOCATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // A missing key or wrong type throws before this line, so endTransaction rolls back
            // the delete as well.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        } finally {
            // A separate try, so a failure while ending the transaction is logged instead of
            // escaping.
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                Insider.Instance.putErrorLog(e);
            }
        }
    }

    public ArrayList<LocationModel> getAllLocations() {
        ArrayList<LocationModel> locations = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The column order here fixes the indices 0–4 read below.
            cursor = getReadableDatabase().query(TABLE_LOCATIONS, new String[]{KEY_IDENTIFIER, KEY_LATITUDE,
                    KEY_LONGITUDE, KEY_RADIUS, KEY_ENTERED}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                locations.add(new LocationModel(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2),
                        cursor.getDouble(3), cursor.getInt(4)));
            }
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Empty on an empty table or an early error; an error partway through returns the rows
        // read so far.
        return locations;
    }

    public void doEnter(String identifier) {
        setEntered(identifier, 1);
    }

    public void doExit(String identifier) {
        setEntered(identifier, 0);
    }

    /**
     * An unknown identifier updates no rows and raises no error.
     */
    private void setEntered(String identifier, int entered) {
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_ENTERED, entered);
            getWritableDatabase().update(TABLE_LOCATIONS, values, KEY_IDENTIFIER + " = ?", new String[]{identifier});
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }
}

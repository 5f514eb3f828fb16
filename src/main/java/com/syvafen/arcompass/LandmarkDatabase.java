/*
 * Keeps landmarks in a single SQLite table and tracks which one is selected, through one lazily
 * created process-wide instance. openDatabase must run before any query or write: it opens the
 * database, restores the selection by the id saved in default preferences, then imports waypoints
 * from a stored track. closeDatabase releases the database and writes the selection id back, so
 * the selection survives restarts. Inserting a new landmark makes it the selection, and deleting
 * the selected one clears it.
 */
package com.syvafen.arcompass;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class LandmarkDatabase {
    /**
     * readLandmark reads columns by these positions, so reordering this array changes which column
     * each index returns.
     */
    private static final String[] projection = new String[]{
            "_id", // 0
            "grp", // 1
            "name", // 2
            "lat", // 3
            "lon" // 4
    };
    private DatabaseHelper helper;
    private SQLiteDatabase database;
    private Landmark selected;

    /**
     * The instance is built when this holder class is first touched, by getInstance or
     * openInstance, and JVM class initialization makes that creation happen once.
     */
    private static final class InstanceHolder{
        static final LandmarkDatabase instance = new LandmarkDatabase();
    }

    public static LandmarkDatabase getInstance(){
        return InstanceHolder.instance;
    }

    public static LandmarkDatabase openInstance(Context context){
        LandmarkDatabase instance = InstanceHolder.instance;
        instance.openDatabase(context);
        return instance;
    }

    private LandmarkDatabase(){
        selected = null;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "Landmarks.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // An INTEGER PRIMARY KEY column aliases SQLite's rowid, so insert returns the new
            // row's _id.
            db.execSQL("CREATE TABLE landmarks" +
                    " (_id INTEGER PRIMARY KEY," +
                    "grp INTEGER DEFAULT \"-1\"," +
                    "name TEXT," +
                    "lat DOUBLE," +
                    "lon DOUBLE" +
                    ")");
            db.execSQL("CREATE INDEX group_index ON landmarks (grp)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private Landmark readLandmark(Cursor cursor){
        Landmark landmark = new Landmark();
        // Column 1, grp, is not read, so landmarks loaded here keep the default group of −1.
        landmark.id = cursor.getLong(0);
        landmark.name = cursor.getString(2);
        landmark.setCoordinates(cursor.getDouble(3), cursor.getDouble(4));
        return landmark;
    }

    // Imports waypoints of a previously stored track as landmarks, then drops the track.
    private void restoreTrack(Context context){
        final SharedPreferences preferences = context.getSharedPreferences("tracks", Context.MODE_PRIVATE);
        if(preferences.contains("track")){
            try{
                // The "waypoints" field is a string holding a JSON array, and each array element
                // is in turn a string holding one landmark object.
                JSONObject object = new JSONObject(preferences.getString("track", ""));
                JSONArray array = new JSONArray(object.getString("waypoints"));
                Landmark chosen = null;
                for(int i = 0; i < array.length(); ++i){
                    // Parsed waypoints carry id −1, so each save inserts a new row and makes that
                    // waypoint the selection.
                    Landmark landmark = Landmark.fromJson(array.getString(i));
                    saveLandmark(landmark);
                    // waypoint_index is compared with the loop position, so index 2 picks the
                    // third waypoint; −1 or an index past the end leaves the last inserted
                    // waypoint selected.
                    if(i == preferences.getInt("waypoint_index", -1))
                        chosen = landmark;
                }
                // each insert became the selection: the chosen waypoint takes it back
                if(chosen != null)
                    selected = chosen;
                // Reached only when every waypoint was saved; an exception earlier skips this
                // removal and leaves the track stored for the next open.
                preferences.edit().remove("track").commit();
            }
            catch (Exception ignored){
            }
        }
    }

    public void closeDatabase(Context context){
        // A second close, or a close without an open, finds helper null and does nothing,
        // including not saving the selection.
        if (helper != null) {
            helper.close();
            database = null;
            helper = null;
            saveSelection(context);
        }
    }

    public void deleteLandmark(long id){
        // The selection is cleared only when its id matches; deleting an id with no row leaves
        // everything unchanged.
        database.delete("landmarks", "_id = " + id, null);
        if(selected != null && selected.id == id)
            selected = null;
    }

    /**
     * The caller owns the returned cursor and must close it; its columns follow the projection
     * order.
     */
    Cursor queryAll(){
        return database.query("landmarks", projection, null, null, null, null, null);
    }

    public Landmark getSelected(){
        return selected;
    }

    public Landmark findLandmark(long id){
        // Negative ids, such as the −1 of an unsaved landmark, return null without querying.
        if(id < 0) return null;

        Landmark result = null;
        Cursor cursor = database.query("landmarks",
                projection,
                "_id = " + id,
                null, null, null, null);

        if(cursor.moveToFirst()){
            result = readLandmark(cursor);
        }

        cursor.close();
        return result;
    }

    public void openDatabase(Context context){
        // A non-null helper turns repeated opens into no-ops, so the selection and track are
        // restored once per open/close cycle.
        if (helper == null) {
            helper = new DatabaseHelper(context);
            database = helper.getWritableDatabase();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            long id = preferences.getLong("selected_landmark", -1);
            // selectLandmark queries the database just opened; an id whose row is gone leaves the
            // selection null.
            if (id != -1)
                selectLandmark(id);
            else
                selected = null;
            // Runs after the saved selection is restored, so an imported track's chosen or last
            // inserted waypoint replaces it.
            restoreTrack(context);
        }
    }

    public void saveSelection(Context context){
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong("selected_landmark", selected != null ? selected.id : -1)
                .commit();
    }

    public void saveLandmark(Landmark landmark){
        ContentValues values = new ContentValues();
        values.put("grp", landmark.group);
        values.put("name", landmark.name);
        values.put("lat", landmark.location.getLatitude());
        values.put("lon", landmark.location.getLongitude());

        // A known id is written with REPLACE, overwriting the row with that _id or inserting it;
        // if it matches the selection, the selection now points at this object.
        if(landmark.id != -1) {
            values.put("_id", landmark.id);
            database.insertWithOnConflict("landmarks", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            if(selected != null && landmark.id == selected.id)
                selected = landmark;
        }
        else {
            // SQLiteDatabase.insert returns −1 on failure, in which case the id stays −1 while
            // this object still becomes the selection.
            landmark.id = database.insert("landmarks", null, values);
            selected = landmark;
        }
    }

    public void selectLandmark(long id){
        // Null when no row has this id.
        selected = findLandmark(id);
    }
}

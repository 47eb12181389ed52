/*
 * Keeps each controller of the settings as a row in the controllers table: its instance id as the
 * key and the whole map as JSON text made by JSONParser. One instance serves the whole app.
 * SettingsManager.load hands over the full list through replaceControllers.
 * getControllerByInstanceId reads a single controller back and parses it into a new map.
 */
package com.zentetix.miacore.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's database: the controllers of the settings, each kept as JSON text under its instance
 * id.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    private static final String NAME = "settings.db";

    /**
     * Raising VERSION makes onUpgrade run on existing installs, which drops the stored controllers
     * instead of migrating them.
     */
    private static final int VERSION = 1;

    private static SQLiteHelper instance;

    private SQLiteHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    public static synchronized SQLiteHelper getInstance(Context context) {
        if (instance == null) {
            // Holding the application context rather than the caller's lets this singleton outlive
            // any one activity.
            instance = new SQLiteHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE controllers (instance_id TEXT PRIMARY KEY, controller TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS controllers");
        onCreate(db);
    }

    /**
     * Replaces the stored controllers with these.
     */
    public void replaceControllers(List<? extends Map<String, String>> controllers) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and all inserts share one transaction, so a failure before
        // setTransactionSuccessful rolls back the delete and the previous controllers stay.
        db.beginTransaction();
        try {
            db.delete("controllers", null, null);
            for (Map<String, String> controller : controllers) {
                ContentValues values = new ContentValues();
                values.put("instance_id", controller.get("instance_id"));
                values.put("controller", JSONParser.getInstance().encode(controller));
                // With CONFLICT_REPLACE, two controllers that share an instance_id leave only the
                // later one in the table.
                db.insertWithOnConflict("controllers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The controller with this instance id, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public ConcurrentHashMap<String, String> getControllerByInstanceId(String instanceId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT controller FROM controllers WHERE instance_id = ?", new String[]{instanceId});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new ConcurrentHashMap<String, String>(JSONParser.getInstance().parse(cursor.getString(0), HashMap.class));
        } finally {
            // Runs on the early null return as well, so the cursor is closed on every path.
            cursor.close();
        }
    }
}

package com.zentetix.miacore.attendances.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The attendance service's database, which outlives the app's restart: the last events and
 * tickets fetched (each kept as JSON text under its id, a ticket under its event and code) and
 * the registrations queued to be sent, oldest first.
 */
public class AttendanceStore extends SQLiteOpenHelper {

    private static final String NAME = "attendances.db";

    private static final int VERSION = 1;

    /**
     * A queued registration: where and how to send it, and what.
     */
    public static class Registration {
        public final long id;
        public final String endpoint;
        public final String method;
        public final JSONObject headers;
        public final JSONObject registration;

        Registration(long id, String endpoint, String method, JSONObject headers, JSONObject registration) {
            this.id = id;
            this.endpoint = endpoint;
            this.method = method;
            this.headers = headers;
            this.registration = registration;
        }
    }

    public AttendanceStore(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (id TEXT PRIMARY KEY, event TEXT NOT NULL)");
        db.execSQL("CREATE TABLE tickets (event TEXT NOT NULL, code TEXT NOT NULL, ticket TEXT NOT NULL, PRIMARY KEY (event, code))");
        db.execSQL("CREATE TABLE registrations (id INTEGER PRIMARY KEY AUTOINCREMENT, endpoint TEXT NOT NULL, method TEXT, headers TEXT, registration TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS tickets");
        db.execSQL("DROP TABLE IF EXISTS registrations");
        onCreate(db);
    }

    /**
     * Keeps the event (replacing the one with its id); the last kept comes last in getEvents.
     */
    public void putEvent(String id, JSONObject event) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("event", event.toString());
        getWritableDatabase().insertWithOnConflict("events", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Keeps the ticket of that event (replacing the one with its code).
     */
    public void putTicket(String event, JSONObject ticket) {
        ContentValues values = new ContentValues();
        values.put("event", event != null ? event : "");
        values.put("code", ticket.optString("code"));
        values.put("ticket", ticket.toString());
        getWritableDatabase().insertWithOnConflict("tickets", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<JSONObject> getEvents() {
        return list("SELECT event FROM events ORDER BY rowid", new String[0]);
    }

    /**
     * The event with that id, or null when none is kept.
     */
    public JSONObject getEvent(String id) {
        List<JSONObject> events = list("SELECT event FROM events WHERE id = ?", new String[]{id});
        return events.isEmpty() ? null : events.get(0);
    }

    public List<JSONObject> getTickets(String event) {
        return list("SELECT ticket FROM tickets WHERE event = ? ORDER BY rowid", new String[]{event});
    }

    /**
     * The ticket with that code, of that event or (a null event) of any; null when none is kept.
     */
    public JSONObject getTicket(String event, String code) {
        List<JSONObject> tickets = event != null
                ? list("SELECT ticket FROM tickets WHERE event = ? AND code = ?", new String[]{event, code})
                : list("SELECT ticket FROM tickets WHERE code = ?", new String[]{code});
        return tickets.isEmpty() ? null : tickets.get(0);
    }

    /**
     * Queues the registration, to be sent to the endpoint with the method and headers; its id.
     */
    public long queue(String endpoint, String method, JSONObject headers, JSONObject registration) {
        ContentValues values = new ContentValues();
        values.put("endpoint", endpoint);
        values.put("method", method);
        values.put("headers", headers != null ? headers.toString() : null);
        values.put("registration", registration.toString());
        return getWritableDatabase().insert("registrations", null, values);
    }

    /**
     * The oldest queued registration, or null when none is.
     */
    public Registration next() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, endpoint, method, headers, registration FROM registrations ORDER BY id LIMIT 1", new String[0]);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new Registration(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                    cursor.isNull(3) ? null : new JSONObject(cursor.getString(3)), new JSONObject(cursor.getString(4)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
    }

    public void remove(long registration) {
        getWritableDatabase().delete("registrations", "id = ?", new String[]{String.valueOf(registration)});
    }

    private List<JSONObject> list(String sql, String[] args) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                result.add(new JSONObject(cursor.getString(0)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return result;
    }
}

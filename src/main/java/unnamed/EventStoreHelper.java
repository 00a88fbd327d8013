/*
 * An SQLiteOpenHelper for the event store. On first open it creates one events table with an
 * integer _id key, a required context_id and a blob payload, and it hands out the writable
 * database. The version passed to the constructor decides when onUpgrade runs, and onUpgrade
 * leaves the schema unchanged.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The event store's database helper: one events table, created at the schema version.
 */
public final class EventStoreHelper extends SQLiteOpenHelper {
    public static final int SCHEMA_VERSION = 1;

    /** The wall clock the store stamps uploads with. */
    public interface Clock {
        long getTime();
    }

    /**
     * Reads System.currentTimeMillis, so stamps are in epoch milliseconds.
     */
    public final Clock clock = System::currentTimeMillis;

    public EventStoreHelper(int version, Context context, String name) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, payload BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opens or creates the database on demand; on first use this can run onCreate.
     */
    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }
}

/*
 * Keeps a per-process SQLite database with one table, terminal, holding a mobile number and the
 * key the server issued for it. getInstance hands out a single shared helper built on the
 * application context. saveTerminal replaces whatever row exists, and getLiveTerminal returns a
 * cursor over the rows for the caller to read and close.
 */
package link.elink.shoptag.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance;

    /**
     * Synchronized, so two threads calling at once still get one helper. Only the application
     * context is stored, so the static field never holds an activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, "dandia.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE terminal (mobile TEXT, terminalkey TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // getReadableDatabase opens the helper again after a caller has closed it.
    public Cursor getLiveTerminal() {
        // The caller owns the returned cursor and must close it. An empty table gives a cursor
        // whose moveToFirst is false, which TagSyncService uses to mean no key has been fetched
        // yet.
        return getReadableDatabase().rawQuery("SELECT mobile, terminalkey FROM terminal", null);
    }

    // The phone holds one terminal: the key the server gave last.
    public void saveTerminal(String mobile, String terminalkey) {
        ContentValues values = new ContentValues();
        values.put("mobile", mobile);
        values.put("terminalkey", terminalkey);
        SQLiteDatabase db = getWritableDatabase();
        // Clearing every row before the insert keeps the table at one row at most, so a caller
        // reading only the first row always gets the latest pair.
        db.delete("terminal", null, null);
        db.insert("terminal", null, values);
    }
}

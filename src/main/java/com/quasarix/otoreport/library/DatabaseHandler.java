/*
 * Wraps the SQLite file otoreport.db in one shared helper. getInstance hands out the instance
 * built on the application context, and onCreate lays out the single user table. getUserDetails
 * reads the stored member back as a map keyed by column name, and updateTable changes a row in
 * place. isNumeric is a standalone string check kept alongside.
 */
package com.quasarix.otoreport.library;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * The app's local database. The table "user" holds the signed-in member in its row with id 1.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    private static DatabaseHandler instance;
    private final Context context;

    private DatabaseHandler(Context context) {
        super(context, "otoreport.db", null, 1);
        this.context = context;
    }

    /**
     * One instance for the application.
     */
    public static synchronized DatabaseHandler getInstance(Context context) {
        // The first call builds a new helper, and so does a call with another application context.
        // Within one application the same instance is returned, so every screen shares one
        // database.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DatabaseHandler(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every member value, saldo and poin included, is TEXT, so numbers come back as strings.
        db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY, idmem TEXT, kunci TEXT, nama TEXT, "
                + "saldo TEXT, komisi TEXT, poin TEXT, flashnews TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising the version passed to the constructor drops the table and the stored member with
        // it.
        db.execSQL("DROP TABLE IF EXISTS user");
        onCreate(db);
    }

    /**
     * Column name to value of the stored member, or an empty map when nobody is signed in.
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        // LIMIT 1 without ORDER BY reads whichever row SQLite returns first. Try-with-resources
        // closes the cursor even when reading fails.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM user LIMIT 1", null)) {
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Columns never written come back as null under their key, so a key being
                    // present does not mean it has a value.
                    user.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        }
        return user;
    }

    /**
     * The SET clause is given ready by the caller; the row id goes in as a parameter.
     */
    public void updateTable(String table, String setClause, String id) {
        // Only the id is bound. A null id binds as SQL NULL, which matches no row, so nothing
        // changes.
        getWritableDatabase().execSQL("UPDATE " + table + " SET " + setClause + " WHERE id = ?", new Object[]{id});
    }

    public static boolean isNumeric(String str) {
        // The whole string must match: an optional minus, at least one digit, and an optional
        // fraction with digits after the point. So "-4.5" passes while "", ".5", "1." and "+1"
        // fail, and null throws.
        return str.matches("-?\\d+(\\.\\d+)?");
    }
}

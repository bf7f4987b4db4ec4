/*
 * Gives static access to one SQLite file, webweaver.db, whose tables come from SCHEMA on first
 * open. Every method reaches it through getDatabase; readList fills objects via
 * AbstractModelObject.readFrom, getCount and exec run raw SQL, and replace swaps a set of rows for
 * JSON rows in one transaction.
 */
package de.renvino.webweaver.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.renvino.webweaver.WebWeaverApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The app's SQLite database. Rows are read into the model class of api.model that is named like
 * the table.
 */
public class DataSource {

    /**
     * onCreate runs these only when the file does not exist yet; with version 1 and an empty
     * onUpgrade an existing file keeps its tables. Column names match the fields readFrom fills,
     * and replace stores JSON booleans as 1 or 0.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE Message (_id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT, fromMe INTEGER, delivered INTEGER, errorText TEXT)",
            "CREATE TABLE MailFolder (_id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT, folderId TEXT, name TEXT, inbox INTEGER)",
            "CREATE TABLE Email (_id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT, folderId TEXT, id TEXT, messageId TEXT, subject TEXT, "
                    + "fromName TEXT, fromAddress TEXT, date TEXT, unread INTEGER, hasAttachment INTEGER, body TEXT)",
            "CREATE TABLE CourseletResult (_id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT, login TEXT, courseletId TEXT, completed INTEGER, "
                    + "corrected INTEGER, conversation INTEGER, unread INTEGER, updateTimestamp INTEGER)"
    };

    private static SQLiteOpenHelper helper;
    private static Context helperContext;

    private static SQLiteDatabase getDatabase() {
        Context context = WebWeaverApplication.getContext();
        if (helper == null || helperContext != context) {
            if (helper != null) {
                helper.close();
            }
            helperContext = context;
            helper = new SQLiteOpenHelper(context, "webweaver.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    for (String sql : SCHEMA) {
                        db.execSQL(sql);
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper.getWritableDatabase();
    }

    public static void exec(String sql) {
        getDatabase().execSQL(sql);
    }

    public static ArrayList<AbstractModelObject> readList(String table, String where, String... whereArgs) {
        ArrayList<AbstractModelObject> rows = new ArrayList<>();
        // where goes into the SQL as text and its ? marks are bound from whereArgs in order; the
        // cursor closes when the block ends. Example: readList("Email", "user = ?", user) gives
        // Email objects.
        try (Cursor cursor = getDatabase().rawQuery("SELECT * FROM " + table + " WHERE " + where, whereArgs)) {
            // The class must extend AbstractModelObject and have a no-argument constructor; a
            // missing class or constructor ends as IllegalArgumentException.
            Class<?> type = Class.forName("de.renvino.webweaver.api.model." + table);
            while (cursor.moveToNext()) {
                AbstractModelObject row = (AbstractModelObject) type.getDeclaredConstructor().newInstance();
                row.readFrom(cursor);
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no model for " + table, e);
        }
        return rows;
    }

    public static int getCount(String table, String where) {
        // Nothing is bound, so where must carry its values itself; the count is the single result
        // value.
        return (int) DatabaseUtils.longForQuery(getDatabase(), "SELECT COUNT(*) FROM " + table + " WHERE " + where, null);
    }

    /**
     * Replaces the rows that match where by the given JSON rows, each extended by the common
     * values. The JSON keys are the column names; arrays and objects in a row are left out.
     */
    public static void replace(String table, String where, String[] whereArgs, JSONArray rows, ContentValues common) throws JSONException {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            // Delete and inserts share the transaction: when a JSON read or insertOrThrow fails,
            // endTransaction runs without success and the old rows stay.
            db.delete(table, where, whereArgs);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // Common values go in first, so a JSON key of the same name replaces them.
                // Example: common user=u with {"courseletId":"c1","completed":true} gives user=u,
                // courseletId=c1, completed=1.
                ContentValues values = new ContentValues(common);
                for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = row.get(key);
                    if (value instanceof Boolean) {
                        values.put(key, (Boolean) value ? 1 : 0);
                    } else if (!(value instanceof JSONArray || value instanceof JSONObject)) {
                        values.put(key, value.toString());
                    }
                }
                // A key with no matching column makes this throw, which rolls the whole replace
                // back.
                db.insertOrThrow(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}

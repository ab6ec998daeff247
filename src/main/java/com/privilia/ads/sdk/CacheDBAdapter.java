/*
 * Keeps a SQLite table that maps each cached URL to a local file path and two epoch-millisecond
 * times, creation and last read. query refreshes the last-read time on every hit. clean uses both
 * times to delete files that are over a day old and unread for an hour, and then their rows. open
 * must run before any other method, since all of them use the database it assigns.
 */
package com.privilia.ads.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

final class CacheDBAdapter {
    private static final String DATABASE_NAME = "privilia_sdk_cache.db";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_TABLE = "cache";
    private static final long millisOfDay = 24 * 60 * 60 * 1000;
    private static final long millisOfHour = 60 * 60 * 1000;
    private static final String URL = "url";
    private static final String DATE = "date";
    private static final String LAST_ACCESSED = "last_accessed";
    private static final String FILENAME = "filename";

    /**
     * url is the primary key, so each URL has at most one row; the DATETIME columns hold the long
     * millisecond values put into them.
     */
    private static final String DATABASE_CREATE =
            "CREATE TABLE " + DATABASE_TABLE + "( "
                    + URL + " TEXT PRIMARY KEY, " + DATE + " DATETIME, "
                    + LAST_ACCESSED + " DATETIME, " + FILENAME + " TEXT);";

    private DbHelper dbHelper;
    private SQLiteDatabase db;

    private static final String[] columns = {URL, DATE, LAST_ACCESSED, FILENAME};
    /**
     * Shared by all instances; because it starts at 0, the first clean in each process always
     * runs.
     */
    private static long lastCleanTime = 0;

    static class Result {
        String url;
        long date;
        long lastAccessed;
        String filename;
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        /**
         * Upgrading drops every row; the cached files themselves are not deleted here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    CacheDBAdapter(Context ctx) {
        dbHelper = new DbHelper(ctx);
    }

    synchronized CacheDBAdapter open() {
        db = dbHelper.getWritableDatabase();
        return this;
    }

    synchronized void close() {
        db.close();
    }

    /**
     * Upserts by URL, with query choosing between update and insert. query also rewrites the old
     * row's last_accessed, but the values written afterwards are what remain.
     */
    synchronized void update(Result result) {
        ContentValues values = new ContentValues();
        values.put(URL, result.url);
        values.put(DATE, result.date);
        values.put(LAST_ACCESSED, result.lastAccessed);
        values.put(FILENAME, result.filename);

        CacheDBAdapter.Result old = query(result.url);
        if (old != null) {
            db.update(DATABASE_TABLE, values, URL + "=?", new String[]{result.url});
        } else {
            db.insert(DATABASE_TABLE, null, values);
        }
    }

    /**
     * Every hit also writes now into last_accessed, so the returned lastAccessed is the read time,
     * and clean skips an entry for an hour after it is read.
     */
    synchronized CacheDBAdapter.Result query(String url) {
        Cursor c = db.query(
                DATABASE_TABLE,
                columns,
                URL + "=?",
                new String[]{ url },
                null,
                null,
                null
        );

        if (c == null) {
            return null;
        }
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }

        CacheDBAdapter.Result result = new CacheDBAdapter.Result();
        result.url = url;
        result.date = c.getLong(c.getColumnIndex(DATE));
        result.lastAccessed = System.currentTimeMillis();
        result.filename = c.getString(c.getColumnIndex(FILENAME));

        c.close();

        ContentValues values = new ContentValues();
        values.put(URL, result.url);
        values.put(DATE, result.date);
        values.put(LAST_ACCESSED, result.lastAccessed);
        values.put(FILENAME, result.filename);
        db.update(DATABASE_TABLE, values, URL + "=?", new String[]{result.url});

        return result;
    }

    synchronized void clean() {
        // Runs at most once per 24 hours per process.
        if (lastCleanTime + millisOfDay > System.currentTimeMillis()) {
            return;
        }
        lastCleanTime = System.currentTimeMillis();

        // Selects rows where both limits have passed. With now at hour 100, a row dated hour 70
        // and last read at hour 98 matches, while one last read at hour 99.5 does not.
        Cursor cursor = db.query(
                DATABASE_TABLE,
                columns,
                DATE + " + " + millisOfDay + " < " + lastCleanTime + " AND " +
                        LAST_ACCESSED + " + " + millisOfHour + " < " + lastCleanTime,
                null,
                null,
                null,
                null
        );

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String url = cursor.getString(cursor.getColumnIndex(URL));
                String filename = cursor.getString(cursor.getColumnIndex(FILENAME));

                // A row is deleted only if its file existed and was removed, so rows whose file is
                // already missing stay in the table.
                File file = new File(filename);
                if (file.exists()) {
                    if (file.delete()) {
                        delete(url);
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private synchronized void delete(String url) {
        db.delete(DATABASE_TABLE, URL + "=?", new String[]{url});
    }
}

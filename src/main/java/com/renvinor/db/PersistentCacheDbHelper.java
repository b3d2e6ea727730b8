package com.renvinor.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.renvinor.utils.LongMap;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of byte arrays by long key, in one database file. Errors surface as the
 * RuntimeExceptions of the Android database classes; callers catch them.
 */
public class PersistentCacheDbHelper {
    private static final String TABLE = "persistent_cache";

    private static class SizeEntry implements LongMap.Entry<Integer> {
        private final long key;
        private final int size;

        SizeEntry(long key, int size) {
            this.key = key;
            this.size = size;
        }

        @Override
        public long getKey() {
            return key;
        }

        @Override
        public Integer getValue() {
            return size;
        }
    }

    private final SQLiteDatabase db;

    /**
     * Opens the database file at path, creating it and its table when missing.
     */
    public PersistentCacheDbHelper(String path) {
        db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER NOT NULL UNIQUE, data BLOB NOT NULL)");
    }

    /**
     * Key and byte size of every entry, oldest write first.
     */
    public List<LongMap.Entry<Integer>> loadDb() {
        List<LongMap.Entry<Integer>> entries = new ArrayList<LongMap.Entry<Integer>>();
        Cursor cursor = db.rawQuery("SELECT id, length(data) FROM " + TABLE + " ORDER BY rowid", null);
        try {
            while (cursor.moveToNext()) {
                entries.add(new SizeEntry(cursor.getLong(0), cursor.getInt(1)));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    /**
     * Stores data under key, replacing any earlier data; the entry then counts as the newest.
     */
    public void add(long key, byte[] data) {
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO " + TABLE + " (id, data) VALUES (?, ?)");
        try {
            statement.bindLong(1, key);
            statement.bindBlob(2, data);
            statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    /**
     * Returns null when there is no entry for key.
     */
    public byte[] get(long key) {
        Cursor cursor = db.rawQuery("SELECT data FROM " + TABLE + " WHERE id = ?", new String[] { Long.toString(key) });
        try {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void remove(long key) {
        SQLiteStatement statement = db.compileStatement("DELETE FROM " + TABLE + " WHERE id = ?");
        try {
            statement.bindLong(1, key);
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    /**
     * Removes the keys from fromKey (inclusive) to toKey (exclusive).
     */
    public void removeRange(long fromKey, long toKey) {
        SQLiteStatement statement = db.compileStatement("DELETE FROM " + TABLE + " WHERE id >= ? AND id < ?");
        try {
            statement.bindLong(1, fromKey);
            statement.bindLong(2, toKey);
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    public void clear() {
        db.execSQL("DELETE FROM " + TABLE);
    }

    public void closeDb() {
        db.close();
    }
}

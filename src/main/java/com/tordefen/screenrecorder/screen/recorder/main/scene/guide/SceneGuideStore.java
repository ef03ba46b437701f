/*
 * Keeps the scene guide rows in a single SQLite table, sceneGuide, in scene.db, opened lazily
 * through one static helper. save inserts a list in one transaction, query maps matching rows back
 * to SceneGuideItem objects, and clear deletes every row. Each of the three methods is
 * synchronized on the class and closes the database when it finishes, so they do not overlap and
 * each one reopens the database through the helper.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.guide;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 场景化引导
 */

public class SceneGuideStore {
    /**
     * Column order matches the table definition and the names read back in query.
     */
    private static final String[] COLUMNS = new String[]{
            "_id",
            "pkg",
            "className",
            "type",
    };
    private static GuideDatabaseHelper helper = null;

    /**
     * Schema version is 1 and onUpgrade does nothing, so the table created in onCreate is the only
     * schema.
     */
    private static class GuideDatabaseHelper extends SQLiteOpenHelper {
        GuideDatabaseHelper(Context context) {
            super(context, "scene.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE sceneGuide (_id INTEGER PRIMARY KEY AUTOINCREMENT, pkg TEXT,className TEXT,type TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static GuideDatabaseHelper getHelper() {
        // Created on first use; this check is not synchronized itself, but every caller is a
        // synchronized method of this class.
        if (helper == null) {
            helper = new GuideDatabaseHelper(DuRecorderApplication.getAppContext());
        }
        return helper;
    }


    public synchronized static long save(List<SceneGuideItem> items) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        long row = -1;
        try {
            db.beginTransaction();
            // Index 1, the _id, is never bound and so inserts NULL, which makes SQLite assign the
            // next AUTOINCREMENT id.
            SQLiteStatement sql = db.compileStatement("INSERT INTO sceneGuide VALUES(?,?,?,?)");
            for (SceneGuideItem item : items) {
                sql.clearBindings();
                sql.bindString(2, item.getPkg());
                sql.bindString(3, item.getClassName());
                sql.bindString(4,item.getType());
                // Only the last insert's row id is kept: for three items given ids 7, 8 and 9 the
                // method returns 9, and an empty list returns -1.
                row = sql.executeInsert();
            }
            // Reached only if every insert succeeded; otherwise endTransaction rolls the batch
            // back.
            db.setTransactionSuccessful();
        } catch (SQLiteDatabaseCorruptException e) {
            Logger.info("SceneGuidePersistence","save data error e="+e.getMessage());
            // A corrupt database is reported as -1; other exceptions propagate after the finally
            // block ends the transaction and closes the database.
            row = -1;
        } finally {
            db.endTransaction();
            try {
                db.close();
            } catch (Exception e) {}
        }
        return row;
    }


    /**
     * Returns null, not an empty list, when no row matches or the query throws
     * IllegalArgumentException, so callers check for both.
     */
    synchronized static List<SceneGuideItem> query(String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query(
                    "sceneGuide",
                    COLUMNS,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder);
        } catch (IllegalArgumentException e) {
            c = null;
        }
        List<SceneGuideItem> result = null;
        // The database is closed on both paths, and the cursor is closed before the database.
        if (c == null) {
            try {
                db.close();
            } catch (Exception e) {}
        } else {
            try {
                if (c.getCount() != 0) {
                    result = new ArrayList<SceneGuideItem>(c.getCount());
                    while (c.moveToNext()) {
                        SceneGuideItem item = new SceneGuideItem();
                        item.setId(c.getInt(c.getColumnIndex("_id")));
                        item.setPkg(c.getString(c.getColumnIndex("pkg")));
                        item.setClassName(c.getString(c.getColumnIndex("className")));
                        item.setType(c.getString(c.getColumnIndex("type")));
                        result.add(item);
                    }
                }
            } finally {
                c.close();
                try {
                    db.close();
                } catch (Exception e) {}
            }
        }
        return result;
    }

    public synchronized static int clear() {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        // A null where clause deletes every row; the returned value is only logged by
        // SceneGuideParser.
        int deletedRows = db.delete("sceneGuide", null, null);
        try {
            db.close();
        } catch (Exception e) {}
        return deletedRows;
    }
}

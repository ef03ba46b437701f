/*
 * Stores recording metadata in a local SQLite table and reads it back as LocalVideo objects. Each
 * public method is synchronized and static, gets the shared helper, opens the writable database,
 * does its work and closes the database again, so every call reopens it and calls never overlap
 * within the process. Inserts and deletes run a precompiled statement inside a transaction over a
 * list, and the single-item methods wrap their argument in a one-element list. The query methods
 * swallow IllegalArgumentException and fall back to null or false.
 */
package com.tordefen.screenrecorder.screen.recorder.main.video;

import android.content.ContentValues;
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

public class VideoPersistence {
    private static final String[] projectionColumns = {
        "_id",
        "path",
        "createTime",
        "duration",
        "watermark",
        "repaired"
    };

    /**
     * Created on first use; all callers hold the class lock, so only one instance is built.
     */
    private static VideoDbHelper helper;

    private static class VideoDbHelper extends SQLiteOpenHelper {
        private static final String TABLE_NAME = "video";

        VideoDbHelper(Context context) {
            // Schema version 3; a database at a lower version goes through onUpgrade with its old
            // number the next time it is opened.
            super(context, "video.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column order here fixes the positional six-value insert: _id, path, createTime,
            // duration, watermark, repaired. createTime has TEXT affinity, so the long bound into
            // it is stored as text, and getLong converts it back.
            db.execSQL("CREATE TABLE video ("
                            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "path TEXT,"
                            + "createTime TEXT,"
                            + "duration INTEGER,"
                            + "watermark INTEGER,"
                            +"repaired INTEGER" //是否是修复过的录像
                            + ")"
            );
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each case adds the columns that version lacks, with no fall-through: a version 1
            // database gains watermark and repaired, and a version 2 database gains only repaired.
            // Existing rows get NULL in the new columns, which getLong reads as 0 and so as false.
            switch (oldVersion) {
                case 1:
                    db.execSQL("alter table video add watermark INTEGER");
                    db.execSQL("alter table video add repaired INTEGER");
                    break;
                case 2:
                    db.execSQL("alter table video add repaired INTEGER");
                    break;
                default:
                    break;
            }
        }
    }

    // lazy initialization
    private static VideoDbHelper getHelper() {
        if (helper == null) {
            helper = new VideoDbHelper(DuRecorderApplication.getAppContext());
        }
        return helper;
    }

    /**
     * Returns the new row id, or -1 if the database is corrupt.
     */
    public static synchronized long insert(LocalVideo video) {
        List<LocalVideo>  videoList = new ArrayList<>();
        videoList.add(video);
        return insertAll(videoList);
    }

    /**
     * 不要在主线程操作
     */
    public static synchronized long insertAll(List<LocalVideo> videoList) {

        SQLiteDatabase db = getHelper().getWritableDatabase();
        long rowId = -1;
        try {
            db.beginTransaction();
            SQLiteStatement statement = null;
            statement = db.compileStatement("INSERT INTO " + VideoDbHelper.TABLE_NAME
                        + " VALUES(?,?,?,?,?,?)");
            for (LocalVideo video : videoList) {
                // clearBindings leaves parameter 1 (_id) as NULL, so AUTOINCREMENT assigns the id;
                // parameters 2 to 6 follow the column order.
                statement.clearBindings();
                // bindString rejects null, so a video without a local path throws
                // IllegalArgumentException, which is not caught here; endTransaction then rolls
                // back the whole batch.
                statement.bindString(2, video.getLocalPath());
                statement.bindLong(3, video.getDate());
                statement.bindLong(4, video.getDurationMs());
                statement.bindLong(5, video.getHasWatermark() ? 1 : 0);
                statement.bindLong(6, video.isRepaired() ? 1 : 0);

                // Only the last row's id is kept: three videos that get ids 7, 8 and 9 return 9,
                // and an empty list returns -1.
                rowId = statement.executeInsert();
            }
            db.setTransactionSuccessful();
            return rowId;

        } catch (SQLiteDatabaseCorruptException e) {
            Logger.info("MediaPersistence", "save data error e=" + e.getMessage());
            rowId = -1;
        } finally {
            db.endTransaction();
            try {
                db.close();
            } catch (Exception e) {
            }
        }
        return rowId;
    }

    /**
     * 不要在主线程操作
     */
    public static synchronized ArrayList<LocalVideo> queryAll() {
        // Stays null, not an empty list, when the query fails or the table has no rows.
        ArrayList<LocalVideo> result = null;
        SQLiteDatabase db = getHelper().getWritableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query(VideoDbHelper.TABLE_NAME, projectionColumns, null, null, null, null,
                    null, null);
        } catch (IllegalArgumentException e) {

        }

        if (cursor == null) {
            try {
                db.close();
            } catch (Exception e) {
            }
            return result;
        }

        try {
            if (cursor.getCount() == 0) {
                return result;
            }
            result = new ArrayList<>(cursor.getCount());
            // No ORDER BY is given, so rows come in whatever order SQLite returns them; title,
            // cover and the other fields keep their LocalVideo defaults.
            while (cursor.moveToNext()) {
                LocalVideo item = new LocalVideo();
                item.setLocalPath(cursor.getString(cursor.getColumnIndex("path")));
                item.setDate(cursor.getLong(cursor.getColumnIndex("createTime")));
                item.setDurationMs(cursor.getLong(cursor.getColumnIndex("duration")));
                // Only 1 counts as true; 0 and NULL (read as 0) give false.
                item.setHasWatermark(cursor.getLong(cursor.getColumnIndex("watermark")) == 1);
                item.setRepaired(cursor.getLong(cursor.getColumnIndex("repaired")) == 1);
                result.add(item);
            }
        } finally {
            cursor.close();
            try {
                db.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * 不要在主线程操作
     */
    public static synchronized LocalVideo queryByPath(String path) {
        // Null when nothing matches; the returned object has no path set, because path is not in
        // the projection.
        LocalVideo result = null;
        SQLiteDatabase db = getHelper().getWritableDatabase();

        String[] projection = { "createTime", "duration", "watermark", "repaired"};
        String[] values = { path };

        Cursor cursor = null;
        try {
            cursor = db.query(VideoDbHelper.TABLE_NAME, projection, "path=?", values, null, null,
                    null, null);
        } catch (IllegalArgumentException e) {

        }

        if (cursor == null) {
            try {
                db.close();
            } catch (Exception e) {
            }
            return result;
        }

        try {
            if (cursor.getCount() == 0) {
                return result;
            }
            // Each matching row replaces the previous result, so when a path appears more than
            // once the last row returned wins.
            while (cursor.moveToNext()) {
                result = new LocalVideo();
                result.setDate(cursor.getLong(cursor.getColumnIndex("createTime")));
                result.setDurationMs(cursor.getLong(cursor.getColumnIndex("duration")));
                result.setHasWatermark(cursor.getLong(cursor.getColumnIndex("watermark")) == 1);
                result.setRepaired(cursor.getLong(cursor.getColumnIndex("repaired")) == 1);
            }
        } finally {
            cursor.close();
            try {
                db.close();
            } catch (Exception e) {
            }
        }
        return result;
    }


    /**
     * 不要在主线程操作
     */
    public static synchronized long deleteByPath(String path) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        return deleteAllPaths(paths);
    }

    /**
     * 不要在主线程操作
     */
    public static synchronized long deleteAllPaths(ArrayList<String> paths) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        long rowId = -1;
        try {
            db.beginTransaction();
            SQLiteStatement statement = null;
            statement = db.compileStatement("DELETE FROM " + VideoDbHelper.TABLE_NAME
                    + " where path=?");
            for (String path : paths) {
                statement.clearBindings();
                statement.bindString(1, path);
                // Holds only the current path's count, so the method returns the last path's
                // count, not a total: paths that match 2 rows and then 0 rows return 0. An empty
                // list returns -1.
                rowId = statement.executeUpdateDelete();
            }
            db.setTransactionSuccessful();
            return rowId;

        } catch (SQLiteDatabaseCorruptException e) {
            Logger.info("MediaPersistence", "save data error e=" + e.getMessage());
        } finally {
            db.endTransaction();
            try {
                db.close();
            } catch (Exception e) {
            }
        }
        return rowId;
    }

    /**
     * Renames the path in every matching row without a transaction and returns how many rows
     * changed, which is 0 if oldPath is absent; exceptions from update reach the caller.
     */
    public static synchronized int updatePath(String oldPath, String newPath) {
        SQLiteDatabase db = getHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("path", newPath);
        int count = db.update(VideoDbHelper.TABLE_NAME, values,
            "path=?",
            new String[] { oldPath });
        try {
            db.close();
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * 是否是加水印的录像
     */
    public synchronized static boolean isWatermarked(String path) {
        // False when the query fails, no row matches, or the column is 0 or NULL; if rows repeat,
        // the last one decides.
        boolean hasWatermark = false;
        SQLiteDatabase db = getHelper().getWritableDatabase();

        String[] projection = {"watermark"};
        String[] values = { path };

        Cursor cursor = null;
        try {
            cursor = db.query(VideoDbHelper.TABLE_NAME, projection, "path=?", values, null, null,
                    null, null);
        } catch (IllegalArgumentException e) {

        }

        if (cursor == null) {
            try {
                db.close();
            } catch (Exception e) {
            }
            return hasWatermark;
        }

        try {
            if (cursor.getCount() == 0) {
                return hasWatermark;
            }
            while (cursor.moveToNext()) {
                hasWatermark = cursor.getLong(cursor.getColumnIndex("watermark")) == 1;
            }
        } finally {
            cursor.close();
            try {
                db.close();
            } catch (Exception e) {
            }
        }
        return hasWatermark;
    }



}

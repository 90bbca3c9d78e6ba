/*
 * Stores cloud document search results in a local SQLite table through a single SQLiteOpenHelper.
 * Each document is kept whole as Gson JSON, with its guid, file name and creation time copied into
 * columns for lookup, search and ordering. The inner DAO, reached through getCloudDocSearchDao,
 * uses this helper's database and Gson. runInTransaction lets a batch of DAO writes commit
 * together.
 */
package io.rong.imkit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import io.rong.imkit.database.dao.CloudDocSearchDao;
import io.rong.imkit.model.internal.InternaSearchCloudDocInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own small database on the phone (not the IM store): the cloud documents found in searches, one
 * row per document (by its guid), newest first.
 */
public class TeamsDatabase extends SQLiteOpenHelper {

    private static final String NAME = "teams_database.db";
    private static final int VERSION = 1;
    private static final String TABLE = "InternaSearchCloudDoc";

    /**
     * Volatile, together with the double check in getDatabaseInstance, so only one helper is
     * created even when threads race. The application context keeps no activity alive.
     */
    private static volatile TeamsDatabase instance;

    private final CloudDocSearchDao cloudDocSearchDao = new CloudDocSearchDaoImpl();
    private final Gson gson = new Gson();

    private TeamsDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    public static TeamsDatabase getDatabaseInstance(Context context) {
        if (instance == null) {
            synchronized (TeamsDatabase.class) {
                if (instance == null) {
                    instance = new TeamsDatabase(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // guid is UNIQUE, so inserting a known guid with CONFLICT_REPLACE deletes the old row and
        // adds one with a new id. That puts the document first in id DESC order.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT NOT NULL UNIQUE, "
                + "fileName TEXT, createTime INTEGER, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public CloudDocSearchDao getCloudDocSearchDao() {
        return cloudDocSearchDao;
    }

    /** Runs the work as one transaction: all its writes are kept, or none when it throws. */
    public void runInTransaction(Runnable work) {
        // getWritableDatabase returns the helper's open database, so DAO writes inside work join
        // this transaction. If setTransactionSuccessful is never reached, endTransaction in
        // finally rolls back.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            work.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private final class CloudDocSearchDaoImpl implements CloudDocSearchDao {

        @Override
        public List<InternaSearchCloudDocInfo> queryAllDescByLimit(int limit) {
            // The limit is bound as text, and SQLite reads it as a number. Rows come
            // newest-inserted first.
            return query("SELECT json FROM " + TABLE + " ORDER BY id DESC LIMIT ?",
                    new String[]{String.valueOf(limit)});
        }

        @Override
        public InternaSearchCloudDocInfo queryInfoById(String guid) {
            List<InternaSearchCloudDocInfo> found = query("SELECT json FROM " + TABLE + " WHERE guid = ?",
                    new String[]{guid});
            // Because guid is unique, there is at most one row; null when there is none.
            return found.isEmpty() ? null : found.get(0);
        }

        @Override
        public List<InternaSearchCloudDocInfo> queryAll() {
            // Same order as queryAllDescByLimit, with a fixed cap of 100.
            return query("SELECT json FROM " + TABLE + " ORDER BY id DESC LIMIT 100", null);
        }

        @Override
        public List<InternaSearchCloudDocInfo> search(String keyword) {
            // The keyword is bound and wrapped in % inside the SQL, so it matches anywhere in
            // fileName. Results are ordered by creation time, not by insertion.
            return query("SELECT json FROM " + TABLE + " WHERE fileName LIKE '%' || ? || '%' ORDER BY createTime DESC",
                    new String[]{keyword});
        }

        @Override
        public void insertAll(List<InternaSearchCloudDocInfo> infoList) {
            if (infoList == null) {
                return;
            }
            // Each insert is its own statement; wrap the call in runInTransaction to make the
            // batch all-or-nothing.
            for (InternaSearchCloudDocInfo info : infoList) {
                insert(info);
            }
        }

        @Override
        public void insert(InternaSearchCloudDocInfo info) {
            // Documents without a guid are skipped, since the column is NOT NULL.
            if (info == null || info.getGuid() == null) {
                return;
            }
            getWritableDatabase().insertWithOnConflict(TABLE, null, values(info), SQLiteDatabase.CONFLICT_REPLACE);
        }

        @Override
        public void update(InternaSearchCloudDocInfo info) {
            if (info == null || info.getGuid() == null) {
                return;
            }
            // Matches by guid. Unlike insert, a guid that isn't stored changes nothing.
            getWritableDatabase().update(TABLE, values(info), "guid = ?", new String[]{info.getGuid()});
        }

        @Override
        public void delete(InternaSearchCloudDocInfo info) {
            if (info == null || info.getGuid() == null) {
                return;
            }
            getWritableDatabase().delete(TABLE, "guid = ?", new String[]{info.getGuid()});
        }

        private ContentValues values(InternaSearchCloudDocInfo info) {
            ContentValues values = new ContentValues();
            values.put("guid", info.getGuid());
            values.put("fileName", info.getName());
            values.put("createTime", info.getCreatedAt());
            // Queries read back this JSON of the whole object; the other columns exist for WHERE
            // and ORDER BY.
            values.put("json", gson.toJson(info));
            return values;
        }

        private List<InternaSearchCloudDocInfo> query(String sql, String[] args) {
            List<InternaSearchCloudDocInfo> found = new ArrayList<>();
            try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
                while (cursor.moveToNext()) {
                    // Column 0 is json in every query. Rows that parse to null are skipped, and
                    // the cursor closes when the block ends.
                    InternaSearchCloudDocInfo info = gson.fromJson(cursor.getString(0), InternaSearchCloudDocInfo.class);
                    if (info != null) {
                        found.add(info);
                    }
                }
            }
            return found;
        }
    }
}

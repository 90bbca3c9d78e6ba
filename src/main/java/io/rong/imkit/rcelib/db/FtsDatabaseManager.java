/*
 * Manages one SQLite file that holds an FTS5 full-text table of message fields, stored per app key
 * and user under the app's files directory. The directory is computed once at construction from
 * the app key and the stored userId, and the file name is appended to it. initDatabase then
 * creates the directory and opens the file through the private helper, whose onCreate builds the
 * table. getDatabase reopens lazily after closeDatabase, and deleteDatabase closes the connection
 * before removing the file. copyStorageDatabase and getDbPassword derive from the same app key and
 * userId but are independent of the open connection.
 */
package io.rong.imkit.rcelib.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.cache.ShareData;
import cn.rongcloud.cache.TeamsShareDataManager;
import cn.rongcloud.common.util.MD5;

import io.rong.common.FileUtils;
import io.rong.imkit.rcelib.FeatureConfigManager;

import java.io.File;

public class FtsDatabaseManager {
    private static final String TAG = "FtsDatabaseManager";
    
    // 默认数据库配置
    private static final String DEFAULT_DATABASE_NAME = "storage_fts.db";
    /**
     * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on the next open.
     */
    private static final int DEFAULT_DATABASE_VERSION = 1;
    
    // 数据库表名
    public static final String TABLE_STORAGE_FTS = "storage_fts";
    /**
     * Name of the source file that copyStorageDatabase looks up in the default per-user directory.
     */
    public static final String DB_NAME="storage.db";
    /**
     * File name given to the copy inside the caller's target directory.
     */
    public static final String COPY_DB_NAME="storage_bp.db";
    
    private int databaseVersion = DEFAULT_DATABASE_VERSION;
    private final String databaseName;
    private final Context context;
    /**
     * Directory prefix that getDatabasePath joins to databaseName without adding a separator, so
     * it must end with one.
     */
    private String customDatabasePath;
    /**
     * Both are reset to null by closeDatabase, which is how getDatabase knows it must reopen.
     */
    private SQLiteDatabase database;
    private DatabaseHelper databaseHelper;

    /**
     * Computed lazily by getDbPassword and then reused for the life of this object.
     */
    private String dbPassword;

    /**
     * 构造函数
     * @param context 应用上下文
     */
    public FtsDatabaseManager(Context context) {
        this(context, DEFAULT_DATABASE_NAME, DEFAULT_DATABASE_VERSION);
    }
    
    /**
     * 构造函数
     * @param context 应用上下文
     * @param databaseName 数据库名称
     * @param databaseVersion 数据库版本
     */
    public FtsDatabaseManager(Context context, String databaseName, int databaseVersion) {
        // Stores the application context, so the manager does not keep whatever shorter-lived
        // context was passed in.
        this.context = context.getApplicationContext();
        this.databaseName = databaseName;
        this.databaseVersion = databaseVersion;
        // The directory is fixed here from the current app key and userId; a later change of user
        // does not move it unless setCustomDatabasePath is called.
        this.customDatabasePath = getDefaultDatabasePath();
    }
    
    /**
     * 设置自定义数据库路径
     * @param customPath 自定义路径
     */
    public void setCustomDatabasePath(String customPath) {
        // Takes effect on the next initDatabase; an already open connection stays on the old file.
        // Example: "/data/x" gives "/data/xstorage_fts.db", so the trailing slash must be
        // included.
        this.customDatabasePath = customPath;
        Log.d(TAG, "设置自定义数据库路径: " + customPath);
    }
    
    /**
     * 获取默认数据库路径
     * @return 默认路径
     */
    public String getDefaultDatabasePath() {
        String dbPath = context.getFilesDir().getAbsolutePath();
        Log.d(TAG, "数据库getDefaultDatabasePath: ");
        String appKey = FeatureConfigManager.getInstance().getRongIMInfo().getAppKey();
        String userId = TeamsShareDataManager.getInstance().getString("userId", "", ShareData.RCE_SP);

        // Example: files dir /f, app key K and user U give /f/K/U/, which ends with a slash as
        // getDatabasePath expects.
        return dbPath + "/" + appKey + "/" + userId+"/";
    }
    
    /**
     * 获取当前数据库路径
     * @return 数据库路径
     */
    public String getDatabasePath() {
        return customDatabasePath + databaseName;
    }
    
    /**
     * 初始化数据库
     */
    public void initDatabase() {
        try {
            // mkdirs also creates missing parent directories, such as the app key level.
            File dbDir = new File(customDatabasePath);
            if (!dbDir.exists()) {
                boolean created = dbDir.mkdirs();
                if (!created) {
                    Log.e(TAG, "无法创建数据库目录: " + customDatabasePath);
                    // Returning here leaves database as it was, so getDatabase can return null.
                    return;
                }
            }
            
            // 初始化数据库助手
            this.databaseHelper = new DatabaseHelper(context, getDatabasePath(), databaseVersion);
            this.database = databaseHelper.getWritableDatabase();
            
            Log.d(TAG, "数据库初始化成功: " + getDatabasePath());
        } catch (Exception e) {
            Log.e(TAG, "数据库初始化失败", e);
        }
    }
    
    /**
     * 获取数据库实例
     * @return SQLiteDatabase 实例
     */
    public SQLiteDatabase getDatabase() {
        // Reopens when the database was never opened, after closeDatabase, or when the connection
        // was closed elsewhere; the result may still be null if initialization fails.
        if (database == null || !database.isOpen()) {
            initDatabase();
        }
        return database;
    }
    
    /**
     * 检查数据库是否已打开
     * @return true 如果数据库已打开
     */
    public boolean isDatabaseOpen() {
        return database != null && database.isOpen();
    }
    
    /**
     * 关闭数据库
     */
    public void closeDatabase() {
        try {
            if (database != null && database.isOpen()) {
                database.close();
                database = null;
            }
            // Closing the helper as well drops its cached connection, so the next initDatabase
            // builds a fresh one.
            if (databaseHelper != null) {
                databaseHelper.close();
                databaseHelper = null;
            }
            Log.d(TAG, "数据库已关闭");
        } catch (Exception e) {
            Log.e(TAG, "关闭数据库失败", e);
        }
    }
    
    /**
     * 删除数据库文件
     * @return true 如果删除成功
     */
    public boolean deleteDatabase() {
        try {
            // The connection is closed first so the file is not held open while it is deleted.
            closeDatabase();
            String dbPath = getDatabasePath();
            File dbFile = new File(dbPath);
            boolean deleted = dbFile.delete();
            if (deleted) {
                Log.d(TAG, "数据库删除成功: " + dbPath);
            } else {
                Log.w(TAG, "数据库删除失败: " + dbPath);
            }
            return deleted;
        } catch (Exception e) {
            Log.e(TAG, "删除数据库失败", e);
            return false;
        }
    }
    
    /**
     * 获取数据库信息
     * @return 数据库信息字符串
     */
    public String getDatabaseInfo() {
        StringBuilder info = new StringBuilder();
        info.append("数据库名称: ").append(databaseName).append("\n");
        info.append("数据库版本: ").append(databaseVersion).append("\n");
        info.append("数据库路径: ").append(getDatabasePath()).append("\n");
        info.append("数据库状态: ").append(isDatabaseOpen() ? "已打开" : "已关闭").append("\n");
        
        // Size is reported only while a connection object exists, even though it is read as the
        // file length on disk.
        if (database != null) {
            info.append("数据库大小: ").append(getDatabaseSize()).append(" bytes\n");
        }

        return info.toString();
    }
    
    /**
     * 获取数据库大小
     * @return 数据库大小（字节）
     */
    private long getDatabaseSize() {
        try {
            String dbPath = getDatabasePath();
            File dbFile = new File(dbPath);
            if (dbFile.exists()) {
                return dbFile.length();
            }
        } catch (Exception e) {
            Log.e(TAG, "获取数据库大小失败", e);
        }
        // Zero covers both a missing file and an error.
        return 0;
    }

    private void getSQLiteVersion() {
        // getReadableDatabase here returns the writable connection, as overridden below.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT sqlite_version()", null);
        if (cursor.moveToFirst()) {
            String version = cursor.getString(0);
            Log.d(TAG, "SQLite 版本11: " + version);
        }
        cursor.close();

    }

    public boolean copyStorageDatabase(String dbPath) {
        File file = null;
        try {
            // The source is always storage.db in the default per-user directory, not in
            // customDatabasePath.
            String storageDbPath=getDefaultDatabasePath() + DB_NAME;
            File storageDb = new File(storageDbPath);
            if (!storageDb.exists()){
                Log.e(TAG, "源数据库文件不存在: " + storageDbPath);
                return false;
            }
            File directory = new File(dbPath);
            if (!directory.exists()) {
                boolean created = directory.mkdirs();
                if (!created) {
                    Log.e(TAG, "无法创建目标目录: " + dbPath);
                    return false;
                }
            }
            file = FileUtils.copyFile(storageDb, dbPath, "/" + COPY_DB_NAME);
        } catch (Exception e) {
            Log.e(TAG, "复制数据库文件失败", e);
        }
        // Success is judged only by copyFile returning a non-null File; an exception leaves file
        // null, so the method returns false.
        return  file != null;
    }

    public String getDbPassword() {
        // Computed only when nothing is cached; the MD5 of appKey followed by userId is kept for
        // later calls, even if the user changes.
        if (TextUtils.isEmpty(dbPassword)){
            String appKey = FeatureConfigManager.getInstance().getRongIMInfo().getAppKey();
            String userId = TeamsShareDataManager.getInstance().getString("userId", "", ShareData.RCE_SP);
            this.dbPassword = MD5.encode(appKey+userId);
        }
        return dbPassword;
    }

    /**
     * 数据库助手类
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final String path;

        public DatabaseHelper(Context context, String name, int version) {
            super(context, name, null, version);
            this.path = name;
        }
        private static final String STABLE_STORAGE_FTS = "storage_fts";


        /**
         * Called by SQLiteOpenHelper only when the file has no schema version yet, that is on
         * first open.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // 创建表
            createTables(db);
        }


        /**
         * Called when the version stored in the file is lower than the databaseVersion given to
         * the constructor.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // 处理数据库升级
            Log.d(TAG, "升级数据库，从版本 " + oldVersion + " 到 " + newVersion);
            upgradeDatabase(db, oldVersion, newVersion);
        }
        
        /**
         * 创建数据库表
         * @param db SQLiteDatabase 实例
         */
        private void createTables(SQLiteDatabase db) {
            // In this FTS5 virtual table the four UNINDEXED columns are stored with each row but
            // are not searchable, only content is indexed, and the porter tokenizer wraps
            // unicode61 so English words match by stem. An error is only logged, so onCreate
            // returns normally and SQLiteOpenHelper still records the version.
            try {
                // 创建 storage_fts 全文检索表
                String createMessagesTable = "CREATE VIRTUAL TABLE storage_fts USING fts5(" +
                        "message_id UNINDEXED, " +
                        "target_id UNINDEXED, " +
                        "sender_id UNINDEXED, " +
                        "send_time UNINDEXED, " +
                        "content, " +
                        "tokenize ='porter unicode61'" +
                        ")";
                db.execSQL(createMessagesTable);
                Log.d(TAG, "数据库表创建成功");
            } catch (Exception e) {
                Log.e(TAG, "创建数据库表失败", e);
            }
        }
        
        /**
         * 升级数据库
         * @param db SQLiteDatabase 实例
         * @param oldVersion 旧版本号
         * @param newVersion 新版本号
         */
        private void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                Log.d(TAG, "数据库升级完成");
            } catch (Exception e) {
                Log.e(TAG, "数据库升级失败", e);
            }
        }

        @Override
        public SQLiteDatabase getWritableDatabase() {
            // Opens through SQLiteOpenHelper's own open logic so the create and upgrade hooks run.
            return super.getWritableDatabase();
        }

        /**
         * Readers and writers share the one writable connection.
         */
        @Override
        public SQLiteDatabase getReadableDatabase() {
            return getWritableDatabase();
        }

    }
}

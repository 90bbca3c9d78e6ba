/*
 * Adapts the platform and SQLCipher open helpers to one abstract helper, whose subclass supplies
 * schema creation, upgrades, the engine choice and the cipher password. The constructor asks
 * useAndroidSqLite once and builds the open helper for only one engine. That helper's create and
 * upgrade callbacks wrap the raw database in the adapter and pass it to the subclass. Open
 * failures are swallowed: the getters return null and report through databaseValid only on the
 * instance's first failure. It can also copy an existing unencrypted file into an
 * SQLCipher-encrypted one in place.
 */
package io.rong.imkit.rcelib.db.adapter;

import android.content.Context;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.RceErrorCode;

import java.io.File;
import java.io.IOException;

public abstract class SQLiteOpenHelper {

  protected static final String TAG = "SQLiteOpenHelper";

  private final String databaseName;

  private android.database.sqlite.SQLiteOpenHelper sqLiteOpenHelper;
  private net.sqlcipher.database.SQLiteOpenHelper cipherSqLiteOpenHelper;

  /**
   * Starts true and is cleared on the first open failure and never set back, so later failures
   * return null without another report.
   */
  private volatile boolean isFirstShowDBError = true;

  public SQLiteOpenHelper(Context context, String name, int version) {
    this.databaseName = name;
    // useAndroidSqLite is abstract and is called from this constructor, so a subclass must answer
    // it without relying on its own fields, which are not yet initialised.
    if (useAndroidSqLite()) {
      sqLiteOpenHelper = new android.database.sqlite.SQLiteOpenHelper(context, name, null,
          version) {
        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
          SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion,
            int newVersion) {
          SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db),
              oldVersion, newVersion);
        }
      };
    } else {
      cipherSqLiteOpenHelper = Cipher.newHelper(this, context, name, version);
    }
  }

  /**
   * The SQLCipher helper is made in this class of its own, so SQLCipher's classes are loaded (and
   * checked) only when it is used, not whenever this helper is.
   */
  private static final class Cipher {
    static net.sqlcipher.database.SQLiteOpenHelper newHelper(final SQLiteOpenHelper owner,
        Context context, String name, int version) {
      // Loads SQLCipher's native libraries before the helper is built, which SQLCipher needs
      // before it opens any database.
      net.sqlcipher.database.SQLiteDatabase.loadLibs(context);
      return new net.sqlcipher.database.SQLiteOpenHelper(context, name, null, version) {
        @Override
        public void onCreate(net.sqlcipher.database.SQLiteDatabase db) {
          owner.onCreate(new SQLiteDatabase(db));
        }

        @Override
        public void onUpgrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion,
            int newVersion) {
          owner.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
        }
      };
    }
  }

  public abstract boolean useAndroidSqLite();

  public SQLiteDatabase getWritableDatabase() {
    try {
      // The cipher password is fetched from the subclass on each call rather than stored.
      return sqLiteOpenHelper != null ? new SQLiteDatabase(sqLiteOpenHelper.getWritableDatabase())
          : new SQLiteDatabase(cipherSqLiteOpenHelper.getWritableDatabase(getCipherPassword()));
    } catch (Exception e) {
      if (this.isFirstShowDBError) {
        this.isFirstShowDBError = false;
        // Any exception from opening ends here, so the caller receives null and must check for it.
        databaseValid(ErrorCodeResult.DB_VALID);
      }
    }
    return null;
  }

  public SQLiteDatabase getReadableDatabase() {
    try {
      if (sqLiteOpenHelper != null) {
        SLog.d("Teams-Log", "DbHelper", "数据库 getReadableDatabase sqLiteOpenHelper != null:true");
        return new SQLiteDatabase(sqLiteOpenHelper.getReadableDatabase());
      } else {
        SLog.d("Teams-Log", "DbHelper", "数据库 getReadableDatabase sqLiteOpenHelper != null:false");
        return new SQLiteDatabase(
            cipherSqLiteOpenHelper.getReadableDatabase(getCipherPassword()));
      }
    } catch (Exception ignore) {
      if (this.isFirstShowDBError) {
        this.isFirstShowDBError = false;
        databaseValid(ErrorCodeResult.DB_VALID);
      }
    }
    return null;
  }

  public void close() {
    if (sqLiteOpenHelper != null) {
      sqLiteOpenHelper.close();
    } else {
      cipherSqLiteOpenHelper.close();
    }
  }

  public void deleteDatabase(Context context, String name) {
    File file = context.getDatabasePath(name);
    if (file.exists()) {
      file.delete();
    }
  }

  public abstract void onCreate(SQLiteDatabase db);

  public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

  protected abstract String getCipherPassword();

  /**
   * Returns true only when this helper uses SQLCipher, needMigration reports the existing file as
   * needing migration, and the encrypted copy has taken its place. Otherwise the file is left
   * untouched and false is returned.
   */
  protected boolean migrationToCipher(Context context, String name, String pwd) throws IOException {
    if (!useAndroidSqLite() && needMigration(context, name)) {
      File dbFile = context.getDatabasePath(name);
      if (dbFile.exists()) {
        // The encrypted copy is built in a temporary file in the cache directory, so the original
        // stays intact until the export has finished.
        File backupFile = File
            .createTempFile("sqlCipherUtils", "tmp", context.getCacheDir());
        net.sqlcipher.database.SQLiteDatabase db = net.sqlcipher.database.SQLiteDatabase
            .openOrCreateDatabase(dbFile.getAbsolutePath(), "", null);
        int version;
        try {
          db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';",
              backupFile.getAbsolutePath(), pwd));
          // sqlcipher_export copies the schema and data of the open database into the attached
          // encrypted one, which is then detached before closing.
          db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
          db.rawExecSQL("DETACH DATABASE encrypted;");
          // The source's user version is read here and written to the encrypted copy below, so
          // onUpgrade sees the same old version after migration.
          version = db.getVersion();
        } finally {
          db.close();
        }
        net.sqlcipher.database.SQLiteDatabase cipherDatabase = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(backupFile.getAbsolutePath(), pwd, null);
        cipherDatabase.setVersion(version);
        cipherDatabase.close();

        // The original is deleted before the rename, so the encrypted copy takes its path and
        // name.
        dbFile.delete();
        backupFile.renameTo(dbFile);
        return true;
      }
    }
    return false;
  }


  /**
   * 判断是否需要加密迁移 - 如果底层数据库以SQLite方式可读那么需要迁移
   *
   */
  private boolean needMigration(Context context, String name) {
    boolean result = false;
    File dbFile = context.getDatabasePath(name);
    // A missing file needs no migration, so result stays false. Any exception from the open
    // attempt also leaves it false.
    if (dbFile.exists()) {
      //尝试打开数据库, 如果成功说明是旧版本需要迁移
      try {
        net.sqlcipher.database.SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), "", null, 0)
            .close();
        result = true;
      } catch (Exception ignored) {
      }
    }
    SLog.e("Teams-Log", "SQLiteOpenHelper", "needMigration = " + result);
    return result;
  }

  /**
   * 判断本地数据库是否存在
   *
   */

  protected RceErrorCode isDatabaseAvalible() {
    // Checks existence only; it does not test the file's contents or whether the file can be
    // opened.
    File file = BaseApplication.application.getDatabasePath(this.databaseName);
    RceErrorCode sdkErrorCode = RceErrorCode.SUCCESS;
    if(file.exists()){
      sdkErrorCode = RceErrorCode.SUCCESS;
    }else {
      sdkErrorCode = RceErrorCode.DB_NO_EXIST;
    }
    SLog.e("Teams-Log", "SQLiteOpenHelper", "isCipherDatabaseAvalible = " + sdkErrorCode);
    return sdkErrorCode;
  }

  /**
   * Empty hook, called on the first failed open; a subclass may override it to react to the error.
   */
  protected void databaseValid(ErrorCodeResult error) {

  }
}

/*
 * Wraps either a platform SQLite database or an SQLCipher database behind one type, so callers can
 * run transactions, queries, updates and statements without knowing which engine is underneath.
 * Each instance holds one of the two handles, set by its constructor. Every operation checks the
 * platform handle first and otherwise forwards to the SQLCipher one. The static opener picks the
 * engine by whether SQLCipher's classes are on the classpath, and compiled statements come back
 * wrapped in the matching statement adapter.
 */
package io.rong.imkit.rcelib.db.adapter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

public class SQLiteDatabase {

  /**
   * Set only by the platform constructor; a non-null value here routes every method to the
   * platform engine.
   */
  private android.database.sqlite.SQLiteDatabase sqLiteDatabase;
  /**
   * Set only by the SQLCipher constructor, and used whenever the platform handle is null.
   */
  private net.sqlcipher.database.SQLiteDatabase cipherSqLiteDatabase;

  public SQLiteDatabase(android.database.sqlite.SQLiteDatabase sqLiteDatabase) {
    this.sqLiteDatabase = sqLiteDatabase;
  }

  public SQLiteDatabase(
      net.sqlcipher.database.SQLiteDatabase cipherSqLiteDatabase) {
    this.cipherSqLiteDatabase = cipherSqLiteDatabase;
  }

  public android.database.sqlite.SQLiteDatabase getSqLiteDatabase() {
    return sqLiteDatabase;
  }

  public net.sqlcipher.database.SQLiteDatabase getCipherSqLiteDatabase() {
    return cipherSqLiteDatabase;
  }

  /**
   * Opens the file at path with the given flags. pwd is passed only to SQLCipher and is ignored on
   * the platform path. Failures from the chosen engine's open are not caught here and reach the
   * caller.
   */
  public static SQLiteDatabase openDatabase(String path,String pwd, int flag) {
    android.database.sqlite.SQLiteDatabase database = null;
    net.sqlcipher.database.SQLiteDatabase cipherDatabase = null;
    try {
      // Probing for the SQLCipher helper class decides the engine: if the class loads, SQLCipher
      // is used, and a missing class drops to the platform opener instead.
      Class.forName("net.sqlcipher.database.SQLiteOpenHelper");
      cipherDatabase = net.sqlcipher.database.SQLiteDatabase.openDatabase(path,pwd,null,flag);
    }catch (ClassNotFoundException ignored){
      database = android.database.sqlite.SQLiteDatabase.openDatabase(path,null,flag);
    }
    // database is set only in the fallback branch, so a non-null value means the platform engine
    // was chosen.
    return database != null ? new SQLiteDatabase(database) : new SQLiteDatabase(cipherDatabase);
  }

  public void beginTransaction() {
    if (sqLiteDatabase != null) {
      sqLiteDatabase.beginTransaction();
    } else {
      cipherSqLiteDatabase.beginTransaction();
    }
  }

  public void endTransaction() {
    if (sqLiteDatabase != null) {
      sqLiteDatabase.endTransaction();
    } else {
      cipherSqLiteDatabase.endTransaction();
    }
  }

  public boolean inTransaction() {
    if (sqLiteDatabase != null) {
      return sqLiteDatabase.inTransaction();
    } else {
      return cipherSqLiteDatabase.inTransaction();
    }
  }

  public void setTransactionSuccessful() {
    if (sqLiteDatabase != null) {
      sqLiteDatabase.setTransactionSuccessful();
    } else {
      cipherSqLiteDatabase.setTransactionSuccessful();
    }
  }

  public int getVersion() {
    if (sqLiteDatabase != null) {
      return sqLiteDatabase.getVersion();
    } else {
      return cipherSqLiteDatabase.getVersion();
    }
  }

  public void setVersion(int version) {
    if (sqLiteDatabase != null) {
      sqLiteDatabase.setVersion(version);
    } else {
      cipherSqLiteDatabase.setVersion(version);
    }
  }

  /**
   * Wraps the engine's compiled statement in the adapter constructor for that same engine, so the
   * statement later dispatches the same way as this database.
   */
  public SQLiteStatement compileStatement(String sql) throws SQLException {
    if (sqLiteDatabase != null) {
      return new SQLiteStatement(sqLiteDatabase.compileStatement(sql));
    } else {
      return new SQLiteStatement(cipherSqLiteDatabase.compileStatement(sql));
    }
  }

  public Cursor rawQuery(String sql, String[] selectionArgs) {
    if (sqLiteDatabase != null) {
      return sqLiteDatabase.rawQuery(sql, selectionArgs);
    } else {
      return cipherSqLiteDatabase.rawQuery(sql, selectionArgs);
    }
  }

  public int delete(String tableName, String whereClause, String[] whereArgs) {
    if (sqLiteDatabase != null) {
      return sqLiteDatabase.delete(tableName, whereClause, whereArgs);
    } else {
      return cipherSqLiteDatabase.delete(tableName, whereClause, whereArgs);
    }
  }

  public int update(String tableName, ContentValues values, String whereClause,
      String[] whereArgs) {
    if (sqLiteDatabase != null) {
      return sqLiteDatabase.update(tableName, values, whereClause, whereArgs);
    } else {
      return cipherSqLiteDatabase.update(tableName, values, whereClause, whereArgs);
    }
  }

  public void execSQL(String sql) throws SQLException {
    if (sqLiteDatabase != null) {
      sqLiteDatabase.execSQL(sql);
    } else {
      cipherSqLiteDatabase.execSQL(sql);
    }
  }

  public void execSQL(String sql, Object[] bindArgs) throws SQLException {
    if (sqLiteDatabase != null) {
      sqLiteDatabase.execSQL(sql, bindArgs);
    } else {
      cipherSqLiteDatabase.execSQL(sql, bindArgs);
    }
  }

  public void close() {
    if (sqLiteDatabase != null) {
      sqLiteDatabase.close();
    } else {
      cipherSqLiteDatabase.close();
    }
  }
}

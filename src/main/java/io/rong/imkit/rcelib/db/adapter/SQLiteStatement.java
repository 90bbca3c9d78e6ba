/*
 * Wraps a compiled statement from either the platform engine or SQLCipher. Each bind, execute,
 * clear and close call is forwarded to whichever one the constructor set.
 */
package io.rong.imkit.rcelib.db.adapter;

public class SQLiteStatement {

  private android.database.sqlite.SQLiteStatement sqLiteStatement;
  private net.sqlcipher.database.SQLiteStatement cipherSqLiteStatement;

  public SQLiteStatement(android.database.sqlite.SQLiteStatement sqLiteStatement) {
    this.sqLiteStatement = sqLiteStatement;
  }

  public SQLiteStatement(net.sqlcipher.database.SQLiteStatement cipherSqLiteStatement) {
    this.cipherSqLiteStatement = cipherSqLiteStatement;
  }

  public void execute() {
    if (sqLiteStatement != null) {
      sqLiteStatement.execute();
    } else {
      cipherSqLiteStatement.execute();
    }
  }

  /**
   * Both engines report the number of rows the statement changed.
   */
  public int executeUpdateDelete() {
    return sqLiteStatement != null ? sqLiteStatement.executeUpdateDelete()
        : cipherSqLiteStatement.executeUpdateDelete();
  }

  public long executeInsert() {
    return sqLiteStatement != null ? sqLiteStatement.executeInsert()
        : cipherSqLiteStatement.executeInsert();
  }


  public void bindLong(int index, long value) {
    if (sqLiteStatement != null) {
      sqLiteStatement.bindLong(index,value);
    } else {
      cipherSqLiteStatement.bindLong(index,value);
    }
  }

  public void bindDouble(int index, double value) {
    if (sqLiteStatement != null) {
      sqLiteStatement.bindDouble(index,value);
    } else {
      cipherSqLiteStatement.bindDouble(index,value);
    }
  }

  public void bindString(int index, String value) {
    // A null value returns without binding, so the slot keeps whatever was bound before, or stays
    // unbound, which SQLite treats as NULL. Call clearBindings between reuses so an old value is
    // not carried over.
    if(value == null)return;
    if (sqLiteStatement != null) {
      sqLiteStatement.bindString(index,value);
    } else {
      cipherSqLiteStatement.bindString(index,value);
    }
  }

  public void clearBindings() {
    if(sqLiteStatement != null){
      sqLiteStatement.clearBindings();
    }else {
      cipherSqLiteStatement.clearBindings();
    }
  }

  public void close() {
    if(sqLiteStatement != null){
      sqLiteStatement.close();
    }else {
      cipherSqLiteStatement.close();
    }
  }
}

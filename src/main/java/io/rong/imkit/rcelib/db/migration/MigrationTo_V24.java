/*
 * Marks the configured file transfer and approval robots with user_type 3 in both t_robot and
 * t_staff. Each id comes from FeatureConfigManager and is skipped when it is null or empty.
 */
package io.rong.imkit.rcelib.db.migration;

import android.text.TextUtils;

import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;

public class MigrationTo_V24 implements MigrationHelper {

  @Override
  public void onUpgrade(SQLiteDatabase database) {
    String fileTransferId = FeatureConfigManager.getInstance().getFileTransferRobotId();
    if (!TextUtils.isEmpty(fileTransferId)) {
      updateRobotInfo(database, fileTransferId);
    }
    String approvalRobotId = FeatureConfigManager.getInstance().getApprovalRobotId();
    if (!TextUtils.isEmpty(approvalRobotId)) {
      updateRobotInfo(database, approvalRobotId);
    }
  }

  /**
   * Runs two separate bound updates for the same uid, first on t_robot and then on t_staff. Each
   * statement is closed right after it executes. An id absent from a table matches no rows there.
   */
  private void updateRobotInfo(SQLiteDatabase database, String id) {
    String sql = "update t_robot set user_type = 3 where uid = ? ";
    SQLiteStatement statement = database.compileStatement(sql);
    statement.bindString(1, id);
    statement.executeUpdateDelete();
    statement.close();

    String sql1 = "update t_staff set user_type = 3 where uid = ? ";
    SQLiteStatement statement1 = database.compileStatement(sql1);
    statement1.bindString(1, id);
    statement1.executeUpdateDelete();
    statement1.close();
  }
}

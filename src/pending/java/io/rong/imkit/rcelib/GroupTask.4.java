package io.rong.imkit.rcelib;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import cn.rongcloud.common.util.log.SLog;

import io.rong.common.FileUtils;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.imenum.GroupJoinVerify;
import io.rong.imkit.model.imenum.GroupMuteStatus;
import io.rong.imkit.model.imenum.GroupStatus;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imkit.rcelib.utils.SearchUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Reads and writes the cached group table and forwards group edits to the server. Each database
 * method returns quietly when the helper or database is not ready.
 */
public class GroupTask extends ITask {

  /**
   * Only the name and, if requested, the members are filled in; the id and other fields stay
   * unset. Unlike the full lookup, exceptions from the query propagate to the caller.
   */
  public GroupInfo getGroupNameFromDbWithMember(String id, boolean hMember) {
    TaskDispatcher dispatcher = taskDispatcher;
    GroupInfo result = null;
    Cursor cursor = null;

    if (dispatcher == null || taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getGroupInfosFromDb db is not init");
      return null;
    }
    // An empty id returns null without touching the database.
    if (TextUtils.isEmpty(id)) {
      SLog.e("Teams-Log", TAG, "getGroupInfosFromDb db is not init");
      return null;
    }

    SQLiteDatabase database = taskDispatcher
        .getDbHelper()
        .getWritableDatabase();
    if (database == null) {
      return null;
    }

    try {
      String sql = "SELECT `name` FROM t_group WHERE `uid` = ?";
      String[] args = {id};
      cursor = database.rawQuery(sql, args);
      if (cursor.moveToFirst()) {
        result = new GroupInfo();
        result.setName(cursor.getString(cursor.getColumnIndex("name")));
        //需要查询群成员
        if (hMember) {
          result.setMembers(getGroupMembersFromDb(id));
        }
      }
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    return result;
  }

  public GroupInfo getGroupInfoFromDbWithMember(String id, boolean hMember) {
    TaskDispatcher dispatcher = taskDispatcher;
    GroupInfo result = null;
    Cursor cursor = null;

    if (dispatcher == null || taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "getGroupInfosFromDb db is not init");
      return null;
    }
    if (TextUtils.isEmpty(id)) {
      SLog.e("Teams-Log", TAG, "getGroupInfosFromDb db is not init");
      return null;
    }

    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return null;
    }

    // Errors here are logged and swallowed; the caller sees null or a partial object, never an
    // exception.
    try {
      String sql = "SELECT `uid`, `name`, `portrait_url`, `type`,`depart_id`, `manager_id`, "
          + "`creator_id`,`update_dt`,`create_dt`,`company_id`, `notice`, `member_count`, "
          + "`max_count`, `is_mute`, `is_verify`, `group_status`, `permission_invite_member`,"
          + " `permission_publish_notice` FROM t_group WHERE `uid` = ?";
      String[] args = {id};
      cursor = database.rawQuery(sql, args);
      // The result object is created before its fields are filled, so an exception while reading a
      // column returns a partly filled GroupInfo instead of null.
      if (cursor != null && cursor.moveToFirst()) {
        result = new GroupInfo();
        result.setId(cursor.getString(cursor.getColumnIndex("uid")));
        result.setName(cursor.getString(cursor.getColumnIndex("name")));
        result.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
        result.setType(GroupType.valueOf(cursor.getInt(cursor.getColumnIndex("type"))));
        result.setDepartId(cursor.getString(cursor.getColumnIndex("depart_id")));
        result.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
        result.setCreatorId(cursor.getString(cursor.getColumnIndex("creator_id")));
        result.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_dt")));
        result.setUpdateTime(cursor.getLong(cursor.getColumnIndex("update_dt")));
        result.setOrganizationId(cursor.getString(cursor.getColumnIndex("company_id")));
        result.setNotice(
            cursor.getString(cursor.getColumnIndex("notice")));
        result.setMemberCnt(cursor.getInt(cursor.getColumnIndex("member_count")));
        result.setMaxCnt(cursor.getInt(cursor.getColumnIndex("max_count")));
        result.setGroupMuteStatus(
            GroupMuteStatus.valueOf(cursor.getInt(
                cursor.getColumnIndex("is_mute"))));
        result.setJoinVerify(
            GroupJoinVerify.valueOf(
                cursor.getInt(cursor.getColumnIndex("is_verify"))));
        result.setGroupStatus(GroupStatus.valueOf(cursor.getInt(cursor.getColumnIndex("group_status"))));
        result.setPermissionLevelForInviteMember(cursor.getInt(cursor.getColumnIndex("permission_invite_member")));
        result.setPermissionLevelForPublishNotice(cursor.getInt(cursor.getColumnIndex("permission_publish_notice")));
        //需要查询群成员
        if (hMember) {
          result.setMembers(getGroupMembersFromDb(result.getId()));
        }
      }
    } catch (Exception e) {
      SLog.e("Teams-Log", TAG, "Error in getGroupInfoFromDbWithMember", e);
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        try {
          cursor.close();
        } catch (Exception e) {
          SLog.e("Teams-Log", TAG, "Error closing cursor in getGroupInfoFromDbWithMember", e);
        }
      }
    }
    return result;
  }

  private void saveGroupInfoToDb(GroupInfo info) {
    if (taskDispatcher.getDbHelper() == null || taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "saveGroupInfoToDb db is not init");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    // INSERT OR REPLACE overwrites any existing row that clashes on a unique key, so saving a
    // group again replaces the whole row rather than merging fields.
    final String sql = "INSERT OR REPLACE INTO t_group(uid, name, portrait_url, type, depart_id, "
        + "manager_id, creator_id,update_dt,create_dt, notice, notice_update_dt, member_count, "
        + "max_count, company_id, version, pinyin_initial, pinyin_full, is_mute, is_verify, "
        + "group_status, permission_invite_member, permission_publish_notice) "
        + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,? , ?, ?, ?, ?, ?)";
    SQLiteStatement statement = database.compileStatement(sql);
    statement.bindString(1, info.getId());
    statement.bindString(2, TextUtils.isEmpty(info.getName()) ? "" : info.getName());
    // Local file URIs are never persisted; such portraits and empty ones are stored as "" so only
    // remote URLs survive in the table.
    if (TextUtils.isEmpty(info.getPortraitUrl()) || FileUtils.isValidateLocalUri(
        Uri.parse(info.getPortraitUrl()))) {
      statement.bindString(3, "");
    } else {
      statement.bindString(3, info.getPortraitUrl());
    }
    // The type is stored as its ordinal but read back with GroupType.valueOf(int), so reordering
    // the enum changes how existing rows are read.
    statement.bindLong(4, info.getType().ordinal());
    statement.bindString(5, info.getDepartId());
    statement.bindString(6, info.getManagerId());
    statement.bindString(7, info.getCreatorId());
    statement.bindLong(8, info.getUpdateTime());
    statement.bindLong(9, info.getCreateTime());
    statement.bindString(10, info.getNotice());
    statement.bindLong(11, info.getNoticeUpdateDt());
    statement.bindLong(12, info.getMemberCnt());
    statement.bindLong(13, info.getMaxCnt());
    statement.bindString(14, info.getOrganizationId());
    statement.bindLong(15, info.getVersion());
    //群名称部分有英文部分有中文首字母排序处理
    statement.bindString(16, SearchUtils.initialSearchableString(info.getName()));
    statement.bindString(17, SearchUtils.fullSearchableString(info.getName()));
    // These three are stored with getValue() and read back through valueOf(int), so both sides
    // must map the same numbers.
    statement.bindLong(18, info.getGroupMuteStatus().getValue());
    statement.bindLong(19, info.getJoinVerify().getValue());
    statement.bindLong(20, info.getGroupStatus().getValue());
    statement.bindLong(21, info.getPermissionLevelForInviteMember());
    statement.bindLong(22, info.getPermissionLevelForPublishNotice());

    statement.executeInsert();
    statement.close();
    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * Returns "" when the database is unavailable or no row has this uid.
   */
  private String getLocalServerGroupPortrait(String id) {
    String rs = "";
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "updateGroupPortrait db is not init");
      return "";
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return "";
    }
    String sql = "SELECT portrait_url FROM t_group where uid = ? ";
    Cursor cursor = database.rawQuery(sql, new String[]{id});
    if (cursor.moveToFirst()) {
      rs = cursor.getString(cursor.getColumnIndex("portrait_url"));
    }
    cursor.close();
    return rs;
  }

  /**
   * The portrait and its version change together in one statement, so the stored URL and version
   * cannot drift apart.
   */
  private void updateGroupPortrait(String id, String portraitUrl, int version) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "updateGroupPortrait db is not init");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    final String sql = "UPDATE t_group SET portrait_url = ?, version = ?  where uid = ? ";
    SQLiteStatement s = database.compileStatement(sql);


    // As in saveGroupInfoToDb, a local URI is written as "" rather than stored.
    if (TextUtils.isEmpty(portraitUrl) || FileUtils.isValidateLocalUri(
        Uri.parse(portraitUrl))) {
      s.bindString(1, "");
    } else {
      s.bindString(1, portraitUrl);
    }

    s.bindLong(2, version);
    s.bindString(3, id);

    s.executeUpdateDelete();
    s.close();

    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * 更新群名称
   */
  private void updateGroupName(String id, String name) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "updateGroupName db is not init");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    final String sql = "UPDATE t_group SET name = ?  where uid = ? ";
    SQLiteStatement s = database.compileStatement(sql);
    s.bindString(1, name);
    s.bindString(2, id);

    s.executeUpdateDelete();
    s.close();

    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * 更新群消息免打扰状态
   */
  public void updateGroupMuteStatus(String id, GroupMuteStatus status) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "updateGroupMuteStatus db is not init");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    final String sql = "UPDATE t_group SET is_mute = ?  where uid = ? ";
    SQLiteStatement s = database.compileStatement(sql);
    s.bindLong(1, status.getValue());
    s.bindString(2, id);

    s.executeUpdateDelete();
    s.close();

    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * 更新群普通成员昵称
   */
  private void updateGroupAlias(String alias, String id, String staffId) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "updateGroupAlias db is not init");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    final String sql = "UPDATE t_group_member SET galias = ?  where group_id = ? and staff_id = ?";
    SQLiteStatement s = database.compileStatement(sql);
    s.bindString(1, alias);
    s.bindString(2, id);
    s.bindString(3, staffId);

    s.executeUpdateDelete();
    s.close();

    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * 更新群入群验证
   */
  private void updateGroupJoinValidation(String id, GroupJoinVerify status) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "updateGroupJoinValidation db is not init");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    final String sql = "UPDATE t_group SET is_verify = ?  where uid = ? ";
    SQLiteStatement s = database.compileStatement(sql);
    s.bindLong(1, status.getValue());
    s.bindString(2, id);

    s.executeUpdateDelete();
    s.close();

    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * 更新群管理员
   */
  private void updateGroupManagerToDb(String id, String managerId) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "updateGroupManagerToDb db is not init");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    final String sql = "UPDATE t_group SET manager_id = ?  where uid = ? ";
    SQLiteStatement s = database.compileStatement(sql);
    s.bindString(1, managerId);
    s.bindString(2, id);

    s.executeUpdateDelete();
    s.close();

    database.setTransactionSuccessful();
    database.endTransaction();
  }

  /**
   * Only the t_group row is deleted; rows in t_group_member for this group are not touched here.
   */
  private void removeGroupFromDb(String id) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "removeGroupFromDb db is not init");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    final String sql = "DELETE FROM t_group where uid = ?";
    SQLiteStatement s = database.compileStatement(sql);
    s.bindString(1, id);

    s.executeUpdateDelete();
    s.close();
    database.setTransactionSuccessful();
    database.endTransaction();
  }

  public void updateGroupName(final String id, final String name,
      final BooleanResultCallback ucb) {
    // http put
    String suffix = "/groups/%s/name";
    suffix = String.format(suffix, id);

    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("name", name);

    // The caller's callback runs before the local row is rewritten, so a read of t_group inside
    // onSuccess still sees the old name. On failure the local row is left unchanged.
    taskDispatcher.getHttpClientHelper().put(suffix, params, new Callback<GsonBaseInfo>() {
      @Override
      public void onSuccess(GsonBaseInfo gsonBaseInfo) {
        if (ucb != null) {
          ucb.onSuccess(true);
        }
        // The server accepted the new name, so the cached row is updated with the same value.
        updateGroupName(id, name);
      }

      @Override
      public void onFail(RceErrorCode errCode) {
        if (ucb != null) {
          ucb.onFail(errCode);
        }
      }
    });
  }

  // 更新仅本地群头像url
  public synchronized void updateLocalGroupPortrait(String id, String immutableUrl) {
    if (taskDispatcher.getDbHelper() == null) {
      SLog.e("Teams-Log", TAG, "updateLocalGroupPortrait db is not init");
      return;
    }

    if (TextUtils.isEmpty(immutableUrl)) {
      SLog.w("Teams-Log", TAG, "updateLocalGroupPortrait null");
      return;
    }
    // Local URIs are rejected before opening the database, so this method never clears an existing
    // remote portrait.
    if (FileUtils.isValidateLocalUri(Uri.parse(immutableUrl))) {
      SLog.e("Teams-Log", TAG, "数据库中不存储本地头像");
      return;
    }
    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    if (database == null) {
      return;
    }

    database.beginTransaction();
    final String sql = "UPDATE t_group SET portrait_url = ? where uid = ? ";
    SQLiteStatement s = database.compileStatement(sql);
    if (TextUtils.isEmpty(immutableUrl)) {
      s.bindString(1, "");
    } else {
      s.bindString(1, immutableUrl);
    }
    s.bindString(2, id);

    s.executeUpdateDelete();
    s.close();

    database.setTransactionSuccessful();
    database.endTransaction();
  }

  public boolean isGroupPortraitExist(String portraitUrl) {
    if (TextUtils.isEmpty(portraitUrl) || TextUtils.isEmpty(portraitUrl.trim())) {
      return false;
    }

    if (portraitUrl.toLowerCase().startsWith("file://")) {
      File iconFile = new File(portraitUrl.substring(7));
      if (iconFile.exists()) {
        return true;
      }
    } else if (portraitUrl.toLowerCase().startsWith("http") || portraitUrl.toLowerCase()
        .startsWith("https")) {
      return true;
    }

    return false;
  }

}

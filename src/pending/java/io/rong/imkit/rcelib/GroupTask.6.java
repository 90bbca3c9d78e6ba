package io.rong.imkit.rcelib;

import android.database.Cursor;
import android.text.TextUtils;
import cn.rongcloud.common.util.log.SLog;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.FavGroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.GroupSingleMemberInfo;
import io.rong.imkit.model.imenum.GroupMemberMuteStatus;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.model.internal.InternalFavGroupListInfo;
import io.rong.imkit.rcelib.db.VersionHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads group members and favourite groups from the local database and keeps the favourites table
 * in step with the server through taskDispatcher.
 */
public class GroupTask extends ITask {

    /**
     * 从数据库中获取指定群的成员列表 （分页）
     *
     * @param groupId  分页的群id
     * @param pageSize 页面大小
     * @param pageNum  页码
     */
    public List<GroupMemberInfo> getGroupMembersFromDb(String groupId, int pageNum, int pageSize) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getGroupMembersFromDb db is not init");
            return null;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return null;
        }
        // pageNum is zero-based and becomes the row offset: pageNum 2 with pageSize 20 gives LIMIT
        // (40), 20, which is rows 41 to 60. Both values are joined into the SQL as ints, and their
        // product is computed in int.
        String sql = "SELECT staff_id,\n" +
                "       gorder,\n" +
                "       galias,\n" +
                "       t_staff.extra AS extra,\n" +
                "       mute_status,\n" +
                "       t_staff.portrait_url AS portrait_url,\n" +
                "       t_staff.name AS name,\n" +
                "       t_staff.alias AS salias,\n" +
                "       t_depart.depart_path,\n" +
                "       t_depart.name as dname,\n" +
                "       t_staff.executive_level as executive_level\n" +
                "FROM t_group_member\n" +
                "LEFT JOIN t_staff ON t_staff.uid = t_group_member.staff_id\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "WHERE t_group_member.group_id = ?\n" +
                "ORDER BY t_group_member.create_dt ASC, t_group_member._id ASC\n" +
                "LIMIT (" + pageNum * pageSize + "), " + pageSize;
        Cursor cursor = db.rawQuery(sql
                , new String[]{groupId});
        // The result stays null, not empty, when no member row matches, as it does when the helper
        // or database is missing.
        List<GroupMemberInfo> list = null;
        if (cursor.moveToFirst()) {
            list = new ArrayList<>();
            do {
                GroupMemberInfo info = new GroupMemberInfo();
                info.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
                info.setId(cursor.getString(cursor.getColumnIndex("staff_id")));
                info.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                info.setName(cursor.getString(cursor.getColumnIndex("name")));
                // A member with a non-empty staff alias has its cached group user info refreshed
                // before setAlias and setNickName run, so the object passed holds only id, name,
                // portrait and extra.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salias"))) && !cursor.getString(cursor.getColumnIndex("salias")).equals(info.getAlias())) {
                    IMTask.IMKitApi.refreshGroupUserInfoCache(info);
                }
                info.setAlias(cursor.getString(cursor.getColumnIndex("salias")));
                info.setNickName(cursor.getString(cursor.getColumnIndex("galias")));
                // This condition needs an empty staff alias and the one above needs a non-empty
                // one, so a row triggers at most one cache refresh.
                if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("galias"))) && TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salias")))) {
                    IMTask.IMKitApi.refreshGroupUserInfoCache(info);
                }
                info.setGroupMemberStatus(GroupMemberMuteStatus.valueOf(cursor.getInt(cursor.getColumnIndex("mute_status"))));
                info.setOrder(cursor.getInt(cursor.getColumnIndex("gorder")));
                info.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
                info.setDepartName(cursor.getString(cursor.getColumnIndex("dname")));
                // Only an executive_level of exactly 1 counts as executive; NULL from the LEFT
                // JOIN reads as 0.
                info.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1);
                list.add(info);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * 从数据库中获取指定群的所有成员
     *
     * @param groupId 群id
     */
    public List<GroupMemberInfo> getGroupMembersFromDb(String groupId) {
        // An empty groupId is refused here, before any query runs.
        if (taskDispatcher == null
                || taskDispatcher.getDbHelper() == null
                || TextUtils.isEmpty(groupId)) {
            SLog.e("Teams-Log", TAG, "getGroupMembersFromDb db is not init or groupId is empty");
            return null;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return null;
        }
        // Unlike the paged query, members come newest first by create_dt, with _id breaking ties.
        String sql = "SELECT staff_id,\n" +
                "       gorder,\n" +
                "       galias,\n" +
                "       t_staff.extra AS extra,\n" +
                "       mute_status,\n" +
                "       t_staff.portrait_url AS portrait_url,\n" +
                "       t_staff.name AS name,\n" +
                "       t_staff.alias AS salias,\n" +
                "       t_depart.depart_path,\n" +
                "       t_depart.name as dname,\n" +
                "       t_staff.executive_level as executive_level\n" +
                "FROM t_group_member\n" +
                "LEFT JOIN t_staff ON t_staff.uid = t_group_member.staff_id\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "WHERE t_group_member.group_id = ?\n" +
                "ORDER BY t_group_member.create_dt DESC, t_group_member._id ASC";
        Cursor cursor = null;
        List<GroupMemberInfo> list = null;
        try {
            cursor = db.rawQuery(sql
                    , new String[]{groupId});
            if (cursor.moveToFirst()) {
                list = new ArrayList<>();
                do {
                    GroupMemberInfo info = new GroupMemberInfo();
                    info.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
                    info.setId(cursor.getString(cursor.getColumnIndex("staff_id")));
                    info.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                    info.setName(cursor.getString(cursor.getColumnIndex("name")));
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salias"))) && !cursor.getString(cursor.getColumnIndex("salias")).equals(info.getAlias())) {
                        IMTask.IMKitApi.refreshGroupUserInfoCache(info);
                    }
                    info.setAlias(cursor.getString(cursor.getColumnIndex("salias")));
                    info.setNickName(cursor.getString(cursor.getColumnIndex("galias")));
                    if (!TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("galias"))) && TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("salias")))) {
                        IMTask.IMKitApi.refreshGroupUserInfoCache(info);
                    }
                    info.setGroupMemberStatus(GroupMemberMuteStatus.valueOf(cursor.getInt(cursor.getColumnIndex("mute_status"))));
                    info.setOrder(cursor.getInt(cursor.getColumnIndex("gorder")));
                    info.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
                    info.setDepartName(cursor.getString(cursor.getColumnIndex("dname")));
                    info.setExecutive(cursor.getInt(cursor.getColumnIndex("executive_level")) == 1);
                    list.add(info);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 获取群成员信息，如果数据库中有，直接返回，否则请求服务器
     * groupId 群id
     */
    public void getGroupMember(String groupId, String staffId, final SimpleResultCallback<GroupMemberInfo> callback) {
        GroupMemberInfo groupMemberMember = getGroupMemberFromDb(groupId, staffId);
        // getGroupMemberFromDb never returns null, so a missing row shows up as an empty name;
        // that empty name is what sends the lookup on to the server.
        if (groupMemberMember != null && !TextUtils.isEmpty(groupMemberMember.getName())) {
            if (callback != null) {
                callback.onSuccessOnUiThread(groupMemberMember);
            }
        } else {
            // Used when the cache has no row or no name. A GroupSingleMemberInfo is passed on as
            // the GroupMemberInfo result.
            getGroupMemberFromServer(groupId, staffId, new SimpleResultCallback<GroupSingleMemberInfo>() {
                @Override
                public void onSuccessOnUiThread(GroupSingleMemberInfo groupMember) {
                    if (callback != null) {
                        callback.onSuccessOnUiThread(groupMember);
                    }
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    // The base handler runs first, then the failure goes to the caller.
                    super.onFailOnUiThread(errorCode);
                    if (callback != null) {
                        callback.onFailOnUiThread(errorCode);
                    }
                }
            });
        }
    }

    /**
     * 从数据库中获取指定群成员
     *
     * @param groupId 群id
     */
    public GroupMemberInfo getGroupMemberFromDb(String groupId, String staffId) {
        // The same empty object is returned when the helper or database is missing or no row
        // matches, so callers test fields, not null.
        GroupMemberInfo info = new GroupMemberInfo();
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getGroupMemberFromDb db is not init");
            return info;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return info;
        }
        String sql = "SELECT group_id,\n" +
                "       staff_id,\n" +
                "       gorder,\n" +
                "       galias,\n" +
                "       t_staff.extra AS extra,\n" +
                "       mute_status,\n" +
                "       t_staff.portrait_url AS portrait_url,\n" +
                "       t_staff.name AS name,\n" +
                "       t_staff.alias AS salias,\n" +
                "       t_depart.depart_path,\n" +
                "       t_depart.name as dname\n" +
                "FROM t_group_member\n" +
                "LEFT JOIN t_staff ON t_staff.uid = t_group_member.staff_id\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "WHERE t_group_member.group_id = ? AND t_group_member.staff_id = ?\n" +
                "ORDER BY t_group_member.create_dt DESC, t_group_member._id ASC";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{groupId, staffId});
            // Only the first row is read, so if several rows share this group and staff pair, the
            // newest by create_dt wins.
            if (cursor.moveToFirst()) {
                info.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                info.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
                info.setId(cursor.getString(cursor.getColumnIndex("staff_id")));
                info.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                info.setName(cursor.getString(cursor.getColumnIndex("name")));
                info.setAlias(cursor.getString(cursor.getColumnIndex("salias")));
                info.setNickName(cursor.getString(cursor.getColumnIndex("galias")));
                info.setGroupMemberStatus(GroupMemberMuteStatus.valueOf(cursor.getInt(cursor.getColumnIndex("mute_status"))));
                info.setOrder(cursor.getInt(cursor.getColumnIndex("gorder")));
                info.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
                info.setDepartName(cursor.getString(cursor.getColumnIndex("dname")));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * 判断当前群是否是收藏的群聊
     *
     * @param groupId  群id
     * @param callback 是否已收藏
     */
    public void isFavGroup(final String groupId, final SimpleResultCallback<Boolean> callback) {
        // This answer comes only from the local favourites table, with no server call.
        getFavGroupList(new SimpleResultCallback<List<FavGroupInfo>>() {
            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFailOnUiThread(errorCode);
                }
            }

            @Override
            public void onSuccessOnUiThread(List<FavGroupInfo> favGroupInfoList) {
                boolean isFav = false;
                if (favGroupInfoList != null) {
                    for (FavGroupInfo favGroupInfo : favGroupInfoList) {
                        if (favGroupInfo.getId().equals(groupId)) {
                            isFav = true;
                            break;
                        }
                    }
                }
                if (callback != null) {
                    callback.onSuccessOnUiThread(isFav);
                }
            }
        });
    }

    /**
     * 获取收藏的群的列表
     *
     * @param callback 收藏的群的列表
     */
    public void getFavGroupList(final SimpleResultCallback<List<FavGroupInfo>> callback) {
        // The database read runs on the work handler, and the result goes to onSuccess, not
        // onSuccessOnUiThread.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<FavGroupInfo> list = getFavGroupListFromDb();
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * 从服务器获取收藏的群的列表
     *
     * @param version  本地已有的版本号
     * @param callback 群组列表
     */
    private void getFavGroupsFromServer(long version, final Callback<List<FavGroupInfo>> callback) {
        // Without a db helper this returns before the request and never calls the callback.
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getFavGroupsFromServer db is not init");
            return;
        }
        Map<String, String> map = new HashMap<>();
        // The version is sent as a decimal string.
        map.put("version", "" + version);
        taskDispatcher.getHttpClientHelper().get("/favgroups", map, new Callback<InternalFavGroupListInfo>() {
            @Override
            public void onSuccess(InternalFavGroupListInfo data) {
                if (data != null) {
                    // The list and the version are stored together, and only when the server sent
                    // a list, so a response with no data leaves the local version unchanged.
                    if (data.getData() != null) {
                        saveFavGroupToDb(data.getData());
                        // The version is saved after the rows, so if the insert throws, the next
                        // call still asks with the old version.
                        VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.FAV_GROUP, data.getVersion());
                    }
                    if (callback != null) {
                        callback.onSuccess(data.getData());
                    }
                } else {
                    if (callback != null) {
                        // A null response still counts as success, with a null list.
                        callback.onSuccess(null);
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 从本地获取收藏的群聊列表
     */
    private List<FavGroupInfo> getFavGroupListFromDb() {
        // Always returns a list, empty when the helper or database is missing, so getFavGroupList
        // never hands null to its callback.
        List<FavGroupInfo> list = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getFavGroupListFromDb db is not init");
            return list;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return list;
        }
        String sql = "SELECT t_fav_group.group_id,\n" +
                "       t_group.portrait_url,\n" +
                "       t_group.name,\n" +
                "       t_group.member_count,\n" +
                "       t_group.type,\n" +
                "       t_group.version\n" +
                "FROM t_fav_group\n" +
                "LEFT JOIN t_group ON t_group.uid = t_fav_group.group_id\n" +
                "GROUP BY t_group.uid\n" +
                "ORDER BY t_group.type DESC,t_fav_group.create_dt DESC";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{});
            while (cursor.moveToNext()) {
                FavGroupInfo info = new FavGroupInfo();
                info.setId(cursor.getString(cursor.getColumnIndex("group_id")));
                info.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
                info.setName(cursor.getString(cursor.getColumnIndex("name")));
                info.setCount(cursor.getInt(cursor.getColumnIndex("member_count")));
                info.setType(GroupType.valueOf(cursor.getInt(cursor.getColumnIndex("type"))));
                info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                list.add(info);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        cursor.close();
        return list;
    }

    /**
     * 保存收藏的群数据到数据库
     */
    private void saveFavGroupToDb(List<FavGroupInfo> list) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveFavGroupToDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        // Rows are only inserted or replaced. Favourites missing from the list are not deleted
        // here.
        String sql = "INSERT OR REPLACE INTO t_fav_group(group_id, create_dt, update_dt) VALUES(?,?,?)";
        SQLiteStatement statement = db.compileStatement(sql);
        // One transaction covers the whole batch, so it commits once rather than per row.
        db.beginTransaction();
        for (FavGroupInfo info : list) {
            statement.clearBindings();
            statement.bindString(1, info.getId());
            statement.bindLong(2, info.getCreateDt());
            statement.bindLong(3, info.getUpdateDt());
            statement.executeInsert();
        }
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 保存收藏的群数据到数据库
     */
    private void addFavGroupToDb(List<String> list) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "addFavGroupToDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        // Only group_id is written, and create_dt and update_dt are left unbound, though the
        // favourites list sorts on create_dt.
        String sql = "INSERT OR REPLACE INTO t_fav_group(group_id) VALUES(?)";
        SQLiteStatement statement = db.compileStatement(sql);
        for (String id : list) {
            statement.clearBindings();
            statement.bindString(1, id);
            statement.executeInsert();
        }
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 从数据库删除收藏的群
     */
    private void removeFavGroupFromDb(String groupId) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "removeFavGroupFromDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        String sql = "DELETE FROM t_fav_group where group_id = ?";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindString(1, groupId);
        statement.executeUpdateDelete();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * 收藏群组
     */
    public void addFavGroup(final List<String> groupIds, final BooleanResultCallback callback) {

        Map<String, Object> map = new HashMap<>();
        map.put("ids", groupIds);
        taskDispatcher.getHttpClientHelper().post("/favgroups", map, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                // The local table changes only after the server accepts the favourite, so a failed
                // request leaves the database as it was.
                addFavGroupToDb(groupIds);
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 取消收藏群组
     */
    public void deleteFavGroup(final String favGroupId, final BooleanResultCallback callback) {

        String url = "/favgroups/" + favGroupId;
        taskDispatcher.getHttpClientHelper().delete(url, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                // The callback runs before the local row is deleted, so anything it reads from the
                // database right away may still list this group.
                if (callback != null) {
                    callback.onSuccess(true);
                }
                removeFavGroupFromDb(favGroupId);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }


}

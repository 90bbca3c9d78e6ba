package io.rong.imkit.rcelib;
import android.database.Cursor;
import android.text.TextUtils;
import cn.rongcloud.common.util.log.SLog;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.CreateGroupResultInfo;
import io.rong.imkit.model.FavGroupInfo;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupJoinStatusInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.rcelib.db.DbHelper;
import io.rong.imkit.rcelib.db.VersionHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Group operations: create, delete and quit over HTTP, fav-group sync, and reads of groups,
 * members and versions from the local db. Db readers return 0 or false when the db is not ready.
 */
public class GroupTask extends ITask {
    private UserType curUserType;
    /**
     * Version read from the db at the start of each sync and passed back unchanged to
     * handleSyncResult on both success and failure.
     */
    private long favGroupVersion;

    private List<String> removedGroupIdArray = new ArrayList<>();

    /**
     * For every locally stored group that has this staff as a member, copies the staff's portrait
     * into the member and group caches. The group portrait is rebuilt only when the staff is among
     * the first 9 members. An empty id does nothing.
     */
    public void refreshConversationsIfPortrait(String containedStaffId) {
        if (TextUtils.isEmpty(containedStaffId)) {
            return;
        }

        for (GroupInfo groupInfo : getAllGroupInfosFromDb()) {
            String groupId = groupInfo.getId();
            List<String> staffIdList = Collections.singletonList(containedStaffId);
            // Groups without this staff as a member are skipped, so non-member groups never have
            // their portrait rebuilt.
            GroupMemberInfo memberInfo = getGroupMemberFromDb(groupId, containedStaffId);
            if (memberInfo == null) {
                continue;
            }

            StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(containedStaffId);
            if (staffInfo != null) {
                memberInfo.setPortraitUrl(staffInfo.getPortraitUrl());
                UserDataCacheManager.getInstance().refreshGroupMemberInfoCache(memberInfo);
            }

            List<GroupMemberInfo> members = groupInfo.getMembers();
            if (members != null) {
                if (staffInfo != null) {
                    for (GroupMemberInfo member : members) {
                        if (TextUtils.equals(member.getMemberId(), staffInfo.getUserId())) {
                            member.setPortraitUrl(staffInfo.getPortraitUrl());
                            // The whole group is re-cached after the first matching member; the
                            // break means only that member is updated.
                            UserDataCacheManager.getInstance().saveGroupInfoCache(groupInfo);
                            break;
                        }
                    }
                }

                // This sorts `members` in place by createDt, so the cached group's member order
                // changes as a side effect. An empty member list also counts as a match.
                if (containsIn9GroupMemberIds(members, staffIdList)) {
                    replaceGroupPortraitAndPostUpdate(groupId);
                }
            }
        }
    }

    @Override
    public void onPrepareSyncData(UserType userType, final SyncDataResultCallback callback) {
        // With no db the sync is skipped before the version is read.
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "onPrepareSyncData db is not init");
            return;
        }

        curUserType = userType;

        DbHelper dbHelper = taskDispatcher.getDbHelper();
        favGroupVersion = VersionHelper.getVersion(dbHelper, VersionHelper.ServiceType.FAV_GROUP);

        getFavGroupsFromServer(favGroupVersion, new Callback<List<FavGroupInfo>>() {
            @Override
            public void onSuccess(List<FavGroupInfo> data) {

                // A null list is still reported as SUCCESS.
                if (data != null) {
                    SLog.d("Teams-Log", TAG, "getFavGroups : favGroupSize = " + data.size());

                    // Each fav group is fetched one by one with no callback, so the sync result
                    // below does not wait for these fetches.
                    for (FavGroupInfo group : data) {
                        getGroupInfoByIdFromServer(group.getId(), false, true, null);
                    }
                }
                taskDispatcher.handleSyncResult(callback, GroupTask.this, favGroupVersion, RceErrorCode.SUCCESS);
            }

            @Override
            public void onFail(RceErrorCode error) {
                SLog.w("Teams-Log", TAG, "FavGroups : " + error);
                taskDispatcher.handleSyncResult(callback, GroupTask.this, favGroupVersion, error);
            }
        });
    }


    public void createGroup(final String title, final String portrait, List<String> members, final SimpleResultCallback<String> callback) {

        Map<String, Object> queries = new HashMap<>();
        queries.put("name", title);
        queries.put("portrait_url", portrait);
        queries.put("member_ids", members);
        // The enum ordinal is sent, so reordering GroupType constants changes the type the server
        // receives.
        queries.put("type", GroupType.CUSTOM.ordinal());

        taskDispatcher.getHttpClientHelper().post("/groups", queries, new Callback<CreateGroupResultInfo>() {
            @Override
            public void onSuccess(CreateGroupResultInfo data) {
                String groupId = data.getId();
                // No callback is passed, so the caller is told the new id without waiting for this
                // fetch.
                getGroupInfoByIdFromServer(groupId,true,true,null);

                if (callback != null) {
                    callback.onSuccess(groupId);
                }
            }

            @Override
            public void onFail(RceErrorCode error) {

                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    public void deleteGroup(final String groupId, final BooleanResultCallback callback) {
        String url = String.format("/groups/%s", groupId);
        taskDispatcher.getHttpClientHelper().delete(url, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                // The caller is notified before the local db and cache are cleared. Code run from
                // the callback may still find the group locally.
                if (callback != null) {
                    callback.onSuccess(true);
                }

                removeFavGroupFromDb(groupId);
                removeGroupFromDb(groupId);
                UserDataCacheManager.getInstance().removeGroupInfoCache(groupId);
            }

            @Override
            public void onFail(RceErrorCode error) {

                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    public void quitGroup(final String groupId, final BooleanResultCallback callback) {
        String url = String.format("/groups/%s/quit", groupId);
        taskDispatcher.getHttpClientHelper().post(url, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                removeFavGroupFromDb(groupId);
                removeGroupFromDb(groupId);
            }

            @Override
            public void onFail(RceErrorCode error) {

                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    public void getGroupInfo(final String groupId, final Callback<GroupInfo> callback) {

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                UserDataCacheManager.getInstance().getGroupInfo(groupId, callback);
            }
        });
    }

    public void getGroupInfoById(final String groupId, boolean forceNewGroup, boolean isNeedPortrait, final Callback<GroupInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                UserDataCacheManager.getInstance().getGroupInfo(groupId, callback);
            }
        });
    }

    /**
     * The callback must be non-null and is called on the work handler thread.
     */
    public void getGroupMembersFromDBAsnc(final String groupId, final int pageNum, final int pageSize, final Callback<List<GroupMemberInfo>> callback) {

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<GroupMemberInfo> datas = getGroupMembersFromDb(groupId, pageNum, pageSize);
                callback.onSuccess(datas);
            }
        });
    }

    /**
     * The callback must be non-null and is called on the work handler thread.
     */
    public void getGroupWithMembersFromDBAsync(final String groupId, final boolean withMember, final Callback<GroupInfo> callback) {

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                GroupInfo data = GroupTask.getInstance().getGroupNameFromDbWithMember(groupId, withMember);
                callback.onSuccess(data);
            }
        });
    }

    /**
     * Returns 0 when the db is missing, the query fails, or no row matches.
     */
    private int getGroupMemberCount(final String groupId) {
        DbHelper dbHelper = taskDispatcher.getDbHelper();
        if (dbHelper == null) {
            SLog.e("Teams-Log", TAG, "getGroupMemberCount db is not init");
            return 0;
        }

        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) return 0;

        Cursor cursor = null;
        int count = 0;

        try {
            cursor = database.rawQuery("select count(*) as m_count from t_group_member where group_id = ?", new String[]{groupId});

            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("m_count"));
            }

        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in getGroupMemberCountFromDb", e);
        } finally {
            // Close errors are logged and not rethrown, so the count already read is still
            // returned.
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getGroupMemberCountFromDb", e);
                }
            }
        }

        return count;
    }

    /**
     * True when a staff id is among the first 9 members by ascending createDt. Example: with 12
     * members and the staff 10th, the result is false. Returns false with no db and true for a
     * null or empty member list. Sorts `groupMembers` in place.
     */
    private boolean containsIn9GroupMemberIds(final List<GroupMemberInfo> groupMembers, final List<String> staffIdArray) {
        DbHelper dbHelper = taskDispatcher.getDbHelper();
        if (dbHelper == null) {

            SLog.e("Teams-Log", TAG, "containsIn9GroupMemberIds db is not init");
            return false;
        }

        if (groupMembers == null || groupMembers.size() == 0) {
            return true;
        }

        boolean isShouldChangePortrait = false;
        List<GroupMemberInfo> memberInfoList = sortGroupMemberInfo(groupMembers);
        int count = memberInfoList.size();
        // Only the first 9 members, ordered by join time, are checked
        int index = count >= 9 ? 9 : memberInfoList.size();
        for (int i = 0; i < index; i++) {
            String staffId = memberInfoList.get(i).getMemberId();
            if (staffIdArray.contains(staffId)) {
                isShouldChangePortrait = true;
                break;
            }
        }

        return isShouldChangePortrait;
    }

    /**
     * Sorts the given list in place and returns that same list. List.sort is stable, so equal
     * createDt values keep their order. A null entry compares as equal to anything.
     */
    private List<GroupMemberInfo> sortGroupMemberInfo(List<GroupMemberInfo> groupMemberList) {
        groupMemberList.sort(new Comparator<GroupMemberInfo>() {
            @Override
            public int compare(GroupMemberInfo o1, GroupMemberInfo o2) {
                if (o1 != null && o2 != null) {
                    if (o1.getCreateDt() < o2.getCreateDt()) {
                        return -1;
                    } else if (o1.getCreateDt() > o2.getCreateDt()) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            }
        });
        return groupMemberList;
    }

    public void getGroupJoinStatus(final String groupId, final Callback<List<GroupJoinStatusInfo>> callback) {
        String url = String.format("/groups/%s/receiver", groupId);
        taskDispatcher.getHttpClientHelper().get(url, new Callback<List<GroupJoinStatusInfo>>() {
            @Override
            public void onSuccess(List<GroupJoinStatusInfo> data) {
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }

            @Override
            public void onFail(RceErrorCode error) {

                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }


    /**
     * Fetches the group, and optionally its members, then stores it in the db and cache. It is
     * stored only if its id is not in removedGroupIdArray and it has at least one member. The
     * callback gets the data whether or not it was stored.
     */
    public void diffGroup(final String groupId, Map<String, String> queries, final boolean isNeedGroupMember, final Callback<GroupInfo> callback) {
        String url = String.format("/groups/%s", groupId);
        taskDispatcher.getHttpClientHelper().get(url, queries, new Callback<GroupInfo>() {
            @Override
            public void onSuccess(final GroupInfo data) {
                SLog.i("Teams-Log", TAG, "diffGroup:" + groupId + ", data:" + data.toString());
                if (isNeedGroupMember) {
                    // Only page 1 of up to 5000 members is requested. A larger group is saved with
                    // just those 5000.
                    getGroupMembersListFromServer(groupId, 1, 5000, new Callback<List<GroupMemberInfo>>() {
                        @Override
                        public void onSuccess(List<GroupMemberInfo> dataMembers) {
                            data.setMembers(dataMembers);

                            List<GroupMemberInfo> membersList = data.getMembers();

                            // Groups that were already removed are not saved again.

                            if (!removedGroupIdArray.contains(data.getId()) && membersList.size() > 0) {

                                // The group row and cache are written before the member list.
                                saveGroupInfoToDb(data);
                                UserDataCacheManager.getInstance().refreshGroupInfoCache(data);
                                saveGroupMemberListToDb(data.getId(), data.getMembers());
                            }

                            if (callback != null) {
                                callback.onSuccess(data);
                            }
                        }

                        @Override
                        public void onFail(RceErrorCode error) {
                            if (callback != null) {
                                callback.onFail(error);
                            }
                        }
                    });

                } else {

                    List<GroupMemberInfo> membersList = data.getMembers();

                    // Groups that were already removed are not saved again.

                    if (!removedGroupIdArray.contains(data.getId()) && membersList.size() > 0) {

                        saveGroupInfoToDb(data);
                        UserDataCacheManager.getInstance().refreshGroupInfoCache(data);
                        saveGroupMemberListToDb(data.getId(), data.getMembers());
                    }

                    if (callback != null) {
                        callback.onSuccess(data);
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode error) {

                SLog.i("Teams-Log", TAG, "getGroupInfoFromServer onFail:" + groupId + ", error:" + error);
                if (callback != null) {
                    callback.onFail(error);
                }
            }
        });
    }

    /**
     * Re-checks every group in t_group with the server, sending its stored version and asking for
     * members. No callback is passed, so results are only persisted through diffGroup.
     */
    private void syncLocalGroupInfo() {
        DbHelper dbHelper = taskDispatcher.getDbHelper();
        if (dbHelper == null) {
            SLog.e("Teams-Log", TAG, "syncLocalGroupInfo db is not init");
            return;
        }

        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) return;

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select uid, version from t_group", null);

            // Keyed by uid; if a uid appears on more than one row, the last version read wins.
            Map<String, Integer> groupWithVersion = new HashMap<>();

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    groupWithVersion.put(cursor.getString(cursor.getColumnIndex("uid")), cursor.getInt(cursor.getColumnIndex("version")));
                }
            }

            if (groupWithVersion.size() > 0) {
                List<String> groupIdList = new ArrayList<>(groupWithVersion.keySet());

                for (int i = 0; i < groupIdList.size(); i++) {
                    final String groupId = groupIdList.get(i);
                    HashMap<String, String> queries = new HashMap<>();
                    // The int version is sent as text, e.g. 7 becomes "7".
                    String version = groupWithVersion.get(groupId) + "";
                    queries.put("version", version);
                    queries.put("with_members", "1");
                    SLog.d("Teams-Log", TAG, "syncLocalGroupInfo : " + groupId + ", " + version);
                    diffGroup(groupId, queries, true, null);
                }

            }

        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in syncLocalGroupInfo", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in syncLocalGroupInfo", e);
                }
            }
        }
    }


    /**
     * Returns 0 when the db is missing, the group has no row, or the query fails. These cases
     * cannot be told apart from a stored version of 0.
     */
    public int getGroupVersion(String groupId) {

        DbHelper dbHelper = taskDispatcher.getDbHelper();
        if (dbHelper == null) {
            SLog.e("Teams-Log", TAG, "getGroupVersion db is not init");
            return 0;
        }

        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) return 0;

        Cursor cursor = null;
        int version = 0;

        try {
            cursor = database.rawQuery("select version from t_group where uid = ?", new String[]{groupId});

            if (cursor != null && cursor.moveToFirst()) {
                version = cursor.getInt(cursor.getColumnIndex("version"));
            }

        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in getGroupVersion", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getGroupVersion", e);
                }
            }
        }

        return version;
    }
}

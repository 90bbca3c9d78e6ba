package io.rong.imkit.rcelib;
import android.net.Uri;
import android.text.TextUtils;
import cn.rongcloud.common.util.log.SLog;

import io.rong.common.FileUtils;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupInviteInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.GroupSingleMemberInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.internal.InternalGroupInviteInfo;
import io.rong.imkit.model.internal.InternalUpdateResultInfo;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imkit.rcelib.utils.SearchUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class GroupTask extends ITask {

    private UserType curUserType;

    public void updateGroupPortrait(final String groupId, final String portraitUri, final BooleanResultCallback callback) {
        String url = String.format("/groups/%s/portrait", groupId);
        Map<String, String> params = new HashMap<String, String>();
        params.put("portrait_url", portraitUri);
        taskDispatcher.getHttpClientHelper().put(url, params, new Callback<InternalUpdateResultInfo>() {
            @Override
            public void onSuccess(InternalUpdateResultInfo updateResultInfo) {
                if (callback != null) {
                    // The caller is told of success before the local portrait update runs. That
                    // local update is stamped with the version the server returned.
                    callback.onSuccess(true);
                }
                updateGroupPortrait(groupId, portraitUri, updateResultInfo.getVersion());
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    public void addMemberToGroup(final String groupId, final List<String> memberIds, final SimpleResultCallback<GroupInviteInfo> callback) {
        String url = String.format("/groups/%s/invite", groupId);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("ids", memberIds);
        SLog.d("Teams-Log", TAG, "addMemberToGroup groupId = " + groupId);
        taskDispatcher.getHttpClientHelper().post(url, param, new Callback<InternalGroupInviteInfo>() {
            @Override
            public void onSuccess(final InternalGroupInviteInfo gsonGroupInviteInfo) {
                SLog.d("Teams-Log", TAG, "addMemberToGroup onSuccess  memberIds =" + memberIds.toString());
                getGroupInfoByIdFromServer(groupId, true, false, new SimpleResultCallback<GroupInfo>() {
                    @Override
                    public void onSuccessOnUiThread(GroupInfo groupInfo) {
                        List<GroupMemberInfo> groupMemberInfoList = groupInfo.getMembers();
                        // When the refreshed group has no members, the callback is never called,
                        // neither success nor fail.
                        if (groupMemberInfoList != null && groupMemberInfoList.size() > 0) {
                            GroupInviteInfo groupInviteInfo = new GroupInviteInfo();
                            // Any nonzero value from getNeedJoniPermit counts as needing
                            // permission.
                            groupInviteInfo.setNeedJoinPermit(gsonGroupInviteInfo.getNeedJoniPermit() != 0);
                            groupInviteInfo.setGroupInfo(groupInfo);
                            updateGroupPortraitAddMember(groupInfo, groupMemberInfoList, memberIds);
                            if (callback != null) {
                                callback.onSuccess(groupInviteInfo);
                            }
                        }
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode errorCode) {
                        // The base failure handling runs before the caller's callback.
                        super.onFailOnUiThread(errorCode);
                        SLog.d("Teams-Log", TAG, "addMemberToGroup onFail. errorCode:" + errorCode);
                        if (callback != null) {
                            callback.onFail(errorCode);
                        }
                    }
                });
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                SLog.d("Teams-Log", TAG, "addMemberToGroup fail  memberIds =" + memberIds.toString() + " errorCode = " + errorCode);
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * The refreshed group's member count is taken to include the new ids. Only a group without a
     * custom portrait can have its portrait replaced. Every other case just posts the update
     * event.
     */
    public void updateGroupPortraitAddMember(GroupInfo groupInfo, List<GroupMemberInfo> groupMemberInfoList, List<String> memberIds) {
        int memberCount = groupInfo.getMemberCnt();
        if (TextUtils.isEmpty(groupInfo.getPortraitUrl())) {
            //无自定义头像
            if (memberCount <= 9) {
                replaceGroupPortraitAndPostUpdate(groupInfo);
            } else if ((memberCount - memberIds.size()) <= 9) { // >9人 变为<=9人

                replaceGroupPortraitAndPostUpdate(groupInfo);
            } else {
                EventBus.getDefault().post(new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupMemberInfoList, false));
            }
        } else {
            EventBus.getDefault().post(new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupMemberInfoList, false));
        }
    }

    /**
     * Unlike the add path, only the count after removal matters. Going from more than 9 members to
     * 9 or fewer triggers a replacement, but shrinking while still above 9 does not.
     */
    public void updateGroupPortraitRemoveMember(GroupInfo groupInfo, List<GroupMemberInfo> groupMemberInfoList, List<String> memberIds) {
        int memberCount = groupInfo.getMemberCnt();
        if (TextUtils.isEmpty(groupInfo.getPortraitUrl())) {
            if (memberCount <= 9) {
                replaceGroupPortraitAndPostUpdate(groupInfo);
            } else {
                EventBus.getDefault().post(new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupMemberInfoList, false));
            }
        } else {
            EventBus.getDefault().post(new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupMemberInfoList, false));
        }
    }


    public void joinGroup(final String groupId, String joinInfoJson, final BooleanResultCallback bcallback) {
        String url = String.format("/groups/%s/join", groupId);
        Map<String, String> param = new HashMap<String, String>();
        param.put("join_info", joinInfoJson);
        taskDispatcher.getHttpClientHelper().post(url, param, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                SLog.d("Teams-Log", TAG, "join success");
                if (bcallback != null) {
                    bcallback.onSuccess(true);
                }
                // The join callback fires before the group refresh. The refresh itself reports to
                // no one.
                getGroupInfoByIdFromServer(groupId, true, true, null);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                SLog.d("Teams-Log", TAG, "join fail errorCode :" + errorCode + "---" + errorCode.getMessage());
                if (bcallback != null) {
                    bcallback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Exits quietly when the database helper or the writable database is unavailable. All deletes
     * for the call share one transaction.
     */
    private void removeGroupMemberFromDb(String groupId, List<String> memberIds) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "removeGroupMemberFromDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        // one placeholder per member id, bound below
        int i = 0;
        String memberIdsStr = "(";
        // A do-while always emits at least one placeholder. Three ids give "(?,?,?)", and an empty
        // list still gives "(?)".
        do {
            memberIdsStr += "?";
            i++;
            if (i < memberIds.size()) {
                memberIdsStr += ",";
            }
        } while (i < memberIds.size());
        memberIdsStr += ")";
        SQLiteStatement statement = db.compileStatement("DELETE FROM t_group_member where group_id = ? and staff_id in " + memberIdsStr);
        // Index 1 is group_id, so the member ids bind from index 2 onward, in list order.
        statement.bindString(1, groupId);
        for (int j = 0; j < memberIds.size(); j++) {
            statement.bindString(j + 2, String.valueOf(memberIds.get(j)));
        }
        statement.executeUpdateDelete();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes every cached member row of the group in a single statement.
     */
    private void clearGroupMemberFromDb(String groupId) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "clearGroupMemberFromDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement("DELETE FROM t_group_member where group_id = ?");
        statement.bindString(1, groupId);
        statement.executeUpdateDelete();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void removeMemberFromGroup(final String groupId, final List<String> memberIds, final BooleanResultCallback callback) {
        // This is computed from the cached member list before the request is sent. The success
        // path deletes those member rows at line 211 before the group is refreshed, so checking
        // afterwards would no longer see the removed ids.
        boolean containIn9Member = containsIn9GroupMemberIds(getGroupMembersFromDb(groupId), memberIds);
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("ids", memberIds);
        String url = String.format("/groups/%s/remove", groupId);
        taskDispatcher.getHttpClientHelper().post(url, param, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                // Local rows are removed only after the server accepts the removal. A failed
                // request leaves the cache untouched.
                removeGroupMemberFromDb(groupId, memberIds);
                getGroupInfoByIdFromServer(groupId, true, false, new Callback<GroupInfo>() {
                    @Override
                    public void onSuccess(GroupInfo groupInfo) {
                        List<GroupMemberInfo> groupMemberInfoList = groupInfo.getMembers();
                        // A custom portrait is never regenerated on member removal, whoever was
                        // removed.
                        if (!TextUtils.isEmpty(groupInfo.getPortraitUrl())) {
                            //如果有自定义头像，只发送通知
                            EventBus.getDefault().post(new RouterEvent.GroupInfoUpdateEvent(groupInfo, groupMemberInfoList, false));
                        } else {
                            // When a removed id was among the members checked at line 204, the
                            // portrait is rebuilt regardless of the remaining count.
                            if (containIn9Member) {
                                replaceGroupPortraitAndPostUpdate(groupInfo);
                            } else {
                                updateGroupPortraitRemoveMember(groupInfo, groupMemberInfoList, memberIds);
                            }
                        }
                        if (null != callback) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        if (null != callback) {
                            callback.onFail(errorCode);
                        }
                    }
                });
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (null != callback) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    public void getGroupMemberFromServer(final String groupId, final String memberId, final SimpleResultCallback<GroupSingleMemberInfo> callback) {
        internalGetGroupMemberFromServer(groupId, memberId, new Callback<GroupSingleMemberInfo>() {
            @Override
            public void onSuccess(GroupSingleMemberInfo groupSingleMemberInfo) {
                // The group member row is written only when the server returned a body.
                if (groupSingleMemberInfo != null) {
                    saveGroupMemberToDb(groupId, groupSingleMemberInfo);
                }
                // Visitors also get a t_staff row, so their name, pinyin search fields and
                // portrait are kept locally. The id is set from mid before that row is written.
                if (UserType.VISITOR.equals(curUserType)) {
                    groupSingleMemberInfo.setId(groupSingleMemberInfo.getMid());
                    saveMemberToDb(groupSingleMemberInfo);
                }
                if (callback != null) {
                    callback.onSuccess(groupSingleMemberInfo);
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

    private void internalGetGroupMemberFromServer(final String groupId, final String memberId, final Callback<GroupSingleMemberInfo> callback) {
        String url = String.format("/groups/%s/members/%s", groupId, memberId);
        taskDispatcher.getHttpClientHelper().get(url, new Callback<GroupSingleMemberInfo>() {
            @Override
            public void onSuccess(GroupSingleMemberInfo groupSingleMemberInfo) {
                if (callback != null) {
                    callback.onSuccess(groupSingleMemberInfo);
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
     * The staff row is written with INSERT OR REPLACE, and the pinyin fields are derived from the
     * member name.
     */
    private void saveMemberToDb(GroupMemberInfo groupMemberInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveMemberToDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO t_staff(uid, name, mobile, portrait_url, name_pinyin_initial, name_pinyin_full, user_type) VALUES (?, ?, ?, ?, ?, ?, ?)");
        statement.bindString(1, groupMemberInfo.getMemberId());
        statement.bindString(2, groupMemberInfo.getName());
        // A null mobile is stored as an empty string.
        statement.bindString(3, groupMemberInfo.getMobile() == null ? "" : groupMemberInfo.getMobile());
        // Parameter 4 is bound only for a non-empty portrait that is not a local file URI.
        // Otherwise it is left unbound on this freshly compiled statement.
        if (!TextUtils.isEmpty(groupMemberInfo.getPortraitUrl()) && !FileUtils.isValidateLocalUri(Uri.parse(groupMemberInfo.getPortraitUrl()))) {
            statement.bindString(4, groupMemberInfo.getPortraitUrl());
        }
        statement.bindString(5, SearchUtils.initialSearchableString(groupMemberInfo.getName()));
        statement.bindString(6, SearchUtils.fullSearchableString(groupMemberInfo.getName()));
        statement.bindLong(7, groupMemberInfo.getUserType().getValue());
        statement.executeInsert();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void getGroupMemberList(final String groupId, final SimpleResultCallback<List<GroupMemberInfo>> callback) {
        // The cache read runs on the work handler. A cache hit calls onSuccess on that thread.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<GroupMemberInfo> groupMemberInfoList = getGroupMembersFromDb(groupId);
                // Null means nothing is cached. The server is queried only when someone is waiting
                // for the result, so without a callback nothing is fetched.
                if (groupMemberInfoList == null) {
                    if (callback != null) {
                        getGroupMembersListFromServer(groupId, 1, 5000, callback);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(groupMemberInfoList);
                }
            }
        });
    }

    private void saveGroupMemberListToDb(String groupId, List<GroupMemberInfo> groupMemberInfoList) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveGroupMemberListToDb db is not init");
            return;
        }
        // A null list returns before the clear, so the existing rows are kept. An empty list
        // clears the group's members and inserts nothing.
        if (groupMemberInfoList == null) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        // The clear commits in its own transaction before the inserts begin. The stored member
        // list is replaced as a whole, not merged, so members absent from the new list are
        // dropped.
        clearGroupMemberFromDb(groupId);
        // One compiled statement is reused for every row. clearBindings resets the previous
        // member's values before each new bind.
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO t_group_member(group_id, staff_id, gorder, galias, create_dt, update_dt, mute_status, user_type) VALUES(?, ?, ?, ?, ?, ?, ?,?)");
        db.beginTransaction();
        for (GroupMemberInfo groupMemberInfo : groupMemberInfoList) {
            statement.clearBindings();
            statement.bindString(1, groupId);
            statement.bindString(2, groupMemberInfo.getMemberId());
            statement.bindLong(3, groupMemberInfo.getOrder());
            statement.bindString(4, groupMemberInfo.getNickName());
            statement.bindLong(5, groupMemberInfo.getCreateDt());
            statement.bindLong(6, groupMemberInfo.getUpdateDt());
            statement.bindLong(7, groupMemberInfo.getMemberMuteStatus().getValue());
            statement.bindLong(8, groupMemberInfo.getUserType().getValue());
            statement.executeInsert();
        }
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * INSERT OR REPLACE lets a repeated fetch of the same member update its row in place.
     */
    private void saveGroupMemberToDb(String groupId, GroupSingleMemberInfo groupMemberInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveGroupMemberToDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO t_group_member(group_id, staff_id, gorder, galias,create_dt, update_dt, mute_status, user_type) VALUES(?, ?, ?, ?, ?, ?, ?,?)");
        db.beginTransaction();
        statement.clearBindings();
        statement.bindString(1, groupId);
        statement.bindString(2, groupMemberInfo.getMid());
        statement.bindLong(3, groupMemberInfo.getOrder());
        statement.bindString(4, groupMemberInfo.getNickName());
        statement.bindLong(5, groupMemberInfo.getCreateDt());
        statement.bindLong(6, groupMemberInfo.getUpdateDt());
        statement.bindLong(7, groupMemberInfo.getMemberMuteStatus().getValue());
        statement.bindLong(8, groupMemberInfo.getUserType().getValue());
        statement.executeInsert();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }


}

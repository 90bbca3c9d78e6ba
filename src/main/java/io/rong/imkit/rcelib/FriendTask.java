/*
 * Keeps the signed-in user's friend data in step between the server and three local SQLite tables.
 * t_friends holds friend ids and the mutual flag, t_friend_request holds incoming requests, and
 * t_staff holds the names, pinyin keys and portraits used by searches and lists. Data enters
 * through HTTP fetches started by onPrepareSyncData, by the friend notification router registered
 * in onInit, and by the public search and request calls; each fetch writes the tables, and most
 * public getters read them back on the dispatcher's work handler. Two in-memory caches,
 * friendIdList and bothFriendCache, mirror parts of t_friends, and curUserType, set at sync time,
 * decides which users are copied into t_staff. onInit must run before notifications arrive, and
 * unInit drops friendIdList on logout, relogin or deactivation so it is reloaded on next use.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.database.Cursor;
import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.IMCenter;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.message.FriendNotificationMessage;
import io.rong.imkit.model.FriendInfo;
import io.rong.imkit.model.FriendRelationship;
import io.rong.imkit.model.FriendRequestInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserBasicInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.imenum.FriendStatus;
import io.rong.imkit.model.internal.InternalFriendRequestInfo;
import io.rong.imkit.model.internal.InternalFriendsInfo;
import io.rong.imkit.model.response.SearchStaffByAccountRepo;
import io.rong.imkit.rcelib.db.DbHelper;
import io.rong.imkit.rcelib.db.VersionHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imkit.rcelib.utils.SearchUtils;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.InformationNotificationMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Extends ITask so the dispatcher can drive it through onInit, onPrepareSyncData, onSyncDataCount
 * and the logout hooks. All database and HTTP access goes through the inherited taskDispatcher
 * field, and most methods return early when it is null.
 */
public class FriendTask extends ITask {
    /**
     * Holder idiom: the JVM initialises SingleTonHolder only when getInstance first reads sIns, so
     * the single instance is created lazily and exactly once without explicit locking.
     */
    private static class SingleTonHolder {
        private static FriendTask sIns = new FriendTask();
    }


    /**
     * Maps a friend uid to whether the friendship is mutual. Entries come from server friend info
     * in the notification handlers and, on a miss, from t_friends.is_both_friend in
     * isFriendUnidirectional. A delete made by the current user removes the entry, and unInit
     * leaves this map as it is.
     */
    private Map<String, Boolean> bothFriendCache = new HashMap<>();

    /**
     * Returns the singleton instance of {@link FriendTask}.
     *
     * @return The singleton instance of {@link FriendTask}.
     */
    public static FriendTask getInstance() {
        return SingleTonHolder.sIns;
    }

    private static final String TAG = "FriendTask";
    /**
     * Lazily loaded copy of the uids in t_friends; null means not loaded yet. getFriendIdList
     * fills it, the ACTION_ACCEPT and ACTION_DELETE handlers edit it only while it is loaded, and
     * unInit sets it back to null so the next read reloads from the table.
     */
    private List<String> friendIdList;
    /**
     * User type recorded by the last onPrepareSyncData call. The three t_staff writers copy a user
     * only when this value or the user's own type is VISITOR, so before the first sync, while it
     * is null, only VISITOR users are copied. doDeleteStarVisitor also reads it.
     */
    private UserType curUserType;
    /**
     * Unread request count last computed from t_friend_request after a request-list fetch, or set
     * to 0 when the user clears unread requests.
     */
    private int requestUnReadCount;

    /**
     * Path templates filled with String.format. The version templates take the long stored by
     * VersionHelper, so version 0 gives "/friends?version=0". FRIEND_DELETE and FRIEND_INFO share
     * "/friends/%s"; deleteFriend sends it as DELETE and getFriendInfoFromServer as GET, for
     * example "/friends/u1" for uid u1.
     */
    private static final String FRIENDS = "/friends?version=%s";
    private static final String FRIEND_SEARCH = "/user/search/mobile";
    private static final String FRIEND_INVITE = "/friends/invite";
    private static final String FRIEND_DELETE = "/friends/%s";
    private static final String FRIENDS_REQUEST_LIST = "/friends/request_list?version=%s";
    private static final String FRIEND_ACCEPT = "/friends/accept/%s";
    private static final String FRIEND_KEYWORD_SEARCH = "/staffs/search";
    private static final String FRIEND_SEARCH_BY_EMAIL = "/staffs/search/email";
    private static final String FRIEND_SEARCH_BY_USERNAME = "/user/search/username";
    private static final String FRIEND_REQUEST_DELETE = "/friends/request_list/%s";
    private static final String FRIEND_CLEAR_UNREAD = "/friends/clear_unread";
    private static final String FRIEND_INFO = "/friends/%s";

    /**
     * Private so the holder's instance is the only one.
     */
    private FriendTask() {

    }

    @Override
    public void onInit(Application app, TaskDispatcher dispatcher) {
        super.onInit(app, dispatcher);
        RongCoreClient.registerMessageType(FriendNotificationMessage.class);
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
            @Override
            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                if (message.getContent() instanceof FriendNotificationMessage) {

                    FriendNotificationMessage notification = (FriendNotificationMessage) message.getContent();

                    final String operatorUserId = notification.getOperatorUserId();
                    final String targetUserId = notification.getTargetUserId();
                    // The current user's id comes from the cached staff info when it has a
                    // non-empty uid, otherwise from CacheTask's stored user id. It decides which
                    // side of the notification is the other party.
                    StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
                    String selfId;
                    if (staffInfo != null && staffInfo.getUserId() != null && !staffInfo.getUserId().isEmpty()) {
                        selfId = staffInfo.getUserId();
                    } else {
                        selfId = CacheTask.getInstance().getUserId();
                    }
                    SLog.d("Teams-Log", TAG, "onReceived friendNotificationMessage :" + notification.getActionType());
                    switch (notification.getActionType()) {
                        // Refetches the full request list from version 0 with no callback. This
                        // rewrites t_friend_request when the server list is non-empty and posts
                        // the recomputed unread count.
                        case ACTION_ADD:
                            //收到好友邀请
                            getFriendsRequestList(0, null);
                            break;
                        case ACTION_ACCEPT:
                            // operatorUserId is compared with equals below, so a notification
                            // without an operator is ignored.
                            if (operatorUserId == null) {
                                break;
                            }
                            // Picks the other party: if the current user accepted, the friend is
                            // the target; otherwise it is the operator. Example: self "a",
                            // operator "b", target "a" gives uid "b".
                            final String uid = operatorUserId.equals(selfId) ? targetUserId : operatorUserId;
                            // The cached id list is only extended when it is already loaded. When
                            // it is null, the next getFriendIdList reads t_friends, where
                            // getFriendInfoFromServer saves the new friend. The contains check
                            // keeps the uid from being added twice.
                            if (friendIdList != null) {
                                if (!friendIdList.contains(uid)) {
                                    friendIdList.add(uid);
                                    UserTask.getInstance().refreshExecutiveIds(uid);
                                }
                            }
                            //拉取好友信息
                            getFriendInfoFromServer(uid, new SimpleResultCallback<FriendInfo>() {
                                @Override
                                public void onSuccessOnUiThread(FriendInfo result) {
                                    bothFriendCache.put(result.getId(), result.isBothFriend());
                                    EventBus.getDefault()
                                            .post(new RouterEvent.FriendInfoEvent(result));
                                }
                            });
                            // Refreshes the request list as well, so t_friend_request and the
                            // unread count follow the server after the acceptance.
                            getFriendsRequestList(0, null);
                            String output;
                            // The local notice text depends on who accepted. The current user gets
                            // the "by you" string formatted with the target's name; the other side
                            // gets the plain string formatted with the operator's name.
                            // getIdentifier resolves each string by name at runtime and returns 0
                            // for a missing name, in which case getString throws, so both
                            // resources must exist in the app package.
                            if (operatorUserId.equals(selfId)) {

                                output = String.format(
                                        context.getResources()
                                                .getString(
                                                        context
                                                                .getResources()
                                                                .getIdentifier(
                                                                        "rce_add_friends_agreed_by_you",
                                                                        "string",
                                                                        context.getPackageName())),
                                        notification.getTargetUserName());
                            } else {
                                output = String.format(
                                        context.getResources()
                                                .getString(
                                                        context
                                                                .getResources()
                                                                .getIdentifier(
                                                                        "rce_add_friends_agreed",
                                                                        "string",
                                                                        context.getPackageName())),
                                        notification.getOperatorUerName());

                            }
                            // Writes the notice into the private conversation with the other party
                            // as an already sent outgoing message. It is stamped with the
                            // notification's sent time so it sorts where the acceptance happened.
                            InformationNotificationMessage informationNotificationMessage = InformationNotificationMessage.obtain(output);
                            IMTask.IMKitApi.insertOutgoingMessage(Conversation.ConversationType.PRIVATE, uid, Message.SentStatus.SENT, informationNotificationMessage, message.getSentTime(), null);


                            break;
                        case ACTION_DELETE:
                            // operatorUserId is dereferenced below, so delete notifications
                            // without one are dropped.
                            if (operatorUserId == null) {
                                break;
                            }

                            // Deletion handling depends on who deleted: only when the current user
                            // is the operator are the friend's rows, caches and private
                            // conversation removed.
                            if (operatorUserId.equals(selfId)) {
                                // Runs asynchronously on the work handler. It removes the star
                                // contact when a visitor is involved, the t_friends row, and any
                                // request row both locally and on the server. The in-memory caches
                                // below are updated at once, before those database steps finish.
                                deleteFriendFromDb(targetUserId);
                                if (friendIdList != null) {
                                    friendIdList.remove(targetUserId);
                                }
                                if (bothFriendCache != null) {
                                    bothFriendCache.remove(targetUserId);
                                }
                                // The private conversation is removed with no callback, so its
                                // result is not observed.
                                IMCenter.getInstance()
                                        .removeConversation(Conversation.ConversationType.PRIVATE,
                                                targetUserId,
                                                null);
                            } else {
                                // When the other side removed the current user, the friend row
                                // stays. Refetching their info rewrites t_friends, including
                                // is_both_friend, through saveFriends and refreshes the mutual
                                // flag in bothFriendCache, which isFriendUnidirectional reads.
                                getFriendInfoFromServer(operatorUserId,
                                        new SimpleResultCallback<FriendInfo>() {
                                            @Override
                                            public void onSuccessOnUiThread(FriendInfo result) {
                                                bothFriendCache.put(result.getId(),
                                                        result.isBothFriend());
                                            }
                                        });
                            }
                            break;
                        default:
                            break;
                    }
                    // Friend notifications are consumed here whatever their action type, including
                    // ones that match no case.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onPrepareSyncData(UserType userType, final SyncDataResultCallback callback) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "onPrepareSyncData db is not init");
            return;
        }
        // Recorded before the fetches so the t_staff writers they trigger filter with this sync's
        // user type.
        this.curUserType = userType;
        // Versions are stored per service type by VersionHelper. Each fetch sends its version as
        // the query parameter and stores the server's version after success.
        final long friendTimestamp = VersionHelper
                .getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.FRIEND);
        final long tipsTimestamp = VersionHelper.getVersion(taskDispatcher.getDbHelper(),
                VersionHelper.ServiceType.FRIEND_REQUEST);

        getFriendsList(friendTimestamp, new Callback<List<FriendInfo>>() {
            @Override
            public void onSuccess(List<FriendInfo> result) {
                SLog.i("Teams-Log", TAG, "getFriendsList : " + result);
                if (taskDispatcher != null) {
                    taskDispatcher.handleSyncResult(callback, getInstance(), friendTimestamp,
                            RceErrorCode.SUCCESS);
                    // The sync result is reported before the local table is rebuilt.
                    // getFriendsList has already merged this list with INSERT OR REPLACE.
                    // fullUpdateFriends then deletes every t_friends row and writes the list
                    // again. Afterwards t_friends holds exactly the server list, and an empty list
                    // leaves it empty. A null list leaves the table as it is.
                    if (result != null) {
                        fullUpdateFriends(result);
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                if (taskDispatcher != null) {
                    taskDispatcher.handleSyncResult(callback, getInstance(), friendTimestamp,
                            errCode);
                }
            }
        });
        // The request list's success handler only reports. Clearing, saving and the unread-count
        // event already happened inside getFriendsRequestList.
        getFriendsRequestList(tipsTimestamp, new Callback<List<FriendRequestInfo>>() {
            @Override
            public void onSuccess(List<FriendRequestInfo> result) {
                SLog.i("Teams-Log", TAG, "getFriendsRequestList : " + result);
                if (taskDispatcher != null) {
                    taskDispatcher.handleSyncResult(callback, getInstance(), tipsTimestamp,
                            RceErrorCode.SUCCESS);
                }
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                if (taskDispatcher != null) {
                    taskDispatcher.handleSyncResult(callback, getInstance(), tipsTimestamp,
                            errCode);
                }
            }
        });

    }

    @Override
    public void onReLogin(ReLoginType reLoginType) {
        // Each of the three lifecycle hooks drops the cached friend ids before letting the base
        // class run.
        unInit();
        super.onReLogin(reLoginType);
    }

    @Override
    public void onInactive() {
        unInit();
        super.onInactive();
    }

    @Override
    public void onLogout() {
        unInit();
        super.onLogout();
    }

    /**
     * Empties and nulls friendIdList so getFriendIdList reloads it from t_friends on next use.
     * Callers still holding the old list see it empty. bothFriendCache and requestUnReadCount are
     * not reset here.
     */
    private void unInit() {
        if (friendIdList != null) {
            friendIdList.clear();
            friendIdList = null;
        }
    }

    /**
     * Searches the local friends whose name or alias matches a keyword. The search is carried out
     * on a work thread. If the keyword is empty, the onFail(RceErrorCode.ARGUMENT_ERROR) method is
     * called.
     *
     * @param keyword  Search keyword.
     * @param callback Call back when the search results are returned.
     */
    public void searchFriendsWithName(final String keyword,
                                      final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // A null dispatcher with a non-empty keyword also reaches the else branch, so the caller
        // gets ARGUMENT_ERROR in that case too.
        if (!TextUtils.isEmpty(keyword) && taskDispatcher != null) {
            taskDispatcher.getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    // With no callback the query is not run at all. With one, onSuccess is called
                    // from the work thread with a possibly empty list.
                    if (callback != null) {
                        List<SearchStaffInfo> candidates = searchFriendsFromDb(keyword);
                        callback.onSuccess(candidates);
                    }
                }
            });
        } else if (callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
        }
    }

    /**
     * Runs on the calling thread and returns an empty list, never null, whenever the database is
     * not ready or the keyword is empty.
     */
    private List<SearchStaffInfo> searchFriendsFromDb(String keyword) {
        List<SearchStaffInfo> candidates = new ArrayList<>();

        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "searchFriendsFromDb db is not init");
            return candidates;
        }

        if (keyword == null || TextUtils.isEmpty(keyword)) {
            return candidates;
        }
        String escapedKeyword = escapeLikePattern(keyword);
        if (TextUtils.isEmpty(escapedKeyword)) {
            return candidates;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return candidates;
        }

        Cursor cursor;
        // Only users present in both t_staff and t_friends can match, so a friend without a
        // t_staff row is never found. The six placeholders are, in order: name, name initials,
        // name full pinyin, alias, alias initials and alias full pinyin. Each uses '/' as the
        // escape character.
        String sql =
                "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_staff.portrait_url "
                        + "FROM t_staff WHERE t_staff.uid IN (SELECT uid FROM t_friends) "
                        + "AND (t_staff.name LIKE ? ESCAPE '/' OR t_staff.name_pinyin_initial LIKE ? ESCAPE '/' "
                        + "OR t_staff.name_pinyin_full LIKE ? ESCAPE '/' OR t_staff.alias LIKE ? ESCAPE '/' "
                        + "OR t_staff.alias_pinyin_initial LIKE ? ESCAPE '/' OR t_staff.alias_pinyin_full LIKE ? ESCAPE '/') "
                        + "ORDER BY t_staff.name_pinyin_full";
        // Plain columns use "%kw%". The full-pinyin columns use "%$kw%", so the match must start
        // right after a '$' in the string stored by SearchUtils.fullSearchableString. For keyword
        // "li" the patterns are "%li%" and "%$li%".
        String pattern = "%" + escapedKeyword + "%";
        String fullPinyinPattern = "%$" + escapedKeyword + "%";
        cursor = db.rawQuery(sql, new String[]{pattern, pattern, fullPinyinPattern,
                pattern, pattern, fullPinyinPattern});
        // Cursor order follows name_pinyin_full, so candidates come back sorted by that column.
        while (cursor.moveToNext()) {
            SearchStaffInfo candidate = new SearchStaffInfo();
            candidate.setId(cursor.getString(0));
            String name = cursor.getString(1);
            candidate.setName(name);
            if (name != null) {
                // Highlight ranges are computed with the unescaped keyword against the display
                // name. The stored end is one past r.getEnd(): a range with start 2 and end 3
                // becomes start 2, end 4. When rangeOfKeyword returns null, for instance for a row
                // that matched only through pinyin, no range is set.
                SearchUtils.Range r = SearchUtils.rangeOfKeyword(name, keyword);
                if (r != null) {
                    candidate.setNameMatchStart(r.getStart());
                    candidate.setNameMatchEnd(r.getEnd() + 1);
                }
            }
            String alias = cursor.getString(2);
            // A null alias leaves both the alias and its range unset on the candidate.
            if (alias != null) {
                candidate.setAlias(alias);
                SearchUtils.Range r = SearchUtils.rangeOfKeyword(alias, keyword);
                if (r != null) {
                    candidate.setAliasMatchStart(r.getStart());
                    candidate.setAliasMatchEnd(r.getEnd() + 1);
                }
            }

            candidate.setPortraitUrl(cursor.getString(3));

            candidates.add(candidate);
        }
        cursor.close();

        return candidates;
    }

    /**
     * '/' is the ESCAPE character named in the query. Slashes are doubled first so the escapes
     * added afterwards are not doubled again: "a_5%" becomes "a/_5/%" and "x/y" becomes "x//y". If
     * slashes were doubled last, "/%" would turn into "//%" and the percent sign would act as a
     * wildcard again.
     */
    private static String escapeLikePattern(String keyword) {
        return keyword.replace("/", "//").replace("%", "/%").replace("_", "/_");
    }

    /**
     * Posts the number as a one-element keywords array with a fixed user_type array. The results
     * are copied into t_staff without overwriting known users, and only the first result is handed
     * back, or null when none came back. callback is used without a null check and is not called
     * at all when the dispatcher is null.
     */
    public void searchFriendsWithMobile(String mobile, final SimpleResultCallback<FriendInfo> callback) {
        if (taskDispatcher == null) {
            return;
        }
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("user_type", new int[]{0, 1});
        parameters.put("keywords", new String[]{mobile});
        taskDispatcher.getHttpClientHelper().post(FRIEND_SEARCH, parameters, new Callback<List<FriendInfo>>() {
            @Override
            public void onSuccess(List<FriendInfo> result) {
                saveSearchInfoIntoStaff(result);
                if (result != null && result.size() > 0) {
                    callback.onSuccess(result.get(0));
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                callback.onFail(errCode);
            }
        });
    }

    /**
     * 通过jw号搜索
     */
    public void searchFriendsWithAccount(String username, final SimpleResultCallback<FriendInfo> callback) {
        if (taskDispatcher == null) {
            return;
        }
        // Unlike the other searches, an empty or null server list is reported as USER_NOT_FOUND
        // instead of a null success. Results are converted to FriendInfo before being copied into
        // t_staff with INSERT OR IGNORE, and only the first is returned.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("username", username);
        parameters.put("user_type", 1);
        taskDispatcher.getHttpClientHelper().post(FRIEND_SEARCH_BY_USERNAME, parameters, new Callback<List<SearchStaffByAccountRepo>>() {
            @Override
            public void onSuccess(List<SearchStaffByAccountRepo> result) {
                if (result == null || result.isEmpty()) {
                    callback.onFail(RceErrorCode.USER_NOT_FOUND);
                    return;
                }
                List<FriendInfo> friendInfos = convertFriendInfoList(result);
                saveSearchInfoIntoStaff(friendInfos);
                if (friendInfos != null && friendInfos.size() > 0) {
                    callback.onSuccess(friendInfos.get(0));
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                callback.onFail(errCode);
            }
        });
    }

    /**
     * 列表数据模型转换
     */
    private List<FriendInfo> convertFriendInfoList(List<SearchStaffByAccountRepo> searchStaffByAccountRepos) {
        List<FriendInfo> friendInfoList = new LinkedList<>();
        for (SearchStaffByAccountRepo searchStaffByAccountRepo : searchStaffByAccountRepos) {
            FriendInfo friendInfo = new FriendInfo();
            friendInfo.setId(searchStaffByAccountRepo.getId());
            friendInfo.setName(searchStaffByAccountRepo.getName());
            // Both create_dt and update_dt are filled from the response's getUpdateDt, and
            // UserType.valueOf maps the numeric user type.
            friendInfo.setCreate_dt(searchStaffByAccountRepo.getUpdateDt());
            friendInfo.setPortraitUrl(searchStaffByAccountRepo.getPortraitUrl());
            friendInfo.setTel(searchStaffByAccountRepo.getMobile());
            friendInfo.setUpdate_dt(searchStaffByAccountRepo.getUpdateDt());
            friendInfo.setUserType(UserType.valueOf(searchStaffByAccountRepo.getUserType()));
            friendInfoList.add(friendInfo);
        }
        return friendInfoList;
    }

    /**
     * Keyword search over /staffs/search with type 0 and with_orgs "0"; it differs from
     * searchFriendsWithStaffNo only in that type value. Results go into t_staff with INSERT OR
     * IGNORE, and the first result is returned, or null on an empty list.
     */
    public void searchFriendsWithNameFromServer(String name, final SimpleResultCallback<FriendInfo> callback) {
        if (taskDispatcher == null) {
            return;
        }
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("keywords", new String[]{name});
        parameter.put("with_orgs", "0");
        parameter.put("type", 0);
        taskDispatcher.getHttpClientHelper().post(FRIEND_KEYWORD_SEARCH, parameter, new Callback<List<FriendInfo>>() {
            @Override
            public void onSuccess(List<FriendInfo> result) {
                saveSearchInfoIntoStaff(result);
                if (result != null && result.size() > 0) {
                    callback.onSuccess(result.get(0));
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                callback.onFail(errCode);
            }
        });
    }

    /**
     * Email search uses its own endpoint and sends only the keywords array. Result handling
     * matches the other searches: known t_staff rows are kept, the first result or null is
     * returned, and the callback must not be null.
     */
    public void searchFriendsWithEmailFromServer(String email, final SimpleResultCallback<FriendInfo> callback) {
        if (taskDispatcher == null) {
            return;
        }
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("keywords", new String[]{email});
        taskDispatcher.getHttpClientHelper().post(FRIEND_SEARCH_BY_EMAIL, parameter, new Callback<List<FriendInfo>>() {
            @Override
            public void onSuccess(List<FriendInfo> result) {
                saveSearchInfoIntoStaff(result);
                if (result != null && result.size() > 0) {
                    callback.onSuccess(result.get(0));
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                callback.onFail(errCode);
            }
        });
    }

    /**
     * Same request as searchFriendsWithNameFromServer but with type 1, sent to the same keyword
     * endpoint.
     */
    public void searchFriendsWithStaffNo(String staffNumber, final SimpleResultCallback<FriendInfo> callback) {
        if (taskDispatcher == null) {
            return;
        }
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("keywords", new String[]{staffNumber});
        parameter.put("with_orgs", "0");
        parameter.put("type", 1);
        taskDispatcher.getHttpClientHelper().post(FRIEND_KEYWORD_SEARCH, parameter, new Callback<List<FriendInfo>>() {
            @Override
            public void onSuccess(List<FriendInfo> result) {
                saveSearchInfoIntoStaff(result);
                if (result != null && result.size() > 0) {
                    callback.onSuccess(result.get(0));
                } else {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                callback.onFail(errCode);
            }
        });
    }

    /**
     * Invites or adds new friends to your account.
     *
     * @param uid      User Uid.
     * @param content  This field contains the message that carries user information.
     * @param callback callback
     */
    public void inviteFriend(final String uid, String content,
                             final BooleanResultCallback callback) {
        if (taskDispatcher == null) {
            return;
        }
        Map<String, Object> parameter = new HashMap<>();
        parameter.put("id", uid);
        parameter.put("content", content);
        taskDispatcher.getHttpClientHelper()
                .post(FRIEND_INVITE, parameter, new Callback<GsonBaseInfo>() {
                    @Override
                    public void onSuccess(GsonBaseInfo result) {
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errCode) {
                        // An already existing friendship still reaches the caller as a failure,
                        // but the friend's record is fetched first so t_friends and t_staff catch
                        // up. The comparison uses numeric values, not enum identity.
                        if (errCode.getValue() == RceErrorCode.FRIEND_ALREADY_CREATED.getValue()) {
                            getFriendInfoFromServer(uid, null);
                        }
                        if (callback != null) {
                            callback.onFail(errCode);
                        }
                    }
                });
    }

    /**
     * Confirms friend requests.
     *
     * @param requestId request id.
     * @param callback callback
     */
    public void acceptRequest(final String requestId, final BooleanResultCallback callback) {
        // Sent as a POST to the accept path built from requestId, for example
        // "/friends/accept/r9".
        String path = String.format(FRIEND_ACCEPT, requestId);
        taskDispatcher.getHttpClientHelper().post(path, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo result) {
                // The other user's uid is read from the local request row before anything else
                // changes; it is null when no local row has this requestId.
                final String uid = getUidByRequestId(requestId);
                // 更新本地好友数据库
                getFriendInfoFromServer(uid, new SimpleResultCallback<FriendInfo>() {
                    @Override
                    public void onSuccessOnUiThread(FriendInfo result) {
                        EventBus.getDefault().post(new RouterEvent.FriendInfoEvent(result));
                        EventBus.getDefault()
                                .post(new RouterEvent.FriendAcceptRequestEvent(uid));
                    }
                });
                // The local request is marked ACCEPT and the caller is told true right away,
                // without waiting for the friend-info fetch. FriendInfoEvent and then
                // FriendAcceptRequestEvent are posted later on the UI thread once that fetch
                // succeeds.
                updateFriendRequestStatus(requestId, FriendStatus.ACCEPT);
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                // Only a timeout error changes local state, marking the request TIME_OUT so it
                // stays listed with that status. Other errors leave the row as it was.
                if (errCode.equals(RceErrorCode.FRIEND_REQUEST_TIMEOUT)) {
                    updateFriendRequestStatus(requestId, FriendStatus.TIME_OUT);
                }
                if (callback != null) {
                    callback.onFail(errCode);
                }
            }
        });
    }

    /**
     * Deletes a friend from your account.
     *
     * @param uid   User Uid.
     * @param callback callback
     */
    public void deleteFriend(final String uid, final BooleanResultCallback callback) {
        if (taskDispatcher == null) {
            return;
        }
        String path = String.format(FRIEND_DELETE, uid);
        // Only the server relationship is removed here. In this class, local rows, caches and the
        // conversation are cleared only by the ACTION_DELETE notification handler when the current
        // user is the operator.
        taskDispatcher.getHttpClientHelper().delete(path, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo result) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                if (callback != null) {
                    callback.onFail(errCode);
                }
            }
        });
    }

    private void deleteFriendFromDb(final String uid) {
        if (taskDispatcher == null) {
            return;
        }
        // The three steps run in order on the work handler: the star contact, the t_friends row,
        // then the request row locally and on the server.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                doDeleteStarVisitor(uid);
                doDeleteFriend(uid);
                deleteFriendRequestByUid(uid);
            }
        });
    }

    /**
     * Gets the basic information about the file transfer helper, from the local database if
     * present, otherwise from the server.
     *
     * @param callback this is a required parameter, the callback is {@link Callback
     *                 }
     */
    public void getFileTransferHelperInfo(final Callback<UserBasicInfo> callback) {
        //获取文件传输助手id
        String fileHelperId = FeatureConfigManager.getInstance().getFileTransferRobotId();
        // Without a configured robot id the callback is failed with USER_NOT_FOUND directly, so it
        // must be non-null here.
        if (TextUtils.isEmpty(fileHelperId)) {
            callback.onFail(RceErrorCode.USER_NOT_FOUND);
            return;
        }

        // A locally stored robot record answers synchronously on the calling thread; otherwise
        // UserTask fetches it and the result arrives on the UI thread.
        UserBasicInfo fileTransferHelperInfo = UserTask.getInstance()
                .getRobotUserInfoFromDb(fileHelperId);
        if (fileTransferHelperInfo != null && callback != null) {
            callback.onSuccess(fileTransferHelperInfo);
        } else {
            UserTask.getInstance().getRobotUserInfo(fileHelperId, new SimpleResultCallback<UserBasicInfo>() {
                @Override
                public void onSuccessOnUiThread(UserBasicInfo result) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }
            });
        }
    }


    /**
     * Fetches friends changed since version. A non-empty list is merged into t_friends and t_staff
     * before the callback, and the callback then gets the list as returned, possibly null or
     * empty. The server's version is stored after the callback, so during onSuccess the old
     * version is still in the database. A failure stores nothing.
     */
    private void getFriendsList(long version, final Callback<List<FriendInfo>> callback) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getFriendsList db is not init");
            return;
        }

        String path = String.format(FRIENDS, version);
        taskDispatcher.getHttpClientHelper().get(path, new Callback<InternalFriendsInfo>() {
            @Override
            public void onSuccess(InternalFriendsInfo result) {
                List<FriendInfo> friendInfos = result.getFriendInfoList();
                if (friendInfos != null && friendInfos.size() > 0) {
                    saveFriends(friendInfos);
                }
                if (callback != null) {
                    callback.onSuccess(friendInfos);
                }
                VersionHelper.setVersion(taskDispatcher.getDbHelper(),
                        VersionHelper.ServiceType.FRIEND,
                        result.getVersion());
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                if (callback != null) {
                    callback.onFail(errCode);
                }
            }
        });
    }

    /**
     * Fetches requests since version. A non-empty list replaces every t_friend_request row; an
     * empty or null list leaves them. On success the unread count is recomputed from the table and
     * posted; on failure it is recomputed but no event is posted. The server's version is stored
     * only after the callback.
     */
    private void getFriendsRequestList(long version,
                                       final Callback<List<FriendRequestInfo>> callback) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getFriendsRequestList db is not init");
            return;
        }

        String path = String.format(FRIENDS_REQUEST_LIST, version);
        taskDispatcher.getHttpClientHelper()
                .get(path, new Callback<InternalFriendRequestInfo>() {
                    @Override
                    public void onSuccess(InternalFriendRequestInfo result) {
                        List<FriendRequestInfo> friendRequests = result.
                                getFriendRequestInfoList();
                        if (friendRequests != null && friendRequests.size() > 0) {
                            // Clear and save are separate transactions, so a reader between them
                            // can see an empty request table.
                            clearFriendRequest();
                            saveFriendRequest(friendRequests);
                        }
                        requestUnReadCount = getFriendRequestUnreadCount();
                        friendRequestUnreadCountChanged(requestUnReadCount);
                        if (callback != null) {
                            callback.onSuccess(friendRequests);
                        }
                        VersionHelper.setVersion(taskDispatcher.getDbHelper(),
                                VersionHelper.ServiceType.FRIEND_REQUEST, result.getVersion());
                    }

                    @Override
                    public void onFail(RceErrorCode errCode) {
                        requestUnReadCount = getFriendRequestUnreadCount();
                        if (callback != null) {
                            callback.onFail(errCode);
                        }
                    }
                });
    }

    /**
     * Deletes every request row in one transaction, ahead of saveFriendRequest.
     */
    private void clearFriendRequest() {
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) {
                return;
            }
            db.beginTransaction();
            String sql = "DELETE FROM t_friend_request";
            SQLiteStatement stmt = db.compileStatement(sql);
            stmt.executeUpdateDelete();
            stmt.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Rows in INVITE or ACCEPTED state are not stored; every other state is written with INSERT OR
     * REPLACE. The whole list, skipped rows included, is then offered to t_staff, where the
     * VISITOR rule decides what is copied.
     */
    private void saveFriendRequest(List<FriendRequestInfo> friendInfos) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveFriendRequest db is not init");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        String sql =
                "INSERT OR REPLACE INTO t_friend_request(uid, requestId, content, state, read_state, create_dt, update_dt) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?)";
        SQLiteStatement stmt;
        db.beginTransaction();
        stmt = db.compileStatement(sql);
        for (FriendRequestInfo friendRequestInfo : friendInfos) {
            if (friendRequestInfo.getState() == FriendStatus.INVITE
                    || friendRequestInfo.getState() == FriendStatus.ACCEPTED) {
                continue;
            }
            // clearBindings runs before each row so values bound for one row do not carry over. A
            // null create_dt or update_dt leaves its parameter unbound, which SQLite treats as
            // NULL.
            stmt.clearBindings();
            stmt.bindString(1, friendRequestInfo.getUid());
            stmt.bindString(2, friendRequestInfo.getRequestId());
            // Empty or null content is stored as an empty string.
            stmt.bindString(3, TextUtils.isEmpty(friendRequestInfo.getContent()) ? ""
                    : friendRequestInfo.getContent());
            stmt.bindLong(4, friendRequestInfo.getState().getValue());
            stmt.bindLong(5, friendRequestInfo.getRead_state());
            if (friendRequestInfo.getCreate_dt() != null) {
                stmt.bindLong(6, friendRequestInfo.getCreate_dt());
            }
            if (friendRequestInfo.getUpdate_dt() != null) {
                stmt.bindLong(7, friendRequestInfo.getUpdate_dt());
            }
            stmt.executeInsert();
        }
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        saveFriendRequestInfoIntoStaff(friendInfos);
    }

    /**
     * Deletes every t_friends row and inserts the given list in one transaction, so readers see
     * either the old or the new set. It writes no t_staff rows; for a non-empty list
     * getFriendsList has already done so through saveFriends. friendIdList and bothFriendCache are
     * not refreshed here.
     */
    private void fullUpdateFriends(List<FriendInfo> friendInfos) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveFriends db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        String sql = "INSERT OR REPLACE INTO t_friends(uid, create_dt, update_dt, is_both_friend) "
                + "VALUES (?,?,?,?)";
        SQLiteStatement stmt;
        // remove old data and insert
        db.beginTransaction();
        db.execSQL("DELETE FROM t_friends");
        stmt = db.compileStatement(sql);
        for (FriendInfo friendInfo : friendInfos) {
            stmt.clearBindings();
            stmt.bindString(1, friendInfo.getId());
            if (friendInfo.getCreate_dt() != null) {
                stmt.bindLong(2, friendInfo.getCreate_dt());
            }
            if (friendInfo.getUpdate_dt() != null) {
                stmt.bindLong(3, friendInfo.getUpdate_dt());
            }
            stmt.bindLong(4, friendInfo.isBothFriend() ? 1 : 0);
            stmt.executeInsert();
        }
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    /**
     * Merges friends into t_friends with INSERT OR REPLACE, without deleting others, then copies
     * their profiles into t_staff. Used by the sync fetch and by every single-friend fetch.
     */
    private void saveFriends(List<FriendInfo> friendInfos) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveFriends db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        String sql = "INSERT OR REPLACE INTO t_friends(uid, create_dt, update_dt, is_both_friend) "
                + "VALUES (?,?,?,?)";
        SQLiteStatement stmt;
        // insert
        db.beginTransaction();
        stmt = db.compileStatement(sql);
        for (FriendInfo friendInfo : friendInfos) {
            stmt.clearBindings();
            stmt.bindString(1, friendInfo.getId());
            if (friendInfo.getCreate_dt() != null) {
                stmt.bindLong(2, friendInfo.getCreate_dt());
            }
            if (friendInfo.getUpdate_dt() != null) {
                stmt.bindLong(3, friendInfo.getUpdate_dt());
            }
            stmt.bindLong(4, friendInfo.isBothFriend() ? 1 : 0);
            stmt.executeInsert();
        }
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        saveFriendsInfoIntoStaff(friendInfos);
    }

    /**
     * Copies friend profiles into t_staff with INSERT OR REPLACE, overwriting known users. In
     * SQLite, a REPLACE that hits a unique key deletes the old row before inserting, so columns
     * not listed here return to their defaults. Mobile and portrait stay NULL when absent.
     */
    private void saveFriendsInfoIntoStaff(List<FriendInfo> friendInfos) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveFriendsInfoIntoStaff db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        String sql = "INSERT OR REPLACE INTO t_staff(uid, name, mobile, portrait_url, name_pinyin_initial, name_pinyin_full,user_type) VALUES (?, ?, ?, ?, ?, ?, ?)";
        SQLiteStatement stmt;
        // insert
        db.beginTransaction();
        // try/finally ends the transaction even if a bind or insert throws. Without
        // setTransactionSuccessful, the partial writes are rolled back.
        try {
        stmt = db.compileStatement(sql);

        for (FriendInfo staffInfo : friendInfos) {
            // A user is copied only if the current user or that user is VISITOR. Example: a
            // non-visitor current user skips a non-visitor friend, but the same friend is copied
            // when the current user is VISITOR.
            if (!UserType.VISITOR.equals(curUserType) && !UserType.VISITOR
                    .equals(staffInfo.getUserType())) {
                continue;
            }
            stmt.clearBindings();
            stmt.bindString(1, staffInfo.getId());
            stmt.bindString(2, staffInfo.getName());
            if (staffInfo.getTel() != null) {
                stmt.bindString(3, staffInfo.getTel());
            }
            if (staffInfo.getPortraitUrl() != null) {
                stmt.bindString(4, staffInfo.getPortraitUrl());
            }

            stmt.bindString(5, SearchUtils.initialSearchableString(staffInfo.getName()));
            stmt.bindString(6, SearchUtils.fullSearchableString(staffInfo.getName()));
            stmt.bindLong(7, staffInfo.getUserType().getValue());
            stmt.executeInsert();
        }
        stmt.close();
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same columns and VISITOR rule as saveFriendsInfoIntoStaff, but INSERT OR IGNORE keeps any
     * existing t_staff row untouched, so search results only add users not yet known.
     */
    private void saveSearchInfoIntoStaff(List<FriendInfo> friendInfos) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveSearchInfoIntoStaff db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        String sql = "INSERT OR IGNORE INTO t_staff(uid, name, mobile, portrait_url, name_pinyin_initial, name_pinyin_full,user_type) VALUES (?, ?, ?, ?, ?, ?, ?)";
        SQLiteStatement stmt;
        // insert
        db.beginTransaction();
        stmt = db.compileStatement(sql);

        for (FriendInfo staffInfo : friendInfos) {
            if (!UserType.VISITOR.equals(curUserType) && !UserType.VISITOR
                    .equals(staffInfo.getUserType())) {
                continue;
            }
            stmt.clearBindings();
            stmt.bindString(1, staffInfo.getId());
            stmt.bindString(2, staffInfo.getName());
            if (staffInfo.getTel() != null) {
                stmt.bindString(3, staffInfo.getTel());
            }
            if (staffInfo.getPortraitUrl() != null) {
                stmt.bindString(4, staffInfo.getPortraitUrl());
            }

            stmt.bindString(5, SearchUtils.initialSearchableString(staffInfo.getName()));
            stmt.bindString(6, SearchUtils.fullSearchableString(staffInfo.getName()));
            stmt.bindLong(7, staffInfo.getUserType().getValue());
            stmt.executeInsert();
        }
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Request senders are added to t_staff with INSERT OR IGNORE. This variant has no mobile
     * column, so the parameter indexes shift down by one.
     */
    private void saveFriendRequestInfoIntoStaff(List<FriendRequestInfo> friendInfos) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveFriendRequestInfoIntoStaff db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        String sql = "INSERT OR IGNORE INTO t_staff(uid, name, portrait_url, name_pinyin_initial, name_pinyin_full, user_type) VALUES (?, ?, ?, ?, ?, ?)";
        SQLiteStatement stmt;
        // insert
        db.beginTransaction();
        stmt = db.compileStatement(sql);

        for (FriendRequestInfo staffInfo : friendInfos) {
            if (!UserType.VISITOR.equals(curUserType) && !UserType.VISITOR
                    .equals(staffInfo.getUserType())) {
                continue;
            }
            stmt.clearBindings();
            stmt.bindString(1, staffInfo.getUid());
            stmt.bindString(2, staffInfo.getName());
            if (staffInfo.getPortraitUrl() != null) {
                stmt.bindString(3, staffInfo.getPortraitUrl());
            }

            stmt.bindString(4, SearchUtils.initialSearchableString(staffInfo.getName()));
            stmt.bindString(5, SearchUtils.fullSearchableString(staffInfo.getName()));
            stmt.bindLong(6, staffInfo.getUserType().getValue());
            stmt.executeInsert();
        }
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Removes the star contact when either side is a visitor: the friend's cached staff type is
     * VISITOR, or the current user is. When there is no cache entry, only curUserType decides. On
     * success, UserTask is told on the UI thread that starred contacts changed.
     */
    private void doDeleteStarVisitor(String uid) {
        StaffInfo info = UserDataCacheManager.getInstance().getStaffInfo(uid);
        if ((info != null && UserType.VISITOR.equals(info.getUserType()))
                || UserType.VISITOR.equals(curUserType)) {
            UserTask.getInstance().deleteStarContact(uid, new BooleanResultCallback() {
                @Override
                public void onTrueOnUiThread() {
                    UserTask.getInstance().onStarContactChanged();
                }
            });
        }
    }

    /**
     * Deletes the single friend row and keeps the t_staff row; friend queries that select through
     * t_friends no longer return the user.
     */
    private void doDeleteFriend(String uid) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "doDeleteFriend db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        String sql = "DELETE FROM t_friends WHERE uid = ?;";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindString(1, uid);
        statement.executeUpdateDelete();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Sets the state of every request row belonging to uid, storing the enum's getValue.
     */
    private void updateFriendRequestByUid(String uid, FriendStatus state) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "updateFriendRequestByUid db is not init");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        String sql = "UPDATE t_friend_request SET state = ? WHERE uid = ?;";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindLong(1, state.getValue());
        statement.bindString(2, uid);
        statement.executeUpdateDelete();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Does nothing when no local request exists for uid. Otherwise every local row for uid is
     * deleted and the server is asked to delete the request whose id was read last.
     */
    private void deleteFriendRequestByUid(String uid) {
        String requestId = getRequestIdByUid(uid);
        if (requestId != null) {
            deleteFriendRequestFromDb(uid);
            deleteFriendRequestFromServer(requestId);
        }
    }

    /**
     * Sends DELETE with no parameters and ignores the outcome; the caller has already removed the
     * local row.
     */
    private void deleteFriendRequestFromServer(String requestId) {
        if (taskDispatcher == null) {
            return;
        }
        String path = String.format(FRIEND_REQUEST_DELETE, requestId);
        taskDispatcher.getHttpClientHelper()
                .delete(path, null, new Callback<GsonBaseInfo>() {
                    @Override
                    public void onSuccess(GsonBaseInfo result) {

                    }

                    @Override
                    public void onFail(RceErrorCode errCode) {

                    }
                });
    }

    private void deleteFriendRequestFromDb(String uid) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "deleteFriendRequestFromDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        String sql = "DELETE FROM t_friend_request WHERE uid = ?;";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindString(1, uid);
        statement.executeUpdateDelete();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Retrieve the unread message tip number from the local database.
     *
     * @return Returns the unread number.
     */
    public int getRequestUnReadCountFromDb() {
        return getFriendRequestUnreadCount();
    }

    /**
     * Null in gives null out; only id, name, mobile, portrait and user type are copied.
     */
    private StaffInfo convertFriendInfoToStaffInfo(FriendInfo friendInfo) {
        if (friendInfo != null) {
            StaffInfo staffInfo = new StaffInfo();
            staffInfo.setId(friendInfo.getId());
            staffInfo.setName(friendInfo.getName());
            staffInfo.setMobile(friendInfo.getTel());
            staffInfo.setPortraitUrl(friendInfo.getPortraitUrl());
            staffInfo.setUserType(friendInfo.getUserType());
            return staffInfo;
        }
        return null;
    }

    /**
     * Retrieve friend information. If the friend information does not exist in the local cache, it
     * is fetched from the server.
     *
     * @param friendUid User Uid.
     * @param callback Callback when the friend information is returned.
     */
    public void getFriendInfo(final String friendUid,
                              final SimpleResultCallback<StaffInfo> callback) {
        if (taskDispatcher == null) {
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Cached staff info counts only when it has a non-empty name. A hit answers on the
                // work thread. With a null callback the return is skipped and the server fetch
                // below still runs, which only saves the result.
                StaffInfo info = UserDataCacheManager.getInstance().getStaffInfo(friendUid);
                if (info != null && !TextUtils.isEmpty(info.getName())) {
                    if (callback != null) {
                        callback.onSuccess(info);
                        return;
                    }
                }

                // The server branch reports FRIEND_NOT_FOUND on the UI thread for a missing or
                // nameless record; a record with a name is converted to StaffInfo.
                getFriendInfoFromServer(friendUid, new SimpleResultCallback<FriendInfo>() {
                    @Override
                    public void onSuccessOnUiThread(FriendInfo result) {
                        if (result == null || TextUtils.isEmpty(result.getName()) || callback == null) {
                            SLog.e("Teams-Log", TAG, "'" + friendUid + "' Friend_NOT_FOUND");
                            if (callback != null) {
                                callback.onFail(RceErrorCode.FRIEND_NOT_FOUND);
                            }
                            return;
                        }
                        StaffInfo staffInfo = convertFriendInfoToStaffInfo(result);
                        callback.onSuccess(staffInfo);
                    }
                });

            }
        });
    }


    /**
     * Returns friends as StaffInfo on the calling thread. Rows come from t_staff filtered by
     * t_friends, so a friend with no t_staff row is absent. The left join gives a null department
     * name when depart_id has no match. Any exception is logged and the rows read so far are
     * returned.
     */
    private List<StaffInfo> getFriendListFromDB() {

        List<StaffInfo> candidates = new ArrayList<StaffInfo>();

        if (null == taskDispatcher || null == taskDispatcher.getDbHelper()) {
            SLog.e("Teams-Log", TAG, "getFriendListFromDB db is not init");
            return candidates;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (null == db) {
            return candidates;
        }

        Cursor cursor = null;
        try {
            String sql = new StringBuilder()
                    .append("SELECT t_staff.uid,\n")
                    .append("       t_staff.name,\n")
                    .append("       t_staff.mobile,\n")
                    .append("       t_staff.portrait_url,\n")
                    .append("       t_staff.user_type,\n")
                    .append("       t_staff.alias,\n")
                    .append("       t_depart.name\n")
                    .append("FROM t_staff\n")
                    .append(" left join t_depart on t_staff.depart_id = t_depart.uid")
                    .append(" WHERE t_staff.uid IN\n")
                    .append("    ( SELECT t_friends.uid FROM t_friends )").toString();
            cursor = db.rawQuery(sql, new String[0]);
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    StaffInfo candidate = new StaffInfo();

                    candidate.setId(cursor.getString(0));
                    candidate.setName(cursor.getString(1));
                    candidate.setTel(cursor.getString(2));
                    candidate.setPortraitUrl(cursor.getString(3));
                    candidate.setUserType(UserType.valueOf(cursor.getInt(4)));
                    candidate.setAlias(cursor.getString(5));
                    candidate.setDepartmentName(cursor.getString(6));

                    candidates.add(candidate);
                }
            }

        } catch (Exception ex) {
            SLog.e("Teams-Log", TAG, "Error in getFriendListFromDb", ex);
        } finally {
            // The cursor is closed in finally, after either a full read or an exception.
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception ex) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getFriendListFromDb", ex);
                }
            }
        }

        return candidates;
    }

    /**
     * GETs one friend, for example "/friends/u1", merges it into t_friends and t_staff through
     * saveFriends, then calls back. A null body calls neither onSuccess nor onFail, and callback
     * may be null.
     */
    private void getFriendInfoFromServer(String uid, final SimpleResultCallback<FriendInfo> callback) {
        if (taskDispatcher == null) {
            return;
        }

        String path = String.format(FRIEND_INFO, uid);
        taskDispatcher.getHttpClientHelper().get(path, new Callback<FriendInfo>() {
            @Override
            public void onSuccess(FriendInfo result) {
                if (result != null) {
                    List<FriendInfo> friendInfoList = new ArrayList<>();
                    friendInfoList.add(result);
                    saveFriends(friendInfoList);
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode errCode) {
                if (callback != null) {
                    callback.onFail(errCode);
                }
            }
        });
    }

    /**
     * Reads requestId for uid. If several rows match, the last one read wins; null means none.
     */
    private String getRequestIdByUid(String uid) {
        String requestId = null;
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getRequestIdByUid db is not init");
            return null;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return null;
        }
        String sql = "SELECT requestId FROM t_friend_request WHERE uid = ?;";
        Cursor cursor = db.rawQuery(sql, new String[]{uid});
        while (cursor.moveToNext()) {
            requestId = cursor.getString(cursor.getColumnIndex("requestId"));
        }
        cursor.close();
        return requestId;
    }

    /**
     * Reverse lookup by requestId. The last matching row wins; null means no row.
     */
    private String getUidByRequestId(String requestId) {
        String uid = null;
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getUidByRequestId db is not init");
            return null;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return null;
        }
        String sql = "SELECT uid FROM t_friend_request WHERE requestId = ?;";
        Cursor cursor = db.rawQuery(sql, new String[]{requestId});
        while (cursor.moveToNext()) {
            uid = cursor.getString(cursor.getColumnIndex("uid"));
        }
        cursor.close();
        return uid;
    }

    /**
     * Gets a list of your friends.
     *
     * @param callback Callback when the friend list is returned.
     */
    public void getFriendList(final SimpleResultCallback<List<StaffInfo>> callback) {
        if (taskDispatcher == null) {
            return;
        }
        // Reads t_friends joined with t_staff on the work thread and delivers the list, which is
        // empty when the database is not ready.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(getFriendListFromDB());
                }
            }
        });
    }

    /**
     * Gets the locally stored friend requests that are invited, accepted or timed out.
     *
     * @param callback Callback when the friend requests are returned.
     */
    public void getFriendRequestList(final SimpleResultCallback<List<FriendRequestInfo>> callback) {
        if (taskDispatcher == null) {
            return;
        }

        // The list is read on the work thread; the callback is not called when the dispatcher is
        // null.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(getFriendRequestListFromDb());
                }
            }
        });
    }

    /**
     * Lists requests in INVITED, ACCEPT or TIME_OUT state. The left join keeps a request whose
     * sender has no t_staff row, with null name and portrait. Other states stored by
     * saveFriendRequest stay in the table but are not returned.
     */
    private List<FriendRequestInfo> getFriendRequestListFromDb() {
        List<FriendRequestInfo> friendRequestInfoList = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getFriendRequestListFromDb db is not init");
            return friendRequestInfoList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return friendRequestInfoList;
        }

        String sql =
                "SELECT t_friend_request.uid,\n"
                        + "       t_staff.name,\n"
                        + "       t_staff.portrait_url,\n"
                        + "       t_friend_request.requestId,\n"
                        + "       t_friend_request.content,\n"
                        + "       t_friend_request.state,\n"
                        + "       t_friend_request.read_state FROM t_friend_request "
                        + "LEFT JOIN t_staff ON t_staff.uid = t_friend_request.uid\n"
                        + "WHERE t_friend_request.state = ? OR t_friend_request.state = ? OR t_friend_request.state = ?";
        // INVITED and ACCEPT are separate constants from INVITE and ACCEPTED, which
        // saveFriendRequest drops before storing. States are compared as the strings of their
        // numeric getValue.
        Cursor cursor =
                db.rawQuery(sql, new String[]{String.valueOf(FriendStatus.INVITED.getValue()),
                        String.valueOf(FriendStatus.ACCEPT.getValue()),
                        String.valueOf(FriendStatus.TIME_OUT.getValue())});
        while (cursor.moveToNext()) {
            FriendRequestInfo requestInfo = new FriendRequestInfo();
            requestInfo.setUid(cursor.getString(0));
            requestInfo.setName(cursor.getString(1));
            requestInfo.setPortraitUrl(cursor.getString(2));
            requestInfo.setRequestId(cursor.getString(3));
            requestInfo.setContent(cursor.getString(4));
            requestInfo.setState(FriendStatus.getFriendStatus(cursor.getInt(5)));
            requestInfo.setRead_state(cursor.getInt(6));
            friendRequestInfoList.add(requestInfo);
        }
        cursor.close();
        return friendRequestInfoList;
    }

    /**
     * Same state filter and join as the list query, narrowed to one uid. Only the first matching
     * row is used, and read_state is not loaded.
     */
    private FriendRequestInfo getFriendRequestInfo(String uid) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getFriendRequestInfo db is not init");
            return null;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return null;
        }

        String sql =
                "SELECT t_friend_request.uid,\n"
                        + "       t_staff.name,\n"
                        + "       t_staff.portrait_url,\n"
                        + "       t_friend_request.requestId,\n"
                        + "       t_friend_request.content,\n"
                        + "       t_friend_request.state\n"
                        + "FROM t_friend_request LEFT JOIN t_staff ON t_staff.uid = t_friend_request.uid\n"
                        + "WHERE (t_friend_request.state = ? OR t_friend_request.state = ? OR t_friend_request.state = ?) AND t_friend_request.uid = ? ";
        Cursor cursor = db.rawQuery(sql,
                new String[]{String.valueOf(FriendStatus.INVITED.getValue()),
                        String.valueOf(FriendStatus.ACCEPT.getValue()),
                        String.valueOf(FriendStatus.TIME_OUT.getValue()), uid});
        FriendRequestInfo requestInfo = null;
        if (cursor.moveToNext()) {
            requestInfo = new FriendRequestInfo();
            requestInfo.setUid(cursor.getString(0));
            requestInfo.setName(cursor.getString(1));
            requestInfo.setPortraitUrl(cursor.getString(2));
            requestInfo.setRequestId(cursor.getString(3));
            requestInfo.setContent(cursor.getString(4));
            requestInfo.setState(FriendStatus.getFriendStatus(cursor.getInt(5)));
        }
        cursor.close();
        return requestInfo;
    }

    /**
     * Gets the number of friend requests that are not read.
     *
     * @return Returns the number of friend requests that are not read.
     */
    public int getFriendRequestUnreadCount() {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getFriendRequestUnreadCount db is not init");
            return 0;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return 0;
        }
        String sql = "SELECT read_state\n"
                + "FROM t_friend_request \n"
                + "where read_state = 0";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Clears unread tips for a user in the server and local database.
     *
     * @param callback Call back when whether the unread tip is cleared.
     */
    public void clearFriendRequestUnreadCount(final BooleanResultCallback callback) {
        if (taskDispatcher == null) {
            return;
        }

        // Local state is cleared before the server call: the count is set to 0, the event is
        // posted and every unread row is marked read. A server failure only reaches the callback,
        // and the local rows stay marked read.
        requestUnReadCount = 0;
        friendRequestUnreadCountChanged(0);

        updateFriendRequestUnreadCount();
        Map<String, Object> parameters = new HashMap<>();
        taskDispatcher.getHttpClientHelper()
                .put(FRIEND_CLEAR_UNREAD, parameters, new Callback<GsonBaseInfo>() {
                    @Override
                    public void onSuccess(GsonBaseInfo result) {
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }

                    @Override
                    public void onFail(RceErrorCode errCode) {
                        if (callback != null) {
                            callback.onFail(errCode);
                        }
                    }
                });
    }

    /**
     * Marks all unread request rows as read in one transaction.
     */
    private void updateFriendRequestUnreadCount() {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "updateFriendRequestUnreadCount db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        String sql = "UPDATE t_friend_request SET read_state = 1  \n"
                + "where read_state = 0";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.executeUpdateDelete();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Changes the state of the request with this id; no row changes when the id is unknown.
     */
    public void updateFriendRequestStatus(String requestId, FriendStatus status) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "updateFriendRequestStatus db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        String sql = "UPDATE t_friend_request SET state = ? WHERE requestId = ?";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindLong(1, status.getValue());
        statement.bindString(2, requestId);
        statement.executeUpdateDelete();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Posts the number of unread friend requests on the UI thread.
     *
     * @param count Number of unread friend requests.
     */
    public void friendRequestUnreadCountChanged(final int count) {
        // EventBus delivers according to each subscriber's thread mode. Because the post is made
        // from the UI handler, POSTING subscribers run on the UI thread.
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new RouterEvent.FriendRequestEvent(count));
            }
        });
    }

    /**
     * Checks whether the user specified by the Uid has a friend relationship with you.
     *
     * @param uid      User Uid.
     * @param callback Callback when the check result is returned. {@link SimpleResultCallback}
     */
    public void isFriend(final String uid, final SimpleResultCallback<Boolean> callback) {
        if (taskDispatcher == null) {
            return;
        }
        // This async check queries t_friends directly on the work thread, so unlike
        // isFriend(String) it does not depend on friendIdList being loaded or current.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(isFiendRelationShip(uid));
                }
            }
        });
    }

    /**
     * True when t_friends has at least one row for uid; false when the database is not ready.
     */
    private boolean isFiendRelationShip(String uid) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "isFiendRelationShip db is not init");
            return false;
        }

        boolean isFriend = false;
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return isFriend;
        }

        Cursor cursor = db.rawQuery(
                "SELECT * FROM t_friends WHERE uid = ?;",
                new String[]{uid});
        isFriend = cursor.getCount() > 0;
        cursor.close();
        return isFriend;
    }

    /**
     * Determines whether you have a friend with specified the Uid.
     *
     * @param uid User Uid.
     * @return Returns true if you have a friend with specified the uid. Otherwise, returns false.
     */
    public boolean isFriend(String uid) {
        // Synchronous check against the cached id list, which is loaded on first use.
        // getFriendIdList returns null when the dispatcher or its database helper is missing, so
        // this needs both.
        return getFriendIdList().contains(uid);
    }

    public List<String> getFriendIdList() {
        // Loads once. Later calls return the same cached list, which the notification handlers
        // edit in place, until unInit nulls it. If the database is null, the empty list is kept
        // and no reload happens until then.
        if (friendIdList == null && taskDispatcher != null
                && taskDispatcher.getDbHelper() != null) {
            friendIdList = new ArrayList<>();
            SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
            if (db == null) {
                return friendIdList;
            }

            Cursor cursor = db.rawQuery("SELECT uid FROM t_friends", null);
            while (cursor.moveToNext()) {
                friendIdList.add(cursor.getString(0));
            }
            cursor.close();
        }
        return friendIdList;
    }

    /**
     * Checks whether the specified Uid is a one-way friend.
     *
     * @param uid User Uid.
     * @return Returns true if the Uid is a one-way friend. Otherwise, returns false.
     */
    public boolean isFriendUnidirectional(String uid) {
        // Applies only to friends in the cached id list. On a cache miss, is_both_friend is read
        // and cached; with no row nothing is cached and the result is false. Example: a stored 0
        // caches false, so the method returns true; a stored 1 returns false.
        if (isFriend(uid) && taskDispatcher != null) {
            if (!bothFriendCache.containsKey(uid)) {
                Cursor cursor = taskDispatcher.getDbHelper()
                        .getReadableDatabase()
                        .rawQuery("SELECT is_both_friend FROM t_friends WHERE uid = ?;",
                                new String[]{uid});
                while (cursor.moveToNext()) {
                    bothFriendCache.put(uid, cursor.getInt(0) == 1);
                }
                cursor.close();
            }
            Boolean bothFriend = bothFriendCache.get(uid);
            return bothFriend != null && !bothFriend;
        }
        return false;
    }

    /**
     * Gets friend relationship.
     *
     * @param uid      User Uid.
     * @param callback Callback when the friend relationship is returned.
     */
    public void getFriendRelationShip(final String uid,
                                      final SimpleResultCallback<FriendRelationship> callback) {
        if (taskDispatcher == null) {
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // A friend gets a relationship with its cached staff info and no request data. For
                // a non-friend, the pending request, if any, supplies status, content and request
                // id; otherwise the relationship carries only the staff info.
                if (callback != null) {
                    boolean isFriend = isFiendRelationShip(uid);
                    FriendRelationship friendRelationship = new FriendRelationship(isFriend);
                    StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(uid);
                    friendRelationship.setStaffInfo(staffInfo);
                    if (isFriend) {
                        callback.onSuccess(friendRelationship);
                        return;
                    }

                    FriendRequestInfo friendRequestInfo = getFriendRequestInfo(uid);
                    if (friendRequestInfo != null) {
                        friendRelationship.setStatus(friendRequestInfo.getState());
                        friendRelationship.setContent(friendRequestInfo.getContent());
                        friendRelationship.setRequestId(friendRequestInfo.getRequestId());
                    }
                    callback.onSuccess(friendRelationship);
                }
            }
        });
    }

    @Override
    public int onSyncDataCount(UserType userType) {
        // Matches the two handleSyncResult reports made by onPrepareSyncData, one per fetch.
        return 2;
    }

}

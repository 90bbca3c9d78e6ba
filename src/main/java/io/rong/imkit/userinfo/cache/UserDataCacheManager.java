/*
 * Keeps an in-memory cache of staff (user), group and group-member records, and converts between
 * the kit's detailed models (StaffInfo, GroupInfo, GroupMemberInfo) and the IM library's plain
 * ones (UserInfo, Group, GroupUserInfo). Each lookup reads dataCacheSource first, then the local
 * database through UserTask or GroupTask, then the providers held by mUserDataDelegate, and writes
 * what it finds lower down back into the cache. Groups whose portrait is empty or points at a
 * missing local file get a generated portrait, and the member list is fetched from the server
 * first when it is absent or incomplete. A message listener set up in the constructor pushes
 * changed sender details into the cache. Observers are added, removed and notified only on the
 * main thread; calls from other threads are re-posted there.
 */
package io.rong.imkit.userinfo.cache;

import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.log.SLog;

import io.rong.common.FileUtils;
import io.rong.common.RLog;
import io.rong.imkit.IMCenter;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.utils.PortraitUtils;
import io.rong.imkit.userinfo.UserDataProvider;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imkit.utils.ExecutorHelper;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UserDataCacheManager {
    private final String TAG = UserDataCacheManager.class.getSimpleName();
    /**
     * Read and written only inside addUserDataObserver, removeUserDataObserver and the notify
     * methods, which all hop to the main thread first, so iteration never overlaps an add or
     * remove.
     */
    private List<UserDataObserver> mUserDataObservers;
    /**
     * Only stored and returned by setMessageAttachedUserInfo and getUserInfoAttachedState; it
     * defaults to true.
     */
    private boolean mIsUserInfoAttached = true;
    /**
     * Each of these three flags is written by the matching set...Provider method together with the
     * provider it installs.
     */
    private boolean isCacheUserInfo = true;
    private boolean isCacheGroupInfo = true;
    private boolean isCacheGroupMemberInfo = true;
    /**
     * When non-null this wins over the database lookup in getCurrentUserInfo; setting it back to
     * null restores the lookup.
     */
    private UserInfo mCurrentUserInfo;
    /**
     * Last-resort source: asked only after both the cache and the database miss, and it answers
     * asynchronously through a Callback.
     */
    private UserDataDelegate mUserDataDelegate = new UserDataDelegate();
    /**
     * In-memory layer consulted first by every lookup; all writes reach it through the save...
     * methods or the two direct refreshGroupInfo calls.
     */
    private DataCacheSource dataCacheSource;

    /**
     * Private so that the single instance comes from SingleTonHolder; the message listener
     * registered here stays attached for the life of that instance.
     */
    private UserDataCacheManager() {
        mUserDataObservers = new ArrayList<>();
        dataCacheSource = new DataCacheSource();
        IMCenter.getInstance()
                .addOnReceiveMessageListener(new RongIMClient.OnReceiveMessageWrapperListener() {
                    @Override
                    public boolean onReceived(
                            Message message, int left, boolean hasPackage, boolean offline) {
                        // The message, its content and the attached user info must all be present;
                        // anything else falls through to the final return.
                        if (message != null && message.getContent() != null
                                && message.getContent().getUserInfo() != null) {
                            UserInfo userInfo = message.getContent().getUserInfo();
                            // getUserInfo goes through getStaffInfo, so an unknown sender can
                            // start a provider fetch here as a side effect.
                            UserInfo cacheUserInfo = getUserInfo(userInfo.getUserId());
                            // If name, portrait, alias and extra all equal what is cached, there
                            // is nothing to refresh and the listener returns early.
                            if (cacheUserInfo != null
                                    && (Objects.equals(cacheUserInfo.getName(), userInfo.getName()))
                                    && (Objects.equals(
                                            cacheUserInfo.getPortraitUri(),
                                            userInfo.getPortraitUri()))
                                    && (Objects.equals(
                                            cacheUserInfo.getAlias(), userInfo.getAlias()))
                                    && (Objects.equals(
                                            cacheUserInfo.getExtra(), userInfo.getExtra()))) {
                                return false;
                            }
                            if (!TextUtils.isEmpty(userInfo.getName())
                                    && userInfo.getPortraitUri() != null
                                    && (userInfo.getPortraitUri()
                                                    .toString()
                                                    .startsWith(("http"))
                                            || userInfo.getPortraitUri()
                                                    .toString()
                                                    .startsWith(("https")))) {
                                // userInfoToStaffInfo copies the sender's fields onto the known
                                // staff record and yields null when no record exists locally, so
                                // unknown senders are not added here.
                                StaffInfo staffInfo = userInfoToStaffInfo(userInfo);
                                if (staffInfo != null) {
                                    // Saves and also notifies observers, so open views pick up the
                                    // new name or portrait.
                                    refreshStaffInfoCache(staffInfo);
                                }
                            }
                        }
                        return false;
                    }
                });
    }

    /**
     * The holder idiom creates the instance when SingleTonHolder is first touched, which the JVM's
     * class initialization makes happen once even under concurrent calls.
     */
    public static UserDataCacheManager getInstance() {
        return SingleTonHolder.sInstance;
    }

    /**
     * Installs the provider on the delegate, which getStaffInfo falls back to when the cache and
     * the database both miss.
     */
    public void setUserInfoProvider(
            UserDataProvider.UserInfoProvider userInfoProvider, boolean isCacheUserInfo) {
        mUserDataDelegate.setUserInfoProvider(userInfoProvider);
        this.isCacheUserInfo = isCacheUserInfo;
    }

    public void setGroupInfoProvider(
            UserDataProvider.GroupInfoProvider groupInfoProvider, boolean isCacheGroupInfo) {
        mUserDataDelegate.setGroupInfoProvider(groupInfoProvider);
        this.isCacheGroupInfo = isCacheGroupInfo;
    }

    public void setGroupUserInfoProvider(
            UserDataProvider.GroupUserInfoProvider groupUserInfoProvider,
            boolean isCacheGroupUserInfo) {
        mUserDataDelegate.setGroupUserInfoProvider(groupUserInfoProvider);
        this.isCacheGroupMemberInfo = isCacheGroupUserInfo;
    }

    /**
     * Only user id, name, portrait and extra are carried over; an empty portrait URL becomes a
     * null Uri rather than an empty one. Returns null for null input.
     */
    public UserInfo staffInfoToUserInfo(StaffInfo staffInfo) {
        if (staffInfo == null) {
            return null;
        }
        Uri portraitUri =
                !TextUtils.isEmpty(staffInfo.getPortraitUrl())
                        ? Uri.parse(staffInfo.getPortraitUrl())
                        : null;
        UserInfo userInfo =
                new UserInfo(staffInfo.getUserId(), staffInfo.getName(), portraitUri);
        userInfo.setExtra(staffInfo.getExtra());
        return userInfo;
    }

    /**
     * Returns null unless the group has both an id and a name, so getGroup yields null for a group
     * whose name is still unknown even if a record exists.
     */
    public Group groupInfoToGroup(GroupInfo groupInfo) {
        if (groupInfo == null
                || TextUtils.isEmpty(groupInfo.getId())
                || TextUtils.isEmpty(groupInfo.getName())) {
            return null;
        }
        Uri portraitUri =
                !TextUtils.isEmpty(groupInfo.getPortraitUrl())
                        ? Uri.parse(groupInfo.getPortraitUrl())
                        : null;
        return new Group(groupInfo.getId(), groupInfo.getName(), portraitUri);
    }

    /**
     * userInfo must be non-null. The fields are written onto the object getStaffInfo returned, not
     * onto a copy. When the portrait is null or extra is empty the record comes back unchanged,
     * e.g. a user with a new name but empty extra changes nothing.
     */
    public StaffInfo userInfoToStaffInfo(UserInfo userInfo) {
        StaffInfo staffInfo = getStaffInfo(userInfo.getUserId());
        if (staffInfo == null) {
            return null;
        }
        if (userInfo.getPortraitUri() == null
                || TextUtils.isEmpty(userInfo.getExtra())) return staffInfo;
        staffInfo.setName(userInfo.getName());
        staffInfo.setPortraitUrl(userInfo.getPortraitUri().toString());
        staffInfo.setAlias(userInfo.getAlias());
        staffInfo.setExtra(userInfo.getExtra());
        return staffInfo;
    }

    /**
     * The group must be non-null and have a non-null portrait Uri, since both are dereferenced;
     * name and portrait are then written onto the looked-up GroupInfo, and null is returned when
     * no GroupInfo is found.
     */
    public GroupInfo groupToGroupInfo(Group group) {
        GroupInfo groupInfo = getGroupInfo(group.getId());
        if (groupInfo == null) {
            return null;
        }
        if (group == null) {
            return groupInfo;
        }
        groupInfo.setPortraitUrl(group.getPortraitUri().toString());
        groupInfo.setName(group.getName());
        return groupInfo;
    }

    /**
     * groupUserInfo must be non-null; extra and nickname are copied onto the member record found
     * by getGroupMemberInfo, which may also start a provider fetch on a miss.
     */
    public GroupMemberInfo groupUserInfoToGroupMemberInfo(GroupUserInfo groupUserInfo) {
        GroupMemberInfo groupMemberInfo =
                getGroupMemberInfo(groupUserInfo.getGroupId(), groupUserInfo.getUserId());
        if (groupMemberInfo == null) {
            return null;
        }
        if (groupUserInfo == null) {
            return groupMemberInfo;
        }
        groupMemberInfo.setExtra(groupUserInfo.getExtra());
        groupMemberInfo.setNickName(groupUserInfo.getNickname());
        return groupMemberInfo;
    }

    /**
     * Builds a fresh GroupUserInfo from group id, member id and the member's name; null input
     * gives null.
     */
    public GroupUserInfo groupMemberInfoToGroupUserInfo(GroupMemberInfo groupMemberInfo) {

        if (groupMemberInfo != null) {
            return new GroupUserInfo(
                    groupMemberInfo.getGroupId(),
                    groupMemberInfo.getMemberId(),
                    groupMemberInfo.getName());
        }

        return null;
    }

    /**
     * Follows the getStaffInfo chain, so it returns null on a cache and database miss even though
     * a provider fetch has started; the answer arrives later through observers.
     */
    public UserInfo getUserInfo(final String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        StaffInfo staffInfo = getStaffInfo(userId);
        return staffInfoToUserInfo(staffInfo);
    }

    /** 只查询缓存和数据库不查询 provider SDK内部使用不要动 */
    public StaffInfo getStaffInfoOnlyCache(final String userId, Boolean isDbToUi) {
        // Unlike getStaffInfo, neither the provider is asked nor is a database hit written back to
        // the cache.
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        StaffInfo userInfo = dataCacheSource.getStaffInfo(userId);
        // A cached entry without a name counts as a miss, so partially filled records are re-read
        // from the database.
        if (userInfo == null || userInfo.getName() == null) {
            userInfo = UserTask.getInstance().getStaffInfoFromDB(userId);
        }
        // isDbToUi is unboxed here, so a null Boolean would throw; the default avatar is set on
        // the returned object itself.
        if (isDbToUi) {
            if (userInfo != null && TextUtils.isEmpty(userInfo.getPortraitUrl())) {
                userInfo.setPortraitUrl(DefaultPortraitGenerate.generateDefaultAvatar(userInfo));
            }
        }

        return userInfo;
    }

    /**
     * Synchronous chain: cache, then database, then provider. A database hit gets a default avatar
     * and is cached without notifying observers; a provider answer is cached and notified later,
     * while this call has already returned null.
     */
    public StaffInfo getStaffInfo(final String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        StaffInfo userInfo = dataCacheSource.getStaffInfo(userId);
        // Missing entry or missing name both fall through to the database.
        if (userInfo == null || userInfo.getName() == null) {
            userInfo = UserTask.getInstance().getStaffInfoFromDB(userId);
            if (userInfo != null) {
                if (TextUtils.isEmpty(userInfo.getPortraitUrl())) {
                    userInfo.setPortraitUrl(
                            DefaultPortraitGenerate.generateDefaultAvatar(userInfo));
                }
                saveStaffInfoCache(userInfo);
            } else {
                mUserDataDelegate.getStaffInfo(
                        userId,
                        new Callback<StaffInfo>() {
                            @Override
                            public void onSuccess(StaffInfo userInfo) {
                                // The provider result is used without a null check, so the
                                // provider must pass a non-null StaffInfo on success.
                                if (TextUtils.isEmpty(userInfo.getPortraitUrl())) {
                                    userInfo.setPortraitUrl(
                                            DefaultPortraitGenerate.generateDefaultAvatar(
                                                    userInfo));
                                }
                                // refreshStaffInfoCache both caches and notifies observers, which
                                // is how callers of the synchronous lookup learn the result.
                                refreshStaffInfoCache(userInfo);
                            }

                            @Override
                            public void onFail(RceErrorCode errorCode) {}
                        });
            }
        } else {
            // Cache hit: a missing portrait is filled on the cached object in place, so later
            // reads see the same default avatar.
            if (TextUtils.isEmpty(userInfo.getPortraitUrl())) {
                userInfo.setPortraitUrl(DefaultPortraitGenerate.generateDefaultAvatar(userInfo));
            }
        }
        return userInfo;
    }

    /**
     * Callback form of the same chain. An empty id fails with UNKNOWN. Unlike the synchronous
     * form, a provider answer is only saved, not broadcast to observers, and is handed to the
     * callback instead.
     */
    public void getStaffInfo(final String userId, Callback<StaffInfo> callback) {
        if (TextUtils.isEmpty(userId)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.UNKNOWN);
            }
        } else {
            StaffInfo userInfo = dataCacheSource.getStaffInfo(userId);
            if (userInfo == null || userInfo.getName() == null) {
                userInfo = UserTask.getInstance().getStaffInfoFromDB(userId);
                if (userInfo != null) {
                    if (TextUtils.isEmpty(userInfo.getPortraitUrl())) {
                        userInfo.setPortraitUrl(
                                DefaultPortraitGenerate.generateDefaultAvatar(userInfo));
                    }
                    saveStaffInfoCache(userInfo);
                    if (callback != null) {
                        callback.onSuccess(userInfo);
                    }
                } else {
                    mUserDataDelegate.getStaffInfo(
                            userId,
                            new Callback<StaffInfo>() {
                                @Override
                                public void onSuccess(StaffInfo userInfo) {
                                    if (TextUtils.isEmpty(userInfo.getPortraitUrl())) {
                                        userInfo.setPortraitUrl(
                                                DefaultPortraitGenerate.generateDefaultAvatar(
                                                        userInfo));
                                    }
                                    // Cached without notification; only this callback learns about
                                    // the record.
                                    saveStaffInfoCache(userInfo);
                                    if (callback != null) {
                                        callback.onSuccess(userInfo);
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
            } else {
                if (TextUtils.isEmpty(userInfo.getPortraitUrl())) {
                    userInfo.setPortraitUrl(DefaultPortraitGenerate.generateDefaultAvatar(userInfo));
                }
                if (callback != null) {
                    callback.onSuccess(userInfo);
                }
            }
        }
    }

    /**
     * Re-posts itself to the main thread when called elsewhere, so observers always run there;
     * each observer receives both the StaffInfo and its UserInfo conversion.
     */
    private void notifyStaffChange(final StaffInfo userInfo) {
        if (userInfo == null) {
            return;
        }
        if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            ExecutorHelper.getInstance()
                    .mainThread()
                    .execute(
                            () -> {
                                notifyStaffChange(userInfo);
                            });
        } else {
            for (UserDataObserver observer : mUserDataObservers) {
                observer.onStaffUpdate(userInfo);
                observer.onUserUpdate(staffInfoToUserInfo(userInfo));
            }
        }
    }

    /**
     * Returns null when getGroupInfo has nothing yet or when the record lacks a name (see
     * groupInfoToGroup).
     */
    public Group getGroup(final String groupId) {
        GroupInfo groupInfo = getGroupInfo(groupId);
        return groupInfoToGroup(groupInfo);
    }

    /**
     * Cache then database, with no provider call and no portrait generation; a database hit is
     * written into the cache directly without observers being notified.
     */
    public GroupInfo getGroupInfoOnlyCacheNoPortrait(final String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        GroupInfo groupInfo = dataCacheSource.getGroupInfo(groupId);
        if (groupInfo != null && groupInfo.getName() != null) {
            return groupInfo;
        }
        groupInfo = GroupTask.getInstance().getGroupInfoFromDbWithMember(groupId, true);
        if (groupInfo != null) {
            dataCacheSource.refreshGroupInfo(groupInfo);
        }

        return groupInfo;
    }

    /** 只查询缓存和数据库不查询 provider SDK内部使用不要动 */
    public void getGroupInfoOnlyCache(
            final String groupId, Boolean isDbToUi, final Callback<GroupInfo> callback) {

        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.UNKNOWN);
            }
        } else {
            // A cached group without a name is treated as a miss and re-read from the database.
            GroupInfo groupInfo = dataCacheSource.getGroupInfo(groupId);
            if (groupInfo == null || groupInfo.getName() == null) {
                groupInfo = GroupTask.getInstance().getGroupInfoFromDbWithMember(groupId, true);
            }
            if (isDbToUi
                    && groupInfo != null
                        && (TextUtils.isEmpty(groupInfo.getPortraitUrl())
                                || (FileUtils.isValidateLocalUri(
                                                Uri.parse(groupInfo.getPortraitUrl()))
                                        && !FileUtils.isFileExistsWithUri(
                                                BaseApplication.getContext(),
                                                Uri.parse(groupInfo.getPortraitUrl()))))) {
                    appendDefaultPortraitIfNeed(
                            groupInfo,
                            new Callback<GroupInfo>() {
                                @Override
                                public void onSuccess(GroupInfo groupInfo) {
                                    // Only the regenerated result is written back; the plain paths
                                    // below hand the record to the callback without caching it.
                                    saveGroupInfoCache(groupInfo);
                                    if (callback != null) {
                                        callback.onSuccess(groupInfo);
                                    }
                                }

                                @Override
                                public void onFail(RceErrorCode errorCode) {
                                    if (callback != null) {
                                        // Any failure, including a server error inside
                                        // appendDefaultPortraitIfNeed, is reported as UNKNOWN.
                                        callback.onFail(RceErrorCode.UNKNOWN);
                                    }
                                }
                            });
            } else if (callback != null) {
                if (groupInfo != null) {
                    callback.onSuccess(groupInfo);
                } else {
                    callback.onFail(RceErrorCode.UNKNOWN);
                }
            }
        }
    }

    /**
     * Returns whatever is available at once and fixes up the record in the background. Cache hit:
     * returned, with a portrait regenerated later if needed. Database hit: cached or regenerated.
     * Both miss: the provider is asked and null is returned; in every background case
     * refreshGroupInfoCache later notifies observers.
     */
    public GroupInfo getGroupInfo(final String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }

        GroupInfo groupInfo = dataCacheSource.getGroupInfo(groupId);
        if (groupInfo != null && groupInfo.getName() != null) {
            // Same portrait test as elsewhere: empty URL, or a valid local URI whose file is gone.
            if ((TextUtils.isEmpty(groupInfo.getPortraitUrl()))
                    || (FileUtils.isValidateLocalUri(Uri.parse(groupInfo.getPortraitUrl()))
                            && !FileUtils.isFileExistsWithUri(
                                    BaseApplication.getContext(),
                                    Uri.parse(groupInfo.getPortraitUrl())))) {
                appendDefaultPortraitIfNeed(
                        groupInfo,
                        new Callback<GroupInfo>() {
                            @Override
                            public void onSuccess(GroupInfo groupInfo) {
                                refreshGroupInfoCache(groupInfo);
                            }

                            @Override
                            public void onFail(RceErrorCode errorCode) {}
                        });
            }
            // The caller gets the record with its current portrait; the regenerated one reaches
            // the UI only through observers.
            return groupInfo;
        }
        groupInfo = GroupTask.getInstance().getGroupInfoFromDbWithMember(groupId, true);
        // Database miss: the provider answer arrives asynchronously, so this branch returns null.
        if (groupInfo == null) {
            SLog.d("Teams-Log", TAG, "拉取数据 网络同步数据===" + groupId);
            mUserDataDelegate.getGroupInfo(
                    groupId,
                    new Callback<GroupInfo>() {
                        @Override
                        public void onSuccess(GroupInfo groupInfo) {
                            if (groupInfo == null) {
                                return;
                            }
                            Log.d(
                                    TAG,
                                    "拉取数据 onSuccess: "
                                            + TAG
                                            + " 头像："
                                            + groupInfo.getPortraitUrl());
                            // A provider portrait is only checked for emptiness here, not for a
                            // missing local file.
                            if (TextUtils.isEmpty(groupInfo.getPortraitUrl())) {
                                appendDefaultPortraitIfNeed(
                                        groupInfo,
                                        new Callback<GroupInfo>() {
                                            @Override
                                            public void onSuccess(GroupInfo groupInfo2) {
                                                Log.d(
                                                        TAG,
                                                        "拉取数据  当网络头像为空时调用此函数生成本地头像 onSuccess: "
                                                                + TAG
                                                                + " groupInfo2:"
                                                                + (groupInfo2 == null));
                                                // Caches and notifies even when groupInfo2 is null;
                                                // the save and notify steps log or skip a null
                                                // group.
                                                refreshGroupInfoCache(groupInfo2);
                                            }

                                            @Override
                                            public void onFail(RceErrorCode errorCode) {}
                                        });
                            } else {
                                refreshGroupInfoCache(groupInfo);
                            }
                        }

                        @Override
                        public void onFail(RceErrorCode errorCode) {}
                    });
            return groupInfo;
        }
        // Database hit with an unusable portrait: the stale record is returned now and the
        // regenerated one is cached and broadcast later.
        if (TextUtils.isEmpty(groupInfo.getPortraitUrl())
                || (FileUtils.isValidateLocalUri(Uri.parse(groupInfo.getPortraitUrl()))
                        && !FileUtils.isFileExistsWithUri(
                                BaseApplication.getContext(),
                                Uri.parse(groupInfo.getPortraitUrl())))) {
            appendDefaultPortraitIfNeed(
                    groupInfo,
                    new Callback<GroupInfo>() {
                        @Override
                        public void onSuccess(GroupInfo groupInfo) {
                            refreshGroupInfoCache(groupInfo);
                        }

                        @Override
                        public void onFail(RceErrorCode errorCode) {}
                    });
            return groupInfo;
        }
        // Database hit with a usable portrait goes into the cache without notifying observers.
        saveGroupInfoCache(groupInfo);
        return groupInfo;
    }

    /**
     * Callback form: an empty id fails at once. Before reporting success it also makes sure the
     * member list is complete, through appendDefaultPortraitIfNeed or getGroupMembersList, which
     * save the final record.
     */
    public void getGroupInfo(final String groupId, final Callback<GroupInfo> callback) {
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.UNKNOWN);
            }
            return;
        }
        GroupInfo groupInfo = dataCacheSource.getGroupInfo(groupId);
        if (groupInfo != null && groupInfo.getName() != null) {
            // Without inner parentheses the test still means "empty, or local-and-missing",
            // because && binds tighter than ||.
            if ((TextUtils.isEmpty(groupInfo.getPortraitUrl()))
                    || FileUtils.isValidateLocalUri(Uri.parse(groupInfo.getPortraitUrl()))
                            && !FileUtils.isFileExistsWithUri(
                                    BaseApplication.getContext(),
                                    Uri.parse(groupInfo.getPortraitUrl()))) {
                appendDefaultPortraitIfNeed(
                        groupInfo,
                        new SimpleResultCallback<GroupInfo>() {
                            @Override
                            public void onSuccessOnUiThread(GroupInfo groupInfo) {
                                saveGroupInfoCache(groupInfo);
                                if (callback != null) {
                                    callback.onSuccess(groupInfo);
                                }
                            }

                            @Override
                            public void onFailOnUiThread(RceErrorCode errorCode) {
                                if (callback != null) {
                                    callback.onFail(errorCode);
                                }
                            }
                        });
            } else {
                // Portrait is fine, but the member list may still need to be fetched and cached
                // before the callback fires.
                getGroupMembersList(groupInfo, callback);
            }

        } else {
            groupInfo = GroupTask.getInstance().getGroupInfoFromDbWithMember(groupId, true);
            if (groupInfo == null) {
                mUserDataDelegate.getGroupInfo(
                        groupId,
                        new Callback<GroupInfo>() {
                            @Override
                            public void onSuccess(GroupInfo groupInfo) {
                                // A null provider answer is reported as a failure rather than a
                                // success with null.
                                if (groupInfo == null) {
                                    if (callback != null) {
                                        callback.onFail(RceErrorCode.UNKNOWN);
                                    }
                                    return;
                                }
                                // With a provider portrait present, only the member list is
                                // completed; no local-file check is made.
                                if (TextUtils.isEmpty(groupInfo.getPortraitUrl())) {
                                    appendDefaultPortraitIfNeed(
                                            groupInfo,
                                            new Callback<GroupInfo>() {
                                                @Override
                                                public void onSuccess(GroupInfo groupInfo) {
                                                    saveGroupInfoCache(groupInfo);
                                                    if (callback != null) {
                                                        callback.onSuccess(groupInfo);
                                                    }
                                                }

                                                @Override
                                                public void onFail(RceErrorCode errorCode) {
                                                    if (callback != null) {
                                                        callback.onFail(RceErrorCode.UNKNOWN);
                                                    }
                                                }
                                            });
                                } else {
                                    getGroupMembersList(groupInfo, callback);
                                }
                            }

                            @Override
                            public void onFail(RceErrorCode errorCode) {
                                if (callback != null) {
                                    callback.onFail(errorCode);
                                }
                            }
                        });
            } else {
                if ((TextUtils.isEmpty(groupInfo.getPortraitUrl()))
                        || (FileUtils.isValidateLocalUri(Uri.parse(groupInfo.getPortraitUrl()))
                                && !FileUtils.isFileExistsWithUri(
                                        BaseApplication.getContext(),
                                        Uri.parse(groupInfo.getPortraitUrl())))) {
                    appendDefaultPortraitIfNeed(
                            groupInfo,
                            new SimpleResultCallback<GroupInfo>() {
                                @Override
                                public void onSuccessOnUiThread(GroupInfo groupInfo) {
                                    saveGroupInfoCache(groupInfo);
                                    if (callback != null) {
                                        callback.onSuccess(groupInfo);
                                    }
                                }

                                @Override
                                public void onFailOnUiThread(RceErrorCode errorCode) {
                                    if (callback != null) {
                                        callback.onFail(errorCode);
                                    }
                                }
                            });
                } else {
                    getGroupMembersList(groupInfo, callback);
                }
            }
        }
    }

    /**
     * Same main-thread hop as notifyStaffChange; observers get the GroupInfo and its Group
     * conversion, the latter null when the group has no name.
     */
    private void notifyGroupInfoChange(final GroupInfo groupInfo) {
        if (groupInfo == null) {
            return;
        }
        if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            ExecutorHelper.getInstance()
                    .mainThread()
                    .execute(
                            () -> {
                                notifyGroupInfoChange(groupInfo);
                            });
        } else {
            for (UserDataObserver observer : mUserDataObservers) {
                observer.onGroupInfoUpdate(groupInfo);
                observer.onGroupUpdate(groupInfoToGroup(groupInfo));
            }
        }
    }

    /**
     * Both ids must be non-empty; a member miss in cache and database yields null while a provider
     * fetch runs in the background.
     */
    public GroupUserInfo getGroupUserInfo(final String groupId, final String userId) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userId)) {
            return null;
        }
        return groupMemberInfoToGroupUserInfo(getGroupMemberInfo(groupId, userId));
    }

    /**
     * Reads the cache and then the database. The callback receives the cached member directly. A
     * database hit is cached and passed to the callback. On a miss in both, the provider is asked,
     * and the callback fires only with the provider's answer.
     */
    public void getGroupMemberInfo(
            final String groupId, final String userId, Callback<GroupMemberInfo> callback) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userId)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.UNKNOWN);
            }
            return;
        }
        // Unlike the group lookups, any cached member counts as a hit, with no name check.
        GroupMemberInfo groupMember = dataCacheSource.getGroupMemberInfo(groupId, userId);
        if (groupMember == null) {
            groupMember = GroupTask.getInstance().getGroupMemberFromDb(groupId, userId);
            if (groupMember == null) {
                mUserDataDelegate.getGroupMemberInfo(
                        groupId,
                        userId,
                        new Callback<GroupMemberInfo>() {
                            @Override
                            public void onSuccess(GroupMemberInfo groupMemberInfo) {
                                // refreshGroupMemberInfoCache also notifies observers; a null
                                // provider answer is logged and skipped by the save and notify
                                // steps, but still passed to the callback.
                                refreshGroupMemberInfoCache(groupMemberInfo);
                                if (callback != null) {
                                    callback.onSuccess(groupMemberInfo);
                                }
                            }

                            @Override
                            public void onFail(RceErrorCode errorCode) {
                                if (callback != null) {
                                    callback.onFail(errorCode);
                                }
                            }
                        });
            } else {
                // A database hit is both cached and broadcast to observers before the callback
                // fires.
                refreshGroupMemberInfoCache(groupMember);
                if (callback != null) {
                    callback.onSuccess(groupMember);
                }
            }
        } else {
            if (callback != null) {
                callback.onSuccess(groupMember);
            }
        }
    }

    /**
     * Returns the cached or database value at once. When both miss, a provider fetch runs in the
     * background and notifies observers when it succeeds.
     */
    public GroupMemberInfo getGroupMemberInfo(final String groupId, final String userId) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userId)) {
            return null;
        }
        GroupMemberInfo groupMember = dataCacheSource.getGroupMemberInfo(groupId, userId);
        if (groupMember == null) {
            groupMember = GroupTask.getInstance().getGroupMemberFromDb(groupId, userId);
            if (groupMember == null) {
                mUserDataDelegate.getGroupMemberInfo(
                        groupId,
                        userId,
                        new Callback<GroupMemberInfo>() {
                            @Override
                            public void onSuccess(GroupMemberInfo groupMemberInfo) {
                                // Null answers are ignored, so observers are only told about real
                                // records.
                                if (groupMemberInfo != null) {
                                    refreshGroupMemberInfoCache(groupMemberInfo);
                                }
                            }

                            @Override
                            public void onFail(RceErrorCode errorCode) {}
                        });
            } else {
                // The database hit is cached and broadcast, then returned to the caller as well.
                refreshGroupMemberInfoCache(groupMember);
            }
        }
        return groupMember;
    }

    /**
     * Posts itself to the main thread when needed; each observer receives the member record and
     * its GroupUserInfo conversion.
     */
    private void notifyGroupMemberChange(final GroupMemberInfo groupMember) {
        if (groupMember == null) {
            return;
        }

        if (!Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            ExecutorHelper.getInstance()
                    .mainThread()
                    .execute(
                            new Runnable() {
                                @Override
                                public void run() {
                                    notifyGroupMemberChange(groupMember);
                                }
                            });
        } else {
            for (UserDataObserver observer : mUserDataObservers) {
                observer.onGroupMemberInfoUpdate(groupMember);
                observer.onGroupUserInfoUpdate(groupMemberInfoToGroupUserInfo(groupMember));
            }
        }
    }

    /**
     * The user id comes from the IM client, so before login this can look up an empty id and
     * return null.
     */
    public UserInfo getCurrentUserInfo() {
        if (mCurrentUserInfo != null) {
            return mCurrentUserInfo;
        }
        return getUserInfo(RongIMClient.getInstance().getCurrentUserId());
    }

    public void setCurrentUserInfo(UserInfo currentUserInfo) {
        mCurrentUserInfo = currentUserInfo;
    }

    public void setMessageAttachedUserInfo(boolean state) {
        mIsUserInfoAttached = state;
    }

    public boolean getUserInfoAttachedState() {
        return mIsUserInfoAttached;
    }

    /**
     * Saves and notifies; refreshStaffInfoCacheNotNotify below is the silent variant for bulk or
     * background writes.
     */
    public void refreshStaffInfoCache(StaffInfo staffInfo) {
        saveStaffInfoCache(staffInfo);
        notifyStaffChange(staffInfo);
    }

    public void refreshStaffInfoCacheNotNotify(StaffInfo staffInfo) {
        saveStaffInfoCache(staffInfo);
    }

    public void refreshGroupInfoCache(GroupInfo groupInfo) {
        saveGroupInfoCache(groupInfo);
        notifyGroupInfoChange(groupInfo);
    }

    /**
     * Single-member refresh notifies observers, while the list overload below only saves, so bulk
     * writes do not trigger one broadcast per member.
     */
    public void refreshGroupMemberInfoCache(GroupMemberInfo groupMember) {
        saveGroupMemberInfoCache(groupMember);
        notifyGroupMemberChange(groupMember);
    }

    public void refreshGroupMemberInfoCache(List<GroupMemberInfo> groupMember) {
        saveGroupMemberInfoCache(groupMember);
    }

    /**
     * Converts through userInfoToStaffInfo, so users with no local record are dropped rather than
     * created.
     */
    private void saveUserInfoCache(UserInfo userInfo) {
        if (userInfo == null) {
            RLog.e(TAG, "Invalid to refresh a null user object.");
            return;
        }
        StaffInfo staffInfo = userInfoToStaffInfo(userInfo);
        if (staffInfo != null) {
            saveStaffInfoCache(staffInfo);
        }
    }

    /**
     * Null records are logged and ignored instead of being passed to the cache.
     */
    private void saveStaffInfoCache(StaffInfo userInfo) {
        if (userInfo == null) {
            RLog.e(TAG, "Invalid to refresh a null user object.");
            return;
        }
        dataCacheSource.refreshStaffInfo(userInfo);
    }

    /**
     * groupToGroupInfo needs an existing record and a portrait Uri; a null result leaves the cache
     * as it is.
     */
    private void saveGroupCache(Group group) {
        if (group == null) {
            RLog.e(TAG, "Invalid to refresh a null group object.");
            return;
        }
        GroupInfo groupInfo = groupToGroupInfo(group);
        if (groupInfo != null) {
            saveGroupInfoCache(groupInfo);
        }
    }

    /**
     * Public because the lookups above write intermediate results here without notifying
     * observers.
     */
    public void saveGroupInfoCache(GroupInfo groupInfo) {
        if (groupInfo == null) {
            RLog.e(TAG, "Invalid to refresh a null group object.");
            return;
        }
        dataCacheSource.refreshGroupInfo(groupInfo);
    }

    /**
     * The converted member record may be null when none exists locally, in which case the save
     * below logs and ignores it.
     */
    private void saveGroupUserInfoCache(GroupUserInfo groupUserInfo) {
        if (groupUserInfo == null) {
            RLog.e(TAG, "Invalid to refresh a null groupUserInfo object.");
            return;
        }
        GroupMemberInfo groupMemberInfo = groupUserInfoToGroupMemberInfo(groupUserInfo);
        saveGroupMemberInfoCache(groupMemberInfo);
    }

    private void saveGroupMemberInfoCache(GroupMemberInfo groupMemberInfo) {

        if (groupMemberInfo == null) {
            RLog.e(TAG, "Invalid to refresh a null groupMemberInfo object.");
            return;
        }
        dataCacheSource.refreshGroupMemberInfo(groupMemberInfo);
    }

    private void saveGroupMemberInfoCache(List<GroupMemberInfo> groupMemberInfo) {
        // Null and empty lists are both logged and ignored; otherwise each member is saved
        // individually with null entries skipped.
        if (groupMemberInfo == null || groupMemberInfo.size() == 0) {
            RLog.e(TAG, "Invalid to refresh a null groupMemberInfos object.");
            return;
        }
        for (GroupMemberInfo groupMember : groupMemberInfo) {
            saveGroupMemberInfoCache(groupMember);
        }
    }

    /**
     * Robots and applications get an empty list. For other users the cached tags are used, and an
     * empty or null tag list triggers a second read straight from the database. The result is
     * never null.
     */
    public List<String> getJobTagList(UserInfo user) {
        if (user == null) return new ArrayList<>();
        String userId = user.getUserId();
        // Cache and database only, with isDbToUi true, so the record may gain a default portrait
        // but no provider fetch is started.
        StaffInfo staffInfo = getStaffInfoOnlyCache(userId, true);
        if (staffInfo != null) {
            UserType userType = staffInfo.getUserType();
            if (userType == UserType.ROBOT || userType == UserType.APPLICATION) {
                return new ArrayList<>();
            }
        }
        List<String> labelList = new ArrayList<>();
        if (staffInfo != null) {
            labelList = staffInfo.getJob_tags();
            // Cached record without tags: the database copy may carry them even when the in-memory
            // one does not.
            if (labelList == null || labelList.isEmpty()) {
                staffInfo = UserTask.getInstance().getStaffInfoFromDB(userId);
                if (staffInfo != null) {
                    labelList = staffInfo.getJob_tags();
                }
            }
        } else {
            // Cache and database both missed in getStaffInfoOnlyCache, so this second read
            // normally returns null too and the method ends with an empty list.
            staffInfo = UserTask.getInstance().getStaffInfoFromDB(userId);
            if (staffInfo != null) {
                UserType userType = staffInfo.getUserType();
                if (userType == UserType.ROBOT || userType == UserType.APPLICATION)
                    return new ArrayList<>();
                labelList = staffInfo.getJob_tags();
            }
        }
        if (labelList == null) {
            return new ArrayList<>();
        }
        return labelList;
    }

    /**
     * Returns the plain name; null input yields null.
     */
    public String getUserDisplayName(UserInfo userInfo) {
        if (userInfo == null) {
            return null;
        }
        return userInfo.getName();
    }

    public String getUserDisplayName(StaffInfo staffInfo) {
        if (staffInfo == null) {
            return null;
        }
        return staffInfo.getName();
    }

    /**
     * Ensures the group has a portrait, then hands it on. A portrait file already on disk is
     * reused and only the member list is completed. Otherwise members are fetched from the server
     * first if absent or incomplete, and this method runs again with them; once they are complete
     * a portrait is generated from them. groupInfo must be non-null.
     */
    public void appendDefaultPortraitIfNeed(
            final GroupInfo groupInfo, final Callback<GroupInfo> callback) {
        String portraitPath = PortraitUtils.getGroupLocalPortrait(groupInfo.getId());
        // 本地存在群头像文件
        if (FileUtils.isFileExistsWithUri(
                BaseApplication.getContext(), Uri.parse(portraitPath))) {
            groupInfo.setPortraitUrl(portraitPath);
            SLog.d("Teams-Log", TAG, "getGroupInfo isFileExistsWithUri" + portraitPath);
            // Uses the saved portrait path and finishes through getGroupMembersList, which caches
            // the group before calling back.
            getGroupMembersList(groupInfo, callback);
        } else { // 本地不存在群头像文件
            // Example: memberCnt 12 but only 10 members loaded, so the members are fetched with
            // the arguments 1 and 5000 before any portrait is built.
            if (groupInfo.getMembers() == null
                    || groupInfo.getMembers().size() == 0
                    || groupInfo.getMembers().size() != groupInfo.getMemberCnt()) {
                SLog.d("Teams-Log", TAG, "getGroupInfo isFile not Exists===" + groupInfo.getId());
                GroupTask.getInstance()
                        .getGroupMembersListFromServer(
                                groupInfo.getId(),
                                1,
                                5000,
                                new Callback<List<GroupMemberInfo>>() {
                                    @Override
                                    public void onSuccess(List<GroupMemberInfo> groupMemberInfos) {
                                        // An empty server list fails instead of recursing, since
                                        // the recursive call would reach this fetch again.
                                        if (groupInfo != null && groupMemberInfos != null
                                                && !groupMemberInfos.isEmpty()) {
                                            groupInfo.setMembers(groupMemberInfos);
                                            // Setting the count to the list size makes the
                                            // completeness test pass on the recursive call, e.g.
                                            // 11 members returned for a count of 12 becomes count
                                            // 11, so the fetch is not repeated.
                                            groupInfo.setMemberCnt((groupMemberInfos.size()));
                                            appendDefaultPortraitIfNeed(groupInfo, callback);
                                        } else {
                                            if (callback != null) {
                                                callback.onFail(RceErrorCode.UNKNOWN);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFail(RceErrorCode errorCode) {
                                        if (callback != null) {
                                            callback.onFail(RceErrorCode.UNKNOWN);
                                        }
                                    }
                                });

            } else {
                GroupTask.getInstance()
                        .generateAndRefreshGroupPortrait(
                                groupInfo.getId(),
                                groupInfo.getName(),
                                groupInfo.getMembers(),
                                new SimpleResultCallback<Uri>() {
                                    @Override
                                    public void onSuccessOnUiThread(Uri uri) {
                                        // The generated portrait Uri replaces the URL on the same
                                        // GroupInfo object the caller holds; caching is left to
                                        // the callback.
                                        groupInfo.setPortraitUrl(uri.toString());
                                        if (callback != null) {
                                            callback.onSuccess(groupInfo);
                                        }
                                    }

                                    @Override
                                    public void onFailOnUiThread(RceErrorCode errorCode) {
                                        super.onFailOnUiThread(errorCode);
                                        if (callback != null) {
                                            callback.onFail(errorCode);
                                        }
                                    }
                                });
            }
        }
    }

    /**
     * Completes the member list if it is missing, empty or shorter or longer than memberCnt, then
     * caches the group and reports success. Unlike appendDefaultPortraitIfNeed an empty server
     * list is accepted, leaving memberCnt at 0. On failure nothing is cached and UNKNOWN is
     * reported.
     */
    private void getGroupMembersList(GroupInfo groupInfo, Callback<GroupInfo> callback) {
        if (groupInfo.getMembers() == null
                || groupInfo.getMembers().isEmpty()
                || groupInfo.getMembers().size() != groupInfo.getMemberCnt()) {
            SLog.d("Teams-Log", TAG, "getGroupInfo isFile not Exists===" + groupInfo.getId());
            GroupTask.getInstance()
                    .getGroupMembersListFromServer(
                            groupInfo.getId(),
                            1,
                            5000,
                            new Callback<List<GroupMemberInfo>>() {
                                @Override
                                public void onSuccess(List<GroupMemberInfo> groupMemberInfos) {
                                    if (groupInfo != null && groupMemberInfos != null) {
                                        groupInfo.setMembers(groupMemberInfos);
                                        groupInfo.setMemberCnt((groupMemberInfos.size()));
                                    }
                                    // Saved even when the server list was null, in which case the
                                    // group keeps its previous members.
                                    saveGroupInfoCache(groupInfo);
                                    if (callback != null) {
                                        callback.onSuccess(groupInfo);
                                    }
                                }

                                @Override
                                public void onFail(RceErrorCode errorCode) {
                                    if (callback != null) {
                                        callback.onFail(RceErrorCode.UNKNOWN);
                                    }
                                }
                            });
        } else {
            saveGroupInfoCache(groupInfo);
            if (callback != null) {
                callback.onSuccess(groupInfo);
            }
        }
    }

    /**
     * Off the main thread the add is queued, so the observer is not yet registered when this
     * returns. Adding the same observer twice registers it twice.
     */
    public void addUserDataObserver(final UserDataObserver observer) {
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            mUserDataObservers.add(observer);
        } else {
            ExecutorHelper.getInstance()
                    .mainThread()
                    .execute(
                            new Runnable() {
                                @Override
                                public void run() {
                                    addUserDataObserver(observer);
                                }
                            });
        }
    }

    /**
     * Queued the same way as adding; List.remove drops only the first matching entry.
     */
    public void removeUserDataObserver(final UserDataObserver observer) {
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            mUserDataObservers.remove(observer);
        } else {
            ExecutorHelper.getInstance()
                    .mainThread()
                    .execute(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeUserDataObserver(observer);
                                }
                            });
        }
    }

    /**
     * Drops only the group entry; member records cached separately are not touched here.
     */
    public void removeGroupInfoCache(String groupId) {
        dataCacheSource.removeGroupInfoCache(groupId);
    }

    /**
     * On a worker thread, loads up to the configured maximum of users and then groups from the
     * database into the cache. Users get a default avatar when their portrait is empty. Groups are
     * cached without portrait generation, and no observers are notified for either.
     */
    public void preLoadUserCache() {
        ThreadManager.getInstance()
                .runOnWorkThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                List<StaffInfo> userList =
                                        UserTask.getInstance()
                                                .getLimitUser(
                                                        RongConfigCenter.featureConfig()
                                                                .getUserCacheMaxCount());

                                for (StaffInfo staffInfo : userList) {
                                    if (TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
                                        staffInfo.setPortraitUrl(
                                                DefaultPortraitGenerate.generateDefaultAvatar(
                                                        staffInfo));
                                    }
                                    saveStaffInfoCache(staffInfo);
                                }
                                SLog.d(
                                        "Teams-Log",
                                        TAG,
                                        "preLoadUserCache===用户信息DB--->Cache完毕" + userList.size());
                                List<GroupInfo> groupList =
                                        GroupTask.getInstance()
                                                .getLimitGroup(
                                                        RongConfigCenter.featureConfig()
                                                                .getGroupCacheMaxCount());
                                for (GroupInfo group : groupList) {
                                    String uri = group.getPortraitUrl();
                                    if (!TextUtils.isEmpty(group.getPortraitUrl())) {
                                        group.setPortraitUrl(uri);
                                    }
                                    saveGroupInfoCache(group);
                                }
                                SLog.d(
                                        "Teams-Log",
                                        TAG,
                                        "preLoadUserCache===群信息DB--->Cache完毕" + groupList.size());
                            }
                        });
    }

    /**
     * Each notify method calls two of these per observer for one change, e.g. onStaffUpdate and
     * then onUserUpdate with the converted UserInfo; all calls arrive on the main thread.
     */
    public interface UserDataObserver {
        void onUserUpdate(UserInfo info);

        void onGroupUpdate(Group group);

        void onGroupUserInfoUpdate(GroupUserInfo groupUserInfo);

        void onGroupInfoUpdate(GroupInfo groupInfo);

        void onGroupMemberInfoUpdate(GroupMemberInfo groupMemberInfo);

        void onStaffUpdate(StaffInfo staffInfo);
    }

    /**
     * Holds the single instance; see getInstance for how its creation is deferred.
     */
    private static class SingleTonHolder {
        static UserDataCacheManager sInstance = new UserDataCacheManager();
    }
}

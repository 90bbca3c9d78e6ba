/*
 * Keeps local SQLite tables of staff, favourite ("star") contacts, aliases, deleted users and
 * robots in step with the server, and answers lookups and searches from them. onInit registers a
 * message router. Status-update messages trigger a star-contact or single-staff refetch, then a
 * t_staff diff sync posted to the work handler after a random 0–299 second delay, then an alias
 * sync. Most public reads post their query to taskDispatcher's work handler and answer through
 * callbacks. HTTP replies go back into the tables through the save and update helpers. Shared
 * state is the star-contact version, the executive-id cache, the pending diff runnable and two
 * observer lists that onInit creates.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.ReUtil;
import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.VersionHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.ApprovalMessage;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.ContactCard;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.FavContactInfo;
import cn.rongcloud.rce.lib.model.HomePageInfo;
import cn.rongcloud.rce.lib.model.OgUrlParserInfo;
import cn.rongcloud.rce.lib.model.OrganizationPathInfo;
import cn.rongcloud.rce.lib.model.SearchPositionInfo;
import cn.rongcloud.rce.lib.model.SearchStaffInfo;
import cn.rongcloud.rce.lib.model.StaffAliasInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.TaskTodoNum;
import cn.rongcloud.rce.lib.model.UserBasicInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.InternalAliasInfo;
import cn.rongcloud.rce.lib.model.internal.InternalFavContactListInfo;
import cn.rongcloud.rce.lib.model.internal.InternalStaffList;
import cn.rongcloud.rce.lib.model.internal.InternalUpdateResultInfo;
import cn.rongcloud.rce.lib.model.request.SearchKeywordBody;
import cn.rongcloud.rce.lib.model.response.SearchPositionRepo;
import cn.rongcloud.rce.lib.model.response.SearchStaffByPositionRepo;
import cn.rongcloud.rce.lib.model.response.SearchStaffKeywordRepo;
import cn.rongcloud.rce.lib.model.response.SearchStaffKeywordResult;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.net.RceErrorCode;
import cn.rongcloud.rce.lib.net.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import com.google.gson.Gson;

import io.rong.common.RLog;
import io.rong.eventbus.EventBus;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

/**
 * Singleton task. Every database, worker-thread and HTTP access goes through the inherited
 * taskDispatcher: getDbHelper for SQLite, getWorkHandler for background posts and
 * getHttpClientHelper for REST calls.
 */
public class UserTask extends ITask {
    private final String SUPER_ADMIN_ID = "fGpg5fuCsF2PWCD4uZ8Dzh";

    /**
     * Filled with the locally stored staff version by diffStaff; the reply lists the staff changed
     * since that version.
     */
    private static final String STAFF_DIFF = "/staffs/diff/%s";
    /**
     * Used for both the single-staff GET in getStaffInfoFromServer and the company-id PUT in
     * updateStaffCompanyId.
     */
    private final static String STAFF_INFO = "/staffs/%s";
    /**
     * GET target of getUserBaseInfo, which the robot lookups use; the id fills the placeholder.
     */
    private final static String USER_INFO = "/user/%s";
    /**
     * POSTed with an "ids" list, both by getBatchStaffInfoFromServer and by the deleted-staff
     * fallback in getDeletedStaffInfo.
     */
    private final static String STAFF_BATCH = "/staffs/batch";
    private final static String STAFF_UPDATE_PORTRAIT = "/staffs/%s/portrait";
    /**
     * GET with a "version" query; the reply carries the new version plus the list that
     * saveStarContactListToDB stores.
     */
    private final static String GET_STAR_CONTACT_LIST = "/userrelation/starcontacts";
    /**
     * Same path as the list endpoint, but POSTed with "ids" set to a single uid by addStarContact.
     */
    private final static String ADD_STAR_CONTACT = "/userrelation/starcontacts";
    /**
     * DELETE target of deleteStarContact; the contact uid fills the placeholder.
     */
    private final static String DELETE_STAR_CONTACT = "/userrelation/starcontacts/%s";
    /**
     * GET with an optional "version" query, issued by getStaffAliasListFromServer.
     */
    private final static String GET_ALIAS_LIST = "/userrelation/alias";
    /**
     * PUT with an "alias" body for one staff id, issued by updateStaffAlias.
     */
    private final static String STAFF_UPDATE_ALIAS = "/userrelation/alias/%s";
    /**
     * POSTed a JSON SearchKeywordBody by searchStaffFromServerByName.
     */
    private final static String STAFF_SEARCH = "/rce-app/app/staffs/search";
    /**
     * Called with a "duty_name" query that searchStaffByPositionFromServer appends and URL-encodes
     * itself.
     */
    private final static String STAFF_SEARCH_BY_POSITION = "/staffs";
    /**
     * POSTed with partialMatch set to true by searchStaffFromServerByMobile.
     */
    private final static String STAFF_MOBILE_SEARCH = "/staffs/search/mobile";
    /**
     * POSTed with partialMatch set to false by searchStaffFromServerByEmail.
     */
    private final static String STAFF_EMAIL_SEARCH = "/staffs/search/email";
    // 上传用户意见反馈
    private final static String USER_COMPLAIN = "/rce-app/complaint/add ";
    /**
     * POSTed with an "mdmCode" field; the answer is delivered as an EventBus HomePageEvent, not
     * through a callback.
     */
    private final static String STAFF_HOME_PAGE_VISIBLE = "/rce-app/staffService/checkBrowseHomePageAuth";
    // 访客修改名称
    private final static String VISITOR_MODIFY_NAME = "/visitors/%s/name";
    //或取url解析后的数据
    private final static String ANALYSIZE_OG_URL = "/rce-app/urlMsg/analysis";
    /**
     * POSTed with an empty map; the count reaches listeners as an UpdateTodoMessageEvent.
     */
    private final static String QUERY_TASK_TODO_NUM_URL = "/rce-app/staffService/queryTaskTodoNum";
    //内部沟通人工客服
    private final static String TEAMS_MANUAL_CUSTOMER = "/rce-app/userRemindPush/teamsManualCustomer";
    /**
     * GET with an "mdmCode" query; the answer is posted as a ContactCardEvent.
     */
    private final static String QUERY_PERSONAL_CARD = "/rce-app/staffService/getPersonalCard";
    /**
     * POSTed the same JSON keyword body as the staff name search, by searchPositionFromServer.
     */
    private final static String POSITION_SEARCH = "/misc/duty/search";
    //收藏联系人版本号
    private long starContactVersion;
    /**
     * Created in onInit. Adding or removing an observer therefore requires onInit to have run
     * first, or the list is still null. Notified from the Fav_Contact_Updated branch and from
     * onStarContactChanged.
     */
    private List<StarContactChangedObserver> starContactChangedObservers;
    /**
     * Also created in onInit. Each entry receives the staff refetched after a Staff_Updated
     * message.
     */
    private List<StaffChangedObserver> staffChangedObservers;

    //执行者id
    private TreeSet<String> executiveIdSet;

    /**
     * The diff-sync job waiting on the work handler. Each new trigger removes the previous job
     * before posting a fresh one, so a burst of status messages ends in a single diff request,
     * timed from the last message.
     */
    private Runnable userRunnable;

    /**
     * The JVM initialises this holder class only on its first access, so the single instance is
     * created lazily inside getInstance and only once.
     */
    private static class SingleTonHolder {
        private static UserTask sIns = new UserTask();
    }

    private UserTask() {
    }

    public static UserTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * Must run before any observer is registered, because it creates both observer lists. It also
     * adds this task's router to IMTask. The router returns true for UpdateStatusMessage and
     * ApprovalMessage contents and false for any other message content.
     */
    @Override
    public void onInit(Context context, final TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        starContactChangedObservers = new ArrayList<>();
        staffChangedObservers = new ArrayList<>();
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
            // Runs for each received message. The three status branches each read the stored STAFF
            // version and compare it with the message's sent time. The diff sync is scheduled only
            // when the stored version is older.
            @Override
            public boolean onReceived(final Message message, int left, boolean hasPackage, boolean offline) {
                if (message.getContent() instanceof UpdateStatusMessage) {
                    UpdateStatusMessage statusMessage = (UpdateStatusMessage) message.getContent();
                    switch (statusMessage.getCommandType()) {
                        // The first request refetches the favourite list from starContactVersion
                        // and notifies star observers. The second checks whether t_staff also
                        // needs a diff sync.
                        case Fav_Contact_Updated:
                            // getStarContactListFromServer reports true on every success, so the
                            // observers here run after each successful refetch, whether or not
                            // anything changed.
                            getStarContactListFromServer(starContactVersion, new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {
                                    for (StarContactChangedObserver changedObserver : starContactChangedObservers) {
                                        changedObserver.onStarContactChanged();
                                    }
                                }
                            });
                            //更新联系人
                            VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF, taskDispatcher.getWorkHandler(), new SimpleResultCallback<Long>() {
                                @Override
                                public void onSuccessOnUiThread(final Long dbVersion) {
                                    // The STAFF version is the timestamp that diffStaff stores
                                    // from the server reply, which is why it can be compared
                                    // directly with the message's sent time.
                                    long messageSendTime = message.getSentTime();
                                    // Example: stored version 1000 and sent time 1500 schedules a
                                    // sync. A stored version of 1500 or later means the local
                                    // table already covers the change, and nothing is scheduled.
                                    if (dbVersion < messageSendTime) {
                                        Random random = new Random();
                                        int min = 0;
                                        int max = 300;
                                        // nextInt(300) yields 0..299. Taking % 301 leaves that
                                        // value unchanged, and adding 0 does too, so s is a delay
                                        // of 0 to 299 seconds. For example, a draw of 120 gives a
                                        // delay of 120 000 ms.
                                        final int s = random.nextInt(max) % (max - min + 1) + min;

                                        // Cancels the job from an earlier message that has not
                                        // fired yet. Without this, overlapping messages would each
                                        // start their own diff request.
                                        if (userRunnable != null) {
                                            taskDispatcher.getWorkHandler().removeCallbacks(userRunnable);
                                        }

                                        // The job diffs from dbVersion, the value captured when it
                                        // was scheduled. Only after a successful diff does it read
                                        // the STAFF_ALIAS version and sync aliases.
                                        userRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                // A failed diff is only logged. The stored STAFF
                                                // version stays unchanged, so the next trigger diffs
                                                // again from the same point.
                                                diffStaff(dbVersion, new Callback<List<StaffInfo>>() {
                                                    @Override
                                                    public void onSuccess(List<StaffInfo> staffInfoList) {
                                                        //获取别名列表
                                                        VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF_ALIAS, taskDispatcher.getWorkHandler(), new SimpleResultCallback<Long>() {
                                                            @Override
                                                            public void onSuccessOnUiThread(Long version) {
                                                                // The success body is empty because
                                                                // getStaffAliasListFromServer has already written
                                                                // the aliases to t_staff and refreshed the IM user
                                                                // cache.
                                                                getStaffAliasListFromServer(version, new Callback<List<StaffAliasInfo>>() {
                                                                    @Override
                                                                    public void onSuccess(List<StaffAliasInfo> staffAliasInfoList) {

                                                                    }

                                                                    @Override
                                                                    public void onFail(RceErrorCode errorCode) {
                                                                        RceLog.e(TAG, "get staff alias failed errorCode : " + errorCode.getValue());
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onFail(RceErrorCode errorCode) {
                                                        RceLog.e(TAG, "diffStaff failed errorCode : " + errorCode.getValue());
                                                    }
                                                });
                                            }
                                        };

                                        // postDelayed takes milliseconds, so the seconds value is
                                        // multiplied by 1000.
                                        taskDispatcher.getWorkHandler().postDelayed(userRunnable, s * 1000);
                                    }
                                }
                            });
                            break;
                        // The message id names the changed staff. That staff is refetched, stored,
                        // passed to taskDispatcher.updateCurrentUserInfo and to every
                        // StaffChangedObserver, and a delayed diff sync is then considered as in
                        // the other branches.
                        case Staff_Updated:
                            getStaffInfoFromServer(statusMessage.getId(), new SimpleResultCallback<StaffInfo>() {
                                @Override
                                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                                    taskDispatcher.updateCurrentUserInfo(staffInfo);
                                    for (StaffChangedObserver changedObserver : staffChangedObservers) {
                                        changedObserver.onChanged(staffInfo);
                                    }
                                }
                            });
                            //更新联系人
                            VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF, taskDispatcher.getWorkHandler(), new SimpleResultCallback<Long>() {
                                @Override
                                public void onSuccessOnUiThread(Long version) {
                                    // The boxed version is copied into a final long so the
                                    // anonymous runnable below can capture it.
                                    final long dbVersion = version;
                                    long messageSendTime = message.getSentTime();
                                    if (dbVersion < messageSendTime) {
                                        Random random = new Random();
                                        int min = 0;
                                        int max = 300;
                                        final int s = random.nextInt(max) % (max - min + 1) + min;
                                        if (userRunnable != null) {
                                            taskDispatcher.getWorkHandler().removeCallbacks(userRunnable);
                                        }
                                        userRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                diffStaff(dbVersion, new Callback<List<StaffInfo>>() {
                                                    @Override
                                                    public void onSuccess(List<StaffInfo> staffInfoList) {
                                                        //获取别名列表
                                                        VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF_ALIAS, taskDispatcher.getWorkHandler(), new SimpleResultCallback<Long>() {
                                                            @Override
                                                            public void onSuccessOnUiThread(Long version) {
                                                                getStaffAliasListFromServer(version, new Callback<List<StaffAliasInfo>>() {
                                                                    @Override
                                                                    public void onSuccess(List<StaffAliasInfo> staffAliasInfoList) {

                                                                    }

                                                                    @Override
                                                                    public void onFail(RceErrorCode errorCode) {
                                                                        RceLog.e(TAG, "get staff alias failed errorCode : " + errorCode.getValue());
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onFail(RceErrorCode errorCode) {
                                                        RceLog.e(TAG, "diffStaff failed errorCode : " + errorCode.getValue());
                                                    }
                                                });
                                            }
                                        };

                                        taskDispatcher.getWorkHandler().postDelayed(userRunnable, s * 1000);
                                    }
                                }
                            });
                            break;
                        // Only this branch checks for a missing database helper. It still returns
                        // true, so the message counts as handled even though nothing is synced.
                        case Depart_Member_Updated:
                            if (taskDispatcher.getDbHelper() == null) {
                                RceLog.e(TAG, "Depart_Member_Updated db is not init");
                                return true;
                            }
                            //更新联系人
                            VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF, taskDispatcher.getWorkHandler(), new SimpleResultCallback<Long>() {
                                @Override
                                public void onSuccessOnUiThread(final Long dbVersion) {
                                    long messageSendTime = message.getSentTime();
                                    if (dbVersion < messageSendTime) {
                                        Random random = new Random();
                                        int min = 0;
                                        int max = 300;
                                        final int s = random.nextInt(max) % (max - min + 1) + min;

                                        if (userRunnable != null) {
                                            taskDispatcher.getWorkHandler().removeCallbacks(userRunnable);
                                        }

                                        userRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                diffStaff(dbVersion, new Callback<List<StaffInfo>>() {
                                                    @Override
                                                    public void onSuccess(List<StaffInfo> staffInfoList) {
                                                        //获取别名列表
                                                        VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF_ALIAS, taskDispatcher.getWorkHandler(), new SimpleResultCallback<Long>() {
                                                            @Override
                                                            public void onSuccessOnUiThread(Long version) {
                                                                getStaffAliasListFromServer(version, new Callback<List<StaffAliasInfo>>() {
                                                                    @Override
                                                                    public void onSuccess(List<StaffAliasInfo> staffAliasInfoList) {

                                                                    }

                                                                    @Override
                                                                    public void onFail(RceErrorCode errorCode) {
                                                                        RceLog.e(TAG, "get staff alias failed errorCode : " + errorCode.getValue());
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onFail(RceErrorCode errorCode) {
                                                        RceLog.e(TAG, "diffStaff failed errorCode : " + errorCode.getValue());
                                                    }
                                                });
                                            }
                                        };

                                        taskDispatcher.getWorkHandler().postDelayed(userRunnable, s * 1000);
                                    }
                                }
                            });
                            break;
                        default:
                            break;
                    }
                    // Every UpdateStatusMessage is reported as handled, including command types
                    // that reach the default branch.
                    return true;
                } else if (message.getContent() instanceof ApprovalMessage) {
                    // The approval sender is looked up in t_robot on the current thread. When no
                    // row exists, it is fetched and stored with no callback, so later
                    // getRobotUserInfo calls hit the cache.
                    UserBasicInfo basicInfo = getRobotUserInfoFromDb(message.getSenderUserId());
                    if (basicInfo == null) {
                        getRobotUserInfoFromServer(message.getSenderUserId(), null);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Writes the logged-in user's own StaffInfo into t_staff through the same upsert used for
     * single-staff fetches.
     */
    @Override
    public void onLoginSuccess(String authToken, StaffInfo staffInfo) {
        saveStaffInfoToDb(staffInfo);
    }

    /**
     * Matches the single handleSyncResult report that onPrepareSyncData makes on each of its
     * paths.
     */
    @Override
    public int onSyncDataCount(UserType userType) {
        return 1;
    }

    /**
     * With no database, it posts a failed DATA_STAFF SyncCompleteEvent and reports UNKNOWN with
     * version 0. Otherwise it loads the stored STAR_STAFF version into starContactVersion and
     * fetches the favourite list from it. Success and failure both report starContactVersion,
     * which a successful fetch has already advanced to the server's version.
     */
    @Override
    public void onPrepareSyncData(UserType userType, final SyncDataResultCallback callback) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "onPrepareSyncData db is not init");
            EventBus.getDefault().post(new Event.SyncCompleteEvent(Event.SyncCompleteEvent.DataType.DATA_STAFF, false));
            taskDispatcher.handleSyncResult(callback, this, 0L, RceErrorCode.UNKNOWN);
            return;
        }
        VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAR_STAFF, taskDispatcher.getWorkHandler(), new SimpleResultCallback<Long>() {
            @Override
            public void onSuccessOnUiThread(Long version) {
                starContactVersion = version;
                getStarContactListFromServer(starContactVersion, new Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean hasNewStarContact) {
                        taskDispatcher.handleSyncResult(callback, UserTask.this, starContactVersion, RceErrorCode.SUCCESS);
                    }

                    @Override
                    public void onFail(RceErrorCode errorCode) {
                        taskDispatcher.handleSyncResult(callback, UserTask.this, starContactVersion, errorCode);
                    }
                });
            }
        });
    }

    /**
     * Drops the executive-id cache before the base class handles the relogin, so the next
     * getAllExecutiveIds reloads from the database.
     */
    @Override
    protected void onReLogin(ITask.ReLoginType reLoginType) {
        clearExecutiveIds();
        super.onReLogin(reLoginType);
    }

    /**
     * Clears the executive-id cache for the same reason as onReLogin, before the base handling.
     */
    @Override
    protected void onInactive() {
        clearExecutiveIds();
        super.onInactive();
    }

    /**
     * Clears the executive-id cache on logout before calling the base implementation.
     */
    @Override
    protected void onLogout() {
        clearExecutiveIds();
        super.onLogout();
    }

    /**
     * Runs on the caller's thread. Each staff is removed through deleteStaffById, so every entry
     * gets its own transaction. A null or empty list does nothing.
     */
    private void deleteStaffs(List<StaffInfo> staffInfoList) {
        if (staffInfoList == null || staffInfoList.size() == 0) {
            return;
        }

        for (StaffInfo staffInfo : staffInfoList) {
            deleteStaffById(staffInfo.getUserId());
        }
    }


    /**
     * Each of the five statements below takes the staff id as its only parameter. deleteStaffById
     * runs them in the order listed.
     */
    private static final String SQL_DELETE_FRIEND_BY_ID = "DELETE FROM t_staff WHERE uid = ?";
    private static final String SQL_DELETE_FAV_BY_ID = "DELETE FROM t_fav_contact WHERE contact_id = ?";
    private static final String SQL_DELETE_GROUP_MEMBER_BY_ID = "DELETE FROM t_group_member WHERE staff_id = ?";
    private static final String SQL_DELETE_CONVERSATION_BY_ID = "DELETE FROM t_conversation WHERE cid = ?";
    /**
     * Despite its name, this one removes the t_organization_member rows whose member_id is the
     * staff id.
     */
    private static final String SQL_DELETE_TODO_BY_CREATOR_ID = "DELETE FROM t_organization_member WHERE member_id = ?";

    /**
     * Removes one staff id from five tables: t_staff, t_fav_contact, t_group_member,
     * t_conversation (by cid) and t_organization_member. All five run in one transaction,
     * committed together at the end. A missing database or an empty id returns before anything is
     * opened.
     */
    private void deleteStaffById(String staffId) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "deleteStaff db is not init");
            return;
        }
        if (TextUtils.isEmpty(staffId)) {
            return;
        }
        String[] sqls = {SQL_DELETE_FRIEND_BY_ID, SQL_DELETE_FAV_BY_ID, SQL_DELETE_GROUP_MEMBER_BY_ID, SQL_DELETE_CONVERSATION_BY_ID, SQL_DELETE_TODO_BY_CREATOR_ID};

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();

        for (int i = 0; i < sqls.length; i++) {
            // Each SQL string is compiled, bound, executed and closed within one pass, since the
            // five statements differ.
            SQLiteStatement sqLiteStatement = db.compileStatement(sqls[i]);
            sqLiteStatement.bindString(1, staffId);
            sqLiteStatement.executeUpdateDelete();
            sqLiteStatement.close();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Posts deleteStaffById to the work handler so the writes run off the caller's thread. An
     * empty id is rejected before anything is posted.
     */
    private void deleteStaff(final String staffId) {
        if (TextUtils.isEmpty(staffId)) {
            return;
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                deleteStaffById(staffId);
            }
        });

    }

    /**
     * 获取收藏联系人列表
     */
    public void getStarContactListFromServer(long version, final Callback<Boolean> callback) {
        // The fetch sends the last known version as a query. On success it stores the new version
        // in the field and in VersionHelper, and saves any returned list. The callback then gets
        // true even when the body was null. Without a database helper, it logs and returns without
        // calling the callback.
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getStarContactListFromServer db is not init");
            return;
        }
        Map<String, String> queryData = new HashMap<>();
        queryData.put("version", "" + version);
        taskDispatcher.getHttpClientHelper().get(GET_STAR_CONTACT_LIST, queryData, new HttpClientHelper.Callback<InternalFavContactListInfo>() {
            @Override
            public void onSuccess(InternalFavContactListInfo favContactListInfo) {
                if (favContactListInfo != null) {
                    // The field is updated before the rows are written, so a concurrent
                    // onPrepareSyncData report already carries the new version.
                    starContactVersion = favContactListInfo.getVersion();
                    if (favContactListInfo.getData() != null) {
                        // saveStarContactListToDB treats the list as the complete set and deletes
                        // every other favourite. A null data field skips that step and leaves the
                        // table untouched, while an empty list clears it.
                        saveStarContactListToDB(favContactListInfo.getData());
                    }
                    // The version is persisted even when the reply had no data list.
                    VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAR_STAFF, starContactVersion);
                }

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
     * Reads every favourite on the work handler and passes the list to the callback from that
     * thread. The list is null when the database helper is missing.
     */
    public void getStarContactList(final SimpleResultCallback<List<StaffInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> list = getStarContactListFromDB(null);

                if (callback != null) {
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * Same as the unfiltered overload, except each row is offered to filter.filter and kept only
     * when it returns true.
     */
    public void getStarContactList(final SimpleResultCallback<List<StaffInfo>> callback, final Filter filter) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> list = getStarContactListFromDB(filter);

                if (callback != null) {
                    callback.onSuccess(list);
                }
            }
        });
    }

    /**
     * Checks membership in t_fav_contact alone, so it answers true even when the contact has no
     * t_staff row. With no database helper, it returns without calling the callback.
     */
    public void isStarContact(final String uid, final BooleanResultCallback callback) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "isStarContact db is not init");
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase readAbleDB = taskDispatcher.getDbHelper().getReadableDatabase();
                String sql = "SELECT * FROM t_fav_contact WHERE contact_id = ?;";
                Cursor cursor = readAbleDB.rawQuery(sql, new String[]{uid});
                // Any matching row counts; the columns are never read.
                boolean b = cursor.getCount() > 0;
                cursor.close();
                if (callback != null) {
                    callback.onSuccess(b);
                }
            }
        });
    }

    /**
     * An empty id throws IllegalArgumentException on the caller's thread before anything is
     * posted. Otherwise the callback gets the joined row, or null when the id is not a favourite.
     */
    public void getStarContact(final String staffId, final SimpleResultCallback<StaffInfo> callback) {
        if (TextUtils.isEmpty(staffId)) {
            throw new IllegalArgumentException("contact : " + staffId);
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                StaffInfo staffInfo = getStarContactFromDB(staffId);
                if (callback != null) {
                    callback.onSuccess(staffInfo);
                }
            }
        });

    }

    /**
     * 获取别名列表
     */
    public void getStaffAliasListFromServer(final Long version, final Callback<List<StaffAliasInfo>> callback) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getStaffAliasListFromServer db is not init");
            return;
        }
        // Without a version, the query is sent empty and the server decides how much to return.
        // With a version, only aliases changed since then are requested.
        Map<String, String> query = new HashMap<>();
        if (version != null) {
            query.put("version", "" + version);
        }
        taskDispatcher.getHttpClientHelper().get(GET_ALIAS_LIST, query, new HttpClientHelper.Callback<InternalAliasInfo>() {
            @Override
            public void onSuccess(InternalAliasInfo aliasInfo) {
                if (aliasInfo != null) {
                    List<StaffAliasInfo> aliasList = aliasInfo.getStaffAliasInfoList();
                    // The database is written first because updateStaffAliasToChatsList reads each
                    // staff back through getStaffInfo. That read must already see the new alias.
                    updateStaffAliasToDB(aliasList);
                    updateStaffAliasToChatsList(aliasList);

                    // The alias version is advanced only when a body arrived. A null body leaves
                    // it as it was and passes null to onSuccess.
                    VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF_ALIAS, aliasInfo.getVersion());
                    if (callback != null) {
                        callback.onSuccess(aliasList);
                    }

                } else {
                    if (callback != null) {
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
     * For each alias entry, it fetches the staff through getStaffInfo, which checks locally first
     * and then the server. It pushes the display name into the IM user cache, with the avatar URI
     * taken from DefaultPortraitGenerate rather than the stored portrait.
     */
    private void updateStaffAliasToChatsList(List<StaffAliasInfo> aliasList) {
        if (aliasList == null || aliasList.size() == 0)
            return;
        for (StaffAliasInfo staffAliasInfo : aliasList) {
            UserTask userTask = UserTask.getInstance();
            userTask.getStaffInfo(staffAliasInfo.getId(), new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                    Uri portraitUrl = Uri.parse(DefaultPortraitGenerate.generateDefaultAvatar(staffInfo));
                    String staffName = staffInfo.getName();
                    // The alias wins whenever it is non-empty; otherwise the plain name is shown.
                    String showName = TextUtils.isEmpty(staffInfo.getAlias()) ? staffName : staffInfo.getAlias();
                    UserInfo userInfo = new UserInfo(staffInfo.getUserId(), showName, portraitUrl);
                    IMTask.IMKitApi.refreshUserInfoCache(userInfo);
                }
            });
        }
    }

    /**
     * Updates alias and its two search columns for each entry with a non-null id, in one
     * transaction with one reused statement. Ids that have no t_staff row match nothing and are
     * silently skipped.
     */
    private void updateStaffAliasToDB(List<StaffAliasInfo> aliasList) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updateStaffAliasToDB db is not init");
            return;
        }
        if (aliasList == null || aliasList.size() == 0) {
            return;
        }

        SQLiteDatabase writableDB = taskDispatcher.getDbHelper().getWritableDatabase();
        writableDB.beginTransaction();
        String sql = "UPDATE t_staff SET alias = ?, alias_pinyin_initial = ?, alias_pinyin_full = ?  where uid = ? ";

        SQLiteStatement sqLiteStatement = writableDB.compileStatement(sql);
        for (StaffAliasInfo aliasInfo : aliasList) {
            if (aliasInfo.getId() == null) {
                continue;
            }
            // Clears the previous entry's values before rebinding the reused statement.
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindString(1, aliasInfo.getAlias());
            // The initial-letter and full pinyin forms are derived here from the alias, so
            // searches by alias pinyin see the change at once.
            sqLiteStatement.bindString(2, SearchUtils.initialSearchableString(aliasInfo.getAlias()));
            sqLiteStatement.bindString(3, SearchUtils.fullSearchableString(aliasInfo.getAlias()));
            sqLiteStatement.bindString(4, aliasInfo.getId());

            sqLiteStatement.executeUpdateDelete();
        }
        sqLiteStatement.close();

        writableDB.setTransactionSuccessful();
        writableDB.endTransaction();
    }

    /**
     * Columns 0 to 9 are read by position in getStarContactFromDB, so their order here must not
     * change. The WHERE on t_fav_contact.contact_id discards the rows the LEFT JOIN would leave
     * unmatched, so only favourites are returned.
     */
    private static final String STAR_CONTACT_SELECT_SQL = "SELECT t_staff.uid,\n" +
            "       t_staff.email,\n" +
            "       t_staff.name,\n" +
            "       t_staff.mobile,\n" +
            "       t_staff.tel,\n" +
            "       t_staff.portrait_url,\n" +
            "       t_staff.depart_id,\n" +
            "       t_staff.duty,\n" +
            "       t_depart.name,\n" +
            "       t_staff.alias\n" +
            "FROM t_staff\n" +
            "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
            "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id\n" +
            "WHERE t_fav_contact.contact_id = ? ";

    /**
     * Reads only the first matching row. Returns null when the id is not a favourite or the
     * database helper is missing.
     */
    private StaffInfo getStarContactFromDB(String uid) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getStarContactFromDB db is not init");
            return null;
        }
        SQLiteDatabase sqLiteDatabase = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(STAR_CONTACT_SELECT_SQL, new String[]{uid});
        StaffInfo starStaffInfo = null;
        if (cursor.moveToFirst()) {
            starStaffInfo = new StaffInfo();
            starStaffInfo.setId(cursor.getString(0));
            starStaffInfo.setEmail(cursor.getString(1));
            starStaffInfo.setName(cursor.getString(2));
            starStaffInfo.setMobile(cursor.getString(3));
            starStaffInfo.setTel(cursor.getString(4));
            starStaffInfo.setPortraitUrl(cursor.getString(5));
            starStaffInfo.setDepartmentId(cursor.getString(6));
            starStaffInfo.setDuty(cursor.getString(7));
            starStaffInfo.setDepartmentName(cursor.getString(8));
            starStaffInfo.setAlias(cursor.getString(9));
        }
        cursor.close();
        return starStaffInfo;
    }

    /**
     * Joins favourites to t_staff and t_depart, newest update_dt first. Staff without a t_staff
     * row are absent, because the WHERE selects t_staff uids. Columns are read by position 0 to
     * 12.
     */
    private List<StaffInfo> getStarContactListFromDB(Filter filter) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getStarContactListFromDB db is not init");
            return null;
        }
        SQLiteDatabase sqLiteDatabase = taskDispatcher.getDbHelper().getReadableDatabase();
        String listStaffSql = "SELECT t_staff.uid,\n" +
                "       t_staff.email,\n" +
                "       t_staff.name,\n" +
                "       t_staff.mobile,\n" +
                "       t_staff.tel,\n" +
                "       t_staff.portrait_url,\n" +
                "       t_staff.depart_id,\n" +
                "       t_staff.duty,\n" +
                "       t_depart.name,\n" +
                "       t_depart.depart_path, \n" +
                "       t_staff.alias,\n" +
                "       t_staff.executive_level,\n" +
                "       t_staff.user_type\n" +
                "FROM t_staff\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id\n" +
                "WHERE t_staff.uid IN\n" +
                "    ( SELECT t_fav_contact.contact_id FROM t_fav_contact )\n" +
                "ORDER BY t_fav_contact.update_dt DESC";
        Cursor cursor = sqLiteDatabase.rawQuery(listStaffSql, new String[0]);
        List<StaffInfo> staffList = new ArrayList<>();
        StaffInfo staffInfo = null;
        while (cursor.moveToNext()) {
            staffInfo = new StaffInfo();
            staffInfo.setId(cursor.getString(0));
            staffInfo.setEmail(cursor.getString(1));
            staffInfo.setName(cursor.getString(2));
            staffInfo.setMobile(cursor.getString(3));
            staffInfo.setTel(cursor.getString(4));
            staffInfo.setPortraitUrl(cursor.getString(5));
            staffInfo.setDepartmentId(cursor.getString(6));
            staffInfo.setDuty(cursor.getString(7));
            staffInfo.setDepartmentName(cursor.getString(8));
            staffInfo.setDepartPath(cursor.getString(9));
            staffInfo.setAlias(cursor.getString(10));
            // executive_level is stored as 1 or 0; only exactly 1 becomes true.
            int executiveInt = cursor.getInt(11);
            boolean executive = false;
            if (executiveInt == 1) {
                executive = true;
            }
            staffInfo.setExecutive(executive);
            // The stored user_type integer is converted back through UserType.valueOf.
            staffInfo.setUserType(UserType.valueOf(cursor.getInt(12)));

            // The filter runs after the row is read, so a null filter keeps everything and a false
            // return only drops that row.
            if (filter == null || (filter != null && filter.filter(staffInfo))) {
                staffList.add(staffInfo);
            }
        }
        cursor.close();
        return staffList;
    }

    /**
     * Works in two transactions. The first upserts every favourite with its create and update
     * times. The second deletes favourites absent from the list. Example: ids a and b give DELETE
     * FROM t_fav_contact WHERE contact_id NOT IN ('a', 'b'). An empty list deletes every
     * favourite.
     */
    private void saveStarContactListToDB(List<FavContactInfo> staffList) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveStarContactListToDB db is not init");
            return;
        }
        List<String> validUidList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        sqLiteDatabase.beginTransaction();

        String sql = "INSERT OR REPLACE INTO t_fav_contact (contact_id, create_dt, update_dt) VALUES (?, ?, ?)";
        SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(sql);
        for (FavContactInfo staffInfo : staffList) {
            validUidList.add(staffInfo.getId());
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindString(1, staffInfo.getId());
            sqLiteStatement.bindLong(2, staffInfo.getCreate_dt());
            sqLiteStatement.bindLong(3, staffInfo.getUpdate_dt());
            sqLiteStatement.executeInsert();
        }
        sqLiteStatement.close();
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();

        String deleteSql;
        // Each id is quoted and has its single quotes doubled by escapeSqlQuotes. The last id gets
        // the closing parenthesis instead of a trailing comma.
        if (validUidList.size() > 0) {
            //清除无效的数据
            deleteSql = "DELETE FROM t_fav_contact WHERE contact_id NOT IN (";
            for (int i = 0; i < validUidList.size(); i++) {
                String uid = validUidList.get(i);
                if (i == validUidList.size() - 1) {
                    deleteSql += "'" + escapeSqlQuotes(uid) + "')";
                } else {
                    deleteSql += "'" + escapeSqlQuotes(uid) + "', ";
                }
            }
        } else {
            // With no valid ids, every favourite row is removed.
            deleteSql = "DELETE FROM t_fav_contact";
        }

        sqLiteDatabase.beginTransaction();
        sqLiteDatabase.execSQL(deleteSql);
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
    }

    /**
     * 获取执行者id列表
     */
    public void getAllExecutiveIds(final SimpleResultCallback<TreeSet<String>> callback) {
        // A cached set is answered at once on the caller's thread. Otherwise the set is loaded and
        // answered on the work handler. The callback receives the cached TreeSet itself, and it
        // must not be null, since it is called unchecked.
        if (executiveIdSet == null) {
            taskDispatcher.getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    getAllExecutiveIdsFromDb();
                    callback.onSuccess(executiveIdSet);
                }
            });
        } else {
            callback.onSuccess(executiveIdSet);
        }
    }

    /**
     * 从数据库获取执行者id列表
     */
    public TreeSet<String> getAllExecutiveIdsFromDb() {
        // Loads only while the cache is null. It keeps uids with executive_level 1 but skips any
        // id that FriendTask lists as a friend. Because the set is created before the database
        // check, a missing helper caches an empty set until clearExecutiveIds runs. A query
        // exception is logged, and whatever was added before it stays cached.
        if (executiveIdSet == null) {
            executiveIdSet = new TreeSet<>();
            if (taskDispatcher.getDbHelper() == null) {
                RceLog.e(TAG, "getAllExecutiveIdsFromDb db is not init");
                return executiveIdSet;
            }
            SQLiteDatabase sqLiteDatabase;
            Cursor cursor = null;
            try {
                sqLiteDatabase = taskDispatcher.getDbHelper().getReadableDatabase();
                String listStaffSql = "SELECT uid FROM t_staff WHERE executive_level = 1";
                cursor = sqLiteDatabase.rawQuery(listStaffSql, null);
                // The friend list is read once before the loop. A null list excludes no one.
                List<String> friendIds = FriendTask.getInstance().getFriendIdList();
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    if (friendIds != null && friendIds.contains(id)) {
                        continue;
                    }
                    executiveIdSet.add(id);
                }

            } catch (Exception e) {
                RceLog.e(TAG, "getAllExecutiveIdsFromDb : " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return executiveIdSet;
    }

    /**
     * 刷新执行者id缓存：移除被取消执行者身份的用户
     *
     * @param userId 取消设置为执行者的用户id
     */
    public boolean refreshExecutiveIds(String userId) {
        // Only edits the cache; t_staff is not changed. It returns true when the id was present,
        // and false when it was absent or the cache has not been loaded.
        if (executiveIdSet != null) {
            return executiveIdSet.remove(userId);
        }
        return false;
    }

    /**
     * Setting the field to null, not just emptying it, makes the next getAllExecutiveIdsFromDb
     * query the database again.
     */
    private void clearExecutiveIds() {
        if (executiveIdSet != null) {
            executiveIdSet.clear();
            executiveIdSet = null;
        }
    }

    /**
     * Upserts all 27 columns in one transaction. Optional strings are bound only when non-null, so
     * on the freshly compiled statement they stay NULL. Any exception is logged, and because
     * setTransactionSuccessful is then skipped, endTransaction in finally discards the write.
     */
    public void saveStaffInfoToDb(StaffInfo staffInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveStaffInfoToDb db is not init");
            return;
        }

        SQLiteDatabase sqLiteDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        String sql = "INSERT OR REPLACE INTO t_staff(uid, email, name, mobile, tel, portrait_url, portrait_big_url, depart_id, company_id, duty, version, name_pinyin_initial, name_pinyin_full, alias_pinyin_initial, alias_pinyin_full,supervisor_id,user_type, supervisor_name, state, executive_level,duty_pinyin_initial,duty_pinyin_full, int_p1, int_p2, vchar_p3, extra,staff_no) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?,?,?,?,?)";
        SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(sql);
        try {
            sqLiteStatement.bindString(1, staffInfo.getUserId());

            if (staffInfo.getEmail() != null) {
                sqLiteStatement.bindString(2, staffInfo.getEmail());
            }

            if (staffInfo.getName() != null) {
                sqLiteStatement.bindString(3, staffInfo.getName());
            }

            if (staffInfo.getMobile() != null) {
                sqLiteStatement.bindString(4, staffInfo.getMobile());
            }

            if (staffInfo.getTel() != null) {
                sqLiteStatement.bindString(5, staffInfo.getTel());
            }

            if (staffInfo.getPortraitUrl() != null) {
                sqLiteStatement.bindString(6, staffInfo.getPortraitUrl());
            }

            if (staffInfo.getPortraitBigUrl() != null) {
                sqLiteStatement.bindString(7, staffInfo.getPortraitBigUrl());
            }

            // An empty department id is stored as "0" rather than left empty.
            String departmentId = TextUtils.isEmpty(staffInfo.getDepartmentId()) ? "0" : staffInfo.getDepartmentId();
            sqLiteStatement.bindString(8, departmentId);

            if (staffInfo.getCompanyId() != null) {
                sqLiteStatement.bindString(9, staffInfo.getCompanyId());
            }

            if (staffInfo.getDuty() != null) {
                sqLiteStatement.bindString(10, staffInfo.getDuty());
            }

            sqLiteStatement.bindLong(11, staffInfo.getVersion());

            // A name keyword supplied by the server is used as-is; otherwise SearchUtils derives
            // it from the name. The full form below follows the same rule.
            String nameKeywordInitial = TextUtils.isEmpty(staffInfo.getName_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_initial();
            sqLiteStatement.bindString(12, nameKeywordInitial);

            String nameKeywordFull = TextUtils.isEmpty(staffInfo.getName_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_full();
            sqLiteStatement.bindString(13, nameKeywordFull);

            // Only the alias pinyin columns are written. The alias column itself is not in the
            // column list, so a replaced row takes the table default for alias rather than its
            // previous value.
            sqLiteStatement.bindString(14, SearchUtils.initialSearchableString(staffInfo.getAlias()));
            sqLiteStatement.bindString(15, SearchUtils.fullSearchableString(staffInfo.getAlias()));

            String supervisorId = TextUtils.isEmpty(staffInfo.getSupervisorId()) ? "" : staffInfo.getSupervisorId();
            sqLiteStatement.bindString(16, supervisorId);

            // user_type and state are stored as the enums' integer values.
            sqLiteStatement.bindLong(17, staffInfo.getUserType().getValue());

            String supervisorName = TextUtils.isEmpty(staffInfo.getSupervisorName()) ? "" : staffInfo.getSupervisorName();
            sqLiteStatement.bindString(18, supervisorName);

            sqLiteStatement.bindLong(19, staffInfo.getState().getValue());

            // The executive flag becomes 1 or 0, the form that the executive queries test with
            // executive_level = 1.
            sqLiteStatement.bindLong(20, staffInfo.isExecutive() ? 1 : 0);

            String dutyKeyWordInitial = TextUtils.isEmpty(staffInfo.getDuty_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_initial();
            sqLiteStatement.bindString(21, dutyKeyWordInitial);

            String dutyKeyWordFull = TextUtils.isEmpty(staffInfo.getDuty_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_full();
            sqLiteStatement.bindString(22, dutyKeyWordFull);

            sqLiteStatement.bindLong(23, staffInfo.getExtra1());
            sqLiteStatement.bindLong(24, staffInfo.getExtra2());

            sqLiteStatement.bindString(25, staffInfo.getExtra3());

            sqLiteStatement.bindString(26, staffInfo.getExtra());
            // staff_no is bound only when non-empty, so an empty number is stored as NULL.
            if (!TextUtils.isEmpty(staffInfo.getStaffNo())) {
                sqLiteStatement.bindString(27, staffInfo.getStaffNo());
            }

            sqLiteStatement.executeInsert();

            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            RceLog.e(TAG, e.toString());
        } finally {
            sqLiteStatement.close();
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Updates both portrait URLs and the version for one uid in a transaction. When mVersion is 0,
     * the value of writableDB.getVersion() is written as the row version instead.
     */
    public void updateStaffPortraitToLocal(String staffId, String portraitUrl, String portraitBigUrl, Long mVersion) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updateStaffPortrait db is not init");
            return;
        }

        SQLiteDatabase writableDB = taskDispatcher.getDbHelper().getWritableDatabase();
        writableDB.beginTransaction();
        String sql = "UPDATE t_staff SET portrait_url = ?, portrait_big_url = ?, version = ?  where uid = ? ";

        SQLiteStatement sqLiteStatement = writableDB.compileStatement(sql);

        sqLiteStatement.bindString(1, portraitUrl);
        sqLiteStatement.bindString(2, portraitBigUrl);
        if (mVersion != 0) {
            sqLiteStatement.bindLong(3, mVersion);
        } else {
            sqLiteStatement.bindLong(3, writableDB.getVersion());
        }
        sqLiteStatement.bindString(4, staffId);
        sqLiteStatement.executeUpdateDelete();

        sqLiteStatement.close();

        writableDB.setTransactionSuccessful();
        writableDB.endTransaction();
    }

    /**
     * Writes company_id and the version that the server returned for that change, for a single
     * uid.
     */
    private void updateStaffCompanyId(String staffId, String companyId, int mVersion) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updateStaffCompanyId db is not init");
            return;
        }

        SQLiteDatabase writableDB = taskDispatcher.getDbHelper().getWritableDatabase();
        writableDB.beginTransaction();
        String sql = "UPDATE t_staff SET company_id = ?, version = ?  where uid = ? ";

        SQLiteStatement sqLiteStatement = writableDB.compileStatement(sql);

        sqLiteStatement.bindString(1, companyId);
        sqLiteStatement.bindLong(2, mVersion);
        sqLiteStatement.bindString(3, staffId);
        sqLiteStatement.executeUpdateDelete();

        sqLiteStatement.close();

        writableDB.setTransactionSuccessful();
        writableDB.endTransaction();
    }

    /**
     * Runs synchronously on the caller's thread. It tries t_staff first and then t_deleted_user,
     * so a deleted staff still resolves, marked DELETED. It returns null when neither table has
     * the id.
     */
    public StaffInfo getStaffInfoFromDB(String staffId) {
        List<String> staffIdList = new ArrayList<>(1);
        staffIdList.add(staffId);
        List<StaffInfo> staffInfoList = getStaffInfoList(staffIdList);
        if (staffInfoList == null || staffInfoList.isEmpty()) {
            StaffInfo deletedStaff = getDeletedStaffInfoFromDb(staffId);
            if (null != deletedStaff) {
                staffInfoList = new ArrayList<>();
                staffInfoList.add(deletedStaff);
            }
        }
        return staffInfoList != null && !staffInfoList.isEmpty() ? staffInfoList.get(0) : null;
    }

    /**
     * An empty or null id list gets an empty result at once on the caller's thread. Otherwise the
     * lookup runs on the work handler. Local rows are kept in input order, and any missing ids are
     * fetched in one batch and appended. Example: ids [a, b, c] with a and c stored locally yields
     * [a, c] plus the server's b.
     */
    public void getStaffInfoList(final List<String> staffIdList, final Callback<List<StaffInfo>> callback) {
        if (staffIdList == null || staffIdList.size() == 0) {
            if (callback != null) {
                callback.onSuccess(new ArrayList<StaffInfo>());
            }
            return;
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                final List<StaffInfo> staffInfoList = getStaffInfoList(staffIdList);
                // Found ids are removed from staffIdList itself, so the caller's list is changed
                // and ends up holding only the ids that were sent to the server.
                if (staffInfoList.size() < staffIdList.size()) {
                    for (StaffInfo info : staffInfoList) {
                        String id = info.getUserId();
                        staffIdList.remove(id);
                    }
                    //剩下的都是本地没有的，去服务器上查询
                    getBatchStaffInfoFromServer(staffIdList, new Callback<List<StaffInfo>>() {
                        @Override
                        public void onSuccess(List<StaffInfo> staffInfoListFromServer) {
                            staffInfoList.addAll(staffInfoListFromServer);
                            if (callback != null) {
                                callback.onSuccess(staffInfoList);
                            }
                        }

                        @Override
                        public void onFail(RceErrorCode errorCode) {
                            // A failed batch request discards the local rows too; only the error
                            // reaches the callback.
                            if (callback != null) {
                                callback.onFail(errorCode);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onSuccess(staffInfoList);
                    }
                }
            }
        });

    }

    /**
     * getStaffInfo always goes to the server when no callback is given, so this call refreshes the
     * stored row from the server.
     */
    public void updateStaffInfo(String staffId) {
        getStaffInfo(staffId, null);
    }

    /**
     * The local read runs synchronously on the caller's thread. The server is used when there is
     * no local row, when the name or extra is empty, or when callback is null. A server result
     * counts as success only with a non-empty name and a callback present; otherwise
     * STAFF_NOT_FOUND is reported.
     */
    public void getStaffInfo(final String staffId, final SimpleResultCallback<StaffInfo> callback) {
        StaffInfo staffInfo = getStaffInfoFromDB(staffId);
        if (staffInfo == null || TextUtils.isEmpty(staffInfo.getName()) || TextUtils.isEmpty(staffInfo.getExtra()) || callback == null || TextUtils.isEmpty(staffInfo.getExtra())) {
            getStaffInfoFromServer(staffId, new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                    if (staffInfo != null && !TextUtils.isEmpty(staffInfo.getName()) && callback != null) {
                        // The IM user cache is refreshed before the caller hears of the result, so
                        // UI code reacting to the callback sees the new name and avatar.
                        refreshCacheUserInfo(staffInfo);
                        callback.onSuccess(staffInfo);
                    } else {
                        RceLog.e(TAG, "'" + staffId + "' STAFF_NOT_FOUND");
                        if (callback != null) {
                            callback.onFail(RceErrorCode.STAFF_NOT_FOUND);
                        }
                    }
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errorCode) {
                    if (callback != null) {
                        callback.onFailOnUiThread(errorCode);
                    }
                    // The failure is forwarded to the caller first, then the base class's own
                    // handling runs.
                    super.onFailOnUiThread(errorCode);
                }
            });
        } else {
            // The local-hit path also refreshes the IM cache before answering, exactly as the
            // server path does.
            refreshCacheUserInfo(staffInfo);
            callback.onSuccess(staffInfo);
        }
    }

    /**
     * Runs on the work handler and checks t_robot first. It goes to the server only on a miss, and
     * getRobotUserInfoFromServer stores the fetched record for next time.
     */
    public void getRobotUserInfo(final String userId, final SimpleResultCallback<UserBasicInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                UserBasicInfo basicInfo = getRobotUserInfoFromDb(userId);
                if (basicInfo != null) {
                    if (callback != null) {
                        callback.onSuccess(basicInfo);
                    }
                    return;
                }

                getRobotUserInfoFromServer(userId, new SimpleResultCallback<UserBasicInfo>() {
                    @Override
                    public void onSuccessOnUiThread(UserBasicInfo basicInfo) {
                        if (callback != null) {
                            callback.onSuccess(basicInfo);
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
        });
    }

    /**
     * Fetches through getUserBaseInfo and stores any non-null result in t_robot, then forwards it.
     * callback may be null, as in the approval-message path, which only wants the cache filled.
     */
    public void getRobotUserInfoFromServer(final String userId, final SimpleResultCallback<UserBasicInfo> callback) {
        getUserBaseInfo(userId, new SimpleResultCallback<UserBasicInfo>() {
            @Override
            public void onSuccessOnUiThread(UserBasicInfo userBasicInfo) {
                if (userBasicInfo != null) {
                    saveRobotInfoToDB(userBasicInfo);
                }
                if (callback != null) {
                    callback.onSuccess(userBasicInfo);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 获取用户基本信息
     */
    public void getUserBaseInfo(String userId, final SimpleResultCallback<UserBasicInfo> callback) {
        // Plain GET of /user/{id}. A success, even with a null body, goes to onSuccess, and an
        // error code goes to onFail. Both are skipped when callback is null.
        String urlPath = String.format(USER_INFO, userId);
        taskDispatcher.getHttpClientHelper()
                .get(urlPath, new HttpClientHelper.Callback<UserBasicInfo>() {
                    @Override
                    public void onSuccess(UserBasicInfo userBasicInfo) {
                        System.out.println("UserBasicInfo==========" + userBasicInfo);
                        if (callback != null) {
                            callback.onSuccess(userBasicInfo);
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
     * Reads the first t_robot row for the id, with columns looked up by name. sex is fixed at -1
     * for every robot built here. Returns null on a miss or with no database helper.
     */
    public UserBasicInfo getRobotUserInfoFromDb(String userId) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getRobotUserInfoFromDb db is not init");
            return null;
        }
        SQLiteDatabase readDB = taskDispatcher.getDbHelper().getWritableDatabase();
        Cursor cursor = readDB.rawQuery(SQL_SELECT_ROBOT_INFO_BY_ID, new String[]{userId});
        UserBasicInfo basicInfo = null;
        if (cursor.moveToFirst()) {
            basicInfo = new UserBasicInfo();
            basicInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
            basicInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            basicInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            basicInfo.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
            basicInfo.setSex(-1);
        }

        cursor.close();
        return basicInfo;
    }

    /**
     * Looks up one number through the list query on the work handler and answers with the first
     * match. When nothing matches, the callback is never called.
     */
    public void getStaffInfoByPhoneNumber(final String phoneNumber, final SimpleResultCallback<StaffInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<String> phoneNumbers = new ArrayList<>();
                phoneNumbers.add(phoneNumber);
                List<StaffInfo> staffInfoList = getStaffInfoListByPhoneNumber(phoneNumbers);
                if (staffInfoList != null && staffInfoList.size() > 0) {
                    if (callback != null) {
                        callback.onSuccess(staffInfoList.get(0));
                    }
                }
            }
        });
    }

    /**
     * Runs the list lookup on the work handler and always answers, with an empty list when nothing
     * matches.
     */
    public void getStaffInfoListByPhoneNumber(final List<String> phoneNumberList, final SimpleResultCallback<List<StaffInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                final List<StaffInfo> staffInfoList = getStaffInfoListByPhoneNumber(phoneNumberList);
                if (callback != null) {
                    callback.onSuccess(staffInfoList);
                }
            }
        });
    }

    /**
     * Builds literal IN lists for both mobile and tel, and orders the rows with a CASE whose
     * parameters are bound separately. Example: ["111", "222"] gives WHERE mobile IN ('111','222')
     * OR tel IN ('111','222') ORDER BY CASE WHEN mobile = ? OR tel = ? THEN 1 WHEN … THEN 2 END.
     * The order args are [111, 111, 222, 222].
     */
    private List<StaffInfo> getStaffInfoListByPhoneNumber(List<String> phoneNumbers) {
        List<StaffInfo> staffList = new ArrayList<>();
        if (phoneNumbers == null || phoneNumbers.isEmpty()) {
            return staffList;
        }
        String mobileSelections = "(";
        String telSelections = "(";
        for (int i = 0; i < phoneNumbers.size(); i++) {
            if (i > 0) {
                telSelections += ",";
            }
            telSelections += "'" + escapeSqlQuotes(phoneNumbers.get(i)) + "'";
        }
        telSelections += ")";
        String phoneNumberWhereSQL = "SELECT t_staff.uid,\n" +
                "       t_staff.email,\n" +
                "       t_staff.name,\n" +
                "       t_staff.mobile,\n" +
                "       t_staff.tel,\n" +
                "       t_staff.portrait_url,\n" +
                "       t_staff.portrait_big_url,\n" +
                "       t_staff.depart_id,\n" +
                "       t_staff.duty,\n" +
                "       t_staff.version,\n" +
                "       t_staff.user_type,\n" +
                "       t_depart.depart_path,\n" +
                "       t_depart.manager_id, \n" +
                "       t_depart.name AS depart_name,\n" +
                "       t_staff.alias,\n" +
                "       t_staff.supervisor_id,\n" +
                "       t_staff.supervisor_name,\n" +
                "       t_staff.executive_level\n" +
                "FROM t_staff\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id \n" +
                "WHERE t_staff.mobile IN " + telSelections;
        phoneNumberWhereSQL += " OR t_staff.tel IN ";
        for (int i = 0; i < phoneNumbers.size(); i++) {
            if (i > 0) {
                mobileSelections += ",";
            }
            mobileSelections += "'" + escapeSqlQuotes(phoneNumbers.get(i)) + "'";
        }
        mobileSelections += ")";
        phoneNumberWhereSQL += mobileSelections;
        String phoneNumberOrderSql;
        phoneNumberOrderSql = " ORDER BY CASE \n";
        // Each WHEN line holds two placeholders, mobile and tel, so the argument array is twice
        // the number of phone numbers.
        String[] orderArgs = new String[phoneNumbers.size() * 2];
        for (int i = 0; i < phoneNumbers.size(); i++) {
            // The same number fills both slots, so a staff matching by either column sorts at that
            // number's input position.
            orderArgs[2 * i] = orderArgs[2 * i + 1] = String.valueOf(phoneNumbers.get(i));
            phoneNumberOrderSql += "WHEN t_staff.mobile = ? OR t_staff.tel = ? THEN " + (i + 1) + "\n";
        }
        phoneNumberOrderSql += "END";
        phoneNumberWhereSQL += phoneNumberOrderSql;

        SQLiteDatabase readAbleDB = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = readAbleDB.rawQuery(phoneNumberWhereSQL, orderArgs);

        StaffInfo staffInfo = null;
        while (cursor.moveToNext()) {
            staffInfo = new StaffInfo();
            staffInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
            staffInfo.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            staffInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            staffInfo.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
            staffInfo.setTel(cursor.getString(cursor.getColumnIndex("tel")));
            staffInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            staffInfo.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
            staffInfo.setDepartmentId(cursor.getString(cursor.getColumnIndex("depart_id")));
            staffInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
            staffInfo.setDepartmentName(cursor.getString(cursor.getColumnIndex("depart_name")));
            staffInfo.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
            staffInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            staffInfo.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
            staffInfo.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
            staffInfo.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
            staffInfo.setSupervisorId(cursor.getString(cursor.getColumnIndex("supervisor_id")));
            staffInfo.setSupervisorName(cursor.getString(cursor.getColumnIndex("supervisor_name")));
            int executiveInt = cursor.getInt(cursor.getColumnIndex("executive_level"));
            boolean executive = false;
            if (executiveInt == 1) {
                executive = true;
            }
            staffInfo.setExecutive(executive);

            staffList.add(staffInfo);
        }

        cursor.close();

        return staffList;
    }

    /**
     * A local t_deleted_user hit calls the callback synchronously, and the callback must then be
     * non-null. On a miss, it POSTs the id to the batch endpoint, stores the first returned staff
     * whose id matches in t_deleted_user, and reports it. The callback is not called when the body
     * is empty, when nothing matches, or when the database helper is missing.
     */
    private void getDeletedStaffInfo(final String staffId, final Callback<StaffInfo> callback) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getDeletedStaffInfo db is not init");
            return;
        }

        SQLiteDatabase readDB = taskDispatcher.getDbHelper().getWritableDatabase();
        String sql = "SELECT * FROM t_deleted_user where uid = ? ";
        Cursor cursor = readDB.rawQuery(sql, new String[]{staffId});
        // The object is created before the row check but is only used on a hit; a miss reports the
        // server's object instead.
        final StaffInfo staffInfo = new StaffInfo();
        if (cursor.moveToFirst()) {
            staffInfo.setId(staffId);
            staffInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            staffInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            staffInfo.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
            staffInfo.setState(StaffInfo.StaffState.DELETED);
            callback.onSuccess(staffInfo);
        } else {
            Map<String, Object> map = new HashMap<>();
            List<String> staffIdList = new ArrayList<>();
            staffIdList.add(staffId);
            map.put("ids", staffIdList);
            taskDispatcher.getHttpClientHelper().post(STAFF_BATCH, map, new HttpClientHelper.Callback<InternalStaffList>() {
                @Override
                public void onSuccess(InternalStaffList internalStaffList) {
                    if (internalStaffList == null || internalStaffList.getStaffInfoList() == null) {
                        return;
                    }

                    for (StaffInfo info : internalStaffList.getStaffInfoList()) {
                        if (info != null && staffId.equals(info.getUserId())) {
                            saveDeletedStaff(info);
                            if (callback != null) {
                                callback.onSuccess(info);
                            }
                            break;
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
        // The cursor is only needed for the synchronous check above, so it is closed once the
        // request has been issued.
        cursor.close();
    }

    /**
     * Local-only form of the deleted-user lookup. A null id or missing helper returns null, and a
     * hit returns name and portraits marked DELETED.
     */
    private StaffInfo getDeletedStaffInfoFromDb(String staffId) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getDeletedStaffInfoFromDb db is not init");
            return null;
        }
        if (null == staffId) {
            return null;
        }
        SQLiteDatabase readDB = taskDispatcher.getDbHelper().getWritableDatabase();
        String sql = "SELECT * FROM t_deleted_user where uid = ? ";
        Cursor cursor = readDB.rawQuery(sql, new String[]{staffId});
        StaffInfo staffInfo = null;
        if (cursor.moveToFirst()) {
            staffInfo = new StaffInfo();
            staffInfo.setId(staffId);
            staffInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            staffInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            staffInfo.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
            staffInfo.setState(StaffInfo.StaffState.DELETED);
        }
        cursor.close();
        return staffInfo;
    }

    /**
     * Public entry that sends no version query.
     */
    public void getStaffInfoFromServer(String staffId, final SimpleResultCallback<StaffInfo> callback) {
        getStaffInfoFromServer(staffId, null, callback);
    }

    /**
     * An empty id returns without calling the callback. On success, a staff with no local row gets
     * a default avatar if it lacks a portrait and is inserted. A known staff keeps its cached
     * portrait when the server sends none and is updated. The callback is called only for a
     * non-null body.
     */
    private void getStaffInfoFromServer(final String staffId, Map<String, String> query, final SimpleResultCallback<StaffInfo> callback) {
        if (TextUtils.isEmpty(staffId)) {
            return;
        }
        String urlPath = String.format(STAFF_INFO, staffId);

        taskDispatcher.getHttpClientHelper().get(urlPath, query, new HttpClientHelper.Callback<StaffInfo>() {
            @Override
            public void onSuccess(final StaffInfo staffInfo) {
                if (staffInfo != null) {
                    // getStaffInfoFromDB also checks t_deleted_user, so a staff known only there
                    // takes the update branch, whose UPDATE on t_staff touches no row.
                    StaffInfo cacheStaffInfo = getStaffInfoFromDB(staffInfo.getUserId());
                    if (cacheStaffInfo == null) {
                        if (TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
                            staffInfo.setPortraitUrl(DefaultPortraitGenerate.generateDefaultAvatar(staffInfo));
                        }
                        saveStaffInfoToDb(staffInfo);
                    } else {
                        // Example: cached portrait "p" and an empty server portrait give "p".
                        // Empty on both sides gives a generated default avatar.
                        if (!TextUtils.isEmpty(cacheStaffInfo.getPortraitUrl()) && TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
                            staffInfo.setPortraitUrl(cacheStaffInfo.getPortraitUrl());
                        } else if (TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
                            staffInfo.setPortraitUrl(DefaultPortraitGenerate.generateDefaultAvatar(staffInfo));
                        }
                        updateStaffInfo(staffInfo);
                    }

                    if (callback != null) {
                        callback.onSuccess(staffInfo);
                    }
                }

            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                // STAFF_NOT_FOUND falls back to the deleted-user record, and NOT_PERMITTED falls
                // back to the batch endpoint. Every other code goes straight to the caller.
                if (errorCode.equals(RceErrorCode.STAFF_NOT_FOUND)) {
                    getDeletedStaffInfo(staffId, callback);
                    //处理受限权限的联系人信息
                } else if (errorCode.equals(RceErrorCode.NOT_PERMITTED)) {
                    getStaffInfoAsRestricted(staffId, callback);
                } else {
                    if (callback != null) {
                        callback.onFail(errorCode);
                    }
                }
            }
        });
    }

    /**
     * Answers twice from the work handler: first with what is stored locally, then with the server
     * copy. The version sent to the server is the local one, so the server can compare it with its
     * own. When nothing is stored, getDeletedStaffInfo supplies the first answer, and its version
     * is used.
     */
    public void getStaffInfo(final String staffId, final SimpleResultCallback<StaffInfo> localDataCallback, final SimpleResultCallback<StaffInfo> serverDataCallback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                StaffInfo localStaffInfo = getStaffInfoFromDB(staffId);
                //本地数据不存在
                if (localStaffInfo == null) {
                    getDeletedStaffInfo(staffId, new Callback<StaffInfo>() {
                        @Override
                        public void onSuccess(StaffInfo staffInfo) {
                            if (localDataCallback != null) {
                                localDataCallback.onSuccess(staffInfo);
                            }
                            Map<String, String> query = new HashMap<>();
                            query.put("version", "" + staffInfo.getVersion());
                            getStaffInfoFromServer(staffId, query, serverDataCallback);
                        }

                        @Override
                        public void onFail(RceErrorCode errorCode) {
                            localDataCallback.onFail(errorCode);
                        }
                    });
                } else {
                    if (localDataCallback != null) {
                        localDataCallback.onSuccess(localStaffInfo);
                    }
                    Map<String, String> query = new HashMap<>();
                    query.put("version", "" + localStaffInfo.getVersion());
                    getStaffInfoFromServer(staffId, query, serverDataCallback);
                }
            }
        });

    }

    /**
     * Used by getRobotUserInfoFromDb, whose cursor reads the selected columns by name.
     */
    private static final String SQL_SELECT_ROBOT_INFO_BY_ID = "SELECT * FROM t_robot WHERE uid = ?";

    /**
     * Runs synchronously. Each id is quoted with its quotes doubled and placed in an IN list, and
     * a CASE ranks the rows by input position. Example: [u2, u1] gives ORDER BY CASE t_staff.uid
     * WHEN 'u2' THEN 1 WHEN 'u1' THEN 2 END. Unknown ids are simply absent, and a repeated id
     * returns one row.
     */
    public List<StaffInfo> getStaffInfoList(List<String> staffIdList) {
        List<StaffInfo> staffInfoList = new ArrayList<>();
        // Also guards against taskDispatcher itself being null, and answers with an empty list in
        // that case.
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getStaffInfoList db is not init");
            return staffInfoList;
        }
        if (staffIdList == null || staffIdList.isEmpty()) {
            return staffInfoList;
        }
        String listStaffWhereSql = "SELECT t_staff.uid,\n" +
                "       t_staff.email,\n" +
                "       t_staff.name,\n" +
                "       t_staff.mobile,\n" +
                "       t_staff.tel,\n" +
                "       t_staff.portrait_url,\n" +
                "       t_staff.portrait_big_url,\n" +
                "       t_staff.depart_id,\n" +
                "       t_staff.company_id,\n" +
                "       t_staff.duty,\n" +
                "       t_staff.version,\n" +
                "       t_staff.user_type,\n" +
                "       t_depart.depart_path,\n" +
                "       t_depart.manager_id, \n" +
                "       t_depart.name AS depart_name,\n" +
                "       t_staff.alias,\n" +
                "       t_staff.supervisor_id,\n" +
                "       t_staff.supervisor_name,\n" +
                "       t_staff.int_p1,\n" +
                "       t_staff.int_p2,\n" +
                "       t_staff.vchar_p3,\n" +
                "       t_staff.executive_level,\n" +
                "       t_staff.extra,\n" +
                "       t_staff.staff_no\n" +
                "FROM t_staff\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id \n" +
                "WHERE t_staff.uid IN ";
        String staffIdListStr = "(";
        for (int i = 0; i < staffIdList.size(); i++) {
            if (i > 0) {
                staffIdListStr += ",";
            }
            staffIdListStr += "'" + escapeSqlQuotes(staffIdList.get(i)) + "'";
        }
        staffIdListStr += ")";
        listStaffWhereSql += staffIdListStr;
        //按输入uid顺序排序
        String uidOrderSql = " ORDER BY CASE t_staff.uid \n";
        for (int i = 0; i < staffIdList.size(); i++) {
            String uid = staffIdList.get(i);
            uidOrderSql += "WHEN '" + escapeSqlQuotes(uid) + "' THEN " + (i + 1) + "\n";
        }
        uidOrderSql += "END";
        listStaffWhereSql += uidOrderSql;

        SQLiteDatabase readAbleDB = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = readAbleDB.rawQuery(listStaffWhereSql, null);

        StaffInfo staffInfo = null;
        while (cursor.moveToNext()) {
            staffInfo = new StaffInfo();
            staffInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
            staffInfo.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            staffInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            staffInfo.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
            staffInfo.setTel(cursor.getString(cursor.getColumnIndex("tel")));
            staffInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            staffInfo.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
            staffInfo.setDepartmentId(cursor.getString(cursor.getColumnIndex("depart_id")));
            staffInfo.setCompanyId(cursor.getString(cursor.getColumnIndex("company_id")));
            staffInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
            staffInfo.setDepartmentName(cursor.getString(cursor.getColumnIndex("depart_name")));
            staffInfo.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
            staffInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            staffInfo.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
            staffInfo.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
            staffInfo.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
            staffInfo.setSupervisorId(cursor.getString(cursor.getColumnIndex("supervisor_id")));
            staffInfo.setSupervisorName(cursor.getString(cursor.getColumnIndex("supervisor_name")));
            staffInfo.setExtra1(cursor.getInt(cursor.getColumnIndex("int_p1")));
            staffInfo.setExtra2(cursor.getInt(cursor.getColumnIndex("int_p2")));
            staffInfo.setExtra3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
            int executiveInt = cursor.getInt(cursor.getColumnIndex("executive_level"));
            boolean executive = false;
            if (executiveInt == 1) {
                executive = true;
            }
            staffInfo.setExecutive(executive);
            staffInfo.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
            staffInfo.setStaffNo(cursor.getString(cursor.getColumnIndex("staff_no")));
            staffInfoList.add(staffInfo);
        }

        cursor.close();
        return staffInfoList;
    }

    /**
     * Doubles each single quote so the value can sit inside a '…' SQL literal, e.g. O'Neil becomes
     * O''Neil. String.valueOf turns a null into the four-letter text "null".
     */
    private static String escapeSqlQuotes(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Binds value only when it is non-null; after clearBindings an unbound parameter is NULL.
     */
    private static void bindStringIfNotNull(SQLiteStatement statement, int index, String value) {
        if (value != null) {
            statement.bindString(index, value);
        }
    }

    /**
     * The favourite is recorded locally only after the server accepts it, and the callback runs
     * before that local insert.
     */
    public void addStarContact(final String uid, final BooleanResultCallback callback) {
        Map<String, String> rawInfo = new HashMap<>();
        rawInfo.put("ids", uid);
        taskDispatcher.getHttpClientHelper().post(ADD_STAR_CONTACT, rawInfo, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo baseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                //添加到本地数据库
                addStarContactToDB(uid);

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
     * Only the server is changed. updateCurrentVisitorName applies the new name to memory and the
     * database.
     */
    public void visitorModifyName(final String uid, final String name, final BooleanResultCallback callback) {
        String urlPath = String.format(VISITOR_MODIFY_NAME, uid);

        Map<String, String> rawInfo = new HashMap<>();
        rawInfo.put("name", name);
        taskDispatcher.getHttpClientHelper().put(urlPath, rawInfo, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo baseInfo) {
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
     * Renames the in-memory current user and passes that object to
     * taskDispatcher.updateCurrentUserInfo. It then updates t_staff, which changes a row only if
     * the user already has one.
     */
    public void updateCurrentVisitorName(String name) {
        StaffInfo staffInfo = taskDispatcher.getCurrentUserInfo();
        staffInfo.setName(name);
        DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
        //更新内存中的用户信息
        taskDispatcher.updateCurrentUserInfo(staffInfo);
        //更新本地数据库
        updateStaffInfo(staffInfo);
    }

    /**
     * A single statement with no explicit transaction. INSERT OR IGNORE leaves an existing row and
     * its timestamps unchanged, and a new row gets only contact_id.
     */
    private void addStarContactToDB(String uid) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "addStarContactToDB db is not init");
            return;
        }
        SQLiteDatabase sqLiteDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        String sql = "INSERT OR IGNORE INTO t_fav_contact (contact_id) VALUES (?)";
        SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(sql);
        sqLiteStatement.bindString(1, uid);

        sqLiteStatement.executeInsert();
        sqLiteStatement.close();
    }


    /**
     * Deletes the single favourite row for uid. There is no explicit transaction and no
     * notification to observers.
     */
    private void removeStarContactFromDb(String uid) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "removeStarContactFromDb db is not init");
            return;
        }
        SQLiteDatabase sqLiteDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        String sql = "DELETE FROM t_fav_contact where contact_id = ?";
        SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(sql);
        sqLiteStatement.bindString(1, uid);

        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
    }

    /**
     * Local removal follows a successful DELETE and runs after the callback. On failure the local
     * favourite stays.
     */
    public void deleteStarContact(final String uid, final BooleanResultCallback callback) {
        String urlPath = String.format(DELETE_STAR_CONTACT, uid);
        taskDispatcher.getHttpClientHelper().delete(urlPath, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo baseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }

                //从数据库中删除
                removeStarContactFromDb(uid);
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
     * After the PUT succeeds, the single change is applied through updateStaffAliasToDB. Unlike
     * the alias sync, this path does not refresh the IM user cache.
     */
    public void updateStaffAlias(final String staffId, final String alias, final BooleanResultCallback callback) {
        String urlPath = String.format(STAFF_UPDATE_ALIAS, staffId);
        Map<String, String> rawInfo = new HashMap<>();
        rawInfo.put("alias", alias);
        taskDispatcher.getHttpClientHelper().put(urlPath, rawInfo, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo baseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                List<StaffAliasInfo> list = new ArrayList<>();
                StaffAliasInfo staffAliasInfo = new StaffAliasInfo();
                staffAliasInfo.setId(staffId);
                staffAliasInfo.setAlias(alias);
                list.add(staffAliasInfo);
                updateStaffAliasToDB(list);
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
     * The server's new version is widened to long for the local update. A returned version of 0
     * makes updateStaffPortraitToLocal fall back to the database's getVersion value.
     */
    public void updateStaffPortrait(final String staffId, final String portraitUrl, final String portraitBigUrl, final BooleanResultCallback callback) {
        String urlPath = String.format(STAFF_UPDATE_PORTRAIT, staffId);
        Map<String, String> rawInfo = new HashMap<>();
        rawInfo.put("portrait_url", portraitUrl);
        rawInfo.put("portrait_big_url", portraitBigUrl);
        taskDispatcher.getHttpClientHelper().put(urlPath, rawInfo, new HttpClientHelper.Callback<InternalUpdateResultInfo>() {
            @Override
            public void onSuccess(InternalUpdateResultInfo updateResultInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                //更新本地数据库
                updateStaffPortraitToLocal(staffId, portraitUrl, portraitBigUrl, (long) updateResultInfo.getVersion());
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
     * After the PUT succeeds, it updates the local row with the server's version. It then sets the
     * company on CacheTask's own-staff object, passes it to taskDispatcher and posts
     * StaffCompanyUpdateEvent.
     */
    public void updateStaffCompanyId(final String staffId, final String companyId, final BooleanResultCallback callback) {
        String urlPath = String.format(STAFF_INFO, staffId);
        Map<String, String> rawInfo = new HashMap<>();
        rawInfo.put("company_id", companyId);
        taskDispatcher.getHttpClientHelper().put(urlPath, rawInfo, new HttpClientHelper.Callback<InternalUpdateResultInfo>() {
            @Override
            public void onSuccess(InternalUpdateResultInfo updateResultInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
                }
                //更新本地数据库
                updateStaffCompanyId(staffId, companyId, updateResultInfo.getVersion());
                //更新内存中的数据
                StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
                staffInfo.setCompanyId(companyId);
                taskDispatcher.updateCurrentUserInfo(staffInfo);
                EventBus.getDefault().post(new Event.StaffCompanyUpdateEvent());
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
     * Counts matches on the work handler with no department, group or id limits. callback receives
     * an Integer, and it must not be null.
     */
    public void searchALLStaff(final String keyword, final Callback callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                int count = searchAllStaffFromDb(keyword, null, null, null, null);
                callback.onSuccess(count);
            }
        });
    }

    /**
     * Count form of the staff search. The SQL is written with '?' markers, and replace then
     * substitutes the escaped keyword for every one of them as text. The full-pinyin patterns put
     * a '$' before the keyword, so they match only where the stored value has '$' right before it.
     * staff_no and email use LIKE with no wildcards, so they need a whole-value match.
     */
    private int searchAllStaffFromDb(String keyword, String departId, String groupId, List<String> userIdList, SearchFilter filter) {
        List<SearchStaffInfo> staffInfoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchStaffFromDb db is not init");
            return 0;
        }

        if (TextUtils.isEmpty(keyword)) {
            return 0;
        }

        String keyWordEscaped = DbHelper.sqliteEscape(keyword);

        if (TextUtils.isEmpty(keyWordEscaped)) {
            return 0;
        }

        SQLiteDatabase readAbleDB = taskDispatcher.getDbHelper().getReadableDatabase();

        // Keywords of four or more characters also match inside mobile and tel, e.g. "5678" does
        // while "567" does not.
        boolean isPhone = keyWordEscaped.length() >= 4;

        String selectSQL = "SELECT count(*) FROM t_staff LEFT JOIN t_depart ON depart_id = t_depart.uid WHERE ( ";
        if (!TextUtils.isEmpty(groupId)) {
            // The group variant joins t_group_member so that group aliases can match and the
            // group_id filter can apply.
            selectSQL = "SELECT  count(*) FROM t_staff LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid LEFT JOIN t_group_member ON t_staff.uid = t_group_member.staff_id WHERE ( ";
        }

        String querySql = "t_staff.name LIKE '%?%' ESCAPE '/' OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                "OR t_staff.alias LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/' OR t_staff.staff_no LIKE '?' ESCAPE '/'";

        if (!TextUtils.isEmpty(groupId)) {
            querySql += " OR t_group_member.galias LIKE '%?%' ESCAPE '/'";
        }

        if (isPhone) {
            querySql += " OR t_staff.mobile LIKE '%?%' ESCAPE '/' OR t_staff.tel LIKE '%?%' ESCAPE '/'";
        }

        querySql += " OR t_staff.email LIKE '?' ESCAPE '/') ";

        selectSQL += querySql;

        if (!TextUtils.isEmpty(departId)) {
            // Staff qualify when their department's depart_path contains the given id, which takes
            // in departments further down the same path.
            selectSQL += "AND t_staff.depart_id IN (" +
                    "SELECT uid FROM t_depart WHERE depart_path like '%" + escapeSqlQuotes(departId) + "%' )";
        }
        if (!TextUtils.isEmpty(groupId)) {
            selectSQL += "AND t_group_member.group_id = '" + escapeSqlQuotes(groupId) + "'";
        }

        if (userIdList != null && userIdList.size() > 0) {
            selectSQL += " AND t_staff.uid IN (";

            for (int i = 0; i < userIdList.size(); i++) {
                String userId = userIdList.get(i);
                if (i != userIdList.size() - 1) {
                    selectSQL += "'" + escapeSqlQuotes(userId) + "', ";
                } else {
                    selectSQL += "'" + escapeSqlQuotes(userId) + "' ";
                }
            }

            selectSQL += " )";
        }

        // Applied only when no department, group or id list narrows the search. A visitor sees
        // only uids in t_friends. Anyone else sees user_type 0 rows, plus user_type 1 rows that
        // are also friends.
        if (TextUtils.isEmpty(departId) && TextUtils.isEmpty(groupId) && (userIdList == null || userIdList.size() == 0)) {
            //添加访客隔离的搜索逻辑
            StaffInfo info = CacheTask.getInstance().getMyStaffInfo();
            if (info != null) {
                if (!UserType.VISITOR.equals(info.getUserType())) {
                    selectSQL += "AND (t_staff.user_type = 0 OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends)))";
                } else {
                    selectSQL += "AND t_staff.uid IN (SELECT uid FROM t_friends)";
                }
            }
        }

        // count(*) always returns exactly one row, so the first column of position 0 is the total.
        Cursor cursor = readAbleDB.rawQuery(selectSQL.replace("?", keyWordEscaped), null);
        cursor.moveToPosition(0);
        int count = (int) cursor.getLong(0);
        cursor.close();
        return count;
    }


    /**
     * Unfiltered paged staff search answered through the callback from the work handler.
     */
    public void searchStaff(String keyword, int pageSize, int pageOffset, SimpleResultCallback<List<SearchStaffInfo>> callback) {
        searchStaffFromDb(keyword, null, null, null, callback, null, pageSize, pageOffset);
    }

    /**
     * As the plain paged search, with SearchFilter applied to each row after it is read.
     */
    public void searchStaff(String keyword, int pageSize, int pageOffset, SimpleResultCallback<List<SearchStaffInfo>> callback, SearchFilter filter) {
        searchStaffFromDb(keyword, null, null, null, callback, filter, pageSize, pageOffset);
    }

    /**
     * An empty id list fails with ARGUMENT_ERROR. Otherwise the search runs over those ids without
     * paging, since -1 means no LIMIT.
     */
    public void searchStaffInList(String keyword, List<String> userIdList, SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (userIdList == null || userIdList.size() == 0) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }

        searchStaffFromDb(keyword, null, null, userIdList, callback, null, -1, -1);
    }

    /**
     * Requires a department id, and searches that department and any whose path contains it,
     * without paging.
     */
    public void searchStaffFromDepartment(final String keyword, final String departId, SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(departId)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        searchStaffFromDb(keyword, departId, null, null, callback, null, -1, -1);
    }

    /**
     * Requires both a department and a non-empty id list, each checked separately with
     * ARGUMENT_ERROR.
     */
    public void searchStaffFromDepartmentAndInList(String keyword, String departId, List<String> userIdList, SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(departId)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }

        if (userIdList == null || userIdList.size() == 0) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }

        searchStaffFromDb(keyword, departId, null, userIdList, callback, null, -1, -1);
    }

    /**
     * Unlike the other wrappers, this one also rejects an empty keyword up front.
     */
    public void searchStaffFromGroup(final String keyword, final String groupId, SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(keyword)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }

        searchStaffFromDb(keyword, null, groupId, null, callback, null, -1, -1);
    }

    /**
     * An empty keyword with a callback fails at once on the caller's thread. The query runs on the
     * work handler, and only when a callback is present to receive it.
     */
    private void searchStaffFromDb(final String keyword, final String departId, final String groupId, final List<String> userIdList, final SimpleResultCallback<List<SearchStaffInfo>> callback, final SearchFilter filter, final int pageSize, final int pageOffset) {
        if (TextUtils.isEmpty(keyword) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<SearchStaffInfo> staffInfoList = searchStaffFromDb(keyword, departId, groupId, userIdList, filter, pageSize, pageOffset);
                    callback.onSuccess(staffInfoList);
                }
            }
        });
    }


    //职务搜索相关api
    public void searchPosition(final String keyword, final int pageSize, final int pageOffset, final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // Position search over local duties. An empty keyword with a callback fails at once.
        // Otherwise the work handler returns one entry per matching duty, paged.
        if (TextUtils.isEmpty(keyword) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    List<SearchStaffInfo> searchStaffInfoList = searchPositionFromDb(keyword, pageSize, pageOffset);
                    callback.onSuccess(searchStaffInfoList);
                }
            }
        });
    }

    /**
     * Posts the keyword as a one-element keywords list. A null or empty server answer becomes an
     * empty list, and a failure is passed to the callback.
     */
    public void searchPositionFromServer(final String keyword, final int pageSize, final int pageOffset, final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        if (TextUtils.isEmpty(keyword) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        SearchKeywordBody keywordBody = new SearchKeywordBody();
        List<String> keywordList = new ArrayList<>();
        keywordList.add(keyword);
        keywordBody.setKeywords(keywordList);
        Gson gson = new Gson();
        String body = gson.toJson(keywordBody);
        taskDispatcher.getHttpClientHelper().post(POSITION_SEARCH, body, new HttpClientHelper.ResultCallback<List<SearchPositionRepo>>() {
            @Override
            public void onSuccess(List<SearchPositionRepo> searchPositionRepos) {
                List<SearchStaffInfo> searchStaffInfoList;
                if (searchPositionRepos == null || searchPositionRepos.isEmpty()) {
                    searchStaffInfoList = new ArrayList<>();
                } else {
                    // Each repository entry becomes one SearchStaffInfo holding the position name
                    // and its staff count.
                    searchStaffInfoList = convertSearchPositionInfoFromSearchKeywordRepo(searchPositionRepos);
                }

                if (null != callback) {
                    callback.onSuccess(searchStaffInfoList);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode, List<SearchPositionRepo> searchPositionRepoList) {
                RLog.d(TAG, "errorCode = " + errorCode);
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * The name and count are copied, and the match span comes from SearchUtils.rangeOfKeyword. The
     * stored end is one past range.getEnd(), e.g. start 2 and end 3 are stored as 2 and 4.
     */
    private List<SearchStaffInfo> convertSearchPositionInfoFromSearchKeywordRepo(List<SearchPositionRepo> positionRepos) {
        List<SearchStaffInfo> searchStaffInfoList = new ArrayList<>();
        for (SearchPositionRepo searchKeywordRepo : positionRepos) {
            SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
            searchStaffInfo.setName(searchKeywordRepo.getName());
            searchStaffInfo.setCount(searchKeywordRepo.getCount());
            SearchUtils.Range range = SearchUtils.rangeOfKeyword(searchKeywordRepo.getName(), searchKeywordRepo.getKeyword());
            if (range != null) {
                searchStaffInfo.setNameMatchStart(range.getStart());
                searchStaffInfo.setNameMatchEnd(range.getEnd() + 1);
            }
            searchStaffInfoList.add(searchStaffInfo);
        }

        return searchStaffInfoList;
    }

    /**
     * Counts distinct matching duties on the work handler and passes the Integer to callback,
     * which must not be null.
     */
    public void searchPositionTotalCount(final String keyword, final Callback callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                int count = searchTotalPositionFromDb(keyword);
                callback.onSuccess(count);
            }
        });
    }


    //从数据库查询搜索的工作内容简略信息包括数量
    public void searchPositionInfosFromDb(final String keyword, final int pageSize, final int pageOffset, final SimpleResultCallback<List<SearchPositionInfo>> callback) {
        if (TextUtils.isEmpty(keyword) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        // The grouped duty query runs on the work handler and returns one SearchPositionInfo per
        // duty.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    List<SearchPositionInfo> positionInfoList = searchPositionInfosFromDb(keyword, pageSize, pageOffset);
                    callback.onSuccess(positionInfoList);
                }
            }
        });
    }

    //从服务器查询某个工作内容下的人员详细信息
    public void searchStaffByPositionFromServer(final String position, final SimpleResultCallback<List<SearchStaffInfo>> callback) {

        // The position is URL-encoded into the query string.
        taskDispatcher.getHttpClientHelper().get(STAFF_SEARCH_BY_POSITION + "?duty_name=" + Uri.encode(position), new HttpClientHelper.Callback<SearchStaffByPositionRepo>() {
            @Override
            public void onSuccess(SearchStaffByPositionRepo searchStaffByPositionRepo) {
                List<SearchStaffInfo> searchStaffInfoList;
                if (searchStaffByPositionRepo == null) {
                    searchStaffInfoList = new ArrayList<>();
                } else {
                    searchStaffInfoList = convertSearchStaffByPositionRepos(searchStaffByPositionRepo);
                }

                callback.onSuccess(searchStaffInfoList);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RLog.i(TAG, "errorCode = " + errorCode);
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Turns each SearchStaffInfo into its own SearchPositionInfo that holds just that entry. The
     * match span is recomputed against the given keyword, with the end stored one past
     * range.getEnd().
     */
    public List<SearchPositionInfo> convertSearchPositionInfoByStaffInfoList(String keyword, List<SearchStaffInfo> searchStaffInfos) {
        List<SearchPositionInfo> positionInfoList = new ArrayList<>();
        for (SearchStaffInfo searchStaffInfo : searchStaffInfos) {
            SearchPositionInfo searchPositionInfo = new SearchPositionInfo();
            searchPositionInfo.setStaffCount(searchStaffInfo.getCount());
            searchPositionInfo.setPosition(searchStaffInfo.getName());
            searchPositionInfo.addSearchStaffInfos(searchStaffInfo);
            SearchUtils.Range range = SearchUtils.rangeOfKeyword(searchStaffInfo.getName(), keyword);
            if (range != null) {
                searchPositionInfo.setPositionMatchStart(range.getStart());
                searchPositionInfo.setPositionMatchEnd(range.getEnd() + 1);
            }

            positionInfoList.add(searchPositionInfo);
        }

        return positionInfoList;
    }

    /**
     * Copies id, name, portrait and executive flag, where 1 means true. The org path becomes a
     * list of id and name pairs, and an absent path gives an empty list.
     */
    private List<SearchStaffInfo> convertSearchStaffByPositionRepos(SearchStaffByPositionRepo positionRepo) {
        List<SearchStaffInfo> searchStaffInfoList = new ArrayList<>();
        for (SearchStaffByPositionRepo.DataBean dataBean : positionRepo.getData()) {
            SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
            searchStaffInfo.setId(dataBean.getId());
            searchStaffInfo.setName(dataBean.getName());
            searchStaffInfo.setPortraitUrl(dataBean.getPortraitUrl());
            boolean exective = false;
            if (dataBean.getExecutive() == 1) {
                exective = true;
            }
            searchStaffInfo.setExecutive(exective);

            List<SearchStaffByPositionRepo.DataBean.OrgPathBean> orgPathBeanList = dataBean.getOrgPath();
            List<OrganizationPathInfo> organizationPathInfoList = new ArrayList<>();
            if (orgPathBeanList != null && !orgPathBeanList.isEmpty()) {
                for (SearchStaffByPositionRepo.DataBean.OrgPathBean orgPathBean : orgPathBeanList) {
                    OrganizationPathInfo organizationPathInfo = new OrganizationPathInfo();
                    organizationPathInfo.setId(orgPathBean.getId());
                    organizationPathInfo.setName(orgPathBean.getName());

                    organizationPathInfoList.add(organizationPathInfo);
                }
            }
            searchStaffInfo.setOrganizationPathInfoList(organizationPathInfoList);

            searchStaffInfoList.add(searchStaffInfo);
        }

        return searchStaffInfoList;
    }

    //数据库中搜索工作内容下的人员详细信息
    public void searchStaffInDuty(String position, SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // An empty position with a callback fails at once. Otherwise the work handler returns
        // every staff whose duty equals the position exactly.
        if (TextUtils.isEmpty(position) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (null != callback) {
                    List<SearchStaffInfo> staffInfoList = searchStaffInPositionFromDb(position);
                    callback.onSuccess(staffInfoList);
                }
            }
        });
    }


    /**
     * The inner query groups matching staff by duty, and the outer count counts those groups.
     * Example: matching duties A, A and B make two groups, so the count is 2. Each '?' is replaced
     * with the escaped keyword as text.
     */
    private int searchTotalPositionFromDb(String keyword) {
        List<SearchStaffInfo> staffInfoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchTotalPositionFromDb db is not init");
            return 0;
        }

        if (TextUtils.isEmpty(keyword)) {
            return 0;
        }

        String keyWordEscaped = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(keyWordEscaped)) {
            return 0;
        }

        SQLiteDatabase readAbleDB = taskDispatcher.getDbHelper().getReadableDatabase();
        String selectSQL = "SELECT count(*) From (SELECT *  FROM t_staff WHERE (";
        String rawSql = selectSQL + "t_staff.duty LIKE '%?%' ESCAPE '/' OR t_staff.duty_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.duty_pinyin_full LIKE '%$?%' ESCAPE '/') GROUP BY t_staff.duty )";
        Cursor cursor = readAbleDB.rawQuery(rawSql.replace("?", keyWordEscaped), null);
        cursor.moveToPosition(0);
        int count = (int) cursor.getLong(0);
        cursor.close();
        return count;
    }

    /**
     * Returns one row per matching duty. SQLite fills the non-aggregated columns from one row of
     * each group, and count(t_staff.uid) gives the staff in that duty. Rows are ordered by full
     * duty pinyin with '|' removed, then uid. A pageSize of -1 becomes LIMIT -1, which SQLite
     * treats as no limit.
     */
    private List<SearchStaffInfo> searchPositionFromDb(String keyword, int pageSize, int pageOffset) {
        List<SearchStaffInfo> staffInfoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchPositionFromDb db is not init");
            return staffInfoList;
        }

        if (TextUtils.isEmpty(keyword)) {
            return staffInfoList;
        }

        String keyWordEscaped = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(keyWordEscaped)) {
            return staffInfoList;
        }

        SQLiteDatabase readAbleDB = taskDispatcher.getDbHelper().getReadableDatabase();
        String selectSQL = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_staff.portrait_url, t_staff.duty, count(t_staff.uid),  t_staff.executive_level, REPLACE(t_staff.duty_pinyin_full,'|','') as full, t_staff.mobile ";
        String rawSql = selectSQL + "FROM t_staff WHERE (" + "t_staff.duty LIKE '%?%' ESCAPE '/' OR t_staff.duty_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.duty_pinyin_full LIKE '%$?%' ESCAPE '/')";
        // The uid tie-break keeps page boundaries stable when two duties share the same pinyin.
        String GroupByStr = " GROUP BY t_staff.duty ORDER BY full ASC, t_staff.uid ASC Limit " + pageSize + " Offset " + pageOffset;
        rawSql = (rawSql + GroupByStr).replace("?", keyWordEscaped);
        Cursor cursor = readAbleDB.rawQuery(rawSql, null);

        while (cursor.moveToNext()) {
            SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
            searchStaffInfo.setId(cursor.getString(0));
            searchStaffInfo.setName(cursor.getString(1));
            searchStaffInfo.setAlias(cursor.getString(2));
            searchStaffInfo.setPortraitUrl(cursor.getString(3));
            String duty = cursor.getString(4);
            searchStaffInfo.setPosition(duty);
            searchStaffInfo.setCount(cursor.getInt(5));
            boolean exective = false;
            if (cursor.getInt(6) == 1) {
                exective = true;
            }
            searchStaffInfo.setExecutive(exective);
            searchStaffInfo.setPhoneNumber(cursor.getString(8));
            searchStaffInfo.setNameMatchStart(0);
            searchStaffInfo.setNameMatchEnd(0);
            searchStaffInfo.setAliasMatchStart(0);
            searchStaffInfo.setAliasMatchEnd(0);

            if (duty != null) {
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(duty, keyword);
                if (range != null) {
                    searchStaffInfo.setPositionMatchStart(range.getStart());
                    searchStaffInfo.setPositionMatchEnd(range.getEnd() + 1);
                }
            }

            staffInfoList.add(searchStaffInfo);
        }

        cursor.close();
        return staffInfoList;
    }

    //数据库中模糊搜索职务名称，最终结果所需信息
    private List<SearchPositionInfo> searchPositionInfosFromDb(String keyword, int pageSize, int pageOffset) {
        // Uses the same grouped query as searchPositionFromDb. Each duty therefore arrives once,
        // and its SearchPositionInfo holds one representative staff plus the group's count.
        List<SearchPositionInfo> positionInfoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchPositionInfosFromDb db is not init");
            return positionInfoList;
        }

        if (TextUtils.isEmpty(keyword)) {
            return positionInfoList;
        }

        String keyWordEscaped = DbHelper.sqliteEscape(keyword);
        if (TextUtils.isEmpty(keyWordEscaped)) {
            return positionInfoList;
        }

        SQLiteDatabase readAbleDB = taskDispatcher.getDbHelper().getReadableDatabase();
        String selectSQL = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_staff.portrait_url, t_staff.duty, count(t_staff.uid),  t_staff.executive_level, REPLACE(t_staff.duty_pinyin_full,'|','') as full, t_staff.mobile ";
        String rawSql = selectSQL + "FROM t_staff WHERE (" + "t_staff.duty LIKE '%?%' ESCAPE '/' OR t_staff.duty_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.duty_pinyin_full LIKE '%$?%' ESCAPE '/')";
        String GroupByStr = " GROUP BY t_staff.duty ORDER BY full ASC, t_staff.uid ASC Limit " + pageSize + " Offset " + pageOffset;
        rawSql = (rawSql + GroupByStr).replace("?", keyWordEscaped);

        Cursor cursor = readAbleDB.rawQuery(rawSql, null);
        SearchPositionInfo searchPositionInfo = null;
        String position = "";
        while (cursor.moveToNext()) {
            String duty = cursor.getString(4);
            // A new entry starts on the first row or when the duty differs from the previous
            // row's. Because position starts as "", a null duty never equals it and always starts
            // a new entry.
            if (searchPositionInfo == null || !(position.equals(duty))) {
                searchPositionInfo = new SearchPositionInfo();
                searchPositionInfo.setPosition(duty);
                if (duty != null) {
                    SearchUtils.Range range = SearchUtils.rangeOfKeyword(duty, keyword);
                    if (range != null) {
                        searchPositionInfo.setPositionMatchStart(range.getStart());
                        searchPositionInfo.setPositionMatchEnd(range.getEnd() + 1);
                    }
                }

                positionInfoList.add(searchPositionInfo);
                position = duty;
            }

            SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
            searchStaffInfo.setId(cursor.getString(0));
            searchStaffInfo.setName(cursor.getString(1));
            searchStaffInfo.setAlias(cursor.getString(2));
            searchStaffInfo.setPortraitUrl(cursor.getString(3));
            searchStaffInfo.setPosition(duty);
            boolean exective = false;
            if (cursor.getInt(6) == 1) {
                exective = true;
            }
            searchStaffInfo.setExecutive(exective);
            searchStaffInfo.setPhoneNumber(cursor.getString(8));
            searchStaffInfo.setNameMatchStart(0);
            searchStaffInfo.setNameMatchEnd(0);
            searchStaffInfo.setAliasMatchStart(0);
            searchStaffInfo.setAliasMatchEnd(0);
            searchPositionInfo.addSearchStaffInfos(searchStaffInfo);
            searchPositionInfo.setStaffCount(cursor.getInt(5));
        }

        cursor.close();
        return positionInfoList;
    }

    //数据库中查询指定职务下的人员
    private List<SearchStaffInfo> searchStaffInPositionFromDb(String position) {
        // Exact duty match, ordered by name pinyin. The position is put into the literal with its
        // quotes doubled, and each staff's span marks where the position occurs in its duty.
        List<SearchStaffInfo> staffInfoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchStaffInPositionFromDb db is not init");
            return staffInfoList;
        }

        if (TextUtils.isEmpty(position)) {
            return staffInfoList;
        }

        SQLiteDatabase readAbleDB = taskDispatcher.getDbHelper().getReadableDatabase();
        String keyWord = position;
        // Only quotes are doubled here. DbHelper.sqliteEscape is not used, because this is an
        // equality test and no LIKE wildcard is involved.
        String keyWordEscaped = keyWord.replace("'", "''");
        if (TextUtils.isEmpty(keyWordEscaped)) {
            return staffInfoList;
        }

        String selectSQL = "SELECT t_staff.uid, t_staff.name, t_staff.alias, t_staff.portrait_url, t_staff.duty,  t_staff.executive_level, REPLACE(t_staff.duty_pinyin_full,'|','') as full, t_staff.mobile ";
        String rawSql = selectSQL + "FROM t_staff WHERE t_staff.duty = '?' ";
        String GroupByStr = " ORDER BY t_staff.name_pinyin_full ASC";
        rawSql = (rawSql + GroupByStr).replace("?", keyWordEscaped);

        Cursor cursor = readAbleDB.rawQuery(rawSql, null);

        while (cursor.moveToNext()) {
            SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
            searchStaffInfo.setId(cursor.getString(0));
            searchStaffInfo.setName(cursor.getString(1));
            searchStaffInfo.setAlias(cursor.getString(2));
            searchStaffInfo.setPortraitUrl(cursor.getString(3));
            String duty = cursor.getString(4);
            searchStaffInfo.setPosition(duty);
            searchStaffInfo.setExecutive(cursor.getInt(5) == 1);
            searchStaffInfo.setPhoneNumber(cursor.getString(7));
            searchStaffInfo.setNameMatchStart(0);
            searchStaffInfo.setNameMatchEnd(0);
            searchStaffInfo.setAliasMatchStart(0);
            searchStaffInfo.setAliasMatchEnd(0);

            if (duty != null) {
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(duty, position);
                if (range != null) {
                    searchStaffInfo.setPositionMatchStart(range.getStart());
                    searchStaffInfo.setPositionMatchEnd(range.getEnd() + 1);
                }
            }

            staffInfoList.add(searchStaffInfo);
        }

        cursor.close();
        return staffInfoList;
    }

    /**
     * Synchronous unrestricted staff search on the caller's thread, unpaged.
     */
    List<SearchStaffInfo> searchStaff(String keyword) {
        return searchStaffFromDb(keyword, null, null);
    }

    /**
     * An empty department id returns an empty list instead of searching everyone.
     */
    List<SearchStaffInfo> searchStaffFromDepartment(String keyword, String departId) {
        if (TextUtils.isEmpty(departId)) {
            return new ArrayList<>();
        }

        return searchStaffFromDb(keyword, departId, null);
    }

    /**
     * The arguments come in groupId, keyword order, the reverse of the async searchStaffFromGroup.
     */
    List<SearchStaffInfo> searchStaffFromGroup(String groupId, String keyword) {
        return searchStaffFromDb(keyword, null, groupId, null, null, -1, -1);
    }

    /**
     * An empty id list returns an empty list, since an unrestricted search would otherwise apply.
     */
    public List<SearchStaffInfo> searchStaffInList(String keyword, List<String> userIdList) {
        if (userIdList == null || userIdList.size() == 0) {
            return new ArrayList<>();
        }

        return searchStaffFromDb(keyword, null, userIdList);
    }

    /**
     * Both a department and an id list are required; missing either yields an empty list.
     */
    List<SearchStaffInfo> searchStaffFromDepartmentAndInList(String keyword, String departId, List<String> userIdList) {
        if (TextUtils.isEmpty(departId)) {
            return new ArrayList<>();
        }

        if (userIdList == null || userIdList.size() == 0) {
            return new ArrayList<>();
        }

        return searchStaffFromDb(keyword, departId, userIdList);
    }


    /**
     * Fixes group, filter and paging to none. Paging is -1, so no LIMIT clause is added.
     */
    private List<SearchStaffInfo> searchStaffFromDb(String keyword, String departId, List<String> userIdList) {
        return searchStaffFromDb(keyword, departId, null, userIdList, null, -1, -1);
    }

    /**
     * Runs synchronously. The keyword matches name, alias, their pinyin columns, exact staff_no
     * and email, and also mobile and tel once it is four characters or longer. The optional
     * department, group and id-list clauses are ANDed on. Every '?' in the text is replaced with
     * the escaped keyword before the query runs.
     */
    private List<SearchStaffInfo> searchStaffFromDb(String keyword, String departId, String groupId, List<String> userIdList, SearchFilter filter, int pageSize, int pageOffset) {
        List<SearchStaffInfo> staffInfoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchStaffFromDb db is not init");
            return staffInfoList;
        }

        if (TextUtils.isEmpty(keyword)) {
            return staffInfoList;
        }

        String keyWordEscaped = DbHelper.sqliteEscape(keyword);

        if (TextUtils.isEmpty(keyWordEscaped)) {
            return staffInfoList;
        }

        SQLiteDatabase readAbleDB = taskDispatcher.getDbHelper().getReadableDatabase();

        boolean isPhone = keyWordEscaped.length() >= 4;

        String selectSQL = "SELECT t_staff.uid, t_staff.name,t_staff.alias, t_depart.name, t_staff.portrait_url , t_staff.executive_level, REPLACE(t_staff.name_pinyin_full,'|','') as full, t_staff.mobile, t_staff.email, t_staff.extra FROM t_staff LEFT JOIN t_depart ON depart_id = t_depart.uid WHERE ( ";
        if (!TextUtils.isEmpty(groupId)) {
            // The group form inserts t_group_member.galias at index 7, which moves the columns
            // after it. That is why galias and extra are later looked up by name.
            selectSQL = "SELECT t_staff.uid, t_staff.name,t_staff.alias, t_depart.name, t_staff.portrait_url , t_staff.executive_level, REPLACE(t_staff.name_pinyin_full,'|','') as full, t_group_member.galias, t_staff.mobile, t_staff.email, t_staff.extra FROM t_staff LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid LEFT JOIN t_group_member ON t_staff.uid = t_group_member.staff_id WHERE ( ";
        }

        String querySql = "t_staff.name LIKE '%?%' ESCAPE '/' OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                "OR t_staff.alias LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/' OR t_staff.staff_no LIKE '?' ESCAPE '/'";

        if (!TextUtils.isEmpty(groupId)) {
            querySql += " OR t_group_member.galias LIKE '%?%' ESCAPE '/'";
        }

        if (isPhone) {
            querySql += " OR t_staff.mobile LIKE '%?%' ESCAPE '/' OR t_staff.tel LIKE '%?%' ESCAPE '/'";
        }

        querySql += " OR t_staff.email LIKE '?' ESCAPE '/') ";

        selectSQL += querySql;
        if (!TextUtils.isEmpty(departId)) {
            selectSQL += "AND t_staff.depart_id IN (SELECT uid FROM t_depart WHERE depart_path like '%" + escapeSqlQuotes(departId) + "%' )";
        }
        if (!TextUtils.isEmpty(groupId)) {
            selectSQL += "AND t_group_member.group_id = '" + escapeSqlQuotes(groupId) + "'";
        }

        if (userIdList != null && userIdList.size() > 0) {
            selectSQL += " AND t_staff.uid IN (";

            for (int i = 0; i < userIdList.size(); i++) {
                String userId = userIdList.get(i);
                if (i != userIdList.size() - 1) {
                    selectSQL += "'" + escapeSqlQuotes(userId) + "', ";
                } else {
                    selectSQL += "'" + escapeSqlQuotes(userId) + "' ";
                }
            }

            selectSQL += " )";
        }

        if (TextUtils.isEmpty(departId) && TextUtils.isEmpty(groupId) && (userIdList == null || userIdList.size() == 0)) {
            //增加访客隔离的搜索功能
            StaffInfo info = CacheTask.getInstance().getMyStaffInfo();
            if (info != null) {
                if (!UserType.VISITOR.equals(info.getUserType())) {
                    selectSQL += "AND (t_staff.user_type = 0 OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends)))";
                } else {
                    selectSQL += "AND t_staff.uid IN (SELECT uid FROM t_friends)";
                }
            }
        }

        // Sorted by full name pinyin with '|' stripped, then uid, so paged results stay in a
        // stable order.
        String orderSql = " ORDER BY full asc, t_staff.uid asc";

        selectSQL += orderSql;

        // Passing -1 leaves the query unpaged.
        if (pageSize != -1) {
            selectSQL += " Limit " + pageSize + " Offset " + pageOffset;
        }

        Cursor cursor = readAbleDB.rawQuery(selectSQL.replace("?", keyWordEscaped), null);

        while (cursor.moveToNext()) {
            SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
            searchStaffInfo.setId(cursor.getString(0));
            String name = cursor.getString(1);
            searchStaffInfo.setName(name);
            if (name != null) {
                // The span marks where the keyword occurs in the name; the end is stored one past
                // range.getEnd().
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, keyword);
                if (range != null) {
                    searchStaffInfo.setNameMatchStart(range.getStart());
                    searchStaffInfo.setNameMatchEnd(range.getEnd() + 1);
                }
            }

            String alias = cursor.getString(2);
            // getColumnIndex returns -1 in the non-group query, which has no galias column, and
            // galias then stays null.
            int columnIndex = cursor.getColumnIndex("galias");
            String galias = columnIndex != -1 ? cursor.getString(columnIndex) : null;
            // A personal alias takes precedence. The group alias is shown, and spanned, only when
            // no personal alias exists.
            if (!TextUtils.isEmpty(alias)) {
                searchStaffInfo.setAlias(alias);
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(alias, keyword);
                if (range != null) {
                    searchStaffInfo.setAliasMatchStart(range.getStart());
                    searchStaffInfo.setAliasMatchEnd(range.getEnd() + 1);
                }
            } else if (!TextUtils.isEmpty(galias)) {
                searchStaffInfo.setAlias(galias);
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(galias, keyword);
                if (range != null) {
                    searchStaffInfo.setAliasMatchStart(range.getStart());
                    searchStaffInfo.setAliasMatchEnd(range.getEnd() + 1);
                }
            }

            // Any start still at -1 after the span checks is rewritten to -2.
            if (searchStaffInfo.getNameMatchStart() == -1) {
                searchStaffInfo.setNameMatchStart(-2);
            }

            if (searchStaffInfo.getAliasMatchStart() == -1) {
                searchStaffInfo.setAliasMatchStart(-2);
            }
            searchStaffInfo.setDepartName(cursor.getString(3));
            searchStaffInfo.setPortraitUrl(cursor.getString(4));

            boolean exective = false;
            if (cursor.getInt(5) == 1) {
                exective = true;
            }
            searchStaffInfo.setExecutive(exective);
            searchStaffInfo.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
            // Filtering happens after LIMIT, so a filtered page can hold fewer than pageSize rows.
            if (filter == null || (filter != null && filter.filter(searchStaffInfo))) {
                staffInfoList.add(searchStaffInfo);
            }
        }

        cursor.close();
        return staffInfoList;
    }

    /**
     * Runs the combined staff and single-robot search on the work handler. callback must not be
     * null.
     */
    public void searchStaffAndFileRobotFromDb(final String keyword, final String fileRobotId, final int pageSize, final int pageOffset, final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<SearchStaffInfo> staffInfoList = searchStaffAndFileRobotFromDb(keyword, fileRobotId, pageSize, pageOffset);
                callback.onSuccess(staffInfoList);
            }
        });
    }

    /**
     * Chooses the endpoint by keyword form, on the work handler. Text containing Chinese goes to
     * the name search. All digits goes to the mobile search at exactly 11 characters and to the
     * name search otherwise, so "12345678901" takes the mobile path and "12345" the name path. An
     * email goes to the email search, other recognised text to the name search, and anything else
     * gets no answer.
     */
    public void searchStaffByKeywordFromServer(String keyword, List<String> exceptRobotIdList, int pageSize, int pageOffset, SimpleResultCallback<List<SearchStaffInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (ReUtil.isContainChinese(keyword)) {
                    //包含中文进行姓名搜索
                    searchStaffFromServerByName(keyword, exceptRobotIdList, callback);
                } else if (ReUtil.isNumber(keyword)) {
                    if (keyword.length() == 11) {
                        //判断是否为手机号
                        searchStaffFromServerByMobile(keyword, callback);
                    } else {
                        searchStaffFromServerByName(keyword, exceptRobotIdList, callback);
                    }
                } else if (ReUtil.isEmail(keyword)) {
                    //搜索邮箱
                    searchStaffFromServerByEmail(keyword, callback);
                } else if (ReUtil.isContainEnglishEtc(keyword)) {
                    searchStaffFromServerByName(keyword, exceptRobotIdList, callback);
                }
            }
        });
    }

    /**
     * Posts the keyword as a one-element list. An empty result is answered at once, and a failure
     * is logged and reported to the callback.
     */
    private void searchStaffFromServerByName(String keyword, List<String> exceptRobotIdList, SimpleResultCallback<List<SearchStaffInfo>> callback) {
        // The keyword is sent as a one-element list, the same body shape that
        // searchPositionFromServer uses.
        SearchKeywordBody keywordBody = new SearchKeywordBody();
        List<String> keywordList = new ArrayList<>();
        keywordList.add(keyword);
        keywordBody.setKeywords(keywordList);
        Gson gson = new Gson();
        String body = gson.toJson(keywordBody);
        taskDispatcher.getHttpClientHelper().post(STAFF_SEARCH, body, new HttpClientHelper.ResultCallback<SearchStaffKeywordResult>() {
            @Override
            public void onSuccess(SearchStaffKeywordResult staffKeywordResult) {
                // The matches are nested under getResult in this reply, unlike the mobile and
                // email searches, whose bodies are the list itself.
                List<SearchStaffKeywordRepo> staffKeywordReposList = staffKeywordResult.getResult();
                if (staffKeywordReposList == null || staffKeywordReposList.isEmpty()) {
                    List<SearchStaffInfo> searchStaffInfoList = new ArrayList<>();
                    callback.onSuccess(searchStaffInfoList);
                } else {
                    convertSearchStaffInfoFromSearchKeywordRepo(staffKeywordReposList, exceptRobotIdList, callback);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode, SearchStaffKeywordResult staffKeywordResult) {
                RLog.i(TAG, "errorCode = " + errorCode);
                callback.onFail(errorCode);
            }
        });
    }

    /**
     * Partial matching is on, so a fragment of a number can match. An empty except-list means
     * every robot or application hit is dropped from the result.
     */
    private void searchStaffFromServerByMobile(String keyword, SimpleResultCallback<List<SearchStaffInfo>> callback) {
        SearchKeywordBody keywordBody = new SearchKeywordBody();
        List<String> keywordList = new ArrayList<>();
        keywordList.add(keyword);
        keywordBody.setKeywords(keywordList);
        keywordBody.setPartialMatch(true);
        Gson gson = new Gson();
        String body = gson.toJson(keywordBody);
        taskDispatcher.getHttpClientHelper().post(STAFF_MOBILE_SEARCH, body, new HttpClientHelper.ResultCallback<List<SearchStaffKeywordRepo>>() {
            @Override
            public void onSuccess(List<SearchStaffKeywordRepo> searchStaffKeywordRepoList) {
                if (searchStaffKeywordRepoList == null || searchStaffKeywordRepoList.isEmpty()) {
                    List<SearchStaffInfo> searchStaffInfoList = new ArrayList<>();
                    callback.onSuccess(searchStaffInfoList);
                } else {
                    convertSearchStaffInfoFromSearchKeywordRepo(searchStaffKeywordRepoList, new ArrayList<>(), callback);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode, List<SearchStaffKeywordRepo> o) {
                RLog.i(TAG, "errorCode = " + errorCode);
                callback.onFail(errorCode);
            }
        });
    }

    /**
     * Exact matching is requested for email, which searchStaffByKeywordFromServer sends only for
     * keywords that ReUtil.isEmail accepts.
     */
    private void searchStaffFromServerByEmail(String keyword, SimpleResultCallback<List<SearchStaffInfo>> callback) {
        SearchKeywordBody keywordBody = new SearchKeywordBody();
        List<String> keywordList = new ArrayList<>();
        keywordList.add(keyword);
        keywordBody.setKeywords(keywordList);
        keywordBody.setPartialMatch(false);
        Gson gson = new Gson();
        String body = gson.toJson(keywordBody);
        taskDispatcher.getHttpClientHelper().post(STAFF_EMAIL_SEARCH, body, new HttpClientHelper.ResultCallback<List<SearchStaffKeywordRepo>>() {
            @Override
            public void onSuccess(List<SearchStaffKeywordRepo> searchStaffKeywordRepoList) {
                if (searchStaffKeywordRepoList == null || searchStaffKeywordRepoList.isEmpty()) {
                    List<SearchStaffInfo> searchStaffInfoList = new ArrayList<>();
                    callback.onSuccess(searchStaffInfoList);
                } else {
                    convertSearchStaffInfoFromSearchKeywordRepo(searchStaffKeywordRepoList, new ArrayList<>(), callback);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode, List<SearchStaffKeywordRepo> o) {

                RLog.i(TAG, "errorCode = " + errorCode);
                callback.onFail(errorCode);
            }
        });
    }

    /**
     * Entries that have extra are built at once. The others first fetch the staff through
     * getStaffInfo to obtain extra. Application or robot users not listed in exceptRobotIdList go
     * to a side list and never reach the caller. The callback fires when both lists together reach
     * the input size. Example: three hits, one of them a robot, give a callback with two staff.
     */
    private void convertSearchStaffInfoFromSearchKeywordRepo(final List<SearchStaffKeywordRepo> searchKeywordRepos, final List<String> exceptRobotIdList, final SimpleResultCallback<List<SearchStaffInfo>> callback) {
        final List<SearchStaffInfo> searchStaffInfoList = new ArrayList<>();
        final List<SearchStaffInfo> searchRobotInfoList = new ArrayList<>();
        for (final SearchStaffKeywordRepo searchKeywordRepo : searchKeywordRepos) {
            if (!TextUtils.isEmpty(searchKeywordRepo.getExtra())) {
                SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
                searchStaffInfo.setExtra(searchKeywordRepo.getExtra());
                searchStaffInfo.setId(searchKeywordRepo.getId());
                searchStaffInfo.setName(searchKeywordRepo.getName());
                searchStaffInfo.setPortraitUrl(searchKeywordRepo.getPortraitUrl());
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(searchKeywordRepo.getName(), searchKeywordRepo.getKeyword());
                if (range != null) {
                    searchStaffInfo.setNameMatchStart(range.getStart());
                    searchStaffInfo.setNameMatchEnd(range.getEnd() + 1);
                }

                boolean exective = false;
                if (searchKeywordRepo.getIsExecutive() == 1) {
                    exective = true;
                }
                searchStaffInfo.setExecutive(exective);
                List<SearchStaffKeywordRepo.OrgPathBean> orgPathBeanList = searchKeywordRepo.getOrgPathBeanList();
                List<OrganizationPathInfo> organizationPathInfoList = new ArrayList<>();
                if (orgPathBeanList != null && !orgPathBeanList.isEmpty()) {
                    for (SearchStaffKeywordRepo.OrgPathBean orgPathBean : orgPathBeanList) {
                        OrganizationPathInfo organizationPathInfo = new OrganizationPathInfo();
                        organizationPathInfo.setId(orgPathBean.getId());
                        organizationPathInfo.setName(orgPathBean.getName());

                        organizationPathInfoList.add(organizationPathInfo);
                    }
                }
                searchStaffInfo.setOrganizationPathInfoList(organizationPathInfoList);
                if (!exceptRobotIdList.contains(searchStaffInfo.getId()) && (searchKeywordRepo.getUserType() == UserType.APPLICATION.getValue() || searchKeywordRepo.getUserType() == UserType.ROBOT.getValue())) {
                    searchRobotInfoList.add(searchStaffInfo);
                } else {
                    searchStaffInfoList.add(searchStaffInfo);
                }

                // This check can pass only on the last directly built entry, and the return then
                // ends the loop.
                if (searchStaffInfoList.size() + searchRobotInfoList.size() == searchKeywordRepos.size()) {
                    if (callback != null) {
                        callback.onSuccessOnUiThread(searchStaffInfoList);
                    }
                    return;
                }
            } else {
                // getStaffInfo may answer on this thread from the local row or later from the
                // server, so entries can join the lists out of input order.
                getStaffInfo(searchKeywordRepo.getId(), new SimpleResultCallback<StaffInfo>() {
                    @Override
                    public void onSuccessOnUiThread(StaffInfo staffInfo) {
                        SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
                        searchStaffInfo.setExtra(staffInfo.getExtra());
                        searchStaffInfo.setId(searchKeywordRepo.getId());
                        searchStaffInfo.setName(searchKeywordRepo.getName());
                        searchStaffInfo.setPortraitUrl(searchKeywordRepo.getPortraitUrl());
                        SearchUtils.Range range = SearchUtils.rangeOfKeyword(searchKeywordRepo.getName(), searchKeywordRepo.getKeyword());
                        if (range != null) {
                            searchStaffInfo.setNameMatchStart(range.getStart());
                            searchStaffInfo.setNameMatchEnd(range.getEnd() + 1);
                        }

                        boolean exective = false;
                        if (searchKeywordRepo.getIsExecutive() == 1) {
                            exective = true;
                        }
                        searchStaffInfo.setExecutive(exective);
                        List<SearchStaffKeywordRepo.OrgPathBean> orgPathBeanList = searchKeywordRepo.getOrgPathBeanList();
                        List<OrganizationPathInfo> organizationPathInfoList = new ArrayList<>();
                        if (orgPathBeanList != null && !orgPathBeanList.isEmpty()) {
                            for (SearchStaffKeywordRepo.OrgPathBean orgPathBean : orgPathBeanList) {
                                OrganizationPathInfo organizationPathInfo = new OrganizationPathInfo();
                                organizationPathInfo.setId(orgPathBean.getId());
                                organizationPathInfo.setName(orgPathBean.getName());
                                organizationPathInfoList.add(organizationPathInfo);
                            }
                        }
                        searchStaffInfo.setOrganizationPathInfoList(organizationPathInfoList);
                        if (!exceptRobotIdList.contains(searchStaffInfo.getId()) && (searchKeywordRepo.getUserType() == UserType.APPLICATION.getValue() || searchKeywordRepo.getUserType() == UserType.ROBOT.getValue())) {
                            searchRobotInfoList.add(searchStaffInfo);
                        } else {
                            searchStaffInfoList.add(searchStaffInfo);
                        }

                        if (searchStaffInfoList.size() + searchRobotInfoList.size() == searchKeywordRepos.size()) {
                            if (callback != null) {
                                callback.onSuccessOnUiThread(searchStaffInfoList);
                            }
                        }
                    }
                });

            }
        }
    }

    /**
     * Adds the staff match count and the robot match count on the work handler. callback must not
     * be null.
     */
    public void searchALLStaffAndFileRobotFromDb(final String keyword, final String fileRobotId, final Callback callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                int count = searchStaffAndFileCount(keyword, fileRobotId);
                callback.onSuccess(count);
            }
        });
    }

    /**
     * The SQL is a UNION ALL of two count queries, so two rows come back and are summed. Example:
     * 5 matching staff and 1 matching robot give 6.
     */
    private int searchStaffAndFileCount(String keyword, String fileRobotId) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchStaffAndFileRobotFromDb db is not init");
            return 0;
        }


        if (TextUtils.isEmpty(keyword)) {
            return 0;
        }

        String keyWordEscaped = DbHelper.sqliteEscape(keyword);

        if (TextUtils.isEmpty(keyWordEscaped)) {
            return 0;
        }

        SQLiteDatabase readAbleDB = taskDispatcher.getDbHelper().getReadableDatabase();

        String sql = getAllStaffCountSearchSql(keyWordEscaped, fileRobotId).replace("?", keyWordEscaped);

        Cursor cursor = readAbleDB.rawQuery(sql, null);

        int count = 0;
        while (cursor.moveToNext()) {
            count += (int) cursor.getLong(0);
        }

        cursor.close();

        return count;
    }

    /**
     * Runs the staff query UNIONed with the one t_robot row for fileRobotId, sorted by pinyin and
     * paged. Robot rows carry null alias, executive and department columns. Rows with an empty uid
     * are skipped.
     */
    private List<SearchStaffInfo> searchStaffAndFileRobotFromDb(String keyword, String fileRobotId, int pageSize, int pageOffset) {
        List<SearchStaffInfo> staffInfoList = new ArrayList<>();

        if (taskDispatcher.getDbHelper() == null) {
            return staffInfoList;
        }

        if (TextUtils.isEmpty(keyword)) {
            return staffInfoList;
        }

        String keyWordEscaped = DbHelper.sqliteEscape(keyword);

        if (TextUtils.isEmpty(keyWordEscaped)) {
            return staffInfoList;
        }

        SQLiteDatabase readAbleDB = taskDispatcher.getDbHelper().getReadableDatabase();

        String sql = getStaffSearchSql(keyWordEscaped, fileRobotId);

        sql += " Limit " + pageSize + " Offset " + pageOffset;

        Cursor cursor = readAbleDB.rawQuery(sql.replace("?", keyWordEscaped), null);

        while (cursor.moveToNext()) {
            SearchStaffInfo searchStaffInfo = new SearchStaffInfo();
            searchStaffInfo.setId(cursor.getString(0));
            String name = cursor.getString(1);
            searchStaffInfo.setName(name);
            if (name != null) {
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, keyword);
                if (range != null) {
                    searchStaffInfo.setNameMatchStart(range.getStart());
                    searchStaffInfo.setNameMatchEnd(range.getEnd() + 1);
                }
            }

            searchStaffInfo.setPortraitUrl(cursor.getString(2));
            String alias = cursor.getString(3);

            if (!TextUtils.isEmpty(alias)) {
                searchStaffInfo.setAlias(alias);
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(alias, keyword);
                if (range != null) {
                    searchStaffInfo.setAliasMatchStart(range.getStart());
                    searchStaffInfo.setAliasMatchEnd(range.getEnd() + 1);
                }
            }

            if (searchStaffInfo.getNameMatchStart() == -1) {
                searchStaffInfo.setNameMatchStart(-2);
            }

            if (searchStaffInfo.getAliasMatchStart() == -1) {
                searchStaffInfo.setAliasMatchStart(-2);
            }

            boolean exective = false;
            if (cursor.getInt(4) == 1) {
                exective = true;
            }
            searchStaffInfo.setExecutive(exective);
            searchStaffInfo.setDepartName(cursor.getString(5));
            //过滤掉非法数据
            if (!TextUtils.isEmpty(searchStaffInfo.getId())) {
                staffInfoList.add(searchStaffInfo);
            }
        }

        cursor.close();
        return staffInfoList;
    }

    /**
     * The escaped keyword is only used here for the length test. The '?' markers are left for the
     * caller to replace. The staff half applies the same visitor rule as the main search. The
     * robot half has no '$' in its full-pinyin pattern, and a null fileRobotId compares against
     * the text 'null'.
     */
    private String getAllStaffCountSearchSql(String keyWordEscaped, String fileRobotId) {
        String selectSql = "SELECT count(*) FROM t_staff LEFT JOIN t_depart ON depart_id = t_depart.uid WHERE ";

        boolean isPhone = keyWordEscaped.length() >= 4;
        selectSql += "(t_staff.name LIKE '%?%' ESCAPE '/' OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                "OR t_staff.alias LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/' OR t_staff.staff_no LIKE '?' ESCAPE '/'";

        if (isPhone) {
            selectSql += " OR t_staff.mobile LIKE '%?%' ESCAPE '/' OR t_staff.tel LIKE '%?%' ESCAPE '/'";
        }

        selectSql += " OR t_staff.email LIKE '?' ESCAPE '/') ";

        StaffInfo info = CacheTask.getInstance().getMyStaffInfo();
        if (info != null) {
            if (!UserType.VISITOR.equals(info.getUserType())) {
                selectSql += "AND (t_staff.user_type = 0 OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends)))";
            } else {
                selectSql += "AND t_staff.uid IN (SELECT uid FROM t_friends)";
            }
        }

        selectSql += " union all ";
        selectSql += "SELECT count(*) FROM t_robot WHERE  (name LIKE '%?%' ESCAPE '/' OR name_pinyin_initial LIKE '%?%' ESCAPE '/' OR name_pinyin_full LIKE '%?%' ESCAPE '/') AND uid = " + "'" + escapeSqlQuotes(fileRobotId) + "'";

        return selectSql;
    }

    /**
     * Builds the same staff query as the count form with the row columns added, then UNIONs the
     * robot row with NULLs in the staff-only positions. The ORDER BY applies to the whole union.
     */
    private String getStaffSearchSql(String keyWordEscaped, String fileRobotId) {
        String selectSql = "SELECT t_staff.uid, t_staff.name, t_staff.portrait_url, t_staff.alias, t_staff.executive_level, t_depart.name,REPLACE(t_staff.name_pinyin_full,'|','') as full FROM t_staff LEFT JOIN t_depart ON depart_id = t_depart.uid WHERE ";

        boolean isPhone = keyWordEscaped.length() >= 4;
        selectSql += "(t_staff.name LIKE '%?%' ESCAPE '/' OR t_staff.name_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.name_pinyin_full LIKE '%$?%' ESCAPE '/' " +
                "OR t_staff.alias LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_initial LIKE '%?%' ESCAPE '/' OR t_staff.alias_pinyin_full LIKE '%$?%' ESCAPE '/' OR t_staff.staff_no LIKE '?' ESCAPE '/'";

        if (isPhone) {
            selectSql += " OR t_staff.mobile LIKE '%?%' ESCAPE '/' OR t_staff.tel LIKE '%?%' ESCAPE '/'";
        }

        selectSql += " OR t_staff.email LIKE '?' ESCAPE '/') ";

        StaffInfo info = CacheTask.getInstance().getMyStaffInfo();
        if (info != null) {
            if (!UserType.VISITOR.equals(info.getUserType())) {
                selectSql += "AND (t_staff.user_type = 0 OR (t_staff.user_type = 1  AND t_staff.uid IN (SELECT uid FROM t_friends)))";
            } else {
                selectSql += "AND t_staff.uid IN (SELECT uid FROM t_friends)";
            }
        }

        selectSql += " union ";
        selectSql += "SELECT uid, name, portrait_url, null, null, null,REPLACE(name_pinyin_full,'|','') as full FROM t_robot WHERE  (name LIKE '%?%' ESCAPE '/' OR name_pinyin_initial LIKE '%?%' ESCAPE '/' OR name_pinyin_full LIKE '%?%' ESCAPE '/') AND uid = " + "'" + escapeSqlQuotes(fileRobotId) + "'";

        selectSql += " ORDER BY full asc";
        return selectSql;
    }

    /**
     * Called on the main thread, it moves the search to ThreadManager's work thread. Otherwise it
     * runs inline, so the callback runs on whichever of these threads performed the search.
     */
    public void searchRobotFromDB(final String keyword, final SimpleResultCallback<List<UserBasicInfo>> callback) {
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    searchRobotFromDBByKeyword(keyword, callback);
                }
            });
        } else {
            searchRobotFromDBByKeyword(keyword, callback);
        }
    }

    /**
     * 根据搜索关键字获取数据库中的机器人数据
     */
    private void searchRobotFromDBByKeyword(String keyword, Callback<List<UserBasicInfo>> callback) {
        // Always answers when a callback is given, with an empty list when the database, keyword
        // or escaped keyword is missing. It applies no visitor filter, and every '?' in the SQL is
        // replaced with the escaped keyword.
        List<UserBasicInfo> robotInfoList = new ArrayList<>();

        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "searchRobotFromDB db is not init");
            if (callback != null) {
                callback.onSuccess(robotInfoList);
            }
            return;
        }

        if (TextUtils.isEmpty(keyword)) {
            if (callback != null) {
                callback.onSuccess(robotInfoList);
            }
            return;
        }

        String keyWordEscaped = DbHelper.sqliteEscape(keyword);

        if (TextUtils.isEmpty(keyWordEscaped)) {
            if (callback != null) {
                callback.onSuccess(robotInfoList);
            }
            return;
        }

        SQLiteDatabase readAbleDB = taskDispatcher.getDbHelper().getWritableDatabase();
        String sql = "select uid, name, portrait_url, user_type from t_robot where  name like '%?%' ESCAPE '/' or name_pinyin_initial like '%?%' ESCAPE '/' or name_pinyin_full like '%?%' ESCAPE '/' ";
        sql = sql.replace("?", keyWordEscaped);

        Cursor cursor = readAbleDB.rawQuery(sql, null);
        UserBasicInfo basicInfo = null;
        while (cursor.moveToNext()) {
            basicInfo = new UserBasicInfo();
            basicInfo.setId(cursor.getString(0));

            String name = cursor.getString(1);
            basicInfo.setName(name);
            basicInfo.setPortraitUrl(cursor.getString(2));
            basicInfo.setUserType(UserType.valueOf(cursor.getInt(3)));

            // The span marks the keyword in the robot's name, with the end stored one past
            // range.getEnd().
            SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, keyword);
            if (range != null) {
                basicInfo.setMatchStart(range.getStart());
                basicInfo.setMatchEnd(range.getEnd() + 1);
            }
            robotInfoList.add(basicInfo);
        }

        cursor.close();

        if (callback != null) {
            callback.onSuccess(robotInfoList);
        }
    }

    /**
     * GETs the staff changed since originStaffVersion. Any returned rows are saved and, unless the
     * origin was -1, each one is pushed into the IM user cache. The caller is then notified, and
     * only after that is the reply's timestamp stored as the new STAFF version. A failure leaves
     * the stored version unchanged, so the next diff retries from the same point.
     */
    private void diffStaff(long originStaffVersion, final Callback<List<StaffInfo>> callback) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "diffStaff db is not init");
            return;
        }

        String urlPath = String.format(STAFF_DIFF, originStaffVersion);
        RceLog.i(TAG, "Load testing - STAFF_DIFF - initial:" + urlPath);
        taskDispatcher.getHttpClientHelper().get(urlPath, new HttpClientHelper.Callback<InternalStaffList>() {
            @Override
            public void onSuccess(final InternalStaffList staffList) {
                RceLog.i(TAG, "Load testing - STAFF_DIFF - response - onSuccess.");

                final List<StaffInfo> staffInfoList = staffList != null ? staffList.getStaffInfoList() : null;

                if (staffInfoList != null && staffInfoList.size() > 0) {
                    saveDiffStaff(staffInfoList);
                    RceLog.i(TAG, "Load testing - STAFF_DIFF - storage - onFinish.");
                }

                // An origin of -1 skips the per-staff IM cache refresh, even when rows were
                // returned.
                if (originStaffVersion != -1L && staffInfoList != null) {
                    for (StaffInfo info : staffInfoList) {
                        String portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(info);
                        UserInfo userInfo = new UserInfo(info.getUserId(), info.getName(), Uri.parse(portraitUrl));
                        IMTask.IMKitApi.refreshUserInfoCache(userInfo);
                    }
                }

                if (callback != null) {
                    callback.onSuccess(staffInfoList);
                }

                //保存版本号
                if (staffList != null) {
                    // The version advances whenever a body arrived, even when its list was empty.
                    VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF, staffList.getTimestamp());
                }

            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RceLog.i(TAG, "Load testing - STAFF_DIFF - response - onFail.");
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }


    /**
     * Upserts one staff into t_deleted_user within its own transaction.
     */
    private void saveDeletedStaff(StaffInfo staffInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveDeletedStaff db is not init");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        String sql = "INSERT OR REPLACE INTO t_deleted_user(uid, name, portrait_url, portrait_big_url) VALUES(?, ?, ?, ?)";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.clearBindings();
        statement.bindString(1, staffInfo.getUserId());
        statement.bindString(2, staffInfo.getName());
        statement.bindString(3, staffInfo.getPortraitUrl());
        statement.bindString(4, staffInfo.getPortraitBigUrl());
        statement.executeInsert();
        statement.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Applies the reply in one transaction with four statements compiled once and reused. A
     * deleted staff is recorded in t_deleted_user and its t_staff and t_fav_contact rows are
     * removed. Every other staff is upserted into t_staff. All statements are closed before the
     * commit.
     */
    private void saveDiffStaff(List<StaffInfo> staffList) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveDiffStaff db is not init");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        String sql = "INSERT OR REPLACE INTO t_staff" +
                "(uid, email, name, mobile, tel, portrait_url, portrait_big_url, depart_id, company_id, duty, version, name_pinyin_initial, name_pinyin_full, alias_pinyin_initial, alias_pinyin_full,supervisor_id,user_type, supervisor_name,state, executive_level, int_p1, int_p2, vchar_p3, duty_pinyin_initial, duty_pinyin_full, extra, staff_no)" +
                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        SQLiteStatement staffStatement = db.compileStatement(sql);
        SQLiteStatement deletedUserStatement = db.compileStatement("INSERT OR REPLACE INTO t_deleted_user(uid, name, portrait_url, portrait_big_url) VALUES(?, ?, ?, ?)");
        SQLiteStatement deletedStaffStatement = db.compileStatement("DELETE FROM t_staff WHERE uid = ?");
        SQLiteStatement deletedContactsStatement = db.compileStatement("DELETE FROM t_fav_contact WHERE contact_id = ?");
        for (StaffInfo staffInfo : staffList) {
            // Deleted entries never reach staffStatement, so their t_staff row is removed instead
            // of replaced.
            if (staffInfo.isDeleted()) {
                deletedUserStatement.clearBindings();
                deletedUserStatement.bindString(1, staffInfo.getUserId());
                deletedUserStatement.bindString(2, staffInfo.getName());
                // An empty small portrait falls back to the big one, for deleted users here and
                // for live staff below.
                if (TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
                    deletedUserStatement.bindString(3, staffInfo.getPortraitBigUrl());
                } else {
                    deletedUserStatement.bindString(3, staffInfo.getPortraitUrl());
                }
                deletedUserStatement.bindString(4, staffInfo.getPortraitBigUrl());
                deletedUserStatement.executeInsert();

                deletedStaffStatement.clearBindings();
                deletedStaffStatement.bindString(1, staffInfo.getUserId());
                deletedStaffStatement.executeUpdateDelete();
                deletedContactsStatement.clearBindings();
                deletedContactsStatement.bindString(1, staffInfo.getUserId());
                deletedContactsStatement.executeUpdateDelete();
            } else {
                // Without clearing, a value from the previous staff would remain bound wherever
                // bindStringIfNotNull skips a null.
                staffStatement.clearBindings();

                //staff_id
                staffStatement.bindString(1, staffInfo.getUserId());

                //email
                bindStringIfNotNull(staffStatement, 2, staffInfo.getEmail());

                //staff name
                staffStatement.bindString(3, staffInfo.getName());

                //mobile
                staffStatement.bindString(4, staffInfo.getMobile());

                //tel
                bindStringIfNotNull(staffStatement, 5, staffInfo.getTel());

                //portrait url
                if (TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
                    staffStatement.bindString(6, staffInfo.getPortraitBigUrl());
                } else {
                    staffStatement.bindString(6, staffInfo.getPortraitUrl());
                }


                //portrait big url
                staffStatement.bindString(7, staffInfo.getPortraitBigUrl());

                //department id
                String departmentId = TextUtils.isEmpty(staffInfo.getDepartmentId()) ? "0" : staffInfo.getDepartmentId();
                // An empty department id becomes "0", as in saveStaffInfoToDb.
                staffStatement.bindString(8, departmentId);
                //company_id
                bindStringIfNotNull(staffStatement, 9, staffInfo.getCompanyId());

                //duty
                bindStringIfNotNull(staffStatement, 10, staffInfo.getDuty());

                //version
                staffStatement.bindLong(11, staffInfo.getVersion());

                //name pinyin initial
                String name_keyword_initial = TextUtils.isEmpty(staffInfo.getName_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_initial();
                staffStatement.bindString(12, name_keyword_initial);

                //name pinyin full
                String name_keyword_full = TextUtils.isEmpty(staffInfo.getName_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_full();
                staffStatement.bindString(13, name_keyword_full);

                //supervisor id
                String supervisorId = TextUtils.isEmpty(staffInfo.getSupervisorId()) ? "" : staffInfo.getSupervisorId();
                staffStatement.bindString(16, supervisorId);

                //user_type
                staffStatement.bindLong(17, staffInfo.getUserType().getValue());

                //supervisor_name
                String supervisorName = TextUtils.isEmpty(staffInfo.getSupervisorName()) ? "" : staffInfo.getSupervisorName();
                staffStatement.bindString(18, supervisorName);

                //state
                staffStatement.bindLong(19, staffInfo.getState().getValue());

                // Stored as 1 for executives and 0 otherwise.
                int executiveInt = 0;
                if (staffInfo.isExecutive()) {
                    executiveInt = 1;
                }
                staffStatement.bindLong(20, executiveInt);

                staffStatement.bindLong(21, staffInfo.getExtra1());
                staffStatement.bindLong(22, staffInfo.getExtra2());
                staffStatement.bindString(23, staffInfo.getExtra3());

                //dutyKeyWordInitial
                String dutyKeyWordInitial = TextUtils.isEmpty(staffInfo.getDuty_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_initial();
                staffStatement.bindString(24, dutyKeyWordInitial);
                //dutyKeyWordFull
                String dutyKeyWordFull = TextUtils.isEmpty(staffInfo.getDuty_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_full();
                staffStatement.bindString(25, dutyKeyWordFull);

                staffStatement.bindString(26, staffInfo.getExtra());
                // A null staff number leaves the parameter unbound, so NULL is stored.
                String staffNo = staffInfo.getStaffNo();
                if (staffNo != null) {
                    staffStatement.bindString(27, staffNo);
                }

                //插入联系人
                staffStatement.executeInsert();
            }
        }

        // Every statement is closed before the transaction is marked successful and ended.
        deletedStaffStatement.close();
        deletedUserStatement.close();
        deletedContactsStatement.close();
        staffStatement.close();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Runs only when the staff already resolves locally. The statement has two shapes. With an
     * alias, its pinyin is written at 23 and 24, and staff_no, extra and uid move to 25 to 27.
     * Without one, staff_no, extra and uid sit at 23 to 25. Any exception is logged, and the
     * transaction is still ended in finally.
     */
    private void updateStaffInfo(final StaffInfo staffInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updateStaffInfo db is not init");
            return;
        }

        StaffInfo originStaffInfo = getStaffInfoFromDB(staffInfo.getUserId());
        //本地没有该联系人信息时不更新
        if (originStaffInfo == null) {
            return;
        }

        SQLiteDatabase writableDB = taskDispatcher.getDbHelper().getWritableDatabase();
        // Example: alias "A" selects the longer SQL, which writes the alias pinyin columns. An
        // empty alias selects the shorter SQL, which leaves those columns untouched.
        String staffSql = TextUtils.isEmpty(staffInfo.getAlias()) ? "UPDATE t_staff SET email = ?, name = ?, mobile = ?, tel = ?, portrait_url = ?, portrait_big_url = ?, depart_id = ?, company_id = ?, duty = ?, version = ?, name_pinyin_initial = ?, name_pinyin_full = ?, supervisor_id = ?, user_type = ?, supervisor_name = ?, state = ?, executive_level = ?, int_p1 = ?, int_p2 = ?, vchar_p3 = ?, duty_pinyin_initial = ?, duty_pinyin_full = ?, staff_no = ?,extra = ? where uid = ? " : "UPDATE t_staff SET email = ?, name = ?, mobile = ?, tel = ?, portrait_url = ?, portrait_big_url = ?, depart_id = ?, company_id = ?, duty = ?, version = ?, name_pinyin_initial = ?, name_pinyin_full = ?, supervisor_id = ?, user_type = ?, supervisor_name = ?, state = ?, executive_level = ?, int_p1 = ?, int_p2 = ?, vchar_p3 = ?, duty_pinyin_initial = ?, duty_pinyin_full = ?, alias_pinyin_initial = ?, alias_pinyin_full = ?, staff_no = ?,extra = ? where uid = ? ";

        writableDB.beginTransaction();
        SQLiteStatement statement = writableDB.compileStatement(staffSql);

        statement.clearBindings();
        //email
        bindStringIfNotNull(statement, 1, staffInfo.getEmail());
        //staff name
        bindStringIfNotNull(statement, 2, staffInfo.getName());

        bindStringIfNotNull(statement, 3, staffInfo.getMobile());
        bindStringIfNotNull(statement, 4, staffInfo.getTel());

        //portrait url
        if (TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
            bindStringIfNotNull(statement, 5, staffInfo.getPortraitBigUrl());
        } else {
            statement.bindString(5, staffInfo.getPortraitUrl());
        }
        bindStringIfNotNull(statement, 6, staffInfo.getPortraitBigUrl());

        //department id
        String departmentId = TextUtils.isEmpty(staffInfo.getDepartmentId()) ? "0" : staffInfo.getDepartmentId();
        // An empty department id is stored as "0".
        statement.bindString(7, departmentId);

        //company_id
        bindStringIfNotNull(statement, 8, staffInfo.getCompanyId());

        bindStringIfNotNull(statement, 9, staffInfo.getDuty());
        statement.bindLong(10, staffInfo.getVersion());

        //name pinyin initial
        String name_keyword_initial = TextUtils.isEmpty(staffInfo.getName_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_initial();
        statement.bindString(11, name_keyword_initial);

        //name pinyin full
        String name_keyword_full = TextUtils.isEmpty(staffInfo.getName_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getName()) : staffInfo.getName_keyword_full();
        statement.bindString(12, name_keyword_full);

        //supervisor id
        String supervisorId = TextUtils.isEmpty(staffInfo.getSupervisorId()) ? "" : staffInfo.getSupervisorId();
        statement.bindString(13, supervisorId);

        statement.bindLong(14, staffInfo.getUserType().getValue());
        //supervisor_name
        String supervisorName = TextUtils.isEmpty(staffInfo.getSupervisorName()) ? "" : staffInfo.getSupervisorName();
        statement.bindString(15, supervisorName);

        statement.bindLong(16, staffInfo.getState().getValue());

        statement.bindLong(17, staffInfo.isExecutive() ? 1 : 0);

        statement.bindLong(18, staffInfo.getExtra1());
        statement.bindLong(19, staffInfo.getExtra2());
        bindStringIfNotNull(statement, 20, staffInfo.getExtra3());

        //dutyKeyWordInitial
        String dutyKeyWordInitial = TextUtils.isEmpty(staffInfo.getDuty_keyword_initial()) ? SearchUtils.initialSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_initial();
        statement.bindString(21, dutyKeyWordInitial);
        //dutyKeyWordFull
        String dutyKeyWordFull = TextUtils.isEmpty(staffInfo.getDuty_keyword_full()) ? SearchUtils.fullSearchableString(staffInfo.getDuty()) : staffInfo.getDuty_keyword_full();
        statement.bindString(22, dutyKeyWordFull);
        // The parameter indexes below shift by two between the alias and non-alias forms of the
        // statement.
        if (!TextUtils.isEmpty(staffInfo.getAlias())) {
            statement.bindString(23, SearchUtils.initialSearchableString(staffInfo.getAlias()));
            statement.bindString(24, SearchUtils.fullSearchableString(staffInfo.getAlias()));

            if (staffInfo.getStaffNo() != null) {
                statement.bindString(25, staffInfo.getStaffNo());
            }

            // Concatenating with "" turns a null extra into the text "null".
            statement.bindString(26, "" + staffInfo.getExtra());
            statement.bindString(27, staffInfo.getUserId());
        } else {
            if (staffInfo.getStaffNo() != null) {
                statement.bindString(23, staffInfo.getStaffNo());
            }

            statement.bindString(24, "" + staffInfo.getExtra());
            statement.bindString(25, staffInfo.getUserId());
        }

        try {
            statement.executeUpdateDelete();
        } catch (Exception e) {
            Log.e("updateStaffInfo", "exception", e);
        } finally {
            statement.close();
            writableDB.setTransactionSuccessful();
            writableDB.endTransaction();
        }

    }

    /**
     * Upserts the robot with its name pinyin computed by SearchUtils, so
     * searchRobotFromDBByKeyword can match it by pinyin.
     */
    private void saveRobotInfoToDB(UserBasicInfo userBasicInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveRobotInfoToDB db is not init");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        String sql = "INSERT OR REPLACE INTO t_robot(uid, name, portrait_url, user_type,name_pinyin_initial,name_pinyin_full) VALUES(?, ?, ?, ?, ?, ?)";
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindString(1, userBasicInfo.getId());
        statement.bindString(2, userBasicInfo.getName());
        statement.bindString(3, userBasicInfo.getPortraitUrl());
        statement.bindLong(4, userBasicInfo.getUserType().getValue());
        statement.bindString(5, SearchUtils.initialSearchableString(userBasicInfo.getName()));
        statement.bindString(6, SearchUtils.fullSearchableString(userBasicInfo.getName()));
        statement.executeInsert();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * POSTs the ids and stores the reply through saveDiffStaff, so staff flagged as deleted move
     * to t_deleted_user. The callback gets the reply's list, which can be null when the body has
     * none, or an empty list when there is no body at all.
     */
    public void getBatchStaffInfoFromServer(final List<String> staffIdList, final Callback<List<StaffInfo>> callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("ids", staffIdList);
        taskDispatcher.getHttpClientHelper().post(STAFF_BATCH, map, new HttpClientHelper.Callback<InternalStaffList>() {
            @Override
            public void onSuccess(InternalStaffList staffList) {
                if (staffList != null && staffList.getStaffInfoList() != null) {
                    saveDiffStaff(staffList.getStaffInfoList());
                }

                if (callback != null) {
                    callback.onSuccess(staffList != null ? staffList.getStaffInfoList() : new ArrayList<StaffInfo>());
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
     * 通过受限方式获取联系人信息
     */
    private void getStaffInfoAsRestricted(String userId, final SimpleResultCallback<StaffInfo> callback) {
        // Used when the single-staff endpoint answers NOT_PERMITTED. It asks the batch endpoint
        // for the one id and reports the first staff returned, and an empty result produces no
        // callback.
        List<String> userIds = new ArrayList<>();
        userIds.add(userId);
        getBatchStaffInfoFromServer(userIds, new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                if (staffInfos != null && staffInfos.size() > 0) {
                    if (callback != null) {
                        callback.onSuccess(staffInfos.get(0));
                    }
                }

            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 通过extra3字段获取联系人信息列表
     */
    public void searchStaffInfoByExtra3(final String extra3, final SimpleResultCallback<List<StaffInfo>> callback) {
        // An empty value fails at once. Otherwise the exact-match lookup runs on the work handler,
        // and the list, possibly empty, goes to the callback.
        if (TextUtils.isEmpty(extra3)) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<StaffInfo> infoList = getContactsByExtra3FromDB(extra3);
                if (callback != null) {
                    callback.onSuccess(infoList);
                }
            }
        });
    }


    /**
     * Exact match on vchar_p3, with the value placed inside a quoted literal after its quotes
     * are doubled. Columns are read by name, so their order in the SELECT does not
     * matter.
     */
    private List<StaffInfo> getContactsByExtra3FromDB(String extra3) {
        List<StaffInfo> staffInfoList = new ArrayList<>();
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getContactsByExtra3FromDB db is not init");
            return staffInfoList;
        }
        if (TextUtils.isEmpty(extra3)) {
            return staffInfoList;
        }

        String listStaffWhereSql = "SELECT t_staff.uid,\n" +
                "       t_staff.email,\n" +
                "       t_staff.name,\n" +
                "       t_staff.mobile,\n" +
                "       t_staff.tel,\n" +
                "       t_staff.portrait_url,\n" +
                "       t_staff.portrait_big_url,\n" +
                "       t_staff.depart_id,\n" +
                "       t_staff.company_id,\n" +
                "       t_staff.duty,\n" +
                "       t_staff.version,\n" +
                "       t_staff.user_type,\n" +
                "       t_depart.depart_path,\n" +
                "       t_depart.manager_id, \n" +
                "       t_depart.name AS depart_name,\n" +
                "       t_staff.alias,\n" +
                "       t_staff.supervisor_id,\n" +
                "       t_staff.supervisor_name,\n" +
                "       t_staff.int_p1,\n" +
                "       t_staff.int_p2,\n" +
                "       t_staff.vchar_p3,\n" +
                "       t_staff.executive_level,\n" +
                "       t_staff.extra\n" +
                "FROM t_staff\n" +
                "LEFT JOIN t_depart ON t_staff.depart_id = t_depart.uid\n" +
                "LEFT JOIN t_fav_contact ON t_staff.uid = t_fav_contact.contact_id \n" +
                "WHERE t_staff.vchar_p3 = '" + extra3.replace("'", "''") + "'";

        SQLiteDatabase readAbleDB = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = readAbleDB.rawQuery(listStaffWhereSql, null);
        StaffInfo staffInfo = null;
        while (cursor.moveToNext()) {
            staffInfo = new StaffInfo();
            staffInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
            staffInfo.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            staffInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            staffInfo.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
            staffInfo.setTel(cursor.getString(cursor.getColumnIndex("tel")));
            staffInfo.setPortraitUrl(cursor.getString(cursor.getColumnIndex("portrait_url")));
            staffInfo.setPortraitBigUrl(cursor.getString(cursor.getColumnIndex("portrait_big_url")));
            staffInfo.setDepartmentId(cursor.getString(cursor.getColumnIndex("depart_id")));
            staffInfo.setCompanyId(cursor.getString(cursor.getColumnIndex("company_id")));
            staffInfo.setManagerId(cursor.getString(cursor.getColumnIndex("manager_id")));
            staffInfo.setDepartmentName(cursor.getString(cursor.getColumnIndex("depart_name")));
            staffInfo.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
            staffInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
            staffInfo.setUserType(UserType.valueOf(cursor.getInt(cursor.getColumnIndex("user_type"))));
            staffInfo.setDepartPath(cursor.getString(cursor.getColumnIndex("depart_path")));
            staffInfo.setAlias(cursor.getString(cursor.getColumnIndex("alias")));
            staffInfo.setSupervisorId(cursor.getString(cursor.getColumnIndex("supervisor_id")));
            staffInfo.setSupervisorName(cursor.getString(cursor.getColumnIndex("supervisor_name")));
            staffInfo.setExtra1(cursor.getInt(cursor.getColumnIndex("int_p1")));
            staffInfo.setExtra2(cursor.getInt(cursor.getColumnIndex("int_p2")));
            staffInfo.setExtra3(cursor.getString(cursor.getColumnIndex("vchar_p3")));
            int executiveInt = cursor.getInt(cursor.getColumnIndex("executive_level"));
            boolean executive = false;
            if (executiveInt == 1) {
                executive = true;
            }
            staffInfo.setExecutive(executive);
            staffInfo.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
            staffInfoList.add(staffInfo);
        }

        cursor.close();
        return staffInfoList;
    }


    /**
     * Returns true for each staff that should be kept in the star-contact list.
     */
    public interface Filter {
        boolean filter(StaffInfo staffInfo);
    }

    /**
     * Returns true for each search hit that should be kept. It runs after paging in the local
     * search.
     */
    public interface SearchFilter {
        boolean filter(SearchStaffInfo searchStaffInfo);
    }

    /**
     * Notified after the star-contact list has been refetched following a Fav_Contact_Updated
     * message, or by onStarContactChanged.
     */
    public interface StarContactChangedObserver extends ITaskObserver {
        void onStarContactChanged();
    }

    /**
     * Notifies every star-contact observer on the caller's thread without touching the database.
     */
    public void onStarContactChanged() {
        for (StarContactChangedObserver observer : starContactChangedObservers) {
            observer.onStarContactChanged();
        }
    }

    public void addStarContactChangedObserver(StarContactChangedObserver observer) {
        starContactChangedObservers.add(observer);
    }

    public void removeStarContactChangedObserver(StarContactChangedObserver observer) {
        starContactChangedObservers.remove(observer);
    }

    public interface StaffChangedObserver extends ITaskObserver {
        void onChanged(StaffInfo staffInfo);
    }

    /**
     * Needs the list that onInit creates. Each registered observer receives the staff refetched
     * after a Staff_Updated message.
     */
    public void addStaffChangedObserverObserver(StaffChangedObserver observer) {
        staffChangedObservers.add(observer);
    }

    public void removeStaffChangedObserver(StaffChangedObserver observer) {
        staffChangedObservers.remove(observer);
    }

    /**
     * Forwards directly to taskDispatcher. Nothing is written to t_staff here.
     */
    public void updateCurrentUserInfo(StaffInfo staffInfo) {
        taskDispatcher.updateCurrentUserInfo(staffInfo);
    }

    /**
     * The result is posted as a HomePageEvent rather than returned: true with the info on success,
     * false with the error code on failure.
     */
    public void getStaffHomePageVisible(String mdmCode) {
        Map<String, String> queryData = new HashMap<>();
        queryData.put("mdmCode", mdmCode);
        taskDispatcher.getHttpClientHelper().post(STAFF_HOME_PAGE_VISIBLE, queryData, new HttpClientHelper.Callback<HomePageInfo>() {
            @Override
            public void onSuccess(HomePageInfo homePageInfo) {
                EventBus.getDefault().post(new Event.HomePageEvent(true, null, homePageInfo));
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                EventBus.getDefault().post(new Event.HomePageEvent(false, errorCode, null));
            }
        });
    }

    /**
     * Sends the text as "content", then posts a UserComplainEvent, true on success or false with
     * the error code.
     */
    public void submitUserComplain(String content) {
        Map<String, String> queryData = new HashMap<>();
        queryData.put("content", content);
        taskDispatcher.getHttpClientHelper().post(USER_COMPLAIN, queryData, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                EventBus.getDefault().post(new Event.UserComplainEvent(true, null));
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                EventBus.getDefault().post(new Event.UserComplainEvent(false, errorCode));
            }
        });
    }

    /**
     * Sends an empty map and only logs the outcome. Nothing is posted or stored, and it returns
     * early when taskDispatcher is null.
     */
    public void createTeamsManualCustomer() {
        Map<String, String> queryData = new HashMap<>();
        if (taskDispatcher == null) {
            return;
        }

        taskDispatcher.getHttpClientHelper().post(TEAMS_MANUAL_CUSTOMER, queryData, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                RLog.d(TAG, gsonBaseInfo.getMsg());
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RLog.e(TAG, errorCode.getMessage());
            }
        });
    }

    /**
     * The messageId and input text are copied onto the result, so subscribers can tie the
     * OgUrlParserEvent to its originating message. A failure posts a fresh info object with the
     * same two fields and no parsed URL.
     */
    public void requestOgUrlAnalysize(String url, String inputText, int messageId) {
        Map<String, String> queryData = new HashMap<>();
        queryData.put("url", url);
        taskDispatcher.getHttpClientHelper().post(ANALYSIZE_OG_URL, queryData, new HttpClientHelper.Callback<OgUrlParserInfo>() {
            @Override
            public void onSuccess(OgUrlParserInfo ogUrlParserInfo) {
                ogUrlParserInfo.setMessageId(messageId);
                ogUrlParserInfo.setInputText(inputText);
                ogUrlParserInfo.setInputParseUrl(url);
                EventBus.getDefault().post(new Event.OgUrlParserEvent(true, null, ogUrlParserInfo));
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                OgUrlParserInfo ogUrlParserInfo = new OgUrlParserInfo();
                ogUrlParserInfo.setMessageId(messageId);
                ogUrlParserInfo.setInputText(inputText);
                EventBus.getDefault().post(new Event.OgUrlParserEvent(false, errorCode, ogUrlParserInfo));
            }
        });
    }

    /**
     * A failure posts an UpdateTodoMessageEvent with 0, so listeners see a count either way.
     */
    public void requestTaskTodoNum() {
        Map<String, String> queryData = new HashMap<>();
        taskDispatcher.getHttpClientHelper().post(QUERY_TASK_TODO_NUM_URL, queryData, new HttpClientHelper.Callback<TaskTodoNum>() {
            @Override
            public void onSuccess(TaskTodoNum taskTodoNum) {
                EventBus.getDefault().post(new Event.UpdateTodoMessageEvent(taskTodoNum.getTaskNum()));
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                EventBus.getDefault().post(new Event.UpdateTodoMessageEvent(0));
            }
        });
    }

    /**
     * GETs the card for the mdmCode and posts a ContactCardEvent, true with the card or false with
     * the error code.
     */
    public void requestPersonalCard(String mdmCode) {
        Map<String, String> queryData = new HashMap<>();
        queryData.put("mdmCode", mdmCode);
        taskDispatcher.getHttpClientHelper().get(QUERY_PERSONAL_CARD, queryData, new HttpClientHelper.Callback<ContactCard>() {
            @Override
            public void onSuccess(ContactCard contactCard) {
                EventBus.getDefault().post(new Event.ContactCardEvent(true, contactCard, null));
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                EventBus.getDefault().post(new Event.ContactCardEvent(false, null, errorCode));
            }
        });
    }

    /**
     * 通信录更新联系人信息后，更新聊天页面等处用于展示的联系人缓存信息
     */
    public void refreshCacheUserInfo(StaffInfo staffInfo) {
        // The name, portrait and extra are copied as stored. The alias is not applied here, unlike
        // in updateStaffAliasToChatsList.
        UserInfo userInfo = new UserInfo(staffInfo.getUserId(), staffInfo.getName(), Uri.parse(staffInfo.getPortraitUrl()));
        userInfo.setExtra(staffInfo.getExtra());
        RongIM.getInstance().refreshUserInfoCache(userInfo);
    }
}

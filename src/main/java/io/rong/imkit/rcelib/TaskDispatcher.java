/*
 * Coordinates a set of ITask modules through the login lifecycle: tasks are added with init, and
 * login, logout, connection, database and config events are then passed to the registered tasks.
 * loginSuccess opens the per-user database through DbHelper and asks each task how many sync steps
 * it needs, keeping those counts in syncDataRecord. It then starts each task's sync on the work
 * handler. handleSyncResult counts results down, and the callback removes finished tasks, so a
 * non-cache login reports success on the UI handler only once the record empties. curTaskState
 * gates reLogin, connectSuccess and onDatabaseOpened, which act only in LOGIN, and reported HTTP
 * codes are mapped to re-login types.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.interceptor.CommonInterfacesManagerUtils;
import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.LoginInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.config.ConfigInfo;
import io.rong.imkit.rcelib.db.DbHelper;
import io.rong.imkit.rcelib.db.DbHelperCallback;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.net.HttpClientHelper;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class TaskDispatcher implements CommonInterfacesManagerUtils.ResponseCodeListener {

    private final static String TAG = TaskDispatcher.class.getSimpleName();

    private final Application application;
    private Context context;
    private StaffInfo curUser;
    /**
     * Copy-on-write set, so the loops here can iterate while another thread adds a task; adding an
     * equal task twice keeps one entry.
     */
    private Set<ITask> taskList;
    /**
     * Replaced under the monitor in initDbHelper but read without it by getDbHelper and
     * deleteDatabase, which is why it is volatile.
     */
    private volatile DbHelper dbHelper;
    private Handler workHandler;
    private Handler uiHandler;
    /**
     * Null until init runs; reLogin, connectSuccess and onDatabaseOpened call equals on it, so
     * init must come first.
     */
    private TaskState curTaskState;
    private HttpClientHelper httpClientHelper;
    /**
     * Remaining sync steps per task for the current login; rebuilt by every loginSuccess and null
     * before the first one, in which case handleSyncResult returns at once.
     */
    private Map<ITask, Integer> syncDataRecord;
    private DbHelperCallback dbHelperCallback;
    /**
     * Result of the most recent database check; null until initDB or loginSuccess has run.
     */
    private RceErrorCode isDatabaseAvalible;

    TaskDispatcher(Application application, HttpClientHelper httpClientHelper, Handler workHandler, Handler uiHandler, DbHelperCallback dbHelperCallback) {
        SLog.d("Teams-Log", TAG, "初始化--TaskDispatcher#构造方法");
        this.taskList = new CopyOnWriteArraySet<>();
        this.application = application;
        this.context = application.getApplicationContext();
        this.httpClientHelper = httpClientHelper;
        this.workHandler = workHandler;
        this.uiHandler = uiHandler;
        this.dbHelperCallback = dbHelperCallback;
        // Registering here routes every response code reported by the common network layer to
        // onResponseCode for the whole life of this dispatcher.
        CommonInterfacesManagerUtils.getInstance().addResponseCodeListener(this);
    }

    /**
     * Every call resets the state to INIT, then hands the task the application and this dispatcher
     * so it can reach the handlers, HTTP helper and database.
     */
    public void init(ITask task) {
        curTaskState = TaskState.INIT;
        taskList.add(task);
        task.onInit(application, this);
    }

    /**
     * Lazily restores curUser from the user cache when it is null and a cached user id exists; it
     * does not open a database, and it returns null when neither source has a user.
     */
    public StaffInfo getCurrentUserInfo() {
        if (curUser == null && context != null) {
            String currentUserId = CacheManager.getInstance().getUserId();
            if (!TextUtils.isEmpty(currentUserId)) {
                SLog.w("Teams-Log", TAG, "getCurrentUserInfo: curUser为null，尝试从数据库恢复");
                StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(currentUserId);
                if (staffInfo != null) {
                    curUser = staffInfo;
                    SLog.d("Teams-Log", TAG, "getCurrentUserInfo: 成功从数据库恢复curUser");
                }
            }
        }
        return curUser;
    }

    public RceErrorCode isDatabaseAvalible() {
        return isDatabaseAvalible;
    }

    public void updateCurrentUserInfo(StaffInfo curUser) {
        this.curUser = curUser;
    }

    /**
     * The database is reopened only when there is no current user or the id differs; with curUser
     * "u1" and userId "u1" nothing is reopened and the answer reflects the earlier check. True
     * needs a user, a helper and a SUCCESS check.
     */
    synchronized boolean initDB(String userId) {
        SLog.d("Teams-Log", TAG, "initDB : " + userId + ", curUser = " + curUser);
        // An empty id returns false without touching any state.
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        if (curUser == null || !curUser.getUserId().equals(userId)) {
            isDatabaseAvalible = initDbHelper(context, userId, dbHelperCallback);
            if (isDatabaseAvalible == RceErrorCode.SUCCESS) {
                curUser = UserDataCacheManager.getInstance().getStaffInfo(userId);
            }
        }
        return curUser != null && dbHelper != null && (isDatabaseAvalible == RceErrorCode.SUCCESS);
    }

    /**
     * Wraps the caller's callback so that a null callback is tolerated. An open failure then also
     * reports DB_VALID as a login failure to every registered task.
     */
    private synchronized RceErrorCode initDbHelper(Context context, String userId, final DbHelperCallback dbHelperCallback) {
        SLog.d("Teams-Log", TAG, "initDbHelper: userId=" + userId + ", dbHelper=" + dbHelper);
        //已有数据库时，需要先close数据库，再重新创建
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        dbHelper = new DbHelper(context, userId, new DbHelperCallback() {

            @Override
            public void onCreate(SQLiteDatabase db) {
                if (dbHelperCallback != null) {
                    dbHelperCallback.onCreate(db);
                }

            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (dbHelperCallback != null) {
                    dbHelperCallback.onUpgrade(db, oldVersion, newVersion);
                }
            }

            @Override
            public String onQueryPassword() {
                if (dbHelperCallback != null) {
                    return dbHelperCallback.onQueryPassword();
                }
                return "";
            }

            @Override
            public void onDatabaseOpenFailed() {
                if (dbHelperCallback != null) {
                    dbHelperCallback.onDatabaseOpenFailed();
                }
                SLog.e("Teams-Log", TAG, "数据库初始化失败，可能已经损坏");
                if (taskList != null && taskList.size() > 0) {
                    for (ITask item : taskList) {
                        item.onLoginFail(ErrorCodeResult.DB_VALID, null);
                    }
                }
            }
        });
        // The result is stored in the field as well as returned, so initDB and loginSuccess both
        // see the latest check.
        isDatabaseAvalible = dbHelper.checkDatabaseAvalible();
        SLog.e("Teams-Log", TAG, "数据库状态====" + isDatabaseAvalible.name());
        return isDatabaseAvalible;
    }

    /**
     * Counts one sync step down per acceptable result and reports through the given callback. A
     * task absent from the record has offset 0 and is ignored, so neither success nor failure
     * fires for it. A failure leaves the record unchanged.
     */
    synchronized void handleSyncResult(ITask.SyncDataResultCallback callback, ITask task, long version, RceErrorCode code) {
        if (syncDataRecord == null) {
            return;
        }
        Integer integer = syncDataRecord.get(task);
        int syncOffset = integer != null ? integer.intValue() : 0;
        SLog.i("Teams-Log", TAG, task.TAG + " syncResult : offset = " + syncOffset + ", version = " + version + ", errorCode = " + code, true);
        if (syncOffset != 0) {
            // Acceptable means SUCCESS, NOT_MODIFIED or a positive version, unless the code is
            // USER_NO_LOGIN or USER_UNAUTHORIZED. For example, version 5 with another error code
            // still counts.
            if ((code.equals(RceErrorCode.SUCCESS) || version > 0 || code.equals(RceErrorCode.NOT_MODIFIED)) && !code.equals(RceErrorCode.USER_NO_LOGIN) && !code.equals(RceErrorCode.USER_UNAUTHORIZED)) {
                // With a recorded offset of 2, the first result stores 1; the second reaches 0 and
                // calls onSyncDataSuccess instead of storing.
                --syncOffset;
                if (syncOffset == 0) {
                    callback.onSyncDataSuccess(task);
                } else {
                    syncDataRecord.put(task, syncOffset);
                }
            } else {
                callback.onSyncDataFail(task, code);
            }
        }
    }

    /**
     * With cacheLogin the database is treated as available and each task gets onLoginSuccess right
     * away in the loop below. Otherwise the database is reopened, and onLoginSuccess waits until
     * every recorded sync has finished.
     */
    public void loginSuccess(final String token, final StaffInfo myInfo, final boolean cacheLogin) {
        if (myInfo != null) {
            SLog.e("Teams-Log", TAG, "初始化loginSuccess : 部门id : " + myInfo.getUserId() + "==" + myInfo.getDepartmentId() + ", cacheLogin = " + cacheLogin);
        }
        curUser = myInfo;
        curTaskState = TaskState.LOGIN;
        // Replaces any earlier login's record, so counts left over from a previous session cannot
        // complete this one.
        syncDataRecord = new HashMap<>(taskList.size());
        if (!cacheLogin) {
            // Without user info the database is the one of the cached user id, as in
            // getCurrentUserInfo.
            isDatabaseAvalible = initDbHelper(context, myInfo != null ? myInfo.getUserId() : CacheManager.getInstance().getUserId(), dbHelperCallback);
        } else {
            isDatabaseAvalible = RceErrorCode.SUCCESS;
        }
        Log.d(TAG, "初始化数据库初始化loginSuccess: 数据库初始化结果");
        // Only DB_VALID aborts the login; any other non-success code still goes on to syncing.
        if (isDatabaseAvalible == RceErrorCode.DB_VALID) {
            SLog.e("Teams-Log", "LoginViewModel", "数据库初始化失败", true);
            if (taskList != null && taskList.size() > 0) {
                for (ITask item : taskList) {
                    item.onLoginFail(ErrorCodeResult.DB_VALID, null);
                }
            }
            return;
        }
        Log.d(TAG, "数据库初始化loginSuccess: FTS init");

        saveStaffInfoToDb(myInfo);

        UserDataCacheManager.getInstance().preLoadUserCache();

        // Tasks reporting zero steps are not recorded, so they never hold back the success
        // broadcast.
        for (ITask task : taskList) {
            int offset;
            if (myInfo != null) {
                offset = task.onSyncDataCount(myInfo.getUserType());
            } else {
                offset = task.onSyncDataCount(UserType.STAFF);
            }
            if (offset != 0) {
                syncDataRecord.put(task, offset);
            }
            //缓存登陆时直接回调登录成功
            if (cacheLogin) {
                task.onLoginSuccess(token, curUser);
            }
        }

        // Sync preparation runs on the work handler; login results are posted back to the UI
        // handler.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ITask task : taskList) {
                    SLog.d("Teams-Log", TAG, "prepareSyncData : " + task.TAG + "   ===" + (myInfo != null ? myInfo.getUserType() : UserType.STAFF), true);
                    task.onPrepareSyncData(myInfo != null ? myInfo.getUserType() : UserType.STAFF, new ITask.SyncDataResultCallback() {
                        @Override
                        void onSyncDataSuccess(final ITask task) {
                            // The success broadcast is posted when this removal empties the
                            // record; later calls find it empty and skip, so it goes out once per
                            // record.
                            if (syncDataRecord.size() != 0) {
                                syncDataRecord.remove(task);
                                //非缓存登陆时，全部同步完成后回调登录成功
                                if (syncDataRecord.size() == 0 && !cacheLogin) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (ITask task : taskList) {
                                                task.onLoginSuccess(token, curUser);
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        void onSyncDataFail(final ITask task, final RceErrorCode result) {
                            SLog.e("Teams-Log", TAG, task.TAG + " sync " + result + "  cacheLogin:" + cacheLogin, true);
                            //缓存登陆不需要再回调错误信息
                            if (!cacheLogin) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The RceErrorCode is converted into an ErrorCodeResult,
                                        // and every task is told, not only the one whose sync
                                        // failed.
                                        loginFail(task, ErrorCodeResult.valueOf(result.getValue(), result.getMessage()), null);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    private void saveStaffInfoToDb(final StaffInfo myInfo) {
        if (myInfo == null) {
            return;
        }
        UserTask userTask = UserTask.getInstance();
        userTask.saveStaffInfoToDb(myInfo);
    }

    /**
     * The task argument is used only in the log line; the failure goes to every registered task.
     */
    void loginFail(ITask task, ErrorCodeResult result, LoginInfo info) {
        SLog.d("Teams-Log", TAG, "loginFail : " + task.TAG + "===" + result.errorCode + "====" + result.errorMsg, true);
        for (ITask t : taskList) {
            t.onLoginFail(result, info);
        }
    }

    /**
     * Tasks are notified and cookies and pending requests dropped only from LOGIN, but the state
     * becomes LOGOUT regardless. A burst of auth errors from several in-flight requests therefore
     * triggers the notification once.
     */
    synchronized void reLogin(ITask.ReLoginType type) {
        SLog.d("Teams-Log", TAG, "reLogin : curState = " + curTaskState);

        if (curTaskState.equals(TaskState.LOGIN)) {
            for (ITask task : taskList) {
                task.onReLogin(type);
            }
            httpClientHelper.clearAllCookie();
            httpClientHelper.cancelAllRequest();
        }
        curTaskState = TaskState.LOGOUT;
    }

    /**
     * Ignored unless the dispatcher is in LOGIN.
     */
    void connectSuccess(String userId) {
        SLog.d("Teams-Log", TAG, "connectSuccess : " + userId);
        if (curTaskState.equals(TaskState.LOGIN)) {
            for (ITask task : taskList) {
                task.onConnectSuccess(userId);
            }
        }
    }

    /**
     * Only the first IMTask met during iteration receives the event; the break stops the loop
     * there.
     */
    void onDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {
        SLog.d("Teams-Log", TAG, "初始化onDatabaseOpened : " + databaseOpenStatus.name(), true);
        if (curTaskState.equals(TaskState.LOGIN)) {
            for (ITask task : taskList) {
                if (task instanceof IMTask) {
                    SLog.d("Teams-Log", TAG, "初始化onDatabaseOpened : " + task.TAG, true);
                    task.onDatabaseOpened(databaseOpenStatus);
                    break;
                }
            }
        }
    }

    /**
     * Unlike connectSuccess, this is delivered in every state.
     */
    void connectFail(RongIMClient.ConnectionErrorCode errorCode) {
        SLog.d("Teams-Log", TAG, "connectFail : " + errorCode, true);
        for (ITask task : taskList) {
            task.onConnectFail(errorCode);
        }
    }

    /**
     * The record is cleared under the monitor because handleSyncResult reads it while
     * synchronized. curUser is cleared only after onLogout, so tasks can still read it during that
     * callback.
     */
    void logout() {
        SLog.d("Teams-Log", TAG, "logout: curTaskState = " + curTaskState);
        curTaskState = TaskState.LOGOUT;
        synchronized (this) {
            if (syncDataRecord != null) {
                syncDataRecord.clear();
            }
        }
        for (ITask task : taskList) {
            task.onLogout();
        }
        curUser = null;
    }

    /**
     * Differs from logout by returning early when already LOGOUT, keeping curUser and calling
     * onInactive instead.
     */
    void inactive() {
        SLog.d("Teams-Log", TAG, "inactive: curTaskState = " + curTaskState);
        if (curTaskState == TaskState.LOGOUT) return;

        curTaskState = TaskState.LOGOUT;
        synchronized (this) {
            if (syncDataRecord != null) {
                syncDataRecord.clear();
            }
        }
        for (ITask task : taskList) {
            task.onInactive();
        }
    }

    public void refreshFeatureConfig(ConfigInfo configInfo) {
        for (ITask task : taskList) {
            task.onRefreshFeatureConfig(configInfo);
        }
    }

    public HttpClientHelper getHttpClientHelper() {
        return httpClientHelper;
    }

    public DbHelper getDbHelper() {
        return dbHelper;
    }

    public Handler getWorkHandler() {
        return workHandler;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    private enum TaskState {
        INIT,
        LOGIN,
        LOGOUT
    }

    /**
     * The file name comes from CacheManager's user id, and nothing is deleted while no helper
     * exists.
     */
    public void deleteDatabase() {
        if (dbHelper != null) {
            dbHelper.deleteDatabase(BaseApplication.application,
                    DbHelper.getDatabaseName(CacheManager.getInstance().getUserId()));
        }
    }

    /**
     * A null or empty code is ignored; otherwise the numeric code is mapped through
     * RceErrorCode.valueOf and passed to intercept.
     */
    @Override
    public void onResponseCode(String code, String url) {
        if (!TextUtils.isEmpty(code)) {
            //string转int有风险
            int codeInt = Integer.parseInt(code);
            SLog.d("Teams-Log", TAG, "intercept onResponseCode: 从下向上传过来的code:" + codeInt + " 对应url:" + url, true);
            intercept(RceErrorCode.valueOf(codeInt));
        }
    }

    /**
     * 需要重新登录的状态进行拦截，重新登录
     */
    public void intercept(RceErrorCode retErrorCode) {
        // USER_NO_LOGIN, USER_UNAUTHORIZED, the two gateway login codes and the two account codes
        // each select a distinct ReLoginType; any other code falls to default and does nothing.
        switch (retErrorCode) {
            case USER_NO_LOGIN:
                reLogin(ITask.ReLoginType.TYPE_NOT_LOGIN);
                break;
            case USER_UNAUTHORIZED:
                SLog.i("Teams-Log", TAG, "intercept : " + retErrorCode);
                reLogin(ITask.ReLoginType.TYPE_LOGIN_EXPIRED);

                break;
            case GETWAY_NO_LOGIN:
                SLog.i("Teams-Log", TAG, "intercept : " + retErrorCode);
                reLogin(ITask.ReLoginType.TYPE_GETWAY_LOGIN_EXPIRED);
                break;
            case GETWAY_TOKEN_INVALIDITY:
                SLog.i("Teams-Log", TAG, "intercept : " + retErrorCode);
                reLogin(ITask.ReLoginType.TYPE_TOKEN_AUTHENTICATION_FAILURE);

                break;
            case GETWAY_USER_ACCOUNT_NOT_EXIST:
                reLogin(ITask.ReLoginType.TYPE_ACCOUNT_NO_EXIST);
                break;
            case GETWAY_USER_ACCOUNT_STOP_USING:
                reLogin(ITask.ReLoginType.TYPE_ACCOUNT_STOP_USING);
                break;
            default:
                break;
        }
    }
}

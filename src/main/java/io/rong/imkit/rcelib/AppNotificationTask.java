/*
 * Keeps local state for in-app application notifications and daily pop-up tasks, and wraps the
 * server endpoints for entry permission, read reports and task details. In onInit it registers a
 * receive router with IMTask that turns update and read notice messages into an
 * AppNotificationInfo, chooses its status from the appSign, writes it to t_app_notification_status
 * and posts it on EventBus as two events. Rows in the two notification tables are keyed by a hash
 * of uid concatenated with appSign, so later writes for the same pair target the same key. Daily
 * tasks fetched from the server replace the whole t_daily_task table, and the local query returns
 * only active rows whose time window contains the current time, ordered by priority. Most methods
 * check the inherited taskDispatcher and its DB helper first and return early, with null, an empty
 * list or a failure callback, when either is missing.
 */
package io.rong.imkit.rcelib;

import android.annotation.SuppressLint;
import android.app.Application;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.JsonUtils;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.tencent.smtt.utils.Md5Utils;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.message.AppReadNoticeMessage;
import io.rong.imkit.message.AppUpdateNoticeMessage;
import io.rong.imkit.model.AppEntryPermission;
import io.rong.imkit.model.AppNotificationInfo;
import io.rong.imkit.model.AppNotificationStatus;
import io.rong.imkit.model.AppNotificationUpdateInfo;
import io.rong.imkit.model.DailyTaskDetailsContentInfo;
import io.rong.imkit.model.DailyTaskDetailsInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.response.DailyTaskDataRepo;
import io.rong.imkit.rcelib.db.VersionHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AppNotificationTask extends ITask {

    /**
     * Relative endpoint paths handed to the dispatcher's HTTP helper. cancelAllRequest also uses
     * the first two as keys to cancel in-flight calls, so renaming them changes what gets
     * cancelled.
     */
    public static final String URL_GET_APP_ENTRY_PERMISSION = "/rce-app/appSystem/getAppEntryPermission";
    public static final String URL_APP_ENTRY_READED = "/rce-app/appSystem/read";
    public static final String URL_APP_ARTICLE_READED = "/rce-app/appArticle/read";
    public static final String URL_GET_T5T_ENTRY_PERMISSION = "/rce-app/appSystem/hasTftEntry";

    /**
     * Daily pop-up task endpoints. Details are fetched with GET and the viewed flag is sent with
     * POST.
     */
    public static final String URL_GET_DAILY_TASK_DETAILS = "/rce-app/pop-ups/task/getDailyTaskDetails";
    public static final String URL_UPDATE_DAILY_TASK_DETAILS_READED = "/rce-app/pop-ups/task/updateViewed";

    /**
     * Returns the single shared instance from SingleTonHolder. The holder class is initialised by
     * the JVM on first access, so the instance is created lazily and only once, even with
     * concurrent callers.
     */
    public static AppNotificationTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * Runs the base task setup, then registers a router that inspects every received IM message
     * for notice content. The router's handlers reach the database through the methods below, and
     * each of those returns early while taskDispatcher or its DB helper is still missing.
     */
    @Override
    protected void onInit(Application application, TaskDispatcher taskDispatcher) {
        super.onInit(application, taskDispatcher);
        // Both notice branches and the fall-through return false, so every message reaches the
        // same result from this router whatever its content type.
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
            @Override
            public boolean onReceived(Message message, int i, boolean b, boolean b1) {
                // Update notices arrive here. Their content is either empty or non-JSON, which is
                // read as a bare signal chosen by appSign, or JSON carrying a button status for
                // meeting receipts.
                if (message.getContent() instanceof AppUpdateNoticeMessage) {
                    AppUpdateNoticeMessage appUpdateNoticeMessage = (AppUpdateNoticeMessage) message.getContent();
                    String appSign = appUpdateNoticeMessage.getAppSign();
                    String updateInfo = appUpdateNoticeMessage.getContent();
                    AppNotificationInfo appNotificationInfo = new AppNotificationInfo();
                    // For an appSign that matches none of the inner branches, nothing in this
                    // block sets a status or sent time. Only the identity fields below are filled
                    // before the object is saved and posted.
                    if (TextUtils.isEmpty(updateInfo) || !JsonUtils.isJson(updateInfo)) {
                        // okr, weekly and t5t are all handled the same way: the notice becomes
                        // UNREAD and is stamped with the message's sent time, which is stored in
                        // the sent_time column.
                        if (TextUtils.equals(appSign, "okr") || TextUtils.equals(appSign, "weekly")) {
                            appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.UNREAD);
                            appNotificationInfo.setSentTime(message.getSentTime());
                        } else if (TextUtils.equals(appSign, "t5t")) {
                            Log.d(TAG, "T5t onReceived: 更新通知消息未读");
                            appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.UNREAD);
                            appNotificationInfo.setSentTime(message.getSentTime());
                        } else if (TextUtils.equals(appSign, "PopUpsTask")){
                            // For PopUpsTask the uid is parsed as the numeric task detail id. A
                            // non-numeric uid makes Long.valueOf throw NumberFormatException out
                            // of onReceived. The local pop-up row is deleted and the notice is
                            // marked CANCEL, with no sent time set.
                            deleteDailyTaskDetailsInfoFromDBById(Long.valueOf(appUpdateNoticeMessage.getUid()));
                            appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.CANCEL);
                        }
                    } else {
                        Log.d(TAG, "onReceived:更新按钮状态： " + updateInfo);
                        // JsonUtils.isJson has already accepted the content, so Gson parses it
                        // into the update info. Only MeetingInvitationReceipt uses the parsed
                        // status; for other appSigns with JSON content the status is left unset.
                        AppNotificationUpdateInfo appNotificationUpdateInfo = new Gson().fromJson(updateInfo, AppNotificationUpdateInfo.class);
                        if (TextUtils.equals(appSign, "MeetingInvitationReceipt")) {
                            // Status codes map as follows: 0 is REFUSE, 1 is ACCEPT, 2 is OVER and
                            // 3 is CANCEL. Any other number leaves the status unset, so a payload
                            // of status 5 is saved with whatever status the new object starts
                            // with.
                            if (appNotificationUpdateInfo.getStatus() == 0) {
                                appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.REFUSE);
                            } else if (appNotificationUpdateInfo.getStatus() == 1) {
                                appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.ACCEPT);
                            } else if (appNotificationUpdateInfo.getStatus() == 2) {
                                appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.OVER);
                            } else if (appNotificationUpdateInfo.getStatus() == 3) {
                                appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.CANCEL);
                            }
                        }
                    }

                    // These identity fields are copied in every case because the save methods
                    // build their row key from uid and appSign.
                    appNotificationInfo.setUid(appUpdateNoticeMessage.getUid());
                    appNotificationInfo.setAppSign(appSign);
                    appNotificationInfo.setAppName(appUpdateNoticeMessage.getAppName());
                    appNotificationInfo.setVersion(appUpdateNoticeMessage.getVersion());
                    if (TextUtils.equals(appSign, "t5t")) {
                        SLog.d("Teams-Log", TAG, "T5T onReceived未读通知消息:" + GsonUtil.getInstance().objToJson(appNotificationInfo),true);
                    }
                    // The status row is written first, then the raw content string goes to the
                    // button table under the same key. The button row is written even when the
                    // content is empty or not JSON, so a later read of that row may find text that
                    // Gson cannot turn into an object.
                    saveAppNotificationInfoToDB(appNotificationInfo);
                    saveAppNotificationButtonInfoToDB(appNotificationInfo, updateInfo);
                    // Both events carry the same object. They are posted only after the DB writes,
                    // so subscribers that query the database on receipt already see the new
                    // status.
                    EventBus.getDefault().post(new RouterEvent.AppUpdateNoticeEvent(appNotificationInfo));
                    EventBus.getDefault().post(new RouterEvent.AppUpdateNoticeConversationListEvent(appNotificationInfo));
                    return false;
                } else if (message.getContent() instanceof AppReadNoticeMessage) {
                    // Read notices mark okr, weekly, t5t, GroupNotice and AppArticleRead as READED
                    // with the message's sent time. Unlike the update branch, no button info is
                    // written here.
                    AppReadNoticeMessage appReadNoticeMessage = (AppReadNoticeMessage) message.getContent();
                    String appSign = appReadNoticeMessage.getAppSign();
                    AppNotificationInfo appNotificationInfo = new AppNotificationInfo();
                    if (TextUtils.equals(appSign, "okr") || TextUtils.equals(appSign, "weekly")) {
                        appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.READED);
                        appNotificationInfo.setSentTime(message.getSentTime());
                    } else if (TextUtils.equals(appSign, "t5t")) {
                        Log.d(TAG, "T5T onReceived: 更新通知消息已读");
                        appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.READED);
                        appNotificationInfo.setSentTime(message.getSentTime());
                    } else if (TextUtils.equals(appSign, "GroupNotice")) {
                        appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.READED);
                        appNotificationInfo.setSentTime(message.getSentTime());
                    } else if (TextUtils.equals(appSign, "AppArticleRead")) {
                        appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.READED);
                        appNotificationInfo.setSentTime(message.getSentTime());
                    }else if (TextUtils.equals(appSign, "PopUpsTask")){
                        // For PopUpsTask the uid is parsed as a task detail id and that row's
                        // status is set to 2. The local pop-up query returns only status 1 rows,
                        // so this stops the task from being shown again.
                        updateDailyTaskDetailsInfoToDB(Long.valueOf(appReadNoticeMessage.getUid()),2);
                        appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.READED);
                    }

                    appNotificationInfo.setUid(appReadNoticeMessage.getUid());
                    appNotificationInfo.setAppSign(appSign);
                    appNotificationInfo.setAppName(appReadNoticeMessage.getAppName());
                    appNotificationInfo.setVersion(appReadNoticeMessage.getVersion());
                    if (TextUtils.equals(appSign, "t5t")) {
                        SLog.d("Teams-Log", TAG, "T5T已读通知消息:" + GsonUtil.getInstance().objToJson(appNotificationInfo),true);
                    }
                    saveAppNotificationInfoToDB(appNotificationInfo);
                    EventBus.getDefault().post(new RouterEvent.AppUpdateNoticeEvent(appNotificationInfo));
                    EventBus.getDefault().post(new RouterEvent.AppUpdateNoticeConversationListEvent(appNotificationInfo));
                }
                // Messages with any other content type also fall through to false.
                return false;
            }
        });
    }

    /**
     * 保存AppSign 更新通知数据
     */
    public void saveAppNotificationInfoToDB(AppNotificationInfo appNotificationInfo) {
        // Upserts one status row. INSERT OR REPLACE keyed on unique_id means a later notice for
        // the same uid and appSign overwrites status, name, version and sent time. A null appSign,
        // name or version is simply left unbound, which SQLite stores as NULL.
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveAppNotificationInfoToDB db is not init");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        // The transaction is opened before the statement is compiled so the finally block can
        // always end it. An exception skips setTransactionSuccessful, so endTransaction rolls the
        // insert back. A null status, for example, throws at getValue, is caught and rolls back.
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO t_app_notification_status (unique_id,uid, app_sign, app_name, status, version, sent_time)  VALUES (?,?, ?, ?, ?, ?, ?)");
        try {
            String uid = appNotificationInfo.getUid();
            String appSign = appNotificationInfo.getAppSign();
            // The key is the hash of uid followed directly by appSign. For uid "1001" and appSign
            // "okr" the hashed text is "1001okr"; a null appSign becomes "1001null" by Java string
            // concatenation, which is also what every reader computes.
            stmt.bindString(1, Md5Utils.getMD5(uid + appSign));
            stmt.bindString(2, uid);
            if (appSign != null) {
                stmt.bindString(3, appSign);
            }
            if (appNotificationInfo.getAppName() != null) {
                stmt.bindString(4, appNotificationInfo.getAppName());
            }

            // The enum's getValue number is what gets stored; readers turn it back into an enum by
            // position, as noted at the query methods.
            stmt.bindLong(5, appNotificationInfo.getAppNotificationStatus().getValue());

            if (appNotificationInfo.getVersion() != null) {
                stmt.bindString(6, appNotificationInfo.getVersion());
            }
            stmt.bindLong(7, appNotificationInfo.getSentTime());
            stmt.executeInsert();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stmt.close();
            db.endTransaction();
        }

    }

    /**
     * Changes only the status column of an existing row found by the same uid and appSign hash.
     * When no row matches, zero rows are updated and nothing is inserted, so the save method must
     * run first for a new notice.
     */
    public void updateAppNotificationInfoToDB(String uid, String appSign, AppNotificationStatus status) {
        String uniqueId = Md5Utils.getMD5(uid + appSign);
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveAppNotificationInfoToDB db is not init");
            return;
        }
        try {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) {
                return;
            }
            db.beginTransaction();
            SQLiteStatement stmt = db.compileStatement("UPDATE t_app_notification_status SET status = ? WHERE unique_id = ?");
            stmt.bindLong(1, status.getValue());
            stmt.bindString(2, uniqueId);
            // The affected-row count from executeUpdateDelete is not checked, so an update that
            // matched nothing looks the same to the caller as one that succeeded.
            stmt.executeUpdateDelete();
            stmt.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the raw update content string for a notice under the same hashed key as its status
     * row. getAppNotificationButtonInfoFromDB later parses this text back into
     * AppNotificationUpdateInfo, so whatever is stored here must be JSON for that parse to work.
     */
    public void saveAppNotificationButtonInfoToDB(AppNotificationInfo appNotificationInfo, String buttonInfo) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveAppNotificationInfoToDB db is not init");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        // INSERT OR REPLACE keeps a single button entry per key, so the latest update notice
        // replaces earlier button text for the same uid and appSign.
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO t_app_notification_button_info_status (unique_id,button_info)  VALUES (?,?)");
        try {
            String uid = appNotificationInfo.getUid();
            String appSign = appNotificationInfo.getAppSign();
            stmt.bindString(1, Md5Utils.getMD5(uid + appSign));
            stmt.bindString(2, buttonInfo);
            stmt.executeInsert();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stmt.close();
            db.endTransaction();
        }

    }

    /**
     * Overload that rewrites only the button_info text of an existing row. The key is derived the
     * same way as in the save methods; when no row has that key, nothing changes.
     */
    public void updateAppNotificationInfoToDB(String uid, String appSign, String buttonInfo) {
        String uniqueId = Md5Utils.getMD5(uid + appSign);
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "updateAppNotificationInfoToDB db is not init");
            return;
        }
        try {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) {
                return;
            }
            db.beginTransaction();
            SQLiteStatement stmt = db.compileStatement("UPDATE t_app_notification_button_info_status SET button_info = ? WHERE unique_id = ?");
            stmt.bindString(1, buttonInfo);
            stmt.bindString(2, uniqueId);
            stmt.executeUpdateDelete();
            stmt.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * 删除一条自定义消息；
     *
     * @param uid    消息uid
     * @param appSign 消息appSign
     */
    public void deleteAppNotificationInfoFromDBById(String uid, String appSign) {
        // Removes the status row for this uid and appSign. The matching row in the button info
        // table, which uses the same key, is not touched here.
        String uniqueId = Md5Utils.getMD5(uid + appSign);
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "deleteAppNotificationInfoFromDBById db is not init");
            return;
        }
        try {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) {
                return;
            }
            db.beginTransaction();
            SQLiteStatement stmt = db.compileStatement("DELETE FROM t_app_notification_status WHERE unique_id = ?");
            stmt.bindString(1, uniqueId);
            stmt.executeUpdateDelete();
            stmt.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the database synchronously on the calling thread, then delivers the result through
     * onSuccessOnUiThread. When no row exists, or the DB is unavailable, the callback is never
     * invoked, so callers must not wait on it for that case.
     */
    public void getAppNotificationButtonInfo(String uid, String appSign, SimpleResultCallback<AppNotificationUpdateInfo> callback) {
        AppNotificationUpdateInfo appNotificationInfo = getAppNotificationButtonInfoFromDB(uid, appSign);
        if (appNotificationInfo != null && callback != null) {
            callback.onSuccessOnUiThread(appNotificationInfo);
        }
    }

    /**
     * The lookup runs on ThreadManager's worker thread, and onSuccess is called on that same
     * worker thread, not the UI thread. The result may be null when no row matches.
     */
    public void getAppNotificationInfo(String uid, String appSign, SimpleResultCallback<AppNotificationInfo> callback) {
        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                AppNotificationInfo appNotificationInfo = getAppNotificationInfoFromDB(uid, appSign);
                if (callback != null) {
                    callback.onSuccess(appNotificationInfo);
                }
            }
        });
    }

    /**
     * Looks up the button row by the hashed key and parses its button_info text with Gson. It
     * returns null when the DB is unavailable or no row exists, and the cursor is closed on both
     * the found and not-found paths.
     */
    public AppNotificationUpdateInfo getAppNotificationButtonInfoFromDB(String uid, String appSign) {
        String uniqueId = Md5Utils.getMD5(uid + appSign);
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getAppNotificationButtonInfoFromDB db is not init");
            return null;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return null;
        }

        Cursor cursor = db.rawQuery("SELECT * FROM t_app_notification_button_info_status WHERE unique_id = ?", new String[]{uniqueId});

        if (cursor.moveToFirst()) {
            @SuppressLint("Range") String buttonInfo = cursor.getString(cursor.getColumnIndex("button_info"));
            AppNotificationUpdateInfo appNotificationUpdateInfo = new Gson().fromJson(buttonInfo, AppNotificationUpdateInfo.class);
            cursor.close();
            return appNotificationUpdateInfo;
        }
        cursor.close();
        return null;
    }

    /**
     * Returns every stored notice for one uid across all appSigns. An empty uid or a missing DB
     * gives null, while a uid with no rows gives an empty list, so callers must handle both.
     */
    public List<AppNotificationInfo> getAppNotificationInfosFromDB(String uid) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(uid)) {
            SLog.e("Teams-Log", TAG, "getAppNotificationInfoFromDB db is not init");
            return null;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = db.rawQuery("SELECT * FROM t_app_notification_status WHERE uid = ?", new String[]{uid});
        List<AppNotificationInfo> appNotificationInfoList = new ArrayList<>();
        while (cursor.moveToNext()) {
            AppNotificationInfo appNotificationInfo = new AppNotificationInfo();
            @SuppressLint("Range") String appSign = cursor.getString(cursor.getColumnIndex("app_sign"));
            @SuppressLint("Range") String appName = cursor.getString(cursor.getColumnIndex("app_name"));
            @SuppressLint("Range") int status = cursor.getInt(cursor.getColumnIndex("status"));
            @SuppressLint("Range") String version = cursor.getString(cursor.getColumnIndex("version"));
            @SuppressLint("Range") long sentTime = cursor.getLong(cursor.getColumnIndex("sent_time"));

            appNotificationInfo.setUid(uid);
            appNotificationInfo.setAppSign(appSign);
            appNotificationInfo.setAppName(appName);

            // The stored status number is used as an index into AppNotificationStatus.values(), so
            // it is decoded by the enum's declaration order. Reordering the enum constants changes
            // how existing rows decode.
            appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.values()[status]);
            appNotificationInfo.setVersion(version);
            appNotificationInfo.setSentTime(sentTime);
            appNotificationInfoList.add(appNotificationInfo);
        }
        cursor.close();
        return appNotificationInfoList;
    }

    /**
     * The result object is built before the query but returned only when a row exists; otherwise
     * the method returns null. The uid and appSign come from the arguments rather than from the
     * row.
     */
    public AppNotificationInfo getAppNotificationInfoFromDB(String uid, String appSign) {
        String uniqueId = Md5Utils.getMD5(uid + appSign);
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getAppNotificationInfoFromDB db is not init");
            return null;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return null;
        }
        Cursor cursor = db.rawQuery("SELECT * FROM t_app_notification_status WHERE unique_id = ?", new String[]{uniqueId});
        AppNotificationInfo appNotificationInfo = new AppNotificationInfo();
        if (cursor.moveToFirst()) {
            @SuppressLint("Range") String appName = cursor.getString(cursor.getColumnIndex("app_name"));
            @SuppressLint("Range") int status = cursor.getInt(cursor.getColumnIndex("status"));
            @SuppressLint("Range") String version = cursor.getString(cursor.getColumnIndex("version"));
            @SuppressLint("Range") long sentTime = cursor.getLong(cursor.getColumnIndex("sent_time"));

            appNotificationInfo.setUid(uid);
            appNotificationInfo.setAppSign(appSign);
            appNotificationInfo.setAppName(appName);

            // Decodes the status by enum position, the same way as in the list query above.
            appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.values()[status]);
            appNotificationInfo.setVersion(version);
            appNotificationInfo.setSentTime(sentTime);
            cursor.close();
            return appNotificationInfo;
        }
        cursor.close();
        return null;
    }

    /**
     * Lists every row with the given status number and appSign. mStatus must be the same number
     * the save method stored, that is, the enum's getValue. The uid is read from each row because
     * several uids can match.
     */
    public List<AppNotificationInfo> getAppNotificationInfoFromDBWithAppSign(int mStatus, String appSign) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getAppNotificationInfoFromDB db is not init");
            return null;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return null;
        }

        List<AppNotificationInfo> appNotificationInfoList = new ArrayList<>();
        // Both filters are bound as string arguments to the query.
        Cursor cursor = db.rawQuery("SELECT * FROM t_app_notification_status WHERE status = ? AND app_sign=?", new String[]{String.valueOf(mStatus), appSign});

        while (cursor.moveToNext()) {
            AppNotificationInfo appNotificationInfo = new AppNotificationInfo();
            @SuppressLint("Range")
            String appName = cursor.getString(cursor.getColumnIndex("app_name"));
            @SuppressLint("Range")
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            @SuppressLint("Range")
            String version = cursor.getString(cursor.getColumnIndex("version"));
            @SuppressLint("Range")
            long sentTime = cursor.getLong(cursor.getColumnIndex("sent_time"));
            @SuppressLint("Range")
            String uid = cursor.getString(cursor.getColumnIndex("uid"));

            appNotificationInfo.setUid(uid);
            appNotificationInfo.setAppSign(appSign);
            appNotificationInfo.setAppName(appName);

            appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.values()[status]);
            appNotificationInfo.setVersion(version);
            appNotificationInfo.setSentTime(sentTime);
            appNotificationInfoList.add(appNotificationInfo);
        }
        cursor.close();
        return appNotificationInfoList;
    }

    /**
     * Makes no request and reads no data: it immediately hands null to onSuccessOnUiThread, so
     * every caller receives a null result on the UI thread.
     */
    public void getAppNotificationInfoFromServer(String uid, String appSign, SimpleResultCallback<AppNotificationInfo> callback) {
        if (callback != null) {
            callback.onSuccessOnUiThread(null);
        }
    }

    /**
     * Sends a GET with the uid to the entry permission endpoint and passes success or failure
     * straight through to the caller's callback. A missing dispatcher is reported as
     * TASK_DISPATCHER_NULL before any request is made.
     */
    public void getAppEntryPermissionFromServer(String uid, final SimpleResultCallback<AppEntryPermission> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            SLog.e("Teams-Log", TAG, "getAppEntryPermissionFromServer is not init");
            return;
        }
        Map<String, String> params = new HashMap();
        params.put("uid", uid);
        taskDispatcher.getHttpClientHelper().get(URL_GET_APP_ENTRY_PERMISSION, params, new Callback<AppEntryPermission>() {
            @Override
            public void onSuccess(AppEntryPermission notificationInfo) {
                if (callback != null) {
                    callback.onSuccess(notificationInfo);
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
     * 查询t5t入口权限
     */
    public void getT5tAppEntryPermissionFromServer(String uid, SimpleResultCallback<Boolean> callback) {
        // An empty uid is reported with the same TASK_DISPATCHER_NULL code as a missing
        // dispatcher, and no request is sent.
        if (taskDispatcher == null || TextUtils.isEmpty(uid)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            SLog.e("Teams-Log", TAG, "getAppEntryPermissionFromServer is not init");
            return;
        }
        Map<String, String> params = new HashMap();
        params.put("uid", uid);
        Log.d(TAG, "getT5tEntryPermission getT5tAppEntryPermissionFromServer: " + GsonUtil.getInstance().objToJson(params));
        taskDispatcher.getHttpClientHelper().get(URL_GET_T5T_ENTRY_PERMISSION, params, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean notificationInfo) {
                if (callback != null) {
                    callback.onSuccess(notificationInfo);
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
     * Reports an app entry as read with a GET carrying uid and appSign. The Boolean from the
     * server is forwarded unchanged to the callback.
     */
    public void requestAppEntryReadedToServer(String uid, String sign, final SimpleResultCallback<Boolean> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            SLog.e("Teams-Log", TAG, "requestAppEntryReadedFromServer is not init");
            return;
        }
        Map<String, String> params = new HashMap();
        params.put("uid", uid);
        params.put("appSign", sign);
        taskDispatcher.getHttpClientHelper().get(URL_APP_ENTRY_READED, params, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean appEntryReadInfo) {
                Log.d(TAG, "T5T onReceived onSuccess: 上报已读成功：" + appEntryReadInfo);
                if (callback != null) {
                    callback.onSuccess(appEntryReadInfo);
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
     * Fetches the mobile daily task list and makes it the local cache. On a non-null response it
     * caches the pop-up duration, stamps the DAILY_TASK version, clears the table, saves the new
     * rows, then calls back with the list. A null response triggers no callback at all.
     */
    public void requestDailyTaskDetailsFromServer(final SimpleResultCallback<List<DailyTaskDetailsInfo>> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            SLog.e("Teams-Log", TAG, "requestDailyTaskDetailsFromServer is not init");
            return;
        }
        Map<String, String> params = new HashMap();
        params.put("clientType", "MOBILE");
        taskDispatcher.getHttpClientHelper().get(URL_GET_DAILY_TASK_DETAILS, params, new Callback<DailyTaskDataRepo>() {
            @Override
            public void onSuccess(DailyTaskDataRepo dailyTaskDataRepo) {
                if (dailyTaskDataRepo != null) {
                    List<DailyTaskDetailsInfo> lists = dailyTaskDataRepo.getDetails();
                    // effectiveTime is in minutes. It is cast to long before the multiplications
                    // so large values cannot overflow int: 5 minutes gives 5 × 60 × 1000 = 300000
                    // ms.
                    long popUpTime = (long) dailyTaskDataRepo.getEffectiveTime() * 60 * 1000;//转换为毫秒
                    CacheManager.getInstance().cacheSplashDialogAlertDuration(popUpTime);//缓存弹出时长
                    if (taskDispatcher.getDbHelper() != null) {
                        // The version is the local clock time of this successful fetch, which
                        // getVersionFromDB later returns for DAILY_TASK.
                        VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.DAILY_TASK, System.currentTimeMillis());
                    }
                    // The table is cleared before saving so tasks the server no longer returns
                    // disappear locally. A null or empty list therefore leaves the table empty,
                    // while the callback still receives that list.
                    deleteALLDailyTaskDetailsInfoFromDB();//清除表中所有数据
                    if (lists != null && lists.size() > 0) {
                        saveDailyTaskDetailsInfoListToDB(lists);
                    }
                    if (callback != null) {
                        callback.onSuccess(lists);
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
     * Marks one task detail as viewed with a POST. The params map holds Object values so the id
     * stays a long rather than being turned into a string here.
     */
    public void updateDailyTaskDetailsReadedToServer(final long dailyTaskDetailsId, final SimpleResultCallback<GsonBaseInfo> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            SLog.e("Teams-Log", TAG, "updateDailyTaskDetailsReadedToServer is not init");
            return;
        }
        Map<String, Object> params = new HashMap();
        params.put("clientType", "MOBILE");
        params.put("id", dailyTaskDetailsId);
        taskDispatcher.getHttpClientHelper().post(URL_UPDATE_DAILY_TASK_DETAILS_READED, params, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(gsonBaseInfo);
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
     * Returns -1 when the dispatcher, DB helper or service type is missing; otherwise it returns
     * what VersionHelper stored, which for DAILY_TASK is the time of the last successful task
     * fetch.
     */
    public long getVersionFromDB(VersionHelper.ServiceType serviceType) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null || serviceType == null) {
            SLog.e("Teams-Log", TAG, "getVersionFromDB db is not init");
            return -1;
        }
        return VersionHelper.getVersion(taskDispatcher.getDbHelper(), serviceType);
    }

    /**
     * Single-row counterpart of the list save below. It does not skip tasks that are not mobile
     * pop-ups and does not preload the image. The row for the same task_detail_id is replaced if
     * one already exists.
     */
    public void saveDailyTaskDetailsInfoToDB(DailyTaskDetailsInfo dailyTaskDetailsInfo) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveDailyTaskDetailsInfoToDB db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO t_daily_task " +
                "(task_detail_id," +
                "task_id," +
                "start_time," +
                "end_time," +
                "status," +
                "priority," +
                "show_form," +
                "remind_frequency," +
                "need_jump," +
                "jump_link," +
                "file_address) " +
                " VALUES (?,?,?,?,?,?,?,?,?,?,?) ");
        try {
            long id = dailyTaskDetailsInfo.getId();
            long taskId = dailyTaskDetailsInfo.getTaskId();
            long startTime = dailyTaskDetailsInfo.getStartTime();
            long endTime = dailyTaskDetailsInfo.getEndTime();
            int status = dailyTaskDetailsInfo.getStatus();
            int priority = dailyTaskDetailsInfo.getPriority();
            int showForm = dailyTaskDetailsInfo.getShowForm();

            String content = dailyTaskDetailsInfo.getContent();
            // The content field is JSON whose fields are flattened into their own columns. Gson
            // returns null for null content, which causes a NullPointerException on the next line;
            // it is caught and the insert is rolled back.
            DailyTaskDetailsContentInfo dailyTaskDetailsContentInfo = new Gson().fromJson(content, DailyTaskDetailsContentInfo.class);
            int remindFrequency = dailyTaskDetailsContentInfo.getRemindFrequency();
            boolean isNeedJump = dailyTaskDetailsContentInfo.isNeedJump();
            // need_jump is stored as 1 or 0, and the reader below treats only 1 as true.
            int isNeedJumpInt = isNeedJump ? 1 : 0;
            String jumpLink = dailyTaskDetailsContentInfo.getJumpLink();
            String MobileFileAddress = dailyTaskDetailsContentInfo.getMobileFileAddress();

            stmt.bindLong(1, id);
            stmt.bindLong(2, taskId);
            stmt.bindLong(3, startTime);
            stmt.bindLong(4, endTime);
            stmt.bindLong(5, status);
            stmt.bindLong(6, priority);
            stmt.bindLong(7, showForm);
            stmt.bindLong(8, remindFrequency);
            stmt.bindLong(9, isNeedJumpInt);
            stmt.bindString(10, jumpLink);
            stmt.bindString(11, MobileFileAddress);

            stmt.executeInsert();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stmt.close();
            db.endTransaction();
        }
    }

    /**
     * Returns the tasks to pop up now: status 1 rows whose inclusive window contains the current
     * time, in ascending priority order. With start 1000 and end 2000, a time of 1500 or 2000
     * matches and 2001 does not. A missing DB gives an empty list, never null.
     */
    public List<DailyTaskDetailsInfo> requestDailyTaskDetailsInfosFromDB() {
        List<DailyTaskDetailsInfo> dailyTaskDetailsInfoList = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "requestDailyTaskDetailsInfosFromDB db is not init");
            return dailyTaskDetailsInfoList;
        }
        long nowTime = System.currentTimeMillis();
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return dailyTaskDetailsInfoList;
        }
        // The current time is read once and embedded as a number on both sides of the window
        // check, so no query arguments are needed.
        Cursor cursor = db.rawQuery("SELECT * FROM t_daily_task WHERE status = 1 AND " + nowTime + " >= start_time AND " + nowTime + " <= end_time ORDER BY priority", new String[]{});
        while (cursor.moveToNext()) {
            DailyTaskDetailsInfo dailyTaskDetailsInfo = new DailyTaskDetailsInfo();

            @SuppressLint("Range") long id = cursor.getLong(cursor.getColumnIndex("task_detail_id"));
            @SuppressLint("Range") long taskId = cursor.getLong(cursor.getColumnIndex("task_id"));
            @SuppressLint("Range") long startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
            @SuppressLint("Range") long endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
            @SuppressLint("Range") int status = cursor.getInt(cursor.getColumnIndex("status"));
            @SuppressLint("Range") int priority = cursor.getInt(cursor.getColumnIndex("priority"));
            @SuppressLint("Range") int show_form = cursor.getInt(cursor.getColumnIndex("show_form"));
            @SuppressLint("Range") int remind_frequency = cursor.getInt(cursor.getColumnIndex("remind_frequency"));
            @SuppressLint("Range") boolean needJump = (cursor.getInt(cursor.getColumnIndex("need_jump")) == 1);
            @SuppressLint("Range") String jump_link = cursor.getString(cursor.getColumnIndex("jump_link"));
            @SuppressLint("Range") String file_address = cursor.getString(cursor.getColumnIndex("file_address"));

            dailyTaskDetailsInfo.setId(id);
            dailyTaskDetailsInfo.setTaskId(taskId);
            dailyTaskDetailsInfo.setStartTime(startTime);
            dailyTaskDetailsInfo.setEndTime(endTime);
            // Every saved row came from a task that passed the isMobilePopUp filter in the list
            // save, so the flag is restored as true.
            dailyTaskDetailsInfo.setMobilePopUp(true);
            dailyTaskDetailsInfo.setStatus(status);
            dailyTaskDetailsInfo.setPriority(priority);
            dailyTaskDetailsInfo.setShowForm(show_form);
            // The content JSON is rebuilt from the four stored fields only. Any other fields the
            // server sent in content were never stored, so they are absent from the result.
            DailyTaskDetailsContentInfo dailyTaskDetailsContentInfo = new DailyTaskDetailsContentInfo();
            dailyTaskDetailsContentInfo.setRemindFrequency(remind_frequency);
            dailyTaskDetailsContentInfo.setNeedJump(needJump);
            dailyTaskDetailsContentInfo.setJumpLink(jump_link);
            dailyTaskDetailsContentInfo.setMobileFileAddress(file_address);
            String dailyTaskDetailsContentInfoJson = new Gson().toJson(dailyTaskDetailsContentInfo);
            dailyTaskDetailsInfo.setContent(dailyTaskDetailsContentInfoJson);
            dailyTaskDetailsInfoList.add(dailyTaskDetailsInfo);
        }
        cursor.close();
        return dailyTaskDetailsInfoList;
    }

    /**
     * Saves the whole list in one transaction, skipping tasks whose isMobilePopUp is false. An
     * exception on any row rolls back the whole batch, including rows inserted before it.
     */
    public void saveDailyTaskDetailsInfoListToDB(List<DailyTaskDetailsInfo> infos) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveDailyTaskDetailsInfoToDB db is not init");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO t_daily_task " +
                "(task_detail_id," +
                "task_id," +
                "start_time," +
                "end_time," +
                "status," +
                "priority," +
                "show_form," +
                "remind_frequency," +
                "need_jump," +
                "jump_link," +
                "file_address) " +
                " VALUES (?,?,?,?,?,?,?,?,?,?,?)");
        try {
            for (DailyTaskDetailsInfo dailyTaskDetailsInfo : infos) {
                if (!dailyTaskDetailsInfo.isMobilePopUp()) {
                    continue;
                }
                long id = dailyTaskDetailsInfo.getId();
                long taskId = dailyTaskDetailsInfo.getTaskId();
                long startTime = dailyTaskDetailsInfo.getStartTime();
                long endTime = dailyTaskDetailsInfo.getEndTime();
                int status = dailyTaskDetailsInfo.getStatus();
                int priority = dailyTaskDetailsInfo.getPriority();
                int showForm = dailyTaskDetailsInfo.getShowForm();
                String content = dailyTaskDetailsInfo.getContent();
                DailyTaskDetailsContentInfo dailyTaskDetailsContentInfo = new Gson().fromJson(content, DailyTaskDetailsContentInfo.class);
                int remindFrequency = dailyTaskDetailsContentInfo.getRemindFrequency();
                boolean isNeedJump = dailyTaskDetailsContentInfo.isNeedJump();
                int isNeedJumpInt = isNeedJump ? 1 : 0;
                String jumpLink = dailyTaskDetailsContentInfo.getJumpLink();
                String MobileFileAddress = dailyTaskDetailsContentInfo.getMobileFileAddress();
                // Bindings are cleared before each row so no value from the previous task carries
                // over into the next insert.
                stmt.clearBindings();
                stmt.bindLong(1, id);
                stmt.bindLong(2, taskId);
                stmt.bindLong(3, startTime);
                stmt.bindLong(4, endTime);
                stmt.bindLong(5, status);
                stmt.bindLong(6, priority);
                stmt.bindLong(7, showForm);
                stmt.bindLong(8, remindFrequency);
                stmt.bindLong(9, isNeedJumpInt);
                stmt.bindString(10, jumpLink);
                stmt.bindString(11, MobileFileAddress);
                stmt.executeInsert();
                // Starts loading each task's image into Glide's cache with the inherited context,
                // right after its row is inserted. Loads already started stay started even if a
                // later row fails and the transaction rolls back.
                Glide.with(context).load(MobileFileAddress).preload();//缓存图片
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            SLog.e("Teams-Log", TAG, "saveDailyTaskDetailsInfoToDB ERROR");
        } finally {
            stmt.close();
            db.endTransaction();
        }
    }

    /**
     * Deletes one task row by its detail id. The update notice handler calls this when a
     * PopUpsTask notice is cancelled.
     */
    public void deleteDailyTaskDetailsInfoFromDBById(long taskDetailsId) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "deleteDailyTaskDetailsInfoFromDBById db is not init");
            return;
        }
        try {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) {
                return;
            }
            db.beginTransaction();
            SQLiteStatement stmt = db.compileStatement("DELETE FROM t_daily_task WHERE task_detail_id = ?");
            stmt.bindLong(1, taskDetailsId);
            stmt.executeUpdateDelete();
            stmt.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties t_daily_task. The server fetch calls this before saving a new list so the table
     * mirrors the latest response.
     */
    public void deleteALLDailyTaskDetailsInfoFromDB() {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "deleteALLDailyTaskDetailsInfoFromDB db is not init");
            return;
        }
        try {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) {
                return;
            }
            db.beginTransaction();
            SQLiteStatement stmt = db.compileStatement("DELETE FROM t_daily_task");
            stmt.executeUpdateDelete();
            stmt.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the status of one task row. The read notice handler passes 2, which takes the row out
     * of the status 1 pop-up query. Unlike its neighbours, this method checks only the DB helper,
     * not the dispatcher itself.
     */
    public void updateDailyTaskDetailsInfoToDB(long dailyTaskDetailsId,int status) {
        if (taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "deleteALLDailyTaskDetailsInfoFromDB db is not init");
            return;
        }
        try {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) {
                return;
            }
            db.beginTransaction();
            SQLiteStatement stmt = db.compileStatement("UPDATE t_daily_task SET status = ? WHERE task_detail_id = ?");
            stmt.bindLong(1,status);
            stmt.bindLong(2,dailyTaskDetailsId);
            stmt.executeUpdateDelete();
            stmt.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels in-flight requests by URL, but only the entry permission and entry read calls. The
     * t5t, daily task and update requests keep running.
     */
    public void cancelAllRequest(){
        if (taskDispatcher!=null){
            taskDispatcher.getHttpClientHelper().cancelRequest(URL_GET_APP_ENTRY_PERMISSION);
            taskDispatcher.getHttpClientHelper().cancelRequest(URL_APP_ENTRY_READED);
        }
    }

    /**
     * Holder for the lazily created singleton returned by getInstance.
     */
    private static class SingleTonHolder {
        private static AppNotificationTask sIns = new AppNotificationTask();
    }
}

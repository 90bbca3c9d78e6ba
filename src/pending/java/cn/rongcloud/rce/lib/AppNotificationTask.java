/*
 * Keeps a per-user, per-app notification status in the local table t_app_notification_status and
 * also sends two HTTP requests about app entries. onInit registers a receive router with IMTask.
 * Each incoming AppUpdateNoticeMessage or AppReadNoticeMessage becomes an AppNotificationInfo
 * marked UNREAD or READED; it is written with saveAppNotificationInfoToDB and then posted on the
 * default EventBus as two events. Rows are keyed by the MD5 of uid followed by appSign, the same
 * key the single-row read and the status update use. The database methods and the two HTTP
 * requests log and return early when the dispatcher has no db helper.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.AppReadNoticeMessage;
import cn.rongcloud.rce.lib.message.AppUpdateNoticeMessage;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.net.RceErrorCode;

import com.tencent.smtt.utils.Md5Utils;

import io.rong.eventbus.EventBus;
import io.rong.imkit.model.AppEntryPermission;
import io.rong.imkit.model.AppNotificationInfo;
import io.rong.imkit.model.AppNotificationStatus;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用通知任务
 */
public class AppNotificationTask extends ITask {
    public static final String URL_APP_ENTRY_READED = "/rce-app/appSystem/read";
    public static final String URL_GET_APP_ENTRY_PERMISSION = "/rce-app/appSystem/getAppEntryPermission";

    /**
     * Holder idiom: the instance is created when SingleTonHolder is first loaded, on the first
     * getInstance call, and class initialization guarantees that happens once.
     */
    public static AppNotificationTask getInstance() {
        return AppNotificationTask.SingleTonHolder.sIns;
    }

    /**
     * 单例模式内部类
     */
    private static class SingleTonHolder {
        private static AppNotificationTask sIns = new AppNotificationTask();
    }

    @Override
    protected void onInit(Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
            @Override
            public boolean onReceived(Message message, int i, boolean b, boolean b1) {
                // Both branches build the same record from the message and differ only in status:
                // an update notice marks the app UNREAD, a read notice marks it READED.
                if (message.getContent() instanceof AppUpdateNoticeMessage) {
                    AppUpdateNoticeMessage content = (AppUpdateNoticeMessage) message.getContent();
                    String appSign = content.getAppSign();
                    AppNotificationInfo appNotificationInfo = new AppNotificationInfo();
                    appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.UNREAD);
                    appNotificationInfo.setUid(content.getUid());
                    appNotificationInfo.setAppSign(appSign);
                    appNotificationInfo.setAppName(content.getAppName());
                    appNotificationInfo.setVersion(content.getVersion());
                    // The message's sent time is stored, not the time it was received.
                    appNotificationInfo.setSentTime(message.getSentTime());
                    // The row is written before the events are posted, so a subscriber that reads
                    // the table sees the new status.
                    saveAppNotificationInfoToDB(appNotificationInfo);
                    EventBus.getDefault().post(new Event.AppUpdateNoticeEvent(appNotificationInfo));
                    EventBus.getDefault().post(new Event.AppUpdateNoticeConversationListEvent(appNotificationInfo));
                } else if (message.getContent() instanceof AppReadNoticeMessage) {
                    AppReadNoticeMessage content = (AppReadNoticeMessage) message.getContent();
                    String appSign = content.getAppSign();
                    AppNotificationInfo appNotificationInfo = new AppNotificationInfo();
                    appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.READED);
                    appNotificationInfo.setUid(content.getUid());
                    appNotificationInfo.setAppSign(appSign);
                    appNotificationInfo.setAppName(content.getAppName());
                    appNotificationInfo.setVersion(content.getVersion());
                    appNotificationInfo.setSentTime(message.getSentTime());
                    saveAppNotificationInfoToDB(appNotificationInfo);
                    EventBus.getDefault().post(new Event.AppUpdateNoticeEvent(appNotificationInfo));
                    EventBus.getDefault().post(new Event.AppUpdateNoticeConversationListEvent(appNotificationInfo));
                }
                // Returns false for every message, whether it was handled or not.
                return false;
            }
        });
    }

    /**
     * Writes one row inside a transaction. The transaction is marked successful only after
     * executeInsert returns, so any exception is printed and nothing is committed.
     */
    public void saveAppNotificationInfoToDB(AppNotificationInfo appNotificationInfo) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveAppNotificationInfoToDB db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        // OR REPLACE makes SQLite overwrite a row that clashes on a unique or primary key instead
        // of raising an error.
        SQLiteStatement statement = db.compileStatement("INSERT or replace INTO t_app_notification_status(" +
                "unique_id," +
                "uid, " +
                "app_sign, " +
                "app_name, " +
                "status, " +
                "version, " +
                "sent_time) VALUES (?,?, ?, ?, ?, ?, ?)");

        try {
            String uid = appNotificationInfo.getUid();
            String appSign = appNotificationInfo.getAppSign();
            // unique_id is the MD5 of the joined text; for uid "u1" and appSign "app" the hashed
            // text is "u1app", and a null appSign is joined as the text "null".
            statement.bindString(1, Md5Utils.getMD5(uid + appSign));
            statement.bindString(2, uid);
            // A null value leaves its parameter unbound, and SQLite stores an unbound parameter as
            // NULL.
            if (appSign != null) {
                statement.bindString(3, appSign);
            }
            if (appNotificationInfo.getAppName() != null) {
                statement.bindString(4, appNotificationInfo.getAppName());
            }
            // A null status throws inside the try, so the transaction ends without committing.
            statement.bindLong(5, appNotificationInfo.getAppNotificationStatus().getValue());

            if (appNotificationInfo.getVersion() != null) {
                statement.bindString(6, appNotificationInfo.getVersion());
            }
            statement.bindLong(7, appNotificationInfo.getSentTime());
            statement.executeInsert();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the insert succeeded; endTransaction rolls back unless
            // setTransactionSuccessful was reached.
            statement.close();
            db.endTransaction();
        }

    }

    /**
     * Changes only the status column of the row keyed by MD5(uid + appSign). When no such row
     * exists, nothing is updated and no row is created. Only SQLException is caught here.
     */
    public void updateAppNotificationInfoToDB(String uid, String appSign, AppNotificationStatus appNotificationStatus) {
        String unique_id = Md5Utils.getMD5(uid + appSign);
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "saveAppNotificationInfoToDB db is not init");
            return;
        }
        try {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            db.beginTransaction();
            SQLiteStatement statement = db.compileStatement("UPDATE t_app_notification_status SET status = ? WHERE unique_id = ?");
            statement.bindLong(1, appNotificationStatus.getValue());
            statement.bindString(2, unique_id);
            statement.executeUpdateDelete();
            statement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }


    /**
     * Answers on the UI thread from the local row when one exists, and otherwise defers to
     * getAppNotificationInfoFromServer; a null callback is allowed.
     */
    public void getAppNotificationInfo(String uid, String appSign, SimpleResultCallback<AppNotificationInfo> resultCallback) {
        AppNotificationInfo appNotificationInfoFromDB = getAppNotificationInfoFromDB(uid, appSign);
        if (appNotificationInfoFromDB != null) {
            if (resultCallback != null) {
                resultCallback.onSuccessOnUiThread(appNotificationInfoFromDB);
            }
        } else {
            // On a miss the callback receives null, because getAppNotificationInfoFromServer
            // passes null straight to onSuccessOnUiThread.
            getAppNotificationInfoFromServer(uid, appSign, resultCallback);
        }
    }

    /**
     * Returns every stored notice for one uid, possibly an empty list, or null when the db helper
     * is missing, so callers must handle both. It matches the uid column directly, not the hashed
     * key.
     */
    public List<AppNotificationInfo> getAppNotificationInfosFromDB(String targetId){
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getAppNotificationInfoFromDB db is not init");
            return null;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM t_app_notification_status WHERE uid = ?", new String[]{targetId});
        List<AppNotificationInfo> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            AppNotificationInfo appNotificationInfo = new AppNotificationInfo();
            String appSign = cursor.getString(cursor.getColumnIndex("app_sign"));
            String appName = cursor.getString(cursor.getColumnIndex("app_name"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            String version = cursor.getString(cursor.getColumnIndex("version"));
            long sentTime = cursor.getLong(cursor.getColumnIndex("sent_time"));
            appNotificationInfo.setUid(targetId);
            appNotificationInfo.setAppSign(appSign);
            appNotificationInfo.setAppName(appName);
            // The stored integer is used as an index into values(), so a value outside 0 to
            // length-1 throws ArrayIndexOutOfBoundsException.
            appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.values()[status]);
            appNotificationInfo.setVersion(version);
            appNotificationInfo.setSentTime(sentTime);
            result.add(appNotificationInfo);
        }
        cursor.close();
        return result;
    }

    /**
     * Looks up one row by the same hash key that saveAppNotificationInfoToDB writes. It returns
     * null both when the db helper is missing and when no row matches. The uid and appSign in the
     * result come from the arguments, not from the row.
     */
    public AppNotificationInfo getAppNotificationInfoFromDB(String uid, String appSign) {
        String unique_id = Md5Utils.getMD5(uid + appSign);
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getAppNotificationInfoFromDB db is not init");
            return null;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM t_app_notification_status WHERE unique_id = ?", new String[]{unique_id});

        // Built before the lookup, but returned only when a row is found.
        AppNotificationInfo appNotificationInfo = new AppNotificationInfo();
        if (cursor.moveToFirst()) {
            String appName = cursor.getString(cursor.getColumnIndex("app_name"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            String version = cursor.getString(cursor.getColumnIndex("version"));
            long sentTime = cursor.getLong(cursor.getColumnIndex("sent_time"));
            appNotificationInfo.setUid(uid);
            appNotificationInfo.setAppSign(appSign);
            appNotificationInfo.setAppName(appName);
            appNotificationInfo.setAppNotificationStatus(AppNotificationStatus.values()[status]);
            appNotificationInfo.setVersion(version);
            appNotificationInfo.setSentTime(sentTime);
            cursor.close();
            return appNotificationInfo;
        }

        cursor.close();
        return null;
    }

    public void getAppNotificationInfoFromServer(String uid, String appSign, SimpleResultCallback<AppNotificationInfo> resultCallback) {
        if (resultCallback != null) {
            AppNotificationInfo appNotificationInfo = null;
            resultCallback.onSuccessOnUiThread(appNotificationInfo);
        }
    }

    /**
     * Sends a GET with a uid parameter and forwards the parsed result or the error code. It uses
     * onSuccess rather than onSuccessOnUiThread, so the callback runs on whatever thread the HTTP
     * helper uses. When the db helper is missing, the callback is never called.
     */
    public void getAppEntryPermissionFromServer(String uid,SimpleResultCallback<AppEntryPermission> resultCallback) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getAppEntryPermissionFromServer is not init");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        taskDispatcher.getHttpClientHelper().get(URL_GET_APP_ENTRY_PERMISSION, map, new HttpClientHelper.Callback<AppEntryPermission>() {
            @Override
            public void onSuccess(AppEntryPermission appEntryPermission) {
                if (resultCallback != null){
                    resultCallback.onSuccess(appEntryPermission);
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (resultCallback != null){
                    resultCallback.onFail(code);
                }
            }
        });

    }

    /**
     * Same pattern with uid and appSign parameters. The server's Boolean is passed on unchanged,
     * and nothing is reported when the db helper is missing.
     */
    public void requestAppEntryReadedToServer(String uid, String appSign, SimpleResultCallback<Boolean> resultCallback) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "requestAppEntryReadedFromServer is not init");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("uid", uid);
        map.put("appSign", appSign);
        taskDispatcher.getHttpClientHelper().get(URL_APP_ENTRY_READED, map, new HttpClientHelper.Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                if (resultCallback != null) {
                    resultCallback.onSuccess(aBoolean);
                }
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (resultCallback != null) {
                    resultCallback.onFail(code);
                }
            }
        });

    }

    /**
     * Checks taskDispatcher itself rather than its db helper, so it cancels requests even when the
     * database is not set up.
     */
    public void cancelAllRequest() {
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().cancelAllRequest();
        }
    }

}

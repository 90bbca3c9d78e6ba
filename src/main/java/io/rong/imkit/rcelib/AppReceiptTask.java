/*
 * Turns received app-receipt messages into AppReceiptInfo records, stores them in the
 * t_app_receipt_status table and posts each one on the EventBus. onInit adds a router to IMTask
 * that works on each app-receipt message in three steps. It derives a layout direction from the
 * action list, saves the record, then posts an AppReceiptEvent. Rows are keyed by the MD5 of the
 * message uid, so lookups and deletes recompute the same hash from the uid they are given. The
 * three database methods use the inherited taskDispatcher and its db helper, and they log or
 * return early when either is missing.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.smtt.utils.Md5Utils;

import io.rong.imkit.message.AppReceiptMessage;
import io.rong.imkit.model.AppReceiptInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imlib.model.Message;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton task, reached through getInstance.
 */
public class AppReceiptTask extends ITask {

    private AppReceiptTask() {}

    public static AppReceiptTask getInstance() {
        return SingleTonHolder.sIns;
    }

    @Override
    protected void onInit(Application application, TaskDispatcher taskDispatcher) {
        // The base initialisation runs before the router is registered.
        super.onInit(application, taskDispatcher);
        IMTask.getInstance()
                .addReceiveMessageWrapperRouter(
                        new IMTask.ReceiveMessageWrapperRouter() {
                            @Override
                            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                                // Messages with any other content type pass through untouched.
                                if (message.getContent() instanceof AppReceiptMessage) {
                                    AppReceiptMessage appReceiptMessage =
                                            (AppReceiptMessage) message.getContent();
                                    String robotUid = appReceiptMessage.getRobotUid();
                                    String messageUid = appReceiptMessage.getMessageUid();
                                    String content = appReceiptMessage.getContent();
                                    String targetId = appReceiptMessage.getTargetId();
                                    String actionShowLayout = appReceiptMessage.getActionShowLayout();
                                    List<AppReceiptMessage.ActionInfo> action =
                                            appReceiptMessage.getAction();
                                    // The layout string and action count decide the direction.
                                    // "default" with more than two actions gives 1, the same as
                                    // "vertical", and "default" with one or two actions gives 2.
                                    // No actions, or any other layout string, gives 0. Examples:
                                    // default with 3 actions gives 1, default with 2 gives 2,
                                    // default with none gives 0.
                                    int actionShowDirection = 0;
                                    if (TextUtils.equals(actionShowLayout, "default")) {
                                        if (action != null && action.size() > 0) {
                                            if (action.size() > 2) {
                                                actionShowDirection = 1;
                                            } else {
                                                actionShowDirection = 2;
                                            }
                                        }
                                    } else if (TextUtils.equals(actionShowLayout, "vertical")) {
                                        actionShowDirection = 1;
                                    }
                                    AppReceiptInfo appReceiptInfo = new AppReceiptInfo();
                                    appReceiptInfo.setRobotUid(robotUid);
                                    appReceiptInfo.setMessageUid(messageUid);
                                    appReceiptInfo.setContent(content);
                                    appReceiptInfo.setTargetId(targetId);
                                    appReceiptInfo.setActionShowDirection(actionShowDirection);
                                    appReceiptInfo.setAction(action);
                                    // The save runs synchronously before the post, so when it
                                    // succeeds the row exists by the time subscribers receive the
                                    // event.
                                    saveAppReceiptInfoToDB(appReceiptInfo);
                                    EventBus.getDefault().post(new RouterEvent.AppReceiptEvent(appReceiptInfo));
                                }
                                // The router returns false for every message, app-receipt or not.
                                return false;
                            }
                        });
    }

    private static class SingleTonHolder {
        private static AppReceiptTask sIns = new AppReceiptTask();
    }

    /**
     * Runs on the caller's thread, inside one transaction for the single insert.
     */
    public void saveAppReceiptInfoToDB(final AppReceiptInfo appReceiptInfo) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveAppReceiptInfoToDB db is not init");
            return;
        }

        SQLiteDatabase db1 = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db1 == null) {
            return;
        }
        db1.beginTransaction();
        // With INSERT OR REPLACE, a row that conflicts on a unique key is replaced rather than
        // added.
        SQLiteStatement statement =
                db1.compileStatement(
                        "INSERT OR REPLACE INTO t_app_receipt_status(unique_id,robot_uid, message_uid, content, target_id, action_show_direction, action) VALUES (?,?, ?, ?, ?, ?, ?)");

        String robotUid = appReceiptInfo.getRobotUid();
        String messageUid = appReceiptInfo.getMessageUid();
        String content = appReceiptInfo.getContent();
        String targetId = appReceiptInfo.getTargetId();
        int actionShowDirection = appReceiptInfo.getActionShowDirection();
        List<AppReceiptMessage.ActionInfo> action = appReceiptInfo.getAction();
        try {

            // unique_id is the MD5 of the message uid, the same key that delete and get compute.
            statement.bindString(1, Md5Utils.getMD5(messageUid));
            statement.bindString(2, robotUid);
            // An empty message uid or target id leaves that parameter unbound, so the column is
            // stored as NULL.
            if (!TextUtils.isEmpty(messageUid)) {
                statement.bindString(3, messageUid);
            }
            statement.bindString(4, content);
            if (!TextUtils.isEmpty(targetId)) {
                statement.bindString(5, targetId);
            }
            statement.bindLong(6, actionShowDirection);

            // The action JSON is written only for a nonzero direction, so rows with direction 0
            // keep a NULL action.
            if (actionShowDirection != 0) {
                statement.bindString(7, new Gson().toJson(action));
            }
            statement.executeInsert();
            statement.close();
            // The transaction is marked successful only after the insert, so when an exception
            // occurs endTransaction in finally rolls the insert back.
            db1.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db1.endTransaction();
        }
    }

    public void deleteAppReceiptInfoFromDBById(String messageUid) {
        // The hash is computed before the readiness check.
        String uniqueId = Md5Utils.getMD5(messageUid);

        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "deleteAppReceiptInfoFromDBById db is not init");
            return;
        }

        SQLiteDatabase db1 = null;
        // Only SQLException is caught here; other exceptions still pass through finally and then
        // propagate.
        try {
            db1 = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db1 == null) {
                return;
            }
            db1.beginTransaction();
            SQLiteStatement statement =
                    db1.compileStatement("DELETE FROM t_app_receipt_status WHERE unique_id = ?");

            statement.bindString(1, uniqueId);
            statement.executeUpdateDelete();
            statement.close();
            db1.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // The inTransaction check skips endTransaction when the database was null or the
            // transaction never began.
            if (db1 != null && db1.inTransaction()) {
                db1.endTransaction();
            }
        }
    }

    /**
     * Returns null when the database is not ready, no row matches or any exception is thrown.
     */
    public AppReceiptInfo getAppReceiptInfoFromDB(String messageUid) {
        try {
            String uniqueId = Md5Utils.getMD5(messageUid);

            if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
                SLog.e("Teams-Log", TAG, "getAppReceiptInfoFromDB db is not init");
                return null;
            }
            SQLiteDatabase db1 = taskDispatcher.getDbHelper().getReadableDatabase();
            if (db1 == null) {
                return null;
            }
            Cursor cursor =
                    db1.rawQuery(
                            "SELECT * FROM t_app_receipt_status WHERE unique_id = ?",
                            new String[] {uniqueId});

            AppReceiptInfo appReceiptInfo = new AppReceiptInfo();

            // Only the first matching row is read.
            if (cursor.moveToFirst()) {
                String robotUid = cursor.getString(cursor.getColumnIndex("robot_uid"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                String targetId = cursor.getString(cursor.getColumnIndex("target_id"));
                int actionShowDirection =
                        cursor.getInt(cursor.getColumnIndex("action_show_direction"));
                String actionJson = cursor.getString(cursor.getColumnIndex("action"));


                appReceiptInfo.setRobotUid(robotUid);
                // The message uid is taken from the argument rather than from the row.
                appReceiptInfo.setMessageUid(messageUid);
                appReceiptInfo.setContent(content);
                appReceiptInfo.setTargetId(targetId);
                appReceiptInfo.setActionShowDirection(actionShowDirection);
                // A NULL or empty action column leaves the action list unset.
                if (!TextUtils.isEmpty(actionJson)) {
                    Gson gson = new Gson();
                    List<AppReceiptMessage.ActionInfo> actionList =
                            gson.fromJson(
                                    actionJson,
                                    new TypeToken<List<AppReceiptMessage.ActionInfo>>() {}
                                            .getType());
                    appReceiptInfo.setAction(actionList);
                }
                cursor.close();
                return appReceiptInfo;
            }
            // With no row the cursor is closed and the method falls through to null.
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}

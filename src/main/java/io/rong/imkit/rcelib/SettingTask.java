/*
 * Keeps the notification quiet-hours window, a start time plus a span in minutes, both in memory
 * and in a local t_setting table. getNeedNotify asks the IM client for its quiet hours and caches
 * them. It writes them to the table when they differ from the stored row or no row exists. The
 * getters derive start and end times from the cached pair, falling back to string resources when
 * no start is cached. Reads run on the caller's thread, while writes are queued on the
 * dispatcher's work handler.
 */
package io.rong.imkit.rcelib;

import android.database.Cursor;
import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.SettingModel;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.utils.DateUtils;
import io.rong.imlib.RongIMClient;

/**
 * 通知设置。
 */
public class SettingTask extends ITask {

    /**
     * Cached quiet-hours start in HH:mm:ss; an empty value makes the getters fall back to
     * resources.
     */
    private String startTime;
    /**
     * Quiet-hours length in minutes, paired with startTime.
     */
    private int spanTime;
    private static final String TIME_FORMAT = "HH:mm:ss";

    public static SettingTask getInstance() {
        return SettingTask.SingletonHolder.sInstance;
    }

    private static class SingletonHolder {
        static SettingTask sInstance = new SettingTask();
    }

    private SettingTask() {
    }

    /**
     * Key for the quiet-hours row; its value column holds the start time and extra holds the span
     * as decimal text.
     */
    public static final String NOTIFICATION = "NOTIFICATION";

    /**
     * 查询本地 设置表
     */
    public SettingModel getSettingValue(String settingType) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getSettingValue db is not init");
            return null;
        }
        SettingModel settingModel = null;
        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) {
            return null;
        }
        // Only the first matching row is read; no row gives null, as does a missing dispatcher,
        // database helper or database.
        Cursor cursor = database.rawQuery("SELECT * from t_setting where setting_type = ? ", new String[]{settingType});
        if (cursor.moveToFirst()) {
            settingModel = new SettingModel();
            settingModel.setSettingType(settingType);
            settingModel.setValue(cursor.getString(cursor.getColumnIndex("value")));
            settingModel.setExtra(cursor.getString(cursor.getColumnIndex("extra")));
        }
        cursor.close();
        return settingModel;
    }

    /**
     * 更新本地设置表
     *
     * @param settingType settingType
     * @param value       value
     * @param extra       extra
     */
    public void insertSettingValue(final String settingType, final String value, final String extra) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "insertSettingValue db is not init");
            return;
        }
        // The write is queued and this method returns at once, so a getSettingValue made right
        // after may still see the old row.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
                // INSERT OR REPLACE overwrites a row that conflicts on a unique key instead of
                // failing, so a repeated setting type replaces its row when setting_type is
                // unique.
                SQLiteStatement statement = database.compileStatement("INSERT OR REPLACE INTO t_setting(setting_type, value, extra) VALUES(?, ?, ?)");
                statement.bindString(1, settingType);
                statement.bindString(2, value);
                statement.bindString(3, extra);
                statement.executeInsert();
                statement.close();
            }
        });
    }

    /**
     * 从本地数据库获取开始与结束时间。
     * 判断服务器时间与其是否一致，如果不同，以服务器中的值为准。
     *
     * @param callback 回调
     */
    public void getNeedNotify(final SimpleResultCallback<Boolean> callback) {
        // The quiet-hours request is asynchronous, and isNeedNotify below runs right away on the
        // currently cached values. The callback therefore reflects the state from before this
        // reply is applied.
        RongIM.getInstance()
                .getNotificationQuietHours(new RongIMClient.GetNotificationQuietHoursCallback() {
                    @Override
                    public void onSuccess(String startTime, int spanMinutes) {
                        SettingTask.this.startTime = startTime;
                        SettingTask.this.spanTime = spanMinutes;
                        syncNotificationQuietHours();
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                    }
                });
        isNeedNotify(callback);
    }

    private void syncNotificationQuietHours() {
        // Defaults used when no local row exists; isForceUpdate then makes the server value win
        // without comparison.
        String startTime = "";
        int spanTime = 0;
        boolean isForceUpdate = true;
        SettingModel settingModel = getSettingValue(NOTIFICATION);
        if (settingModel != null) {
            startTime = settingModel.getValue();
            // The span was stored as this.spanTime + "", so it parses back as an int.
            spanTime = Integer.parseInt(settingModel.getExtra());
            isForceUpdate = false;
        }
        updateNotificationQuiteHours(startTime, spanTime, this.startTime, this.spanTime, isForceUpdate);
    }

    private boolean isNeedNotify(SimpleResultCallback<Boolean> callback) {
        // Notifications are reported off only when the cached start equals the default-time
        // resource and the span is 1439 minutes, one short of a full day. An empty start or a
        // missing context always yields true.
        if (context != null && !TextUtils.isEmpty(startTime)) {
            String notifyStartTime = context.getString(context.getResources().getIdentifier("rce_notification_default_time", "string", context.getPackageName()));
            if (notifyStartTime.equals(startTime) && spanTime == 1439) {
                if (callback != null) {
                    callback.onSuccess(false);
                }
                return false;
            }
        }
        if (callback != null) {
            callback.onSuccess(true);
        }
        return true;
    }

    public boolean openNotificationQuietHours() {
        // Quiet hours count as on when notifications are fully muted, and otherwise whenever any
        // start time is cached.
        if (!isNeedNotify(null)) {
            return true;
        }
        return !TextUtils.isEmpty(startTime);
    }

    /**
     * 免打扰开始时间
     */
    public String getNotificationQuiteHoursStartTime() {
        // Without a cached start, the start-time resource is returned, or the empty or null start
        // itself when there is no context.
        if (TextUtils.isEmpty(startTime)) {
            return context == null ? startTime : context.getString(context.getResources().getIdentifier("rce_notification_quite_hours_start_time", "string", context.getPackageName()));
        }
        return startTime;
    }

    /**
     * 免打扰结束时间
     */
    public String getNotificationQuiteHoursEndTime() {
        if (TextUtils.isEmpty(startTime)) {
            return context == null ? startTime : context.getString(context.getResources().getIdentifier("rce_notification_quite_hours_end_time", "string", context.getPackageName()));
        }
        // The end is derived from the cached start plus spanTime minutes through
        // DateUtils.addMinutes, using the HH:mm:ss pattern.
        return DateUtils.addMinutes(startTime, spanTime, TIME_FORMAT);
    }


    /**
     * 更新开始时间和时长
     *
     * @param startTime 开始时间
     * @param spanTime  时长（分钟）
     */
    public void updateNotificationQuiteHours(String startTime, int spanTime) {
        this.startTime = startTime;
        this.spanTime = spanTime;
        // A null start is cached and stored as "", so later TextUtils checks and the table never
        // see null.
        if (startTime == null) {
            this.startTime = "";
        }
        insertSettingValue(SettingTask.NOTIFICATION, this.startTime, this.spanTime + "");
    }

    /**
     * 本地值与服务器值不一致或强制更新时，以服务器值更新开始时间和时长
     *
     * @param startTime      本地开始时间
     * @param spanTime       本地时长（分钟）
     * @param updateTime     服务器开始时间
     * @param updateSpanTime 服务器时长（分钟）
     * @param isForceUpdate  是否强制更新
     */
    private void updateNotificationQuiteHours(String startTime, int spanTime, String updateTime, int updateSpanTime, boolean isForceUpdate) {
        // Writes when forced or when the pair differs. With a local start, local 22:00:00/60
        // against server 22:00:00/60 writes nothing, but server 23:00:00/60 writes. With no local
        // start, any server start or a different span triggers the write.
        if (isForceUpdate ||
                (!TextUtils.isEmpty(startTime) ?
                        !startTime.equals(updateTime) || spanTime != updateSpanTime
                        : !TextUtils.isEmpty(updateTime) || spanTime != updateSpanTime)) {
            updateNotificationQuiteHours(updateTime, updateSpanTime);
        }

    }
}

package io.rong.imkit.rcelib;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.bean.AppActiveTimeInfo;
import cn.rongcloud.common.util.log.SLog;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;

public class UserTask extends ITask{

    public interface Filter{
        boolean filter(StaffInfo staffInfo);
    }

    public interface SearchFilter{
        boolean filter(SearchStaffInfo searchStaffInfo);
    }

    public interface StaffChangedObserver extends ITaskObserver {
        void onChanged(StaffInfo staffInfo);
    }

    public interface StarContactChangedObserver extends ITaskObserver{
        void onStarContactChanged();
    }

    /**
     * The instance is created when this holder class is first loaded, which the JVM does once and
     * thread-safely.
     */
    private static class SingleTonHolder {
        private static UserTask sIns = new UserTask();
    }

    /**
     * Returns 0 when the input is empty, the database is missing, nothing matches, or the query
     * fails.
     */
    public long getAppExistingDuration(String uid, String timeDay, String hourOfDay) {
        if (taskDispatcher != null && taskDispatcher.getDbHelper() != null && !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(timeDay) && !TextUtils.isEmpty(hourOfDay)) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            if (db == null) return 0;

            long tmp = 0;
            Cursor cursor = null;
            try {
                String SQL_QUERY_APP_USE_DURATION = "SELECT active_time_hour_of_day from t_app_use_time where uid = ? AND time_day = ? AND time_hour_of_day =? AND upload_status= 0";
                cursor = db.rawQuery(SQL_QUERY_APP_USE_DURATION, new String[]{uid, timeDay, hourOfDay});
                // Only the first matching row is read, so other pending rows for the same hour are
                // not added in.
                if (cursor != null && cursor.moveToFirst()) {
                    int activeTimeIndex = cursor.getColumnIndex("active_time_hour_of_day");
                    tmp = cursor.getLong(activeTimeIndex);
                }
            } catch (Exception e) {
                SLog.e("Teams-Log", TAG, "getSpeechText: error - " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return tmp;
        }
        SLog.e("Teams-Log", TAG, "saveRobotInfoToDB taskDispatcher or db is not init", true);
        return 0;
    }

    public void savePendingDurationsToDatabase(String uid,final ConcurrentHashMap<String, AppActiveTimeInfo> durations) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(uid) || durations == null || durations.isEmpty()) {
            SLog.e("Teams-Log", TAG, "savePendingDurationsToDatabase taskDispatcher or db is not init", true);
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) return;

        db.beginTransaction();
        SQLiteStatement statement = null;
        List<String> pendingList = new ArrayList<>();
        try {
            String INSERT_APP_USE_RECORD = "INSERT INTO t_app_use_time(uid, time_day, time_hour_of_day, active_time_hour_of_day,start_time,end_time,upload_status) VALUES(?, ?, ?, ?, ?, ?, ?)";
            statement = db.compileStatement(INSERT_APP_USE_RECORD);

            // Inserts, never replaces, so saving the same hour twice leaves two rows with
            // upload_status 0.
            for (Map.Entry<String, AppActiveTimeInfo> entry : durations.entrySet()) {
                AppActiveTimeInfo info = entry.getValue();
                if(info == null){
                    continue;
                }
                String key = entry.getKey();
                // Keys are "day hour" separated by one space. A key without a space throws here;
                // the catch logs it and the transaction is never marked successful.
                String[] timeParts = key.split(" ");
                String timeOfDay = timeParts[0];
                String timeHourOfDay = timeParts[1];
                long activeTime = info.duration;
                long startTime = info.startTime;
                long endTime = info.endTime;
                SLog.d("Teams-Log",TAG, "recordForegroundDuration 每次回到后台存储的时间对象："+info.toString(), true);
                statement.clearBindings();
                statement.bindString(1, uid);
                statement.bindString(2, timeOfDay);
                statement.bindString(3, timeHourOfDay);
                statement.bindLong(4, activeTime);
                statement.bindLong(5, startTime);
                statement.bindLong(6, endTime);
                // 0 marks the row as pending upload; updateAppUseAllTimesForEveryDay later sets it
                // to 1.
                statement.bindLong(7, 0);
                statement.executeInsert();
                pendingList.add(key);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            SLog.e("Teams-Log",TAG, "recordForegroundDuration Error in savePendingDurationsToDatabase: " + e.getMessage(), true);
        } finally {
            if (statement != null) statement.close();
            db.endTransaction();
            // Runs after endTransaction and removes only keys whose insert was executed. Null
            // entries and entries the loop never reached stay in the map.
            if(!pendingList.isEmpty()){
                for(String key : pendingList){
                    Log.d(TAG, "recordForegroundDuration savePendingDurationsToDatabase: key:"+key+" pendingDurations的大小："+durations.size());
                    durations.remove(key);
                }
            }
        }
    }

    public void saveEveryDayUseTimeToDatabase(String uid, String day, String timeValues, Callback<String> callback) {
        // On this early return the callback is never called.
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(uid) || TextUtils.isEmpty(day) || TextUtils.isEmpty(timeValues)) {
            SLog.e("Teams-Log", TAG, "saveEveryDayUseTimeToDatabase taskDispatcher or db is not init", true);
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) return;

        db.beginTransaction();
        SQLiteStatement statement = null;
        try {
            // One row per uid and day; a second save for the same day replaces the first and
            // resets it to pending (0).
            String INSERT_APP_USE_TOTAL_TIME = "INSERT OR REPLACE INTO t_app_use_total_time(uid, time_day, use_time,upload_status) VALUES(?, ?, ?, ?)";
            statement = db.compileStatement(INSERT_APP_USE_TOTAL_TIME);
            statement.clearBindings();
            statement.bindString(1, uid);
            statement.bindString(2, day);
            statement.bindString(3, timeValues);
            statement.bindLong(4, 0);

            statement.executeInsert();
            db.setTransactionSuccessful();
            // onSuccess runs before endTransaction commits. If it throws, the catch also calls
            // onFail, yet the write is still committed because it was already marked successful.
            if(callback != null){
                callback.onSuccess(day);
            }

        } catch (Exception e) {
            SLog.e("Teams-Log",TAG, "recordForegroundDuration Error in savePendingDurationsToDatabase: " + e.getMessage(), true);
            if(callback != null){
                callback.onFail(RceErrorCode.UNKNOWN);
            }
        } finally {
            if (statement != null) statement.close();
            db.endTransaction();
        }
    }

    /**
     * Builds a map from day to 24 hourly totals of pending rows. Returns an empty map on bad
     * input, a missing database or an error before the first valid row.
     */
    public ConcurrentHashMap<String, AtomicLongArray> getAppExistingDurationBeforeToday(String uid, String dayToday,String dayOfWeek) {
        ConcurrentHashMap<String, AtomicLongArray> cacheData = new ConcurrentHashMap<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(uid)
                || TextUtils.isEmpty(dayToday) || TextUtils.isEmpty(dayOfWeek)) {
            SLog.e("Teams-Log", TAG, "getAppExistingDurationBeforeToday taskDispatcher or db is not init", true);
            return cacheData;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) return cacheData;

        Cursor cursor = null;
        try {
            // Day bounds are compared as text, so time_day values must sort as strings in date
            // order; dayOfWeek is inclusive and dayToday exclusive.
            String queryPendingRecords = "SELECT * from t_app_use_time where uid = ? AND time_day >= ? AND time_day < ? AND upload_status = 0";
            cursor = db.rawQuery(queryPendingRecords, new String[]{uid, dayOfWeek, dayToday});
            SLog.d("Teams-Log",TAG, "recordForegroundDuration getAppExistingDurationBeforeToday: 判空cursor："+(cursor!=null),true);
            if (cursor != null) {
                int rowCount = cursor.getCount();
                SLog.d("Teams-Log",TAG, "recordForegroundDuration getAppExistingDurationBeforeToday:rowCount: " + rowCount, true);
                if(rowCount>0){
                    if (cursor.moveToFirst()) {
                        int timeOfDayIndex = cursor.getColumnIndexOrThrow("time_day");
                        int hourOfDayIndex = cursor.getColumnIndexOrThrow("time_hour_of_day");
                        int activeTimeIndex = cursor.getColumnIndexOrThrow("active_time_hour_of_day");
                        int startTimeIndex = cursor.getColumnIndexOrThrow("start_time");
                        int endTimeIndex = cursor.getColumnIndexOrThrow("end_time");
                        do {
                            String timeOfDay = cursor.getString(timeOfDayIndex);
                            String timeHourOfDay = cursor.getString(hourOfDayIndex);
                            long activeTime = cursor.getLong(activeTimeIndex);
                            long startTime = cursor.getLong(startTimeIndex);
                            long endTime = cursor.getLong(endTimeIndex);
                            // Rows with an empty day or hour, a negative duration, or a start not
                            // strictly before its end are skipped rather than counted.
                            if(!TextUtils.isEmpty(timeOfDay) && !TextUtils.isEmpty(timeHourOfDay)
                                    && activeTime>=0L && startTime>0 && endTime>0 && startTime<endTime){
                                SLog.d("Teams-Log",TAG, "recordForegroundDuration getAppExistingDurationBeforeToday:timeOfDay:"
                                        + timeOfDay+" timeHourOfDay："+ timeHourOfDay+" activeTime:"+activeTime,true);
                                AtomicLongArray hourlyUsage = cacheData.computeIfAbsent(timeOfDay,
                                        value -> new AtomicLongArray(24));
                                // The hour must parse to 0..23. Anything else throws, ends the
                                // whole loop, and returns only what was gathered before that row.
                                int hour = Integer.parseInt(timeHourOfDay);
                                long currentTime = hourlyUsage.get(hour);
                                // 累积活跃时长，单个小时最多记一小时
                                currentTime = currentTime + activeTime;
                                // Several rows can add to the same hour, so the sum is capped at
                                // one hour in milliseconds. For example, 2,500,000 + 1,500,000 =
                                // 4,000,000, which is stored as 3,600,000.
                                long newTime = Math.min(currentTime, 3600000L);
                                hourlyUsage.set(hour, newTime);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "recordForegroundDuration getSpeechText: error - " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return cacheData;
    }

    public void deleteAppActiveTabForDay(String uid, String time_day) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(uid) || TextUtils.isEmpty(time_day)) {
            SLog.e("Teams-Log", TAG, "saveRobotInfoToDB taskDispatcher or db is not init", true);
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if(db == null){
            SLog.e("Teams-Log", TAG, "Database TABLE_APP_USE_TIME is null", true);
            return;
        }
        db.beginTransaction();
        try {
            // Deletes every row of that day whatever its upload_status, pending ones included.
            String DELETE_APP_USE_TIME_RECORD = "DELETE FROM t_app_use_time where uid = ? AND time_day = ? ";
            SQLiteStatement statement = db.compileStatement(DELETE_APP_USE_TIME_RECORD);
            statement.bindString(1, uid);
            statement.bindString(2, time_day);
            statement.executeUpdateDelete();
            statement.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "updateAppActiveTabDuration: error - "+ e.getMessage(), true);
        } finally {
            db.endTransaction();
        }
    }

    public void deleteAppUseAllTimesForUploaded(String uid, String time_day) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(uid) || TextUtils.isEmpty(time_day)) {
            SLog.e("Teams-Log", TAG, "deleteAppUseTimeForEveryDay taskDispatcher or db is not init", true);
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if(db == null){
            SLog.e("Teams-Log", TAG, "Database TABLE_APP_USE_TIME is null", true);
            return;
        }
        db.beginTransaction();
        try {
            // Removes only rows already marked uploaded (1) and strictly before time_day; pending
            // rows are kept.
            String DELETE_APP_USE_TIME = "DELETE FROM t_app_use_time where uid = ? AND time_day < ? AND upload_status = 1";
            SQLiteStatement statement = db.compileStatement(DELETE_APP_USE_TIME);
            statement.bindString(1, uid);
            statement.bindString(2, time_day);

            statement.executeUpdateDelete();
            statement.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "updateAppActiveTabDuration: error - "+ e.getMessage(), true);
        } finally {
            db.endTransaction();
        }
    }

    public void updateAppUseAllTimesForEveryDay(String uid, String time_day) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(uid) || TextUtils.isEmpty(time_day)) {
            SLog.e("Teams-Log", TAG, "deleteAppUseTimeForEveryDay taskDispatcher or db is not init", true);
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if(db == null){
            SLog.e("Teams-Log", TAG, "Database TABLE_APP_USE_TIME is null", true);
            return;
        }
        db.beginTransaction();
        try {
            // Marks every row of the day as uploaded, so getAppExistingDuration and
            // getAppExistingDurationBeforeToday stop counting them.
            String UPDATE_APP_USE_TIME = "UPDATE t_app_use_time SET upload_status = ?  where uid = ? AND time_day = ?";
            SQLiteStatement statement = db.compileStatement(UPDATE_APP_USE_TIME);
            statement.bindLong(1, 1);
            statement.bindString(2, uid);
            statement.bindString(3, time_day);

            statement.executeUpdateDelete();
            statement.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "updateAppActiveTabDuration: error - "+ e.getMessage(), true);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Portrait falls back from the small URL to the big URL, then to a generated default. Only the
     * in-memory cache is refreshed; nothing here writes to the database.
     */
    public void updateStaffInfoPendantUrl(String userId,String pendantUrl){
        // Does nothing when no staff record is found for userId.
        StaffInfo sres = getInstance().getStaffInfoFromDB(userId);
        if(sres!=null){
            String url = "";
            if(!TextUtils.isEmpty(sres.getPortraitUrl())){
                url = sres.getPortraitUrl();
            }else if(!TextUtils.isEmpty(sres.getPortraitBigUrl())){
                url = sres.getPortraitBigUrl();
            }else {
                url = DefaultPortraitGenerate.generateDefaultAvatar(sres);
            }
            if(!TextUtils.isEmpty(url)){
                sres.setPortraitUrl(url);
            }
            sres.setPendantUrl(pendantUrl);
            IMTask.IMKitApi.refreshStaffInfoCache(sres);
        }
    }

    @Override
    public int onSyncDataCount(UserType userType) {
        return 1;
    }
}

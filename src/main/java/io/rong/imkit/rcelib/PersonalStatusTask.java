/*
 * Manages the user's personal work status: it fetches, saves, activates and deletes status records
 * and auto-replies through HTTP endpoints on the dispatcher's client, and caches the current
 * status per user in the local t_personal_status table. Reads go cache-first through
 * getPersonalStatus, which falls back to getPersonalStatusFromServer, and a successful server
 * fetch writes the result back to that table. On init it registers a receive-message router, so an
 * AppUpdateNoticeMessage with app sign "WorkStatus" triggers a server refresh for the named user
 * and posts a home-page change event. Every operation needs taskDispatcher, and all but
 * cancelRequest also need its DB helper; otherwise they log and return early.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.message.AppUpdateNoticeMessage;
import io.rong.imkit.model.AutoReplyModel;
import io.rong.imkit.model.PersonalStatusModel;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imlib.model.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class PersonalStatusTask extends ITask {

    /**
     * Paths are relative and go to the dispatcher's HTTP client helper; the ones with %s are
     * filled by String.format with an int id, so deleting status 42 calls
     * "/rce-app/workStatusRecord/delete/42".
     */
    public static final String URL_APP_SAVE_STATUS = "/rce-app/workStatusRecord/save";
    public static final String URL_APP_SET_STATUS_ACTIVE = "/rce-app/workStatusRecord/use";
    public static final String URL_APP_GET_STATUS_LIST = "/rce-app/workStatusRecord/getStatusList";
    public static final String URL_APP_DELETE_STATUS_BY_ID = "/rce-app/workStatusRecord/delete/%s";
    public static final String URL_APP_GET_AUTO_REPLY_LIST_ACTIVE = "/rce-app/workStatusRecord/getWorkStatusReplyList/%s";
    public static final String URL_APP_DELETE_AUTO_REPLY = "/rce-app/workStatusRecord/deleteReply/%s";
    public static final String URL_GET_PERSONAL_STATUS = "/rce-app/workStatusRecord/getPersonalStatus";

    /**
     * The holder class is initialised only when getInstance first reads it, so the single instance
     * is created lazily, and JVM class initialisation makes that creation thread-safe.
     */
    private static class SingleTonHolder {
        private static PersonalStatusTask sIns = new PersonalStatusTask();
    }

    public static PersonalStatusTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * Private so that the holder is the only place an instance is made.
     */
    private PersonalStatusTask() {

    }

    @Override
    protected void onInit(Application context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        // The router sees every received message; it always returns false, including for the
        // notices it handles.
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
            @Override
            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                if (message.getContent() instanceof AppUpdateNoticeMessage) {
                    AppUpdateNoticeMessage appUpdateNoticeMessage = (AppUpdateNoticeMessage) message.getContent();
                    // 通过这个消息获取状态信息，更新到本地数据库和首页
                    String userId = appUpdateNoticeMessage.getUid();
                    String employeeCode = appUpdateNoticeMessage.getAppSign();
                    // TextUtils.equals accepts null, so a notice without an app sign is simply
                    // skipped.
                    if (TextUtils.equals(employeeCode, "WorkStatus")) {
                        Log.d(TAG, "onReceived: 个性签名状态更新22222");
                        // The server fetch also rewrites the cached row before this callback
                        // fires, so the posted event and the database agree; the event carries -1
                        // and the CHANGE status.
                        getPersonalStatusFromServer(userId, new SimpleResultCallback<PersonalStatusModel>() {
                            @Override
                            public void onSuccessOnUiThread(PersonalStatusModel personalStatusModel) {
                                Log.d(TAG, "状态onSuccessOnUiThread: " + GsonUtil.getInstance().objToJson(personalStatusModel));
                                EventBus.getDefault().post(new RouterEvent.UpdatePersonalStatusAboutHomePageEvent(personalStatusModel,
                                        -1, RouterEvent.UpdatePersonalStatusAboutHomePageEvent.STATUS.CHANGE));
                            }
                        });
                    }
                }
                return false;
            }
        });
    }


    /**
     * Callback must not be null: on a cache hit it is called directly. A null from the database
     * (no row, no dispatcher or no database) falls through to the server, whose success then fills
     * the cache.
     */
    public void getPersonalStatus(String currentUid,SimpleResultCallback<PersonalStatusModel> callback) {
        PersonalStatusModel personalStatusModel = getPersonalStatusFromDb(currentUid);
        if(personalStatusModel == null){
            getPersonalStatusFromServer(currentUid,callback);
            return;
        }
        callback.onSuccess(personalStatusModel);
    }

    /**
     * Unlike most methods here, both early exits report RceErrorCode.UNKNOWN to the callback
     * instead of returning silently. A null model from the server is also turned into UNKNOWN.
     */
    public void getPersonalStatusFromServer(String currentUid, SimpleResultCallback<PersonalStatusModel> callback) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getPersonalStatusFromServer is not init");
            if (callback != null) {
                callback.onFail(RceErrorCode.UNKNOWN);
            }
            return;
        }
        if (TextUtils.isEmpty(currentUid)) {
            SLog.e("Teams-Log", TAG, "getPersonalStatusFromServer uid is empty");
            if (callback != null) {
                callback.onFail(RceErrorCode.UNKNOWN);
            }
            return;
        }
        // The uid is sent under the key "userCode" in the parameter map of a GET request.
        Map<String, String> bodyMap = new HashMap<String, String>();
        bodyMap.put("userCode", currentUid);
        taskDispatcher.getHttpClientHelper().get(URL_GET_PERSONAL_STATUS, bodyMap, new Callback<PersonalStatusModel>() {
            @Override
            public void onSuccess(PersonalStatusModel personalStatusModel) {
                if (personalStatusModel == null) {
                    if (callback != null) {
                        callback.onFail(RceErrorCode.UNKNOWN);
                    }
                    return;
                }
                // Saving before notifying means a caller that reads getPersonalStatusFromDb inside
                // onSuccess already sees the new row.
                savePersonalStatusToDB(currentUid, personalStatusModel);
                if (callback != null) {
                    callback.onSuccess(personalStatusModel);
                }
            }
            @Override
            public void onFail(RceErrorCode rceErrorCode) {
                if (callback != null) {
                    callback.onFail(rceErrorCode);
                }
            }

        });
    }

    /**
     * When not initialised this returns without calling the callback, so the caller gets no reply
     * at all; otherwise the server's result or error is forwarded unchanged.
     */
    public void deleteStatusByIdToServer(int statusId, SimpleResultCallback<GsonBaseInfo> callback) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "deleteStatusByIdToServer is not init");
            return;
        }
        String url = String.format(URL_APP_DELETE_STATUS_BY_ID, statusId);
        taskDispatcher.getHttpClientHelper().delete(url, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(gsonBaseInfo);
                }
            }

            @Override
            public void onFail(RceErrorCode rceErrorCode) {
                if (callback != null) {
                    callback.onFail(rceErrorCode);
                }
            }
        });
    }

    /**
     * Same pattern as the delete call: no callback when not initialised, and the list is passed
     * through as received.
     */
    public void getMyPersonalStatusListFromServer(SimpleResultCallback<List<PersonalStatusModel>> callback) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getMyPersonalStatusListFromServer is not init");
            return;
        }
        taskDispatcher.getHttpClientHelper().get(URL_APP_GET_STATUS_LIST, new Callback<List<PersonalStatusModel>>() {
            @Override
            public void onSuccess(List<PersonalStatusModel> personalStatusModels) {
                if (callback != null) {
                    callback.onSuccess(personalStatusModels);
                }
            }

            @Override
            public void onFail(RceErrorCode rceErrorCode) {
                if (callback != null) {
                    callback.onFail(rceErrorCode);
                }
            }
        });
    }


    /**
     * Builds the POST body from the model; an id of -1 leaves recordId out, while any other id,
     * such as 7, is sent as recordId 7. Unlike activation, this body also carries replyList, and
     * the callback receives the Integer the server returns.
     */
    public void saveMyPersonalStatusListToServer(PersonalStatusModel personalStatusModel, Callback<Integer> callback) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveMyPersonalStatusListToServer is not init");
            return;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("content", personalStatusModel.getTitle());
        body.put("endTimestamp", personalStatusModel.getOverDuration());
        body.put("iconText", personalStatusModel.getIconText());
        int recordId = personalStatusModel.getId();
        if (recordId != -1) {
            body.put("recordId", recordId);
        }
        body.put("templateId", personalStatusModel.getTemplateId());
        body.put("timeType", personalStatusModel.getTimeType());
        body.put("replyList", personalStatusModel.getReplyList());
        taskDispatcher.getHttpClientHelper().post(URL_APP_SAVE_STATUS, body, new Callback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                if (callback != null) {
                    callback.onSuccess(integer);
                }
            }

            @Override
            public void onFail(RceErrorCode rceErrorCode) {
                if (callback != null) {
                    callback.onFail(rceErrorCode);
                }
            }
        });
    }


    public void setMyPersonalStatusActiveToServer(PersonalStatusModel personalStatusModel,
                                                  SimpleResultCallback<GsonBaseInfo> callback) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "setMyPersonalStatusActiveToServer is not init");
            return;
        }
        Map<String, Object> body = new HashMap<>();
        // Here recordId is sent only for ids above 0, so an id of 0 is left out, whereas the save
        // call would send it.
        if (personalStatusModel.getId() > 0) {
            body.put("recordId", personalStatusModel.getId());
        }
        body.put("content", personalStatusModel.getTitle());
        body.put("endTimestamp", personalStatusModel.getOverDuration());
        body.put("iconText", personalStatusModel.getIconText());
        body.put("templateId", personalStatusModel.getTemplateId());
        body.put("timeType", personalStatusModel.getTimeType());
        taskDispatcher.getHttpClientHelper().post(URL_APP_SET_STATUS_ACTIVE, body, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo baseInfo) {
                if (callback != null) {
                    callback.onSuccess(baseInfo);
                }
            }

            @Override
            public void onFail(RceErrorCode rceErrorCode) {
                if (callback != null) {
                    callback.onFail(rceErrorCode);
                }
            }
        });

    }

    /**
     * Pairs a duration code with its display label; lookups fall back to ONE_HOUR, so
     * getValueByCode("twoHours") or a null code gives "1小时".
     */
    public enum Duration {
        THIRTY_MINUTES("thirtyMinutes", "30分钟"),
        ONE_HOUR("oneHour", "1小时"),
        FOUR_HOURS("fourHours", "4小时"),
        TODAY("today", "今天全天"),
        OTHERS("others", "其他时间");

        /**
         * Filled once in the static block below, which runs after every constant is constructed;
         * setCode and setValue change a constant's fields but not these maps, so lookups keep the
         * pairs from construction.
         */
        private static final Map<String, String> codeToValueMap = new HashMap<>();
        private static final Map<String, String> valueToCodeMap = new HashMap<>();

        static {
            for (Duration duration : Duration.values()) {
                codeToValueMap.put(duration.getCode(), duration.getValue());
                valueToCodeMap.put(duration.getValue(), duration.getCode());
            }
        }

        String code;

        String value;

        Duration(String code, String value) {
            this.code = code;
            this.value = value;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public static String getValueByCode(String code) {
            return codeToValueMap.getOrDefault(code, ONE_HOUR.getValue());
        }

        public static String getCodeByValue(String value) {
            return valueToCodeMap.getOrDefault(value, ONE_HOUR.getCode());
        }
    }

    /**
     * Returns null when the dispatcher, DB helper or database is missing, or when the uid has no
     * row. Otherwise only the first row is read, and the cursor is closed on both paths.
     */
    public PersonalStatusModel getPersonalStatusFromDb(String currentUid) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getPersonalStatusFromDb db is not init");
            return null;
        }
        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        if (database == null) {
            return null;
        }
        // The uid is bound as a query argument instead of being concatenated into the SQL.
        Cursor cursor = database.rawQuery("SELECT * FROM t_personal_status WHERE uid = ?", new String[]{currentUid});
        if (cursor.moveToFirst()) {
            int statusId = cursor.getInt(cursor.getColumnIndex("record_id"));
            int templateId = cursor.getInt(cursor.getColumnIndex("template_id"));
            String statusText = cursor.getString(cursor.getColumnIndex("status_text"));
            String iconText = cursor.getString(cursor.getColumnIndex("icon_text"));
            String iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
            int isInnerStatusInter = cursor.getInt(cursor.getColumnIndex("type"));
            long overDuration = cursor.getLong(cursor.getColumnIndex("over_duration"));
            // Only a stored type of exactly 1 counts as an inner status, matching the 1/0 that
            // savePersonalStatusToDB writes.
            boolean isInnerStatus = isInnerStatusInter == 1;
            // record_id 为 1 的状态不可编辑
            boolean isEdit = statusId != 1;
            PersonalStatusModel personalStatusModel = new PersonalStatusModel();
            personalStatusModel.setId(statusId);
            personalStatusModel.setTitle(statusText);
            personalStatusModel.setIconText(iconText);
            personalStatusModel.setIconUrl(iconUrl);
            personalStatusModel.setInnerStatus(isInnerStatus);
            personalStatusModel.setOverDuration(overDuration);
            personalStatusModel.setEditable(isEdit);
            personalStatusModel.setTemplateId(templateId);
            cursor.close();
            return personalStatusModel;
        }
        cursor.close();
        return null;
    }

    /**
     * Writes one row for the uid inside a transaction; INSERT OR REPLACE makes a row that clashes
     * with an existing one on a unique constraint replace it instead of failing.
     */
    public void savePersonalStatusToDB(String currentUid, PersonalStatusModel personalStatusModel) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "savePersonalStatusToDB db is not init");
            return;
        }
        SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
        if (database == null) {
            return;
        }
        database.beginTransaction();
        SQLiteStatement statement = database.compileStatement("INSERT OR REPLACE INTO t_personal_status" +
                "(uid,record_id,status_text,icon_text,icon_url,type,over_duration,update_time," +
                "template_id) VALUES (?,?,?,?,?,?,?,?,?)");
        try {
            int statusId = personalStatusModel.getId();
            int templateId = personalStatusModel.getTemplateId();
            String statusText = personalStatusModel.getTitle();
            String iconText = personalStatusModel.getIconText();
            String iconUrl = personalStatusModel.getIconUrl();
            boolean isInnerStatus = personalStatusModel.isInnerStatus();
            long overDuration = personalStatusModel.getOverDuration();
            // update_time is the local clock in milliseconds at save time, not a value from the
            // model.
            long updateTime = System.currentTimeMillis();
            statement.bindString(1, currentUid);
            statement.bindLong(2, statusId);
            statement.bindString(3, statusText);
            // Null icon text or URL is left unbound, and SQLite treats an unbound parameter as
            // NULL, so those columns are stored as NULL.
            if (iconText != null) {
                statement.bindString(4, iconText);
            }
            if (iconUrl != null) {
                statement.bindString(5, iconUrl);
            }
            // The boolean is stored as 1 or 0 so the read side can test type == 1.
            statement.bindLong(6, isInnerStatus ? 1 : 0);
            statement.bindLong(7, overDuration);
            statement.bindLong(8, updateTime);

            statement.bindLong(9, templateId);

            statement.executeInsert();
        } catch (Exception e) {
            e.printStackTrace();
            SLog.e("Teams-Log", TAG, "savePersonalStatusToDB ERROR");
        } finally {
            statement.close();
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * The template id is formatted into the URL path; the reply list or error is forwarded
     * unchanged, with no callback if not initialised.
     */
    public void getAutoReplyList(int templateId, SimpleResultCallback<List<AutoReplyModel>> callback) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getAutoReplyList is not init");
            return;
        }
        String url = String.format(URL_APP_GET_AUTO_REPLY_LIST_ACTIVE, templateId);
        taskDispatcher.getHttpClientHelper().get(url, new Callback<List<AutoReplyModel>>() {
            @Override
            public void onSuccess(List<AutoReplyModel> autoReplyModelList) {
                if (callback != null) {
                    callback.onSuccess(autoReplyModelList);
                }
            }

            @Override
            public void onFail(RceErrorCode rceErrorCode) {
                if (callback != null) {
                    callback.onFail(rceErrorCode);
                }
            }
        });
    }

    /**
     * Only the dispatcher is checked here, not the DB helper, because cancelling needs only the
     * HTTP client helper.
     */
    public void cancelRequest(String tag) {
        if (taskDispatcher == null) {
            return;
        }
        taskDispatcher.getHttpClientHelper().cancelRequest(tag);
    }

    /**
     * Mirrors deleteStatusByIdToServer: the reply id goes into the path, and nothing is reported
     * when not initialised.
     */
    public void deleteAutoReplyToServer(int autoReplyModelId, SimpleResultCallback<GsonBaseInfo> callback) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "deleteAutoReplyToServer is not init");
            return;
        }
        String url = String.format(URL_APP_DELETE_AUTO_REPLY, autoReplyModelId);
        taskDispatcher.getHttpClientHelper().delete(url, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(gsonBaseInfo);
                }
            }

            @Override
            public void onFail(RceErrorCode rceErrorCode) {
                if (callback != null) {
                    callback.onFail(rceErrorCode);
                }
            }
        });
    }
}

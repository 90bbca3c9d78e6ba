/*
 * Keeps per-conversation settings (pinned, do-not-disturb, background) in step across a server
 * endpoint, the local table t_conversation, an in-memory map keyed by target id and the RongIM
 * conversation state. On init it registers a receive router that acts on UpdateStatusMessage
 * commands (refetching settings, keeping unread marks in t_conversation_status, posting counts and
 * config changes to EventBus) and on schedule-related WorkNoticeContentMessage notices. Full sync
 * starts in onPrepareSyncData: the stored version is sent to the server, the reply is merged with
 * the rows already in the table, the merged states are pushed to RongIM, and then the map, the
 * table and the stored version are rewritten from the server list. The single-setting setters call
 * the server first and patch one table column only after it succeeds. The map is dropped on logout
 * or inactivity and reloaded from the table by isTop when it is null.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.IMCenter;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.message.UpdateStatusMessage;
import io.rong.imkit.message.WorkNoticeContentMessage;
import io.rong.imkit.model.ConversationInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.imenum.AppPermissionType;
import io.rong.imkit.model.internal.InternaCloudSearchMessageInfo;
import io.rong.imkit.model.internal.InternalConversationInfo;
import io.rong.imkit.rcelib.db.VersionHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.net.HttpClientHelper;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton task that overrides the ITask lifecycle hooks; every database helper here first checks
 * that taskDispatcher and its database helper exist and otherwise logs and returns a neutral value
 * (nothing, null, false or an empty list).
 */
public class ConversationTask extends ITask {

    /**
     * Relative paths handed to the dispatcher's HTTP client: this one is a GET carrying the last
     * known version, and the three below are PUTs used by the background, pin and do-not-disturb
     * setters.
     */
    private static final String CONVERSATION = "/conversation";
    private static final String CONVERSATION_BACKGROUD = "/conversation/background";
    private static final String CONVERSATION_TOP = "/conversation/top";
    private static final String CONVERSATION_NOT_DISTURB = "/conversation/notdisturb";

    /**
     * POST path used only by getMessagesCloudSearchFromServer.
     */
    private static final String CONVERSATION_MESSAGES_CLOUD_SEARCH = "/rce-app/search/cloud/message";

    /**
     * Stays null until onInit creates it, so add and remove calls made earlier are silently
     * ignored; observers are notified only when a Conversation_Setting_Updated command triggers a
     * refetch.
     */
    private List<ConversationStateChangedObserver> observerList;

    /**
     * Holder idiom: the instance is created the first time SingleTonHolder is touched, and class
     * initialisation makes that creation happen once even with concurrent callers.
     */
    public static ConversationTask getInstance() {
        return SingleTonHolder.sIns;
    }

    private static class SingleTonHolder {
        private static ConversationTask sIns = new ConversationTask();
    }

    private ConversationTask() {

    }

    /**
     * Guarded by this object's monitor (every reader and writer is synchronized on it); null means
     * not loaded, which isTop answers by loading all table rows, while syncConversationInfoToCache
     * rebuilds it from the server list and setConversationTop patches single entries.
     */
    private Map<String, ConversationInfo> conversationMap;

    //日程类型id
    private static final Set<String> SCHEDULE_TYPE_IDS = new HashSet<>(Arrays.asList(
            "MeetingBooking",
            "MeetingCancel",
            "MeetingCancelLeave",
            "MeetingCloudCancel",
            "MeetingCloudEnd",
            "MeetingCloudInvite",
            "MeetingCloudRemind",
            "MeetingCloudUpdate",
            "MeetingEnd",
            "MeetingInvitee",
            "MeetingItSupportCancel",
            "MeetingItSupportInvitee",
            "MeetingItSupportRemind",
            "MeetingRemind",
            "MeetingRoomOffline",
            "MeetingSignInRemind",
            "MeetingUpdate",
            "ScheduleCancelNew",
            "ScheduleInviteeNew",
            "ScheduleRemindNew",
            "ScheduleUpdateNew"
    ));

    /**
     * 判断是否为日程类型id
     */
    public static boolean isScheduleTypeId(String typeId) {
        // Exact, case-sensitive lookup: "MeetingRemind" gives true, "meetingremind" or null gives
        // false.
        return typeId != null && SCHEDULE_TYPE_IDS.contains(typeId);
    }

    /**
     * Last version stored for the conversation service; -1 is the value before any sync, and
     * getConversationInfo treats a stored -1 as a reason to fetch the full list first.
     */
    private long conversationStateVersion = -1;

    /**
     * Receives the merged list produced by a refetch started from a Conversation_Setting_Updated
     * command.
     */
    public interface ConversationStateChangedObserver extends ITaskObserver {
        void onChanged(List<ConversationInfo> conversations);

    }

    /**
     * This task reports no countable sync items.
     */
    @Override
    public int onSyncDataCount(UserType userType) {
        return 0;
    }

    /**
     * Creates the observer list and registers the message router; both must be in place before any
     * other method relies on observerList.
     */
    @Override
    public void onInit(Application application, TaskDispatcher dispatcher) {
        super.onInit(application, dispatcher);
        this.context = application.getApplicationContext();
        // The synchronized wrapper makes add and remove from different threads take turns on one
        // lock.
        observerList = Collections.synchronizedList(new ArrayList<ConversationStateChangedObserver>());
        // The router returns true for UpdateStatusMessage and WorkNoticeContentMessage content,
        // whether or not it acted on it, and false for every other content type.
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
            @Override
            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                if (message.getContent() instanceof UpdateStatusMessage) {
                    UpdateStatusMessage updateStatusMessage = (UpdateStatusMessage) message.getContent();
                    UpdateStatusMessage.CommandType type = updateStatusMessage.getCommandType();
                    UpdateStatusMessage.OperationType operationType = updateStatusMessage.getOperationType();
                    // Commands are acted on only when left is 0; an UpdateStatusMessage with any
                    // other left value is still reported as handled but changes nothing.
                    if (left == 0) {
                        if (type == UpdateStatusMessage.CommandType.Conversation_Setting_Updated) {
                            // Refetches with the version currently in memory and hands the merged
                            // list to each non-null observer from the callback's UI-thread method.
                            getConversationInfoListFromServer(conversationStateVersion, new SimpleResultCallback<List<ConversationInfo>>() {
                                @Override
                                public void onSuccessOnUiThread(List<ConversationInfo> conversations) {
                                    for (ConversationStateChangedObserver observer : observerList) {
                                        if (observer != null) {
                                            observer.onChanged(conversations);
                                        }
                                    }
                                }
                            });
                        } else if (type == UpdateStatusMessage.CommandType.Conversation_Unread_Updated) {
                            // For unread commands the id carries the target id and extra carries
                            // the numeric conversation type as text.
                            String conversationId = updateStatusMessage.getId();
                            String conversationType = updateStatusMessage.getExtra();
                            // An empty or non-numeric extra leaves the type at 0; for example "3"
                            // gives 3 and "x" gives 0.
                            int type2 = 0;
                            try {
                                if (!TextUtils.isEmpty(conversationType)) {
                                    type2 = Integer.valueOf(conversationType);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                            // ADD writes a mark row, DELETE removes the row for this id and type,
                            // DELETE_ALL empties the table; IMCenter is told about the change
                            // afterwards for every operation type, including ones none of these
                            // branches match.
                            if (operationType == UpdateStatusMessage.OperationType.FAVORITES_ADD) {
                                setConversationUnreadCount(conversationId, type2);
                            } else if (operationType == UpdateStatusMessage.OperationType.FAVORITES_DELETE) {
                                deleteConversationUnreadCountFromDB(conversationId, type2);
                            } else if (operationType == UpdateStatusMessage.OperationType.FAVORITES_DELETE_ALL) {
                                deleteAllConversationUnreadCountFromDB();
                            }
                            IMCenter.getInstance().signUnreadConversation(Conversation.ConversationType.setValue(type2), conversationId, operationType);
                        } else if (type == UpdateStatusMessage.CommandType.To_Do_Num_Updated) {
                            updateStatusMessage.getVersion();
                            // The to-do count arrives as text in the id field; "12" posts 12,
                            // while an empty or unparsable value posts 0.
                            String todoNums = updateStatusMessage.getId();
                            int todoCount;
                            try {
                                if (!TextUtils.isEmpty(todoNums)) {
                                    todoCount = Integer.valueOf(todoNums);
                                } else {
                                    todoCount = 0;
                                }
                            } catch (NumberFormatException e) {
                                todoCount = 0;
                            }
                            RouterEvent.UpdateTodoMessageEvent updateMessageEvent = new RouterEvent.UpdateTodoMessageEvent(todoCount);
                            EventBus.getDefault().post(updateMessageEvent);
                        }else if (type == UpdateStatusMessage.CommandType.Task_Num_Updated){
                            //未读任务数变更
                            UserTask.getInstance().requestTaskNum();
                        } else if (!offline && type == UpdateStatusMessage.CommandType.App_Robot_Updated) {
                            String id = updateStatusMessage.getId(); //机器人id
                            //变更机器人信息
                            UserTask.getInstance().getStaffInfoFromServer(id,null);
                        } else if (!offline && type == UpdateStatusMessage.CommandType.APP_READ_RECEIPT_CONFIG) {
                            //配置同步
                            RouterEvent.AppPermissionChangedEvent lanPermissionEvent = new RouterEvent.AppPermissionChangedEvent(AppPermissionType.TeamsConfig, 2, false);
                            EventBus.getDefault().post(lanPermissionEvent);
                        }else if (type == UpdateStatusMessage.CommandType.APP_SYNC_MESSAGE_ABOUT_INTELLIGENCE_ASSISTANT_EVALUATE) {
                            //同步消息 智能助手评价
                            String receiveContent = updateStatusMessage.getId();
                            // The event takes the message UId from the content field and the
                            // evaluation text from the id field, in that order.
                            String receiveMessageUId = updateStatusMessage.getContent();
                            RouterEvent.UpdateIntelligenceAssistantMessage updateMessageEvent = new RouterEvent.UpdateIntelligenceAssistantMessage(receiveMessageUId, receiveContent);
                            EventBus.getDefault().post(updateMessageEvent);
                        }
                    }
                    return true;
                } else if (message.getContent() instanceof  WorkNoticeContentMessage) {
                    WorkNoticeContentMessage workNoticeContentMessage = (WorkNoticeContentMessage) message.getContent();

                    Log.d(TAG, "日程onReceived:sourceId " );
                    // Offline schedule notices are handled only when left is 0, while online ones
                    // are handled for any left value; a refresh event is posted only when the
                    // source is MEETING or SCHEDULENew and the type id is in SCHEDULE_TYPE_IDS.
                    if (offline && left != 0) {
                    } else {
                        Log.d(TAG, "日程onReceived:sourceId 非离线或离线最后一个"
                        );
                        String typeId = workNoticeContentMessage.getTypeId();
                        String sourceId = workNoticeContentMessage.getSourceId();
                        Log.d(TAG, "日程onReceived:sourceId 非离线或离线最后一个sourceId：" + sourceId +
                                " typeId:" + typeId);
                        if (TextUtils.equals(sourceId, "MEETING") || TextUtils.equals(sourceId, "SCHEDULENew")) {
                            if (isScheduleTypeId(typeId)){
                                EventBus.getDefault().post(new RouterEvent.UpdateScheduleDataEvent());
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Entry point for the dispatcher's data sync: it reads the stored version, fetches from the
     * server and reports the outcome through handleSyncResult; when the database is not ready it
     * returns without reporting.
     */
    @Override
    public void onPrepareSyncData(UserType type, final SyncDataResultCallback callback) {

        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getZeroMemberCompanySet db is not init");
            return;
        }
        SLog.d("Teams-Log", TAG, "初始化同步会话信息ConversationTask onPrepareSyncData", true);
        // Reads the stored version into the field so that the server request, and the result
        // reported below, use it.
        conversationStateVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.CONVERSATION);
        getConversationInfoListFromServer(conversationStateVersion, new Callback<List<ConversationInfo>>() {

            @Override
            public void onSuccess(List<ConversationInfo> data) {
                // The fetch calls this before it stores the new version, so the version reported
                // here is still the one read above.
                taskDispatcher.handleSyncResult(callback, ConversationTask.this, conversationStateVersion, RceErrorCode.SUCCESS);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                taskDispatcher.handleSyncResult(callback, ConversationTask.this, conversationStateVersion, errorCode);
            }
        });
    }

    /**
     * Upserts every entry that has a non-empty target id in one transaction, writing flags as 1 or
     * 0 and a null background as ""; a null list writes nothing.
     */
    private void updateConversationInfoToDB(List<ConversationInfo> conversationInfos) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "updateConversationInfoToDB db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null || conversationInfos == null) return;
        //拼装sql语句
        db.beginTransaction();
        // Compiled once and reused; clearBindings before each row keeps values from one entry out
        // of the next.
        SQLiteStatement sqLiteStatement = db.compileStatement("INSERT OR REPLACE INTO t_conversation (cid, type, top, dnd, bg)  VALUES(?, ?, ?, ?, ?)");
        for (ConversationInfo info : conversationInfos) {
            if (TextUtils.isEmpty(info.getTargetId())) {
                continue;
            }
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindString(1, info.getTargetId());
            sqLiteStatement.bindLong(2, info.getConversationType());
            sqLiteStatement.bindLong(3, info.isTop() ? 1 : 0);
            sqLiteStatement.bindLong(4, info.isMute() ? 1 : 0);
            sqLiteStatement.bindString(5, info.getBackground() == null ? "" : info.getBackground());
            sqLiteStatement.executeInsert();
        }
        sqLiteStatement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes every row of t_conversation in its own transaction.
     */
    private void clearConversationInfosFromDB() {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "clearConversationInfosFromDB db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) return;
        db.beginTransaction();
        SQLiteStatement sqLiteStatement = db.compileStatement("DELETE FROM t_conversation");
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Makes the table mirror the given list: all rows are deleted first, so a null or empty list
     * leaves the table empty. The delete and the inserts run as two separate transactions.
     */
    private void syncConversationInfoToDB(List<ConversationInfo> conversationInfos) {
        clearConversationInfosFromDB();
        SLog.d("Teams-Log", TAG, "同步conversations数据 syncConversationInfoToDB", true);
        updateConversationInfoToDB(conversationInfos);
    }

    /**
     * Returns the single row matching both target id and type, or null when there is no row, the
     * id is empty, the database is not ready or the query throws.
     */
    public ConversationInfo getConversationInfoFromDb(int conversationType, String targetId) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(targetId)) {
            SLog.e("Teams-Log", TAG, "getConversationInfoFromDb db is not init");
            return null;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) return null;
        ConversationInfo conversationInfo = null;
        Cursor cursor = null;
        try {
            // The int type is passed as a string argument, for example type 1 is bound as "1".
            cursor = db.rawQuery("SELECT * from t_conversation WHERE cid = ? and type = ?", new String[]{targetId, conversationType + ""});
            if (cursor != null && cursor.moveToFirst()) {
                conversationInfo = new ConversationInfo();
                conversationInfo.setTargetId(targetId);
                conversationInfo.setConversationType(conversationType);
                conversationInfo.setBackground(cursor.getString(cursor.getColumnIndex("bg")));
                // Flags are stored as integers, and only the value 1 reads back as true.
                conversationInfo.setTop(cursor.getInt(cursor.getColumnIndex("top")) == 1);
                conversationInfo.setMute(cursor.getInt(cursor.getColumnIndex("dnd")) == 1);
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in getConversationInfoFromDb", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getConversationInfoFromDb", e);
                }
            }
        }
        return conversationInfo;
    }

    //异步的获取会话信息。
    public void getConversationInfoListFromDb(final SimpleResultCallback<ArrayList<ConversationInfo>> callback) {
        if (taskDispatcher == null || taskDispatcher.getWorkHandler() == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.UNKNOWN);
            }
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                ArrayList<ConversationInfo> conversationInfos = getConversationInfoListFromDb();
                if (callback != null) {
                    callback.onSuccess(conversationInfos);
                }
            }
        });
    }

    /**
     * Synchronous read of every row; the result is never null, and a missing database or a query
     * error gives an empty or partly filled list.
     */
    public ArrayList<ConversationInfo> getConversationInfoListFromDb() {
        ArrayList<ConversationInfo> conversationInfos = new ArrayList<>();

        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getConversationInfoListFromDb db is not init");
            return conversationInfos;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) return conversationInfos;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * from t_conversation", new String[]{});
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    ConversationInfo conversationInfo = new ConversationInfo();
                    conversationInfo.setTargetId(cursor.getString(cursor.getColumnIndex("cid")));
                    conversationInfo.setConversationType(cursor.getInt(cursor.getColumnIndex("type")));
                    conversationInfo.setTop(cursor.getInt(cursor.getColumnIndex("top")) == 1);
                    conversationInfo.setBackground(cursor.getString(cursor.getColumnIndex("bg")));
                    conversationInfo.setMute(cursor.getInt(cursor.getColumnIndex("dnd")) == 1);
                    conversationInfos.add(conversationInfo);
                }
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "Error in getConversationInfoListFromDb", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "Error closing cursor in getConversationInfoListFromDb", e);
                }
            }
        }
        return conversationInfos;
    }

    /**
     * Deletes the one row matching type and target id in its own transaction.
     */
    public void removeConversationInfoFromDb(int conversationType, String targetId) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "removeConversationInfoFromDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement sqLiteStatement = db.compileStatement("DELETE FROM t_conversation where type = ? and cid = ?");
        sqLiteStatement.bindLong(1, conversationType);
        sqLiteStatement.bindString(2, targetId);
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Fetches settings newer than version, merges them with the local rows, pushes the merged
     * states to RongIM, then replaces the cache and the table with the server list and stores the
     * server's version; failures are passed on unchanged.
     */
    public void getConversationInfoListFromServer(Long version, final Callback<List<ConversationInfo>> callback) {
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG, "getConversationInfoListFromServer db is not init");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        // The version is sent as text, for example -1 becomes "-1"; a null Long would become
        // "null".
        params.put("version", "" + version);
        taskDispatcher.getHttpClientHelper().get(CONVERSATION, params, new Callback<InternalConversationInfo>() {
            @Override
            public void onSuccess(final InternalConversationInfo data) {

                // A null response reports null and leaves the table, the map and the stored
                // version unchanged.
                if (data == null) {
                    callback.onSuccess(null);
                    return;
                }
                final List<ConversationInfo> conversationInfoData = data.getData();

                // The local rows are read on the work handler first, and the merge below runs in
                // the UI-thread callback with both lists at hand.
                getConversationInfoListFromDb(new SimpleResultCallback<ArrayList<ConversationInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(ArrayList<ConversationInfo> result) {
                        final ArrayList<ConversationInfo> resultList = new ArrayList<>();
                        if (conversationInfoData != null && !conversationInfoData.isEmpty()) {
                            //增加服务器会话与本地会话不一致时的处理机制
                            List<ConversationInfo> masterList = null;
                            List<ConversationInfo> slaveList = null;
                            boolean isMasterService = false;
                            // The longer list becomes the master and is walked in the outer loop;
                            // with equal sizes the local list is master, so 3 server entries
                            // against 2 local rows makes the server master, while 2 against 2 does
                            // not.
                            if (conversationInfoData.size() > result.size()) {
                                isMasterService = true;//主要会话来自服务器
                                masterList = new ArrayList<>();
                                masterList.addAll(conversationInfoData);
                                slaveList = new ArrayList<>();
                                slaveList.addAll(result);
                            } else {
                                isMasterService = false;//主要会话来自本地
                                masterList = new ArrayList<>();
                                masterList.addAll(result);
                                slaveList = new ArrayList<>();
                                slaveList.addAll(conversationInfoData);
                            }

                            // Worked case, local master: local [A pinned, B muted], server [A
                            // unpinned, C pinned]. A meets server A with a different state and the
                            // server A is added; B is not on the server, so it is reset and added;
                            // the loop after this adds C. Result: [server A, reset B, C]. In
                            // either mode an entry whose state already matches the other side is
                            // left out, so only differing entries reach the callback.
                            masterLoop:
                            for (ConversationInfo conversationInfo1 : masterList) {
                                if (TextUtils.isEmpty(conversationInfo1.getTargetId())) {
                                    continue;
                                }
                                slaveLoop:
                                for (ConversationInfo conversationInfo2 : slaveList) {
                                    if (TextUtils.isEmpty(conversationInfo2.getTargetId())) {
                                        continue;
                                    }
                                    //如果本地会话与服务器会话为相同数据，则无需处理
                                    if (conversationDataIsSame(conversationInfo1, conversationInfo2)) {
                                        // Matching entries need no change, so the whole master
                                        // entry is skipped, including the add after the inner
                                        // loop.
                                        continue masterLoop;
                                    }
                                    //如果本地会话ID与服务器会话ID相等
                                    if (TextUtils.equals(conversationInfo1.getTargetId(), conversationInfo2.getTargetId())) {
                                        // With the same id but a different state, the server copy
                                        // is kept in both modes. In server-master mode
                                        // conversationInfo1 is the server entry and the add after
                                        // the inner loop keeps it once; otherwise
                                        // conversationInfo2 is.
                                        if (isMasterService) {
                                            break;
                                        }
                                        resultList.add(conversationInfo2);
                                        continue;
                                    }
                                    //本地会话为主数据时，不存在于服务器的本地会话需要重置为初始状态
                                    if (!isMasterService) {
                                        for (ConversationInfo conversationInfo3 : conversationInfoData) {
                                            if (TextUtils.equals(conversationInfo3.getTargetId(), conversationInfo1.getTargetId())) {
                                                continue slaveLoop;
                                            }
                                        }
                                        setConversationDataToInit(conversationInfo1);
                                        resultList.add(conversationInfo1);
                                        continue masterLoop;
                                    }
                                }//循环比较结束
                                // In server-master mode a server entry is added once unless a
                                // local entry with identical state was found.
                                if (isMasterService) {//如果主要会话数据来自服务器
                                    resultList.add(conversationInfo1);//服务器数据被直接使用
                                }
                            }
                            // In local-master mode, server entries whose id appears in no local
                            // row are added here, since the loop above walked only local entries.
                            if (!isMasterService) {
                                serverLoop:
                                for (ConversationInfo serverInfo : conversationInfoData) {
                                    if (TextUtils.isEmpty(serverInfo.getTargetId())) {
                                        continue;
                                    }
                                    for (ConversationInfo localInfo : result) {
                                        if (TextUtils.equals(localInfo.getTargetId(), serverInfo.getTargetId())) {
                                            continue serverLoop;
                                        }
                                    }
                                    resultList.add(serverInfo);
                                }
                            }

                            // The callback gets the merged list before the RongIM calls and before
                            // the cache, table and stored version are updated.
                            if (callback != null) {
                                callback.onSuccess(resultList);
                            }

                            // Each merged entry's pin state and notification state (DO_NOT_DISTURB
                            // when muted, otherwise NOTIFY) is pushed to RongIM.
                            for (ConversationInfo conversationInfo : resultList) {
                                RongIM.getInstance().setConversationToTop(Conversation.ConversationType.setValue(conversationInfo.getConversationType()),
                                        conversationInfo.getTargetId(), conversationInfo.isTop(), true, null);
                                RongIM.getInstance().setConversationNotificationStatus(Conversation.ConversationType.setValue(conversationInfo.getConversationType()),
                                        conversationInfo.getTargetId(), conversationInfo.isMute() ? Conversation.ConversationNotificationStatus.DO_NOT_DISTURB : Conversation.ConversationNotificationStatus.NOTIFY, null);
                            }
                        } else {
                            //将本地会话状态规整
                            if (result != null && result.size() > 0) {
                                for (ConversationInfo info : result) {
                                    setConversationDataToInit(info);//设置本地会话
                                }
                            }
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        }
                        //将服务器会话放进一个缓存
                        syncConversationInfoToCache(conversationInfoData);
                        //将服务器会话数据存入数据库
                        syncConversationInfoToDB(conversationInfoData);
                        // Stored only after the table rewrite; the next request sends this
                        // version.
                        conversationStateVersion = data.getVersion();
                        VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.CONVERSATION, conversationStateVersion);
                    }
                });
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
     * Compares pin, mute, target id and type; background is ignored, and o1 must have a non-null
     * target id, which the callers ensure by skipping empty ids.
     */
    private boolean conversationDataIsSame(ConversationInfo o1, ConversationInfo o2) {
        return o1 != null && o2 != null &&
                o1.isTop() == o2.isTop() &&
                o1.isMute() == o2.isMute() &&
                o1.getTargetId().equals(o2.getTargetId()) &&
                o1.getConversationType() == o2.getConversationType();
    }


    /**
     * Clears the mute and pin flags, calling RongIM only for a flag that was set, and clears the
     * background on the object alone.
     */
    private void setConversationDataToInit(ConversationInfo data) {
        if (data != null) {
            if (data.isMute()) {
                data.setMute(false);
                RongIM.getInstance().setConversationNotificationStatus(Conversation.ConversationType.setValue(data.getConversationType()),
                        data.getTargetId(), Conversation.ConversationNotificationStatus.NOTIFY, null);
            }
            if (data.isTop()) {
                data.setTop(false);
                RongIM.getInstance().setConversationToTop(Conversation.ConversationType.setValue(data.getConversationType()),
                        data.getTargetId(), false, true, null);
            }
            if (data.getBackground() != null && !data.getBackground().isEmpty()) {
                data.setBackground("");
            }
        }
    }

    /**
     * On the work handler, reads the stored version; a stored -1 triggers a full fetch before the
     * row is read from the table, otherwise the row is read straight away and may be null when
     * absent.
     */
    public void getConversationInfo(final Conversation.ConversationType conversationType, final String targetId, final  SimpleResultCallback<ConversationInfo> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Also refreshes the in-memory version field from the table.
                conversationStateVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.CONVERSATION);
                if (conversationStateVersion == -1) {
                    getConversationInfoListFromServer(conversationStateVersion, new SimpleResultCallback<List<ConversationInfo>>() {
                        @Override
                        public void onSuccessOnUiThread(List<ConversationInfo> data) {
                            ConversationInfo conversationInfo = getConversationInfoFromDb(conversationType.getValue(), targetId);
                            if (callback != null) {
                                callback.onSuccess(conversationInfo);
                            }
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode errorCode) {
                            if (callback != null) {
                                callback.onFailOnUiThread(errorCode);
                            }
                        }
                    });
                }else  {
                    ConversationInfo conversationInfo = getConversationInfoFromDb(conversationType.getValue(), targetId);
                    if (callback != null) {
                        callback.onSuccess(conversationInfo);
                    }
                }
            }
        });

    }

    /**
     * Posts a paged message search to the server; a null conversation type is sent as 1, a null
     * response is reported as an empty list, and a failure passes on only the error code.
     */
    public void getMessagesCloudSearchFromServer(Conversation.ConversationType  conversationType, String targetId, String keyword, int pageNum, int pageSize, long start,
                                                 long end, List<String>userIds, final Callback<List<InternaCloudSearchMessageInfo>> callback) {

        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            SLog.e("Teams-Log", TAG, "getConversationCloudSearchFromServer db is not init");
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("targetId", targetId);
        params.put("conversationType", conversationType != null ? conversationType.getValue() : 1);
        params.put("keyword", keyword);
        params.put("start", start);
        params.put("end", end);
        params.put("userIds", userIds);
        params.put("pageNum", pageNum);
        params.put("pageSize", pageSize);
        taskDispatcher.getHttpClientHelper().post(CONVERSATION_MESSAGES_CLOUD_SEARCH, params, new HttpClientHelper.ResultCallback<List<InternaCloudSearchMessageInfo>>() {
            @Override
            public void onSuccess(List<InternaCloudSearchMessageInfo> response) {
                if (response != null) {
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                } else {
                    if (callback != null) {
                        callback.onSuccess(new ArrayList<InternaCloudSearchMessageInfo>());
                    }
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode, List<InternaCloudSearchMessageInfo> response) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });

    }

    /**
     * Sends the pin change to the server, then updates the table column and, when the map is
     * loaded, the cached entry; a null target id is reported as ARGUMENT_ERROR.
     */
    public void setConversationTop(final Conversation.ConversationType conversationType, final String targetId, final  boolean enableTop, final BooleanResultCallback callback) {
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            return;
        }
        if (targetId == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("conversation_type", conversationType.getValue());
        params.put("target_id", targetId);
        params.put("top",  enableTop ? 1 : 0);
        taskDispatcher.getHttpClientHelper().put(CONVERSATION_TOP, params, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                insertOrUpdateTopState(conversationType.getValue(), targetId, enableTop ? 1 : 0);
                // The map is changed under the same lock as isTop and the cache rebuild. When the
                // map is null it stays null, and isTop later loads the table, which already holds
                // the new value.
                synchronized (ConversationTask.this) {
                if (conversationMap != null) {
                    if (conversationMap.containsKey(targetId)) {
                        ConversationInfo topConversationInfo = conversationMap.get(targetId); //获取到对应topConversationInfo，targetId相同可能是conversationType 不同
                        if (topConversationInfo != null) {
                            topConversationInfo.setTop(enableTop);
                            conversationMap.put(targetId, topConversationInfo);
                        }
                    } else {
                        // A target id not yet cached gets a fresh entry carrying only id, type and
                        // pin flag.
                        ConversationInfo topConversationInfo = new ConversationInfo();
                        topConversationInfo.setTargetId(targetId);
                        topConversationInfo.setConversationType(conversationType.getValue());
                        topConversationInfo.setTop(enableTop);
                        conversationMap.put(targetId, topConversationInfo);
                    }
                }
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
     * Sets only the top column of the row for this type and id, or inserts a row with just cid,
     * type and top when none exists. Errors are rethrown as RuntimeException, and the transaction
     * is still ended in finally, which swallows failures of endTransaction.
     */
    private void insertOrUpdateTopState(int conversationType, String targetId, int top) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "insertOrUpdateTopState db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) return;
        Cursor cursor = null;
        try {
            db.beginTransaction();
            cursor = db.rawQuery("select * from t_conversation where type = "+conversationType+" and cid = ?", new String[]{targetId});
            if(cursor.moveToFirst()) {
                SQLiteStatement sqLiteStatement = db.compileStatement("update t_conversation set top = ? where type = ? and cid = ?");
                sqLiteStatement.bindLong(1, top);
                sqLiteStatement.bindLong(2, conversationType);
                sqLiteStatement.bindString(3, targetId);
                sqLiteStatement.executeUpdateDelete();
                sqLiteStatement.close();
            } else{
                SQLiteStatement sqLiteStatement = db.compileStatement("INSERT OR REPLACE INTO t_conversation (cid, type, top)  VALUES(?, ?, ?)");
                sqLiteStatement.bindString(1, targetId);
                sqLiteStatement.bindLong(2, conversationType);
                sqLiteStatement.bindLong(3, top);
                sqLiteStatement.executeInsert();
                sqLiteStatement.close();
            }
            db.setTransactionSuccessful();
        }catch(Exception ex) {
            throw new RuntimeException(ex);
        } finally{
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            try {
                db.endTransaction();
            } catch (Exception exception) {
            }
        }

    }

    /**
     * imageUrl is a local file path: the file is uploaded through ThemeTask, and the returned
     * address is sent to the server and stored in the bg column, which the cached map does not
     * get.
     */
    public void setConversationBackground(final Conversation.ConversationType conversationType, final String targetId, final String imageUrl, final BooleanResultCallback callback) {
        ThemeTask.getInstance().uploadFile(new File(imageUrl), new SimpleResultCallback<String>() {
            @Override
            public void onSuccessOnUiThread(final String url) {
                SLog.d("Teams-Log", TAG, "uploaded : " + url);
                HashMap<String, Object> params = new HashMap<>();
                params.put("conversation_type", conversationType.getValue());
                params.put("target_id", targetId);
                params.put("background_url", url);
                if (taskDispatcher != null) {
                    taskDispatcher.getHttpClientHelper().put(CONVERSATION_BACKGROUD, params, new Callback<GsonBaseInfo>() {
                        @Override
                        public void onSuccess(GsonBaseInfo data) {
                            insertOrUpdateBackground(conversationType.getValue(), targetId, url);
                            callback.onSuccess(true);
                        }

                        @Override
                        public void onFail(RceErrorCode errorCode) {
                            callback.onFail(errorCode);
                        }
                    });
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                callback.onFail(errorCode);
            }
        });
    }

    /**
     * Same select-then-update-or-insert pattern as the pin update, applied to the bg column.
     */
    private void insertOrUpdateBackground(int conversationType, String targetId, String imageUrl) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "insertOrUpdateBackground db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null)
            return;
        Cursor cursor = null;
        try {
            db.beginTransaction();
            cursor = db.rawQuery("select * from t_conversation where type = "+conversationType+" and cid = ?", new String[]{targetId});
            if(cursor.moveToFirst()) {
                SQLiteStatement sqLiteStatement = db.compileStatement("update t_conversation set bg = ? where type = ? and cid = ?");
                sqLiteStatement.bindString(1, imageUrl);
                sqLiteStatement.bindLong(2, conversationType);
                sqLiteStatement.bindString(3, targetId);
                sqLiteStatement.executeUpdateDelete();
                sqLiteStatement.close();
            } else{
                SQLiteStatement sqLiteStatement = db.compileStatement("INSERT OR REPLACE INTO t_conversation (cid, type, bg)  VALUES(?, ?, ?)");
                sqLiteStatement.bindString(1, targetId);
                sqLiteStatement.bindLong(2, conversationType);
                sqLiteStatement.bindString(3, imageUrl);
                sqLiteStatement.executeInsert();
                sqLiteStatement.close();
            }
            db.setTransactionSuccessful();
        }catch(Exception ex) {
            // 写入失败时忽略，事务不提交
        } finally{
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            try {
                db.endTransaction();
            } catch (Exception exception) {
            }
        }

    }

    /**
     * Sends the do-not-disturb change to the server and then updates the dnd column; the cached
     * map is not touched.
     */
    public void setConversationMuteStatus(final Conversation.ConversationType conversationType, final String targetId, final boolean enableMute, final BooleanResultCallback callback) {
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("conversation_type", conversationType.getValue());
        params.put("target_id", targetId);
        params.put("not_disturb", enableMute ? 1 : 0);
        taskDispatcher.getHttpClientHelper().put(CONVERSATION_NOT_DISTURB, params, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo data) {
                insertOrUpdateDisturbState(conversationType.getValue(), targetId, enableMute ? 1 : 0);
                callback.onSuccess(true);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                callback.onFail(errorCode);
            }
        });
    }

    /**
     * Same select-then-update-or-insert pattern, applied to the dnd column; a failed write leaves
     * the row as it was.
     */
    private void insertOrUpdateDisturbState(int conversationType, String targetId, int disturb) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "insertOrUpdateDisturbState db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) return;
        Cursor cursor = null;
        try {
            db.beginTransaction();
            cursor = db.rawQuery("select * from t_conversation where type = "+conversationType+" and cid = ?", new String[]{targetId});
            if(cursor.moveToFirst()) {
                SQLiteStatement sqLiteStatement = db.compileStatement("update t_conversation set dnd = ? where type = ? and cid = ?");
                sqLiteStatement.bindLong(1, disturb);
                sqLiteStatement.bindLong(2, conversationType);
                sqLiteStatement.bindString(3, targetId);
                sqLiteStatement.executeUpdateDelete();
                sqLiteStatement.close();
            } else{
                SQLiteStatement sqLiteStatement = db.compileStatement("INSERT OR REPLACE INTO t_conversation (cid, type, dnd)  VALUES(?, ?, ?)");
                sqLiteStatement.bindString(1, targetId);
                sqLiteStatement.bindLong(2, conversationType);
                sqLiteStatement.bindLong(3, disturb);
                sqLiteStatement.executeInsert();
                sqLiteStatement.close();
            }
            db.setTransactionSuccessful();
        }catch(Exception ex) {
            // 写入失败时忽略，事务不提交
        } finally{
            if(cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            try {
                db.endTransaction();
            } catch (Exception exception) {
            }
        }

    }


    /**
     * A listener registered before onInit is dropped, because observerList is still null then.
     */
    public void addConversationStateChangedObserver(ConversationStateChangedObserver callback) {
        if (observerList != null) {
            observerList.add(callback);
        }
    }

    public void removeConversationStateChangedObserver(ConversationStateChangedObserver callback) {
        if (observerList != null) {
            observerList.remove(callback);
        }
    }

    /**
     * The map is rebuilt from the given list, so ids missing from it are dropped. The map is keyed
     * by targetId alone, so for two types sharing an id the later list entry wins.
     */
    private synchronized void syncConversationInfoToCache(List<ConversationInfo> conversationInfoData) {
        SLog.d("Teams-Log", TAG, "同步数据时做本地缓存 syncConversationInfoToCache", true);
        // The existing map is reused; a null list leaves it empty but non-null, so isTop will not
        // reload from the table afterwards.
        if (conversationMap == null) conversationMap = new HashMap<>();
        else conversationMap.clear();
        if (conversationInfoData != null) {
            for (int i = 0; i< conversationInfoData.size(); i++) {
                ConversationInfo info = conversationInfoData.get(i);
                if(TextUtils.isEmpty(info.getTargetId())) {
                    continue;
                }
                conversationMap.put(info.getTargetId(), conversationInfoData.get(i));
            }
        }
    }

    /**
     * Runs the synchronous check on the work handler and reports the result through onSuccess;
     * TASK_DISPATCHER_NULL is reported when there is no dispatcher or work handler.
     */
    public void isTop(final String targetId, final Conversation.ConversationType conversationType, final SimpleResultCallback<Boolean> callback) {
        if (taskDispatcher == null || taskDispatcher.getWorkHandler() == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean isTop = isTop(targetId, conversationType);
                if (callback != null) {
                    callback.onSuccess(isTop);
                }
            }
        });

    }

    // 缓存为空时先从数据库加载
    public synchronized boolean isTop(String targetId, Conversation.ConversationType conversationType) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null ) {
            SLog.e("Teams-Log", TAG, "isTop db is not init");
            return false;
        }
        if (conversationMap == null) {
            conversationMap = new HashMap<>();
            SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
            if (db == null) return false;
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT * from t_conversation", null);
                while (cursor.moveToNext()) {
                    ConversationInfo conversationData = new ConversationInfo();
                    conversationData.setTargetId(cursor.getString(cursor.getColumnIndex("cid")));
                    conversationData.setConversationType(cursor.getInt(cursor.getColumnIndex("type")));
                    conversationData.setTop(cursor.getInt(cursor.getColumnIndex("top")) == 1);
                    conversationData.setMute(cursor.getInt(cursor.getColumnIndex("dnd")) == 1);
                    conversationData.setBackground(cursor.getString(cursor.getColumnIndex("bg")));
                    conversationMap.put(cursor.getString(cursor.getColumnIndex("cid")), conversationData);
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        boolean isTop = false;
        Iterator iter = conversationMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            ConversationInfo conversationInfo = (ConversationInfo) entry.getValue();
            String targetIdTmp = (String) entry.getKey();
            if (conversationInfo.isTop()) {
                if (targetId.equals(targetIdTmp) && conversationType.getValue() == conversationInfo.getConversationType()) {
                    isTop = true;
                    break;
                }
            }
        }
        return isTop;
    }

    /**
     * 云端设置会话状态
     */
    public void setConversationUnreadCount(String targetId, int conversationType) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "setConversationUnreadCount db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db != null) {
            SQLiteStatement sqLiteStatement = db.compileStatement("INSERT OR REPLACE INTO t_conversation_status (target_id, conversation_type, unread_status)  VALUES(?, ?, ?)");
            db.beginTransaction();
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindString(1, targetId);
            sqLiteStatement.bindLong(2, conversationType);
            sqLiteStatement.bindLong(3, 1);
            sqLiteStatement.executeInsert();
            sqLiteStatement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * 删除数据库会话状态
     */
    public void deleteConversationUnreadCountFromDB(String targetId, int conversationType) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "deleteConversationUnreadCountFromDB db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) return;
        db.beginTransaction();
        SQLiteStatement sqLiteStatement = db.compileStatement("DELETE FROM t_conversation_status WHERE target_id = ? AND conversation_type = ?");
        sqLiteStatement.bindString(1, targetId);
        sqLiteStatement.bindLong(2, conversationType);
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Removes all mark rows, for example on a DELETE_ALL command.
     */
    public void deleteAllConversationUnreadCountFromDB() {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "deleteAllConversationUnreadCountFromDB db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) return;
        db.beginTransaction();
        db.execSQL("DELETE FROM t_conversation_status");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Scans every mark row and compares as text, with the type turned into a string, so type 1
     * matches a stored "1"; the cursor is closed on both return paths.
     */
    public boolean isSetConversationUnreadCount(String targetId, int conversationType) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "isTop db is not init");
            return false;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) return false;
        Cursor cursor = db.rawQuery("SELECT target_id,conversation_type from t_conversation_status", null);
        while (cursor.moveToNext()) {
            String targetId2 = cursor.getString(cursor.getColumnIndex("target_id"));
            String conversationType2 = cursor.getString(cursor.getColumnIndex("conversation_type"));
            if (TextUtils.equals(targetId2,targetId) && TextUtils.equals(conversationType2,String.valueOf(conversationType))) {
                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;
    }

    @Override
    protected void onInactive() {
        // The cache is dropped before the base handling, so a later isTop reloads it from the
        // table.
        unInit();
        super.onInactive();
    }

    @Override
    protected void onLogout() {
        unInit();
        super.onLogout();
    }

    /**
     * Setting the map to null, not just clearing it, is what makes isTop reload from the table
     * next time.
     */
    private synchronized void unInit() {
        if (conversationMap != null) {
            conversationMap.clear();
            conversationMap = null;
        }
    }

    /**
     * Reads only the cache and never loads it: the result is null when the id is empty, the map is
     * null or the id is absent. Otherwise it is the same object held in the map, so changing it
     * changes the cache.
     */
    public synchronized ConversationInfo getConversationInfoAboutTargetId(String targetId) {

        ConversationInfo targetIdConversationInfo = null;
        if (!TextUtils.isEmpty(targetId) && conversationMap != null && conversationMap.containsKey(targetId)) {
            targetIdConversationInfo = conversationMap.get(targetId);
        }
        return targetIdConversationInfo;
    }
}

/*
 * Keeps per-conversation settings (pinned, do-not-disturb and background image) in step across a
 * server API, a local t_conversation table and an in-memory map keyed by target id. A pull sends
 * the last stored version to the server and compares the reply with the table rows to work out
 * which conversations changed. It hands that list to the caller, then overwrites the map entries,
 * the table and the stored version. Each setter first sends a PUT and, only on success, writes one
 * column of the matching row. A settings-updated status message triggers a pull whose result goes
 * to registered observers, and synchronized methods guard the map.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.database.Cursor;

import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.VersionHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.ConversationInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.InternalConversationInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.net.RceErrorCode;
import cn.rongcloud.rce.lib.net.internal.GsonBaseInfo;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConversationTask extends ITask {


    /**
     * Relative endpoint paths for HttpClientHelper: a GET on the first one pulls all settings, and
     * a PUT on each of the others changes one setting.
     */
    private static final String CONVERSATION = "/conversation";
    private static final String CONVERSATION_TOP = "/conversation/top";
    private static final String CONVERSATION_BACKGROUD = "/conversation/background";
    private static final String CONVERSATION_NOT_DISTURB = "/conversation/notdisturb";

    /**
     * Created in onInit, so adding or removing observers before onInit has run hits a null list.
     */
    private List<ConversationStateChangedObserver> observerList;

    /**
     * Loaded from VersionHelper in onPrepareSyncData and getConversationInfo, and sent as the
     * version parameter of each pull. After a successful pull it is replaced by the server's
     * version and saved back. getConversationInfo treats -1 as the signal to pull before reading
     * the table.
     */
    private long conversationStateVersion;

    /**
     * Keyed by target id alone, so rows with the same id but different conversation types share
     * one entry. Null means not loaded yet; isTop builds it lazily. All access goes through this
     * object's monitor.
     */
    private Map<String, ConversationInfo> conversationMap;

    @Override
    protected void onInactive() {
        unInit();
        super.onInactive();
    }

    @Override
    protected void onLogout() {
        unInit();
        super.onLogout();
    }

    /**
     * Synchronized like every other user of the map. After the map is dropped, the next isTop call
     * rebuilds it from the table.
     */
    private synchronized void unInit() {
        if (conversationMap != null) {
            conversationMap.clear();
            conversationMap = null;
        }
    }

    @Override
    public void onInit(Context context, TaskDispatcher taskDispatcher) {
        super.onInit(context, taskDispatcher);
        this.context = context;
        observerList = new ArrayList<>();
        // The router returns true for every UpdateStatusMessage, which claims the message even
        // when it is not a settings update. Only the Conversation_Setting_Updated command with a
        // second argument of 0 starts a pull.
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
            @Override
            public boolean onReceived(Message message, int i, boolean b, boolean b1) {
                if (message.getContent() instanceof UpdateStatusMessage) {
                    if (i == 0 && ((UpdateStatusMessage) message.getContent()).getCommandType() == UpdateStatusMessage.CommandType.Conversation_Setting_Updated) {
                        // Pulls with the version currently held, so the observers receive only the
                        // changed list that getConversationInfoListFromServer computes, delivered
                        // on the UI thread.
                        getConversationInfoListFromServer(conversationStateVersion, new SimpleResultCallback<List<ConversationInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(List<ConversationInfo> conversationInfoList) {
                                Iterator iterator = observerList.iterator();
                                while (iterator.hasNext()) {
                                    ConversationStateChangedObserver observer = (ConversationStateChangedObserver) iterator.next();
                                    observer.onChanged(conversationInfoList);
                                }
                            }
                        });

                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onPrepareSyncData(UserType type, SyncDataResultCallback callback) {
        // With no database, the sync is reported as failed right away. Otherwise this step only
        // loads the stored version, so the next pull can send it.
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getZeroMemberCompanySet db is not init");
            taskDispatcher.handleSyncResult(callback, this, 0, RceErrorCode.UNKNOWN);
            return;
        }
        conversationStateVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.CONVERSATION);
    }

    @Override
    public int onSyncDataCount(UserType type) {
        // This task contributes no items to the sync count.
        return 0;
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialisation guarantees it is created only once.
     */
    private static class SingleTonHolder {
        private static ConversationTask sIns = new ConversationTask();
    }

    private ConversationTask() {
    }

    public static ConversationTask getInstance() {
        return ConversationTask.SingleTonHolder.sIns;
    }

    /**
     * Upserts every item inside one transaction, using a single compiled statement that is rebound
     * for each row. A null background is stored as an empty string. An empty list commits an empty
     * transaction.
     */
    private void updateConversationInfoToDB(List<ConversationInfo> conversationInfos) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "updateConversationInfoToDB db is not init");
            return;
        }
        SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
        SQLiteStatement stmt = database.compileStatement("INSERT OR REPLACE INTO t_conversation (cid, type, top, dnd, bg) " +
                " VALUES(?, ?, ?, ?, ?)");
        database.beginTransaction();
        for (ConversationInfo info : conversationInfos) {
            stmt.clearBindings();
            stmt.bindString(1, info.getTargetId());
            stmt.bindLong(2, info.getConversationType());
            stmt.bindLong(3, info.isTop() ? 1 : 0);
            stmt.bindLong(4, info.isMute() ? 1 : 0);
            stmt.bindString(5, info.getBackground() == null ? "" : info.getBackground());
            stmt.executeInsert();
        }
        stmt.close();
        database.setTransactionSuccessful();
        database.endTransaction();

    }

    /**
     * Deletes every row in one transaction. Callers use it before a full rewrite of the table.
     */
    private void clearConversationInfosFromDB() {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "clearConversationInfosFromDB db is not init");
            return;
        }
        SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
        database.beginTransaction();
        SQLiteStatement stmt = database.compileStatement("DELETE FROM t_conversation");
        stmt.executeUpdateDelete();
        stmt.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Replaces the whole table with the given list. The delete and the inserts run as two separate
     * transactions. A null list leaves the table empty.
     */
    private void syncConversationInfoToDB(List<ConversationInfo> conversationInfos) {
        clearConversationInfosFromDB();
        if (conversationInfos != null) {
            updateConversationInfoToDB(conversationInfos);
        }
    }

    /**
     * Only the target id is bound as a parameter; the type is concatenated into the SQL. The
     * method returns null when the database is missing or no row matches, and it reads only the
     * first matching row.
     */
    public ConversationInfo getConversationInfoFromDb(int type, String targetId) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getConversationInfoFromDb db is not init");
            return null;
        }

        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * from t_conversation WHERE cid = ? and type = " + type, new String[]{targetId});
        ConversationInfo conversationInfo = null;
        if (cursor.moveToFirst()) {
            conversationInfo = new ConversationInfo();
            conversationInfo.setTargetId(targetId);
            conversationInfo.setConversationType(type);
            conversationInfo.setBackground(cursor.getString(cursor.getColumnIndex("bg")));
            conversationInfo.setTop(cursor.getInt(cursor.getColumnIndex("top")) == 1);
            conversationInfo.setMute(cursor.getInt(cursor.getColumnIndex("dnd")) == 1);
        }
        cursor.close();
        return conversationInfo;
    }

    /**
     * Runs the synchronous read on the work handler and passes the result to callback.onSuccess.
     * That result can be null when the database is missing.
     */
    public void getConversationInfoListFromDb(final SimpleResultCallback<ArrayList<ConversationInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                ArrayList<ConversationInfo> conversationInfoList = getConversationInfoListFromDb();
                if(callback != null){
                    callback.onSuccess(conversationInfoList);
                }
            }
        });
    }
    /**
     * Returns every row in table order. The list is empty when the table is empty and null when
     * the database is missing.
     */
    public ArrayList<ConversationInfo> getConversationInfoListFromDb() {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getConversationInfoListFromDb db is not init");
            return null;
        }
        SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * from t_conversation", new String[]{});
        ArrayList<ConversationInfo> conversationInfoList = new ArrayList<>();
        while (cursor.moveToNext()) {
            ConversationInfo conversationInfo = new ConversationInfo();
            conversationInfo.setTargetId(cursor.getString(cursor.getColumnIndex("cid")));
            conversationInfo.setConversationType(cursor.getInt(cursor.getColumnIndex("type")));
            conversationInfo.setTop(cursor.getInt(cursor.getColumnIndex("top")) == 1);
            conversationInfo.setBackground(cursor.getString(cursor.getColumnIndex("bg")));
            conversationInfo.setMute((cursor.getInt(cursor.getColumnIndex("dnd")) == 1));
            conversationInfoList.add(conversationInfo);
        }
        cursor.close();
        return conversationInfoList;
    }

    /**
     * Deletes the row for this type and id in one transaction. The in-memory map is not touched.
     */
    public void removeConversationInfoFromDb(int type, String targetId) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "removeConversationInfoFromDb db is not init");
            return;
        }
        SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
        database.beginTransaction();
        SQLiteStatement stmt = database.compileStatement("DELETE FROM t_conversation where type = ? and cid = ?");
        stmt.bindLong(1, type);
        stmt.bindString(2, targetId);
        stmt.executeUpdateDelete();
        stmt.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Pulls settings newer than version, reads the local rows on the work handler, and then
     * compares the two lists on the UI thread. The changed list goes to callback before the map,
     * the table and the version are rewritten from the server data. A null response body reaches
     * callback.onSuccess(null) with nothing stored. That path does not check callback for null.
     */
    public void getConversationInfoListFromServer(final Long version, final Callback<List<ConversationInfo>> callback) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "getConversationInfoListFromServer db is not init");
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The version is sent as a decimal string; for example -1 becomes "-1".
        params.put("version", version + "");
        taskDispatcher.getHttpClientHelper().get(CONVERSATION, params, new HttpClientHelper.Callback<InternalConversationInfo>() {
            @Override
            public void onSuccess(InternalConversationInfo internalConversationInfo) {
                if (internalConversationInfo == null) {
                    callback.onSuccess(null);
                    return;
                }
                final List<ConversationInfo> conversationInfoData = internalConversationInfo.getData();

                getConversationInfoListFromDb(new SimpleResultCallback<ArrayList<ConversationInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(ArrayList<ConversationInfo> conversationInfoList) {
                        List<ConversationInfo> conversationInfosChanged = null;
                        // Non-empty server data goes to the diff. A null or empty reply falls to
                        // the reset branch below.
                        if(conversationInfoData != null && conversationInfoData.size() != 0){

                            conversationInfosChanged = new ArrayList<>();
                            List<ConversationInfo> dataList = new ArrayList<>();
                            List<ConversationInfo> dbList = new ArrayList<>();
                            boolean serverDataIsDominant = false;
                            boolean isExist = false;
                            // The longer list becomes the outer list. When the sizes are equal,
                            // the DB list is outer and the server list inner. For example, 3
                            // server items against 2 rows makes the server list outer with
                            // serverDataIsDominant set to true.
                            if(conversationInfoData.size() > conversationInfoList.size()){
                                dataList.addAll(conversationInfoData);
                                dbList.addAll(conversationInfoList);
                                serverDataIsDominant = true;
                            }else{
                                dataList.addAll(conversationInfoList);
                                dbList.addAll(conversationInfoData);
                            }
                            //循环比较带有数据更多的那个List
                            for(ConversationInfo dataInfo : dataList){
                                isExist = false;
                                for(ConversationInfo dbInfo : dbList){
                                    //判断两条数据是否相同，相同直接跳过
                                    if(conversationDataIsSame(dataInfo, dbInfo)){
                                        isExist = true;
                                        break;
                                    }
                                    //查询到同一条会话，但是详情数据不同
                                    else if(dataInfo.getTargetId().equals(dbInfo.getTargetId())){
                                        //优先取Server数据
                                        if(serverDataIsDominant){
                                            conversationInfosChanged.add(dataInfo);
                                            isExist = true;
                                            break;
                                        }
                                        //此时dbList中为Server数据
                                        {
                                            conversationInfosChanged.add(dbInfo);
                                            continue;
                                        }
                                    }
                                    //查询到本地没有的会话,或是数据库中没有的会话
                                    else{
                                        //查询有带着对应的ID,直接返回
                                        if(!serverDataIsDominant){
                                            boolean isChanged = false;
                                            for(ConversationInfo conversationInfo : conversationInfoData){
                                                if(conversationInfo.getTargetId().equals(dataInfo.getTargetId())){
                                                    isChanged = true;
                                                    continue;
                                                }
                                            }
                                            if(!isChanged){
                                                setConversationDataToInit(dataInfo);
                                                conversationInfosChanged.add(dataInfo);
                                                break;
                                            }
                                            continue;
                                        }else{
                                            continue;
                                        }
                                    }
                                }

                                //开启了带有更多数据的是服务器，那么优先认为服务器数据是正确数据
                                if(!isExist && serverDataIsDominant){
                                    conversationInfosChanged.add(dataInfo);
                                }
                            }
                            if(callback != null){
                                callback.onSuccess(conversationInfosChanged);
                            }
                        }
                        else{
                            // With no server data, every local row is reset to defaults in place
                            // and reported as changed. The syncConversationInfoToDB call below
                            // then empties the table, because the server list is null or empty.
                            conversationInfosChanged = conversationInfoList;
                            for(ConversationInfo dbInfo : conversationInfoList){
                                setConversationDataToInit(dbInfo);
                            }
                            if(callback != null){
                                callback.onSuccess(conversationInfoList);
                            }
                        }

                        // These steps run only after the callback. The map only gains or
                        // overwrites entries, so ids missing from the server stay in it. The table
                        // is replaced outright, and the new version is held in memory and stored
                        // through VersionHelper.
                        syncConversationInfoToCache(conversationInfoData);
                        syncConversationInfoToDB(conversationInfoData);
                        conversationStateVersion = internalConversationInfo.getVersion();
                        VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.CONVERSATION, conversationStateVersion);

                    }
                });
            }

            @Override
            public void onFail(RceErrorCode code) {
                if (callback != null) {
                    callback.onFail(code);
                }
            }
        });
    }

    /**
     * 比较两条会话数据是否相同
     * @param conversationInfo1
     * @param conversationInfo2
     * @return true/false
     */
    private boolean conversationDataIsSame(ConversationInfo conversationInfo1, ConversationInfo conversationInfo2){
        if((conversationInfo1 == null || conversationInfo2 == null)){
            return false;
        }else if(conversationInfo1.isTop() != conversationInfo2.isTop() ||
                conversationInfo1.isMute() != conversationInfo2.isMute() ||
                !conversationInfo1.getTargetId().equals(conversationInfo2.getTargetId()) ||
                conversationInfo1.getConversationType() != conversationInfo2.getConversationType()){
            return false;
        }else{
            return true;
        }
    }

    /**
     * 把会话数据完全初始化为未操作的状态
     * @param conversationInfo
     */
    private void setConversationDataToInit(ConversationInfo conversationInfo){
        if(conversationInfo.isMute()){
            conversationInfo.setMute(false);
        }
        if(conversationInfo.isTop()){
            conversationInfo.setTop(false);
        }
        if(!(conversationInfo.getBackground() == null || conversationInfo.getBackground().isEmpty())){
            conversationInfo.setBackground("");
        }
    }

    /**
     * On the work handler, reloads the stored version. At -1 it pulls from the server first and
     * then reads the row on the UI thread inside the pull callback. Otherwise it reads the row
     * straight away. callback must not be null, and it can receive null when no row exists.
     */
    public void getConversationInfo(final Conversation.ConversationType conversationType, final String targetId, final SimpleResultCallback<ConversationInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                conversationStateVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.CONVERSATION);
                if (conversationStateVersion == -1) {
                    getConversationInfoListFromServer(conversationStateVersion, new SimpleResultCallback<List<ConversationInfo>>() {
                        @Override
                        public void onSuccessOnUiThread(List<ConversationInfo> conversationInfoList) {
                            ConversationInfo conversationInfo = getConversationInfoFromDb(conversationType.getValue(), targetId);
                            callback.onSuccess(conversationInfo);
                        }

                        @Override
                        public void onFailOnUiThread(RceErrorCode code) {
                            callback.onFailOnUiThread(code);
                        }
                    });
                } else {
                    ConversationInfo conversationInfo = getConversationInfoFromDb(conversationType.getValue(), targetId);
                    callback.onSuccess(conversationInfo);
                }
            }
        });
    }

    /**
     * A null targetId throws before any request is sent. On success the top column is written
     * first, and then the map is adjusted, but only if it is already loaded.
     */
    public void setConversationTop(final Conversation.ConversationType conversationType, final String targetId, final boolean enableTop, final BooleanResultCallback callback) {
        if (targetId == null)
            throw new IllegalArgumentException("targetId : " + targetId);
        Map<String, Serializable> params = new HashMap<>();
        params.put("conversation_type", conversationType.getValue());
        params.put("target_id", targetId);
        params.put("top", enableTop ? 1 : 0);
        taskDispatcher.getHttpClientHelper().put(CONVERSATION_TOP, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                //更新本地数据
                insertOrUpdateTopState(conversationType.getValue(), targetId, enableTop ? 1 : 0);
                synchronized (ConversationTask.this) {
                    // Pinning puts in a fresh object that carries only id, type and top. That
                    // object replaces any cached mute or background for this id. Unpinning removes
                    // the entry.
                    if (conversationMap != null && enableTop) {
                        ConversationInfo conversationInfo = new ConversationInfo();
                        conversationInfo.setTargetId(targetId);
                        conversationInfo.setConversationType(conversationType.getValue());
                        conversationInfo.setTop(enableTop);
                        conversationMap.put(targetId, conversationInfo);
                    } else if (conversationMap != null && !enableTop && conversationMap.containsKey(targetId)) {
                        conversationMap.remove(targetId);
                    }
                }
                callback.onSuccess(true);
            }

            @Override
            public void onFail(RceErrorCode code) {
                callback.onFail(code);
            }
        });
    }

    /**
     * Inside one transaction, checks whether the row exists and then either updates only top or
     * inserts cid, type and top. On insert, the other columns take whatever the table defines.
     */
    private void insertOrUpdateTopState(int conversationType, String targetId, int isTop) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "insertOrUpdateTopState db is not init");
            return;
        }
        SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
        database.beginTransaction();
        String sql = "select * from t_conversation where type = " + conversationType + " and cid = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{targetId});
        if (cursor.moveToFirst()) {
            SQLiteStatement stmt = database.compileStatement("update t_conversation set top = ? where type = ? and cid = ?");
            stmt.bindLong(1, isTop);
            stmt.bindLong(2, conversationType);
            stmt.bindString(3, targetId);
            stmt.executeUpdateDelete();
            stmt.close();
        } else {
            SQLiteStatement stmt = database.compileStatement("INSERT OR REPLACE INTO t_conversation (cid, type, top) " +
                    " VALUES(?, ?, ?)");
            stmt.bindString(1, targetId);
            stmt.bindLong(2, conversationType);
            stmt.bindLong(3, isTop);
            stmt.executeInsert();
            stmt.close();
        }
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Uploads the local file through ThemeTask, then sends the returned URL to the server. Only
     * after both steps succeed is that URL stored in the bg column. The in-memory map is not
     * updated. A failure at either step is passed to callback.
     */
    public void setConversationBackground(final Conversation.ConversationType conversationType, final String targetId, final String fileUrl, final BooleanResultCallback callback) {

        ThemeTask.getInstance().uploadFile(new File(fileUrl), new SimpleResultCallback<String>() {
            @Override
            public void onSuccessOnUiThread(final String url) {
                RceLog.d(TAG, "uploaded : " + url);
                Map<String, Serializable> param = new HashMap<>();
                param.put("conversation_type", conversationType.getValue());
                param.put("target_id", targetId);
                param.put("background_url", url);
                taskDispatcher.getHttpClientHelper().put(CONVERSATION_BACKGROUD, param, new HttpClientHelper.Callback<GsonBaseInfo>() {
                    @Override
                    public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                        insertOrUpdateBackground(conversationType.getValue(), targetId, url);
                        callback.onSuccess(true);
                    }

                    @Override
                    public void onFail(RceErrorCode code) {
                        callback.onFail(code);
                    }
                });
            }

            @Override
            public void onFailOnUiThread(RceErrorCode e) {
                callback.onFail(e);
            }
        });
    }

    /**
     * Same check-then-update-or-insert pattern as insertOrUpdateTopState, applied to the bg
     * column.
     */
    private void insertOrUpdateBackground(int conversationType, String targetId, String bgUrl) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "insertOrUpdateBackground db is not init");
            return;
        }
        SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
        database.beginTransaction();
        String sql = "select * from t_conversation where type = " + conversationType + " and cid = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{targetId});
        if (cursor.moveToFirst()) {
            SQLiteStatement stmt = database.compileStatement("update t_conversation set bg = ? where type = ? and cid = ?");
            stmt.bindString(1, bgUrl);
            stmt.bindLong(2, conversationType);
            stmt.bindString(3, targetId);
            stmt.executeUpdateDelete();
            stmt.close();
        } else {
            SQLiteStatement stmt = database.compileStatement("INSERT OR REPLACE INTO t_conversation (cid, type, bg) " +
                    " VALUES(?, ?, ?)");
            stmt.bindString(1, targetId);
            stmt.bindLong(2, conversationType);
            stmt.bindString(3, bgUrl);
            stmt.executeInsert();
            stmt.close();
        }
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }


    /**
     * Sends not_disturb as 1 or 0, and on success writes the same value to the dnd column. The map
     * is not touched.
     */
    public void setConversationMuteStatus(final Conversation.ConversationType conversationType, final String targetId, final boolean isMute, final BooleanResultCallback callback) {

        Map<String, Serializable> params = new HashMap<>();
        params.put("conversation_type", conversationType.getValue());
        params.put("target_id", targetId);
        params.put("not_disturb", isMute ? 1 : 0);
        taskDispatcher.getHttpClientHelper().put(CONVERSATION_NOT_DISTURB, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo baseInfo) {
                insertOrUpdateDisturbState(conversationType.getValue(), targetId, isMute ? 1 : 0);
                callback.onSuccess(true);
            }

            @Override
            public void onFail(RceErrorCode code) {
                callback.onFail(code);
            }
        });
    }

    /**
     * Same check-then-update-or-insert pattern, applied to the dnd column.
     */
    private void insertOrUpdateDisturbState(int conversationType, String targetId, int isDisturb) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "insertOrUpdateDisturbState db is not init");
            return;
        }
        SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
        database.beginTransaction();
        String sql = "select * from t_conversation where type = " + conversationType + " and cid = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{targetId});
        if (cursor.moveToFirst()) {
            SQLiteStatement stmt = database.compileStatement("update t_conversation set dnd = ? where type = ? and cid = ?");
            stmt.bindLong(1, isDisturb);
            stmt.bindLong(2, conversationType);
            stmt.bindString(3, targetId);
            stmt.executeUpdateDelete();
            stmt.close();
        } else {
            SQLiteStatement stmt = database.compileStatement("INSERT OR REPLACE INTO t_conversation (cid, type, dnd) " +
                    " VALUES(?, ?, ?)");
            stmt.bindString(1, targetId);
            stmt.bindLong(2, conversationType);
            stmt.bindLong(3, isDisturb);
            stmt.executeInsert();
            stmt.close();
        }
        cursor.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * The list is a plain ArrayList, so an observer added twice is notified twice per change.
     */
    public void addConversationStateChangedObserver(ConversationStateChangedObserver observer) {
        observerList.add(observer);
    }

    public void removeConversationStateChangedObserver(ConversationStateChangedObserver observer) {
        observerList.remove(observer);
    }

    /**
     * Creates the map when it is null, then puts each item under its target id. A later item with
     * the same id overwrites an earlier one. A null list leaves the map as it was.
     */
    private synchronized void syncConversationInfoToCache(List<ConversationInfo> conversationInfoList) {
        if (conversationMap == null)
            conversationMap = new HashMap<>();
        if (conversationInfoList != null) {
            for (int i = 0; i < conversationInfoList.size(); i++) {
                conversationMap.put(conversationInfoList.get(i).getTargetId(), conversationInfoList.get(i));
            }
        }
        return;
    }

    /**
     * Runs the synchronous check on the work handler and delivers the result through onSuccess
     * when a callback is given.
     */
    public void isTop(final String targetId, final Conversation.ConversationType type, final SimpleResultCallback<Boolean> calback){
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean isTop = isTop(targetId, type);
                if (calback != null){
                    calback.onSuccess(isTop);
                }
            }
        });
    }
    /**
     * 判断给定的会话item是否置顶
     * @param targetId
     * @param type
     * @return
     */
    public synchronized boolean isTop(String targetId, Conversation.ConversationType type) {
        if (taskDispatcher.getDbHelper() == null) {
            RceLog.e(TAG, "isTop db is not init");
            return false;
        }
        if (conversationMap == null) {
            conversationMap = new HashMap<>();
            SQLiteDatabase database = taskDispatcher.getDbHelper().getReadableDatabase();
            Cursor cursor = database.rawQuery("SELECT * from t_conversation", null);
            while (cursor.moveToNext()) {
                ConversationInfo conversationInfo = new ConversationInfo();
                conversationInfo.setTargetId(cursor.getString(cursor.getColumnIndex("cid")));
                conversationInfo.setConversationType(cursor.getInt(cursor.getColumnIndex("type")));
                conversationInfo.setTop(cursor.getInt(cursor.getColumnIndex("top")) == 1);
                conversationInfo.setMute(cursor.getInt(cursor.getColumnIndex("dnd")) == 1);
                conversationInfo.setBackground(cursor.getString(cursor.getColumnIndex("bg")));
                conversationMap.put(cursor.getString(cursor.getColumnIndex("cid")), conversationInfo);
            }
            cursor.close();
        }
        for (Map.Entry<String, ConversationInfo> entry : conversationMap.entrySet()) {
            if (entry.getValue().isTop() && targetId.equals(entry.getKey()) && type.getValue() == entry.getValue().getConversationType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Implementations receive the changed list computed by a pull that a settings-updated message
     * triggered, on the UI thread.
     */
    public interface ConversationStateChangedObserver extends ITaskObserver {
        void onChanged(List<ConversationInfo> conversationInfoList);
    }

}

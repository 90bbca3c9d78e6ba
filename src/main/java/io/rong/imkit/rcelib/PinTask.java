/*
 * Provides the client side of pinned notices. It sends requests to the pin endpoints through the
 * dispatcher's HTTP helper and caches pins, comments, receivers and attachments in local SQLite
 * tables. It also forwards incoming pin-related IM messages to registered observers on the UI
 * handler. onInit must run before anything else, because it registers the six pin message types
 * and creates the observer list. Pin lists are fetched by box value (all, inbox, outbox), saved on
 * the work handler to the table that value selects, and read back from that table when a fetch
 * fails. The singleton also keeps per-box newest times and update flags that list fetches write
 * and callers read.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.message.PinCommentMessage;
import io.rong.imkit.message.PinCommentReadMessage;
import io.rong.imkit.message.PinConfirmMessage;
import io.rong.imkit.message.PinDeletedMessage;
import io.rong.imkit.message.PinMessage;
import io.rong.imkit.message.PinNewReceiverMessage;
import io.rong.imkit.model.PinAttachmentInfo;
import io.rong.imkit.model.PinCommentInfo;
import io.rong.imkit.model.PinCountInfo;
import io.rong.imkit.model.PinMessageBoxInfo;
import io.rong.imkit.model.PinMessageInfo;
import io.rong.imkit.model.PinReceiverInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.internal.InternalPinMessageListInfo;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imkit.rcelib.utils.DateUtils;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide task reached only through getInstance; the private constructor does nothing, so the
 * observer list and context exist only after onInit.
 */
public class PinTask extends ITask {

    /**
     * Holder idiom: the JVM builds sIns once, the first time getInstance touches this nested
     * class, with no explicit locking.
     */
    private static class SingleTonHolder {
        private static PinTask sIns = new PinTask();
    }

    public static PinTask getInstance() {
        return PinTask.SingleTonHolder.sIns;
    }

    /**
     * Newest inbox time, written by setNewestTime or setNewestInboxTime when an inbox page
     * arrives.
     */
    private long newestInboxTime = 0;
    /**
     * Newest time for the all box; getNewestPinTime is the only getter among the three times.
     */
    private long newestPinTime = 0;
    /**
     * Newest outbox time, written only through setNewestOutboxTime, directly or via setNewestTime.
     */
    private long newestOutboxTime = 0;
    /**
     * Update flags start true, so isUpdateSuccess reports success for every box before any fetch
     * has run; getPinFromServer rewrites them after each response.
     */
    private boolean pinUpdateSuccess = true;
    private boolean inboxPinUpdateSuccess = true;
    private boolean outboxPinUpdateSuccess = true;

    /**
     * Paths are relative to the HTTP helper; each one containing %s takes a pin uid through
     * String.format. PIN_CREATE and PIN_ALL share a path and differ only by POST versus GET.
     */
    private static final String PIN_CREATE = "/pins";
    private static final String PIN_DELETE = "/pins/%s";
    private static final String PIN_ALL = "/pins";
    private static final String PIN_GET_OUTBOX = "/pins/outbox";
    private static final String PIN_GET_INBOX = "/pins/inbox";
    private static final String PIN_GET_UNCONFIRMED_LIST = "/pins/inbox/unconfirm";
    private static final String PIN_GET_ONE = "/pins/%s";
    private static final String PIN_GET_COMMENT = "/pins/%s/comments";
    private static final String PIN_SEARCH = "/pins/search";
    private static final String PIN_GET_ATTACH_LIST = "/pins/%s/attachments";
    private static final String PIN_GET_RECEIVER_LIST = "/pins/%s/receivers";
    private static final String PIN_ADD_NEW_RECEIVERS = "/pins/%s/receivers";
    private static final String PIN_CANCEL_DELAY = "/pins/%s/cancel";

    /**
     * PIN_COMMENT has the same path as PIN_GET_COMMENT: POST adds one comment, GET lists them.
     */
    private static final String PIN_CONFIRM = "/pins/%s/confirm";
    private static final String PIN_COMMENT = "/pins/%s/comments";

    /**
     * Count endpoints, one per box, chosen by getUnreadComment.
     */
    private static final String PIN_UNREAD_COMMENT_COUNT = "/pins/unreadcommentcount";
    private static final String PIN_INBOX_UNREAD_COMMENT_COUNT = "/pins/inbox/unreadcommentcount";
    private static final String PIN_OUTBOX_UNREAD_COMMENT_COUNT = "/pins/outbox/unreadcommentcount";

    /**
     * List endpoints for pins with unread comments, chosen by getUnreadCommentPinListFromServer
     * with the all list as default.
     */
    private static final String PIN_ALL_UNREAD_COMMENT_LIST = "/pins/unread";
    private static final String PIN_INBOX_UNREAD_COMMENT_LIST = "/pins/inbox/unread";
    private static final String PIN_OUTBOX_UNREAD_COMMENT_LIST = "/pins/outbox/unread";

    /**
     * Lets pinConfirmOneKey confirm several pins in one POST instead of one request per pin.
     */
    private static final String PIN_CONFIRM_ONE_KEY = "/pins/confirm";

    private static final String PIN_UNCONFIRMED_COUNT = "/pins/unconfirmedcount";

    /**
     * Set in onInit to a CopyOnWriteArrayList, so observers may be added or removed while
     * newPinNotification iterates a snapshot; before onInit it is null and add or remove throws.
     */
    private List<NewPinNotificationObserver> newPinNotificationObservers;


    private PinTask() {
    }

    /**
     * Box selector passed around as its int. Methods compare ints against getValue, and values
     * outside 0 to 2 fall to per-method defaults: the outbox table for database writes and
     * deletes, the all box for list fetches and database reads.
     */
    public enum PinBoxType {
        ALL(0),
        INBOX(1),
        OUTBOX(2);

        private int value;
        PinBoxType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Maps outgoing to 0 and incoming to 1 through getValue.
     */
    public enum PinMessageType {
        OUTGOING (0),
        INCOMING (1);

        int value;

        PinMessageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Registers the six pin content classes with the core client so incoming payloads decode into
     * them, keeps the context, creates the observer list and adds a receive router to IMTask.
     */
    @Override
    public void onInit(final Application context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        RongCoreClient.registerMessageType(PinMessage.class);
        RongCoreClient.registerMessageType(PinCommentMessage.class);
        RongCoreClient.registerMessageType(PinNewReceiverMessage.class);
        RongCoreClient.registerMessageType(PinConfirmMessage.class);
        RongCoreClient.registerMessageType(PinDeletedMessage.class);
        RongCoreClient.registerMessageType(PinCommentReadMessage.class);
        this.context = context;

        // Must be created before the router is added, since the router's first delivery iterates
        // this list.
        newPinNotificationObservers = new CopyOnWriteArrayList<NewPinNotificationObserver>();

        // 添加im收到消息的处理
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
            // Returns true only for the six pin content types and false for anything else; left,
            // hasPackage and offline are not consulted, so each pin message is forwarded on its
            // own.
            @Override
            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                if (message.getContent() instanceof PinMessage || message.getContent() instanceof PinCommentMessage
                        || message.getContent() instanceof PinNewReceiverMessage || message.getContent() instanceof PinConfirmMessage
                        || message.getContent() instanceof PinDeletedMessage || message.getContent() instanceof PinCommentReadMessage) {
                    newPinNotification(message);
                    return true;
                }
                return false;
            }

        });
    }

    /**
     * Posts one Runnable per observer to the UI handler, so observers run on that handler after
     * this returns, in list order; with no observers nothing is posted.
     */
    private void newPinNotification(final Message message) {
        for (final NewPinNotificationObserver observer : newPinNotificationObservers) {
            taskDispatcher.getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    observer.onReceiveNewPinNotification(message);
                }
            });
        }
    }

    /**
     * Only delegates to the base class; no pin data is loaded or refreshed at login.
     */
    @Override
    public void onLoginSuccess(String userId, StaffInfo staffInfo) {
        super.onLoginSuccess(userId, staffInfo);

    }

    /**
     * Fetches one pin by uid and hands it back unchanged; nothing is written to the database.
     */
    public void getPinByUidFromServer(String pinUid, final SimpleResultCallback<PinMessageInfo> callback) {
        String url = String.format(PIN_GET_ONE, pinUid);
        taskDispatcher.getHttpClientHelper().get(url, new Callback<PinMessageInfo>() {
            @Override
            public void onSuccess(PinMessageInfo p) {
                if (callback != null) {
                    callback.onSuccess(p);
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
     * Sends the id list under "ids"; the response body is ignored and success reports true. The
     * local receiver table is not touched, so a later getPinReceiverListFromServer is needed to
     * see the new receivers.
     */
    public void addPinNewReceivers(String pinUid, List<String> idList, final BooleanResultCallback callback) {
        String url = String.format(PIN_ADD_NEW_RECEIVERS, pinUid);
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("ids", idList);

        taskDispatcher.getHttpClientHelper().post(url, parameters, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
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
     * Empties the whole table for a box: 0 maps to t_pin_message, 1 to t_pin_inbox and any other
     * value to t_pin_outbox. With no database helper it logs and returns; with no database it
     * returns silently.
     */
    public void clearPinMessagesFromDb(int pinType) {
        if(taskDispatcher.getDbHelper() == null){
            SLog.e("Teams-Log", TAG, "clearPinMessagesFromDb db is not init");
            return;
        }
        String tableName = "";
        if(pinType == PinBoxType.ALL.getValue()) {
            tableName = "t_pin_message";
        } else if(pinType == PinBoxType.INBOX.getValue()) {
            tableName = "t_pin_inbox";
        } else {
            tableName = "t_pin_outbox";
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (null == db){
            return;
        }

        // The table name is concatenated because SQL parameters cannot stand for identifiers; it
        // can only be one of the three fixed names above.
        String sql = "DELETE FROM " + tableName;
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement(sql);
        statement.executeUpdateDelete();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes the row with this uid from the box table picked as in clearPinMessagesFromDb; a uid
     * not in the table deletes nothing.
     */
    public void deletePinByUidFromDb(int pinType, String pinUid) {
        if(taskDispatcher.getDbHelper() == null){
            SLog.e("Teams-Log", TAG, "deletePinByUidFromDb db is not init");
            return;
        }
        String tableName = "";
        if(pinType == PinBoxType.ALL.getValue()) {
            tableName = "t_pin_message";
        } else if(pinType == PinBoxType.INBOX.getValue()) {
            tableName = "t_pin_inbox";
        } else {
            tableName = "t_pin_outbox";
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (null == db){
            return;
        }

        String sql = "DELETE FROM " + tableName + " where uid = ?";
        db.beginTransaction();
        SQLiteStatement statement = db.compileStatement(sql);
        statement.bindString(1, pinUid);
        statement.executeUpdateDelete();
        statement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * The same uid may be cached in more than one box table, so all three are cleared, each in its
     * own transaction.
     */
    public void deletePinMessageByUidFromDb(String pinUid) {
        deletePinByUidFromDb(PinBoxType.ALL.getValue(), pinUid);
        deletePinByUidFromDb(PinBoxType.INBOX.getValue(), pinUid);
        deletePinByUidFromDb(PinBoxType.OUTBOX.getValue(), pinUid);
    }

    /**
     * Removes every cached trace of a pin: its box rows by uid, then comment, receiver and
     * attachment rows by pin_uid. The server copy is not affected; deletePin handles that.
     */
    public void deletePinDataByUidFromDb(String pinUid) {
        deletePinMessageByUidFromDb(pinUid);
        deletePinCommentByUidFromDb(pinUid);
        deletePinReceiverByUidFromDb(pinUid);
        deletePinAttachmentByUidFromDb(pinUid);
    }

    /**
     * Deletes all comments whose pin_uid matches, in one transaction.
     */
    public void deletePinCommentByUidFromDb(String pinUid) {
        if(taskDispatcher.getDbHelper() == null){
            SLog.e("Teams-Log", TAG, "deletePinCommentByUidFromDb db is not init");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (null == db){
            return;
        }

        db.beginTransaction();
        SQLiteStatement st = db.compileStatement("DELETE FROM t_pin_comment where pin_uid = ?");
        st.bindString(1, pinUid);
        st.executeUpdateDelete();
        st.close();
        db.setTransactionSuccessful();
        db.endTransaction();

    }
    /**
     * Deletes all receiver rows of the pin, in one transaction.
     */
    public void deletePinReceiverByUidFromDb(String pinUid) {
        if(taskDispatcher.getDbHelper() == null){
            SLog.e("Teams-Log", TAG, "deletePinReceiverByUidFromDb db is not init");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (null == db){
            return;
        }
        db.beginTransaction();
        SQLiteStatement st = db.compileStatement("DELETE FROM t_pin_receiver where pin_uid = ?");
        st.bindString(1, pinUid);
        st.executeUpdateDelete();
        st.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes all attachment rows of the pin, in one transaction.
     */
    public void deletePinAttachmentByUidFromDb(String pinUid) {
        if(taskDispatcher.getDbHelper() == null){
            SLog.e("Teams-Log", TAG, "deletePinAttachmentByUidFromDb db is not init");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (null == db){
            return;
        }
        db.beginTransaction();
        SQLiteStatement st = db.compileStatement("DELETE FROM t_pin_attachment where pin_uid = ?");
        st.bindString(1, pinUid);
        st.executeUpdateDelete();
        st.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Builds the JSON body from the info and posts it; the server's created pin comes back through
     * the callback and is not cached here. receiver_ids holds every receipt id. attachments is
     * sent only when the attachment count is above zero, and then holds one object built from the
     * single name, size, type and url fields, whatever the count.
     */
    public void createPin(PinMessageInfo pinMessageInfo, final SimpleResultCallback<PinMessageInfo> callback) {
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("title", pinMessageInfo.getTitle());
            dataJson.put("content", pinMessageInfo.getContent());
            dataJson.put("send_sms", pinMessageInfo.getNeedSendSms());
            dataJson.put("delayed", pinMessageInfo.getDelayed());
            dataJson.put("delayed_send_time", pinMessageInfo.getDelaySendTime());
            JSONArray receiveIdJSONArray = new JSONArray();
            for (String uid : pinMessageInfo.getReceiptIdList()) {
                receiveIdJSONArray.put(uid);
            }
            dataJson.put("receiver_ids", receiveIdJSONArray);

            if (pinMessageInfo.getAttachmentCount() > 0) {
                JSONArray attachmentJSONArray = new JSONArray();
                JSONObject attachmentJsonObj = new JSONObject();
                attachmentJsonObj.put("name", pinMessageInfo.getAttachmentName());
                attachmentJsonObj.put("size", pinMessageInfo.getAttachmentSize());
                attachmentJsonObj.put("mime_type", pinMessageInfo.getAttachmentType());
                attachmentJsonObj.put("url", pinMessageInfo.getAttachmentUrl());
                attachmentJSONArray.put(attachmentJsonObj);
                dataJson.put("attachments", attachmentJSONArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        taskDispatcher.getHttpClientHelper().post(PIN_CREATE, dataJson.toString(), new Callback<PinMessageInfo>() {
            @Override
            public void onSuccess(PinMessageInfo p) {
                if (callback != null) {
                    callback.onSuccess(p);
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
     * Short form: offset 0 and saving on. Only limit and offset reach the request.
     */
    public void getPinFromServer(final int pinType, long start, long end, int limit, final SimpleResultCallback<PinMessageBoxInfo> callback) {
        getPinFromServer(pinType, start, end, limit, 0, true, callback);
    }
    /**
     * Requests one page of pins; the URL selects the box, with any value other than inbox or
     * outbox using the all list. On success the first item's send time becomes the box's newest
     * time and, when isSave is set, the page is queued for its box table. The callback gets a
     * PinMessageBoxInfo marked fromServer, carrying the server's count, total count and offset.
     */
    public void getPinFromServer(final int pinType, long start, long end, int limit, int offset, final boolean isSave, final SimpleResultCallback<PinMessageBoxInfo> callback) {
        Map<String, String> parameters = new HashMap<String, String>();
        // Both numbers go out as strings; limit 20 with offset 40, for example, asks for the third
        // page of 20.
        parameters.put("limit", "" + limit);
        parameters.put("offset", "" + offset);
        String url = PIN_ALL;
        if (pinType == PinBoxType.INBOX.getValue()) {
            url = PIN_GET_INBOX;
        } else if (pinType == PinBoxType.OUTBOX.getValue()) {
            url = PIN_GET_OUTBOX;
        }

        taskDispatcher.getHttpClientHelper().get(url, parameters, new Callback<InternalPinMessageListInfo>() {
            @Override
            public void onSuccess(InternalPinMessageListInfo internalPinMessageListInfo) {
                List<PinMessageInfo> messageInfoList = internalPinMessageListInfo.getData();
                if (messageInfoList != null && messageInfoList.size() > 0) {
                    // The first element is treated as newest, and its send time goes to the long
                    // overload of setNewestTime for every box, including outbox.
                    PinMessageInfo pinMessageInfo = messageInfoList.get(0);
                    setNewestTime(pinType, pinMessageInfo.getSendTime());
                    if(isSave) {
                        // Saving is posted to the work handler, so the callback below can run
                        // before the rows are written.
                        savePinMessageListToDb(pinType, messageInfoList);
                    }
                }
                PinMessageBoxInfo pinMessageBoxInfo = new PinMessageBoxInfo();
                pinMessageBoxInfo.setPinMessageInfos(messageInfoList);
                pinMessageBoxInfo.setCount(internalPinMessageListInfo.getCount());
                pinMessageBoxInfo.setTotalCount(internalPinMessageListInfo.getTotalCount());
                pinMessageBoxInfo.setOffset(internalPinMessageListInfo.getOffset());
                pinMessageBoxInfo.setFromServer(true);
                // Success always sets the general flag, whatever pinType was requested, and also
                // sets the inbox or outbox flag when that box was requested.
                setPinUpdateSuccess(true);
                if (pinType == PinBoxType.INBOX.getValue()) {
                    setInboxPinUpdateSuccess(true);
                } else if (pinType == PinBoxType.OUTBOX.getValue()) {
                    setOutboxPinUpdateSuccess(true);
                }
                if (callback != null) {
                    callback.onSuccess(pinMessageBoxInfo);
                }
            }

            @Override
            public void onFail(RceErrorCode rceErrorCode) {
                // A failure clears only the requested box's flag. The fallback then reads that
                // box's table, and getPinMessagesFromDb returns a list even when the database is
                // missing, so the cached branch is the one taken.
                if (pinType == PinBoxType.INBOX.getValue()) {
                    setInboxPinUpdateSuccess(false);
                } else if (pinType == PinBoxType.OUTBOX.getValue()) {
                    setOutboxPinUpdateSuccess(false);
                } else {
                    setPinUpdateSuccess(false);
                }
                List<PinMessageInfo>  pinMessageInfoList = getPinMessagesFromDb(pinType);
                if (callback != null) {
                    if(pinMessageInfoList != null) {
                        PinMessageBoxInfo pinMessageBoxInfo = new PinMessageBoxInfo();
                        pinMessageBoxInfo.setPinMessageInfos(pinMessageInfoList);
                        // fromServer false lets the caller tell cached data apart; count, total
                        // and offset stay unset.
                        pinMessageBoxInfo.setFromServer(false);
                        callback.onSuccess(pinMessageBoxInfo);
                    } else {
                        callback.onFail(RceErrorCode.PIN_GET_LIST_FROM_DB_ERROR);
                    }

                }
                if (callback != null) {
                    callback.onFail(rceErrorCode);
                }
            }
        });
    }

    /**
     * Confirms all the given ids in one POST; success carries only true, and cached pins keep
     * their stored confirmed flag until refetched.
     */
    public void pinConfirmOneKey(List<String> idList, final BooleanResultCallback callback) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("ids", idList);

        taskDispatcher.getHttpClientHelper().post(PIN_CONFIRM_ONE_KEY, parameters, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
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
     * Confirms one pin by uid with a POST that has no body.
     */
    public void pinConfirm(String pinUid, final BooleanResultCallback callback) {
        String url = String.format(PIN_CONFIRM, pinUid);
        taskDispatcher.getHttpClientHelper().post(url, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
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
     * Deletes the pin on the server with HTTP DELETE; local rows stay until
     * deletePinDataByUidFromDb is called.
     */
    public void deletePin(final String pinUid, final BooleanResultCallback callback) {
        String url = String.format(PIN_DELETE, pinUid);
        taskDispatcher.getHttpClientHelper().delete(url, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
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
     * Posts the text under "comment" and returns the created comment; it is not written to
     * t_pin_comment here.
     */
    public void pinComment(String pinUid, String comment, final SimpleResultCallback<PinCommentInfo> callback) {
        String url = String.format(PIN_COMMENT, pinUid);
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("comment", comment);

        taskDispatcher.getHttpClientHelper().post(url, parameters, new Callback<PinCommentInfo>() {
            @Override
            public void onSuccess(PinCommentInfo gsonPinCommentInfo) {
                if (callback != null) {
                    callback.onSuccess(gsonPinCommentInfo);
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
     * Unwraps the count from PinCountInfo and passes it on as an Integer.
     */
    public void getUnconfirmedPinCount(final SimpleResultCallback<Integer> callback) {
        taskDispatcher.getHttpClientHelper().get(PIN_UNCONFIRMED_COUNT, new Callback<PinCountInfo>() {
            @Override
            public void onSuccess(PinCountInfo gsonPinCountInfo) {
                if (callback != null) {
                    callback.onSuccess(gsonPinCountInfo.getCount());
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
     * Picks the unread-comment count endpoint by box value and unwraps the count from the
     * response.
     */
    public void getUnreadComment(int pinType, final SimpleResultCallback<Integer> callback) {
        String url = "";
        if (pinType == PinBoxType.ALL.getValue()) {
            url = PIN_UNREAD_COMMENT_COUNT;
        } else if (pinType == PinBoxType.INBOX.getValue()) {
            url = PIN_INBOX_UNREAD_COMMENT_COUNT;
        } else if (pinType == PinBoxType.OUTBOX.getValue()) {
            url = PIN_OUTBOX_UNREAD_COMMENT_COUNT;
        }
        taskDispatcher.getHttpClientHelper().get(url, null, new Callback<PinCountInfo>() {
            @Override
            public void onSuccess(PinCountInfo gsonPinCountInfo) {
                if (callback != null) {
                    callback.onSuccess(gsonPinCountInfo.getCount());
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
     * Runs on the work handler and asks for the range 0 to Long.MAX_VALUE, so every comment of the
     * pin is requested.
     */
    public void getPinCommentList(final String pinUid, final SimpleResultCallback<List<PinCommentInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            public void run() {
                getPinCommentListFromServer(pinUid, 0, Long.MAX_VALUE, callback);
            }
        });
    }

    /**
     * Returns the pins with unread comments for a box, turning the server's list into an array.
     */
    public void getUnreadCommentPinListFromServer(int pinType, final SimpleResultCallback<PinMessageInfo[]> callback) {
        String url = PIN_ALL_UNREAD_COMMENT_LIST;
        if (pinType == PinBoxType.INBOX.getValue()) {
            url = PIN_INBOX_UNREAD_COMMENT_LIST;
        } else if (pinType == PinBoxType.OUTBOX.getValue()) {
            url = PIN_OUTBOX_UNREAD_COMMENT_LIST;
        }

        taskDispatcher.getHttpClientHelper().get(url, new Callback<List<PinMessageInfo>>() {
            @Override
            public void onSuccess(List<PinMessageInfo> pinMessageInfo) {
                if (callback != null) {
                    callback.onSuccess(pinMessageInfo.toArray(new PinMessageInfo[0]));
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
     * Fetches inbox pins not yet confirmed, turned into an array; nothing is cached.
     */
    public void getUnconfirmedPinsFromServer(final SimpleResultCallback<PinMessageInfo[]> callback) {
        taskDispatcher.getHttpClientHelper().get(PIN_GET_UNCONFIRMED_LIST, new Callback<List<PinMessageInfo>>() {
            @Override
            public void onSuccess(List<PinMessageInfo> pinMessageInfoList) {
                if (callback != null) {
                    callback.onSuccess(pinMessageInfoList.toArray(new PinMessageInfo[0]));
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
     * Saves every returned attachment to t_pin_attachment before handing the array over, so a
     * later getPinAttachList can answer from the cache.
     */
    public void getPinAttachListFromServer(String pinUid, final SimpleResultCallback<PinAttachmentInfo[]> callback) {
        String url = String.format(PIN_GET_ATTACH_LIST, pinUid);
        taskDispatcher.getHttpClientHelper().get(url, new Callback<List<PinAttachmentInfo>>() {
            @Override
            public void onSuccess(List<PinAttachmentInfo> pinAttachmentInfoList) {
                savePinAttachmentListToDb(pinAttachmentInfoList.toArray(new PinAttachmentInfo[0]));
                if (callback != null) {
                    callback.onSuccess(pinAttachmentInfoList.toArray(new PinAttachmentInfo[0]));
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
     * Cache first: on the work handler it reads t_pin_attachment and answers from there when any
     * row exists. An empty result, which also covers a missing database, leads to the server
     * fetch. The server's array is then copied into a list, which is empty when the server sent
     * none.
     */
    public void getPinAttachList(final String pinUid, final SimpleResultCallback<List<PinAttachmentInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            public void run() {
                List<PinAttachmentInfo> pinAttachmentInfoList = getPinAttachListFromDb(pinUid);
                if (pinAttachmentInfoList != null && pinAttachmentInfoList.size() > 0) {
                    callback.onSuccess(pinAttachmentInfoList);
                    return;
                }

                getPinAttachListFromServer(pinUid, new SimpleResultCallback<PinAttachmentInfo[]>() {
                    @Override
                    public void onSuccessOnUiThread(PinAttachmentInfo[] pinAttachmentInfos) {
                        List<PinAttachmentInfo> retList = new ArrayList<PinAttachmentInfo>();
                        if(pinAttachmentInfos != null && pinAttachmentInfos.length > 0) {
                            for(PinAttachmentInfo pinAttachmentInfo : pinAttachmentInfos) {
                                retList.add(pinAttachmentInfo);
                            }
                        }
                        callback.onSuccess(retList);
                    }

                    @Override
                    public void onFailOnUiThread(RceErrorCode rceErrorCode) {
                        callback.onFail(rceErrorCode);
                        super.onFailOnUiThread(rceErrorCode);
                    }
                });
            }
        });
    }

    /**
     * Reads every attachment of a pin, newest create_dt first. saved_name is written only by
     * updatePinAttachmentToDB after a download; the insert in savePinAttachmentToDB leaves it out.
     */
    public List<PinAttachmentInfo> getPinAttachListFromDb(String pinUid) {
        List<PinAttachmentInfo>  retList = new ArrayList<PinAttachmentInfo>();

        if(taskDispatcher.getDbHelper() == null){
            SLog.e("Teams-Log", TAG, "getPinAttachListFromDb db is not init");
            return retList;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (null == db){
            return retList;
        }

        // String.valueOf turns a null pinUid into the text "null" rather than a null bind
        // argument.
        Cursor cursor = db.rawQuery("select uid,pin_uid,name,saved_name,mime_type,size,url,create_dt from t_pin_attachment where pin_uid = ? order by create_dt desc", new String[]{String.valueOf(pinUid)});
        while (cursor.moveToNext()) {
            PinAttachmentInfo pinAttachmentInfo = new PinAttachmentInfo();
            pinAttachmentInfo.setUid(cursor.getString(cursor.getColumnIndex("uid")));
            pinAttachmentInfo.setPinUid(cursor.getString(cursor.getColumnIndex("pin_uid")));
            pinAttachmentInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            pinAttachmentInfo.setSavedName(cursor.getString(cursor.getColumnIndex("saved_name")));
            pinAttachmentInfo.setMimeType(cursor.getString(cursor.getColumnIndex("mime_type")));
            pinAttachmentInfo.setSize(cursor.getLong(cursor.getColumnIndex("size")));
            pinAttachmentInfo.setAttachUrl(cursor.getString(cursor.getColumnIndex("url")));
            pinAttachmentInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_dt")));
            retList.add(pinAttachmentInfo);
        }
        cursor.close();
        return retList;
    }

    /**
     * Sends start and end as strings. On success every comment is written to t_pin_comment first,
     * then a copy of the list is returned. On failure the cached comments, newest first, are
     * returned as a success; the caller sees the error only when the cache yields null, meaning no
     * rows or no database.
     */
    public void getPinCommentListFromServer(final String pinUid, long start, long end, final SimpleResultCallback<List<PinCommentInfo>> callback) {
        String url = String.format(PIN_GET_COMMENT, pinUid);

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("start", "" + start);
        parameters.put("end", "" + end);
        taskDispatcher.getHttpClientHelper().get(url, parameters, new Callback<List<PinCommentInfo>>() {
            @Override
            public void onSuccess(List<PinCommentInfo> pinCommentInfoList) {
                savePinCommentListToDb(pinCommentInfoList.toArray(new PinCommentInfo[0]));
                List<PinCommentInfo> retList = new ArrayList<PinCommentInfo>();

                for(PinCommentInfo info : pinCommentInfoList) {
                    retList.add(info);
                }

                if (callback != null) {
                    callback.onSuccess(retList);
                }
            }

            @Override
            public void onFail(RceErrorCode rceErrorCode) {
                List<PinCommentInfo> pinCommentInfoList = getPinCommentsfromDatabase(pinUid);
                if (callback != null) {
                    if(pinCommentInfoList != null) {
                        callback.onSuccess(pinCommentInfoList);
                    } else {
                        if (callback != null) {
                            callback.onFail(rceErrorCode);
                        }
                    }
                }
            }
        });
    }

    /**
     * Saves all receivers in one transaction, then returns them as an array. A failure is passed
     * on with no cached fallback.
     */
    public void getPinReceiverListFromServer(String pinUid, final SimpleResultCallback<PinReceiverInfo[]> callback) {
        String url = String.format(PIN_GET_RECEIVER_LIST, pinUid);
        taskDispatcher.getHttpClientHelper().get(url, new Callback<List<PinReceiverInfo>>() {
            @Override
            public void onSuccess(List<PinReceiverInfo> pinReceiverInfoList) {
                savePinReceiverListToDb(pinReceiverInfoList.toArray(new PinReceiverInfo[0]));
                if (callback != null) {
                    callback.onSuccess(pinReceiverInfoList.toArray(new PinReceiverInfo[0]));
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
     * Cancels a delayed pin with HTTP DELETE on its cancel path; only true or the error code is
     * reported.
     */
    public void cancelDelayedPin(String pinUid, final BooleanResultCallback callback) {
        String url = String.format(PIN_CANCEL_DELAY, pinUid);
        taskDispatcher.getHttpClientHelper().delete(url, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo gsonBaseInfo) {
                if (callback != null) {
                    callback.onSuccess(true);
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
     * Writes each comment in its own transaction; null or empty input writes nothing.
     */
    public void savePinCommentListToDb(PinCommentInfo[] pinCommentInfoList) {
        if (pinCommentInfoList != null && pinCommentInfoList.length > 0) {
            for (PinCommentInfo info : pinCommentInfoList) {
                savePinCommentToDB(info);
            }
        }
    }
    /**
     * INSERT OR REPLACE overwrites a row that conflicts on a unique key of t_pin_comment, so
     * saving the same comments again does not fail on duplicates.
     */
    private void savePinCommentToDB(PinCommentInfo pinCommentInfo){
        if(taskDispatcher.getDbHelper() == null){
            SLog.e("Teams-Log", TAG, "savePinCommentToDB db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (null == db){
            return;
        }


        db.beginTransaction();
        SQLiteStatement st = db.compileStatement("INSERT OR REPLACE INTO t_pin_comment(uid, pin_uid, user_id, parent_comment_id, content, create_dt) VALUES (?, ?, ?, ?, ?, ?)");
        st.bindString(1, pinCommentInfo.getUid());
        st.bindString(2, pinCommentInfo.getPinUid());
        st.bindString(3, pinCommentInfo.getPublisherUid() );
        st.bindString(4, pinCommentInfo.getParentUid());
        // A null content is stored as an empty string, which getPinCommentsfromDatabase then reads
        // back as empty text.
        st.bindString(5, pinCommentInfo.getContent() == null ? "" : pinCommentInfo.getContent());
        st.bindLong(6, pinCommentInfo.getCommentTime());
        st.executeInsert();
        st.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Writes each attachment in its own transaction; null or empty input writes nothing.
     */
    public void savePinAttachmentListToDb(PinAttachmentInfo[] pinAttachmentInfoList) {
        if (pinAttachmentInfoList != null && pinAttachmentInfoList.length > 0) {
            for (PinAttachmentInfo info : pinAttachmentInfoList) {
                savePinAttachmentToDB(info);
            }
        }
    }
    /**
     * Inserts or replaces one attachment row; the column list omits saved_name.
     */
    private void savePinAttachmentToDB(PinAttachmentInfo pinAttachmentInfo){
        if(taskDispatcher.getDbHelper() == null){
            SLog.e("Teams-Log", TAG, "savePinAttachmentToDB db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (null == db){
            return;
        }

        db.beginTransaction();
        SQLiteStatement st = db.compileStatement("INSERT OR REPLACE INTO t_pin_attachment(uid, pin_uid, name, mime_type, size, url, create_dt) VALUES (?, ?, ?, ?, ?, ?, ?)");
        st.bindString(1, pinAttachmentInfo.getUid());
        st.bindString(2, pinAttachmentInfo.getPinUid());
        st.bindString(3, pinAttachmentInfo.getName() );
        st.bindString(4, pinAttachmentInfo.getMimeType());
        st.bindLong(5, pinAttachmentInfo.getSize());
        st.bindString(6, pinAttachmentInfo.getAttachUrl());
        st.bindLong(7, pinAttachmentInfo.getCreateTime());
        st.executeInsert();
        st.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Builds a local file name by putting a timestamp before the last extension, then hands the
     * download to IMTask under the attachment uid. For example, report.pdf becomes report, then
     * the formatted time, then .pdf. A name with no dot gets the time prepended instead.
     */
    public void downloadPinAttachFile(final String uid, String fileUrl, String fileName, String savePath,
                                      final String pinUid, final IRongCallback.IDownloadMediaFileCallback callback) {
        String tmpFileName = "";
        // The pattern begins with a space, so the time is set off from the base name by a blank.
        String date = DateUtils.formatTimeSimple(System.currentTimeMillis(), " yyyy-MM-dd-HH-mm-ss");
        try {
            if (fileName.contains(".")) {
                // Scans from the end so only the last dot splits base from suffix; a.b.txt keeps
                // a.b as base and .txt as suffix.
                for (int i = fileName.length() - 1; i >= 0; i--) {
                    if (String.valueOf(fileName.charAt(i)).equals(".")) {
                        String suffix = fileName.substring(i);
                        tmpFileName = fileName.substring(0, i) + date + suffix;
                        break;
                    }
                }

            } else {
                tmpFileName = date + fileName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            tmpFileName = date + fileName;
        } finally {
            // Every download event is forwarded to the caller. onFileNameChanged also updates the
            // cache.
            IMTask.IMKitApi.downloadMediaFile(uid, fileUrl, tmpFileName, savePath, new IRongCallback.IDownloadMediaFileCallback() {
                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    if (callback != null) {
                        callback.onError(errorCode);
                    }
                }

                @Override
                public void onProgress(int i) {
                    if (callback != null) {
                        callback.onProgress(i);
                    }
                }

                @Override
                public void onCanceled() {
                    if (callback != null) {
                        callback.onCanceled();
                    }
                }

                @Override
                public void onFileNameChanged(final String newFileName) {
                    // Writes the reported name into saved_name of the attachment row whose uid
                    // equals this download's uid, so getPinAttachListFromDb returns it as
                    // savedName.
                    updatePinAttachmentToDB(uid, newFileName);
                    if (callback != null) {
                        callback.onFileNameChanged(newFileName);
                    }
                }
            });
        }
    }

    /**
     * Sets saved_name on the t_pin_attachment row whose uid column equals the first argument; an
     * empty id or name leaves the table unchanged. It uses a plain update with no explicit
     * transaction.
     */
    private void updatePinAttachmentToDB(String pinUid, String newFileName) {
        if(taskDispatcher.getDbHelper() == null){
            SLog.e("Teams-Log", TAG, "updatePinAttachmentToDB db is not init");
            return;
        }

        if(TextUtils.isEmpty(pinUid) || TextUtils.isEmpty(newFileName)) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (null == db){
            return;
        }

        ContentValues values = new ContentValues();
        values.put("saved_name", newFileName);
        db.update("t_pin_attachment", values, "uid = ?", new String[]{pinUid});
    }

    /**
     * Forwards only non-empty arrays; savePinReceiversToDB repeats the same check.
     */
    public void savePinReceiverListToDb(PinReceiverInfo[] pinReceiverInfoList) {
        if (pinReceiverInfoList != null && pinReceiverInfoList.length > 0) {
            savePinReceiversToDB(pinReceiverInfoList);
        }
    }

    /**
     * Writes all receivers in one transaction with one compiled statement reused per row;
     * clearBindings before each row drops the previous receiver's values. confirmed is stored as 1
     * or 0.
     */
    private void savePinReceiversToDB(PinReceiverInfo[] pinReceiverInfoList){
        if (pinReceiverInfoList == null || pinReceiverInfoList.length == 0){
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (null == db){
            return;
        }

        // Compiled before the transaction starts and reused for every row, so only one statement
        // is built per call.
        SQLiteStatement st = db.compileStatement("INSERT OR REPLACE INTO t_pin_receiver(user_id, pin_uid, confirmed, confirm_dt) VALUES (?, ?, ?, ?)");
        db.beginTransaction();
        for(PinReceiverInfo pinReceiverInfo : pinReceiverInfoList){
            st.clearBindings();
            st.bindString(1, pinReceiverInfo.getReceiverUid());
            st.bindString(2, pinReceiverInfo.getPinUid());
            st.bindLong(3, pinReceiverInfo.getConfirmed() ? 1 : 0);
            st.bindLong(4, pinReceiverInfo.getConfirmTime());
            st.executeInsert();
        }

        st.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Single-row form of savePinReceiversToDB, with its own transaction and the same column
     * mapping.
     */
    private void savePinReceiverToDB(PinReceiverInfo pinReceiverInfo){
        if(taskDispatcher.getDbHelper() == null){
            SLog.e("Teams-Log", TAG, "savePinReceiverToDB db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (null == db){
            return;
        }

        db.beginTransaction();
        SQLiteStatement st = db.compileStatement("INSERT OR REPLACE INTO t_pin_receiver(user_id, pin_uid, confirmed, confirm_dt) VALUES (?, ?, ?, ?)");
        st.bindString(1, pinReceiverInfo.getReceiverUid());
        st.bindString(2, pinReceiverInfo.getPinUid());
        st.bindLong(3, pinReceiverInfo.getConfirmed() ? 1 : 0);
        st.bindLong(4, pinReceiverInfo.getConfirmTime());
        st.executeInsert();
        st.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns the cached comments of a pin, newest first, or null when the database is missing or
     * the pin has no rows; getPinCommentListFromServer relies on that null to pass the server
     * error on.
     */
    private List<PinCommentInfo> getPinCommentsfromDatabase(String uid) {
        if(taskDispatcher.getDbHelper() == null){
            SLog.e("Teams-Log", TAG, "savePinReceiverToDB db is not init");
            return null;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (null == db){
            return null;
        }
        List<PinCommentInfo> list = null;

        Cursor cursor = db.rawQuery("SELECT * \nFROM t_pin_comment\nWHERE pin_uid = ?\nORDER BY create_dt desc", new String[]{uid});

        // moveToFirst is false when there are no rows, which leaves list null rather than empty.
        if (cursor.moveToFirst()) {
            list = new ArrayList<PinCommentInfo>();
            do {
                PinCommentInfo pinCommentInfo = new PinCommentInfo();
                pinCommentInfo.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                pinCommentInfo.setPinUid(cursor.getString(cursor.getColumnIndex("pin_uid")));
                pinCommentInfo.setPublisherUid(cursor.getString(cursor.getColumnIndex("user_id")));
                pinCommentInfo.setParentUid(cursor.getString(cursor.getColumnIndex("parent_comment_id")));
                pinCommentInfo.setContent(cursor.getString(cursor.getColumnIndex("content")));
                pinCommentInfo.setCommentTime(cursor.getLong(cursor.getColumnIndex("create_dt")));
                list.add(pinCommentInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Picks the box table as elsewhere and writes one pin on the work handler, so the call returns
     * before the row exists.
     */
    public void savePinMessageToDb(final int pinType, final PinMessageInfo pinMessageInfo) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            public void run() {
                String tableName = "";
                if(pinType == PinBoxType.ALL.getValue()) {
                    tableName = "t_pin_message";
                } else if(pinType == PinBoxType.INBOX.getValue()) {
                    tableName = "t_pin_inbox";
                } else {
                    tableName = "t_pin_outbox";
                }
                savePinMessageToDb(tableName, pinMessageInfo);
            }
        });
    }

    /**
     * Same table choice, then each pin is written in its own transaction on the work handler; a
     * null or empty list writes nothing.
     */
    public void savePinMessageListToDb(final int pinType, final List<PinMessageInfo> pinMessageInfoList) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            public void run() {
                String tableName = "";
                if(pinType == PinBoxType.ALL.getValue()) {
                    tableName = "t_pin_message";
                } else if(pinType == PinBoxType.INBOX.getValue()) {
                    tableName = "t_pin_inbox";
                } else {
                    tableName = "t_pin_outbox";
                }
                if (pinMessageInfoList != null && pinMessageInfoList.size() > 0) {
                    for (PinMessageInfo info : pinMessageInfoList) {
                        savePinMessageToDb(tableName, info);
                    }
                }
            }
        });
    }

    /**
     * Inserts or replaces one pin in the named table, whose name is concatenated into the SQL and
     * must be one of the three box tables. Booleans become 1 or 0, and null title or content
     * becomes an empty string. The finally ends the transaction even when binding or executing
     * throws, and in that case it was never marked successful.
     */
    public void savePinMessageToDb(String tableName, PinMessageInfo pinMessageInfo){
        if(taskDispatcher.getDbHelper() == null){
            SLog.e("Teams-Log", TAG, "savePinMessageToDb db is not init");
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (null == db){
            return;
        }

        String sql = "INSERT OR REPLACE INTO " + tableName + "(uid, creator_uid, title, type, content, create_dt, send_dt, confirm_dt," +
                " delayed, confirmed, delayed_send_dt, send_sms, un_read_comment_count, comment_count, attachment_count, un_confirm_count) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        db.beginTransaction();
        try {
        SQLiteStatement st = db.compileStatement(sql);
        st.bindString(1, pinMessageInfo.getUid());
        st.bindString(2, pinMessageInfo.getCreatorId() );
        st.bindString(3, pinMessageInfo.getTitle() == null ? "" : pinMessageInfo.getTitle());
        st.bindLong(4, pinMessageInfo.getType());
        st.bindString(5, pinMessageInfo.getContent() != null ? pinMessageInfo.getContent() : "");
        st.bindLong(6, pinMessageInfo.getCreateTime());
        st.bindLong(7, pinMessageInfo.getSendTime());
        st.bindLong(8, pinMessageInfo.getConfirmTime());
        st.bindLong(9, pinMessageInfo.getDelayed() ? 1 : 0);
        st.bindLong(10, pinMessageInfo.getConfirmed() ? 1 : 0);
        st.bindLong(11, pinMessageInfo.getDelaySendTime());
        st.bindLong(12, pinMessageInfo.getNeedSendSms() ? 1 : 0);
        st.bindLong(13, pinMessageInfo.getUnreadCommentCount());
        st.bindLong(14, pinMessageInfo.getCommentCount());
        st.bindLong(15, pinMessageInfo.getAttachmentCount());
        st.bindLong(16, pinMessageInfo.getUnconfirmCount());

        st.executeInsert();
        st.close();
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Entry point for list screens: posts to the work handler and fetches the first page of limit
     * pins, with saving on.
     */
    public void getPinMessageList(final int pinType, final int limit, final SimpleResultCallback<PinMessageBoxInfo> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                getPinFromServer(pinType, 0, 0, limit, callback);
            }
        });
    }

    /**
     * Reads every cached pin of a box, in no guaranteed order since the query has no ORDER BY. Any
     * value other than inbox or outbox reads t_pin_message. Flags stored as 1 come back as true,
     * and any other stored number comes back as false. It returns an empty list, not null, when
     * the database is unavailable or the table is empty.
     */
    public List<PinMessageInfo> getPinMessagesFromDb(int pinType) {
        List<PinMessageInfo> pinMessageInfoList = new ArrayList<PinMessageInfo>();
        if(taskDispatcher.getDbHelper() == null){
            SLog.e("Teams-Log", TAG, "getPinMessagesFromDb db is not init");
            return pinMessageInfoList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (null == db){
            return pinMessageInfoList;
        }

        String tableName = "";
        if(pinType == PinBoxType.INBOX.getValue()) {
            tableName = "t_pin_inbox";
        } else if(pinType == PinBoxType.OUTBOX.getValue()) {
            tableName = "t_pin_outbox";
        } else {
            tableName = "t_pin_message";
        }

        String sql = "SELECT * FROM " + tableName + "";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        if (cursor.moveToFirst()) {
            do {
                PinMessageInfo pinMessageInfo = new PinMessageInfo();
                pinMessageInfo.setId(cursor.getString(cursor.getColumnIndex("uid")));
                pinMessageInfo.setCreatorId(cursor.getString(cursor.getColumnIndex("creator_uid")));
                pinMessageInfo.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                pinMessageInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                pinMessageInfo.setContent(cursor.getString(cursor.getColumnIndex("content")));
                pinMessageInfo.setCreateTime(cursor.getLong(cursor.getColumnIndex("create_dt")));
                pinMessageInfo.setSendTime(cursor.getLong(cursor.getColumnIndex("send_dt")));
                pinMessageInfo.setConfirmTime(cursor.getLong(cursor.getColumnIndex("confirm_dt")));
                pinMessageInfo.setDelayed(cursor.getLong(cursor.getColumnIndex("delayed")) == 1);
                pinMessageInfo.setConfirmed(cursor.getLong(cursor.getColumnIndex("confirmed")) == 1);
                pinMessageInfo.setDelaySendTime(cursor.getLong(cursor.getColumnIndex("delayed_send_dt")));
                pinMessageInfo.setNeedSendSms(cursor.getLong(cursor.getColumnIndex("send_sms")) == 1);
                pinMessageInfo.setUnreadCommentCount(cursor.getInt(cursor.getColumnIndex("un_read_comment_count")));
                pinMessageInfo.setCommentCount(cursor.getInt(cursor.getColumnIndex("comment_count")));
                pinMessageInfo.setAttachmentCount(cursor.getInt(cursor.getColumnIndex("attachment_count")));
                pinMessageInfo.setUnconfirmCount(cursor.getInt(cursor.getColumnIndex("un_confirm_count")));
                pinMessageInfoList.add(pinMessageInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return pinMessageInfoList;
    }

    public void setNewestInboxTime(long time) {
        newestInboxTime = time;
    }

    public long getNewestPinTime() {
        return this.newestPinTime;
    }

    public void setNewestPinTime(long newestPinTime) {
        this.newestPinTime = newestPinTime;
    }

    /**
     * Takes a different time for each box: sort time for all, send time for inbox, create time for
     * outbox. Any other value changes nothing.
     */
    public void setNewestTime(int pinType, PinMessageInfo pinMessageInfo) {
        if (pinType == PinBoxType.ALL.getValue()) {
            setNewestPinTime(pinMessageInfo.getSortTime());
        } else if (pinType == PinBoxType.INBOX.getValue()) {
            setNewestInboxTime(pinMessageInfo.getSendTime());
        } else if (pinType == PinBoxType.OUTBOX.getValue()) {
            setNewestOutboxTime(pinMessageInfo.getCreateTime());
        }
    }

    /**
     * Stores the given time for the box; getPinFromServer uses this overload, and any other box
     * value changes nothing.
     */
    public void setNewestTime(int boxType, long newestTime) {
        if (boxType == PinBoxType.ALL.getValue()) {
            setNewestPinTime(newestTime);
        } else if (boxType == PinBoxType.INBOX.getValue()) {
            setNewestInboxTime(newestTime);
        } else if (boxType == PinBoxType.OUTBOX.getValue()) {
            setNewestOutboxTime(newestTime);
        }
    }

    /**
     * Returns the flag for the requested box; a value outside 0 to 2 returns false.
     */
    public boolean isUpdateSuccess(int boxType) {
        boolean isUpdateSuccess = false;
        if (boxType == PinBoxType.INBOX.getValue()) {
            isUpdateSuccess = isInboxPinUpdateSuccess();
        } else if (boxType == PinBoxType.OUTBOX.getValue()) {
            isUpdateSuccess = isOutboxPinUpdateSuccess();
        } else if (boxType == PinBoxType.ALL.getValue()) {
            isUpdateSuccess = isPinUpdateSuccess();
        }
        return isUpdateSuccess;
    }

    /**
     * Uses the list made in onInit; adding the same observer twice makes it notified twice, and
     * removing one not present does nothing.
     */
    public void addNewPinNotificationObserver(NewPinNotificationObserver observer) {
        this.newPinNotificationObservers.add(observer);
    }

    public void removeNewPinNotificationObserver(NewPinNotificationObserver observer) {
        this.newPinNotificationObservers.remove(observer);
    }

    /**
     * Receives every pin-related IM message routed in onInit, delivered on the UI handler.
     */
    public interface NewPinNotificationObserver extends ITaskObserver {
        void onReceiveNewPinNotification(Message message);
    }

    public boolean isPinUpdateSuccess() {
        return pinUpdateSuccess;
    }

    /**
     * General flag: getPinFromServer sets it true after any successful fetch and false only after
     * a failed fetch of the all box.
     */
    public void setPinUpdateSuccess(boolean callBackSuccess) {
        this.pinUpdateSuccess = callBackSuccess;
    }

    /**
     * Written by getPinFromServer after inbox fetches; read through isInboxPinUpdateSuccess or
     * isUpdateSuccess.
     */
    public void setInboxPinUpdateSuccess(boolean callBackSuccess) {
        this.inboxPinUpdateSuccess = callBackSuccess;
    }
    /**
     * Written by getPinFromServer after outbox fetches; read through isOutboxPinUpdateSuccess or
     * isUpdateSuccess.
     */
    public void setOutboxPinUpdateSuccess(boolean callBackSuccess) {
        this.outboxPinUpdateSuccess = callBackSuccess;
    }
    public boolean isInboxPinUpdateSuccess() {
        return inboxPinUpdateSuccess;
    }
    public boolean isOutboxPinUpdateSuccess() {
        return outboxPinUpdateSuccess;
    }

    /**
     * Called through setNewestTime with an outbox page's newest send time or a pin's create time.
     */
    public void setNewestOutboxTime(long newestOutboxTime) {
        this.newestOutboxTime = newestOutboxTime;
    }
}

/*
 * Keeps favorites, emoticon themes and their emoticons, favorite emoticons and later-deal-with
 * message entries in step between the server and local SQLite tables, and also requests
 * speech-to-text and stores its results and ratings. A singleton built on ITask, it takes its HTTP
 * helper, database helper and work handler from the task dispatcher, and most write methods call
 * the server first and change the local table only in the success callback. onInit has to run
 * first: it builds the Retrofit client and thread pool used for direct file transfers, and it
 * hooks into incoming IM messages so that server push notices add, remove or resync data.
 * onPrepareSyncData then starts four syncs, three of them version-based, and only the favorites
 * sync reports back to the dispatcher. Readers query the local tables, and several writers
 * announce changes through EventBus.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.bean.SpecialAttentionPersonInfo;
import cn.rongcloud.common.bean.SpeechToTextDbInfo;
import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.net.client.RetrofitClientNoSSL;
import cn.rongcloud.common.net.repo.NetDataResult;
import cn.rongcloud.common.util.Brand;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;

import com.google.gson.Gson;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.feature.emoticon.AndroidCollectionImgEmotionController;
import io.rong.imkit.feature.emoticon.innernew.InnerEmotionInfo;
import io.rong.imkit.manager.StorageManager;
import io.rong.imkit.message.AppUpdateNoticeMessage;
import io.rong.imkit.message.UpdateStatusMessage;
import io.rong.imkit.model.EmotionThemeDataListInfo;
import io.rong.imkit.model.FavoritesContentInfo;
import io.rong.imkit.model.FavoritesEmotionContentInfo;
import io.rong.imkit.model.FavoritesEmotionInfo;
import io.rong.imkit.model.FavoritesInfo;
import io.rong.imkit.model.LaterDealWithContentInfo;
import io.rong.imkit.model.LaterDealWithMessageInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.internal.InternalFavoritesListInfo;
import io.rong.imkit.model.internal.InternalLaterDealWithListInfo;
import io.rong.imkit.rcelib.db.DbHelper;
import io.rong.imkit.rcelib.db.VersionHelper;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.event.SpeechToTextEvaluateEvent;
import io.rong.imkit.rcelib.event.SpeechToTextEvent;
import io.rong.imkit.rcelib.net.IFileService;
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo;
import io.rong.imlib.model.Message;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Keeps no per-call state beyond the three fields set in onInit. Everything else it uses (HTTP
 * helper, database helper, work handler) is fetched from taskDispatcher on each call. For that
 * reason most methods first check that taskDispatcher is non-null, and then either return or
 * report TASK_DISPATCHER_NULL.
 */
public class FavoritesTask extends ITask {

    /**
     * Application context captured in onInit; it stays null until then.
     */
    private Context context;
    /**
     * Retrofit client pointed at the server address read once in onInit. Only the direct emoticon
     * download and upload calls use it, and they bypass the dispatcher's HTTP helper. It is null
     * before onInit, so those calls throw if they are made earlier.
     */
    private RetrofitClientNoSSL retrofitClient;
    /**
     * Cached pool that schedules emoticon downloads. Idle threads are reused and new ones are
     * created on demand, so the number of concurrent downloads has no cap.
     */
    private ExecutorService executors;

    /**
     * Endpoint paths for favorites, relative to the base URL the dispatcher's HTTP helper uses.
     * The bare /fav path serves both single create (POST) and batch delete (DELETE with ids). The
     * %s form takes a favorite uid, so uid "a1" gives "/fav/a1".
     */
    private static final String FAVORITES_GET_BY_UID = "/fav/ids";
    private static final String FAVORITES_GET_ALL = "/fav/all";
    private static final String FAVORITES_CREATE_SINGLE = "/fav";
    private static final String FAVORITES_CREATE_BATCH = "/fav/batch";
    private static final String FAVORITES_DELETE_SINGLE = "/fav/%s";
    private static final String FAVORITES_DELETE_BATCH = "/fav";

    /**
     * Endpoint that stores one favorite emoticon record on the server.
     */
    private static final String FAVORITES_SAVE_EMOTION = "/rce-app/favExpression/save";


    /**
     * The theme list is queried with the locally stored version as a parameter. The detail path
     * takes an int theme id through %d, so themeId 12 becomes
     * "...getDetailListByThemeId?themeId=12".
     */
    private static final String FAVORITES_GET_EMOTION_THEME_LIST = "/rce-app/emoji/getThemeList";
    private static final String FAVORITES_GET_EMOTION_DETAIL_LIST_BY_THEME_ID = "/rce-app/emoji/getDetailListByThemeId?themeId=%d";
    private static final String FAVORITES_GET_EMOTION_ALL = "/rce-app/favExpression/getExpressionList";
    /**
     * Formatted with a long emotion id; %d accepts long as well as int, so 42L becomes
     * ".../deleteOne/42". deleteSingleFavoriteEmotion calls this path with GET, not DELETE.
     */
    private static final String FAVORITES_DELETE_EMOTION = "/rce-app/favExpression/deleteOne/%d";

    /**
     * Later-deal-with endpoints. Single add and batch add share one path, and batch delete uses
     * that same path with DELETE. The two %s forms take either a record uid or a message content
     * id.
     */
    private static final String MESSAGE_ADD_LATER_DEAL_WITH = "/rce-app/message/laterDealWith";
    private static final String MESSAGE_GET_LATER_DEAL_WITH_LIST = "/rce-app/message/laterDealWith/all";
    private static final String MESSAGE_DELETE_LATER_DEAL_WITH_BY_UID = "/rce-app/message/laterDealWith/%s";
    private static final String MESSAGE_DELETE_LATER_DEAL_WITH_BY_CONTENT_ID = "/rce-app/message/laterDealWith/withdraw/%s";
    private static final String MESSAGE_ADD_LATER_DEAL_WITH_BATCH = "/rce-app/message/laterDealWith";
    private static final String MESSAGE_DELETE_LATER_DEAL_WITH_BY_UID_BATCH = "/rce-app/message/laterDealWith";


    /**
     * Speech-to-text request endpoint, plus the endpoint that receives accuracy ratings for its
     * results.
     */
    private static final String FAVORITES_SPEECH_TO_TEXT = "/rce-app/asr/message/trans";
    private static final String FAVORITES_SPEECH_TO_TEXT_ACCURACY_EVALUATE = "/rce-app/eva/commonSave";

    /**
     * Pairs each favorite source with an int code and a lower-case name. In this class, only
     * setValue converts from code to entry.
     */
    public enum FavoritesSourceType {
        SOURCE_TYPE_PRIVATE(0, "private"),
        SOURCE_TYPE_GROUP(1, "group"),
        SOURCE_TYPE_MOMENT(2, "moment"),
        SOURCE_TYPE_PUBLIC_SERVICE(3, "app_public_service");

        private int value;
        private String name;

        private FavoritesSourceType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Linear search over values(). Any code that is not listed maps to SOURCE_TYPE_PRIVATE:
         * setValue(7) and setValue(-1) both return the private entry, so a caller cannot tell an
         * unknown code from 0.
         */
        public static FavoritesSourceType setValue(int value) {
            for (FavoritesSourceType item : FavoritesSourceType.values()) {
                if (value == item.getValue()) {
                    return item;
                }
            }

            return SOURCE_TYPE_PRIVATE;
        }
    }

    /**
     * Maps message object names onto int codes. The list includes the image-text name that
     * saveFavoriteListToDb normalizes public-service types to.
     */
    public enum FavoritesMessageType {
        MESSAGE_TYPE_TEXT(0, "RC:TxtMsg"),
        MESSAGE_TYPE_VOICE(1, "RC:VcMsg"),
        MESSAGE_TYPE_LOCATION(2, "RC:LBSMsg"),
        MESSAGE_TYPE_IMAGE(3, "RC:ImgMsg"),
        MESSAGE_TYPE_SIGHT(4, "RC:SightMsg"),
        MESSAGE_TYPE_FILE(5, "RC:FileMsg"),
        MESSAGE_TYPE_RICH_CONTENT(6, "RC:ImgTextMsg"),
        MESSAGE_TYPE_OG_URL(7, "SK:OgUrlMsg"),
        MESSAGE_TYPE_CONTACT_CARD(8, "RC:CardMsg"),
        MESSAGE_TYPE_REFERENCE(9, "RCE:ReferenceMsg"),
        MESSAGE_TYPE_GIF(10, "RC:GIFMsg"),
        MESSAGE_TYPE_DELTA(11, "SK:RichTextMsg"),
        MESSAGE_TYPE_QWORK(12, "SK:QWorkSession");

        private int value;
        private String name;

        private FavoritesMessageType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Matches by name, not by code. Unknown names fall back to MESSAGE_TYPE_TEXT. A null
         * argument throws NullPointerException because equals is called on it. Call isDefined
         * first to tell a real text message from the fallback.
         */
        public static FavoritesMessageType setValue(String value) {
            for (FavoritesMessageType item : FavoritesMessageType.values()) {
                if (value.equals(item.getName())) {
                    return item;
                }
            }

            return MESSAGE_TYPE_TEXT;
        }

        /**
         * Uses the same name comparison as setValue but answers false instead of falling back. For
         * example, "RC:PSImgTxtMsg" is not listed and returns false.
         */
        public static boolean isDefined(String value) {
            for (FavoritesMessageType item : FavoritesMessageType.values()) {
                if (value.equals(item.getName())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Lazy holder. The JVM initialises this nested class, and so builds the single instance, only
     * on the first getInstance call. Class initialisation runs once even when several threads make
     * that first call at the same time.
     */
    private static class SingleTonHolder {
        private static FavoritesTask sIns = new FavoritesTask();
    }

    /**
     * Private, so the holder's instance is the only one.
     */
    private FavoritesTask() {
    }

    public static FavoritesTask getInstance() {
        return SingleTonHolder.sIns;
    }

    /**
     * Runs once at startup, after the base class's own init. It fixes the server URL for
     * retrofitClient at this moment, creates the download pool, and registers a router that
     * inspects every received IM message for sync notices.
     */
    @Override
    protected void onInit(Application application, TaskDispatcher taskDispatcher) {
        super.onInit(application, taskDispatcher);

        context = application.getApplicationContext();
        // Read once. A later change of server address does not reach retrofitClient, which keeps
        // this URL.
        String url = ServerAddressManager.getInstance().getServerAddress().getRceServer();
        retrofitClient = new RetrofitClientNoSSL(url);
        executors = Executors.newCachedThreadPool();
        // The router is given each received message. It returns true for every UpdateStatusMessage
        // that has a command type, including types this switch ignores. It returns false for
        // everything else, including the later-deal-with notice handled below.
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
            @Override
            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                if (message.getContent() instanceof UpdateStatusMessage) {
                    UpdateStatusMessage updateStatusMessage = (UpdateStatusMessage) message.getContent();
                    UpdateStatusMessage.CommandType commandType = updateStatusMessage.getCommandType();
                    // A status message without a command type is passed on by returning false.
                    if (commandType == null) {
                        return false;
                    }

                    switch (commandType) {
                        // Favorite changes pushed from another session. Additions carry only ids,
                        // so the full records are fetched from the server. Deletions need no fetch
                        // and remove the local rows directly.
                        case Fav_Content:
                            if (UpdateStatusMessage.OperationType.FAVORITES_ADD.equals(updateStatusMessage.getOperationType())) {
                                addFavoriteListByUidList(updateStatusMessage.getIdList());
                            } else if (UpdateStatusMessage.OperationType.FAVORITES_DELETE.equals(updateStatusMessage.getOperationType())) {
                                deleteFavoritesByUidFromDb(updateStatusMessage.getIdList());
                            }
                            break;

                        case APP_SYNC_MESSAGE_SPECIAL_ATTENTION_STATUS:
                            // For special-attention notices, the id is the person's uid and the
                            // extra carries the conversation type as a decimal string.
                            String personUUID = updateStatusMessage.getId();
                            String conversationType = updateStatusMessage.getExtra();

                            if (UpdateStatusMessage.OperationType.FAVORITES_ADD.equals(updateStatusMessage.getOperationType())) {
                                SLog.d("Teams-Log", TAG, "onReceived: 添加特别关注:" + personUUID);

                                SpecialAttentionPersonInfo specialAttentionPersonInfo = new SpecialAttentionPersonInfo();
                                specialAttentionPersonInfo.setUid(personUUID);
                                // Integer.parseInt throws NumberFormatException for a null or
                                // non-numeric extra, and that exception propagates out of this
                                // callback.
                                specialAttentionPersonInfo.setConversationType(Integer.parseInt(conversationType));
                                CommonCacheUtil.getInstance().addSpecialAttentionUser(specialAttentionPersonInfo);
                            } else if (UpdateStatusMessage.OperationType.FAVORITES_DELETE.equals(updateStatusMessage.getOperationType())) {
                                SLog.d("Teams-Log", TAG, "onReceived: 取消特别关注:" + personUUID);

                                CommonCacheUtil.getInstance().cancelSpecialAttentionUser(personUUID);
                            }
                            break;

                        default:
                            break;
                    }

                    return true;
                } else if (message.getContent() instanceof AppUpdateNoticeMessage) {
                    String contentAppSign = ((AppUpdateNoticeMessage) message.getContent()).getAppSign();
                    Log.d(TAG, "稍后处理onReceived: appSign：" + contentAppSign);
                    if (TextUtils.equals(contentAppSign, "DealWithLater")) {
                        syncDataLaterDealWithListFromServer(-1, null);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Starts four syncs in parallel, each using its own stored version where it has one. Only the
     * favorites sync is wired into the dispatcher's result handling. The emoticon theme, favorite
     * emoticon and later-deal-with syncs pass null callbacks, so their outcome never affects the
     * sync result.
     */
    @Override
    protected void onPrepareSyncData(UserType userType, SyncDataResultCallback callback) {
        super.onPrepareSyncData(userType, callback);

        if (taskDispatcher == null) {
            return;
        }

        final SyncDataResultCallback finalCallback = callback;
        // Version read before the request. This same pre-sync value is what handleSyncResult
        // receives in both outcomes; the server's new version is stored separately inside
        // syncDataFavoriteListFromServer.
        long favoritesVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.FAVORITES);
        syncDataFavoriteListFromServer(favoritesVersion, new Callback<List<FavoritesInfo>>() {
            @Override
            public void onSuccess(List<FavoritesInfo> publicServiceInfoList) {
                taskDispatcher.handleSyncResult(finalCallback, FavoritesTask.this, favoritesVersion, RceErrorCode.SUCCESS);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (taskDispatcher == null) {
                    return;
                }

                taskDispatcher.handleSyncResult(finalCallback, FavoritesTask.this, favoritesVersion, errorCode);
            }
        });
        // The theme sync compares this stored version with the server's total version and rebuilds
        // both emoticon tables only when they differ.
        long emotionThemeVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.EMOTION_THEME);
        syncDataDiffEmotionListFromServer(emotionThemeVersion, null);

        // Favorite emoticons have no stored version, so the whole list is fetched and merged every
        // time.
        syncDataFavoriteEmotionList(null);

        // Version kept in VersionHelper under LATER_DEAL_WITH. The response replaces the local
        // later-deal-with table wholesale.
        long laterDealWithDataVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.LATER_DEAL_WITH);
        syncDataLaterDealWithListFromServer(laterDealWithDataVersion, null);

    }

    public String saveRemoteUrlToLocalPath(String url) {
        String finalUrl = url.replace("http://", "https://");
        IFileService iFileService = retrofitClient.createService(IFileService.class);
        // The local file is derived from the rewritten URL. As a result, the same image requested
        // as http or https resolves to the same file.
        File localFile = StorageManager.getInstance().getLocalEmotionFile(finalUrl);
        // An existing file is reused without any check of its size or contents. Only a missing
        // file triggers a download.
        if (!localFile.exists()) {
            Log.d(TAG, "saveRemoteUrlToLocalPath: 数据库1 文件不存在：localFile.getPath()：" + localFile.getPath());
            // The runnable only enqueues the call. Retrofit performs the request on its own
            // threads and calls back when it finishes.
            executors.execute(new Runnable() {
                @Override
                public void run() {
                    iFileService.downloadEmotionFile(finalUrl).enqueue(new retrofit2.Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // For an error status Retrofit leaves body() null, so byteStream
                            // throws and control moves to the catch branch, which removes the
                            // file.
                            if (response != null) {
                                InputStream is = null;
                                FileOutputStream fos = null;
                                try {
                                    is = response.body().byteStream();
                                    // createNewFile returns false without error if the file
                                    // already exists, and FileOutputStream truncates it either
                                    // way.
                                    localFile.createNewFile();
                                    fos = new FileOutputStream(localFile);
                                    // Copies in 1024-byte chunks until read returns -1. For
                                    // example, a 2500-byte image takes reads of 1024, 1024 and 452
                                    // bytes.
                                    byte[] buffer = new byte[1024];
                                    int len = 0;
                                    while ((len = is.read(buffer)) != -1) {
                                        fos.write(buffer, 0, len);
                                    }
                                    is.close();
                                    fos.close();
                                    SLog.d("Teams-Log", TAG, "saveRemoteUrlToLocal success ： " + localFile.getAbsolutePath());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    closeQuietly(fos);
                                    localFile.delete();
                                } finally {
                                    closeQuietly(is);
                                    closeQuietly(fos);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            SLog.e("Teams-Log", TAG, "saveRemoteUrlToLocal fail ： " + t.getLocalizedMessage());
                        }
                    });
                }
            });
        }
        return localFile.getPath();
    }


    /**
     * Callback form of saveRemoteUrlToLocalPath. A file already on disk is reported through
     * onSuccess on the calling thread before this method returns. Otherwise success or failure is
     * reported later, from inside the Retrofit callback.
     */
    public void saveRemoteUrlToLocalPathAsnc(String url, Callback<String> callback) {
        String finalUrl = url.replace("http://", "https://");
        IFileService iFileService = retrofitClient.createService(IFileService.class);
        File localFile = StorageManager.getInstance().getLocalEmotionFile(finalUrl);
        if (!localFile.exists()) {
            executors.execute(new Runnable() {
                @Override
                public void run() {
                    iFileService.downloadEmotionFile(finalUrl).enqueue(new retrofit2.Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // A null Response is skipped, and then the callback receives neither
                            // result.
                            if (response != null) {
                                InputStream is = null;
                                FileOutputStream fos = null;
                                // Set only after both streams have closed without error. If
                                // onSuccess itself throws, the catch branch sees saved and
                                // returns, so the finished file is not deleted and the caller is
                                // not also told about a failure.
                                boolean saved = false;
                                try {
                                    is = response.body().byteStream();
                                    localFile.createNewFile();
                                    fos = new FileOutputStream(localFile);
                                    byte[] buffer = new byte[1024];
                                    int len = 0;
                                    while ((len = is.read(buffer)) != -1) {
                                        fos.write(buffer, 0, len);
                                    }
                                    is.close();
                                    fos.close();
                                    saved = true;
                                    SLog.d("Teams-Log", TAG, "saveRemoteUrlToLocal success ： " + localFile.getPath());
                                    if (callback != null) {
                                        callback.onSuccess(localFile.getPath());
                                    }
                                } catch (Exception e) {
                                    SLog.e("Teams-Log", TAG, "saveRemoteUrlToLocal fail ： " + e.getLocalizedMessage());
                                    if (saved) {
                                        return;
                                    }
                                    closeQuietly(fos);
                                    localFile.delete();
                                    if (callback != null) {
                                        // Read, write and missing-body errors before saving all
                                        // surface as UNKNOWN; the exception detail goes only to
                                        // the log.
                                        callback.onFail(RceErrorCode.UNKNOWN);
                                    }
                                } finally {
                                    closeQuietly(is);
                                    closeQuietly(fos);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            SLog.e("Teams-Log", TAG, "saveRemoteUrlToLocal fail ： " + t.getLocalizedMessage());
                            if (callback != null) {
                                callback.onFail(RceErrorCode.UNKNOWN);
                            }
                        }
                    });
                }
            });
        } else {
            if (callback != null) {
                callback.onSuccess(localFile.getPath());
            }
        }
    }


    /**
     * Posts the favorite as JSON. On success it copies the server's uid and update time into the
     * caller's object, stores that object locally, and reports the raw server response. A failed
     * request changes nothing locally.
     */
    public void addSingleFavorite(final FavoritesInfo favoritesInfo, final SimpleResultCallback<InternalFavoritesListInfo> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }

            return;
        }

        // Body shape: scope, type and search_content at the top level, with the message fields
        // nested under fav_content. addBatchFavorite and addSingleEmotionFavorite build the same
        // item shape.
        JSONObject jsonObject = new JSONObject();

        // JSONObject.put throws only for a null name or a NaN or infinite number. Such a failure
        // is printed, and the partly built body is still sent.
        try {
            jsonObject.put("scope", favoritesInfo.getScope());
            jsonObject.put("type", favoritesInfo.getType());
            jsonObject.put("search_content", favoritesInfo.getSearchContent());

            JSONObject contentJsonObject = new JSONObject();
            contentJsonObject.put("sender_id", favoritesInfo.getFavoritesContentInfo().getSenderId());
            contentJsonObject.put("source_type", favoritesInfo.getFavoritesContentInfo().getSourceType());
            contentJsonObject.put("target_id", favoritesInfo.getFavoritesContentInfo().getTargetId());
            contentJsonObject.put("content_id", favoritesInfo.getFavoritesContentInfo().getContentId());
            contentJsonObject.put("url", favoritesInfo.getFavoritesContentInfo().getUrl());
            contentJsonObject.put("content", favoritesInfo.getFavoritesContentInfo().getContent());
            jsonObject.put("fav_content", contentJsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        taskDispatcher.getHttpClientHelper().post(FAVORITES_CREATE_SINGLE, jsonObject.toString(), new Callback<InternalFavoritesListInfo>() {
            @Override
            public void onSuccess(InternalFavoritesListInfo internalFavoritesListInfo) {
                // Only the first returned item is read, so the response must hold at least one
                // entry. An empty list throws IndexOutOfBoundsException inside this callback.
                favoritesInfo.setUid(internalFavoritesListInfo.getFavoritesList().get(0).getUid());
                favoritesInfo.setUpdateDate(internalFavoritesListInfo.getFavoritesList().get(0).getUpdateDate());
                List<FavoritesInfo> tmpList = new ArrayList<>();
                tmpList.add(favoritesInfo);
                // Wrapped in a one-item list because saveFavoriteListToDb accepts only lists.
                saveFavoriteListToDb(tmpList);

                if (callback != null) {
                    callback.onSuccess(internalFavoritesListInfo);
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
     * Deletes on the server first and removes the local row only on success. After a network
     * failure the favorite therefore stays in the local table.
     */
    public void deleteSingleFavorite(final String uid, final BooleanResultCallback callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        // The uid is inserted into the path as-is, so "f1" gives "/fav/f1".
        String url = String.format(FAVORITES_DELETE_SINGLE, uid);
        taskDispatcher.getHttpClientHelper().delete(url, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo baseInfo) {
                List<String> newList = new ArrayList<>();
                newList.add(uid);
                FavoritesTask.getInstance().deleteFavoritesByUidFromDb(newList);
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
     * Handles pushed FAVORITES_ADD notices. It posts the ids as an "ids" array and stores whatever
     * records come back. Failures are dropped with no retry and no report.
     */
    public void addFavoriteListByUidList(List<String> uidList) {
        if (uidList == null || uidList.size() == 0) {
            return;
        }

        if (taskDispatcher == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < uidList.size(); i++) {
                jsonArray.put(uidList.get(i));
            }

            jsonObject.put("ids", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        taskDispatcher.getHttpClientHelper().post(FAVORITES_GET_BY_UID, jsonObject.toString(), new Callback<InternalFavoritesListInfo>() {
            @Override
            public void onSuccess(InternalFavoritesListInfo internalFavoritesListInfo) {
                saveFavoriteListToDb(internalFavoritesListInfo.getFavoritesList());
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
            }
        });
    }

    /**
     * Creates several favorites in one request. A null or empty list returns without calling the
     * callback at all, unlike the TASK_DISPATCHER_NULL case.
     */
    public void addBatchFavorite(final List<FavoritesInfo> favoritesList, final SimpleResultCallback<InternalFavoritesListInfo> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        if (favoritesList == null || favoritesList.size() == 0) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < favoritesList.size(); i++) {
                FavoritesInfo favoritesInfo = favoritesList.get(i);

                JSONObject item = new JSONObject();
                item.put("scope", favoritesInfo.getScope());
                item.put("type", favoritesInfo.getType());
                item.put("search_content", favoritesInfo.getSearchContent());

                JSONObject contentItem = new JSONObject();
                contentItem.put("sender_id", favoritesInfo.getFavoritesContentInfo().getSenderId());
                contentItem.put("source_type", favoritesInfo.getFavoritesContentInfo().getSourceType());
                contentItem.put("target_id", favoritesInfo.getFavoritesContentInfo().getTargetId());
                contentItem.put("content_id", favoritesInfo.getFavoritesContentInfo().getContentId());
                contentItem.put("url", favoritesInfo.getFavoritesContentInfo().getUrl());
                contentItem.put("content", favoritesInfo.getFavoritesContentInfo().getContent());
                item.put("fav_content", contentItem);

                jsonArray.put(item);
            }
            // The items go under fav_contents, each with the same shape addSingleFavorite sends.
            jsonObject.put("fav_contents", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        taskDispatcher.getHttpClientHelper().post(FAVORITES_CREATE_BATCH, jsonObject.toString(), new Callback<InternalFavoritesListInfo>() {
            @Override
            public void onSuccess(InternalFavoritesListInfo internalFavoritesListInfo) {
                List<FavoritesInfo> serverReturnFavoritesList = internalFavoritesListInfo.getFavoritesList();
                // A response without a list ends here: nothing is stored and the callback is not
                // called.
                if (serverReturnFavoritesList == null) {
                    return;
                }

                // match server results to local items by content id to fill in uid and update time
                for (int i = 0; i < serverReturnFavoritesList.size(); ++i) {
                    // Nested scan, so n server items against m local items cost n×m comparisons.
                    // Example: local items with content ids c1 and c2, and a server reply of
                    // [{contentId c2, uid u9}], leave c1 without a uid and give c2 the uid u9. Two
                    // local items with the same content id would both receive u9.
                    for (int j = 0; j < favoritesList.size(); ++j) {
                        if (serverReturnFavoritesList.get(i).getContentId().equals(favoritesList.get(j).getFavoritesContentInfo().getContentId())) {
                            favoritesList.get(j).setUid(serverReturnFavoritesList.get(i).getUid());
                            favoritesList.get(j).setUpdateDate(serverReturnFavoritesList.get(i).getUpdateDate());
                        }
                    }
                }
                // The whole local list is stored, including items the server did not echo back.
                // Those items keep whatever uid and update time they already had.
                saveFavoriteListToDb(favoritesList);

                if (callback != null) {
                    callback.onSuccess(internalFavoritesListInfo);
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
     * The ids travel in the DELETE request's parameters. The local rows are removed only after the
     * server accepts the request.
     */
    public void deleteBatchFavorite(final List<String> uidList, final BooleanResultCallback callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("ids", uidList);
        taskDispatcher.getHttpClientHelper().delete(FAVORITES_DELETE_BATCH, params, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo baseInfo) {
                FavoritesTask.getInstance().deleteFavoritesByUidFromDb(uidList);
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
     * Rebuilds the emoticon tables when the server's total version differs from existVersion. It
     * clears themes and emoticons, stores the new version, saves the theme list, then fires one
     * detail request per theme. When the versions match or the theme list is null, it returns
     * without calling the callback.
     */
    private void syncDataDiffEmotionListFromServer(final long existVersion, final Callback<EmotionThemeDataListInfo> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("version", "" + existVersion);

        taskDispatcher.getHttpClientHelper().get(FAVORITES_GET_EMOTION_THEME_LIST, params, new Callback<EmotionThemeDataListInfo>() {
            @Override
            public void onSuccess(EmotionThemeDataListInfo emotionThemeDataListInfo) {
                if (emotionThemeDataListInfo != null) {
                    long serverVersion = emotionThemeDataListInfo.getTotalVersion();
                    // Example: a stored 5 and a server 5 leave the tables untouched, while a
                    // stored 5 and a server 6 wipe and reload them.
                    if (serverVersion == existVersion) {
                        return;
                    }
                    clearEmotionThemeFromDb();
                    clearEmotionFromDb();
                    // The new version is written right after clearing, before any per-theme detail
                    // request has returned.
                    VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.EMOTION_THEME, serverVersion);
                    List<EmotionThemeDataListInfo.EmotionThemeInfo> emotionThemeInfoList = emotionThemeDataListInfo.getThemeList();
                    if (emotionThemeInfoList == null) {
                        return;
                    }
                    saveEmotionThemeListToDb(emotionThemeInfoList);
                    // Each theme's emoticons arrive through a separate asynchronous request with
                    // no callback. Themes therefore fill in independently and in any order.
                    for (EmotionThemeDataListInfo.EmotionThemeInfo item : emotionThemeInfoList) {
                        int emotionId = item.getThemeId();
                        getEmotionByThemeIdFromServer(emotionId, null);
                    }
                }
                if (callback != null) {
                    callback.onSuccess(emotionThemeDataListInfo);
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
     * Fetches one theme's emoticons and merges them into t_emotion. The theme id is formatted into
     * the query string rather than passed as a parameter map.
     */
    private void getEmotionByThemeIdFromServer(int themeId, final Callback<List<InnerEmotionInfo>> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        String url = String.format(FAVORITES_GET_EMOTION_DETAIL_LIST_BY_THEME_ID, themeId);
        taskDispatcher.getHttpClientHelper().get(url, new Callback<List<InnerEmotionInfo>>() {
            @Override
            public void onSuccess(List<InnerEmotionInfo> InnerEmotionInfoList) {
                if (InnerEmotionInfoList != null) {
                    saveEmotionListToDb(InnerEmotionInfoList);
                }
                if (callback != null) {
                    callback.onSuccess(InnerEmotionInfoList);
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
     * Writes all themes inside one transaction with one compiled statement, so n rows commit
     * together. INSERT OR REPLACE overwrites any existing row that collides on a unique key.
     */
    private void saveEmotionThemeListToDb(List<EmotionThemeDataListInfo.EmotionThemeInfo> emotionThemeInfoList) {
        if (emotionThemeInfoList == null || taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO t_emotion_theme(" +
                "theme_id, " +
                "theme_name, " +
                "theme_icon_url, " +
                "theme_type, " +
                "theme_version) VALUES(?, ?, ?, ?, ?)");

        for (EmotionThemeDataListInfo.EmotionThemeInfo item : emotionThemeInfoList) {
            // Bindings are cleared for each row so that no value from the previous theme carries
            // over.
            stmt.clearBindings();
            stmt.bindLong(1, item.getThemeId());
            stmt.bindString(2, item.getThemeName());
            stmt.bindString(3, item.getThemeIconUrl());
            stmt.bindLong(4, item.getThemeType());
            stmt.bindLong(5, item.getThemeVersion());
            stmt.executeInsert();
        }

        // The statement is closed before the transaction is marked successful and ended; ending it
        // commits every insert at once.
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Uses the same single-transaction pattern as the theme save, here for the emoticons of one or
     * more themes.
     */
    private void saveEmotionListToDb(List<InnerEmotionInfo> InnerEmotionInfoList) {
        if (InnerEmotionInfoList == null || taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO t_emotion(" +
                "emotion_id," +
                "theme_id, " +
                "emotion_name, " +
                "emotion_icon_url, " +
                "emotion_icon_width, " +
                "emotion_icon_height, " +
                "emotion_file_type," +
                "emotion_keywords" +
                ") VALUES(?, ?, ?, ?, ?, ?, ?, ?)");

        for (InnerEmotionInfo item : InnerEmotionInfoList) {
            stmt.clearBindings();
            stmt.bindLong(1, item.getEmotionId());
            stmt.bindLong(2, item.getThemeId());
            stmt.bindString(3, item.getEmotionName());
            stmt.bindString(4, item.getEmotionIconUrl());
            stmt.bindLong(5, item.getEmotionIconWidth());
            stmt.bindLong(6, item.getEmotionIconHeight());
            stmt.bindString(7, item.getEmotionFileType());
            stmt.bindString(8, item.getEmotionKeywords());
            stmt.executeInsert();
        }

        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Reads favorites of the given types from the local table on the dispatcher's work handler and
     * delivers them on that thread. An empty or null type list with a callback fails with
     * ARGUMENT_ERROR. With a null callback, nothing is queried at all.
     */
    public void getFavoriteListByType(final List<String> typeList, final SimpleResultCallback<List<FavoritesInfo>> callback) {
        if ((typeList == null || typeList.size() == 0) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }

        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<FavoritesInfo> allFavoritesInfoList = getFavoriteListByTypeFromDb(typeList);
                    callback.onSuccess(allFavoritesInfoList);
                }
            }
        });
    }

    /**
     * Returns an empty list for empty content or a missing database. The four SELECTs are joined
     * with UNION, which drops duplicate rows. A favorite matched both by its text and by its
     * sender's name therefore appears once, and the final ORDER BY sorts the combined result
     * newest first.
     */
    private List<FavoritesInfo> searchFavoriteFromDbByType(String content, List<String> typeList) {
        List<FavoritesInfo> favoritesList = new ArrayList<>();

        if (TextUtils.isEmpty(content)) {
            return favoritesList;
        }
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return favoritesList;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return favoritesList;
        }

        // The same type filter is appended to each of the four SELECTs, so its placeholders appear
        // four times.
        String typeString = "AND t_favorites.type IN " + buildPlaceholders(typeList.size());
        // Wildcards wrap the keyword. A % or _ typed by the user also acts as a LIKE wildcard.
        String likeArg = "%" + content + "%";
        List<String> args = new ArrayList<>();
        // Arguments must follow placeholder order: each SELECT takes one LIKE value, then its type
        // values. With two types the array is [like, t1, t2] repeated four times, 12 values in
        // all.
        for (int i = 0; i < 4; ++i) {
            args.add(likeArg);
            args.addAll(typeList);
        }

        // matches the keyword against the content, the sender name, the group name and the public service name
        String sql = "SELECT t_favorites.uid, t_favorites.publish_id, t_favorites.target_id, " +
                "t_favorites.content_id, t_favorites.content, t_favorites.search_content, " +
                "t_favorites.scope, t_favorites.type, t_favorites.source_type, t_favorites.create_dt, " +
                "t_favorites.update_dt \n" +
                " FROM t_favorites " +
                "WHERE t_favorites.search_content LIKE ? " + typeString + " UNION \n" +
                "SELECT t_favorites.uid, t_favorites.publish_id, t_favorites.target_id, " +
                "t_favorites.content_id, t_favorites.content, t_favorites.search_content, " +
                "t_favorites.scope, t_favorites.type, t_favorites.source_type, t_favorites.create_dt, " +
                "t_favorites.update_dt \n" +
                " FROM t_favorites INNER JOIN t_staff ON t_staff.name LIKE ? " +
                "WHERE t_favorites.publish_id = t_staff.uid " + typeString + " UNION \n" +
                "SELECT t_favorites.uid, t_favorites.publish_id, t_favorites.target_id, " +
                "t_favorites.content_id, t_favorites.content, t_favorites.search_content, " +
                "t_favorites.scope, t_favorites.type, t_favorites.source_type, t_favorites.create_dt, " +
                "t_favorites.update_dt \n" +
                " FROM t_favorites INNER JOIN t_group ON t_group.name LIKE ? " +
                "WHERE t_favorites.target_id = t_group.uid " + typeString + " UNION \n" +
                "SELECT t_favorites.uid, t_favorites.publish_id, t_favorites.target_id, " +
                "t_favorites.content_id, t_favorites.content, t_favorites.search_content, " +
                "t_favorites.scope, t_favorites.type, t_favorites.source_type, t_favorites.create_dt, " +
                "t_favorites.update_dt \n" +
                " FROM t_favorites INNER JOIN t_public_service_app ON t_public_service_app.name LIKE ? " +
                "WHERE t_favorites.target_id = t_public_service_app.uid  " + typeString +
                " \n ORDER BY t_favorites.update_dt DESC";
        Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
        // Columns are read by position, 0 to 10, in the order the SELECT lists them. Reordering
        // the select list requires changing these indexes to match.
        if (cursor.moveToFirst()) {
            do {
                FavoritesInfo favoritesInfo = new FavoritesInfo();
                FavoritesContentInfo favoritesContentInfo = new FavoritesContentInfo();
                favoritesInfo.setUid(cursor.getString(0));
                favoritesContentInfo.setSenderId(cursor.getString(1));
                favoritesContentInfo.setTargetId(cursor.getString(2));
                favoritesContentInfo.setContentId(cursor.getString(3));
                favoritesContentInfo.setContent(cursor.getString(4));
                favoritesInfo.setFavoritesContentInfo(favoritesContentInfo);
                favoritesInfo.setSearchContent(cursor.getString(5));
                favoritesInfo.setScope(cursor.getString(6));
                favoritesInfo.setType(cursor.getString(7));
                favoritesContentInfo.setSourceType(cursor.getInt(8));
                favoritesInfo.setCreateDate(cursor.getLong(9));
                favoritesInfo.setUpdateDate(cursor.getLong(10));
                favoritesList.add(favoritesInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return favoritesList;
    }

    /**
     * Runs searchFavoriteFromDbByType on the work handler and hands back the list on that thread.
     * An empty keyword with a callback fails with ARGUMENT_ERROR.
     */
    public void searchFavoriteByType(final String content, final List<String> typeList, final SimpleResultCallback<List<FavoritesInfo>> callback) {
        if ((TextUtils.isEmpty(content) || taskDispatcher == null) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<FavoritesInfo> allFavoritesInfoList = searchFavoriteFromDbByType(content, typeList);
                    callback.onSuccess(allFavoritesInfoList);
                }
            }
        });
    }

    /**
     * Uses SELECT *, so values are read by column name rather than by position. For types
     * ["RC:TxtMsg", "RC:ImgMsg"] the filter becomes "IN (?,?)" bound to those two strings, and
     * rows come newest update first.
     */
    private List<FavoritesInfo> getFavoriteListByTypeFromDb(List<String> typeList) {
        List<FavoritesInfo> favoritesList = new ArrayList<>();

        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return favoritesList;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return favoritesList;
        }

        String typeString = buildPlaceholders(typeList.size());

        String sql = "SELECT * FROM t_favorites WHERE t_favorites.type IN " + typeString;
        Cursor cursor = db.rawQuery(sql + " ORDER BY t_favorites.update_dt DESC", typeList.toArray(new String[0]));
        while (cursor.moveToNext()) {
            FavoritesInfo favoritesInfo = new FavoritesInfo();
            FavoritesContentInfo favoritesContentInfo = new FavoritesContentInfo();
            favoritesInfo.setUid(cursor.getString(cursor.getColumnIndex("uid")));
            favoritesContentInfo.setSenderId(cursor.getString(cursor.getColumnIndex("publish_id")));
            favoritesContentInfo.setTargetId(cursor.getString(cursor.getColumnIndex("target_id")));
            favoritesContentInfo.setContentId(cursor.getString(cursor.getColumnIndex("content_id")));
            favoritesContentInfo.setContent(cursor.getString(cursor.getColumnIndex("content")));
            favoritesContentInfo.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
            favoritesInfo.setFavoritesContentInfo(favoritesContentInfo);
            favoritesInfo.setSearchContent(cursor.getString(cursor.getColumnIndex("search_content")));
            favoritesInfo.setScope(cursor.getString(cursor.getColumnIndex("scope")));
            favoritesInfo.setType(cursor.getString(cursor.getColumnIndex("type")));
            favoritesInfo.setCreateDate(cursor.getLong(cursor.getColumnIndex("create_dt")));
            favoritesInfo.setUpdateDate(cursor.getLong(cursor.getColumnIndex("update_dt")));
            favoritesList.add(favoritesInfo);
        }
        cursor.close();

        return favoritesList;
    }

    /**
     * Posts the stored version and, on success, saves the server's version and merges the returned
     * records. The merge never deletes rows, so favorites removed elsewhere stay in the table
     * until a delete such as the FAVORITES_DELETE push handler removes them.
     */
    private void syncDataFavoriteListFromServer(long favoritesVersion, final Callback<List<FavoritesInfo>> callback) {
        if (taskDispatcher == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", favoritesVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        taskDispatcher.getHttpClientHelper().post(FAVORITES_GET_ALL, jsonObject.toString(), new Callback<InternalFavoritesListInfo>() {
            @Override
            public void onSuccess(InternalFavoritesListInfo internalFavoritesListInfo) {
                if (internalFavoritesListInfo != null) {
                    // The version is recorded before the records are written.
                    VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.FAVORITES, internalFavoritesListInfo.getVersion());
                    saveFavoriteListToDb(internalFavoritesListInfo.getFavoritesList());
                }

                if (callback != null) {
                    // A null response is passed on as a null list rather than as a failure.
                    callback.onSuccess(internalFavoritesListInfo != null ? internalFavoritesListInfo.getFavoritesList() : null);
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
     * Pages through the local favorites on the work handler. Example: limit 20 and offset 40
     * return the third page, rows 41 to 60 by newest update. A null taskDispatcher returns without
     * calling the callback.
     */
    public void getFavoriteListByPage(final int limit, final int offset, final SimpleResultCallback<List<FavoritesInfo>> callback) {
        if (taskDispatcher == null) {
            return;
        }

        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<FavoritesInfo> favoritesList = getFavoritesByPage(limit, offset);
                if (callback != null) {
                    callback.onSuccess(favoritesList);
                }
            }
        });
    }

    private List<FavoritesInfo> getFavoritesByPage(int limit, int offset) {
        List<FavoritesInfo> favoritesList = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return favoritesList;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return favoritesList;
        }

        // Newest update first. Rows with equal update_dt have no defined order, so a page boundary
        // can shift between calls when two rows share a time.
        String sql = "SELECT * FROM t_favorites ORDER BY update_dt DESC LIMIT ? OFFSET ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(limit), String.valueOf(offset)});
        while (cursor.moveToNext()) {
            FavoritesInfo favoritesInfo = new FavoritesInfo();
            FavoritesContentInfo favoritesContentInfo = new FavoritesContentInfo();
            favoritesInfo.setUid(cursor.getString(cursor.getColumnIndex("uid")));
            favoritesContentInfo.setSenderId(cursor.getString(cursor.getColumnIndex("publish_id")));
            favoritesContentInfo.setTargetId(cursor.getString(cursor.getColumnIndex("target_id")));
            favoritesContentInfo.setContentId(cursor.getString(cursor.getColumnIndex("content_id")));
            favoritesContentInfo.setContent(cursor.getString(cursor.getColumnIndex("content")));
            favoritesContentInfo.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
            favoritesInfo.setFavoritesContentInfo(favoritesContentInfo);
            favoritesInfo.setSearchContent(cursor.getString(cursor.getColumnIndex("search_content")));
            favoritesInfo.setScope(cursor.getString(cursor.getColumnIndex("scope")));
            favoritesInfo.setType(cursor.getString(cursor.getColumnIndex("type")));
            favoritesInfo.setCreateDate(cursor.getLong(cursor.getColumnIndex("create_dt")));
            favoritesInfo.setUpdateDate(cursor.getLong(cursor.getColumnIndex("update_dt")));
            favoritesList.add(favoritesInfo);
        }
        cursor.close();

        return favoritesList;
    }

    /**
     * Stores a batch of favorites in one transaction with INSERT OR REPLACE. A null list or
     * missing database writes nothing.
     */
    private void saveFavoriteListToDb(List<FavoritesInfo> favoritesList) {
        if (favoritesList == null || taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO t_favorites(" +
                "uid, " +
                "publish_id, " +
                "target_id, " +
                "content_id, " +
                "content, " +
                "search_content, " +
                "scope, " +
                "type, " +
                "source_type, " +
                "create_dt, " +
                "update_dt) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        for (FavoritesInfo favoritesInfo : favoritesList) {
            stmt.clearBindings();
            stmt.bindString(1, favoritesInfo.getUid());
            stmt.bindString(2, favoritesInfo.getFavoritesContentInfo().getSenderId());
            stmt.bindString(3, favoritesInfo.getFavoritesContentInfo().getTargetId());
            stmt.bindString(4, favoritesInfo.getFavoritesContentInfo().getContentId());
            stmt.bindString(5, favoritesInfo.getFavoritesContentInfo().getContent());
            stmt.bindString(6, favoritesInfo.getSearchContent());
            stmt.bindString(7, favoritesInfo.getScope());
            // public service image-text types are stored as plain image-text messages
            if (TextUtils.equals(favoritesInfo.getType(), "RC:PSImgTxtMsg")
                    || TextUtils.equals(favoritesInfo.getType(), "RC:PSMultiImgTxtMsg")
                    || TextUtils.equals(favoritesInfo.getType(), "SK:PSImgTxtMsg")) {
                // The replacement also changes the type on the caller's object, so after this call
                // the caller sees the normalized type too.
                favoritesInfo.setType("RC:ImgTextMsg");
            }
            stmt.bindString(8, favoritesInfo.getType());
            // Source type is stored as its int code; the readers turn it back with getInt.
            stmt.bindLong(9, favoritesInfo.getFavoritesContentInfo().getSourceType());
            stmt.bindLong(10, favoritesInfo.getCreateDate());
            stmt.bindLong(11, favoritesInfo.getUpdateDate());
            stmt.executeInsert();
        }

        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Copies the arguments into final locals for the runnable, then runs the update on the work
     * handler. There is no callback, so callers cannot learn when the write finished.
     */
    public void updateContentAsync(String uid, String content) {
        if (taskDispatcher == null) {
            return;
        }

        final String finalUid = uid;
        final String finalContent = content;
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                updateContent(finalUid, finalContent);
            }
        });
    }

    /**
     * Changes only the content column of the row with this uid. An unknown uid updates nothing and
     * raises no error.
     */
    private void updateContent(String uid, String content) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("content", content);
        db.update("t_favorites", cv, "uid=?", new String[]{uid});
    }

    /**
     * Empties the theme table in its own transaction. syncDataDiffEmotionListFromServer calls it
     * together with clearEmotionFromDb before reloading.
     */
    public void clearEmotionThemeFromDb() {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement("DELETE FROM t_emotion_theme");
        stmt.executeUpdateDelete();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Empties every stored emoticon across all themes.
     */
    public void clearEmotionFromDb() {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement("DELETE FROM t_emotion");
        stmt.executeUpdateDelete();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Empties the local later-deal-with table without touching its stored version.
     */
    public void clearLaterDealWithFromDb() {
        if (taskDispatcher == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement("DELETE FROM t_later_deal_with");
        stmt.executeUpdateDelete();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Empties the favorites table; the stored FAVORITES version stays as it was.
     */
    public void clearFavoritesFromDb() {
        if (taskDispatcher == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement("DELETE FROM t_favorites");
        stmt.executeUpdateDelete();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns null when the dispatcher or database helper is missing, but an empty list when the
     * database itself cannot be opened, so callers must handle both. Rows come in table order,
     * since there is no ORDER BY.
     */
    public List<EmotionThemeDataListInfo.EmotionThemeInfo> getEmotionThemeListFromDB() {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getEmotionThemeListFromDB db is not init");
            return null;
        }

        List<EmotionThemeDataListInfo.EmotionThemeInfo> list = new ArrayList<>();
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return list;
        }

        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM t_emotion_theme";
            cursor = db.rawQuery(sql, new String[]{});

            while (cursor.moveToNext()) {
                EmotionThemeDataListInfo.EmotionThemeInfo emotionThemeInfo = new EmotionThemeDataListInfo.EmotionThemeInfo();
                int theme_id = cursor.getInt(cursor.getColumnIndex("theme_id"));
                String theme_name = cursor.getString(cursor.getColumnIndex("theme_name"));
                String theme_icon_url = cursor.getString(cursor.getColumnIndex("theme_icon_url"));
                int theme_type = cursor.getInt(cursor.getColumnIndex("theme_type"));
                int theme_version = cursor.getInt(cursor.getColumnIndex("theme_version"));

                emotionThemeInfo.setThemeId(theme_id);
                emotionThemeInfo.setThemeName(theme_name);
                emotionThemeInfo.setThemeIconUrl(theme_icon_url);
                emotionThemeInfo.setThemeType(theme_type);
                emotionThemeInfo.setThemeVersion(theme_version);
                list.add(emotionThemeInfo);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }


    /**
     * Scans every theme row in Java instead of filtering in SQL, and returns the first matching
     * version. -1 means there is no database or no such theme. The early return inside the loop
     * still closes the cursor through finally.
     */
    public int getEmotionVersionByThemeId(int themeId) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getEmotionThemeListFromDB db is not init");
            return -1;
        }


        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return -1;
        }

        String sql = "SELECT theme_id, theme_version FROM t_emotion_theme";
        Cursor cursor = db.rawQuery(sql, new String[]{});
        try {
            while (cursor.moveToNext()) {
                EmotionThemeDataListInfo.EmotionThemeInfo emotionThemeInfo = new EmotionThemeDataListInfo.EmotionThemeInfo();
                emotionThemeInfo.setThemeId(cursor.getInt(cursor.getColumnIndex("theme_id")));
                emotionThemeInfo.setThemeVersion(cursor.getInt(cursor.getColumnIndex("theme_version")));
                int theme_id = emotionThemeInfo.getThemeId();
                if (theme_id == themeId) {
                    return emotionThemeInfo.getThemeVersion();
                }
            }
        } finally {
            cursor.close();
        }
        return -1;
    }

    /**
     * Returns null when the database is unavailable; otherwise a list, which is empty for an
     * unknown theme.
     */
    public List<InnerEmotionInfo> getEmotionListByThemeIdFromDB(int themeid) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getEmotionListByThemeIdFromDB db is not init");
            return null;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return null;
        }

        String sql = "SELECT * FROM t_emotion WHERE theme_id = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{"" + themeid});
        List<InnerEmotionInfo> typeList = null;
        try {
            typeList = new ArrayList<>();
            while (cursor.moveToNext()) {
                InnerEmotionInfo innerEmotionInfo = new InnerEmotionInfo();

                int theme_id = cursor.getInt(cursor.getColumnIndex("theme_id"));
                int emotion_id = cursor.getInt(cursor.getColumnIndex("emotion_id"));
                String emotion_name = cursor.getString(cursor.getColumnIndex("emotion_name"));
                String emotion_icon_url = cursor.getString(cursor.getColumnIndex("emotion_icon_url"));
                int emotion_icon_width = cursor.getInt(cursor.getColumnIndex("emotion_icon_width"));
                int emotion_icon_height = cursor.getInt(cursor.getColumnIndex("emotion_icon_height"));
                String emotion_file_type = cursor.getString(cursor.getColumnIndex("emotion_file_type"));
                String emotion_keywords = cursor.getString(cursor.getColumnIndex("emotion_keywords"));

                innerEmotionInfo.setThemeId(theme_id);
                innerEmotionInfo.setEmotionId(emotion_id);
                innerEmotionInfo.setEmotionName(emotion_name);
                innerEmotionInfo.setEmotionIconUrl(emotion_icon_url);
                innerEmotionInfo.setEmotionIconWidth(emotion_icon_width);
                innerEmotionInfo.setEmotionIconHeight(emotion_icon_height);
                innerEmotionInfo.setEmotionFileType(emotion_file_type);
                innerEmotionInfo.setEmotionKeywords(emotion_keywords);
                typeList.add(innerEmotionInfo);
            }
        } finally {
            cursor.close();
        }
        return typeList;
    }

    /**
     * Deletes every row whose uid is in the list, using one statement with n placeholders.
     * Example: three uids build "(?,?,?)" bound at positions 1 to 3. SQLite limits the number of
     * parameters per statement, so a very large list can exceed it.
     */
    private void deleteFavoritesByUidFromDb(List<String> uidList) {
        if (uidList == null || uidList.size() == 0) {
            return;
        }
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        String sql = "DELETE FROM t_favorites WHERE uid IN " + buildPlaceholders(uidList.size());

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(sql);
        for (int i = 0; i < uidList.size(); ++i) {
            // Parameter positions are 1-based, hence i + 1.
            stmt.bindString(i + 1, uidList.get(i));
        }
        stmt.executeUpdateDelete();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Asks the server to delete one favorite emoticon, then removes the local row with that
     * emotion id. A null taskDispatcher returns without calling the callback.
     */
    public void deleteSingleFavoriteEmotion(final long emotionId, final BooleanResultCallback callback) {
        if (taskDispatcher == null) {
            return;
        }

        String url = String.format(FAVORITES_DELETE_EMOTION, emotionId);

        taskDispatcher.getHttpClientHelper().get(url, new Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo baseInfo) {
                List<Long> newList = new ArrayList<>();
                newList.add(emotionId);
                // Reuses the list-based delete with a single id.
                deleteFavoriteEmotionsByUidFromDb(newList);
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
     * Removes favorite emoticon rows by emotion_id. The long ids are bound as decimal strings, so
     * 42 becomes "42".
     */
    private void deleteFavoriteEmotionsByUidFromDb(List<Long> uidList) {
        if (uidList == null || uidList.size() == 0) {
            return;
        }
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        String sql = "DELETE FROM t_favorites_emotion WHERE emotion_id IN " + buildPlaceholders(uidList.size());

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(sql);
        for (int i = 0; i < uidList.size(); ++i) {
            stmt.bindString(i + 1, String.valueOf(uidList.get(i)));
        }
        stmt.executeUpdateDelete();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Fetches the complete favorite emoticon list and merges it into t_favorites_emotion before
     * calling back. Rows already stored but missing from the reply are kept. A null taskDispatcher
     * returns without calling the callback.
     */
    public void getFavoriteEmotionListFromServer(final SimpleResultCallback<List<FavoritesEmotionInfo>> callback) {
        if (taskDispatcher == null) {
            return;
        }
        taskDispatcher.getHttpClientHelper().post(FAVORITES_GET_EMOTION_ALL, new Callback<List<FavoritesEmotionInfo>>() {
            @Override
            public void onSuccess(List<FavoritesEmotionInfo> favoritesInfos) {
                saveFavoriteEmotionListToDb(favoritesInfos);
                if (callback != null) {
                    callback.onSuccess(favoritesInfos);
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
     * Stores favorite emoticons in one transaction. The nested content object is turned into a
     * JSON string with Gson, which getFavoriteEmotionListFromDb parses back into ImgEmotionInfo.
     */
    public void saveFavoriteEmotionListToDb(List<FavoritesEmotionInfo> favoritesInfos) {
        if (favoritesInfos == null || taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO t_favorites_emotion(" +
                "uid, " +
                "publish_id, " +
                "target_id, " +
                "content_id, " +
                "content, " +
                "search_content, " +
                "scope, " +
                "type, " +
                "source_type, " +
                "create_dt, " +
                "update_dt," +
                "emotion_id) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        for (FavoritesEmotionInfo favoritesInfo : favoritesInfos) {
            stmt.clearBindings();
            stmt.bindString(1, favoritesInfo.getUid());
            stmt.bindString(2, favoritesInfo.getContent().getSenderId());
            stmt.bindString(3, favoritesInfo.getContent().getTargetId());
            stmt.bindString(4, favoritesInfo.getContent().getContentId());
            // A new Gson is built for each row. The output has to stay parseable as ImgEmotionInfo
            // so the reader can rebuild it.
            String content = new Gson().toJson(favoritesInfo.getContent().getContent());
            stmt.bindString(5, content);
            stmt.bindString(6, favoritesInfo.getSearchContent());
            stmt.bindString(7, favoritesInfo.getScope());
            stmt.bindString(8, favoritesInfo.getType());
            stmt.bindLong(9, favoritesInfo.getContent().getSourceType());
            stmt.bindLong(10, favoritesInfo.getCreateDt());
            stmt.bindLong(11, favoritesInfo.getUpdateDt());
            stmt.bindLong(12, favoritesInfo.getEmotionId());
            stmt.executeInsert();
        }

        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Cache-first: the local table is read on the calling thread and, if it has any row, returned
     * straight away. Only an empty table triggers the server fetch, whose result is also merged
     * into the table. Once anything is cached, this method no longer contacts the server; later
     * server changes arrive through syncDataFavoriteEmotionList.
     */
    public void getFavoriteEmotionList(final SimpleResultCallback<List<FavoritesEmotionInfo>> callback) {
        List<FavoritesEmotionInfo> favoritesEmotionInfoList = getFavoriteEmotionListFromDb();
        if (!favoritesEmotionInfoList.isEmpty()) {
            Log.d(TAG, "getFavoriteEmotionList: 走数据库1");
            if (callback != null) {
                callback.onSuccess(favoritesEmotionInfoList);
            }
            return;
        }
        // The wrapper forwards the server result to the caller's onSuccess or onFail.
        getFavoriteEmotionListFromServer(new SimpleResultCallback<List<FavoritesEmotionInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<FavoritesEmotionInfo> favoritesInfos) {
                if (callback != null) {
                    callback.onSuccess(favoritesInfos);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Always fetches from the server, bypassing the cache check in getFavoriteEmotionList.
     * onPrepareSyncData calls it with a null callback.
     */
    public void syncDataFavoriteEmotionList(final SimpleResultCallback<List<FavoritesEmotionInfo>> callback) {
        Log.d(TAG, "syncDataFavoriteEmotionList: 拉取表情存数据库1");
        getFavoriteEmotionListFromServer(new SimpleResultCallback<List<FavoritesEmotionInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<FavoritesEmotionInfo> favoritesInfos) {
                if (callback != null) {
                    callback.onSuccess(favoritesInfos);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Reads all favorite emoticons, newest update first. Each content column is parsed from JSON
     * back into ImgEmotionInfo. A value that is not valid JSON makes Gson throw, and the finally
     * block still closes the cursor.
     */
    public List<FavoritesEmotionInfo> getFavoriteEmotionListFromDb() {
        List<FavoritesEmotionInfo> favoritesList = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return favoritesList;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return favoritesList;
        }

        String sql = "SELECT * FROM t_favorites_emotion ORDER BY update_dt DESC";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{});
            while (cursor.moveToNext()) {
                FavoritesEmotionInfo favoritesEmotionInfo = new FavoritesEmotionInfo();
                FavoritesEmotionContentInfo favoritesContentInfo = new FavoritesEmotionContentInfo();
                favoritesEmotionInfo.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                favoritesContentInfo.setSenderId(cursor.getString(cursor.getColumnIndex("publish_id")));
                favoritesContentInfo.setTargetId(cursor.getString(cursor.getColumnIndex("target_id")));
                favoritesContentInfo.setContentId(cursor.getString(cursor.getColumnIndex("content_id")));
                String contentString = cursor.getString(cursor.getColumnIndex("content"));
                Gson gson = new Gson();
                AndroidCollectionImgEmotionController.ImgEmotionInfo contentInfo = gson.fromJson(contentString, AndroidCollectionImgEmotionController.ImgEmotionInfo.class);
                favoritesContentInfo.setContent(contentInfo);
                favoritesContentInfo.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
                favoritesEmotionInfo.setContent(favoritesContentInfo);
                favoritesEmotionInfo.setSearchContent(cursor.getString(cursor.getColumnIndex("search_content")));
                favoritesEmotionInfo.setScope(cursor.getString(cursor.getColumnIndex("scope")));
                favoritesEmotionInfo.setType(cursor.getString(cursor.getColumnIndex("type")));
                favoritesEmotionInfo.setCreateDt(cursor.getLong(cursor.getColumnIndex("create_dt")));
                favoritesEmotionInfo.setUpdateDt(cursor.getLong(cursor.getColumnIndex("update_dt")));
                favoritesEmotionInfo.setEmotionId(cursor.getLong(cursor.getColumnIndex("emotion_id")));
                favoritesList.add(favoritesEmotionInfo);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return favoritesList;
    }

    /**
     * Stores one favorite emoticon from a FavoritesInfo. Its content is already a string and is
     * written as-is. It therefore has to be JSON that parses as ImgEmotionInfo, or
     * getFavoriteEmotionListFromDb cannot read the row back.
     */
    public void saveFavoriteSingleEmotionToDb(FavoritesInfo favoritesInfo) {
        if (favoritesInfo == null || taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO t_favorites_emotion(" +
                "uid, " +
                "publish_id, " +
                "target_id, " +
                "content_id, " +
                "content, " +
                "search_content, " +
                "scope, " +
                "type, " +
                "source_type, " +
                "create_dt, " +
                "update_dt," +
                "emotion_id) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");


        stmt.clearBindings();
        stmt.bindString(1, favoritesInfo.getUid());
        stmt.bindString(2, favoritesInfo.getFavoritesContentInfo().getSenderId());
        stmt.bindString(3, favoritesInfo.getFavoritesContentInfo().getTargetId());
        stmt.bindString(4, favoritesInfo.getFavoritesContentInfo().getContentId());

        stmt.bindString(5, favoritesInfo.getFavoritesContentInfo().getContent());
        stmt.bindString(6, favoritesInfo.getSearchContent());
        stmt.bindString(7, favoritesInfo.getScope());
        stmt.bindString(8, favoritesInfo.getType());
        stmt.bindLong(9, favoritesInfo.getFavoritesContentInfo().getSourceType());
        stmt.bindLong(10, favoritesInfo.getCreateDate());
        stmt.bindLong(11, favoritesInfo.getUpdateDate());
        stmt.bindLong(12, favoritesInfo.getEmotionId());
        stmt.executeInsert();

        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Overload for FavoritesEmotionInfo. Here the content is an object, and it is serialized with
     * Gson before binding, matching the list save.
     */
    public void saveFavoriteSingleEmotionToDb(FavoritesEmotionInfo favoritesInfo) {
        if (favoritesInfo == null || taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO t_favorites_emotion(" +
                "uid, " +
                "publish_id, " +
                "target_id, " +
                "content_id, " +
                "content, " +
                "search_content, " +
                "scope, " +
                "type, " +
                "source_type, " +
                "create_dt, " +
                "update_dt, " +
                "emotion_id) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");


        stmt.clearBindings();
        stmt.bindString(1, favoritesInfo.getUid());
        stmt.bindString(2, favoritesInfo.getContent().getSenderId());
        stmt.bindString(3, favoritesInfo.getContent().getTargetId());
        stmt.bindString(4, favoritesInfo.getContent().getContentId());
        String content = new Gson().toJson(favoritesInfo.getContent().getContent());
        stmt.bindString(5, content);
        stmt.bindString(6, favoritesInfo.getSearchContent());
        stmt.bindString(7, favoritesInfo.getScope());
        stmt.bindString(8, favoritesInfo.getType());
        stmt.bindLong(9, favoritesInfo.getContent().getSourceType());
        stmt.bindLong(10, favoritesInfo.getCreateDt());
        stmt.bindLong(11, favoritesInfo.getUpdateDt());
        stmt.bindLong(12, favoritesInfo.getEmotionId());
        stmt.executeInsert();

        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * Uploads an image file directly through retrofitClient as a multipart request with a "file"
     * part and a "localPath" text part. A body code equal to GETWAY_SUCCESS delivers the returned
     * record; any other code is mapped with RceErrorCode.valueOf. Nothing is written to the
     * database here.
     */
    public void uploadSingleEmotion(File imgPathFile, String sendLocalImgPath, final SimpleResultCallback<FavoritesEmotionInfo> callback) {
        IFileService iFileService = retrofitClient.createService(IFileService.class);
        // The file is streamed as generic binary data, and its own name is sent as the part's file
        // name.
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), imgPathFile);
        iFileService.uploadEmotionFile(
                MultipartBody.Part.createFormData("file", imgPathFile.getName(), requestFile),
                MultipartBody.Part.createFormData("localPath", sendLocalImgPath))
                .enqueue(new retrofit2.Callback<NetDataResult<FavoritesEmotionInfo>>() {
                    @Override
                    public void onResponse(Call<NetDataResult<FavoritesEmotionInfo>> call, Response<NetDataResult<FavoritesEmotionInfo>> response) {
                        if (response.isSuccessful()) {
                            NetDataResult<FavoritesEmotionInfo> netDataResult = response.body();
                            // Success is judged by the code inside the body, not only by the HTTP
                            // status.
                            if (netDataResult.getCode() == RceErrorCode.GETWAY_SUCCESS.getValue()) {
                                if (callback != null) {
                                    callback.onSuccessOnUiThread(netDataResult.getData());
                                }
                            } else {
                                if (callback != null) {
                                    RceErrorCode rceErrorCode = RceErrorCode.valueOf(netDataResult.getCode());
                                    // A code that valueOf cannot map yields null, and then the
                                    // callback receives neither success nor failure.
                                    if (rceErrorCode != null) {
                                        callback.onFailOnUiThread(rceErrorCode);
                                    }
                                }
                            }
                        } else if (callback != null) {
                            callback.onFailOnUiThread(RceErrorCode.UNKNOWN);
                        }
                    }

                    @Override
                    public void onFailure(Call<NetDataResult<FavoritesEmotionInfo>> call, Throwable t) {
                        // Network-level failures show a toast before the callback receives
                        // UNKNOWN.
                        ToastUtil.showToast("添加失败");
                        if (callback != null) {
                            callback.onFailOnUiThread(RceErrorCode.UNKNOWN);
                        }
                    }
                });
    }

    /**
     * Saves a favorite emoticon record on the server, using the same JSON shape as
     * addSingleFavorite. The server reply is ignored. On success the caller's own object,
     * including its uid, is stored locally, and its content string is parsed into ImgEmotionInfo
     * for the callback. A null taskDispatcher returns silently.
     */
    public void addSingleEmotionFavorite(final FavoritesInfo favoritesInfo, final SimpleResultCallback<AndroidCollectionImgEmotionController.ImgEmotionInfo> callback) {
        if (taskDispatcher == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("scope", favoritesInfo.getScope());
            jsonObject.put("type", favoritesInfo.getType());
            jsonObject.put("search_content", favoritesInfo.getSearchContent());

            JSONObject contentJsonObject = new JSONObject();

            contentJsonObject.put("sender_id", favoritesInfo.getFavoritesContentInfo().getSenderId());
            contentJsonObject.put("source_type", favoritesInfo.getFavoritesContentInfo().getSourceType());
            contentJsonObject.put("target_id", favoritesInfo.getFavoritesContentInfo().getTargetId());
            contentJsonObject.put("content_id", favoritesInfo.getFavoritesContentInfo().getContentId());
            contentJsonObject.put("url", favoritesInfo.getFavoritesContentInfo().getUrl());
            contentJsonObject.put("content", favoritesInfo.getFavoritesContentInfo().getContent());
            jsonObject.put("fav_content", contentJsonObject);

        } catch (Exception e) {
            e.printStackTrace();
        }

        taskDispatcher.getHttpClientHelper().post(FAVORITES_SAVE_EMOTION, jsonObject.toString(), new Callback<Object>() {
            @Override
            public void onSuccess(Object o) {
                saveFavoriteSingleEmotionToDb(favoritesInfo);

                // The content string is parsed as ImgEmotionInfo JSON; the same string was just
                // stored.
                String contentJson = favoritesInfo.getFavoritesContentInfo().getContent();
                Gson gson = new Gson();
                AndroidCollectionImgEmotionController.ImgEmotionInfo collectionImgEmotionInfo = gson.fromJson(contentJson,
                        AndroidCollectionImgEmotionController.ImgEmotionInfo.class);
                if (callback != null) {
                    callback.onSuccess(collectionImgEmotionInfo);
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
     * Adds one message to the later-deal-with list. The body is built from maps, with the message
     * fields and send time under later_deal_with_content. On success, the first returned item's
     * uid is copied onto the caller's object, that object is merged into the table, and a sticky
     * change event carries the server list. A null taskDispatcher or an empty reply leaves the
     * callback uncalled.
     */
    public void addMessageLaterDealWith(final LaterDealWithMessageInfo laterDealWithMessageInfo, final SimpleResultCallback<InternalLaterDealWithListInfo> callback) {

        Map<String, Object> params = new HashMap<>();

        params.put("scope", laterDealWithMessageInfo.getScope());
        params.put("type", laterDealWithMessageInfo.getType());
        params.put("search_content", laterDealWithMessageInfo.getSearchContent());

        Map<String, Object> contentParams = new HashMap<>();
        contentParams.put("sender_id", laterDealWithMessageInfo.getLaterDealWithContentInfo().getSenderId());
        contentParams.put("source_type", laterDealWithMessageInfo.getLaterDealWithContentInfo().getSourceType());
        contentParams.put("target_id", laterDealWithMessageInfo.getLaterDealWithContentInfo().getTargetId());
        contentParams.put("content_id", laterDealWithMessageInfo.getLaterDealWithContentInfo().getContentId());
        contentParams.put("url", laterDealWithMessageInfo.getLaterDealWithContentInfo().getUrl());
        contentParams.put("content", laterDealWithMessageInfo.getLaterDealWithContentInfo().getContent());
        contentParams.put("send_time", laterDealWithMessageInfo.getLaterDealWithContentInfo().getMessageSentTime());

        params.put("later_deal_with_content", contentParams);

        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().post(MESSAGE_ADD_LATER_DEAL_WITH, params, new Callback<InternalLaterDealWithListInfo>() {
                @Override
                public void onSuccess(InternalLaterDealWithListInfo internalLaterDealWithListInfo) {
                    List<LaterDealWithMessageInfo> laterDealWithMessageInfoInternalList = internalLaterDealWithListInfo.getLaterDealWithMessageInfoList();
                    if (laterDealWithMessageInfoInternalList != null && laterDealWithMessageInfoInternalList.size() > 0) {
                        // Only the first returned item supplies the uid. The row stored locally is
                        // built from the caller's object, not from the server's copy.
                        LaterDealWithMessageInfo laterDealWithMessageInfoInternal = laterDealWithMessageInfoInternalList.get(0);
                        List<LaterDealWithMessageInfo> dbList = new ArrayList<>();
                        SLog.d("Teams-Log", TAG, "稍后处理 addMessageLaterDealWith: 对应数据uid:" + laterDealWithMessageInfoInternal.getUid(), true);
                        laterDealWithMessageInfo.setUid(laterDealWithMessageInfoInternal.getUid());
                        dbList.add(laterDealWithMessageInfo);
                        saveMessageLaterDealWithToDB(dbList);
                        if (callback != null) {
                            callback.onSuccessOnUiThread(internalLaterDealWithListInfo);
                        }
                        // Posted as sticky, so a subscriber that registers after this point still
                        // receives the latest list.
                        EventBus.getDefault().postSticky(new RouterEvent.LaterDealWithChangeEvent(internalLaterDealWithListInfo.getLaterDealWithMessageInfoList()));
                    }
                }

                @Override
                public void onFail(RceErrorCode errorCode) {
                    SLog.d("Teams-Log", TAG, "稍后处理addMessageLaterDealWith onFail：content：" + laterDealWithMessageInfo.getLaterDealWithContentInfo().getContent(), true);
                    if (callback != null) {
                        callback.onFailOnUiThread(errorCode);
                    }
                }
            });
        }
    }

    /**
     * Fetches the later-deal-with list for the given version. The callback fires right away on the
     * response thread. The table replacement, version save and sticky change event run later on a
     * worker thread, so a caller that reads the table inside its callback may still see the old
     * rows.
     */
    public void syncDataLaterDealWithListFromServer(long laterDealWithVersion, final Callback<List<LaterDealWithMessageInfo>> callback) {
        if (taskDispatcher == null || taskDispatcher.getHttpClientHelper() == null) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("version", laterDealWithVersion);
        taskDispatcher.getHttpClientHelper().post(MESSAGE_GET_LATER_DEAL_WITH_LIST, params, new Callback<InternalLaterDealWithListInfo>() {
            @Override
            public void onSuccess(InternalLaterDealWithListInfo internalLaterDealWithListInfo) {
                if (internalLaterDealWithListInfo != null) {
                    // Order inside the worker: replace the table, then store the version, then
                    // notify. Listeners reacting to the event therefore read the new rows.
                    ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "稍后处理run: " + GsonUtil.getInstance().objToJson(internalLaterDealWithListInfo.getLaterDealWithMessageInfoList()));
                            saveMessageLaterDealWithClearOldToDB(internalLaterDealWithListInfo.getLaterDealWithMessageInfoList());
                            VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.LATER_DEAL_WITH, internalLaterDealWithListInfo.getVersion());
                            EventBus.getDefault().postSticky(new RouterEvent.LaterDealWithChangeEvent(internalLaterDealWithListInfo.getLaterDealWithMessageInfoList()));
                        }
                    });
                }

                if (callback != null) {
                    // A null response yields a null list through onSuccess, not a failure.
                    callback.onSuccess(internalLaterDealWithListInfo != null ? internalLaterDealWithListInfo.getLaterDealWithMessageInfoList() : null);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                Log.d(TAG, "稍后处理onFail: " + errorCode.getMessage());

                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Withdraws the later-deal-with entry for a message content id on the server, then deletes the
     * matching local rows and posts a change event. A null taskDispatcher returns without calling
     * the callback.
     */
    public void deleteMessageLaterDealWithFromServerByContentId(final String contentId, final SimpleResultCallback callback) {
        String url = String.format(MESSAGE_DELETE_LATER_DEAL_WITH_BY_CONTENT_ID, contentId);
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().delete(url, new Callback<GsonBaseInfo>() {
                @Override
                public void onSuccess(GsonBaseInfo baseInfo) {
                    List<String> contentIds = new ArrayList<>();
                    contentIds.add(contentId);
                    deleteMessageLaterDealWithFromDBByContentIdsAndUpdateUI(contentIds, true);

                    if (callback != null) {
                        callback.onSuccess(baseInfo);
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
    }

    /**
     * Removes one entry by its record uid, first on the server and then locally. Unlike the
     * content-id version, it posts no change event, so open screens are not notified.
     */
    public void deleteMessageLaterDealWithFromServerByUID(final String uid, final SimpleResultCallback callback) {
        String url = String.format(MESSAGE_DELETE_LATER_DEAL_WITH_BY_UID, uid);
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().delete(url, new Callback<GsonBaseInfo>() {
                @Override
                public void onSuccess(GsonBaseInfo baseInfo) {
                    ArrayList<String> uids = new ArrayList<>();
                    uids.add(uid);
                    deleteMessageLaterDealWithFromDBByUids(uids);
                    if (callback != null) {
                        callback.onSuccess(baseInfo);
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
    }


    /**
     * Sends the whole list under later_deal_with_contents and leaves serialization of each item to
     * the HTTP helper. Nothing is written locally, and the caller's callback receives the server
     * result directly.
     */
    public void addMessageLaterDealWithBatch(List<LaterDealWithMessageInfo> laterDealWithMessageInfoList, Callback<GsonBaseInfo> callback) {

        Map<String, Object> params = new HashMap<>();

        params.put("later_deal_with_contents", laterDealWithMessageInfoList);
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().post(MESSAGE_ADD_LATER_DEAL_WITH_BATCH, params, callback);
        }
    }

    /**
     * Deletes several entries by uid on the server, then removes them locally without posting an
     * event.
     */
    public void deleteMessageLaterDealWithBatch(final List<String> uids, final SimpleResultCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("ids", uids);
        if (taskDispatcher != null) {
            taskDispatcher.getHttpClientHelper().delete(MESSAGE_DELETE_LATER_DEAL_WITH_BY_UID_BATCH, params, new Callback<GsonBaseInfo>() {
                @Override
                public void onSuccess(GsonBaseInfo baseInfo) {
                    deleteMessageLaterDealWithFromDBByUids(uids);
                    if (callback != null) {
                        callback.onSuccess(baseInfo);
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
    }

    /**
     * Requests a transcription for a voice message identified by uid. On success the text is
     * stored and a SpeechToTextEvent is posted from a worker thread, with a null info when the
     * text is empty. The callback gets the text immediately, possibly before the row is written.
     * On failure an empty text is stored and the event carries false.
     */
    public void voiceMessageToText(String uid, String content, UiMessage uiMessage, SimpleResultCallback<String> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("messageUid", uid);
        params.put("content", content);

        taskDispatcher.getHttpClientHelper().post(FAVORITES_SPEECH_TO_TEXT, params, new Callback<String>() {
            @Override
            public void onSuccess(String s) {
                SLog.d("Teams-Log", TAG, "语音转文字成功：" + s + " 对应的语音信息：" + params.toString());
                ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both an empty result here and a failed request store an empty text, so
                        // getSpeechText cannot tell the two apart.
                        saveSpeechToText(uid, s);
                        if (!TextUtils.isEmpty(s)) {
                            SLog.d("Teams-Log", TAG, "语音转文字存储数据库：对应uid：" + uid + "  对应的文本：" + s);
                            SpeechToTextDbInfo speechToTextDbInfo = new SpeechToTextDbInfo();
                            // Status 0 matches the status that saveSpeechToText writes.
                            speechToTextDbInfo.setStatus(0L);
                            speechToTextDbInfo.setSpeechText(s);
                            EventBus.getDefault().post(new SpeechToTextEvent(speechToTextDbInfo, uiMessage, true));
                        } else {
                            EventBus.getDefault().post(new SpeechToTextEvent(null, uiMessage, true));
                        }
                    }
                });
                if (callback != null) {
                    callback.onSuccess(s);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                SLog.d("Teams-Log", TAG, "语音转文字失败：" + errorCode.getMessage());

                // Runs on the response thread rather than on a worker, unlike the success path.
                saveSpeechToText(uid, "");
                EventBus.getDefault().post(new SpeechToTextEvent(null, uiMessage, false));
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * Either asks the UI, through SpeechToTextEvaluateEvent, to show a rating dialog for the
     * message, or submits the given rating directly. In the dialog branch, rating, remark and
     * callback go unused.
     */
    public void commitSpeechToTextAccuracyEvaluate(String messageUid, String rating, String remark, boolean showRatingDialog, SimpleResultCallback<Boolean> callback) {
        if (showRatingDialog) {
            EventBus.getDefault().post(new SpeechToTextEvaluateEvent(messageUid));
        } else {
            FavoritesTask.getInstance().voiceMessageToTextAccuracyEvaluate(messageUid, rating, remark, callback);
        }
    }

    /**
     * Submits a rating for a transcription. An empty id or rating shows a toast and returns
     * without calling the callback. The id goes as projectTitle and the rating as starRating; the
     * remark is sent only when it is not empty.
     */
    public void voiceMessageToTextAccuracyEvaluate(String messageStatusUUID, String rating, String remark, SimpleResultCallback<Boolean> callback) {
        if (TextUtils.isEmpty(messageStatusUUID) || TextUtils.isEmpty(rating)) {
            ToastUtil.showToast("评价参数为空");
            return;
        }
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("projectTitle", messageStatusUUID);
        params.put("starRating", rating);
        // The system name is the brand's display name followed by "ASR-Android".
        params.put("systemName", Brand.displayName() + "ASR-Android");

        if (!TextUtils.isEmpty(remark)) {
            params.put("subjectiveEva", remark);
        }

        taskDispatcher.getHttpClientHelper().post(FAVORITES_SPEECH_TO_TEXT_ACCURACY_EVALUATE, params, new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                SLog.d("Teams-Log", TAG, "语音转文字吐槽评价提交：" + aBoolean + " 对应的上传数据：" + params.toString());

                if (callback != null) {
                    callback.onSuccess(aBoolean);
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
     * Replaces the whole later-deal-with table with the given list. The delete and every insert
     * run in one transaction and commit together. An empty list therefore leaves the table empty,
     * while a null list leaves it untouched.
     */
    public void saveMessageLaterDealWithClearOldToDB(List<LaterDealWithMessageInfo> laterDealWithMessageInfoList) {
        if (laterDealWithMessageInfoList == null || taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }


        db.beginTransaction();
        // Clearing first, inside the same transaction, means rows absent from the server list
        // disappear locally.
        SQLiteStatement stmtClearOldAll = db.compileStatement("DELETE FROM t_later_deal_with");
        stmtClearOldAll.executeUpdateDelete();
        stmtClearOldAll.close();

        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO t_later_deal_with(" +
                "uid, " +
                "publish_id, " +
                "target_id, " +
                "content_id, " +
                "content, " +
                "search_content, " +
                "scope, " +
                "type, " +
                "source_type, " +
                "create_dt, " +
                "update_dt, " +
                "message_sent_dt) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        for (LaterDealWithMessageInfo laterDealWithMessageInfo : laterDealWithMessageInfoList) {
            stmt.clearBindings();
            stmt.bindString(1, laterDealWithMessageInfo.getUid());
            stmt.bindString(2, laterDealWithMessageInfo.getLaterDealWithContentInfo().getSenderId());
            stmt.bindString(3, laterDealWithMessageInfo.getLaterDealWithContentInfo().getTargetId());
            stmt.bindString(4, laterDealWithMessageInfo.getLaterDealWithContentInfo().getContentId());
            stmt.bindString(5, laterDealWithMessageInfo.getLaterDealWithContentInfo().getContent());
            stmt.bindString(6, laterDealWithMessageInfo.getSearchContent());
            stmt.bindString(7, laterDealWithMessageInfo.getScope());
            stmt.bindString(8, laterDealWithMessageInfo.getType());
            stmt.bindLong(9, laterDealWithMessageInfo.getLaterDealWithContentInfo().getSourceType());
            stmt.bindLong(10, laterDealWithMessageInfo.getCreateDate());
            stmt.bindLong(11, laterDealWithMessageInfo.getUpdateDate());
            stmt.bindLong(12, laterDealWithMessageInfo.getLaterDealWithContentInfo().getMessageSentTime());
            stmt.executeInsert();
        }

        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Merges entries into the table without deleting other rows. addMessageLaterDealWith uses it
     * for a single new entry.
     */
    public void saveMessageLaterDealWithToDB(List<LaterDealWithMessageInfo> laterDealWithMessageInfoList) {
        if (laterDealWithMessageInfoList == null || taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO t_later_deal_with(" +
                "uid, " +
                "publish_id, " +
                "target_id, " +
                "content_id, " +
                "content, " +
                "search_content, " +
                "scope, " +
                "type, " +
                "source_type, " +
                "create_dt, " +
                "update_dt, " +
                "message_sent_dt) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        for (LaterDealWithMessageInfo laterDealWithMessageInfo : laterDealWithMessageInfoList) {
            stmt.clearBindings();
            stmt.bindString(1, laterDealWithMessageInfo.getUid());
            stmt.bindString(2, laterDealWithMessageInfo.getLaterDealWithContentInfo().getSenderId());
            stmt.bindString(3, laterDealWithMessageInfo.getLaterDealWithContentInfo().getTargetId());
            stmt.bindString(4, laterDealWithMessageInfo.getLaterDealWithContentInfo().getContentId());
            stmt.bindString(5, laterDealWithMessageInfo.getLaterDealWithContentInfo().getContent());
            stmt.bindString(6, laterDealWithMessageInfo.getSearchContent());
            stmt.bindString(7, laterDealWithMessageInfo.getScope());
            stmt.bindString(8, laterDealWithMessageInfo.getType());
            stmt.bindLong(9, laterDealWithMessageInfo.getLaterDealWithContentInfo().getSourceType());
            stmt.bindLong(10, laterDealWithMessageInfo.getCreateDate());
            stmt.bindLong(11, laterDealWithMessageInfo.getUpdateDate());
            stmt.bindLong(12, laterDealWithMessageInfo.getLaterDealWithContentInfo().getMessageSentTime());
            stmt.executeInsert();
        }
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Reads every later-deal-with row with no ORDER BY, so the order is whatever SQLite returns.
     * The content id is set on both the outer record and its content object. An exception mid-read
     * is logged, and the rows read so far are returned.
     */
    public List<LaterDealWithMessageInfo> getMessageLaterDealWithFromDB() {
        List<LaterDealWithMessageInfo> laterDealWithMessageInfoList = new ArrayList<>();

        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "taskDispatcher or getMessageLaterDealWithFromDB db is not init");
            return laterDealWithMessageInfoList;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return laterDealWithMessageInfoList;
        }

        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM t_later_deal_with";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String targetId = cursor.getString(cursor.getColumnIndex("target_id"));
                LaterDealWithMessageInfo laterDealWithMessageInfo = new LaterDealWithMessageInfo();
                LaterDealWithContentInfo laterDealWithContentInfo = new LaterDealWithContentInfo();
                laterDealWithMessageInfo.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                laterDealWithContentInfo.setSenderId(cursor.getString(cursor.getColumnIndex("publish_id")));
                laterDealWithContentInfo.setTargetId(targetId);
                laterDealWithContentInfo.setContentId(cursor.getString(cursor.getColumnIndex("content_id")));
                laterDealWithContentInfo.setContent(cursor.getString(cursor.getColumnIndex("content")));
                laterDealWithContentInfo.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
                laterDealWithContentInfo.setMessageSentTime(cursor.getLong(cursor.getColumnIndex("message_sent_dt")));
                laterDealWithMessageInfo.setLaterDealWithContentInfo(laterDealWithContentInfo);
                laterDealWithMessageInfo.setContentId(cursor.getString(cursor.getColumnIndex("content_id")));
                laterDealWithMessageInfo.setSearchContent(cursor.getString(cursor.getColumnIndex("search_content")));
                laterDealWithMessageInfo.setScope(cursor.getString(cursor.getColumnIndex("scope")));
                laterDealWithMessageInfo.setType(cursor.getString(cursor.getColumnIndex("type")));
                laterDealWithMessageInfo.setCreateDate(cursor.getLong(cursor.getColumnIndex("create_dt")));
                laterDealWithMessageInfo.setUpdateDate(cursor.getLong(cursor.getColumnIndex("update_dt")));
                laterDealWithMessageInfoList.add(laterDealWithMessageInfo);
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "getMessageLaterDealWithFromDB:" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return laterDealWithMessageInfoList;
    }

    /**
     * Returns a SpeechToTextDbInfo holding the first row's text, status and hide flag. When there
     * is no row, no database or an error, it returns an empty info instead, so callers never
     * receive null.
     */
    public SpeechToTextDbInfo getSpeechText(String uid) {
        SpeechToTextDbInfo speechToTextDbInfo = new SpeechToTextDbInfo();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getSpeechText db is not init");
            return speechToTextDbInfo;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return speechToTextDbInfo;
        }

        String sql = "select message_status, message_hide, message_text from t_speech_to_text where message_uid = ?";
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sql, new String[]{uid});
            if (cursor != null && cursor.moveToFirst()) {
                String speechText = cursor.getString(cursor.getColumnIndex("message_text"));
                long status = cursor.getLong(cursor.getColumnIndex("message_status"));
                long hide = cursor.getLong(cursor.getColumnIndex("message_hide"));
                speechToTextDbInfo.setSpeechText(speechText);
                speechToTextDbInfo.setStatus(status);
                speechToTextDbInfo.setHide(hide);
                SLog.e("Teams-Log", TAG, "getSpeechText: 查询成功：" + speechText);
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "getSpeechText: error - " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return speechToTextDbInfo;
    }

    /**
     * Changes only the status of an existing row; with no row for the uid, nothing is written. A
     * later saveSpeechToText for the same uid resets the status to 0.
     */
    public void updateSpeechToTextStatus(String uid, long status) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveSpeechToTextToDb db is not init");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement("UPDATE t_speech_to_text SET message_status = ?  where message_uid = ? ");
        stmt.bindLong(1, status);
        stmt.bindString(2, uid);
        stmt.executeUpdateDelete();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * Inserts or replaces the row for a message, always with status 0 and hide flag 1. Saving
     * again therefore overwrites any status set by updateSpeechToTextStatus.
     */
    private void saveSpeechToText(String uid, String speechText) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "saveSpeechToTextToDb db is not init");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        // A failure to begin the transaction is only logged, and the method still goes on to
        // compile and run the insert.
        try {
            db.beginTransaction();
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "saveSpeechToTextToDb 数据库 beginTransaction报错：" + e.getMessage());
        }

        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO t_speech_to_text(" +
                "message_uid, " +
                "message_status," +
                "message_hide, " +
                "message_text) VALUES(?, ?, ?, ?)");

        stmt.clearBindings();
        stmt.bindString(1, uid);
        stmt.bindLong(2, 0);
        stmt.bindLong(3, 1);
        stmt.bindString(4, speechText);
        stmt.executeInsert();

        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Stores the like-or-roast value for a message's automatic reply, replacing any earlier value.
     * An empty uid is rejected, as is a missing database.
     */
    public void saveEvaluateForIntelligenceAssistant(String uid, String like_roast) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null || TextUtils.isEmpty(uid)) {
            SLog.e("Teams-Log", TAG, "saveEvaluateForIntelligenceAssistant db is not init or messageUid is empty");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        try {
            db.beginTransaction();
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "saveEvaluateForIntelligenceAssistant 数据库 beginTransaction报错：" + e.getMessage());
        }

        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO t_intelligence_assistant_auto_reply_evaluate(" +
                "message_uid, " +
                "message_like_roast) VALUES(?, ?)");

        stmt.clearBindings();
        stmt.bindString(1, uid);
        stmt.bindString(2, like_roast);
        stmt.executeInsert();

        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.d(TAG, "saveEvaluateForIntelligenceAssistant: 存储完毕");
    }

    /**
     * Returns the stored value for the uid, or an empty string when there is none, the database is
     * unavailable or the query fails.
     */
    public String getEvaluateForIntelligenceAssistant(String uid) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getEvaluateForIntelligenceAssistant db is not init");
            return "";
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return "";
        }

        String sql = "select message_like_roast from t_intelligence_assistant_auto_reply_evaluate where message_uid = ?";
        Cursor cursor = null;
        String result = "";
        try {
            cursor = db.rawQuery(sql, new String[]{uid});
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex("message_like_roast"));
                SLog.e("Teams-Log", TAG, "getEvaluateForIntelligenceAssistant: 查询成功(赞：1 吐槽：2):" + result);
            }
        } catch (Exception e) {
            SLog.e("Teams-Log", TAG, "getEvaluateForIntelligenceAssistant: error - " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Deletes later-deal-with rows by uid with one IN statement. Null or empty lists and a missing
     * database do nothing.
     */
    private void deleteMessageLaterDealWithFromDBByUids(List<String> uids) {
        if (uids == null || uids.size() == 0) {
            return;
        }

        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        String sql = "DELETE FROM t_later_deal_with WHERE uid IN " + buildPlaceholders(uids.size());

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(sql);
        for (int i = 0; i < uids.size(); ++i) {
            stmt.bindString(i + 1, uids.get(i));
        }
        stmt.executeUpdateDelete();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Deletes by content id, then posts a non-sticky change event built without a list argument,
     * so subscribers have to reload from the table.
     */
    public void deleteMessageLaterDealWithFromDBByContentIdsAndUpdateUI(List<String> contentIdList, boolean isNeedNotify) {
        deleteMessageLaterDealWithFromDBByContentIds(contentIdList);
        EventBus.getDefault().post(new RouterEvent.LaterDealWithChangeEvent());
    }

    /**
     * Same as the content-id variant, but keyed by record uid.
     */
    public void deleteMessageLaterDealWithFromDBByUidsAndUpdateUI(List<String> uidList, boolean isNeedNotify) {
        deleteMessageLaterDealWithFromDBByUids(uidList);
        EventBus.getDefault().post(new RouterEvent.LaterDealWithChangeEvent());
    }

    /**
     * Removes all rows matching any listed content id, in one statement with one placeholder per
     * id.
     */
    private void deleteMessageLaterDealWithFromDBByContentIds(List<String> contentIds) {
        if (contentIds == null || contentIds.size() == 0) {
            return;
        }

        if (taskDispatcher == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        String sql = "DELETE FROM t_later_deal_with WHERE content_id IN " + buildPlaceholders(contentIds.size());

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(sql);
        for (int i = 0; i < contentIds.size(); ++i) {
            stmt.bindString(i + 1, contentIds.get(i));
        }
        stmt.executeUpdateDelete();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Only rows whose uid is in the list are deleted. A null or empty list deletes nothing.
     */
    private void deleteMessageLaterDealWithFromDBByIds(List<String> ids) {
        if (ids == null || ids.size() == 0) {
            return;
        }

        if (taskDispatcher == null) {
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        // Runs the same statement as deleteMessageLaterDealWithFromDBByUids. This variant checks
        // only taskDispatcher, not getDbHelper, before opening the database.
        String sql = "DELETE FROM t_later_deal_with WHERE uid IN " + buildPlaceholders(ids.size());

        db.beginTransaction();
        SQLiteStatement stmt = db.compileStatement(sql);
        for (int i = 0; i < ids.size(); ++i) {
            stmt.bindString(i + 1, ids.get(i));
        }
        stmt.executeUpdateDelete();
        stmt.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Tags a link as opened from favorites. Example: "/doc" becomes "/doc?from=collect", and
     * "/doc?id=3" becomes "/doc?id=3&from=collect"; null or empty gives "". A "?" anywhere in the
     * URL, even after a '#', selects the & form.
     */
    public String appendFromTypeInfo(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (url.contains("?")) {
            return url + "&from=collect";
        } else {
            return url + "?from=collect";
        }
    }

    /**
     * Closes without throwing: null is skipped and any close error is swallowed. That lets it
     * follow an explicit close in the download paths.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds the bracketed placeholder list for an IN clause. Example: 3 gives "(?,?,?)", and 0
     * gives "()", which SQLite accepts as an empty list that matches no row.
     */
    private static String buildPlaceholders(int count) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < count; ++i) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.append(")").toString();
    }
}

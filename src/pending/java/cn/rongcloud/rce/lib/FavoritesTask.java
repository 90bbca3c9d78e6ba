/*
 * Keeps a user's favorites and favorited emoticons in step between the server and two local SQLite
 * tables, t_favorites and t_favorites_emotion. Methods that create or delete favorites call the
 * server first through the dispatcher's HTTP helper and change the database only in their success
 * callbacks. List, page and search requests run on the dispatcher's work handler and answer from
 * the database alone. Pushed status messages, caught by a router registered in onInit, fetch or
 * delete rows by uid, and the sync step pulls changes since a stored version number. The fields
 * used for emoticon downloads and uploads are set in onInit, so those calls need it to have run
 * first.
 */
package cn.rongcloud.rce.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.net.repo.NetDataResult;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.VersionHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.FavoritesContentInfo;
import cn.rongcloud.rce.lib.model.FavoritesEmotionContentInfo;
import cn.rongcloud.rce.lib.model.FavoritesEmotionInfo;
import cn.rongcloud.rce.lib.model.FavoritesInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.InternalFavoritesListInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.net.IFileService;
import cn.rongcloud.rce.lib.net.RceErrorCode;
import cn.rongcloud.rce.lib.net.internal.GsonBaseInfo;

import com.google.gson.Gson;

import io.rong.imkit.emoticon.AndroidCollectionImgEmotionController;
import io.rong.imkit.picture.config.PictureMimeType;
import io.rong.imlib.MD5;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 收藏接口
 */
public class FavoritesTask extends ITask {

    /**
     * Request bodies for these paths are built with org.json and sent through the dispatcher's
     * HTTP helper; emoticon file downloads and uploads use the Retrofit client instead.
     */
    private static final String FAVORITES_GET_BY_UID = "/fav/ids";    // 根据收藏ID列表，增量获取收藏详情
    private static final String FAVORITES_SEARCH = "/fav/search";    // 收藏搜索
    private static final String FAVORITES_CREATE_SINGLE = "/fav";    // 添加收藏
    /**
     * The uid is formatted in with %s, so "abc" gives "/fav/abc".
     */
    private static final String FAVORITES_DELETE_SINGLE = "/fav/%s";    // 删除收藏
    private static final String FAVORITES_CREATE_BATCH = "/fav/batch";    // 批量添加
    /**
     * Shares "/fav" with FAVORITES_CREATE_SINGLE; the two differ only by HTTP method, DELETE here
     * and POST there.
     */
    private static final String FAVORITES_DELETE_BATCH = "/fav";    // 批量删除
    private static final String FAVORITES_GET_ALL = "/fav/all";  //  获取全量收藏消息
    private static final String FAVORITES_GET_EMOTION_ALL = "/rce-app/favExpression/getExpressionList";  //  获取全量收藏表情
    private static final String FAVORITES_SAVE_EMOTION = "/rce-app/favExpression/save";  //  保存单个表情
    /**
     * Formatted with %d, so it needs the long emoticon id.
     */
    private static final String FAVORITES_DELETE_EMOTION = "/rce-app/favExpression/deleteOne/%d";  //  删除单个表情
    private static final String FAVORITES_UPLOAD_EMOTION = "/rce-app/favExpression/uploadCustomImg";  //  上传单个表情

    /**
     * Set in onInit; used only to find the app files directory in saveRemoteUrlToLocal.
     */
    private Context context;
    /**
     * Created in onInit; builds the IFileService used for emoticon file download and upload, apart
     * from the dispatcher's HTTP helper.
     */
    private RetrofitClient retrofitClient;
    /**
     * Cached pool created in onInit; runs the blocking downloads of saveRemoteUrlToLocalPath, one
     * task per missing file.
     */
    private ExecutorService executors;

    /**
     * 收藏消息的消息类型，对应sdk message content type
     */
    public enum FavoritesMessageType {
        MESSAGE_TYPE_TEXT(0, "RC:TxtMsg"),
        MESSAGE_TYPE_VOICE(1, "RC:VcMsg"),
        MESSAGE_TYPE_LOCATION(2, "RC:LBSMsg"),
        MESSAGE_TYPE_IMAGE(3, "RC:ImgMsg"),
        MESSAGE_TYPE_SIGHT(4, "RC:SightMsg"),
        MESSAGE_TYPE_FILE(5, "RC:FileMsg"),
        MESSAGE_TYPE_RICH_CONTENT(6, "RC:ImgTextMsg");

        private FavoritesMessageType(int value, String typeName) {
            this.value = value;
            this.name = typeName;
        }

        /**
         * These initial values are overwritten by the constructor for every constant.
         */
        private int value = 1;
        private String name = "";

        public int getValue() {
            return this.value;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Finds a constant by linear scan of SDK type names; an unlisted name such as "RC:Other"
         * falls back to MESSAGE_TYPE_TEXT, so isDefined is the way to tell a real text type from
         * the fallback. typeName must be non-null because equals is called on it.
         */
        public static FavoritesMessageType setValue(String typeName) {
            for (FavoritesMessageType type : FavoritesMessageType.values()) {
                if (typeName.equals(type.getName())) {
                    return type;
                }
            }
            return MESSAGE_TYPE_TEXT;
        }

        /**
         * Same scan as setValue, but returns false for any name setValue would map to the text
         * fallback, apart from "RC:TxtMsg" itself.
         */
        public static boolean isDefined(String typeName) {
            for (FavoritesMessageType e : FavoritesMessageType.values()) {
                if (typeName.equals(e.getName())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 收藏消息的来源，不同来源需要不同参数以区分收藏对象
     */
    public enum FavoritesSourceType {
        // 默认为0，SOURCE_TYPE_PRIVATE
        SOURCE_TYPE_PRIVATE(0, "private"),
        SOURCE_TYPE_GROUP(1, "group"),
        SOURCE_TYPE_MOMENT(2, "moment"),
        SOURCE_TYPE_PUBLIC_SERVICE(3, "app_public_service");
        private FavoritesSourceType(int value, String sourceName) {
            this.value = value;
            this.name = sourceName;
        }

        private int value = 1;
        private String name = "";

        public int getValue() {
            return this.value;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Finds a constant by its int value; 3 yields SOURCE_TYPE_PUBLIC_SERVICE, while an
         * unlisted value such as 7 yields SOURCE_TYPE_PRIVATE.
         */
        public static FavoritesSourceType setValue(int sourceValue) {
            for (FavoritesSourceType type : FavoritesSourceType.values()) {
                if (sourceValue == type.getValue()) {
                    return type;
                }
            }
            return SOURCE_TYPE_PRIVATE;
        }
    }

    /**
     * Holder idiom: the JVM builds sIns the first time getInstance touches this class, giving one
     * lazily created instance without explicit locking.
     */
    private static class SingleTonHolder {
        private static FavoritesTask sIns = new FavoritesTask();
    }

    /**
     * Private so getInstance is the only way to obtain the instance.
     */
    private FavoritesTask() {
        super();
    }

    public static FavoritesTask getInstance() {
        return SingleTonHolder.sIns;
    }

    @Override
    protected void onInit(Context context, TaskDispatcher taskDispatcher) {
        super.onInit(context, taskDispatcher);
        this.context = context;
        retrofitClient = new RetrofitClient("https://im.corp.example/gateway");
        this.executors = Executors.newCachedThreadPool();
        // Returning true marks every UpdateStatusMessage as handled here, even ones whose command
        // type is not Fav_Content; any other content returns false.
        IMTask.getInstance().addReceiveMessageWrapperRouter(new IMTask.ReceiveMessageWrapperRouter() {
            @Override
            public boolean onReceived(Message message, int left, boolean hasPackage, boolean offline) {
                MessageContent content = message.getContent();
                if (content instanceof UpdateStatusMessage) {
                    UpdateStatusMessage statusMessage = (UpdateStatusMessage) content;
                    switch (statusMessage.getCommandType()) {
                        case Fav_Content: {
                            // An add notice carries only ids, so full details are fetched from the
                            // server before saving; a delete notice needs no request and removes
                            // the rows at once.
                            if (UpdateStatusMessage.OperationType.FAVORITES_ADD.equals(statusMessage.getOperationType())) {
                                // 添加收藏
                                addFavoriteListByUidList(statusMessage.getIdList());
                            } else if (UpdateStatusMessage.OperationType.FAVORITES_DELETE.equals(statusMessage.getOperationType())) {
                                // 删除收藏
                                deleteFavoritesByUidFromDb(statusMessage.getIdList());
                            }
                        }
                        break;
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Downloads remoteUrl into localPath on the cached pool only when the file is absent; the
     * method returns at once and reports no result.
     */
    public void saveRemoteUrlToLocalPath(String remoteUrl, String localPath) {
        IFileService fileService = retrofitClient.createService(IFileService.class);
        File file = new File(localPath);
        if (!file.exists()) {
            executors.execute(new Runnable() {
                @Override
                public void run() {
                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        // execute() blocks until the response arrives, which is why this body runs
                        // on the pool and not the calling thread.
                        Call<ResponseBody> callback = fileService.downloadEmotionFile(remoteUrl);
                        Response<ResponseBody> response = callback.execute();

                        is = response.body().byteStream();
                        file.createNewFile();
                        fos = new FileOutputStream(file);
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        // Copies in 1024-byte chunks; read returns how many bytes it filled, e.g.
                        // 300 on a short last chunk, and only that many are written.
                        while ((ch = is.read(buf)) != -1) {
                            fos.write(buf, 0, ch);
                        }
                        is.close();
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        closeQuietly(is);
                        closeQuietly(fos);
                        file.delete();
                    }
                }
            });
        }
    }

    /**
     * Closes without letting a second exception escape from the catch above; null is skipped
     * because a stream may fail before it is opened.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    // 把图片远程地址保存在本地，并返回在本地的文件地址
    public String saveRemoteUrlToLocal(String remoteUrl) {
        // The name is the MD5 of the URL plus "_emotion" plus the suffix PictureMimeType derives
        // from the URL, so the same URL always maps to the same file and repeat calls reuse it.
        String imgFileName = MD5.encrypt(remoteUrl) + "_emotion" + PictureMimeType.getLastImgType(remoteUrl);
        String localPath = context.getFilesDir().getAbsolutePath() + File.separator + imgFileName;
        File file = new File(localPath);
        // The path is returned whether or not the file exists yet; a download through the
        // dispatcher's HTTP helper starts only when it is missing, with no callback.
        if (!file.exists()) {
            taskDispatcher.getHttpClientHelper().downloadFile(remoteUrl, localPath, null);
        }
        return localPath;
    }

    /**
     * 添加单条收藏，可以是文本收藏，或者语音、图片文件类消息的收藏
     * 文本收藏，favoritesContentInfo表示的信息要全
     * @param favoritesInfo
     */
    public void addSingleFavorite(final FavoritesInfo favoritesInfo, final SimpleResultCallback<InternalFavoritesListInfo> callback) {
        // Top level holds scope, type and search_content, with sender, source type, target,
        // content id, url and content nested under fav_content. A JSON exception is only printed,
        // so the request still goes out with whatever fields were put before it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("scope", favoritesInfo.getScope());
            jsonObject.put("type", favoritesInfo.getType());
            jsonObject.put("search_content", favoritesInfo.getSearchContent());
            JSONObject contentObject = new JSONObject();
            contentObject.put("sender_id", favoritesInfo.getFavoritesContentInfo().getSenderId());
            contentObject.put("source_type", favoritesInfo.getFavoritesContentInfo().getSourceType());
            contentObject.put("target_id", favoritesInfo.getFavoritesContentInfo().getTargetId());
            contentObject.put("content_id", favoritesInfo.getFavoritesContentInfo().getContentId());
            contentObject.put("url", favoritesInfo.getFavoritesContentInfo().getUrl());
            contentObject.put("content", favoritesInfo.getFavoritesContentInfo().getContent());
            jsonObject.put("fav_content", contentObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        taskDispatcher.getHttpClientHelper().post(FAVORITES_CREATE_SINGLE, jsonObject.toString(), new HttpClientHelper.Callback<InternalFavoritesListInfo>() {
            @Override
            public void onSuccess(final InternalFavoritesListInfo result) {
                // The reply supplies the server uid and update time, copied onto the caller's
                // object before saving so the local row is keyed by the server uid; createDate
                // stays as the caller set it.
                favoritesInfo.setUid(result.getFavoritesList().get(0).getUid());
                favoritesInfo.setUpdateDate(result.getFavoritesList().get(0).getUpdateDate());
                List<FavoritesInfo> favoritesList = new ArrayList<>();
                favoritesList.add(favoritesInfo);
                // The database is written before the callback fires, so a caller that reloads from
                // the database in onSuccess sees the new row.
                saveFavoriteListToDb(favoritesList);
                if (callback != null) {
                    callback.onSuccess(result);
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
     * 删除单条收藏
     * @param favUid
     * @param callback
     */
    public void deleteSingleFavorite(final String favUid, final BooleanResultCallback callback) {
        String path = String.format(FAVORITES_DELETE_SINGLE, favUid);
        taskDispatcher.getHttpClientHelper().delete(path, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo result) {
                List<String> deleteList = new ArrayList<>();
                deleteList.add(favUid);
                // The local row is removed only after the server confirms; on failure it stays and
                // the error code is passed on.
                deleteFavoritesByUidFromDb(deleteList);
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
     * 添加/更新收藏列表，以服务端为准，服务端会返回完整收藏详情，根据此回调更新本地收藏列表（数据库）
     * @param favoritesUidList
     */
    public void addFavoriteListByUidList(List<String> favoritesUidList) {
        // Null or empty lists return at once, with no request sent.
        if (favoritesUidList == null || favoritesUidList.size() == 0) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < favoritesUidList.size(); i++) {
                jsonArray.put(favoritesUidList.get(i));
            }
            jsonObject.put("ids", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        taskDispatcher.getHttpClientHelper().post(FAVORITES_GET_BY_UID, jsonObject.toString(), new HttpClientHelper.Callback<InternalFavoritesListInfo>() {
            @Override
            public void onSuccess(InternalFavoritesListInfo result) {
                // The INSERT OR REPLACE in saveFavoriteListToDb lets this both add new favorites
                // and overwrite existing ones with the server's details. Failures below are
                // ignored and the table stays as it was.
                saveFavoriteListToDb(result.getFavoritesList());
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
            }
        });
    }

    /**
     * 批量添加，每个FavoriteInfo参数必须完整, 得到回调后再进行插入本地数据库的操作，或者数据库插入成功后发送添加收藏成功的回调
     * @param favoritesList
     */
    public void addBatchFavorite(final List<FavoritesInfo> favoritesList, final SimpleResultCallback<InternalFavoritesListInfo> callback) {
        // Null or empty input returns without a request and without calling the callback.
        if (favoritesList == null || favoritesList.size() == 0) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            // Each entry gets the same shape as a single add, and all are collected under
            // fav_contents.
            for (int i = 0; i < favoritesList.size(); i++) {
                FavoritesInfo favoritesInfo = favoritesList.get(i);
                JSONObject contentObject = new JSONObject();
                contentObject.put("scope", favoritesInfo.getScope());
                contentObject.put("type", favoritesInfo.getType());
                contentObject.put("search_content", favoritesInfo.getSearchContent());
                JSONObject sourceObject = new JSONObject();
                sourceObject.put("sender_id", favoritesInfo.getFavoritesContentInfo().getSenderId());
                sourceObject.put("source_type", favoritesInfo.getFavoritesContentInfo().getSourceType());
                sourceObject.put("target_id", favoritesInfo.getFavoritesContentInfo().getTargetId());
                sourceObject.put("content_id", favoritesInfo.getFavoritesContentInfo().getContentId());
                sourceObject.put("url", favoritesInfo.getFavoritesContentInfo().getUrl());
                sourceObject.put("content", favoritesInfo.getFavoritesContentInfo().getContent());
                contentObject.put("fav_content", sourceObject);

                jsonArray.put(contentObject);
            }
            jsonObject.put("fav_contents", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        taskDispatcher.getHttpClientHelper().post(FAVORITES_CREATE_BATCH, jsonObject.toString(), new HttpClientHelper.Callback<InternalFavoritesListInfo>() {
            @Override
            public void onSuccess(InternalFavoritesListInfo result) {
                // Returned entries are matched to the inputs by content id, every reply entry
                // against every input, and each match copies the server uid and update time.
                // Example: inputs with content ids m1 and m2 and a reply listing only m2 leave
                // m1's uid unchanged.
                List<FavoritesInfo> favoritesInfoList = result.getFavoritesList();
                if (favoritesInfoList != null) {
                    for (int i = 0; i < favoritesInfoList.size(); i++) {
                        for (int j = 0; j < favoritesList.size(); j++) {
                            String record1 = favoritesInfoList.get(i).getContentId();
                            String record2 = favoritesList.get(j).getFavoritesContentInfo().getContentId();
                            if (record1.equals(record2)) {
                                favoritesList.get(j).setUid(favoritesInfoList.get(i).getUid());
                                favoritesList.get(j).setUpdateDate(favoritesInfoList.get(i).getUpdateDate());
                            }
                        }
                    }
                    // All inputs are saved, matched or not, before the callback; when the reply
                    // has no list, neither the save nor the callback happens.
                    saveFavoriteListToDb(favoritesList);
                    if (callback != null) {
                        callback.onSuccess(result);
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
     * 批量删除
     * @param uidList
     * @param callback
     */
    public void deleteBatchFavorite(final List<String> uidList, final BooleanResultCallback callback) {
        // The ids travel as a list under the "ids" key of the DELETE parameters; the raw HashMap
        // leaves the value type unchecked.
        HashMap params = new HashMap<>();
        params.put("ids", uidList);
        taskDispatcher.getHttpClientHelper().delete(FAVORITES_DELETE_BATCH, params, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo result) {
                // Same order as the single delete: rows go only after server success.
                deleteFavoritesByUidFromDb(uidList);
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
     * Sync step: sends the last stored favorites version to the server, and reports to the
     * dispatcher with that earlier version in both outcomes; the new version is stored inside
     * syncDataFavoriteListFromServer.
     */
    @Override
    protected void onPrepareSyncData(UserType userType, final SyncDataResultCallback callback) {
        super.onPrepareSyncData(userType, callback);

        long serviceVersion = VersionHelper.getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.FAVORITES);
        syncDataFavoriteListFromServer(serviceVersion, new Callback<List<FavoritesInfo>>() {
            @Override
            public void onSuccess(List<FavoritesInfo> result) {
                taskDispatcher.handleSyncResult(callback, FavoritesTask.this, serviceVersion, RceErrorCode.SUCCESS);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                taskDispatcher.handleSyncResult(callback, FavoritesTask.this, serviceVersion, errorCode);
            }
        });
    }


    /**
     * 拉取收藏列表
     *
     * @param FileTypes  收藏类型列表，为空则回调参数错误
     * @param callback   回调
     */
    public void getFavoriteListByType(final List<String> FileTypes, final SimpleResultCallback<List<FavoritesInfo>> callback) {
        // Null or empty types fail with ARGUMENT_ERROR only when a callback exists; with no
        // callback the runnable is still queued and then does nothing.
        if ((FileTypes == null || FileTypes.size() == 0) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        // The query runs on the work handler, and onSuccess is called from that thread.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<FavoritesInfo> historyFileList = getFavoriteListByTypeFromDb(FileTypes);
                    callback.onSuccess(historyFileList);
                }
            }
        });
    }

    /**
     * Searches four ways joined by UNION: search_content, sender name in t_staff, group name in
     * t_group and public service name in t_public_service, each limited to the given types. UNION
     * drops rows found by more than one branch. An empty keyword, before or after escaping, yields
     * an empty list without touching the database.
     */
    private List<FavoritesInfo> searchFavoriteFromDbByType(String keyWord, List<String> types) {
        List<FavoritesInfo> result = new ArrayList<>();
        if (TextUtils.isEmpty(keyWord)) {
            return result;
        }
        // The escaped keyword is what goes into the LIKE patterns below, each of which declares
        // ESCAPE '/'.
        keyWord = DbHelper.sqliteEscape(keyWord);
        if (TextUtils.isEmpty(keyWord)) {
            return result;
        }
        SQLiteDatabase rce_favorites_db = taskDispatcher.getDbHelper().getReadableDatabase();
        String filterType = "AND t_favorites.type IN (";

        // One placeholder per type, with commas between; two types give "AND t_favorites.type IN
        // (?,?)".
        for(int i = 0;i < types.size(); i++) {
            filterType = filterType + "?";
            //不是最后一个
            if(i != types.size()-1){
                filterType = filterType + ",";
            }
        }
        filterType = filterType + ")";

        String filterContent = "SELECT t_favorites.uid, t_favorites.publish_id, t_favorites.target_id, t_favorites.content_id, t_favorites.content, t_favorites.search_content, t_favorites.scope, t_favorites.type, t_favorites.source_type, t_favorites.create_dt, t_favorites.update_dt \n FROM t_favorites WHERE t_favorites.search_content LIKE '%?%' ESCAPE '/' ";
        // The keyword replaces the single '?' inside '%?%' before the type filter is appended, so
        // the placeholders added afterwards stay bind parameters.
        filterContent = filterContent.replace("?", keyWord) + filterType;
        String filterSender = "SELECT t_favorites.uid, t_favorites.publish_id, t_favorites.target_id, t_favorites.content_id, t_favorites.content, t_favorites.search_content, t_favorites.scope, t_favorites.type, t_favorites.source_type, t_favorites.create_dt, t_favorites.update_dt \n FROM t_favorites INNER JOIN t_staff ON t_staff.name LIKE '%?%' ESCAPE '/' WHERE t_favorites.publish_id = t_staff.uid ";
        filterSender = filterSender.replace("?", keyWord) + filterType;
        String filterTarget = "SELECT t_favorites.uid, t_favorites.publish_id, t_favorites.target_id, t_favorites.content_id, t_favorites.content, t_favorites.search_content, t_favorites.scope, t_favorites.type, t_favorites.source_type, t_favorites.create_dt, t_favorites.update_dt \n FROM t_favorites INNER JOIN t_group ON t_group.name LIKE '%?%' ESCAPE '/' WHERE t_favorites.target_id = t_group.uid ";
        filterTarget = filterTarget.replace("?", keyWord) + filterType;
        String filterAppService = "SELECT t_favorites.uid, t_favorites.publish_id, t_favorites.target_id, t_favorites.content_id, t_favorites.content, t_favorites.search_content, t_favorites.scope, t_favorites.type, t_favorites.source_type, t_favorites.create_dt, t_favorites.update_dt \n" +
                " FROM t_favorites INNER JOIN t_public_service ON t_public_service.name LIKE '%?%' ESCAPE '/' WHERE t_favorites.target_id = t_public_service.uid  ";
        filterAppService = filterAppService.replace("?", keyWord) + filterType;
        // The ORDER BY after the last branch sorts the combined result, newest update first.
        String sql = filterContent + " UNION \n" + filterSender + " UNION \n"+
                filterTarget + " UNION \n" + filterAppService +  " \n ORDER BY t_favorites.update_dt DESC";

        // Each of the four branches has its own IN list, so the types are repeated four times in
        // order; types [1, 3] give arguments 1,3,1,3,1,3,1,3.
        String[] typeArgs = types.toArray(new String[0]);
        String[] selectionArgs = new String[typeArgs.length * 4];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(typeArgs, 0, selectionArgs, i * typeArgs.length, typeArgs.length);
        }
        Cursor cursor = rce_favorites_db.rawQuery(sql, selectionArgs);
        // Columns are read by position, matching the SELECT list that all four branches share.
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
                result.add(favoritesInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * 根据关键字搜索收藏
     *
     * @param keyWord  关键字，为空则回调参数错误
     * @param excludeTypes  要搜索的收藏类型列表
     * @param callback   回调
     */
    public void searchFavoriteByType(final String keyWord, final List<String> excludeTypes, final SimpleResultCallback<List<FavoritesInfo>> callback) {
        // Only an empty keyword is rejected; excludeTypes becomes the IN list, so only rows whose
        // type appears in it are returned.
        if (TextUtils.isEmpty(keyWord) && callback != null) {
            callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            return;
        }
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    List<FavoritesInfo> searchResult = searchFavoriteFromDbByType(keyWord, excludeTypes);
                    callback.onSuccess(searchResult);
                }
            }
        });
    }


    /**
     * 获取收藏列表
     * @return
     */
    private List<FavoritesInfo> getFavoriteListByTypeFromDb(List<String> FileTypes) {


        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();

        // Builds one placeholder per type, e.g. "(?,?,?)" for three, and binds the list itself as
        // the arguments.
        String typeStrList = "(";
        for(int i = 0;i<FileTypes.size();i++)
        {
            if(i > 0)
            {
                typeStrList = typeStrList + ",";
            }
            typeStrList = typeStrList + "?";
        }
        typeStrList = typeStrList + ")";

        String sqlStr = "SELECT * FROM t_favorites WHERE t_favorites.type IN " + typeStrList;

        sqlStr = sqlStr + " ORDER BY t_favorites.update_dt DESC";
        Cursor cursor = db.rawQuery(sqlStr, FileTypes.toArray(new String[0]));
        List<FavoritesInfo> result = new ArrayList<>();
        // Columns are looked up by name because SELECT * fixes no order in this code;
        // getFavoritesByPage maps rows the same way.
        while (cursor.moveToNext()) {
            FavoritesInfo info = new FavoritesInfo();
            FavoritesContentInfo contentInfo = new FavoritesContentInfo();
            info.setUid(cursor.getString(cursor.getColumnIndex("uid")));
            contentInfo.setSenderId(cursor.getString(cursor.getColumnIndex("publish_id")));
            contentInfo.setTargetId(cursor.getString(cursor.getColumnIndex("target_id")));
            contentInfo.setContentId(cursor.getString(cursor.getColumnIndex("content_id")));
            contentInfo.setContent(cursor.getString(cursor.getColumnIndex("content")));
            contentInfo.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
            info.setFavoritesContentInfo(contentInfo);
            info.setSearchContent(cursor.getString(cursor.getColumnIndex("search_content")));
            info.setScope(cursor.getString(cursor.getColumnIndex("scope")));
            info.setType(cursor.getString(cursor.getColumnIndex("type")));
            info.setCreateDate(cursor.getLong(cursor.getColumnIndex("create_dt")));
            info.setUpdateDate(cursor.getLong(cursor.getColumnIndex("update_dt")));
            result.add(info);
        }
        cursor.close();
        return result;
    }

    /**
     * 请求服务端同步收藏列表
     *
     * @param serviceVersion
     */
    private void syncDataFavoriteListFromServer(long serviceVersion, final Callback<List<FavoritesInfo>> callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", serviceVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
        taskDispatcher.getHttpClientHelper().post(FAVORITES_GET_ALL, jsonObject.toString(), new HttpClientHelper.Callback<InternalFavoritesListInfo>() {
            @Override
            public void onSuccess(InternalFavoritesListInfo result) {
                if (result != null) {
                    // Stores the version from the reply, then upserts the returned rows; a null
                    // reply changes neither, and the callback receives null.
                    VersionHelper.setVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.FAVORITES, result.getVersion());
                    saveFavoriteListToDb(result.getFavoritesList());
                }
                if (callback != null) {
                    callback.onSuccess(result != null ? result.getFavoritesList() : null);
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
     * 分页获取收藏列表
     * @param limit
     * @param offset
     */
    public void getFavoriteListByPage(final int limit, final int offset, final SimpleResultCallback<List<FavoritesInfo>> callback) {
        // Runs on the work handler; unlike the other readers, the query runs even when the
        // callback is null.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                List<FavoritesInfo> list = getFavoritesByPage(limit, offset);
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }
        });
    }

    private List<FavoritesInfo> getFavoritesByPage(int limit, int offset) {
        SQLiteDatabase favoritesDatabase = taskDispatcher.getDbHelper().getReadableDatabase();
        // LIMIT and OFFSET are bound as strings; limit 20 with offset 40 returns the 41st to 60th
        // rows by descending update_dt.
        String sqlStr = "SELECT * FROM t_favorites ORDER BY update_dt DESC LIMIT ? OFFSET ?";

        Cursor cursor = favoritesDatabase.rawQuery(sqlStr, new String[] {String.valueOf(limit), String.valueOf(offset)});
        List<FavoritesInfo> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            FavoritesInfo info = new FavoritesInfo();
            FavoritesContentInfo contentInfo = new FavoritesContentInfo();
            info.setUid(cursor.getString(cursor.getColumnIndex("uid")));
            contentInfo.setSenderId(cursor.getString(cursor.getColumnIndex("publish_id")));
            contentInfo.setTargetId(cursor.getString(cursor.getColumnIndex("target_id")));
            contentInfo.setContentId(cursor.getString(cursor.getColumnIndex("content_id")));
            contentInfo.setContent(cursor.getString(cursor.getColumnIndex("content")));
            contentInfo.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
            info.setFavoritesContentInfo(contentInfo);
            info.setSearchContent(cursor.getString(cursor.getColumnIndex("search_content")));
            info.setScope(cursor.getString(cursor.getColumnIndex("scope")));
            info.setType(cursor.getString(cursor.getColumnIndex("type")));
            info.setCreateDate(cursor.getLong(cursor.getColumnIndex("create_dt")));
            info.setUpdateDate(cursor.getLong(cursor.getColumnIndex("update_dt")));
            result.add(info);
        }
        cursor.close();
        return result;
    }

    /**
     * 保存收藏列表到数据库，id相同的数据替换，没有的数据插入
     *
     * @param favoritesList
     */
    private void saveFavoriteListToDb(List<FavoritesInfo> favoritesList) {
        // Null input is ignored; an empty list opens and commits an empty transaction.
        if (favoritesList != null) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            // One transaction and one compiled statement cover the whole list, so the rows commit
            // together and the SQL is parsed once.
            db.beginTransaction();
            String sqlStr = "INSERT OR REPLACE INTO t_favorites(uid, publish_id, target_id, content_id, content, search_content, scope, type, source_type, create_dt, update_dt) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            SQLiteStatement sqLiteStatement = db.compileStatement(sqlStr);
            for (FavoritesInfo favoritesInfo : favoritesList) {
                // Bindings are cleared per row so no value from the previous favorite carries
                // over.
                sqLiteStatement.clearBindings();
                sqLiteStatement.bindString(1, favoritesInfo.getUid());
                sqLiteStatement.bindString(2, favoritesInfo.getFavoritesContentInfo().getSenderId());    // 发送者id
                sqLiteStatement.bindString(3, favoritesInfo.getFavoritesContentInfo().getTargetId());    // 群id or 自己的id
                sqLiteStatement.bindString(4, favoritesInfo.getFavoritesContentInfo().getContentId());    // 消息id
                sqLiteStatement.bindString(5, favoritesInfo.getFavoritesContentInfo().getContent());      // json串
                sqLiteStatement.bindString(6, favoritesInfo.getSearchContent());
                sqLiteStatement.bindString(7, favoritesInfo.getScope());
                sqLiteStatement.bindString(8, favoritesInfo.getType());
                // source_type, create_dt and update_dt are stored as integers, the other fields as
                // text.
                sqLiteStatement.bindLong(9, favoritesInfo.getFavoritesContentInfo().getSourceType());
                sqLiteStatement.bindLong(10, favoritesInfo.getCreateDate());
                sqLiteStatement.bindLong(11, favoritesInfo.getUpdateDate());
                sqLiteStatement.executeInsert();
            }
            sqLiteStatement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /*
    更新收藏项的content字段值
     */
    public void updateContentAsync(final String uid, final String content) {
        // Queues the update on the work handler and returns at once; no result is reported.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                updateContent(uid, content);
            }
        });
    }

    /**
     * Rewrites only the content column of the row with this uid; an unknown uid updates zero rows.
     */
    private void updateContent(String uid, String content) {
        SQLiteDatabase sqLiteDatabase = taskDispatcher.getDbHelper().getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("content", content);
        sqLiteDatabase.update("t_favorites", contentValues, "uid=?", new String[] { uid });
    }

    /**
     * 清空本地收藏
     */
    public void clearFavoritesFromDb() {
        // Runs on the caller's thread and removes every favorite row in one transaction;
        // t_favorites_emotion and the stored sync version are left as they are.
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        SQLiteStatement sqLiteStatement = db.compileStatement("DELETE FROM t_favorites");
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 删除列表中uid所对应的数据
     * @param uidList
     */
    private void deleteFavoritesByUidFromDb(List<String> uidList) {
        // Null or empty lists return before opening the database, so no "IN ()" clause is built.
        if (uidList == null || uidList.size() == 0) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        // One placeholder per uid, so ["a", "b"] gives "(?,?)" with a bound at index 1 and b at
        // index 2.
        String uidStrList = "(";
        for (int i = 0; i < uidList.size(); i++) {
            uidStrList = uidStrList + "?";
            if (i != uidList.size() - 1) {
                uidStrList = uidStrList + ",";
            }
        }
        uidStrList = uidStrList + ")";

        String sql = "DELETE FROM t_favorites WHERE uid IN " + uidStrList;

        db.beginTransaction();
        SQLiteStatement sqLiteStatement = db.compileStatement(sql);
        for (int i = 0; i < uidList.size(); i++) {
            sqLiteStatement.bindString(i + 1, String.valueOf(uidList.get(i)));
        }
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * 删除单条收藏表情
     * @param emotionId
     * @param callback
     */
    public void deleteSingleFavoriteEmotion(final long emotionId, final BooleanResultCallback callback) {
        // The id is formatted into the path, e.g. 42 gives ".../deleteOne/42", and the server
        // deletion is requested with GET on that path.
        String emotionIdStr = String.format(FAVORITES_DELETE_EMOTION, emotionId);
        taskDispatcher.getHttpClientHelper().get(emotionIdStr, new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo result) {
                List<Long> deleteList = new ArrayList<>();
                deleteList.add(emotionId);
                // The local row is removed only after the server reply succeeds.
                deleteFavoriteEmotionsByUidFromDb(deleteList);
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
     * 删除列表中emotion_id所对应的数据
     * @param uidList
     */
    private void deleteFavoriteEmotionsByUidFromDb(List<Long> uidList) {
        // Ids are written into the SQL as quoted literals rather than bound, so [5, 9] gives "IN
        // ('5','9')"; as longs they hold only digits and an optional minus sign.
        if (uidList == null || uidList.size() == 0) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        String uidStrList = "(";
        for (int i = 0; i < uidList.size(); i++) {
            uidStrList = uidStrList + "'";
            uidStrList = uidStrList + uidList.get(i);
            uidStrList = uidStrList + "'";
            if (i != uidList.size() - 1) {
                uidStrList = uidStrList + ",";
            }
        }
        uidStrList = uidStrList + ")";

        String sql = "DELETE FROM t_favorites_emotion WHERE emotion_id IN " + uidStrList;

        db.beginTransaction();
        db.execSQL(sql);
        SQLiteStatement sqLiteStatement = db.compileStatement(sql);
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * 获取收藏表情
     */
    public void getFavoriteEmotionListFromServer(final SimpleResultCallback<List<FavoritesEmotionInfo>> callback) {
        // Posts with no body; the whole reply is saved locally before the callback, while rows
        // missing from the reply are not deleted.
        taskDispatcher.getHttpClientHelper().post(FAVORITES_GET_EMOTION_ALL, new HttpClientHelper.Callback<List<FavoritesEmotionInfo>>() {
            @Override
            public void onSuccess(List<FavoritesEmotionInfo> result) {
                saveFavoriteEmotionListToDb(result);
                if (callback != null) {
                    callback.onSuccess(result);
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
     * 保存收藏表情列表到数据库，id相同的数据替换，没有的数据插入
     *
     * @param favoritesList
     */
    public void saveFavoriteEmotionListToDb(List<FavoritesEmotionInfo> favoritesList) {
        // Same upsert pattern as saveFavoriteListToDb but for t_favorites_emotion, with emotion_id
        // as a twelfth column.
        if (favoritesList != null) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            db.beginTransaction();
            String sqlStr = "INSERT OR REPLACE INTO t_favorites_emotion(uid, publish_id, target_id, content_id, content, search_content, scope, type, source_type, create_dt, update_dt,emotion_id) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            SQLiteStatement sqLiteStatement = db.compileStatement(sqlStr);
            for (FavoritesEmotionInfo favoritesInfo : favoritesList) {
                sqLiteStatement.clearBindings();
                sqLiteStatement.bindString(1, favoritesInfo.getUid());
                sqLiteStatement.bindString(2, favoritesInfo.getContent().getSenderId());    // 发送者id
                sqLiteStatement.bindString(3, favoritesInfo.getContent().getTargetId());    // 群id or 自己的id
                sqLiteStatement.bindString(4, favoritesInfo.getContent().getContentId());    // 消息id
                // The content object is turned into JSON with Gson here and parsed back into
                // ImgEmotionInfo by getFavoriteEmotionListFromDb, so both sides rely on that
                // shape.
                sqLiteStatement.bindString(5, new Gson().toJson(favoritesInfo.getContent().getContent()));      // json串
                sqLiteStatement.bindString(6, favoritesInfo.getSearchContent());
                sqLiteStatement.bindString(7, favoritesInfo.getScope());
                sqLiteStatement.bindString(8, favoritesInfo.getType());
                sqLiteStatement.bindLong(9, favoritesInfo.getContent().getSourceType());
                sqLiteStatement.bindLong(10, favoritesInfo.getCreateDt());
                sqLiteStatement.bindLong(11, favoritesInfo.getUpdateDt());
                sqLiteStatement.bindLong(12, favoritesInfo.getEmotionId());
                sqLiteStatement.executeInsert();
            }
            sqLiteStatement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Always asks the server, not the database; the wrapper overrides the UI-thread hooks and
     * forwards them to the caller's onSuccess and onFail.
     */
    public void getFavoriteEmotionList(final SimpleResultCallback<List<FavoritesEmotionInfo>> callback) {
        getFavoriteEmotionListFromServer(new SimpleResultCallback<List<FavoritesEmotionInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<FavoritesEmotionInfo> result) {
                if (callback != null) {
                    callback.onSuccess(result);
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
     * Reads on the caller's thread, newest first by update_dt, rebuilding each content object from
     * the JSON stored when it was saved.
     */
    public List<FavoritesEmotionInfo> getFavoriteEmotionListFromDb() {
        SQLiteDatabase favoritesDatabase = taskDispatcher.getDbHelper().getReadableDatabase();
        String sqlStr = "SELECT * FROM t_favorites_emotion ORDER BY update_dt DESC";

        Cursor cursor = favoritesDatabase.rawQuery(sqlStr, new String[] {});
        List<FavoritesEmotionInfo> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            FavoritesEmotionInfo info = new FavoritesEmotionInfo();
            FavoritesEmotionContentInfo contentInfo = new FavoritesEmotionContentInfo();
            info.setUid(cursor.getString(cursor.getColumnIndex("uid")));
            contentInfo.setSenderId(cursor.getString(cursor.getColumnIndex("publish_id")));
            contentInfo.setTargetId(cursor.getString(cursor.getColumnIndex("target_id")));
            contentInfo.setContentId(cursor.getString(cursor.getColumnIndex("content_id")));
            String contentStr = cursor.getString(cursor.getColumnIndex("content"));
            contentInfo.setContent(new Gson().fromJson(contentStr, AndroidCollectionImgEmotionController.ImgEmotionInfo.class));
            contentInfo.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
            info.setContent(contentInfo);
            info.setSearchContent(cursor.getString(cursor.getColumnIndex("search_content")));
            info.setScope(cursor.getString(cursor.getColumnIndex("scope")));
            info.setType(cursor.getString(cursor.getColumnIndex("type")));
            info.setCreateDt(cursor.getLong(cursor.getColumnIndex("create_dt")));
            info.setUpdateDt(cursor.getLong(cursor.getColumnIndex("update_dt")));
            info.setEmotionId(cursor.getLong(cursor.getColumnIndex("emotion_id")));
            result.add(info);
        }
        cursor.close();
        return result;
    }

    /**
     * Overload for a plain FavoritesInfo: its content is already a string and is stored as is,
     * whereas the FavoritesEmotionInfo overload turns the content object into JSON with Gson.
     */
    public void saveFavoriteSingleEmotionToDb(FavoritesInfo favInfo) {
        if(favInfo != null) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            db.beginTransaction();
            String sqlStr = "INSERT OR REPLACE INTO t_favorites_emotion(uid, publish_id, target_id, content_id, content, search_content, scope, type, source_type, create_dt, update_dt,emotion_id) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            SQLiteStatement sqLiteStatement = db.compileStatement(sqlStr);
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindString(1, favInfo.getUid());
            sqLiteStatement.bindString(2, favInfo.getFavoritesContentInfo().getSenderId());    // 发送者id
            sqLiteStatement.bindString(3, favInfo.getFavoritesContentInfo().getTargetId());    // 群id or 自己的id
            sqLiteStatement.bindString(4, favInfo.getFavoritesContentInfo().getContentId());    // 消息id
            sqLiteStatement.bindString(5, favInfo.getFavoritesContentInfo().getContent());      // json串
            sqLiteStatement.bindString(6, favInfo.getSearchContent());
            sqLiteStatement.bindString(7, favInfo.getScope());
            sqLiteStatement.bindString(8, favInfo.getType());
            sqLiteStatement.bindLong(9, favInfo.getFavoritesContentInfo().getSourceType());
            sqLiteStatement.bindLong(10, favInfo.getCreateDate());
            sqLiteStatement.bindLong(11, favInfo.getUpdateDate());
            sqLiteStatement.bindLong(12, favInfo.getEmotionId());
            sqLiteStatement.executeInsert();

            sqLiteStatement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Stores one emoticon in its own transaction, writing its content object as JSON the same way
     * saveFavoriteEmotionListToDb does.
     */
    public void saveFavoriteSingleEmotionToDb(FavoritesEmotionInfo favInfo) {
        if(favInfo != null) {
            SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
            db.beginTransaction();
            String sqlStr = "INSERT OR REPLACE INTO t_favorites_emotion(uid, publish_id, target_id, content_id, content, search_content, scope, type, source_type, create_dt, update_dt, emotion_id) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
            SQLiteStatement sqLiteStatement = db.compileStatement(sqlStr);
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindString(1, favInfo.getUid());
            sqLiteStatement.bindString(2, favInfo.getContent().getSenderId());    // 发送者id
            sqLiteStatement.bindString(3, favInfo.getContent().getTargetId());    // 群id or 自己的id
            sqLiteStatement.bindString(4, favInfo.getContent().getContentId());    // 消息id
            sqLiteStatement.bindString(5, new Gson().toJson(favInfo.getContent().getContent()));      // json串
            sqLiteStatement.bindString(6, favInfo.getSearchContent());
            sqLiteStatement.bindString(7, favInfo.getScope());
            sqLiteStatement.bindString(8, favInfo.getType());
            sqLiteStatement.bindLong(9, favInfo.getContent().getSourceType());
            sqLiteStatement.bindLong(10, favInfo.getCreateDt());
            sqLiteStatement.bindLong(11, favInfo.getUpdateDt());
            sqLiteStatement.bindLong(12, favInfo.getEmotionId());
            sqLiteStatement.executeInsert();

            sqLiteStatement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Sends the file as a multipart "file" part typed application/octet-stream plus a "localPath"
     * form field through the Retrofit service; enqueue makes this asynchronous, and nothing is
     * written to the database.
     */
    public void uploadSingleEmotion(File file, String localPath, final SimpleResultCallback<FavoritesEmotionInfo> callback) {
        IFileService fileService = retrofitClient.createService(IFileService.class);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
        MultipartBody.Part localPath1 = MultipartBody.Part.createFormData("localPath", localPath);

        Call<NetDataResult<FavoritesEmotionInfo>> call = fileService.uploadEmotionFile(body, localPath1);
        call.enqueue(new retrofit2.Callback<NetDataResult<FavoritesEmotionInfo>>() {

            @Override
            public void onResponse(Call<NetDataResult<FavoritesEmotionInfo>> call, Response<NetDataResult<FavoritesEmotionInfo>> response) {
                // Success needs an HTTP success status and a body code equal to GETWAY_SUCCESS;
                // another body code maps through RceErrorCode.valueOf, with UNKNOWN when that
                // gives null, and a failed status reports UNKNOWN.
                if (response.isSuccessful()) {
                    NetDataResult<FavoritesEmotionInfo> netDataResult = response.body();
                    if (netDataResult.getCode() == RceErrorCode.GETWAY_SUCCESS.getValue()) {
                        if (callback != null) {
                            // Results go straight to the callback's UI-thread hooks rather than
                            // through onSuccess and onFail.
                            callback.onSuccessOnUiThread(netDataResult.getData());
                        }
                    } else if (callback != null) {
                        RceErrorCode errorCode1 = RceErrorCode.valueOf(netDataResult.getCode());
                        if (errorCode1 != null) {
                            callback.onFailOnUiThread(errorCode1);
                        } else {
                            callback.onFailOnUiThread(RceErrorCode.UNKNOWN);
                        }
                    }
                } else if (callback != null) {
                    callback.onFailOnUiThread(RceErrorCode.UNKNOWN);
                }
            }
            @Override
            public void onFailure(Call<NetDataResult<FavoritesEmotionInfo>> call, Throwable t) {
                // Transport failures show a toast before reporting UNKNOWN; error codes from the
                // server show none.
                ToastUtil.showToast("添加失败");
                if (callback != null) {
                    callback.onFailOnUiThread(RceErrorCode.UNKNOWN);
                }
            }
        });
    }

    /**
     * 添加单条收藏表情
     * @param favoritesInfo
     */
    public void addSingleEmotionFavorite(final FavoritesInfo favoritesInfo, final SimpleResultCallback<AndroidCollectionImgEmotionController.ImgEmotionInfo> callback) {
        // Same request body as addSingleFavorite, sent to the emoticon save path.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("scope", favoritesInfo.getScope());
            jsonObject.put("type", favoritesInfo.getType());
            jsonObject.put("search_content", favoritesInfo.getSearchContent());
            JSONObject contentObject = new JSONObject();
            contentObject.put("sender_id", favoritesInfo.getFavoritesContentInfo().getSenderId());
            contentObject.put("source_type", favoritesInfo.getFavoritesContentInfo().getSourceType());
            contentObject.put("target_id", favoritesInfo.getFavoritesContentInfo().getTargetId());
            contentObject.put("content_id", favoritesInfo.getFavoritesContentInfo().getContentId());
            contentObject.put("url", favoritesInfo.getFavoritesContentInfo().getUrl());
            contentObject.put("content", favoritesInfo.getFavoritesContentInfo().getContent());
            jsonObject.put("fav_content", contentObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        taskDispatcher.getHttpClientHelper().post(FAVORITES_SAVE_EMOTION, jsonObject.toString(), new HttpClientHelper.Callback<Object>() {
            @Override
            public void onSuccess(final Object result) {
                // The reply is not read: the caller's own FavoritesInfo, with its emotion id, is
                // stored, and its content string is parsed into ImgEmotionInfo for the callback.
                saveFavoriteSingleEmotionToDb(favoritesInfo);
                String contentObj = favoritesInfo.getFavoritesContentInfo().getContent();
                AndroidCollectionImgEmotionController.ImgEmotionInfo emotionInfo = new Gson().fromJson(contentObj, AndroidCollectionImgEmotionController.ImgEmotionInfo.class);
                if (callback != null) {
                    callback.onSuccess(emotionInfo);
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

/*
 * Keeps a local cache of public-service apps and their article messages, and wraps the server
 * calls for app details, search, article comments and read receipts. Lookups for an app or its
 * profile run on the dispatcher's work handler, try the SQLite tables first, and go to the server
 * only on a miss; any server detail that comes back is written into the cache. onInit wires the
 * task into the IM layer: it sets a profile provider, a receive router that stores incoming
 * article messages and reacts to a sync command, and a recall listener. Almost every method needs
 * taskDispatcher, and returns early, returns an empty result or reports TASK_DISPATCHER_NULL while
 * it is null. Comment, like and top operations are server-only and report plain success or failure
 * through their callbacks.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.common.net.client.BaseResult;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.util.log.SLog;

import io.rong.common.RLog;
import io.rong.imkit.IMCenter;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.feature.publicservice.PublicServiceManager;
import io.rong.imkit.message.PublicArticleMessage;
import io.rong.imkit.message.UpdateStatusMessage;
import io.rong.imkit.model.PublicArticleItem;
import io.rong.imkit.model.PublicServiceAppInfo;
import io.rong.imkit.model.PublicServiceInfo;
import io.rong.imkit.model.PublicServiceOwnerInfo;
import io.rong.imkit.model.PublicServiceSettings;
import io.rong.imkit.model.SearchAppInfo;
import io.rong.imkit.model.SearchArticleInfo;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.response.PublicServiceCommentListRepo;
import io.rong.imkit.model.response.PublicServiceConfigInfoRepo;
import io.rong.imkit.rcelib.db.adapter.SQLiteDatabase;
import io.rong.imkit.rcelib.db.adapter.SQLiteStatement;
import io.rong.imkit.rcelib.net.IPublicService;
import io.rong.imkit.rcelib.utils.SearchUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.publicservice.model.PublicServiceProfile;
import io.rong.message.RecallNotificationMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Used as a single shared instance through getInstance, so every caller shares the Retrofit
 * service and the deletePublicService set held below.
 */
public class PublicServiceTask extends ITask {

    /**
     * Uids that getPublicServiceInfoFromServer must not write into t_public_service_app, even when
     * the server returns their details. The set is cleared on re-login, on going inactive and on
     * logout, so it holds only for one session.
     */
    private final Set<String> deletePublicService = new HashSet<>();
    /**
     * Retrofit interface built once in the constructor. App details, the full app list, article
     * search and read receipts use it, while the other server calls go through taskDispatcher's
     * HTTP helper with the path constants below.
     */
    private final IPublicService iPublicService;
    /**
     * Server paths relative to the HTTP helper's base. Paths ending in "?id=%s" are templates that
     * String.format fills with a comment id before the request is sent.
     */
    private static final String APPS_SUBSCRIPTIONS_LIST = "/rce-app/mp/list";
    private static final String APPS_GET_CONFIG_INFO = "/rce-app/appArticle/getConfigInfo";
    private static final String APPS_SEARCH_ARTICLE = "/rce-app/search/articles";
    private static final String APPS_SEARCH_APP = "/rce-app/search/apps";
    private static final String APPS_GET_COMMENTS_LIST = "/rce-app/appArticle/getCommentList";
    private static final String APPS_SUBMIT_COMMENT = "/rce-app/appArticle/comment";
    /**
     * For example, String.format with commentId "42" gives "/rce-app/appArticle/top?id=42". The id
     * is inserted as its plain string form.
     */
    private static final String APPS_SET_TOP_COMMENT = "/rce-app/appArticle/top?id=%s";
    private static final String APPS_SET_LIKE_COMMENT = "/rce-app/appArticle/like";
    private static final String APPS_SET_UN_LIKE_COMMENT = "/rce-app/appArticle/unlike";
    private static final String APPS_DELETE_COMMENT = "/rce-app/appArticle/comment?id=%s";
    private static final String APPS_SET_UN_TOP_COMMENT = "/rce-app/appArticle/unTop?id=%s";
    private static final String APPS_SUBMIT_REPLY_COMMENT = "/rce-app/appArticle/reply";
    private static final String APPS_DELETE_REPLY_COMMENT = "/rce-app/appArticle/reply?id=%s";


    /**
     * Private so that only SingletonHolder creates the instance. The Retrofit service is made
     * here, so it exists before onInit and before any request method runs.
     */
    private PublicServiceTask() {
        this.iPublicService = RetrofitClient.newInstance().createService(IPublicService.class);
    }

    /**
     * Runs super.onInit first, so the base class setup is done before the three IM hooks below are
     * added. Each hook calls back into this singleton through getInstance.
     */
    @Override
    protected void onInit(final Application application, TaskDispatcher taskDispatcher) {
        super.onInit(application, taskDispatcher);
        // The provider answers synchronously with null and starts an asynchronous cache-or-server
        // lookup. When that lookup yields a profile, it is pushed to the UI through
        // refreshPublicServiceProfile instead of being returned.
        RongIM.setPublicServiceProfileProvider(
                new PublicServiceManager.PublicServiceProfileProvider() {
                    @Override
                    public PublicServiceProfile getPublicServiceProfile(
                            Conversation.PublicServiceType publicServiceType, String uid) {
                        PublicServiceTask.getInstance().getPublicServiceProfile(
                                publicServiceType,
                                uid,
                                new SimpleResultCallback<PublicServiceProfile>() {
                                    @Override
                                    public void onSuccessOnUiThread(PublicServiceProfile data) {
                                        if (data != null) {
                                            RongIM.getInstance().refreshPublicServiceProfile(data);
                                        }
                                    }
                                });
                        // Null tells the caller that no profile is ready yet. The real value, if
                        // one exists, arrives later through the success callback above.
                        return null;
                    }
                });

        IMTask.getInstance()
                .addReceiveMessageWrapperRouter(
                        new IMTask.ReceiveMessageWrapperRouter() {
                            @Override
                            public boolean onReceived(
                                    Message message,
                                    int left,
                                    boolean hasPackage,
                                    boolean offline) {
                                //保存消息到数据库
                                UiMessage uiMessage =
                                        PublicServiceConvert.convertToPublicArticleMessageIfNeeded(
                                                message);
                                // convertToPublicArticleMessageIfNeeded returns null for messages
                                // that are not public-service articles. Only non-null results are
                                // written to t_public_service_message and
                                // t_public_service_article.
                                if (uiMessage != null) {
                                    SLog.i(
                                            TAG,
                                            "onReceived PublicService:",
                                            message.getObjectName(),
                                            true);

                                    getInstance().savePublicArticlesToDatabase(uiMessage);
                                }
                                // An UpdateStatusMessage with the APP_SYNC_PUBLIC_SERVICE_APPS
                                // command reloads the whole app list from the server. Every
                                // UpdateStatusMessage returns true, whatever its command type, and
                                // any other content returns false, including article messages that
                                // were just saved.
                                if (message.getContent() instanceof UpdateStatusMessage) {
                                    UpdateStatusMessage rcMessage =
                                            (UpdateStatusMessage) message.getContent();
                                    if (rcMessage.getCommandType()
                                            == UpdateStatusMessage.CommandType
                                            .APP_SYNC_PUBLIC_SERVICE_APPS) {
                                        getPublicServiceAppsList();
                                    }
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        });

        IMCenter.getInstance()
                .addOnRecallMessageListener(
                        new RongIMClient.OnRecallMessageListener() {
                            @Override
                            public boolean onMessageRecalled(
                                    Message message,
                                    RecallNotificationMessage recallNotificationMessage) {

                                // Only recalls in the two public-service conversation types are
                                // handled here. Messages of any other conversation type fall
                                // straight through to the false return.
                                if (message.getConversationType()
                                        == Conversation.ConversationType.APP_PUBLIC_SERVICE
                                        || message.getConversationType()
                                        == Conversation.ConversationType.PUBLIC_SERVICE) {
                                    PublicServiceConvert.recallPublicServiceMessageIfNeed(message);
                                    // After the local recall handling, the recalled message is
                                    // also removed on the server side with no result callback.
                                    // This call runs after recallPublicServiceMessageIfNeed, so
                                    // the local step is done first.
                                    IMCenter.getInstance()
                                            .deleteRemoteMessages(
                                                    message.getConversationType(),
                                                    message.getTargetId(),
                                                    new Message[]{message},
                                                    null);
                                }
                                // Always returns false, for public-service recalls as well as for
                                // any other conversation type.
                                return false;
                            }
                        });
    }

    @Override
    protected void onReLogin(ReLoginType reLoginType) {
        // The deleted-uid set is cleared before the base class handles the re-login. The same
        // order is used in onInactive and onLogout below.
        deletePublicService.clear();
        super.onReLogin(reLoginType);
    }

    @Override
    protected void onInactive() {
        deletePublicService.clear();
        super.onInactive();
    }

    @Override
    protected void onLogout() {
        deletePublicService.clear();
        super.onLogout();
    }

    /**
     * SingletonHolder is loaded on the first call. The JVM's class initialisation makes the single
     * instance safe to create from any thread.
     */
    public static PublicServiceTask getInstance() {

        return SingletonHolder.sInstance;
    }

    /**
     * Adds the query parameter from=list to a URL. For example, "page" becomes "page?from=list"
     * and "page?a=1" becomes "page?a=1&from=list". A null or empty URL gives "", not null. A URL
     * that already carries from= gets a second copy, because the only check is for "?".
     */
    public String appendFromTypeInfo(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        if (url.contains("?")) {
            url = url + "&from=list";
        } else {
            url = url + "?from=list";
        }
        return url;
    }

    /**
     * Fetches one app's detail through Retrofit and caches it unless its uid is in
     * deletePublicService. An empty uid returns at once without calling the callback. A null body
     * or null data gives onSuccess(null), and only a transport failure gives onFail(UNKNOWN).
     */
    public void getPublicServiceInfoFromServer(
            String uid, final Callback<PublicServiceAppInfo> callback) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        iPublicService
                .requestPublicServiceAppDetailInfo(uid)
                .enqueue(
                        new retrofit2.Callback<BaseResult<PublicServiceAppInfo>>() {
                            @Override
                            public void onResponse(
                                    Call<BaseResult<PublicServiceAppInfo>> call,
                                    Response<BaseResult<PublicServiceAppInfo>> response) {
                                // A body that is present but holds no data is reported the same
                                // way as a missing body: as success with null, not as a failure.
                                if (response.body() != null) {
                                    PublicServiceAppInfo appInfo = response.body().getData();
                                    if (appInfo == null) {
                                        if (callback != null) {
                                            callback.onSuccess(null);
                                        }
                                    } else {
                                        // The single item is wrapped in a list so that it goes
                                        // through the same batch insert-or-replace path as the
                                        // full list sync. The callback gets the app whether or not
                                        // it was cached.
                                        if (!deletePublicService.contains(appInfo.getUid())) {
                                            List<PublicServiceAppInfo> appInfoList = new ArrayList<>(1);
                                            appInfoList.add(appInfo);
                                            savePublicServiceAppInfoList(appInfoList);
                                        }
                                        if (callback != null) {
                                            callback.onSuccess(appInfo);
                                        }
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onSuccess(null);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(
                                    Call<BaseResult<PublicServiceAppInfo>> call, Throwable t) {
                                if (callback != null) {
                                    // Retrofit's onFailure carries a Throwable, and it is reduced
                                    // to the generic UNKNOWN code. The exception itself is not
                                    // passed on or logged.
                                    callback.onFail(RceErrorCode.UNKNOWN);
                                }
                            }
                        });
    }

    /**
     * Cache-first detail lookup. It throws IllegalArgumentException at once on the calling thread
     * when the uid is empty or no dispatcher is set. Otherwise it does its work on the work
     * handler, so the callback fires later and never within this call.
     */
    public void getPublicServiceInfo(
            final String uid, final SimpleResultCallback<PublicServiceAppInfo> callback) {
        if (TextUtils.isEmpty(uid) || taskDispatcher == null) {
            throw new IllegalArgumentException("public service id is empty : ");
        }
        taskDispatcher
                .getWorkHandler()
                .post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The database is read on the work handler thread, which keeps the
                                // query off the caller's thread. A cache hit answers without any
                                // network request.
                                PublicServiceAppInfo localPublicServiceAppInfo =
                                        getPublicServiceInfoFromDb(uid);
                                if (localPublicServiceAppInfo != null) {
                                    if (callback != null) {
                                        callback.onSuccess(localPublicServiceAppInfo);
                                    }
                                } else {
                                    // On a cache miss the server result is passed through
                                    // unchanged. Because getPublicServiceInfoFromServer caches
                                    // what it receives, the next call for the same uid is answered
                                    // from the database.
                                    getPublicServiceInfoFromServer(
                                            uid,
                                            new Callback<PublicServiceAppInfo>() {
                                                @Override
                                                public void onSuccess(PublicServiceAppInfo data) {
                                                    if (callback != null) {
                                                        callback.onSuccess(data);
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
                        });
    }

    /**
     * Starts the full app-list refresh as part of the data sync. The request is asynchronous and
     * is still running when this method returns.
     */
    @Override
    protected void onPrepareSyncData(UserType curUserType, SyncDataResultCallback callback) {
        getPublicServiceAppsList();
    }

    /**
     * Downloads every app visible to the user and upserts the rows into t_public_service_app. It
     * runs at data sync and when the sync command message arrives. Rows already in the table are
     * not removed by this refresh.
     */
    public void getPublicServiceAppsList() {
        RLog.i(TAG, "getPublicServiceAppsList");
        iPublicService
                .requestPublicServiceAppList()
                .enqueue(
                        new retrofit2.Callback<BaseResult<List<PublicServiceAppInfo>>>() {
                            @Override
                            public void onResponse(
                                    Call<BaseResult<List<PublicServiceAppInfo>>> call,
                                    Response<BaseResult<List<PublicServiceAppInfo>>> response) {
                                if (response.body() != null) {
                                    List<PublicServiceAppInfo> appInfoList =
                                            response.body().getData();
                                    // A null list leaves the cache as it is. An empty list also
                                    // changes nothing, because the save loop then has no items to
                                    // insert.
                                    if (appInfoList != null) {
                                        savePublicServiceAppInfoList(appInfoList);
                                    }
                                }
                            }

                            // A failed request is dropped without logging or retry, and the cached
                            // table keeps its previous rows.
                            @Override
                            public void onFailure(
                                    Call<BaseResult<List<PublicServiceAppInfo>>> call,
                                    Throwable t) {}
                        });
    }

    /**
     * Returns null when the task or its database is unavailable, or when no row matches. The
     * lookup runs on the calling thread.
     */
    public PublicServiceAppInfo getPublicServiceInfoFromDb(String id) {
        Cursor cursor = null;
        // Both the dispatcher and its DB helper are checked before use, because either may be
        // missing before the task is initialised.
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getPublicServiceInfoFromDb db is not init");
            return null;
        }
        // This stays null when no row matches, so a missing uid yields null.
        PublicServiceAppInfo publicServiceAppInfo = null;
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return null;
        }
        try {
            // The uid is passed as a bound argument, not spliced into the SQL. Only the first
            // matching row is used.
            cursor =
                    db.rawQuery(
                            "SELECT * FROM t_public_service_app WHERE uid = ?",
                            new String[]{id});

            // cursorToPsAppInfo runs a second query for the app's managers on the same database
            // while this cursor is still open.
            if (cursor != null && cursor.moveToFirst()) {
                publicServiceAppInfo = cursorToPsAppInfo(db, cursor);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return publicServiceAppInfo;
    }

    /**
     * Returns every cached app, ordered by the sort column ascending. It gives an empty, non-null
     * list when the database is unavailable or the table is empty, so callers can iterate without
     * a null check.
     */
    public List<PublicServiceAppInfo> getAllPublicServiceAppInfosFromDb() {

        Cursor cursor = null;
        List<PublicServiceAppInfo> listData = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return listData;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return listData;
        }
        try {
            // The sort column holds the value written from getSortNum in
            // savePublicServiceAppInfoList, so this order follows the server's sort numbers.
            String query = "SELECT * FROM t_public_service_app order by sort asc";
            cursor = db.rawQuery(query, new String[]{});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    PublicServiceAppInfo publicServiceAppInfo = cursorToPsAppInfo(db, cursor);
                    listData.add(publicServiceAppInfo);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return listData;
    }

    /**
     * Loads the cached apps for a batch of uids with one IN query. Rows come back in the
     * database's order, not in the order of ids, and a uid repeated in ids does not repeat its
     * row. The public overload makes sure ids is non-empty before this runs.
     */
    private List<PublicServiceAppInfo> getPublicServiceInfoList(List<String> ids) {
        List<PublicServiceAppInfo> results = new ArrayList<>();
        PublicServiceAppInfo publicServiceAppInfo;
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return results;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append("*").append(" FROM t_public_service_app ");
        sql.append("WHERE t_public_service_app.uid");
        sql.append(" IN ");

        sql.append("(");

        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            // Each id is written as a quoted SQL literal, with any inner single quote doubled. A
            // null id takes the append(null) path and becomes the text 'null'.
            String id = ids.get(i);

            // escape single quotes so the id stays inside its string literal
            sql.append("'").append(id == null ? null : id.replace("'", "''")).append("'");
        }
        // For example, ids ["a", "o'b"] produce "SELECT * FROM t_public_service_app WHERE
        // t_public_service_app.uid IN ('a','o''b')".
        sql.append(")");
        Cursor cursor = null;
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return results;
        }
        try {
            // The values are already inlined in the SQL text, so no selection arguments are
            // passed.
            cursor = db.rawQuery(sql.toString(), null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    publicServiceAppInfo = cursorToPsAppInfo(db, cursor);
                    results.add(publicServiceAppInfo);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Built only from cached data. It returns null when the database is unavailable or when
     * getPublicServiceInfoFromDb finds no matching row.
     */
    private PublicServiceProfile getPublicServiceProfile(String id) {
        // Only the cache is consulted here. The server fallback lives in the public three-argument
        // overload.
        PublicServiceAppInfo localPublicServiceAppInfo = getPublicServiceInfoFromDb(id);
        if (localPublicServiceAppInfo == null) {
            return null;
        }

        PublicServiceProfile profile = new PublicServiceProfile();
        profile.setTargetId(localPublicServiceAppInfo.getUid());
        profile.setName(localPublicServiceAppInfo.getName());
        // The cached icon string is used as the portrait URI. The conversation type is fixed to
        // APP_PUBLIC_SERVICE, whatever kind of service was asked for.
        profile.setPortraitUri(Uri.parse(localPublicServiceAppInfo.getIcon()));
        profile.setIntroduction(localPublicServiceAppInfo.getDescription());
        profile.setPublicServiceType(Conversation.ConversationType.APP_PUBLIC_SERVICE);
        return profile;
    }

    /**
     * Maps the cursor's current row to an app and loads its managers with a second query. Any
     * exception, such as a missing column, is logged and swallowed, and the object filled up to
     * that point is returned. Callers therefore always get a non-null app for a row that
     * moveToFirst or moveToNext reached.
     */
    private PublicServiceAppInfo cursorToPsAppInfo(SQLiteDatabase db, Cursor cursor) {
        Cursor managerCursor = null;
        PublicServiceAppInfo app = new PublicServiceAppInfo();
        try {
            app.setId(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "id")));
            app.setUid(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow("uid")));
            app.setName(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "name")));
            app.setIcon(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "icon")));
            app.setDescription(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "description")));
            app.setCategoryId(
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow(
                                    "category_id")));
            app.setCategoryName(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "category_name")));
            app.setCreatorName(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "creator_name")));
            app.setCreator(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "creator")));
            // The integer status column is turned into a boolean: only 1 counts as true, and 0 or
            // any other value gives false.
            app.setStatus(
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow(
                                    "status")) == 1);
            app.setArticleCount(
                    cursor.getInt(
                            cursor.getColumnIndexOrThrow(
                                    "article_count")));
            // The two settings columns are read as strings and wrapped in a new
            // PublicServiceSettings. Rows saved without settings hold whatever the unbound columns
            // stored.
            app.setSettings(
                    new PublicServiceSettings(
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                            "menu_enabled")),
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                            "input_enabled"))));
            List<PublicServiceOwnerInfo> managerList = new ArrayList<>();
            // Managers are the rows of t_public_service_owner whose owner_uid equals this app's
            // uid. No matching rows give an empty list, not null.
            managerCursor =
                    db.rawQuery(
                            "SELECT * FROM t_public_service_owner WHERE owner_uid = ?",
                            new String[]{app.getUid()});
            while (managerCursor.moveToNext()) {
                PublicServiceOwnerInfo ownerInfo = new PublicServiceOwnerInfo();
                ownerInfo.setId(
                        managerCursor.getString(
                                managerCursor.getColumnIndexOrThrow(
                                        "id")));
                ownerInfo.setUid(
                        managerCursor.getString(
                                managerCursor.getColumnIndexOrThrow(
                                        "owner_uid")));
                ownerInfo.setName(
                        managerCursor.getString(
                                managerCursor.getColumnIndexOrThrow("name")));
                ownerInfo.setType(
                        managerCursor.getInt(
                                managerCursor.getColumnIndexOrThrow("type")));
                ownerInfo.setMdmCode(
                        managerCursor.getString(
                                managerCursor.getColumnIndexOrThrow(
                                        "mdm_code")));
                ownerInfo.setSex(
                        managerCursor.getString(
                                managerCursor.getColumnIndexOrThrow("sex")));
                ownerInfo.setAvatar(
                        managerCursor.getString(
                                managerCursor.getColumnIndexOrThrow("avatar")));
                managerList.add(ownerInfo);
            }
            // setManagers is reached only when every earlier read succeeded. After an exception
            // the returned app keeps whatever manager list it had before this method ran.
            app.setManagers(managerList);
        } catch (Exception e) {
            RLog.e(TAG, "cursorToPsAppInfo error:" + e.getMessage());
        } finally {
            if (managerCursor != null && !managerCursor.isClosed()) {
                managerCursor.close();
            }
        }
        return app;
    }

    /**
     * Upserts a batch of apps and their managers inside one transaction. A null list or a missing
     * dispatcher, DB helper or database returns without writing anything.
     */
    public void savePublicServiceAppInfoList(List<PublicServiceAppInfo> publicServiceAppInfoList) {
        if (publicServiceAppInfoList == null
                || taskDispatcher == null
                || taskDispatcher.getDbHelper() == null) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        // Any exception in the loop skips setTransactionSuccessful, so endTransaction rolls the
        // whole batch back. One bad item therefore drops every app in the same call, not just
        // itself.
        db.beginTransaction();
        try {
            SQLiteStatement statement =
                    db.compileStatement("INSERT OR REPLACE INTO t_public_service_app (id, uid, name, icon, description, category_id, category_name, creator_name, creator, status, article_count, menu_enabled, input_enabled, sort, name_pinyin_initial, name_pinyin_full) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            SQLiteStatement statementRole =
                    db.compileStatement("INSERT OR REPLACE INTO t_public_service_owner (owner_uid, id, name, type, mdm_code, sex, avatar) VALUES (?, ?, ?, ?, ?, ?, ?)");
            PublicServiceAppInfo app;
            for (int i = 0; i < publicServiceAppInfoList.size(); i++) {
                app = publicServiceAppInfoList.get(i);
                // The compiled statements are reused for each app. clearBindings resets every
                // parameter, so values from the previous app do not leak into one that skips an
                // optional bind.
                statement.clearBindings();
                statement.bindString(1, app.getId());
                statement.bindString(2, app.getUid());
                statement.bindString(3, app.getName());
                statement.bindString(4, app.getIcon());
                statement.bindString(5, app.getDescription());
                statement.bindLong(6, app.getCategoryId());
                statement.bindString(7, app.getCategoryName());
                statement.bindString(8, app.getCreatorName());
                statement.bindString(9, app.getCreator());
                statement.bindLong(10, app.getStatus() ? 1 : 0);
                statement.bindLong(11, app.getArticleCount());
                // With no settings, parameters 12 and 13 stay unbound after clearBindings, and
                // SQLite stores NULL for an unbound parameter.
                if (app.getSettings() != null) {
                    statement.bindString(12, app.getSettings().getMenuEnabled());
                    statement.bindString(13, app.getSettings().getInputEnabled());
                }
                statement.bindLong(14, app.getSortNum());
                // The initial-letter and full pinyin forms of the name are stored next to it.
                // searchAppFromDb matches the keyword against these two columns as well as the
                // plain name.
                String search = SearchUtils.initialSearchableString(app.getName());
                String searchFull = SearchUtils.fullSearchableString(app.getName());
                statement.bindString(15, search);
                statement.bindString(16, searchFull);
                statement.executeInsert();
                // Manager rows are written after their app row in the same transaction. Each row's
                // key column owner_uid takes the manager's own uid.
                if (app.getManagers() != null) {
                    for (PublicServiceOwnerInfo manager : app.getManagers()) {
                        statementRole.clearBindings();
                        statementRole.bindString(1, manager.getUid());
                        statementRole.bindString(2, manager.getId());
                        statementRole.bindString(3, manager.getName());
                        statementRole.bindLong(4, manager.getType());
                        statementRole.bindString(5, manager.getMdmCode());
                        statementRole.bindString(6, manager.getSex());
                        statementRole.bindString(7, manager.getAvatar());
                        statementRole.executeInsert();
                    }
                }
            }
            // Marks the transaction for commit only after every app and manager insert has
            // succeeded. The commit itself happens in endTransaction.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            RLog.e(TAG, "savePublicServiceAppInfoList insert error:" + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Cache-first profile lookup run on the work handler. A cache hit calls back with the profile
     * built from the database. On a miss the server detail is fetched and cached by
     * getPublicServiceInfoFromServer, and a profile is built from its uid, name and description. A
     * missing dispatcher returns with no callback.
     */
    public void getPublicServiceProfile(
            Conversation.PublicServiceType publicServiceType,
            final String uid,
            final SimpleResultCallback<PublicServiceProfile> callback) {
        if (taskDispatcher == null) {
            return;
        }
        taskDispatcher
                .getWorkHandler()
                .post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The two-argument overload returns null both when the database is
                                // unavailable and when the uid is not cached, so both cases go on
                                // to the server.
                                PublicServiceProfile localPublicServiceAppInfo =
                                        getPublicServiceProfile(uid);

                                if (localPublicServiceAppInfo != null) {
                                    if (callback != null) {
                                        callback.onSuccess(localPublicServiceAppInfo);
                                    }
                                } else {
                                    getPublicServiceInfoFromServer(
                                            uid,
                                            new Callback<PublicServiceAppInfo>() {

                                                @Override
                                                public void onSuccess(
                                                        PublicServiceAppInfo publicServiceInfo) {
                                                    // A null server result or a null callback ends here.
                                                    // When the server has no detail for the uid, the
                                                    // callback is not called at all.
                                                    if (publicServiceInfo == null
                                                            || callback == null) {
                                                        return;
                                                    }

                                                    // The profile set here carries the uid, name and
                                                    // description, with the type fixed to
                                                    // APP_PUBLIC_SERVICE, like the cached path.
                                                    PublicServiceProfile profile =
                                                            new PublicServiceProfile();
                                                    profile.setTargetId(
                                                            publicServiceInfo.getUid());
                                                    profile.setName(publicServiceInfo.getName());

                                                    profile.setIntroduction(
                                                            publicServiceInfo.getDescription());
                                                    profile.setPublicServiceType(
                                                            Conversation.ConversationType
                                                                    .APP_PUBLIC_SERVICE);
                                                    if (callback != null) {
                                                        callback.onSuccess(profile);
                                                    }
                                                }

                                                // Server failures are not passed on, so on this path
                                                // the callback gets neither success nor failure.
                                                @Override
                                                public void onFail(RceErrorCode errorCode) {

                                                }
                                            });
                                }
                            }
                        });
    }

    /**
     * Searches the local app cache first and asks the server only when no local row matches. Both
     * paths deliver SearchAppInfo items with the name-highlight range set where the keyword is
     * found. A missing dispatcher returns without calling back.
     */
    public void searchApp(
            final String keyword, final SimpleResultCallback<List<SearchAppInfo>> callback) {
        if (taskDispatcher == null) {
            return;
        }
        taskDispatcher
                .getWorkHandler()
                .post(
                        new Runnable() {
                            @Override
                            public void run() {
                                List<SearchAppInfo> list = searchAppFromDb(keyword);

                                // An empty keyword makes the local pattern "%%", which matches
                                // every active app. So with a filled cache the server is never
                                // asked. With an empty cache, searchAppFromServer's empty-keyword
                                // return leaves the callback uncalled.
                                if (list.isEmpty()) {
                                    searchAppFromServer(
                                            keyword,
                                            new SimpleResultCallback<List<PublicServiceInfo>>() {
                                                @Override
                                                public void onSuccessOnUiThread(
                                                        List<PublicServiceInfo> data) {
                                                    // Server results are converted on the UI-thread
                                                    // callback, with highlight ranges found against the
                                                    // original keyword.
                                                    List<SearchAppInfo> searchAppInfoList =
                                                            convertPublicServiceInfoToSearchAppInfo(
                                                                    data, keyword);
                                                    if (callback != null) {
                                                        callback.onSuccess(searchAppInfoList);
                                                    }
                                                }

                                                @Override
                                                public void onFailOnUiThread(
                                                        RceErrorCode errorCode) {
                                                    if (callback != null) {
                                                        callback.onFail(errorCode);
                                                    }
                                                }
                                            });
                                } else {
                                    if (callback != null) {
                                        callback.onSuccess(list);
                                    }
                                }
                            }
                        });
    }

    /**
     * Posts the keyword with pageNum 1 and pageSize 10000, asking for all matches in one page. An
     * empty keyword or a missing dispatcher returns without calling back.
     */
    private void searchAppFromServer(
            String keyword, SimpleResultCallback<List<PublicServiceInfo>> callback) {
        if (TextUtils.isEmpty(keyword) || taskDispatcher == null) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("keyword", keyword);
        params.put("pageNum", 1);
        params.put("pageSize", 10000);
        taskDispatcher
                .getHttpClientHelper()
                .post(
                        APPS_SEARCH_APP,
                        params,
                        new Callback<List<PublicServiceInfo>>() {
                            @Override
                            public void onSuccess(List<PublicServiceInfo> publicServiceInfoList) {
                                if (callback != null) {
                                    callback.onSuccess(publicServiceInfoList);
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
     * Pages through article search results through Retrofit. The full BaseResult is handed over,
     * so the caller can read the total for paging. An empty keyword or a missing dispatcher
     * returns without calling back.
     */
    public void searchArticleFromServer(
            String keyword,
            int pageNum,
            int pageSize,
            SimpleResultCallback<BaseResult<List<SearchArticleInfo>>> callback) {
        if (TextUtils.isEmpty(keyword) || taskDispatcher == null) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("keyword", keyword);

        params.put("pageNum", pageNum);
        params.put("pageSize", pageSize);
        iPublicService
                .searchArticleFromServer(params)
                .enqueue(
                        new retrofit2.Callback<BaseResult<List<SearchArticleInfo>>>() {
                            @Override
                            public void onResponse(
                                    Call<BaseResult<List<SearchArticleInfo>>> call,
                                    Response<BaseResult<List<SearchArticleInfo>>> response) {
                                // The callback is invoked only when it is non-null and a body
                                // exists. A missing body is only logged, so the callback then gets
                                // neither success nor failure.
                                if (callback != null && response.body() != null) {
                                    callback.onSuccess(response.body());
                                    RLog.i(
                                            "searchArticleFromServer",
                                            "-- pageNum:" +
                                                    pageNum +
                                                    "-- pageSize:" +
                                                    pageSize +
                                                    "-- resultCount:" +
                                                    (response.body().getData() == null
                                                            ? ""
                                                            : response.body().getData().size()) +
                                                    "-- total:" +
                                                    response.body().getTotal());
                                } else {
                                    RLog.i("searchArticleFromServer", "response.body() null");
                                }
                            }

                            @Override
                            public void onFailure(
                                    Call<BaseResult<List<SearchArticleInfo>>> call, Throwable t) {
                                if (callback != null) {
                                    callback.onFail(RceErrorCode.UNKNOWN);
                                }
                            }
                        });
    }

    /**
     * Matches active apps (status = 1) whose name, pinyin initials or full pinyin contain the
     * keyword, in sort order. It returns an empty, non-null list when the database is unavailable.
     */
    private List<SearchAppInfo> searchAppFromDb(String keyword) {
        List<SearchAppInfo> results = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            return results;
        }
        // The keyword is wrapped for a contains match and bound three times. LIKE wildcards inside
        // the keyword itself, such as % or _, are not escaped. A null keyword produces the text
        // "%null%".
        String pattern = "%" + keyword + "%";
        String sql =
                "SELECT uid, name, icon, description FROM t_public_service_app " +
                        "WHERE status = 1 " +
                        "AND (name LIKE ? OR name_pinyin_initial LIKE ? OR name_pinyin_full LIKE ?)" +
                        " ORDER BY sort ASC";
        Cursor cursor = null;
        SQLiteDatabase db = taskDispatcher.getDbHelper().getReadableDatabase();
        if (db == null) {
            return results;
        }

        try {
            cursor = db.rawQuery(sql, new String[]{pattern, pattern, pattern});

            // Columns are read by position and follow the SELECT list: 0 is uid, 1 is name, 2 is
            // icon and 3 is description.
            while (cursor.moveToNext()) {
                SearchAppInfo info = new SearchAppInfo();
                info.setTargetId(cursor.getString(0));
                String name = cursor.getString(1);
                info.setName(name);
                info.setPortraitUrl(cursor.getString(2));
                info.setHomePageUrl(cursor.getString(3));

                // A row found through a pinyin column may have no literal match in the name.
                // rangeOfKeyword can then return null, and the highlight fields are left unset.
                SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, keyword);
                if (range != null) {
                    info.setNameMatchStart(range.getStart());
                    // The stored end is one past range.getEnd(). For example, a range of 2 to 4 is
                    // saved as start 2 and end 5.
                    info.setNameMatchEnd(range.getEnd() + 1);
                }

                results.add(info);
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Turns server search results into SearchAppInfo with the same highlight rule as the local
     * search. A null input list gives an empty list. A null name or keyword skips the highlight
     * but still adds the item.
     */
    private List<SearchAppInfo> convertPublicServiceInfoToSearchAppInfo(
            List<PublicServiceInfo> publicServiceInfoList, String keyword) {
        List<SearchAppInfo> results = new ArrayList<>();
        if (publicServiceInfoList != null) {
            for (PublicServiceInfo info : publicServiceInfoList) {
                SearchAppInfo searchAppInfo = new SearchAppInfo();
                searchAppInfo.setTargetId(info.getId());
                searchAppInfo.setName(info.getName());
                searchAppInfo.setPortraitUrl(info.getPortraitUrl());
                searchAppInfo.setHomePageUrl(info.getHomePageUrl());

                String name = info.getName();
                if (name != null && keyword != null) {
                    SearchUtils.Range range = SearchUtils.rangeOfKeyword(name, keyword);
                    if (range != null) {
                        searchAppInfo.setNameMatchStart(range.getStart());
                        searchAppInfo.setNameMatchEnd(range.getEnd() + 1);
                    }
                }
                results.add(searchAppInfo);
            }
        }
        return results;
    }

    /**
     * Batch cache lookup with no server fallback. Null or empty ids, or a missing dispatcher, call
     * back at once on the caller's thread with an empty list. Otherwise the IN query runs on the
     * work handler.
     */
    public void getPublicServiceInfoList(
            final List<String> ids, final Callback<List<PublicServiceAppInfo>> callback) {
        // This guard also keeps the private query builder from ever producing an empty "IN ()"
        // list.
        if (ids == null || ids.size() == 0 || taskDispatcher == null) {
            if (callback != null) {
                callback.onSuccess(new ArrayList<>());
            }
            return;
        }
        taskDispatcher
                .getWorkHandler()
                .post(
                        new Runnable() {
                            @Override
                            public void run() {
                                List<PublicServiceAppInfo> list = getPublicServiceInfoList(ids);
                                if (callback != null) {
                                    callback.onSuccess(list);
                                }
                            }
                        });
    }

    /**
     * Removes only the app row for this uid. Its t_public_service_owner rows are left in place.
     */
    private void deletePublicServiceInfo(String uid) {
        if (taskDispatcher == null) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }
        db.delete("t_public_service_app", "uid = ?", new String[]{uid});
    }

    /**
     * Fetches an article's config for messageUid through the HTTP helper. A null result is turned
     * into onFail(UNKNOWN), so success always carries data. An empty uid or a missing dispatcher
     * returns without calling back.
     */
    public void getPublicServiceConfigInfoFromServer(
            String uid, final Callback<PublicServiceConfigInfoRepo> callback) {
        if (TextUtils.isEmpty(uid) || taskDispatcher == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("messageUid", uid);
        taskDispatcher
                .getHttpClientHelper()
                .get(
                        APPS_GET_CONFIG_INFO,
                        params,
                        new Callback<PublicServiceConfigInfoRepo>() {
                            @Override
                            public void onSuccess(PublicServiceConfigInfoRepo data) {
                                if (data == null) {
                                    if (callback != null) {
                                        callback.onFail(RceErrorCode.UNKNOWN);
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onSuccess(data);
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
     * The comments of the article sent as message messageUid: the user's own comments and all
     * comments, with replies.
     */
    public void getPublicServiceCommentListFromServer(
            String messageUid, final SimpleResultCallback<PublicServiceCommentListRepo> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            SLog.e("Teams-Log", TAG, "getPublicServiceCommentListFromServer is not init");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("messageUid", messageUid);
        taskDispatcher.getHttpClientHelper().get(APPS_GET_COMMENTS_LIST, params,
                new Callback<PublicServiceCommentListRepo>() {
                    @Override
                    public void onSuccess(PublicServiceCommentListRepo data) {
                        // With no callback there is nothing to report, so the result is dropped
                        // before the null-data check.
                        if (callback == null) {
                            return;
                        }
                        // A null response is reported as a failure with UNKNOWN, so onSuccess
                        // always receives a non-null comment list.
                        if (data == null) {
                            callback.onFail(RceErrorCode.UNKNOWN);
                        } else {
                            callback.onSuccess(data);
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

    /** Posts a first-level comment on article articleId; success is reported as true. */
    public void submitPublicServiceCommentToServer(
            String articleId, String content, final SimpleResultCallback<Boolean> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            SLog.e("Teams-Log", TAG, "submitPublicServiceCommentToServer is not init");
            return;
        }
        // The server names the article id parameter logId, the same key the reply call below uses.
        Map<String, Object> params = new HashMap<>();
        params.put("logId", articleId);
        params.put("content", content);
        taskDispatcher.getHttpClientHelper().post(APPS_SUBMIT_COMMENT, params, new Callback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
                        if (callback != null) {
                            // The response body is ignored. Any successful request is reported as
                            // true, and errors come only through onFail.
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

    /** Posts a reply to comment commentId of article articleId. */
    public void submitPublicServiceCommentReplyToServer(
            String articleId, String content, String commentId, final SimpleResultCallback<Boolean> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            SLog.e("Teams-Log", TAG, "submitPublicServiceCommentReplyToServer is not init");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("logId", articleId);
        params.put("content", content);
        params.put("commentId", commentId);
        taskDispatcher.getHttpClientHelper().post(APPS_SUBMIT_REPLY_COMMENT, params, new Callback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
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

    /** Deletes a comment (the user's own, or any one for a manager). */
    public void deletePublicServiceCommentToServer(String commentId, final SimpleResultCallback<Boolean> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            SLog.e("Teams-Log", TAG, "deletePublicServiceCommentToServer is not init");
            return;
        }
        // The comment id is formatted into the path, so this DELETE request sends no body.
        taskDispatcher.getHttpClientHelper().delete(String.format(APPS_DELETE_COMMENT, commentId), new Callback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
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

    /** Puts a comment on top of the list (managers only). */
    public void setPublicServiceCommentTopToServer(String commentId, final SimpleResultCallback<Boolean> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            SLog.e("Teams-Log", TAG, "setPublicServiceCommentTopToServer is not init");
            return;
        }
        // The top and un-top requests are PUTs with an empty parameter map. Only the formatted
        // path tells the server which comment is meant.
        taskDispatcher.getHttpClientHelper().put(String.format(APPS_SET_TOP_COMMENT, commentId), new HashMap<String, Object>(), new Callback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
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

    /** Takes a comment off the top of the list. */
    public void setPublicServiceCommentUnTopToServer(String commentId, final SimpleResultCallback<Boolean> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            SLog.e("Teams-Log", TAG, "setPublicServiceCommentUnTopToServer is not init");
            return;
        }
        taskDispatcher.getHttpClientHelper().put(String.format(APPS_SET_UN_TOP_COMMENT, commentId), new HashMap<String, Object>(), new Callback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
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
     * Likes a comment or the article itself; operationType tells which of the two the id names.
     */
    public void setPublicServiceCommentLikeToServer(
            String id, int operationType, final SimpleResultCallback<Boolean> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            SLog.e("Teams-Log", TAG, "setPublicServiceCommentLikeToServer is not init");
            return;
        }
        // Like and unlike send the same id and type pair and differ only in their endpoint.
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("type", operationType);
        taskDispatcher.getHttpClientHelper().post(APPS_SET_LIKE_COMMENT, params, new Callback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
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

    /** Withdraws a like given with {@link #setPublicServiceCommentLikeToServer}. */
    public void setPublicServiceCommentUnLikeToServer(
            String id, int operationType, final SimpleResultCallback<Boolean> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            SLog.e("Teams-Log", TAG, "setPublicServiceCommentUnLikeToServer is not init");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("type", operationType);
        taskDispatcher.getHttpClientHelper().post(APPS_SET_UN_LIKE_COMMENT, params, new Callback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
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
     * Reads up to messageCount cached article messages with sendTime at or before startTime,
     * newest first, each rebuilt as a PUBLIC_SERVICE UiMessage with its article items. For
     * example, a startTime of 1000 and a count of 20 give at most 20 messages sent at or before
     * 1000. Any error, including a null startTime, is logged and gives the rows gathered so far.
     */
    public List<UiMessage> getPublicServiceMessages(int messageCount, Long startTime) {
        Cursor cursor = null;
        List<UiMessage> results = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "getPublicServiceMessages db is not init");
            return results;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return results;
        }
        try {
            String query =
                    "SELECT * FROM t_public_service_message"
                            + " WHERE sendTime"
                            + " <= ? "
                            + " ORDER BY sendTime"
                            + " DESC LIMIT ? ";
            // Both values are bound as text. startTime.toString() throws NullPointerException for
            // a null startTime, and the catch below turns that into a logged error.
            String[] selectionArgs = new String[]{startTime.toString(), String.valueOf(messageCount)};
            cursor = db.rawQuery(query, selectionArgs);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String messageUId =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                            "messageUid"));
                    long sendTime =
                            cursor.getLong(
                                    cursor.getColumnIndexOrThrow(
                                            "sendTime"));
                    String targetId =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                            "targetId"));
                    // Each message row runs its own query on t_public_service_article, so one page
                    // makes one extra query per message.
                    List<PublicArticleItem> articleItems = getItemsForMessage(messageUId);
                    PublicArticleMessage articleMessage = new PublicArticleMessage(articleItems);
                    Message message = new Message();
                    message.setSentTime(sendTime);
                    message.setContent(articleMessage);
                    message.setUId(messageUId);
                    message.setTargetId(targetId);
                    // The conversation type is set to PUBLIC_SERVICE for every message, whatever
                    // type it arrived with.
                    message.setConversationType(Conversation.ConversationType.PUBLIC_SERVICE);
                    results.add(new UiMessage(message));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            RLog.e(TAG, "getPublicServiceMessages error:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Loads the article items stored for one message, ordered by itemId ascending. Errors are
     * logged, and the items read before the error are returned.
     */
    private List<PublicArticleItem> getItemsForMessage(String messageUid) {
        List<PublicArticleItem> items = new ArrayList<>();
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "savePublicArticlesToDatabase db is not init");
            return items;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return items;
        }
        Cursor cursor = null;
        try {
            // itemId holds each item's index from savePublicArticlesToDatabase, so ascending order
            // gives the items back in their original order.
            String query =
                    " SELECT * FROM t_public_service_article"
                            + " WHERE messageUid"
                            + " = ? ORDER BY itemId"
                            + " ASC";
            cursor = db.rawQuery(query, new String[]{messageUid});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String imessageUid =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                            "messageUid"));
                    int iitemId =
                            cursor.getInt(
                                    cursor.getColumnIndexOrThrow(
                                            "itemId"));
                    String ioName =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("oName"));
                    String iarticleUid =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                            "articleUid"));
                    String ititle =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("title"));
                    String idigest =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("digest"));
                    String iimageURL =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow(
                                            "imageURL"));
                    String iurl =
                            cursor.getString(
                                    cursor.getColumnIndexOrThrow("url"));
                    items.add(
                            new PublicArticleItem(
                                    imessageUid,
                                    iitemId,
                                    ioName,
                                    iarticleUid,
                                    ititle,
                                    idigest,
                                    iimageURL,
                                    iurl));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            RLog.e(TAG, "getItemsForMessage error:" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Single-message wrapper around the batch save. A null message is ignored instead of being put
     * into the list.
     */
    public void savePublicArticlesToDatabase(UiMessage uiMessage) {
        if (uiMessage == null) {
            return;
        }
        List<UiMessage> uiMessages = new ArrayList<>();
        uiMessages.add(uiMessage);
        savePublicArticlesToDatabase(uiMessages);
    }

    /**
     * Upserts article messages and their items in one transaction. Messages whose content is not a
     * PublicArticleMessage are skipped.
     */
    public void savePublicArticlesToDatabase(List<UiMessage> uiMessages) {
        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "savePublicArticlesToDatabase db is not init");
            return;
        }
        SQLiteDatabase db;

        db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        // An exception for any message rolls back the whole batch, because
        // setTransactionSuccessful is never reached.
        db.beginTransaction();
        try {
            SQLiteStatement messageStatement =
                    db.compileStatement("INSERT OR REPLACE INTO t_public_service_message (messageUid, targetId, sendTime) VALUES (?, ?, ?)");
            SQLiteStatement articleStatement =
                    db.compileStatement("INSERT OR REPLACE INTO t_public_service_article (messageUid, articleId, itemId, oName, articleUid, title, digest, imageURL, url) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

            for (UiMessage uiMessage : uiMessages) {
                SLog.e(
                        TAG,
                        "savePublicArticlesToDatabase:",
                        (uiMessage.getTargetId()
                                + ": "
                                + uiMessage.getUId()
                                + ": "
                                + uiMessage.getSentTime()));
                // The message row is written first, then one article row for each content item.
                // Both use INSERT OR REPLACE, so saving the same message twice overwrites the
                // earlier rows.
                if (uiMessage.getContent() instanceof PublicArticleMessage) {
                    messageStatement.clearBindings();
                    messageStatement.bindString(1, uiMessage.getUId());
                    messageStatement.bindString(2, uiMessage.getTargetId());
                    messageStatement.bindLong(3, uiMessage.getSentTime());
                    messageStatement.executeInsert();

                    PublicArticleMessage articleMessage =
                            (PublicArticleMessage) uiMessage.getContent();
                    for (PublicArticleItem item : articleMessage.getContentItems()) {
                        articleStatement.clearBindings();
                        articleStatement.bindString(1, item.getMessageUid());
                        articleStatement.bindString(2, item.getArticleId());
                        // The item's index goes into the itemId column, which getItemsForMessage
                        // orders by when reading.
                        articleStatement.bindLong(3, item.getIndex());
                        articleStatement.bindString(4, item.getOName());
                        articleStatement.bindString(5, item.getArticleUid());
                        articleStatement.bindString(6, item.getTitle());
                        articleStatement.bindString(7, item.getDigest());
                        articleStatement.bindString(8, item.getImageURL());
                        articleStatement.bindString(9, item.getUrl());
                        articleStatement.executeInsert();
                    }
                }
            }
            db.setTransactionSuccessful();
            SLog.e(TAG, "PublicServiceFragment", "savePublicArticlesToDatabase success");
        } catch (Exception e) {
            RLog.e(TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 删除消息关联的item
     */
    public void deletePublicServiceMessageByMessageUid(String messageUid) {
        String whereClause = "messageUid = ?";
        String[] whereArgs = new String[]{messageUid};

        if (taskDispatcher == null || taskDispatcher.getDbHelper() == null) {
            SLog.e("Teams-Log", TAG, "deletePublicServiceMessageByMessageUid db is not init");
            return;
        }

        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        if (db == null) {
            return;
        }

        // The message row is deleted first, then its article rows. The two deletes run outside any
        // transaction, so each one commits on its own.
        int rowsDeleted =
                db.delete("t_public_service_message", whereClause, whereArgs);
        deletePublicServiceArticleByMessageUid(messageUid);

        SLog.d(
                TAG,
                "DB",
                "Deleted " +
                        rowsDeleted +
                        " rows from TABLE_NAME_PUBLIC_SERVICE_MESSAGE where messageUid = " +
                        messageUid);
    }

    /**
     * Deletes every article row for one messageUid and logs the number of rows removed.
     */
    public void deletePublicServiceArticleByMessageUid(String messageUid) {
        String whereClause = "messageUid = ?";
        String[] whereArgs = new String[]{messageUid};

        int rowsDeleted =
                taskDispatcher
                        .getDbHelper()
                        .getWritableDatabase()
                        .delete("t_public_service_article", whereClause, whereArgs);
        SLog.d(
                TAG,
                "DB",
                "Deleted " +
                        rowsDeleted +
                        " rows from TABLE_NAME_PUBLIC_SERVICE_ARTICLE where messageUid = " +
                        messageUid);
    }

    public void deletePublicServiceArticlesByMessageUids(List<String> messageUids) {
        // Builds one "?" for each uid, so three uids give "messageUid IN (?,?,?)". The uids are
        // then bound as arguments and never spliced into the SQL.
        String messageUidPlaceholders =
                TextUtils.join(",", Collections.nCopies(messageUids.size(), "?"));

        String whereClause =
                "messageUid IN (" + messageUidPlaceholders + ")";
        String[] whereArgs = messageUids.toArray(new String[0]);

        // The delete runs against t_public_service_message, so only message rows are removed here.
        // Their article rows need deletePublicServiceArticleByMessageUids.
        int rowsDeleted =
                taskDispatcher
                        .getDbHelper()
                        .getWritableDatabase()
                        .delete("t_public_service_message", whereClause, whereArgs);
        SLog.d(
                TAG,
                "DB",
                "Deleted " + rowsDeleted + " rows from TABLE_NAME_PUBLIC_SERVICE_MESSAGE");
    }

    /**
     * 删除Articles
     */
    public void deletePublicServiceArticleByMessageUids(List<String> messageUids) {
        // Uses the same placeholder scheme as the method above, but deletes from
        // t_public_service_article.
        String messageUidPlaceholders =
                TextUtils.join(",", Collections.nCopies(messageUids.size(), "?"));
        String whereClause =
                "messageUid IN (" + messageUidPlaceholders + ")";
        String[] whereArgs = messageUids.toArray(new String[0]);
        int rowsDeleted =
                taskDispatcher
                        .getDbHelper()
                        .getWritableDatabase()
                        .delete(
                                "t_public_service_article",
                                whereClause,
                                whereArgs);
        SLog.d(
                TAG,
                "DB",
                "Deleted " + rowsDeleted + " rows from TABLE_NAME_PUBLIC_SERVICE_ARTICLE");
    }

    /**
     * Reports that an article was read, sending the message's send time, app id, object name,
     * content and the two uids. Success carries the server's isSuccess flag.
     */
    public void requestAppArticleReadToServer(
            String articleUId,
            String messageUId,
            long sendTime,
            String appId,
            String objectName,
            String objectContent,
            final SimpleResultCallback<Boolean> callback) {
        if (taskDispatcher == null) {
            if (callback != null) {
                callback.onFail(RceErrorCode.TASK_DISPATCHER_NULL);
            }
            SLog.e(
                    "Teams-Log",
                    TAG,
                    "requestAppEntryReadedFromServer is not init");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("sendTime", sendTime);
        params.put("appId", appId);
        params.put("objectName", objectName);
        params.put("content", objectContent);
        params.put("messageUId", messageUId);
        params.put("articleUid", articleUId);

        iPublicService
                .requestArticleRead(params)
                .enqueue(
                        new retrofit2.Callback<BaseResult<Object>>() {
                            @Override
                            public void onResponse(
                                    Call<BaseResult<Object>> call,
                                    Response<BaseResult<Object>> response) {
                                // A missing body counts as success with false, not as a failure.
                                // Only a transport error reaches onFail.
                                if (callback != null) {
                                    if (response.body() != null) {
                                        callback.onSuccess(response.body().isSuccess());
                                    } else {
                                        callback.onSuccess(false);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<BaseResult<Object>> call, Throwable t) {
                                if (callback != null) {
                                    callback.onFail(RceErrorCode.UNKNOWN);
                                }
                            }
                        });
    }

    /**
     * Lazy-holder singleton: the instance is built only when getInstance first touches this class.
     */
    private static class SingletonHolder {

        static PublicServiceTask sInstance = new PublicServiceTask();
    }
}

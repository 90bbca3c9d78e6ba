/*
 * Keeps one process-wide TaskManager that owns a background HandlerThread handler, a main-looper
 * handler and a single-thread executor, and that wires the HTTP client, request interceptor, task
 * dispatcher and feature config together in init. Registering tasks with the dispatcher happens at
 * most once, through initTasksOnce. With a cached config, syncConfigIfNeed registers tasks at once
 * and then refreshes from the server in the background. Without a cache, it waits for the server
 * result and continues on the main thread. Custom tasks added through registerTask join the
 * built-in ones only when that one-time registration runs.
 */
package io.rong.imkit.rcelib;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.sentry.SentryReportUtil;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.rcelib.config.ConfigInfo;
import io.rong.imkit.rcelib.config.EABConfig;
import io.rong.imkit.rcelib.db.DbHelperCallback;
import io.rong.imkit.rcelib.net.HttpClientHelper;
import io.sentry.SentryLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 任务管理器
 */
public class TaskManager {
    private static final String TAG = "TaskManager";
    /**
     * Static, so it is shared by every caller and filled before the singleton is built. It is read
     * only inside initTasks, so a task registered after tasks have been initialised is never
     * passed to the dispatcher by this class.
     */
    private static final List<ITask> customizedTaskList = new ArrayList<>();
    private final Handler uiHandler;
    private final Handler bgHandler;
    private EABConfig eabConfig;
    private TaskDispatcher dispatcher;
    /**
     * Set to true before initTasks runs and never reset, so later calls to initTasksOnce skip
     * registration even if init has replaced the dispatcher.
     */
    private boolean tasksInited = false;
    private ExecutorService executorService;

    /**
     * Used by the holder. It builds only the handlers and executor, so eabConfig and dispatcher
     * stay null until init is called. BaseApplication.application must already be set before the
     * first getInstance call.
     */
    private TaskManager() {

        SLog.d("Teams-Log", TAG, "初始化--TaskManager#构造方法");
        HandlerThread rceThread = new HandlerThread(TAG);
        rceThread.start();

        bgHandler = new Handler(rceThread.getLooper());
        uiHandler = new Handler(BaseApplication.application.getMainLooper());
        executorService = Executors.newSingleThreadExecutor();

    }

    private TaskManager(Application application, EABConfig eabConfig, DbHelperCallback dbHelperCallback) {
        SLog.d("Teams-Log", TAG, "初始化--TaskManager#构造方法");
        HandlerThread rceThread = new HandlerThread(TAG);
        rceThread.start();
        this.eabConfig = eabConfig;
        bgHandler = new Handler(rceThread.getLooper());
        uiHandler = new Handler(application.getMainLooper());
        executorService = Executors.newSingleThreadExecutor();

        RceInterceptor interceptor = new RceInterceptor();

        HttpClientHelper httpClientHelper = new HttpClientHelper(application, eabConfig.getAppServer(), interceptor);

        dispatcher = new TaskDispatcher(application, httpClientHelper, bgHandler, uiHandler, dbHelperCallback);

        interceptor.setDispatcher(dispatcher);

        FeatureConfigManager.getInstance().init(application, httpClientHelper, dispatcher);

        DefaultPortraitGenerate.init(application);
    }

    /**
     * The holder class is loaded on first access, so the instance is created lazily and exactly
     * once by the JVM's class initialisation.
     */
    public static TaskManager getInstance() {
        return TaskManagerViewHolder.instance;
    }

    /**
     * @param appContext   应用上下文
     * @param config       EABConfig
     * @param dbHelperCallback 数据库回调
     */
    public void init(Application appContext, EABConfig config, DbHelperCallback dbHelperCallback) {
        init(appContext,config,dbHelperCallback,false,null);
    }
    /**
     * Each call builds a new interceptor, HTTP client and dispatcher and replaces the previous
     * ones. When enableSyncConfig is false, no tasks are registered here, and the caller must
     * trigger syncConfigIfNeed itself.
     */
    public void init(Application appContext, EABConfig config, DbHelperCallback dbHelperCallback, boolean enableSyncConfig, SyncConfigCallback callback) {
        SLog.d("Teams-Log", TAG, "初始化--TaskManager#init()", true);
        this.eabConfig = config;

        // The interceptor must exist before the HTTP client that uses it, while the dispatcher
        // needs that client. So the interceptor receives the dispatcher only afterwards, at
        // setDispatcher.
        RceInterceptor interceptor = new RceInterceptor();

        HttpClientHelper httpClientHelper = new HttpClientHelper(appContext, eabConfig.getAppServer(), interceptor);

        dispatcher = new TaskDispatcher(appContext, httpClientHelper, bgHandler, uiHandler, dbHelperCallback);
        interceptor.setDispatcher(dispatcher);

        FeatureConfigManager.getInstance().init(appContext, httpClientHelper, dispatcher);

        DefaultPortraitGenerate.init(appContext);
        if (enableSyncConfig){
            // Wraps the caller's callback so a null callback is tolerated. Success or failure is
            // still forwarded unchanged.
            syncConfigIfNeed(new SyncConfigCallback() {
                @Override
                public void onFailSyncConfig(RceErrorCode errorCode) {
                    if (callback != null){
                        callback.onFailSyncConfig(errorCode);
                    }
                 }

                @Override
                public void onSuccessSyncConfig() {
                    if (callback != null){
                        callback.onSuccessSyncConfig();
                    }
                }
            });
        }
    }

    /**
     * Convenience overload with no database callback and no config sync, so tasks are not
     * registered by this call.
     */
    public void init(EABConfig config) {
        init(BaseApplication.application, config, null);
    }

    /**
     * Example with a cache: tasks are registered and onSuccessSyncConfig fires synchronously on
     * the calling thread, then a server refresh starts with existCache true, so its outcome is
     * only logged. Example without a cache: nothing happens until the server answers, and the
     * callback then runs on the main thread.
     */
    public void syncConfigIfNeed(SyncConfigCallback callback) {
        boolean existCache = FeatureConfigManager.getInstance().isExistCache();
        SLog.d("Teams-Log", TAG, "初始化--本地配置是否可启动，"+"TaskManager#syncConfigIfNeed()："+existCache, true);
        if (existCache){
            SLog.d("Teams-Log", TAG, "初始化--使用本地配置启动，"+"TaskManager#syncConfigIfNeed()");
            initTasksOnce();
            if (callback != null){
                callback.onSuccessSyncConfig();
            }
            syncConfigFromServer(callback,true);
            return;
        }
        syncConfigFromServer(callback, false);
    }

    private void syncConfigFromServer(SyncConfigCallback callback, boolean existCache) {
        SLog.d("Teams-Log", TAG, "syncConfigFromServer初始化--从服务端拉取配置，"+"TaskManager#syncConfigIfNeed() "+"existCache:"+ existCache,true);
        FeatureConfigManager.getInstance().syncConfigFromServer(new Callback<ConfigInfo>() {
            @Override
            public void onSuccess(ConfigInfo data) {
                // The background refresh result is not used to re-register tasks, because they
                // were already started from the cache.
                if (existCache) {
                    return;
                }
                // Task registration and the success callback are moved onto the main looper,
                // whatever thread delivered the server response.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!existCache) {
                            SLog.d("Teams-Log", TAG, "syncConfigFromServer初始化--从服务拉取成功且本地无配置，" + "TaskManager#syncConfigIfNeed()");
                            initTasksOnce();
                            if (callback != null) {
                                callback.onSuccessSyncConfig();
                            }
                        }
                    }
                });
            }

            @Override
            public void onFail(final RceErrorCode errorCode) {
                // When a cache was already used at startup, a failed refresh is only logged and
                // the callback is not called a second time.
                if (existCache){
                    SLog.e( "Teams-Log",TAG,"后台刷新配置失败，沿用本地:"+errorCode,true);
                    return;
                }
                SLog.e("Teams-Log", TAG, "syncConfigFromServer error:" + errorCode,true);
                SentryReportUtil.getInstance().reportMessage(SentryLevel.ERROR,"APP启动异常：syncConfigFromServer 调用失败，本地无可用配置");
                // The cache is checked again at failure time. If a config is now present, startup
                // proceeds with it and reports success instead of the error.
                boolean isExistCache= FeatureConfigManager.getInstance().isExistCache();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(isExistCache){
                            SLog.d("Teams-Log", TAG, "初始化--从服务拉取失败但已有本地配置，" + "TaskManager#syncConfigIfNeed()");
                            initTasksOnce();
                            if (callback != null){
                                callback.onSuccessSyncConfig();
                            }
                        }else{
                            SLog.d("Teams-Log", TAG, "syncConfigFromServer 初始化--从服务拉取失败且本地无配置，"+"TaskManager#syncConfigIfNeed()",true);
                            if (callback != null){
                                callback.onFailSyncConfig(errorCode);
                            }
                        }

                    }
                });
            }
        });
    }

    /**
     * Makes task registration idempotent. Without the guard, a cached start followed by another
     * sync path could register every task twice.
     */
    private void initTasksOnce(){
        if (tasksInited){
            SLog.d("Teams-Log", TAG, "初始化--TaskManager#initTasks()已执行，跳过",true);
            return;
        }
        tasksInited = true;
        initTasks();
    }
    /**
     * Built-in tasks are handed to the dispatcher in the fixed order below. Custom tasks follow
     * afterwards in the order they were registered.
     */
    private void initTasks() {
        SLog.d("Teams-Log", TAG, "初始化--TaskManager#initTasks()",true);
        //IM登录登出
        dispatcher.init(IMTask.getInstance());
        //VPN
        dispatcher.init(VpnTask.getInstance());
        //缓存传输
        dispatcher.init(CacheTransferTask.Companion.getInstance());
        //Gateway
        dispatcher.init(GetWayTask.getInstance());
        //缓存处理
        dispatcher.init(CacheTask.getInstance());
        //用户信息
        dispatcher.init(UserTask.getInstance());
        //用户授权
        dispatcher.init(AuthTask.getInstance());
        //APP通知
        dispatcher.init(AppNotificationTask.getInstance());
        //个人在线状态
        dispatcher.init(PersonalStatusTask.getInstance());
        //APP消息回执
        dispatcher.init(AppReceiptTask.getInstance());
        //群组
        dispatcher.init(GroupTask.getInstance());
        //组织架构
        dispatcher.init(OrganizationTask.getInstance());
        //公司信息
        dispatcher.init(CompanyTask.getInstance());
        //主题
        dispatcher.init(ThemeTask.getInstance());
        //会话
        dispatcher.init(ConversationTask.getInstance());
        //在线状态
        dispatcher.init(PresenceTask.getInstance());
        //好友
        dispatcher.init(FriendTask.getInstance());
        //二维码
        dispatcher.init(QRCodeTask.getInstance());
        // pin 信息任务
        dispatcher.init(PinTask.getInstance());
        //设置
        dispatcher.init(SettingTask.getInstance());
        //设备管理
        dispatcher.init(DevicesManagerTask.getInstance());
        //公众号
        dispatcher.init(PublicServiceTask.getInstance());
        // 收藏任务
        dispatcher.init(FavoritesTask.getInstance());
        // 消息提醒特别关注任务
        dispatcher.init(MessageRemindSpecialAttentionTask.getInstance());

        //添加定制处理
        List<ITask> customizedTaskList = getCustomizedTaskList();
        if (customizedTaskList != null && !customizedTaskList.isEmpty()) {
            // No duplicate check is made, so a task registered twice is passed to dispatcher.init
            // twice.
            for (ITask task : customizedTaskList) {
                dispatcher.init(task);
            }
        }
    }


    public EABConfig getEabConfig() {

        return eabConfig;
    }


    public Handler getUiHandler() {
        return uiHandler;
    }

    public Handler getBgHandler() {
        return bgHandler;
    }

    public TaskDispatcher getDispatcher() {
        return dispatcher;
    }

    public static List<ITask> getCustomizedTaskList() {
        return customizedTaskList;
    }

    /**
     * Appends to the shared static list. It must be called before initTasksOnce first runs to have
     * any effect.
     */
    public void registerTask(ITask task) {
        customizedTaskList.add(task);
    }

    /**
     * Returns the same handler as getBgHandler.
     */
    public Handler getBackgroundHandler() {
        return bgHandler;
    }

    /**
     * Backed by a single thread, so submitted jobs run one at a time in submission order.
     */
    public ExecutorService getAsyncExecutor() {
        return executorService;
    }

    public static class TaskManagerViewHolder {
        private final static TaskManager instance = new TaskManager();
    }


    /**
     * In the code above, both methods run either synchronously on the caller's thread (cached
     * start) or on the main thread (after a server response).
     */
    public interface SyncConfigCallback {
        void onFailSyncConfig(RceErrorCode errorCode);

        void onSuccessSyncConfig();
    }
}

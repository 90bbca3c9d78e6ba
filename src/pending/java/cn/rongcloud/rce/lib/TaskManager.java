/*
 * Builds the process-wide runtime for the task layer: one background HandlerThread, a main-thread
 * Handler, a single-thread executor, an HTTP helper and the TaskDispatcher the tasks run through.
 * A static init creates the single instance. When config sync is requested, the feature config is
 * fetched from the server. On success, every built-in task and then every task queued by
 * registerTask is handed to the dispatcher on the main thread. registerTask must therefore run
 * before init, and FeatureConfigManager is initialized in the constructor so the sync step can use
 * it.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import cn.rongcloud.rce.lib.config.ConfigInfo;
import cn.rongcloud.rce.lib.config.EABConfig;
import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.db.DbHelperCallback;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.net.RceErrorCode;
import cn.rongcloud.rce.lib.utils.DefaultPortraitGenerate;

import io.rong.imkit.RongContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskManager {
    private static final String TAG = TaskManager.class.getSimpleName();

    /**
     * Receives the outcome of a server config sync; through syncConfigIfNeed both methods are
     * delivered on the main thread.
     */
    public interface SyncConfigCallback {
        void onFailSyncConfig(RceErrorCode errorCode);

        void onSuccessSyncConfig();
    }

    private EABConfig eabConfig;

    /**
     * Set only by init and null before it, which is exactly what registerTask checks to refuse
     * late registration.
     */
    private static TaskManager sIns;
    private Handler uiHandler;
    private Handler bgHandler;
    /**
     * A single worker thread, so jobs submitted through getAsyncExecutor run one at a time in
     * submission order.
     */
    private ExecutorService executorService;
    private TaskDispatcher dispatcher;

    public static TaskManager getInstance() {
        return sIns;
    }

    private TaskManager() {
    }

    private TaskManager(Context context, EABConfig config,
        DbHelperCallback dbHelperCallback) {
        // The thread has to be started before getLooper, which returns null for an unstarted
        // thread; each constructor call starts a new thread.
        HandlerThread bgTread = new HandlerThread(TAG);
        bgTread.start();
        eabConfig = config;
        bgHandler = new Handler(bgTread.getLooper());
        uiHandler = new Handler(context.getMainLooper());
        executorService = Executors.newSingleThreadExecutor();
        // The interceptor, HTTP helper and dispatcher depend on each other in a cycle: the helper
        // needs the interceptor and the dispatcher needs the helper, so the interceptor receives
        // the dispatcher only after both exist.
        RceInterceptor interceptor = new RceInterceptor();
        HttpClientHelper httpClientHelper = new HttpClientHelper(context, config.getAppServer(), interceptor);
        dispatcher = new TaskDispatcher(context, httpClientHelper, bgHandler, uiHandler, dbHelperCallback);
        interceptor.setDispatcher(dispatcher);
        // Must come before any sync, since syncConfigIfNeed reaches the config through
        // FeatureConfigManager.getInstance().
        FeatureConfigManager.init(context, httpClientHelper, dispatcher);
        DefaultPortraitGenerate.init(context);
        // The global image downloader is replaced only when the config supplies one.
        if (config.getImageDownloader() != null) {
            RongContext.setImageLoaderDownloader(config.getImageDownloader());
        }
    }

    /**
     * Skips the server sync, so initTasks is not run from here; tasks reach the dispatcher only
     * once syncConfigIfNeed later succeeds.
     */
    public static void init(Context context, EABConfig config, DbHelperCallback dbHelperCallback) {
        init(context, config, dbHelperCallback, false, null);
    }

    public static void init(Context context, EABConfig config, DbHelperCallback dbHelperCallback,
        boolean syncConfig, final SyncConfigCallback callback) {
        // A second init replaces the instance, and from this assignment on registerTask throws.
        sIns = new TaskManager(context, config, dbHelperCallback);
        if (syncConfig) {
            // Forwards each outcome to the caller only when a callback was supplied.
            sIns.syncConfigIfNeed(new SyncConfigCallback() {
                @Override
                public void onFailSyncConfig(RceErrorCode errorCode) {
                    if (callback != null) {
                        callback.onFailSyncConfig(errorCode);
                    }
                }

                @Override
                public void onSuccessSyncConfig() {
                    if (callback != null) {
                        callback.onSuccessSyncConfig();
                    }
                }
            });
        }
    }


    public static void init(Context context, EABConfig config) {
        init(context, config, null);
    }

    /**
     * Both outcomes are posted to the main thread. initTasks runs on success even when callback is
     * null.
     */
    public void syncConfigIfNeed(final SyncConfigCallback callback) {
        // initTasks runs before the success callback, so by the time onSuccessSyncConfig fires
        // every task has already been handed to the dispatcher.
        FeatureConfigManager.getInstance().syncConfigFromServer(new HttpClientHelper.Callback<ConfigInfo>() {
            @Override
            public void onSuccess(ConfigInfo configInfo) {
                sIns.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TaskManager.this.initTasks();
                        if (callback != null) {
                            callback.onSuccessSyncConfig();
                        }
                    }
                });
            }

            @Override
            public void onFail(final RceErrorCode errorCode) {
                // The failure is logged whether or not a callback exists; without one nothing is
                // posted to the main thread.
                RceLog.e(TAG, "syncConfigFromServer error:" + errorCode);
                if (callback != null) {
                    sIns.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailSyncConfig(errorCode);
                        }
                    });
                }
            }
        });
    }

    /**
     * Static and filled by registerTask, so it is independent of any instance; initTasks reads it
     * after the built-in tasks.
     */
    private static List<ITask> customizedTaskList = new ArrayList<>();

    /**
     * Built-in tasks are initialized in this fixed order, then custom tasks in registration order;
     * a task registered twice is initialized twice because the list keeps duplicates.
     */
    private void initTasks() {
        dispatcher.init(IMTask.getInstance());
        dispatcher.init(VpnTask.getInstance());
        dispatcher.init(GetWayTask.getInstance());
        dispatcher.init(AppNotificationTask.getInstance());
        dispatcher.init(AuthTask.getInstance());
        dispatcher.init(UserTask.getInstance());
        dispatcher.init(GroupTask.getInstance());
        dispatcher.init(OrganizationTask.getInstance());
        dispatcher.init(CompanyTask.getInstance());
        dispatcher.init(CacheTask.getInstance());
        dispatcher.init(ThemeTask.getInstance());
        dispatcher.init(ConversationTask.getInstance());
        dispatcher.init(PresenceTask.getInstance());
        dispatcher.init(FriendTask.getInstance());
        dispatcher.init(QRCodeTask.getInstance());
        dispatcher.init(PinTask.getInstance());
        dispatcher.init(SettingTask.getInstance());
        dispatcher.init(DevicesManagerTask.getInstance());
        dispatcher.init(PublicServiceTask.getInstance());
        dispatcher.init(FavoritesTask.getInstance());
        List<ITask> tasks = getCustomizedTaskList();
        if (tasks.size() > 0) {
            for (ITask task : tasks) {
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
     * Throws as soon as an instance exists, so every registration must happen before init.
     */
    public static void registerTask(ITask task) {
        if (null != sIns) {
            throw new ExceptionInInitializerError("registerTask should be called before TaskManager.init()");
        }
        customizedTaskList.add(task);
    }

    /**
     * Returns the same handler as getBgHandler.
     */
    public Handler getBackgroundHandler() {
        return this.bgHandler;
    }

    public ExecutorService getAsyncExecutor() {
        return this.executorService;
    }
}

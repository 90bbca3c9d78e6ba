/*
 * Application subclass that wires up process-wide services. attachBaseContext applies the saved
 * language and starts privacy collection. onCreate then sets up crash handling, the task manager,
 * providers and tasks, badges, certificate pinning, the push listener, emoji, update and search,
 * the micro-app and SASE SDKs, and Honor push. The call and meeting modules are deferred until IM
 * task init reports finished. A static context, a shared thread pool and a concurrent map are
 * exposed to other code, and every resource lookup is wrapped by FontCompatUtils.
 */
package cn.rongcloud.rce.kit;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import androidx.emoji2.bundled.BundledEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;

import cn.rongcloud.BaseApplication;

import cn.rongcloud.common.ca.SslCertBootstrap;
import cn.rongcloud.common.exception.CrashHandler;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ServerAddressManager;

import cn.rongcloud.common.util.FontCompatUtils;
import cn.rongcloud.common.util.LanguageUtil;
import cn.rongcloud.rce.ContactCardTask;
import cn.rongcloud.rce.kit.ui.redPacket.RedPacketTask;
import cn.rongcloud.rce.kit.ai.AiRecordCallConflictWatcher;
import cn.rongcloud.rce.kit.badge.BadgeHandler;
import cn.rongcloud.rce.kit.provider.ProviderConfig;
import cn.rongcloud.rce.kit.update.UpdateService;

import com.brivario.microapplication.sdk.Config;
import com.brivario.microapplication.sdk.MicroApp;
import com.elnerel.sase.SaseManager;
import com.hihonor.push.sdk.HonorPushClient;
import com.yl.lib.sentry.hook.PrivacyResultCallBack;
import com.yl.lib.sentry.hook.PrivacySentry;
import com.yl.lib.sentry.hook.PrivacySentryBuilder;

import io.rong.callkit.zj.ZJPlayerManager;
import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.meeting.MeetingManager;

import io.rong.imkit.notification.MoreWindowManager;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.TaskManager;
import io.rong.imkit.rcelib.config.EABConfig;
import io.rong.imkit.rcelib.utils.SearchUtils;

import kotlin.Unit;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RceApp extends BaseApplication {
    private static String TAG = "RceApp";
    /**
     * Assigned in onCreate, so getContext returns null before that point.
     */
    private static Context context;
    /**
     * Cached pool: threads are created on demand and idle ones are reused, with no fixed upper
     * bound on their number.
     */
    public static final ExecutorService threadPool = Executors.newCachedThreadPool();
    public static boolean isShownChecked = false;// 是否已经检查了
    /**
     * Concurrent map, so several threads can read and write times without extra locking.
     */
    public static ConcurrentHashMap<String,Long> lastStartTime = new ConcurrentHashMap<String,Long>();
    @Override
    protected void attachBaseContext(Context base) {
        // The language-adjusted context is passed to super, so the base context carries the chosen
        // locale from the start.
        super.attachBaseContext(LanguageUtil.getInstance().changeContext(base));
        //初始化参数
        PrivacySentryBuilder builder = new PrivacySentryBuilder()
                .configResultFileName("buyer_privacy")//日志文件名设置
                .syncDebug(false)  //静默采集
                .enableFileResult(false)  // 数据不存文件
                .configWatchTime(1 * 60 * 1000)//1分钟上报一次
                .configResultCallBack(new PrivacyResultCallBack() {
                    @Override
                    public void onResultCallBack(String s) {
                    }
                });
        PrivacySentry.Privacy.INSTANCE.init(this, builder);

    }
    @Override
    public void onCreate() {

        super.onCreate();

        // Cached first, so getContext is non-null for everything that runs after this line.
        context = getApplicationContext();

        // Installed before the remaining setup, so the later init steps run with the crash handler
        // in place.
        CrashHandler.getInstance().init(this);
        // The classic tasks talk to the IM backend; SplashActivity syncs the config and starts them.
        TaskManager.getInstance().init(this, new EABConfig.Builder()
                .setAppServer(ServerAddressManager.getInstance().getServerAddress().getBaseServer())
                .build(), null);
        //注册消息类型、会话模板与页面路由
        ProviderConfig.init(this);
        // 名片：选人、名片信息与点击跳转（任务初始化时注册到输入扩展）
        TaskManager.getInstance().registerTask(new ContactCardTask());
        // 红包：领取状态存本地库
        TaskManager.getInstance().registerTask(RedPacketTask.Companion.getInstance());
        BadgeHandler.init(this);
        //新消息顶部提示：点开后在小窗中打开会话
        MoreWindowManager.getInstance().init(this);
        //证书固定：冷启动拉一次，网络恢复后再拉；有更新时热刷网络客户端
        SslCertBootstrap.INSTANCE.installNetworkMonitor(this, this::onPinnedCertPulled);
        // The network monitor is installed before the first pull, and both report to
        // onPinnedCertPulled, which hot-reloads pinning only when the pull says the certificate
        // was updated.
        SslCertBootstrap.INSTANCE.bootstrap(this, this::onPinnedCertPulled);

        //注册推送服务
        RcePushReceiver.installPushEventListener();

        //初始化emoji适配库
        EmojiCompat.Config config = new BundledEmojiCompatConfig(this);
        EmojiCompat.init(config);


        //初始化更新模块
        UpdateService.setAppContext(this);
        //初始化搜索模块
        SearchUtils.init(this);

        //初始化会议模块
        IMTask.getInstance().setImTaskOnInitObserver(new IMTask.IMTaskOnInitObserver() {
            // Runs when IMTask signals that init has finished, so call, meeting and player
            // managers start only after IM is ready; they get the application field, not the
            // context argument.
            @Override
            public void finish(Context context) {
                CallManager.getInstance().init(application);
                MeetingManager.getInstance().init(application);
                ZJPlayerManager.getInstance().init(application);
                //初始化ai通话管理
                AiRecordCallConflictWatcher.getInstance().init();
            }
        });

        DefaultPortraitGenerate.checkUpdate(this);

        //初始化微应用SDK（JS API 的版本与令牌）与零信任SDK（设备UUID在主页创建时生成）
        MicroApp.init(this, new Config.Builder()
                .setDebugMode(cn.rongcloud.common.BuildConfig.DEBUG)
                .setSdkVersion(cn.rongcloud.common.BuildConfig.VersionName)
                .setAppVersionCode(cn.rongcloud.common.BuildConfig.VersionCode)
                .setAppVersionName(cn.rongcloud.common.BuildConfig.VersionName)
                .build(CacheManager.getInstance().getGetWayToken(), CacheManager.getInstance().getToken()));
        SaseManager.initialize(this, false);

        // Honor push setup is the last step of onCreate.
        initHonorPushSdk();
    }

    /**
     * Kotlin callback target, hence the Unit return; a false result leaves the current pinned
     * certificate in use.
     */
    private Unit onPinnedCertPulled(Boolean updated) {
        if (updated) {
            SslCertBootstrap.INSTANCE.applyPinnedCertHotReload(null);
        }
        return Unit.INSTANCE;
    }

    /**
     * Initializes the Honor SDK only when the device reports Honor push support; on other devices
     * this method does nothing.
     */
    private void initHonorPushSdk() {
        // 判断手机设备是否支持荣耀推送
        if (HonorPushClient.getInstance().checkSupportHonorPush(getApplicationContext())) {
            // 初始化荣耀推送 SDK
            HonorPushClient.getInstance().init(getApplicationContext(), true);
        }

    }

    public static Context getContext() {
        return context;
    }




    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // 不跟随系统字体缩放
        if (newConfig.fontScale !=1) getResources();
        // The getResources call above goes through the override below, so FontCompatUtils rewraps
        // the resources before super applies the new configuration.
        super.onConfigurationChanged(newConfig);

        // Reapplies the chosen language after a system configuration change; the context it
        // returns is not kept.
        LanguageUtil.getInstance().changeContext(this);
        Log.d(TAG, "locale onConfigurationChanged: RceApp");
    }

    @Override
    public Resources getResources() {
        // Every resource lookup through the application passes through FontCompatUtils.
        Resources res = super.getResources();
        return FontCompatUtils.getResources(res);
    }

}

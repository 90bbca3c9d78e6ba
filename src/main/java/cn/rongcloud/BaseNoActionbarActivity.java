/*
 * Base activity without an action bar that other screens extend. It checks the process status kept
 * by AppStatusManager when it is created and at later lifecycle events, and calls the empty hooks
 * createApp, startApp, resumeApp and newIntentApp only when that status is normal. If the activity
 * is recreated from saved state with no cached user id and the process was force-killed, onCreate
 * sends the user back to the splash screen and ends the process before super.onCreate runs. Each
 * instance registers its own not-exported receiver for special-attention broadcasts. Only the top
 * activity shows the floating snack bar, but every instance handles hide requests on its own bar.
 * The class also sets up edge slide-back, a loading dialog, status bar styles, font-scale-neutral
 * resources and watermarks that are added after setContentView.
 */
package cn.rongcloud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import cn.rongcloud.common.AppStatusManager;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.R;
import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.FontCompatUtils;
import cn.rongcloud.common.util.LanguageUtil;
import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.watermark.WaterMarkManager;
import cn.rongcloud.watermark.Watermark;
import cn.rongcloud.widget.LoadingDialog;
import cn.rongcloud.widget.topsnackbarspecialattention.SpecialAttentionSnackBar;

import com.bumptech.glide.Glide;
import com.gyf.immersionbar.ImmersionBar;
import com.xuexiang.xui.utils.ResUtils;
import com.xuexiang.xui.widget.slideback.SlideBack;
import com.xuexiang.xui.widget.slideback.callback.SlideBackCallBack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BaseNoActionbarActivity extends FragmentActivity {
    protected static final String TAG = BaseNoActionbarActivity.class.getSimpleName();
    private static final String FRAGMENTS_TAG = "android:support:fragments";
    /**
     * Window in milliseconds within which a second click on the same view id counts as a double
     * click in isFastDoubleClick.
     */
    final long durTime = 1000;
    /**
     * Time of the last click that isFastDoubleClick let through; it is not updated while clicks
     * are being rejected.
     */
    long lastClickTime;
    int lastClickViewId;
    /**
     * Read through isNoSlide; when true, registerSlideBack returns without registering the
     * gesture.
     */
    private boolean noSlide = false;
    /**
     * Created only in createApp, so it stays null when the process status was not normal at
     * creation, and showLoading then does nothing.
     */
    private LoadingDialog loadingDialog;
    /**
     * Created lazily by the first show request and reused after that; it is dismissed by the
     * delayed check in onPause and in onDestroy.
     */
    private SpecialAttentionSnackBar snackBar;
    /**
     * One receiver per instance, registered in onCreate and unregistered in onDestroy.
     */
    private MessageSpecialAttentionReceiver messageReceiver;//特别关注广播接收器


    /**
     * Every live instance registers for this same action, so one broadcast reaches all of them.
     */
    private static final String ACTION_BROADCAST = "com.message.receiver.special.attention";

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context goes through LanguageUtil before it is attached, as it does in the
        // service base.
        super.attachBaseContext(LanguageUtil.getInstance().changeContext(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        SLog.d("Teams-Log", TAG, "BaseNoActionbarActivity onCreate 初始化");
        // 被系统重建且用户信息丢失时，重新回到 Splash
        if(savedInstanceState != null && TextUtils.isEmpty(CacheManager.getInstance().getUserId())
                && shouldRedirectToSplashOnRecover()) {
            // restartToSplash ends the process, so returning before super.onCreate never leaves a
            // half-created activity running.
            restartToSplash();
            return;
        }

        // Android 8.0 (API level 26) 修复透明主题Activity 崩溃问题
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            // Must run before super.onCreate, and only on API 26, because it rewrites the
            // requested orientation stored in the activity's ActivityInfo.
            fixOrientation();
        }
        super.onCreate(savedInstanceState);


        // Runs after super.onCreate and before the status check, whatever the process status is.
        initViewModel();

        // Either restarts the task or calls createApp; any other status leaves the activity
        // without slide-back and without a loading dialog.
        handleProcessStatus(savedInstanceState);

        // The splash redirect returns before this point and leaves messageReceiver null, which
        // onDestroy checks before it unregisters.
        registerBroadcastReceiver();
    }

    /**
     * 注册广播接收器
     */
    private void registerBroadcastReceiver() {
        messageReceiver = new MessageSpecialAttentionReceiver();
        IntentFilter intentFilter = new IntentFilter(ACTION_BROADCAST);
        // From API 33 the platform call takes the export flag directly; below that, ContextCompat
        // applies the not-exported rule so that broadcasts from other apps are not delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(messageReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, messageReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

    }
    /**
     * 特别关注弹框等 -------------start
     */
    public class MessageSpecialAttentionReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread because the receiver is registered without a handler.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // 处理消息
            showSpecialAttentionDialog(intent);


        }
    }

    /**
     * Every registered instance receives the broadcast. Hide requests change this instance's own
     * snack bar, while show requests are handled only by the instance that is the top activity.
     * Nothing happens when the top activity is null, finishing, or not a subclass of this base.
     */
    private void showSpecialAttentionDialog(Intent intent) {
        Activity topActivity = BaseApplication.getTopActivity();
        if(topActivity != null && !topActivity.isFinishing()){//如果栈顶不为空
            if(topActivity instanceof BaseNoActionbarActivity){
                String className = BaseApplication.getTopActivity().getClass().getSimpleName();
                Log.d(TAG,"特别关注showSpecialAttentionDialog: className:" + className);
                // The extra defaults to false, so a broadcast without it is treated as a show
                // request.
                boolean isHideSpecialAttentionView = intent.getBooleanExtra("isHideSpecialView", false);
                Log.d(TAG,"特别关注showSpecialAttentionDialog: isHideSpecialView:" + isHideSpecialAttentionView);
                if(isHideSpecialAttentionView){//需要移除
                    handleHideSpecialAttentionView(intent);
                }else if(topActivity == this){
                    handleShowSpecialAttentionView(intent);
                }

            }

        }
    }

    /**
     * 处理显示特别关注悬浮控件
     * @param intent
     */
    private void handleShowSpecialAttentionView(Intent intent) {
        // A missing string extra comes back as null, and a missing conversationType or sendTime
        // comes back as 0.
        String targetId = intent.getStringExtra("targetId");
        String uid = intent.getStringExtra("uid");
        String senderName = intent.getStringExtra("senderName");
        String groupName = intent.getStringExtra("groupName");
        String pushContent = intent.getStringExtra("pushContent");
        String portraitUrl = intent.getStringExtra("portraitUrl");
        int conversationType = intent.getIntExtra("conversationType",0);
        long sendTime = intent.getLongExtra("sendTime",0);
        String messageStr = intent.getStringExtra("messageStr");
        // A single bar is kept per activity, so later messages reuse it rather than creating a new
        // one.
        if(snackBar == null) {
            snackBar = new SpecialAttentionSnackBar();
        }
        // The caller has already checked that the top activity is this one, so the bar is bound to
        // this activity.
        snackBar.setCurActivity(BaseApplication.getTopActivity());
        snackBar.setData(targetId,uid,senderName,groupName,pushContent,portraitUrl,conversationType,sendTime,messageStr);


    }

    /**
     * 特别关注消息悬浮控件处理
     * @param intent
     */
    private void handleHideSpecialAttentionView(Intent intent) {
        String targetId = intent.getStringExtra("targetId");
        String uid = intent.getStringExtra("uid");
        int operationType = intent.getIntExtra("operationType",0);
        // The key joins the two extras with a dash: targetId "g1" and uid "u2" give "g1-u2".
        // Missing extras become the text "null".
        String targetIdUid = targetId + "-" + uid;
        // An instance that never showed a bar ignores hide requests.
        if(snackBar != null){
            // Only operation types 3, 2 and 4 do anything; any other value, including the default
            // 0, is ignored.
            if(operationType == 3){//移除单条悬浮控件
                snackBar.removeTopView(targetIdUid);
            }else if(operationType == 2){//隐藏该 targetId 的所有悬浮控件
                    snackBar.hideCurTargetAllFloatBox(targetId);
            }else if(operationType == 4){//移除所有提醒弹框
                snackBar.removeAllRemindDialog();
            }
        }
    }

    /**
     * 是否是半透明或者是浮动的, 由于8.0 的具体限制，不允许属于该状态的Activity固定屏幕方向
     */
    private boolean isTranslucentOrFloating() {
        // Reads the hidden Window styleable array and calls ActivityInfo.isTranslucentOrFloating
        // through reflection on this activity's theme attributes. Any reflection failure is
        // printed and the method returns false, so the orientation fix is skipped.
        boolean isTranslucentOrFloating = false;
        try {
            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable")
                    .getField("Window").get(null);

            final TypedArray ta = obtainStyledAttributes(styleableRes);
            try {
                Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating",
                        TypedArray.class);
                m.setAccessible(true);
                isTranslucentOrFloating = (Boolean) m.invoke(null, ta);
                m.setAccessible(false);
            } finally {
                // Recycled in finally so that the typed array is released even when the method
                // lookup or the invoke throws.
                ta.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    /**
     * 反射方式强行修改 ActivityInfo 信息
     */
    private boolean fixOrientation() {
        // Writes SCREEN_ORIENTATION_UNSPECIFIED into the activity's private mActivityInfo. It
        // returns false and leaves the orientation unchanged if the field cannot be read.
        try {
            Field activity = Activity.class.getDeclaredField("mActivityInfo");
            activity.setAccessible(true);
            ActivityInfo activityInfo = (ActivityInfo) activity.get(this);
            activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            activity.setAccessible(false);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still showing so it does not outlive the destroyed window.
        cancelLoading();
        //销毁特别关注悬浮控件
        if(snackBar != null && snackBar.getActivity() != null) {
            snackBar.dismiss(true);
        }
        // 取消注册广播接收器
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
        }
        unregisterSlideBack();


    }

    @Override
    protected void onStart() {
        super.onStart();
        // startApp runs only when the status is normal; with any other status onStart does nothing
        // extra.
        AppStatusManager.AppStatusConstant status = AppStatusManager.getInstance().getAppStatus();
        if (status == AppStatusManager.AppStatusConstant.STATUS_NORMAL) {
            startApp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppStatusManager.AppStatusConstant status = AppStatusManager.getInstance().getAppStatus();
        // A cached user id means a logged-in session. In that case a non-normal status is forced
        // back to normal before the check below, so resumeApp still runs.
        if (status != AppStatusManager.AppStatusConstant.STATUS_NORMAL && !TextUtils.isEmpty(CacheManager.getInstance().getUserId())) {
            AppStatusManager.getInstance().setAppStatus(AppStatusManager.AppStatusConstant.STATUS_NORMAL);
            status = AppStatusManager.AppStatusConstant.STATUS_NORMAL;
            SLog.w("Teams-Log", TAG, "onResume检测到AppStatusManager状态异常，已自动修复为NORMAL");
        }
        if (status == AppStatusManager.AppStatusConstant.STATUS_NORMAL) {
            resumeApp();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppStatusManager.AppStatusConstant status = AppStatusManager.getInstance().getAppStatus();
        // The kill flag defaults to false, so a force-killed process restarts from here only when
        // the incoming intent sets it.
        boolean appKill = intent.getBooleanExtra(CommonConstant.KEY_HOME_ACTION_KILL, false);
        if (status == AppStatusManager.AppStatusConstant.STATUS_NORMAL) {
            newIntentApp(intent);
        } else if (status == AppStatusManager.AppStatusConstant.STATUS_FORCE_KILLED && appKill) {
            restartApp();
        }
    }

    private void handleProcessStatus(@Nullable Bundle savedInstanceState) {
        AppStatusManager.AppStatusConstant status = AppStatusManager.getInstance().getAppStatus();
        SLog.d("Teams-Log", TAG, "APP进程状态：" + status.name());
        switch (status) {
            case STATUS_FORCE_KILLED:
                restartApp();
                break;
            case STATUS_NORMAL:
                createApp(savedInstanceState);
                break;
        }
    }
    /**
     * @return true 表示重建时跳转到 Splash
     */
    protected boolean shouldRedirectToSplashOnRecover() {
        // Subclasses can override this to return false and stay on the recreated screen even after
        // a forced kill.
        return AppStatusManager.getInstance().getAppStatus() == AppStatusManager.AppStatusConstant.STATUS_FORCE_KILLED;
    }

    /**
     * 重新启动 SplashActivity 并结束当前进程
     */
    protected void restartToSplash() {
        SLog.e("Teams-Log", TAG, "APP 重启 Splash");
        Intent intent = buildSplashLaunchIntent();
        if (intent != null) {
            // The clear-task and new-task flags make the splash screen the root of a fresh task
            // before the process exits.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
        // Ends the process right after finish, so nothing after this line runs.
        Runtime.getRuntime().exit(0);
    }

    /**
     * Tries three sources in order: first the splash class loaded by name, then this package's
     * launcher intent if it names a component, and last an implicit intent with the splash action
     * limited to this package.
     */
    private Intent buildSplashLaunchIntent() {
        try {
            Class<?> splashClass = Class.forName("cn.rongcloud.rce.kit.ui.SplashActivity");
            return new Intent(this, splashClass);
        } catch (ClassNotFoundException e1) {
            SLog.e("Teams-Log", TAG, "buildSplashLaunchIntent ClassNotFound, fallback launcher");
        }
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null && launchIntent.getComponent() != null) {
            return launchIntent;
        }
        launchIntent = new Intent("cn.rongcloud.rce.kit.ui.SplashActivity");
        launchIntent.setPackage(getPackageName());
        return launchIntent;
    }

    /**
     * 以启动页重新开启任务栈，并结束当前任务中的所有 Activity
     */
    protected void restartApp() {
        Intent newIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // makeRestartActivityTask clears the task and relaunches the launcher component as its
        // root. finishAffinity then finishes this activity and the ones below it that share its
        // affinity.
        startActivity(Intent.makeRestartActivityTask(newIntent.getComponent()));
        finishAffinity();
    }

    protected void startApp() {

    }

    protected void resumeApp() {

    }

    protected void newIntentApp(Intent intent) {

    }

    /**
     * An override that does not call super gets no slide-back and a null loading dialog, so
     * showLoading does nothing.
     */
    protected void createApp(@Nullable Bundle savedInstanceState) {
        registerSlideBack(isNoSlide());
        loadingDialog = LoadingDialog.create(this);
    }

    public boolean isNoSlide() {
        return noSlide;
    }

    private void registerSlideBack(boolean noSlide) {
        if (noSlide) {
            return;
        }
        // 0：左侧边缘；RTL 布局时为 1：右侧边缘
        int edgeMode = 0;
        // In right-to-left layouts the gesture starts from the right edge (mode 1) and not from
        // the left (mode 0).
        if (ResUtils.isRtl()) {
            edgeMode = 1;
        }
        SlideBack.with(this)
                .haveScroll(true)
                .edgeMode(edgeMode)
                .callBack(new SlideBackCallBack() {
                    @Override
                    public void onSlideBack() {
                        // Ignores a gesture that arrives while the activity is already finishing,
                        // so finish and the exit animation do not run twice.
                        if (isFinishing()) {
                            return;
                        }
                        // A subclass that returns true from onActivitySlideBack takes over the
                        // gesture, and the activity stays open.
                        if (onActivitySlideBack()) {
                            return;
                        }
                        finish();
                        overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);
                    }
                })
                .register();
    }

    /**
     * Return true to consume the slide-back gesture yourself; the default false lets the activity
     * finish.
     */
    protected boolean onActivitySlideBack() {
        return false;
    }

    /**
     * Hook for subclasses. It runs before the process-status check, so it runs even when createApp
     * is skipped.
     */
    protected void initViewModel() {

    }

    protected void unregisterSlideBack() {
        // Called from onStop while finishing, from onDestroy and from resetSlideBack, so it can
        // run more than once on the same instance.
        SlideBack.unregister(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleanup happens here only when the activity is finishing; a plain move to the background
        // keeps slide-back and image loading active.
        if (isFinishing()) {
            Log.d(TAG,"特别关注 onStop: ");
            unregisterSlideBack();
            Glide.with(this).pauseRequests();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "特别关注oonPause11: ");
        // 延迟检查栈顶，若悬浮控件所属页面已不在栈顶则关闭
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity topActivity = BaseApplication.getTopActivity();
                if (snackBar != null) {
                    Activity activity = snackBar.getActivity();
                    if (activity != null && topActivity != activity) {
                        snackBar.dismiss(true);
                    }
                }
            }
        }, 200);
    }

    protected void initStatusBarStyle(View view) {
        // Passes the view to ImmersionBar's titleBar so that it is laid out below the status bar,
        // with light or dark icons chosen automatically.
        ImmersionBar.with(this)
                .statusBarColor(R.color.rce_qr_color_f2f2f7)
                .navigationBarColor(R.color.color_actionbar_bg)
                .autoDarkModeEnable(true)
                .titleBar(view)
                .init();
    }

    protected void initStatusBarStyleTranspart(View view) {
        // Same as initStatusBarStyle(View), but the status bar and navigation bar are transparent.
        ImmersionBar.with(this)
                .statusBarColor(R.color.color_transparent)
                .navigationBarColor(R.color.color_transparent)
                .autoDarkModeEnable(true)
                .titleBar(view)
                .init();
    }

    protected void initStatusBarStyleTranspart() {
        // Transparent bars with no title view, so no view is adjusted for the status bar height.
        ImmersionBar.with(this)
                .statusBarColor(R.color.color_transparent)
                .navigationBarColor(R.color.color_transparent)
                .autoDarkModeEnable(true)
                .init();
    }

    protected void initStatusBarStyle() {
        // Both bars use the action bar background color, and no title view is given.
        ImmersionBar.with(this)
                .statusBarColor(R.color.color_actionbar_bg)
                .navigationBarColor(R.color.color_actionbar_bg)
                .autoDarkModeEnable(true)
                .init();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // 获取字体比例
        float fontScale = newConfig.fontScale;
        // 字体比例非默认时，重新获取资源以恢复默认字体比例
        if (fontScale != 1) {
            // 获取 APP 资源
            getResources();
        }
        super.onConfigurationChanged(newConfig);
        // 重置左滑返回
        resetSlideBack();
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Every resource lookup by this activity goes through FontCompatUtils, which keeps text
        // size independent of the system font scale.
        return FontCompatUtils.getResources(resources);
    }

    private void resetSlideBack() {
        // Unregisters first so that the gesture is never registered twice on the same activity.
        unregisterSlideBack();
        registerSlideBack(isNoSlide());

    }

    /**
     * For example, a click on view 5 at t=1000 returns false and is recorded. Another click on
     * view 5 at t=1600 returns true, because 600 < 1000. A click at t=2100 returns false again,
     * since 2100 − 1000 = 1100 is not below the window. A click on a different id always returns
     * false.
     */
    protected boolean isFastDoubleClick(int id) {
        long time = System.currentTimeMillis();
        if (lastClickViewId == id && ((Math.abs(time - lastClickTime) < durTime))) {
            return true;
        }
        lastClickTime = time;
        lastClickViewId = id;
        return false;
    }

    public void showLoading() {
        // The context check and the null check cover a finishing activity and a dialog that was
        // never created.
        if (SystemUtil.checkContextValid(this)) {
            if (loadingDialog != null && !loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }

    public void cancelLoading() {
        // Does nothing when the dialog was never created or is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Starts toClass with a plain intent. When finish is true, this activity also finishes with
     * the right-slide animation.
     */
    protected void backToMainTask(Context context, Class toClass, boolean finish) {
        Intent i = new Intent(context, toClass);
        startActivity(i);
        if (finish) {
            finish();
            overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);
        }
    }

    /**
     * 继承基类后根据业务需要选择是否开启可见水印，true 不开启，false 开启
     */
    protected boolean isNoWaterMarkVisible() {
        // The default false means a visible watermark is added; subclasses return true to leave it
        // out.
        return false;
    }

    /**
     * 设置布局后添加水印：
     * 有水印权限时添加不可见水印，未关闭可见水印时添加可见水印
     */
    @Override
    public void setContentView(int layoutResID) {
        // Only this layout-id overload adds watermarks; the View overloads of setContentView do
        // not.
        super.setContentView(layoutResID);
        initGlobalWaterMark();
    }

    protected void initGlobalWaterMark() {
        // The invisible watermark depends on this permission key. The visible one is decided
        // separately below, so an activity can have both.
        if (CommonCacheUtil.getInstance().hasPermission("g:watermark:android")) {
            SLog.d("Teams-Log", TAG, "此人手机，有水印权限");
            WaterMarkManager.getInstance().setWatermark(this, Watermark.WaterMarkType.INVISIBLE);
        } else {
            SLog.d("Teams-Log", TAG, "此人鸿蒙手机，不添加水印即没有水印权限", true);
        }
        // 基类默认添加可见水印，根据业务需要修改
        if (!isNoWaterMarkVisible()) {
            WaterMarkManager.getInstance().setWatermark(this, Watermark.WaterMarkType.VISIBLE);
        }
     }

     /**
      * Always returns this activity instance.
      */
     public Activity getCurActivity(){
        return this;
     }

}

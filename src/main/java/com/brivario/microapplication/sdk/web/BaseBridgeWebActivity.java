/*
 * Hosts a web page in a single bridge fragment and adds three jobs on top of the base web
 * activity: forwarding page commands, building action-bar buttons from JS-supplied configs, and
 * driving an AI recording and transcription session. Navigation, progress, reload and JS events
 * are passed to the fragment and become no-ops while it is null. Recording goes through one chain:
 * microphone permission, then launching or reusing the recording service, binding it, attaching
 * the transcriber listener, and starting or only re-attaching per the pending bind action.
 * Transcriber callbacks are moved to the UI thread and sent to the JS panel as minute events.
 * onStop shows a float box while a session is active and resumeUpdateData hides it again.
 */
package com.brivario.microapplication.sdk.web;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.transition.Slide;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.bean.RemindableMeeting;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.router.RouterFactory;
import cn.rongcloud.common.util.FileUtil;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.UnifiedPermissionManager;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.web.BaseWebActivity;
import cn.rongcloud.web.BaseWebNaviAction;
import cn.rongcloud.web.BaseWebView;
import cn.rongcloud.web.LinkMetaInfo;
import cn.rongcloud.web.WebNaviActionConfig;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import com.brivario.biometric.BiometricViewModel;
import com.brivario.microapplication.R;
import com.brivario.microapplication.ai.AiRecordDataManager;
import com.brivario.microapplication.ai.AiRecordManager;
import com.brivario.microapplication.ai.SpeechAiRecordService;
import com.brivario.microapplication.ai.TranscriberListener;
import com.brivario.microapplication.nodependency.AiMinutesBridgeEmitter;
import com.brivario.microapplication.nodependency.AiMinutesEventBuilder;
import com.brivario.microapplication.nodependency.AiRecordBindHost;
import com.brivario.microapplication.nodependency.AiRecordSessionFacade;
import com.brivario.microapplication.sdk.MicroApp;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.brivario.password.PasswordViewModel;
import com.brivario.teamslib.config.UniformAuth;
import com.tencent.smtt.sdk.WebView;
import com.xuexiang.xaop.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Jsbridge 方式通信 作为所有WebView的基类，基础功能通过融云提供的组件完成
 */
public class BaseBridgeWebActivity extends BaseWebActivity
        implements
        NoDoubleClickListener,
        OnWebViewControlListener,
        TrustAuthManager.TrustAuthCallback,
        AiRecordBindHost {
    private static final String ClassName = "BaseBridgeWebActivity";
    protected static final String TAG = "BaseBridgeWebActivity";
    /**
     * Request code used by requestRecordAudioPermission; onRequestPermissionsResult only handles
     * results that carry this code.
     */
    private static final int REQ_AI_RECORD_AUDIO = 41217; // 录音权限请求码
    /**
     * The one web fragment added by addFragment. Nearly every page command is forwarded to it and
     * silently ignored while it is null.
     */
    protected RceBridgeWebFragment rceWebFragment;

    /**
     * Non-null only when createApp found the "g:nss" permission. Every VPN and verification path
     * checks it for null, and onDestroy cleans it up and clears it.
     */
    private TrustAuthManager trustAuthManager;
    /**
     * Replaced by each aiRecordMinutes call with the latest plugin callback.
     */
    private IPluginCallback mIpluginCallback;
    /**
     * Parsed with Color.parseColor on each use as the fallback for text action buttons whose own
     * color is empty or invalid.
     */
    private final String defaultActionBarTextColor = "#4273F6";

    /**
     * Registers this activity with MicroApp before building the page; onDestroy pops it again. A
     * 300 ms slide is used for both the enter and exit window transitions, and then the web
     * fragment is added.
     */
    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        Log.d(TAG, "Ai灵记createApp: " );
        //add activity to stack in activity manager
        MicroApp.addActivity(this);
        Slide slide = new Slide();
        slide.setDuration(300);
        getWindow().setExitTransition(slide);
        getWindow().setEnterTransition(slide);
        addFragment();
        // Without the "g:nss" permission no trust-auth manager exists, so onStartConnectVpn only
        // shows a toast and the VPN reset paths do nothing.
        if (UniformAuth.getInstance().hasPermission("g:nss")) {
            trustAuthManager = new TrustAuthManager(this, this, TAG);
            trustAuthManager.setCallback(this);
        } else {
            trustAuthManager = null;
        }
    }

    /**
     * 向 AiRecordSessionFacade 注册宿主
     */
    protected void registerBindHost() {
        // Paired with unregisterBindHost in clearData, so the facade can reach this activity only
        // while it is registered.
        AiRecordSessionFacade.getInstance().registerBindHost(this);
    }

    /**
     * Builds the fragment from the page fields held by the base activity (url, page type, VPN
     * flag, titles, ids) and adds it to fl_fragment_container. commitAllowingStateLoss lets the
     * commit run even after state has been saved, but then this transaction is not kept in the
     * saved state.
     */
    protected void addFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        rceWebFragment = RceBridgeWebFragment.newInstance(
                loadUrl, webPageType, isNeedVpn, customerTitle, teamsTitle, webPageId, mdmCode, meetingId);
        transaction.add(R.id.fl_fragment_container, rceWebFragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onStartConnectVpn() {
        if (trustAuthManager != null) {
            trustAuthManager.startConnectTrustVpn();
        } else {
            ToastUtil.showToast("当前版本不支持信任认证连接");
        }
    }

    /**
     * true shows the fragment's progress and false cancels it; nothing happens before the fragment
     * exists.
     */
    protected void controlProgress(boolean isShow) {
        if (rceWebFragment != null) {
            if (isShow) {
                rceWebFragment.showProgress();
            } else {
                rceWebFragment.cancelProgress();
            }
        }
    }

    protected void setBtnStartConnectVpnEnable(boolean isEnable) {
        if (rceWebFragment != null) {
            rceWebFragment.setBtnStartConnectVpnEnable(isEnable);
        }
    }

    /**
     * needVpn becomes a boolean extra, so only 1 gives true; 0, 2 or -1 all give false. The page
     * id is stored under web_page_name, and the options bundle applies a bottom-in/bottom-out
     * animation.
     */
    public static void startActivity(Context context, Class className, String url, String webPageId, int needVpn) {
        Intent intent = new Intent(context, className);
        intent.putExtra("web_url", url);
        intent.putExtra("web_page_name", webPageId);
        intent.putExtra("need_vpn", needVpn == 1);
        Bundle bundle = ActivityOptions.makeCustomAnimation(context, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle();

        context.startActivity(intent, bundle);
    }

    /**
     * Uses the same extras and animation as startActivity; the result comes back to the given
     * activity's onActivityResult with requestCode.
     */
    public static void startActivityForResult(Activity context, int requestCode, Class className, String url, String webPageId, int needVpn) {
        Intent intent = new Intent(context, className);
        intent.putExtra("web_url", url);
        intent.putExtra("web_page_name", webPageId);
        intent.putExtra("need_vpn", needVpn == 1);
        Bundle bundle = ActivityOptions.makeCustomAnimation(context, R.anim.dialog_bottom_in, R.anim.dialog_bottom_out).toBundle();
        context.startActivityForResult(intent, requestCode, bundle);
    }

    @Override
    public void openWindow(String url, String webPageId, int needVpn) {
        if (rceWebFragment != null) {
            rceWebFragment.openWindow(url, webPageId, needVpn);
        }
    }

    @Override
    public void closeWindow() {
        if (rceWebFragment != null) {
            rceWebFragment.closeWindow();
        }
    }

    /**
     * Always finishes, unlike leaveHostOrFinish, so an active recording session does not keep the
     * page alive on this path.
     */
    @Override
    public void quitBrowser() {
        Log.d(TAG,"Ai灵记quitBrowser: ");
        finish();
        overridePendingTransition(cn.rongcloud.common.R.anim.dialog_bottom_in, cn.rongcloud.common.R.anim.dialog_bottom_out);
    }

    @Override
    public void reloadCurrentPage() {
        if (rceWebFragment != null) {
            rceWebFragment.reloadCurrentPage();
        }
    }

    @Override
    public void reload() {
        if (rceWebFragment != null) {
            rceWebFragment.reload();
        }
    }

    /**
     * Fallbacks in order: go back in the pop web view's history; otherwise close that window and,
     * only if the fragment is then empty, leave the host. If getPopWebView returns null nothing is
     * closed, but backToPreCallback still runs with null.
     */
    @Override
    public void backToPre() {
        //处理首页的返回键，需要关闭当前页面，可以back，关闭当前的popwindow，如果都不能处理，需要关闭当前的activity
        Log.d(TAG,"Ai灵记backToPre44444: ");
        if (rceWebFragment != null) {
            BaseWebView popWebView = rceWebFragment.getPopWebView();
            Log.d(TAG,"Ai灵记backToPre: ");
            if (popWebView != null) {
                if (popWebView.canGoBack()) {
                    Log.d(TAG,"Ai灵记backToPre000: ");
                    popWebView.goBack();
                } else {
                    closeWindow();
                    // 关闭后剩下空壳 且有活跃的转写会话时返回桌面而非销毁 Activity。
                    Log.d(TAG,"Ai灵记backToPre111: ");
                    if (rceWebFragment.isEmpty()) {
                        Log.d(TAG,"Ai灵记backToPre222: ");
                        leaveHostOrFinish();
                    }
                }
            }
            // Reached on every branch, including goBack, so subclasses see each back press.
            backToPreCallback(popWebView);
        }
    }

    /**
     * 退出宿主页。有活跃转写会话时应用切换至后台以保留录制，否则正常 finish。
     */
    protected void leaveHostOrFinish() {
        Log.d(TAG,"Ai灵记leaveHostOrFinish: "+AiRecordManager.getInstance().hasActiveSession());
        // moveTaskToBack(true) sends the whole task to the background and does not destroy this
        // activity, so the bound service and transcriber listener stay attached and recording goes
        // on.
        if (AiRecordManager.getInstance().hasActiveSession()) {
            moveTaskToBack(true);
        } else {
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_bottom_in,
                    cn.rongcloud.common.R.anim.dialog_bottom_out);
        }
    }

    @Override
    public void setActionBarTitle(String txt) {
        // The flag is set before setTitle, so an empty title still counts as set even though the
        // visible text does not change.
        isSetActionBarTitle = true;
        setTitle(txt);
    }

    @Override
    public void setActionBarTitleColor(String color) {
        // Null, empty and unparsable colors keep the current title color. A parse error is only
        // logged and not rethrown.
        if (tvNavTitle != null && !TextUtils.isEmpty(color)) {
            try {
                tvNavTitle.setTextColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid action bar title color: " + color);
            }
        }
    }

    @Override
    public void setActionBarBgColor(String color) {
        if (llyActionBar != null && !TextUtils.isEmpty(color)) {
            //rgb color
            try {
                llyActionBar.setBackgroundColor(Color.parseColor(color));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Invalid action bar background color: " + color);
                // Returning here skips initStatusBarStyle, so the status bar is restyled only
                // after a new background color has been applied.
                return;
            }
            initStatusBarStyle(llyActionBar);
        }
    }

    /**
     * Example: "" or null returns defaultColor at once, "#FF0000" returns red, and "#12" throws
     * inside parseColor, which is caught and also returns defaultColor.
     */
    private int parseColorOrDefault(String color, int defaultColor) {
        if (TextUtils.isEmpty(color)) {
            return defaultColor;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid action text color: " + color);
            return defaultColor;
        }
    }

    /**
     * This private String overload catches String calls here instead of
     * Activity.setTitle(CharSequence). Empty titles are skipped and the old text stays.
     */
    private void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            tvNavTitle.setText(title);
        }
    }

    /**
     * The result depends only on whether setActionBarTitle has run; the page title passed in is
     * not used.
     */
    @Override
    protected boolean receivedTitle(WebView webView, String title) {
        return isSetActionBarTitle;
    }

    // type: 1: 图标 2: 文字
    @Override
    public void addRightActionButton(final int type, View view) {
        // Types other than 1 (icon) and 2 (text) are ignored and the view is never added.
        if (type == 1) {
            addRightActionButton(view, getImgRightLayoutParams());
        } else if (type == 2) {
            addRightActionButton(view, getTextRightLayoutParams());
        }
    }

    @Override
    protected LinearLayout.LayoutParams getTextRightLayoutParams() {
        return super.getTextRightLayoutParams();
    }

    @Override
    protected LinearLayout.LayoutParams getImgRightLayoutParams() {
        return super.getImgRightLayoutParams();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base result handling runs first. The fragment then receives imageUri before its own
        // onActivityResult, so the uri is available when it handles the result.
        super.onActivityResult(requestCode, resultCode, data);
        if (rceWebFragment != null) {
            rceWebFragment.setImageUri(imageUri);
            rceWebFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (UniformAuth.getInstance().hasPermission("g:nss")) {
            // Results with request code 1 are not passed on. Any other code reaches the password
            // view model, but only when trust auth is enabled and that view model exists.
            if (requestCode != 1
                    && trustAuthManager != null
                    && trustAuthManager.getPasswordViewModel() != null) {
                trustAuthManager.getPasswordViewModel().handleActivityForResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void backPress(boolean changePopWinBackPressResult) {
        // The flag is ignored; every back press goes through backToPre.
        backToPre();
    }

    /**
     * AI灵记：检查悬浮窗权限，缺失时弹窗引导授权。
     */
    public boolean canDrawOverlay(boolean showDialog) {
        // A true result means the caller may go on. The method returns true without checking when
        // showDialog is false, when the activity is finishing or destroyed, or when there is no
        // active session on the transcription page. Only the remaining case looks at
        // Settings.canDrawOverlays.
        if (!showDialog) {
            return true;
        }
        if (isFinishing() || isDestroyed()) {
            return true;
        }
        AiRecordManager mgr = AiRecordManager.getInstance();

        Log.d(TAG,"AI灵记canDrawOverlay mgr.hasActiveSession(): "+mgr.hasActiveSession());
        Log.d(TAG,"AI灵记canDrawOverlay mgr.isInTranscriptionPage(): "+mgr.isInTranscriptionPage());
        if (!mgr.hasActiveSession() || !mgr.isInTranscriptionPage()) {
            return true;
        }
        Log.d(TAG,"AI灵记canDrawOverlay:222 ");
        // 悬浮窗权限无法通过 ActivityCompat 系统回调感知，直接检查，未授权时弹说明弹窗
        if (!Settings.canDrawOverlays(this)) {
            Log.d(TAG,"AI灵记canDrawOverlay:333 ");
            // The pending record callback is completed with code 40008 before the dialog opens, so
            // it does not wait for the user's choice.
            mgr.completePendingRecord(40008, "无悬浮窗权限");
            PermissionDialogUtil.canOverlayFloatBox(this, new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    // Opens the system overlay-permission screen for this package. The outcome is
                    // not awaited; the permission is checked again on the next call and in onStop.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
                @Override
                public void onNegativeButtonClicked() {
                    // Declining runs the normal back path, which may close the window or leave the
                    // host.
                    backToPre();
                }
            });
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The base teardown runs first, then this activity leaves the MicroApp stack and the
        // trust-auth manager is cleaned up and dropped.
        super.onDestroy();
        //remove activity from activity stack in activity manager
        MicroApp.popActivity();

        if (trustAuthManager != null) {
            trustAuthManager.cleanup();
            trustAuthManager = null;
        }
    }
    /**
     * Activity 销毁时清理页面绑定与本页服务监听。
     */
    protected void clearData() {
        // Steps: detach the top bridge web view from the facade and emitter, unregister this host,
        // remove the transcriber listener while boundService is still set, then unbind.
        // serviceBound keeps unbind from running twice, and boundService is cleared last so a
        // later bind starts from scratch.
        JSBridgeWebView bridge = getBridgeWebView();
        if (bridge != null) {
            AiRecordSessionFacade.getInstance().detachWebView(bridge);
            AiMinutesBridgeEmitter.getInstance().clearHostIf(bridge);
        }

        AiRecordSessionFacade.getInstance().unregisterBindHost(this);
        if (boundService != null) {
            boundService.removeListener(transcriberListener);
        }
        if (serviceBound) {
            AiRecordManager.getInstance().unbindService(this, serviceConnection);
            serviceBound = false;
        }
        boundService = null;
    }

    @Override
    public void parseUrlWithLinkMetaInfo(LinkMetaInfo linkMetaInfo) {
        // Any exception from meta parsing is caught and logged, so a bad link cannot break the
        // page.
        try {
            parseUrlForMeta(linkMetaInfo);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing URL meta:" + e.getMessage());
        }
    }

    @Override
    public void onNoDoubleClick(View v) {
        // Only the navigation back button is handled here; clicks on other views are ignored.
        int i = v.getId();
        if( i == cn.rongcloud.common.R.id.imgbtn_nav_back ){
            backPress(false);
        }
    }

    @Override
    public void removeRightActionButtonViews() {
        super.removeRightActionButtonViews();
    }

    @Override
    public void removeLeftActionButtonViews() {

    }

    @Override
    public void addButtonsDynamicallyWithNaviActions(List<BaseWebNaviAction> list) {
        final List<View> viewList = new ArrayList<>();
        Context context = this;
        int size = ScreenUtil.dip2px(context, 24);
        for (final BaseWebNaviAction actionModel : list) {
            // An action resource id of -1 marks a text action. Any other id is drawn as a 24dp
            // circular icon on white.
            if (actionModel.getActionResourceId() == -1) {
                TextView textView = new TextView(this);

                textView.setText(actionModel.getActionName());
                textView.setTextSize(12);
                textView.setTextColor(getResources().getColor(R.color.rce_change_text_blue));

                // The action id goes through Character.getNumericValue, so a digit such as '2'
                // becomes the Integer tag 2, which the click listener below casts back to int.
                textView.setTag(Character.getNumericValue(actionModel.getActionId()));
                addRightActionButton(textView, getTextRightLayoutParams());
                viewList.add(textView);
            } else {
                IconBackgroundView iconBackgroundView = new IconBackgroundView(this);
                iconBackgroundView.setBgColor(Color.WHITE).setIconSize(size, size).setCircle(true).setIconDrawableId(actionModel.getActionResourceId()).commit();
                iconBackgroundView.setTag(Character.getNumericValue(actionModel.getActionId()));
                addRightActionButton(iconBackgroundView, getImgRightLayoutParams());
                viewList.add(iconBackgroundView);
            }
        }
        // Listeners are attached only after every view has been added. Each reads its own view's
        // tag and passes it to clickNaviAction.
        for (final View view : viewList) {
            view.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    int tag = (int) view.getTag();
                    clickNaviAction(tag);
                }
            });
        }
    }

    @Override
    public void addButtonsDynamicallyWithNaviActionsConfig(List<WebNaviActionConfig.ActionConfig> leftConfig, List<WebNaviActionConfig.ActionConfig> rightConfig) {
        final List<View> viewList = new ArrayList<>();
        Context context = this;
        int size = ScreenUtil.dip2px(context, 24);

        //左边
        if (leftConfig != null && !leftConfig.isEmpty()) {
            for (WebNaviActionConfig.ActionConfig actionModel : leftConfig) {
                int actionType = actionModel.getActionType();
                if (actionType == 1) {
                    IconBackgroundView iconBackgroundView = new IconBackgroundView(this);
                    iconBackgroundView.setBgColor(Color.WHITE).setIconSize(size, size).setCircle(true).commit();
                    iconBackgroundView.setIconUrl(actionModel.getActionImageResId());
                    iconBackgroundView.setTag(actionModel.getActionId());
                    addLeftActionButton(iconBackgroundView, getImgLeftLayoutParams());
                    viewList.add(iconBackgroundView);
                } else if (actionType== 2) {
                    String actionTextColor = actionModel.getActionTextColor();
                    TextView textView = new TextView(this);
                    textView.setText(actionModel.getActionText());
                    textView.setTextSize(14);
                    // An empty or invalid color falls back to defaultActionBarTextColor.
                    textView.setTextColor(parseColorOrDefault(actionTextColor, Color.parseColor(defaultActionBarTextColor)));
                    textView.setTag(actionModel.getActionId());
                    addLeftActionButton(textView,getTextLeftLayoutParams());
                    viewList.add(textView);
                }
            }
        }

        //右边
        if (rightConfig != null && !rightConfig.isEmpty()) {
            for (WebNaviActionConfig.ActionConfig actionModel : rightConfig) {
                int actionType = actionModel.getActionType();
                if (actionType == 1) {
                    IconBackgroundView iconBackgroundView = new IconBackgroundView(this);
                    iconBackgroundView.setBgColor(Color.WHITE).setIconSize(size, size).setCircle(true).commit();
                    iconBackgroundView.setIconUrl(actionModel.getActionImageResId());
                    iconBackgroundView.setTag(actionModel.getActionId());

                    addRightActionButton(iconBackgroundView, getImgRightLayoutParams());
                    viewList.add(iconBackgroundView);
                } else if (actionType == 2) {
                    String actionTextColor = actionModel.getActionTextColor();
                    TextView textView = new TextView(this);
                    textView.setText(actionModel.getActionText());
                    textView.setTextSize(14);
                    textView.setTextColor(parseColorOrDefault(actionTextColor, Color.parseColor(defaultActionBarTextColor)));
                    textView.setTag(actionModel.getActionId());
                    addRightActionButton(textView, getTextRightLayoutParams());
                    viewList.add(textView);
                }
            }
        }

        // The cast to String matches the tags set above; both left and right buttons report clicks
        // through clickNaviActionId.
        for (final View view : viewList) {
            view.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    String actionId = (String) view.getTag();
                    clickNaviActionId(actionId);
                }
            });
        }
    }

    @Override
    public void onJoinMeeting(String meetingId) {
        // Does nothing when the router has no join-meeting activity registered.
        Class clazz = RouterFactory.getInstance().getRouteToActivity(RouterFactory.RouterActivityType.JoinMeetingActivity);
        if(clazz == null){
            return;
        }
        Intent intent = new Intent(this, clazz);
        intent.putExtra(CommonConstant.MeetingConst.MEETING_ID, meetingId);
        // The extras mark the join as coming from "invite" with page id 2. FLAG_ACTIVITY_NEW_TASK
        // is set on the intent before it is started with a right-in/right-out animation.
        intent.putExtra(CommonConstant.MeetingConst.MEETING_JOIN_FROM, "invite");
        intent.putExtra(CommonConstant.MeetingConst.PAGE_ID, 2);
        intent.putExtra(CommonConstant.MeetingConst.ACTIONBAR_TITLE, getString(R.string.rce_online_meeting_join));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Bundle bundle = ActivityOptions.makeCustomAnimation(this, R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle();
        startActivity(intent, bundle);
    }

    @Override
    public void saveImageDataToAlbum(Activity activity, String pic) {
        String[] permissionGroup = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // The album write runs on a worker thread only after both storage permissions are granted;
        // a denial shows the storage dialog instead.
        PermissionUtils.permission(permissionGroup)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                            @Override
                            public void run() {
                                FileUtil.saveWebDataToAlbum(activity, pic);
                            }
                        });
                    }

                    @Override
                    public void onDenied() {
                        PermissionDialogUtil.showStorageDialog(activity, null);
                    }
                })
                .request();

        // This check runs right after request() returns, not in the callback. The tips appear
        // whenever the permissions were not already held at that moment, alongside the pending
        // request.
        if (!PermissionUtils.isGranted(permissionGroup)) {
            PermissionDialogUtil.showStorageTips(BaseBridgeWebActivity.this);
        }
    }

    @Override
    public void finishActivity() {
        // Behaves the same as quitBrowser: an unconditional finish with the bottom animation.
        finish();
        overridePendingTransition(
                cn.rongcloud.common.R.anim.dialog_bottom_in,
                cn.rongcloud.common.R.anim.dialog_bottom_out);
    }

    @Override
    protected void reloadWebView() {
        if (rceWebFragment != null) {
            rceWebFragment.reloadWebView();
        }
    }

    @Override
    protected void sendToJS(String eventName, Object arg) {
        // The event is sent twice: once through the base activity's channel and once through the
        // fragment's, when the fragment exists.
        super.sendToJS(eventName, arg);
        if (rceWebFragment != null) {
            rceWebFragment.sendToJS(eventName, arg);
        }
    }

    // ========== AI 灵记绑定宿主（AiRecordBindHost）实现，统一宿主接口 ==========

    @Override
    public BaseBridgeWebActivity getHostActivityRaw() {
        // Lets the facade reach this activity through the bind-host interface.
        return this;
    }

    @Override
    public boolean isAiRecordHost() {
        // Returns false here; the value reaches the facade through the bind-host interface.
        return false;
    }

    /**
     * 转写回调：切回主线程后推送给 JS 面板。
     */
    private final TranscriberListener transcriberListener = new TranscriberListener() {
        // Starts at 0, so the first partial result always passes the 500 ms throttle.
        private long mLastPartialEmitMs;
        // Counts every RMS callback, including silent ones, for the 1-in-30 downsampling below.
        private int mRmsEmitCounter;
        // Each callback moves to the UI thread before emitting, so the emitter and event builders
        // are only used from that thread.
        @Override
        public void onTranscriberStarted(String text,String context) {
            Log.d(TAG, "Ai灵记onTranscriberStarted:businessTaskId： " + text+" rawResponse:"+context);
            // 给面板提供taskId,并同步业务任务ID到JS端
            runOnUiThread(() -> {
                AiMinutesBridgeEmitter.getInstance().emit(AiMinutesEventBuilder.started(text, context));
            });
        }

        @Override
        public void onTranscriberResume(String text,String context) {
            runOnUiThread(() -> {
                AiMinutesBridgeEmitter.getInstance().emit(AiMinutesEventBuilder.resumed(text, context));
            });
        }

        @Override
        public void onSentenceBegin(String text) {
            // 给面板提供转写文字与当前录音时长
            runOnUiThread(() -> {
                // Text is sent before duration, so the panel gets the sentence first and then the
                // recording time at that moment.
                emitSync(text, false);
                emitDuration();
            });
        }

        @Override
        public void onPartialResult(String text) {
            // 中间结果节流，无需刷屏
            // 给面板提供转写文字（中间结果）
            long nowMs = System.currentTimeMillis();
            // The throttle check runs on the calling thread before the UI hop. Example: partials
            // at 0, 200 and 600 ms produce emits at 0 and 600; the 200 ms one is dropped.
            if (nowMs - mLastPartialEmitMs < 500L) {
                return;
            }
            mLastPartialEmitMs = nowMs;
            runOnUiThread(() -> {
                emitSync(text, false);
            });
        }

        @Override
        public void onSentenceEnd(String text) {
            // 给面板提供转写文字（句子结果）
            runOnUiThread(() -> {
                // Final sentence results are never throttled; only non-final partials are.
                emitSync(text, true);
            });
        }

        @Override
        public void onStateChanged(String state) {
        }

        @Override
        public void onTranscriberComplete() {
            // 给面板提供转写完成
            runOnUiThread(() -> {
                // The task id is read when the UI runnable executes, not when the callback fires.
                String taskId = AiRecordDataManager.getInstance().getBusinessTaskId();
                AiMinutesBridgeEmitter.getInstance().emit(AiMinutesEventBuilder.complete(taskId));
            });
        }

        @Override
        public void onSessionPaused(String context) {
            // 给面板提供暂停状态
            runOnUiThread(() -> {
                Log.d(TAG, "Ai灵记onSessionPaused: 暂停"+System.currentTimeMillis());
                String taskId = AiRecordDataManager.getInstance().getBusinessTaskId();
                AiMinutesBridgeEmitter.getInstance().emit(AiMinutesEventBuilder.paused(taskId, context));
                emitDuration();
            });
        }

        @Override
        public void onSessionFinished(String context) {
            // 给面板提供结束状态
            runOnUiThread(() -> {
                String taskId = AiRecordDataManager.getInstance().getBusinessTaskId();
                AiMinutesBridgeEmitter.getInstance().emit(AiMinutesEventBuilder.finished(taskId, context));
            });
        }

        @Override
        public void onRecordStartAck() {
            // 给面板提供录音已经开始
            runOnUiThread(() -> {
                // Code 0 with an empty message completes the pending record callback as started.
                // No panel event is emitted here.
                AiRecordManager.getInstance().completePendingRecord(0, "");
            });
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // 给面板提供错误状态，并以失败结果完成挂起的录音回调
            runOnUiThread(() -> {
                // The pending callback always gets 40099, whatever errorCode is, while the panel
                // event carries the original errorCode and message.
                AiRecordManager.getInstance().completePendingRecord(40099, errorMsg);
                String taskId = AiRecordDataManager.getInstance().getBusinessTaskId();
                AiMinutesBridgeEmitter.getInstance().emit(
                        AiMinutesEventBuilder.error(taskId, errorCode, errorMsg));
            });
        }

        @Override
        public void onAudioRmsChanged(float rmsDb) {
            // 音量事件降采样，每 30 帧下发一次，静音不推送
            if (++mRmsEmitCounter % 30 != 0) return;
            // Only every 30th call reaches this check, and values below -70 dB are then dropped.
            // Example: call 30 at -65 dB emits; call 60 at -80 dB does not, and call 61 is skipped
            // by the counter.
            if (rmsDb < -70f) return;
            runOnUiThread(() -> {
                String taskId = AiRecordDataManager.getInstance().getBusinessTaskId();
                AiMinutesBridgeEmitter.getInstance().emit(
                        AiMinutesEventBuilder.volume(taskId, rmsDb));
            });
        }
    };

    /**
     * 按 taskGuid 构造 sync 事件上报当前转写进度；空文本跳过。
     */
    private void emitSync(String text, boolean isFinal) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Each call sends a one-item list. Example: text "hello" with isFinal true becomes
        // sync(taskId, [syncItem("hello", true)]).
        String taskId =  AiRecordDataManager.getInstance().getBusinessTaskId();
        Map<String, Object> item = AiMinutesEventBuilder.syncItem(text, isFinal);
        List<Map<String, Object>> data = new ArrayList<>(1);
        data.add(item);
        AiMinutesBridgeEmitter.getInstance().emit(AiMinutesEventBuilder.sync(taskId, data));
    }

    private void emitDuration() {
        AiRecordDataManager  dataManager = AiRecordDataManager.getInstance();
        String taskId =  dataManager.getBusinessTaskId();
        // The duration is computed by the data manager at emit time, not passed in by the caller.
        long durationMs = dataManager.calcRecordingDurationMs();
        AiMinutesBridgeEmitter.getInstance().emit(AiMinutesEventBuilder.duration(taskId, durationMs));
    }

    private void emitDuration(long durationMs) {
        // Same event as emitDuration(), but it uses the duration the caller supplies.
        String taskId = AiRecordDataManager.getInstance().getBusinessTaskId();
        AiMinutesBridgeEmitter.getInstance().emit(AiMinutesEventBuilder.duration(taskId, durationMs));
    }

    /**
     * 绑定服务
     */
    private SpeechAiRecordService boundService;
    /**
     * True from onServiceConnected until onServiceDisconnected or clearData. It decides whether to
     * call bindService again or go straight to applyPendingBindAction.
     */
    private boolean serviceBound;
    /** 麦克风权限申请结果的待回调 */
    private MicPermissionCallback pendingMicCallback;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Ai灵记onServiceConnected: " );
            // The binder is cast to LocalBinder to reach the service object directly. The service
            // is handed to AiRecordManager before the pending action runs, so the manager can
            // reach it by then.
            serviceBound = true;
            SpeechAiRecordService.LocalBinder binder =
                    (SpeechAiRecordService.LocalBinder) service;
            boundService = binder.getService();
            AiRecordManager.getInstance().setCurrentService(boundService);

            applyPendingBindAction();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Ai灵记onServiceDisconnected: " );
            serviceBound = false;
            boundService = null;
        }
    };

    /**
     * 服务绑定建立后执行挂起的绑定动作：首次绑定启动转写，重绑定不重复启动。
     */
    private void applyPendingBindAction() {
        // With no service object the bound flag is reset and a new bind starts; onServiceConnected
        // will then call this method again.
        if (boundService == null) {
            serviceBound = false;
            AiRecordManager.getInstance().bindService(this, serviceConnection);
            return;
        }
        boundService.addListener(transcriberListener);
        // Action 1, set by bindAiRecordService, starts a session. Action 2, set by
        // rebindAiRecordIfNeeded, or any other value only attaches the listener, so an ongoing
        // session is not restarted.
        int action = AiRecordManager.getInstance().consumePendingBindAction();
        // 1：首次绑定
        if (action == 1) {
            boundService.startSession();
        }
    }

    /**
     * 申请录音权限 再绑定录音服务
     */
    private void requestRecordPermissionThenLaunch() {
        // Runs only once the microphone permission is held. It launches the service with the
        // stored join url if it is not running, or only stores the url in the data manager if the
        // service already runs. It then binds, or applies the pending action at once when already
        // bound.
        requestRecordAudio(() -> {
            if (AiRecordManager.getInstance().isServiceRunning() == false) {
                AiRecordManager.getInstance().launchService(this, mMeetingJoinUrl);
            } else {
                // 服务已在运行：补写 JS 传入的 meetingJoinUrl
                if (!TextUtils.isEmpty(mMeetingJoinUrl)) {
                    AiRecordDataManager.getInstance().setMeetingJoinUrl(mMeetingJoinUrl);
                }
            }
            // When not yet bound, applyPendingBindAction runs later from onServiceConnected
            // instead of here.
            if (serviceBound == false) {
                AiRecordManager.getInstance().bindService(this, serviceConnection);
                return;
            }
            applyPendingBindAction();
        }, false);
    }

    private void requestRecordAudio(Runnable onGranted) {
        requestRecordAudio(onGranted,false);
    }

    private void requestRecordAudio(Runnable onGranted, boolean finishOnDenied) {
        // If the permission is already held, onGranted runs synchronously on the calling thread
        // and no dialog appears.
        Log.d(TAG,"Ai灵记requestRecordAudio 录音权限: "+PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO));
        // 录音权限走统一管控，缺失时弹说明弹窗，拒绝即无法启动录音
        if (PermissionUtils.isGranted(Manifest.permission.RECORD_AUDIO)) {
            onGranted.run();
            return;
        }
        UnifiedPermissionManager.requestRecordAudio(this, new UnifiedPermissionManager.PermissionCallback() {
            @Override
            public void onAllGranted() {
                onGranted.run();
            }

            @Override
            public void onDenied(List<String> deniedPermissions) {
                // requestRecordPermissionThenLaunch passes false, so on that path a denial leaves
                // the page open and simply never starts recording.
                if( finishOnDenied ) {
                    //录音权限没有授权，按需主动关闭页面
                    BaseBridgeWebActivity.this.finish();
                }
            }
        });
    }

    /**
     * Starts empty and is updated by aiRecordMinutes and bindAiRecordService; the launch step
     * passes it to the service.
     */
    private String mMeetingJoinUrl ="";

    /**
     * JS 控制录音：start 申请权限并启动录音服务，pause 暂停会话
     */
    @Override
    public void aiRecordMinutes(String meetingJoinUrl, String data, String action, IPluginCallback pluginCallback) {
        // A "start" with an empty url does nothing, and actions other than "start" and "pause" are
        // ignored. The callback is still stored in every case.
        mIpluginCallback = pluginCallback;
        if (TextUtils.equals(action, "start")) {
            if (!TextUtils.isEmpty(meetingJoinUrl)) {
                mMeetingJoinUrl = meetingJoinUrl;
                requestRecordPermissionThenLaunch();
                Log.d(TAG, "Ai灵记2222aiRecordMinutes: " + mMeetingJoinUrl);
            }
        } else if (TextUtils.equals(action, "pause")) {
            AiRecordManager.getInstance().pauseSession();
        }
    }

    /**
     * 绑定录音服务，首次绑定后启动转写
     * @param meetingJoinUrl
     */
    @Override
    public void bindAiRecordService(String meetingJoinUrl, IPluginCallback pluginCallback) {
        // A null url is stored as "". An existing pending record callback is replaced only when a
        // non-null one is passed.
        mMeetingJoinUrl = meetingJoinUrl !=null ? meetingJoinUrl : "";
        AiRecordManager.getInstance().setPendingBindAction(1);
        if (pluginCallback != null) {
            AiRecordManager.getInstance().setPendingRecordCallback(pluginCallback);
        }
        requestRecordPermissionThenLaunch();
    }

    /**
     * 页面重绑定时机 仅绑定服务、挂载回调、绑定JS 服务已在运行，不启动转写
     * 启动转写第一次初始化才执行
     */
    @Override
    public void rebindAiRecordIfNeeded() {
        // Without an active session there is nothing to re-attach, so neither the service nor the
        // JS channel is bound.
        if (AiRecordManager.getInstance().hasActiveSession() == false) {
            return;
        }
        // 2：重绑定
        AiRecordManager.getInstance().setPendingBindAction(2);
        if (!serviceBound) {
            AiRecordManager.getInstance().bindService(this, serviceConnection);
        } else {
            applyPendingBindAction();
        }
        JSBridgeWebView bridge = getBridgeWebView();
        // The JS event channel is rebound whether or not the service binding has finished yet.
        if (bridge != null) {
            // 绑定 JS 事件通道
            AiMinutesBridgeEmitter.getInstance().bindOwner(bridge);
        }
    }

    @Override
    public JSBridgeWebView getBridgeWebView() {
        // Returns the fragment's top bridge web view, or null before the fragment exists.
        return rceWebFragment != null ? rceWebFragment.getTopJsBridgeWebView() : null;
    }

    @Override
    public void requestRecordAudioPermission(MicPermissionCallback callback) {
        // If the permission is already granted, the callback receives true synchronously.
        // Otherwise only the latest callback is kept, so an earlier one still waiting is replaced.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }
        pendingMicCallback = callback;
        ActivityCompat.requestPermissions(
                this, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AI_RECORD_AUDIO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_AI_RECORD_AUDIO) {
            // The callback is cleared before it is invoked, so each one fires at most once. An
            // empty grantResults, for example from a cancelled request, counts as denied.
            MicPermissionCallback cb = pendingMicCallback;
            pendingMicCallback = null;
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (cb != null) {
                cb.onResult(granted);
            }
        }
    }

    @Override
    public void onExecuteRequest(String method, String url, Map<String, String> params) {

    }

    @Override
    public void onReloadWebView() {
    }

    @Override
    public void onVpnConnected() {
        // The Handler is bound to the calling thread's looper, and the reload runs on that thread
        // 1000 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SLog.d("Teams-Vpn", ClassName, "云枢 vpn已开启run:重新加载webView ", true);
                reloadWebView();
            }
        }, 1000);
    }

    @Override
    public void onVpnConnectFail() {

    }

    @Override
    public void onAllPermissionsGranted() {
        // Disables the VPN connect button after the permissions are granted.
        setBtnStartConnectVpnEnable(false);
    }

    @Override
    public void onPermissionsDenied(String[] deniedPermissions, String permissionTag) {
        // The button is disabled for every tag. Only "storagePermissionTag" and
        // "basicPermissionTag" also show an explanation dialog.
        setBtnStartConnectVpnEnable(false);
        if (TextUtils.equals(permissionTag, "storagePermissionTag")) {
            PermissionDialogUtil.showCommonDialog(this,
                    getString(R.string.qf_txt_permission_storage_alert_title),
                    getString(R.string.qf_vpn_permission_storage_alert_content), null);
        } else if (TextUtils.equals(permissionTag, "basicPermissionTag")) {
            PermissionDialogUtil.showCommonDialog(this,
                    getString(R.string.qf_vpn_permission_location_and_phone_state_alert_title),
                    getString(R.string.qf_vpn_permission_location_and_phone_state_alert_content), null);
        }
    }

    @Override
    public void onVpnDisconnected() {
        // Disconnects and login failures share the same reset of the verification flags.
        vpnDisconnectOrLoginFail();
    }

    /**
     * VPN断开或者登录失败的时候调用的函数
     * 重置双因子验证为失败
     */
    private void vpnDisconnectOrLoginFail() {
        //vpn断开或者登录异常把密码错误标识清除掉
        if (trustAuthManager != null) {
            // Either view model may be null; each is reset only when present.
            PasswordViewModel passwordViewModel = trustAuthManager.getPasswordViewModel();
            BiometricViewModel biometricViewModel = trustAuthManager.getBiometricViewModel();
            if (passwordViewModel != null) {
                passwordViewModel.setPasswordVerifySuccess(false);
            }
            if (biometricViewModel != null) {
                biometricViewModel.setFingerVerifySuccess(false);
            }
        }
    }

    @Override
    public void onVpnLoginFail() {
        vpnDisconnectOrLoginFail();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // true shows the fragment's progress and false cancels it.
        controlProgress(isLoading);
    }

    @Override
    public void onToastMessage(String message) {
        // Empty or null messages produce no toast.
        if (!TextUtils.isEmpty(message)) {
            ToastUtil.showToast(message);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void showActionMenu(String popMenu) {

    }

    /**
     * 页面恢复时隐藏悬浮窗并通知会话门面
     */
    protected void resumeUpdateData(){
        AiRecordManager mgr = AiRecordManager.getInstance();
        // Counterpart of onStop: the float box shown in the background is hidden again when the
        // page comes back with the session still active.
        if (mgr.hasActiveSession() && mgr.isInTranscriptionPage()) {
            Log.d(TAG,"AI灵记 resumeUpdateData: hideFloatBox");
            mgr.hideFloatBox();
        }
        Log.d(TAG, "AI灵记onResume: " );
        Log.d("ActivityLifecycle", "AI灵记onResume: isFinishing=" + isFinishing());
        Log.d("ActivityLifecycle", "AI灵记onResume: isDestroyed=" + isDestroyed());
        Log.d("ActivityLifecycle", "AI灵记onResume: getWindow()=" + getWindow());
        Log.d("ActivityLifecycle", "AI灵记onResume: getWindow().getDecorView()=" + getWindow().getDecorView());
        Log.d("ActivityLifecycle", "AI灵记onResume: getWindow().getAttributes().flags="
                + Integer.toHexString(getWindow().getAttributes().flags));
        // The facade is told about the resume whether or not a session is active.
        AiRecordSessionFacade.getInstance().onPageResume();
    }

    /**
     * 处理 onNewIntent 传入的 Intent：交付待拉起的会议，清除打开详情标记。
     * @param intent
     */
    protected void dealOnNewIntent(Intent intent) {
        if (intent != null) {
            // 保存最新的 Intent
            this.setIntent(intent);
            aiDialogTag = (RemindableMeeting) intent.getSerializableExtra("aiLingJiTag");
            if (aiDialogTag != null) {
                // A tag found here is delivered at once and then cleared, so onAiWebPageFinished
                // will not deliver it a second time.
                AiRecordSessionFacade.getInstance().setPendingLaunch(aiDialogTag);
                aiDialogTag = null;
            }
            // 清除打开详情标记
            if (intent.getBooleanExtra("ai_record_open_detail", false)) {
                // The flag is removed from the stored intent, so a later getIntent no longer
                // carries it.
                intent.removeExtra("ai_record_open_detail");
                Log.d(TAG, "Ai灵记dealOnNewIntent EXTRA_OPEN_DETAIL -> markPendingDetail");
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 切到后台时，如在转写页且有悬浮窗权限，显示悬浮窗
        if (!isFinishing() && !isChangingConfigurations()) {
            AiRecordManager mgr = AiRecordManager.getInstance();
            // Shown only when the activity is not finishing or changing configuration, a session
            // is active on the transcription page, no float box is showing yet, and overlay
            // permission is held. Without that permission nothing is shown.
            if (mgr.hasActiveSession() && mgr.isInTranscriptionPage()
                    && !mgr.isFloatBoxShowing()
                    && Settings.canDrawOverlays(this)) {
                mgr.showFloatBox();
            }
        }
    }

    /**
     * 获取当前任务 ID 并记忆：getTaskId 是 Activity 已有方法。
     */
    public void setAiMinutesTaskId() {
        // Stores this activity's task id in the data manager through a static setter.
        AiRecordDataManager.setWebViewTaskId(getTaskId());
    }

    /**
     * 页面加载完成后交付待拉起的 AI 灵记会议
     */
    public void onAiWebPageFinished() {
        Log.d("1213", "Ai灵记onAiWebPageFinished: " + (aiDialogTag != null));
        // Delivers a tag still waiting only after the page has loaded; clearing it makes the
        // delivery happen once.
        if (aiDialogTag == null) {
            return;
        }
        AiRecordSessionFacade.getInstance().setPendingLaunch(aiDialogTag);
        aiDialogTag = null;

    }

    /**
     * backToPre 结束后的扩展点，子类按需覆盖。
     */
    protected void backToPreCallback(BaseWebView popWebView) {
    }

}

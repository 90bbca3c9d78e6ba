/*
 * Hosts web pages in a bridge activity that is kept alive while an AI recording session is active.
 * The static launch helpers build an intent carrying page type, name, URL and VPN/ticket flags.
 * receivedTitle and the toolbar overrides read the page type back to pick the title and buttons.
 * System back goes through backPress into backToPre, and quitBrowser goes to leaveHostOrFinish;
 * both consult the AiRecordManager singleton. While a session runs, another task of the app is
 * brought forward instead of finishing, and onDestroy stops the session once the activity is
 * really finishing.
 */
package cn.rongcloud.rce.kit.ui.web;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ComponentCaller;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.AndroidBug5497Workaround;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.util.ReUtil;
import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.MainActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.rce.kit.ui.widget.ApprovalOptionMenu;
import cn.rongcloud.rce.kit.ui.widget.dialog.BottomMenuWebMoreDialog;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.web.BaseWebView;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.gyf.immersionbar.ImmersionBar;
import com.brivario.microapplication.ai.AiRecordManager;
import com.brivario.microapplication.sdk.openapi.calljs.BrowserActiveCallMethod;
import com.brivario.microapplication.sdk.web.BaseBridgeWebActivity;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.tencent.smtt.sdk.WebView;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.rcelib.manager.ActivityLifecycleManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.util.List;

/**
 * Every AI recording decision here asks the AiRecordManager singleton, so this activity holds no
 * recording state of its own.
 */
public class AiRecordWebBridgeActivity extends BaseBridgeWebActivity {

    /**
     * Shared log tag, used both by Log calls and as the tag argument of SLog.
     */
    protected static final String TAG = "AiRecordWebBridgeActivity";
    /**
     * 动态周报
     */
    private static final String WEEKLY_URL =
            ServerAddressManager.getInstance()
                    .getServerAddress()
                    .getSkServer()
                    .replace("/api", "")
                    .concat("/explore/weekly");
    /**
     * Like the weekly URL, this is built from the server address once, when the class is first
     * initialized. Every "/api" segment is removed before the path is appended. The %s slot is
     * filled later with a report id through String.format.
     */
    private static final String WEEKLY_DETAIL_URL =
            ServerAddressManager.getInstance()
                    .getServerAddress()
                    .getSkServer()
                    .replace("/api", "")
                    .concat("/explore/weekly/weeklyDetail?id=%s");
    /**
     * Not trimmed of "/api". %1$s takes the staff code that is placed into the query string.
     */
    private static final String USER_HOME_PAGE_URL =
            ServerAddressManager.getInstance().getServerAddress().getIntranetServer()
                    .concat("/staff/info?mdmCode=%1$s");

    /**
     * 发票报销
     */
    private static final String WORKSPACE_INVOICE_URL =
            ServerAddressManager.getInstance()
                    .getServerAddress()
                    .getBaseServer()
                    .replace("/api", "")
                    .concat("/explore/invoice");

    /**
     * 一体机公示
     */
    private static final String WORKSPACE_PUBLIC_SERVICE_URL =
            ServerAddressManager.getInstance()
                    .getServerAddress()
                    .getBaseServer()
                    .replace("/api", "")
                    .concat("/explore/publicService");

    /**
     * 24小时服务热线地址
     */
    private static final String WORKSPACE_SERVICE_HOTLINE_URL =
            ServerAddressManager.getInstance()
                    .getServerAddress()
                    .getBaseServer()
                    .replace("/api", "")
                    .concat("/explore/serviceHotline");
    /**
     * 移动办会，会议详情
     */
    private static final String MEETING_DETAILS_URL =
            ServerAddressManager.getInstance()
                    .getServerAddress()
                    .getBaseServer()
                    .replace("/api", "")
                    .concat("/explore/mobileMeeting/meetingDetail?id=%1$s");

    /**
     * 移动办会，预约会议
     */
    private static final String MEETING_SUBSCRIBE_URL =
            ServerAddressManager.getInstance()
                    .getServerAddress()
                    .getBaseServer()
                    .replace("/api", "")
                    .concat("/explore/mobileMeeting/subscribeMeeting");

    /**
     * 待办
     */
    private static final String APPROVAL_URL_TODO =
            ServerAddressManager.getInstance().getServerAddress().getApprovalServer()
                    .concat("/hub?status=toDealt&code=%1$s");
    /**
     * 发起
     */
    private static final String APPROVAL_URL_APPLY =
            ServerAddressManager.getInstance().getServerAddress().getApprovalServer()
                    .concat("/initiate?code=%1$s");

    /**
     * 制度地址
     */
    private static final String WORKSPACE_RULES_URL =
            ServerAddressManager.getInstance().getServerAddress().getRulesServer();

    /** 已上市 */
    public static final String TAG_LISTED = "1";
    /** 未上市 */
    public static final String TAG_NON_LISTED = "0";
    /** 全部 */
    public static final String TAG_BOTH = "2";

    /**
     * Handed to ApprovalOptionMenu.configApprovalVisibleMenu when the more icon is clicked. Its
     * expected values are TAG_LISTED, TAG_NON_LISTED or TAG_BOTH.
     */
    private String isListedTag;
    private Object mObject;
    private String meetingId;
    private String uuidString;

    /**
     * Enabled from construction, so it takes every system back press while registered. It routes
     * the press into backPress with the cooldown flag set, so the overlay check in backPress runs
     * on each press.
     */
    private final OnBackPressedCallback backCallback =
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    Log.d(TAG, "AI灵记handleOnBackPressed: ");
                    // Passing true makes canDrawOverlay apply its cooldown to repeated system back
                    // presses.
                    backPress(true);
                }
            };

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // The base setup runs first, so the web fragment and views exist before host binding, the
        // resize workaround and the back callback are added.
        super.createApp(savedInstanceState);
        registerBindHost();
        AndroidBug5497Workaround.getInstance().adjustResize(this);
        // Registered after super.createApp, so this callback is added later than any the base
        // class adds and gets back presses ahead of them.
        getOnBackPressedDispatcher().addCallback(backCallback);
        // Also called again from onNewIntent, so the stored task id follows each new launch into
        // this instance.
        setAiMinutesTaskId();
    }

    @Override
    protected void initStatusBarStyle(View topBarContainer) {
        // The title bar container is passed to ImmersionBar so the top bar is padded below the
        // status bar. autoDarkModeEnable switches status bar icon colors to suit the light
        // background.
        ImmersionBar.with(this)
                .statusBarColor(R.color.rce_qr_color_f2f2f7)
                .navigationBarColor(R.color.color_actionbar_bg)
                .autoDarkModeEnable(true)
                .titleBar(topBarContainer)
                .init();
    }

    @Override
    protected void backToPreCallback(BaseWebView backWebView) {
        // After the base back handling, a JSBridge web view is told through pageGoback that
        // navigation went back. Other BaseWebView types are only handled by the base class.
        super.backToPreCallback(backWebView);
        if (backWebView instanceof JSBridgeWebView) {
            new BrowserActiveCallMethod((JSBridgeWebView) backWebView).pageGoback(null);
        }
    }

    /**
     * 获取页面Title
     */
    @Override
    protected boolean receivedTitle(WebView webView, String title) {
        // The title comes from the launch extras, not the page's own title. For "rules" or
        // "meeting_doc" a fixed string resource is shown, and for "public_service_details" the
        // web_page_name extra is shown. Returning true marks the title as handled. Any other type
        // returns false, so the page title is left to the caller.
        String type = getIntent().getStringExtra("web_page_type");
        String pageName = getIntent().getStringExtra("web_page_name");
        if (TextUtils.equals(type, "rules")) {
            tvNavTitle.setText(R.string.rce_oa_work_rule);
            return true;
        }
        if (TextUtils.equals(type, "meeting_doc")) {
            tvNavTitle.setText(R.string.rce_meeting_doc);
            return true;
        }
        if (TextUtils.equals(type, "public_service_details")) {
            tvNavTitle.setText(pageName);
            return true;
        }
        return false;
    }

    @Override
    protected List<Integer> getRightButtonViewIds(String... webPageTypes) {
        // The webPageTypes argument is ignored. The base lookup always gets these four fixed page
        // types.
        return super.getRightButtonViewIds(
                "weekly",
                "okr",
                "approval_center_apply",
                "approval_center_todo"); // 周报隐藏更多
    }

    @Override
    protected List<Integer> getLeftButtonViewIds(String... webPageTypes) {
        // Only weekly and OKR pages are passed to the base lookup for left button ids, whatever
        // the caller supplied.
        return super.getLeftButtonViewIds(
                "weekly",
                "okr");
    }

    @Override
    public void showActionMenu(final String visible) {
        // Posted to the UI thread because this can be called from the JS bridge, and views must
        // only be changed on the main thread.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Any value other than "1", including null, leaves the current right-hand
                        // buttons as they are.
                        if (!TextUtils.equals(visible, "1")) {
                            return;
                        }
                        // Clearing first means repeated calls leave exactly one more icon instead
                        // of stacking copies.
                        removeRightActionButtonViews();
                        // The view is 36dp square around a 24dp icon. At a density of 3.0 that is
                        // 108px outside and 72px for the icon.
                        int size = ScreenUtil.dip2px(AiRecordWebBridgeActivity.this, 36.0f);
                        int bgSize = ScreenUtil.dip2px(AiRecordWebBridgeActivity.this, 24.0f);
                        LinearLayout.LayoutParams params =
                                new LinearLayout.LayoutParams(
                                        size, size);
                        params.leftMargin = DensityUtils.dp2px(10.0f);
                        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                        final IconBackgroundView iconBackgroundView =
                                new IconBackgroundView(AiRecordWebBridgeActivity.this);
                        iconBackgroundView
                                .setBgColor(Color.WHITE)
                                .setIconSize((float) bgSize, (float) bgSize)
                                .setCircle(true)
                                .setIconDrawableId(R.drawable.comm_ic_opt_more)
                                .commit();
                        // Attached before the listener is set. The listener captures the final
                        // iconBackgroundView so the popup can anchor to it later.
                        addRightActionButton(iconBackgroundView, params);
                        iconBackgroundView.setOnClickListener(
                                new NoDoubleClickListener() {
                                    @Override
                                    public void onNoDoubleClick(View view) {
                                        if (TextUtils.equals(
                                                visible, "1")) {
                                            // Opens the listed/non-listed popup anchored to this
                                            // icon, using the isListedTag value current at click
                                            // time.
                                            showApprovalCenterOptionMore(
                                                    AiRecordWebBridgeActivity.this,
                                                    iconBackgroundView,
                                                    isListedTag);
                                        } else {
                                            clickMoreButton();
                                        }
                                    }
                                });
                    }
                });
    }

    @Override
    protected void clickMoreButton() {
        // The base handling runs first. The sheet then gets the fragment's current URL, or an
        // empty string when there is no fragment yet.
        super.clickMoreButton();
        String url =
                rceWebFragment != null
                        ? rceWebFragment.getWebUrl()
                        : "";
        showMoreExtensionBoard(url);
    }

    private void showMoreExtensionBoard(String url) {
        // Items are told apart by their Chinese button text, so renaming a label in
        // BottomMenuWebMoreDialog silently turns off that action here.
        BottomMenuWebMoreDialog dialog =
                new BottomMenuWebMoreDialog(
                        this,
                        null,
                        url,
                        new BottomMenuWebMoreDialog.BottomDialogListener() {
                            @Override
                            public void onItemClick(
                                    BottomMenuWebMoreDialog.ButtonInfo item, int position) {
                                // Computed per click from the captured URL, so every action
                                // shares, copies or opens the address with its app_secret query
                                // parameter removed.
                                String openurl = ReUtil.removeParam(url, "app_secret");
                                if (TextUtils.equals(item.buttonText, "发送至会话")) {
                                    // The link travels as a plain TextMessage inside a
                                    // private-conversation Message. ForwardActivity runs in
                                    // single-forward mode so the user picks the chat to send it
                                    // to.
                                    TextMessage tm = TextMessage.obtain(openurl);
                                    Intent intent =
                                            new Intent(
                                                    AiRecordWebBridgeActivity.this,
                                                    ForwardActivity.class);
                                    intent.putExtra(
                                            CommonConstant.ForwardConst.SINGLE_FORWARD, true);
                                    intent.putExtra(
                                            CommonConstant.ForwardConst.FORWARD_MESSAGE,
                                            Message.obtain(
                                                    "targetId",
                                                    Conversation.ConversationType.PRIVATE,
                                                    tm));
                                    startActivity(
                                            intent,
                                            ActivityOptions.makeCustomAnimation(
                                                            AiRecordWebBridgeActivity.this,
                                                            R.anim.dialog_right_in,
                                                            R.anim.dialog_right_out)
                                                    .toBundle());
                                } else if (TextUtils.equals(item.buttonText, "复制链接")) {
                                    SystemUtil.copyTextToClipboard(
                                            AiRecordWebBridgeActivity.this, openurl);
                                } else if (TextUtils.equals(item.buttonText, "刷新")) {
                                    // Reloads the page in place. The URL was read when the sheet
                                    // opened, so it is not used here.
                                    reloadWebView();
                                } else if (TextUtils.equals(item.buttonText, "浏览器打开")) {
                                    Intent webIntent = new Intent();
                                    webIntent.setAction(Intent.ACTION_VIEW);
                                    Uri uri = Uri.parse(openurl);
                                    webIntent.setData(uri);
                                    // NEW_TASK opens the browser in its own task, and SINGLE_TOP
                                    // reuses its top instance if it is already showing.
                                    webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    webIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    try {
                                        startActivity(
                                                webIntent,
                                                ActivityOptions.makeCustomAnimation(
                                                                AiRecordWebBridgeActivity.this,
                                                                R.anim.dialog_right_in,
                                                                R.anim.dialog_right_out)
                                                        .toBundle());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        SLog.e(
                                                "Teams-Log",
                                                TAG,
                                                "使用浏览器打开失败，没有安装其他浏览器");
                                    }
                                }
                            }

                            @Override
                            public void dismiss() {}
                        });
        // The dialog is skipped for a finishing activity so no window is attached to an activity
        // that is going away.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void showApprovalCenterOptionMore(
            Context context, IconBackgroundView iconBackgroundView, String isListedTag) {
        // Each item sends a listedChange navigation action to the page with "1" or "0", which
        // match TAG_LISTED and TAG_NON_LISTED. Any click, even on another item, dismisses the
        // popup.
        final ApprovalOptionMenu optionMenu = new ApprovalOptionMenu(context);
        optionMenu.setOnItemClickListener(
                new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View view) {
                        if (view.getId() == R.id.tv_menuitem_listed) {
                            clickNaviAction("listedChange", "1");
                        } else if (view.getId() == R.id.tv_menuitem_non_listed) {
                            clickNaviAction("listedChange", "0");
                        }
                        optionMenu.dismiss();
                    }
                });
        optionMenu.configApprovalVisibleMenu(isListedTag);
        WindowManager windowManager =
                ((WindowManager) AiRecordWebBridgeActivity.this.getSystemService(Context.WINDOW_SERVICE));
        // Screen width minus the icon's right edge, relative to its parent. For example a 1080px
        // screen and an icon ending at 1040px gives an x offset of 40.
        int offsetX = windowManager.getDefaultDisplay().getWidth() - iconBackgroundView.getRight();
        int offsetY = 0;
        optionMenu.showAsDropDown(iconBackgroundView, offsetX, offsetY);
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the activity is destroyed for a configuration change, so
        // rotation keeps an active session running. The float box is hidden before the session is
        // stopped.
        if (isFinishing()
                && AiRecordManager.getInstance().hasActiveSession()) {
            Log.d(TAG, "Ai灵记hideFloatBox:Activity onDestroy ");
            AiRecordManager.getInstance().hideFloatBox();
            AiRecordManager.getInstance().stopSession();
            Log.d(TAG, "AI灵记2222onDestroy: ");
        }
        // Detaching the callback stops the dispatcher from holding a callback that points at a
        // destroyed activity.
        if (backCallback != null) {
            backCallback.remove();
        }
        clearData();
        Log.d(TAG, "Ai灵记onDestroy:BaseBridge ");
        // super.onDestroy runs last, so the cleanup above can still reach this activity's state.
        super.onDestroy();
    }

    /**
     * Every launch path shares these extra keys, which receivedTitle and the base class read back.
     * NEW_TASK is set so the intent also starts from a non-Activity context such as an application
     * context.
     */
    protected static Intent getDefaultIntent(
            Context context,
            Class clazz,
            String webPageType,
            String webPageName,
            String webUrl,
            boolean needVpn,
            boolean needTicket) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra("web_page_type", webPageType);
        intent.putExtra("web_page_name", webPageName);
        intent.putExtra("web_url", webUrl);
        intent.putExtra("need_vpn", needVpn);
        intent.putExtra("need_ticket", needTicket);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void startActivity(
            Context context,
            Class clazz,
            String webPageType,
            String webPageName,
            String webUrl,
            boolean needVpn,
            boolean needTicket) {
        // The custom slide-in and slide-out animations are given through an options bundle rather
        // than overridePendingTransition, so they also work when the context is not an Activity.
        context.startActivity(
                getDefaultIntent(
                        context, clazz, webPageType, webPageName, webUrl, needVpn, needTicket),
                ActivityOptions.makeCustomAnimation(
                                context, R.anim.dialog_right_in, R.anim.dialog_right_out)
                        .toBundle());
    }

    public static void startActivityForResult(
            Activity activity,
            Class clazz,
            String webPageType,
            String webPageName,
            String webUrl,
            boolean needVpn,
            boolean needTicket,
            int requestCode) {
        Intent intent =
                getDefaultIntent(
                        activity, clazz, webPageType, webPageName, webUrl, needVpn, needTicket);
        // NEW_TASK is masked off because an activity started for a result into a new task sends
        // back RESULT_CANCELED at once, and the real result would never reach requestCode.
        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(
                intent,
                requestCode,
                ActivityOptions.makeCustomAnimation(
                                activity, R.anim.dialog_right_in, R.anim.dialog_right_out)
                        .toBundle());
    }

    public static void startActivityMeeting(Context context, Class clazz, String meetingId) {
        // Meeting pages launch with an empty name and URL and with VPN and ticket both off. The
        // page is found from the meetingId extra added next.
        Intent intent =
                getDefaultIntent(
                        context, clazz, "meeting_details", "", "", false, false);
        intent.putExtra("meetingId", meetingId);
        context.startActivity(
                intent,
                ActivityOptions.makeCustomAnimation(
                                context, R.anim.dialog_right_in, R.anim.dialog_right_out)
                        .toBundle());
    }

    /**
     * 返回主页面
     */
    @Override
    public void quitBrowser() {
        Log.d(TAG, "Ai灵记backToPre:quitBrowser ");
        // Leaving from the page goes through the same session check as the back key, so an active
        // recording is not ended here.
        leaveHostOrFinish();
    }

    /**
     * 有进行中的 AI 灵记会话时切回其他任务，否则按默认方式离开
     */
    @Override
    protected void leaveHostOrFinish() {
        // With an active session, the activity is left running behind another task so recording
        // can go on. Without one, the base class decides how to leave.
        if (AiRecordManager.getInstance().hasActiveSession()) {
            bringOtherTaskToFront();
            return;
        }
        super.leaveHostOrFinish();
    }

    /**
     * 将其他任务切到前台；切换失败时拉起其他任务中存活的 Activity，没有则拉起 MainActivity。
     */
    private void bringOtherTaskToFront() {
        // Three steps: switch to another task of the app, or else relaunch a live activity from
        // another task, or else open MainActivity.
        if (moveOtherAppTaskToFront()) {
            return;
        }
        Activity fallback = findAliveActivityInOtherTask();
        Class<?> target =
                fallback != null ? fallback.getClass() : MainActivity.class;
        Intent intent = new Intent(this, target);
        // REORDER_TO_FRONT brings an existing instance of the target forward within its task
        // instead of stacking a new one. SINGLE_TOP avoids a duplicate when it is already on top.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private boolean moveOtherAppTaskToFront() {
        // getAppTasks lists only this app's own tasks, so another application is never brought
        // forward.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.AppTask> appTasks = am.getAppTasks();
        if (appTasks == null || appTasks.isEmpty()) {
            return false;
        }
        int currentTaskId = getTaskId();
        for (ActivityManager.AppTask appTask : appTasks) {
            ActivityManager.RecentTaskInfo info = appTask.getTaskInfo();
            if (info == null) {
                continue;
            }
            // Negative ids and this activity's own task are skipped, since moving the current task
            // would do nothing.
            int taskId = resolveTaskId(info);
            if (taskId < 0 || taskId == currentTaskId) {
                continue;
            }
            // The top activity is checked first, then the base activity when it is null. A task
            // headed by another instance of this class is skipped so that control does not bounce
            // between two recording hosts.
            ComponentName top =
                    info.topActivity != null ? info.topActivity : info.baseActivity;
            if (top != null
                    && AiRecordWebBridgeActivity.class.getName().equals(top.getClassName())) {
                continue;
            }
            try {
                appTask.moveToFront();
                Log.d(
                        TAG,
                        "Ai灵记 bringOtherTaskToFront moveToFront taskId="
                                + taskId
                                + " top="
                                + (top != null ? top.getClassName() : "null"));
                // The first task that moves without error wins. If moveToFront throws, the loop
                // just tries the next task.
                return true;
            } catch (Exception e) {
                Log.w(TAG, "moveToFront failed, fallback", e);
            }
        }
        return false;
    }

    private static int resolveTaskId(ActivityManager.RecentTaskInfo info) {
        // RecentTaskInfo.taskId is only public from API 29. Older releases read the id field
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.taskId;
        }
        return info.id;
    }

    private Activity findAliveActivityInOtherTask() {
        List<Activity> activities = ActivityLifecycleManager.getInstance().getActivities();
        if (activities == null || activities.isEmpty()) {
            return null;
        }
        int currentTaskId = getTaskId();
        // The list is scanned from its last entry backward, and the first activity that is alive,
        // is not a recording host and is in another task is returned.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            if (activity == null
                    || activity == this
                    || activity.isFinishing()
                    || activity.isDestroyed()) {
                continue;
            }
            if (activity instanceof AiRecordWebBridgeActivity) {
                continue;
            }
            // Activities in this task are skipped because reordering within the current task would
            // not move this activity out of sight.
            if (activity.getTaskId() == currentTaskId) {
                continue;
            }
            return activity;
        }
        return null;
    }

    @Override
    protected void backPress(boolean useCoolDown) {
        // When canDrawOverlay returns false the press is swallowed entirely, and no navigation or
        // finish happens.
        if (!canDrawOverlay(useCoolDown)) {
            // 条件不满足时不响应返回
            return;
        }
        backToPre();
    }

    /**
     * 返回上一页，如果已经是最后一页，则关闭页面
     */
    @Override
    public void backToPre() {
        // Nothing happens until the fragment and its popped web view exist, so an early back press
        // is ignored.
        if (rceWebFragment == null) {
            return;
        }
        BaseWebView webView = rceWebFragment.getPopWebView();
        if (webView == null) {
            return;
        }
        AiRecordManager aiRecordManager = AiRecordManager.getInstance();
        Log.d(TAG, "Ai灵记backToPre: inTranscription=" + aiRecordManager.isInTranscriptionPage()
                + " canGoBack=" + webView.canGoBack());
        // Handled in this order. With an active session on the transcription page, the page's own
        // history goes back through JavaScript. With an active session elsewhere, the host steps
        // aside without finishing. With no session, the web view goes back, or the window closes
        // and the host leaves once no windows are left.
        if (aiRecordManager.hasActiveSession()
                && aiRecordManager.isInTranscriptionPage()) {
            Log.d(TAG, "Ai灵记backToPre444: transcription history.back");
            // Using window.history.back in the page instead of webView.goBack lets the page's own
            // router handle the step.
            webView.evaluateJavascript("window.history.back();", null);
            backToPreCallback(webView);
            return;
        }
        if (aiRecordManager.hasActiveSession()
                && !aiRecordManager.isInTranscriptionPage()) {
            Log.d(TAG, "Ai灵记backToPre333: list, back to main");
            // The method returns here without backToPreCallback, so the page gets no pageGoback
            // notice in this case.
            leaveHostOrFinish();
            return;
        }
        if (webView.canGoBack()) {
            Log.d(TAG, "Ai灵记backToPre000: ");
            webView.goBack();
        } else {
            // closeWindow runs first so that isEmpty reflects the window just removed. The host
            // only leaves when that was the last window.
            closeWindow();
            Log.d(TAG, "Ai灵记backToPre111: ");
            if (rceWebFragment.isEmpty()) {
                Log.d(TAG, "Ai灵记backToPre222: ");
                leaveHostOrFinish();
            }
        }
        backToPreCallback(webView);
    }

    @Override
    public void onNewIntent(Intent intent, ComponentCaller caller) {
        // The task id is refreshed before the new intent is handled, so any logic run by
        // dealOnNewIntent sees the current task.
        setAiMinutesTaskId();
        dealOnNewIntent(intent);
    }

    @Override
    protected void onResume() {
        // Host binding and data refresh run before super.onResume, so they are in place before the
        // base class resumes the page.
        registerBindHost();
        resumeUpdateData();
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean isAiRecordHost() {
        // Always true, which marks this activity to shared code as the host of AI recording pages.
        return true;
    }

    @Override
    public void onWebPageFinished() {
        // aiDialogTag is logged as JSON before and after onAiWebPageFinished, so the two log lines
        // show what that call changed.
        Log.d(
                TAG,
                "Ai灵记 onWebPageFinished: 对应webview页面加载完毕"
                        + GsonUtil.getInstance().objToJson(aiDialogTag));
        onAiWebPageFinished();
        Log.d(
                TAG,
                "Ai灵记 onWebPageFinished: 对应webview页面加载完毕222"
                        + GsonUtil.getInstance().objToJson(aiDialogTag));
    }
}

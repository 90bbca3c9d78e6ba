/*
 * Hosts a bridged web page and adjusts its shell: status bar style, the title bar text for certain
 * page types, the navigation buttons, an approval filter dropdown and a "more" bottom menu. The
 * static launchers put the page type, name, URL and VPN/ticket flags into the Intent extras.
 * receivedTitle later reads the type and name back to choose the title. The approval dropdown
 * sends the chosen public state back to the page through clickNaviAction("listedChange", ...). The
 * "more" menu strips the app_secret parameter from the current URL before it shares, copies or
 * opens that URL outside the app.
 */
package cn.rongcloud.rce.kit.ui.web;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.AndroidBug5497Workaround;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.util.ReUtil;
import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.rce.kit.ui.widget.ApprovalOptionMenu;
import cn.rongcloud.rce.kit.ui.widget.dialog.BottomMenuWebMoreDialog;
import cn.rongcloud.web.BaseWebView;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.gyf.immersionbar.ImmersionBar;
import com.brivario.microapplication.sdk.openapi.calljs.BrowserActiveCallMethod;
import com.brivario.microapplication.sdk.web.BaseBridgeWebActivity;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.tencent.smtt.sdk.WebView;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.util.List;

public class RceWebBridgeActivity extends BaseBridgeWebActivity {

    // 周报
    private static final String WEEKLY_URL = ServerAddressManager.getInstance().getServerAddress().getSkServer().replace("/api", "") + "/explore/weekly";
    // 周报详情
    private static final String WEEKLY_DETAIL_URL = ServerAddressManager.getInstance().getServerAddress().getSkServer().replace("/api", "") + "/explore/weekly/weeklyDetail?id=%s";
    //用户主页
    private static final String USER_HOME_PAGE_URL = ServerAddressManager.getInstance().getServerAddress().getIntranetServer() + "/staff/info?mdmCode=%1$s";
    //电子发票
    private static final String WORKSPACE_INVOICE_URL = ServerAddressManager.getInstance().getServerAddress().getBaseServer().replace("/api", "") + "/explore/invoice";
    //公文服务
    private static final String WORKSPACE_PUBLIC_SERVICE_URL = ServerAddressManager.getInstance().getServerAddress().getBaseServer().replace("/api", "") + "/explore/publicService";
    //服务热线
    private static final String WORKSPACE_SERVICE_HOTLINE_URL = ServerAddressManager.getInstance().getServerAddress().getBaseServer().replace("/api", "") + "/explore/serviceHotline";
    //会议详情
    private static final String MEETING_DETAILS_URL = ServerAddressManager.getInstance().getServerAddress().getBaseServer().replace("/api", "") + "/explore/mobileMeeting/meetingDetail?id=%1$s";
    //会议预约
    private static final String MEETING_SUBSCRIBE_URL = ServerAddressManager.getInstance().getServerAddress().getBaseServer().replace("/api", "") + "/explore/mobileMeeting/subscribeMeeting";
    //审批待办
    private static final String APPROVAL_URL_TODO = ServerAddressManager.getInstance().getServerAddress().getApprovalServer() + "/hub?status=toDealt&code=%1$s";
    //发起审批
    private static final String APPROVAL_URL_APPLY = ServerAddressManager.getInstance().getServerAddress().getApprovalServer() + "/initiate?code=%1$s";
    //制度规范
    private static final String WORKSPACE_RULES_URL = ServerAddressManager.getInstance().getServerAddress().getRulesServer();

    // 审批状态 是否公开
    private String isListedTag;
    // 审批公开
    public static final String TAG_LISTED = "1";
    // 审批不公开
    public static final String TAG_NON_LISTED = "0";
    // 审批公开&不公开
    public static final String TAG_BOTH = "2";

    private String meetingId;
    private String uuidString;
    private Object mObject;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // Runs after the base class has built the page, so the keyboard-resize workaround has a
        // content view to attach to.
        AndroidBug5497Workaround.getInstance().adjustResize(this);
    }

    @Override
    protected void initStatusBarStyle(View viewById) {
        // autoDarkModeEnable switches the status bar icons to a dark style on a light bar colour,
        // and titleBar(viewById) keeps the given title view clear of the status bar.
        ImmersionBar.with(this)
                .statusBarColor(R.color.rce_qr_color_f2f2f7)
                .navigationBarColor(R.color.color_actionbar_bg)
                .autoDarkModeEnable(true)
                .titleBar(viewById)
                .init();
    }

    @Override
    protected void backToPreCallback(BaseWebView baseWebView) {
        // The base back handling runs first. Only a JSBridgeWebView can take the JavaScript call
        // that tells the page it went back, so other web view types skip it.
        super.backToPreCallback(baseWebView);
        if (baseWebView instanceof JSBridgeWebView){
            //通知网页页面返回
            BrowserActiveCallMethod browserActiveCallMethod = new BrowserActiveCallMethod(
                    (JSBridgeWebView) baseWebView
            );
            browserActiveCallMethod.pageGoback(null);
        }
    }

    @Override
    protected boolean receivedTitle(WebView webView, String title) {

        // Both extras are the ones getDefaultIntent stores; either may be null when the activity
        // was started some other way.
        String pageType = getIntent().getStringExtra("web_page_type");
        String webPageName = getIntent().getStringExtra("web_page_name");

        // Only the three listed page types set a fixed or caller-given title and return true; any
        // other type returns false and leaves the title view untouched.
        if (TextUtils.equals(pageType, "rules")) {
            tvNavTitle.setText(R.string.rce_oa_work_rule);
            return true;
        } else if (TextUtils.equals(pageType, "meeting_doc")) {
            tvNavTitle.setText(R.string.rce_meeting_doc);
            return true;
        } else if (TextUtils.equals(pageType, "public_service_details")) {
            // A missing web_page_name gives null here, and TextView.setText(null) shows empty
            // text.
            tvNavTitle.setText(webPageName);
            return true;
        }
        return false;
    }

    @Override
    protected List<Integer> getRightButtonViewIds(String... type) {
        // The passed types are ignored, so the base method is always asked about these four page
        // types.
        return super.getRightButtonViewIds("weekly", "okr", "approval_center_apply", "approval_center_todo");
    }

    @Override
    protected List<Integer> getLeftButtonViewIds(String... type) {
        // The passed types are ignored here as well, and only "weekly" and "okr" are forwarded.
        return super.getLeftButtonViewIds("weekly", "okr");
    }

    /**
     * 创建审批下拉筛选
     */
    @Override
    public void showActionMenu(final String visible) {
        // The view changes are posted to the UI thread, so this method can be called from any
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the value "1" builds the button; any other value, including null, changes
                // nothing and leaves the current right buttons as they are.
                if (TextUtils.equals(visible, "1")) {
                    // The old right buttons are removed first, so repeated calls leave one button
                    // and do not stack copies.
                    removeRightActionButtonViews();

                    // The button is a 36dp white circle with a 24dp icon, so at a density of 2.0
                    // that is a 72px circle around a 48px icon.
                    int dip36 = ScreenUtil.dip2px(RceWebBridgeActivity.this, 36);
                    int dip24 = ScreenUtil.dip2px(RceWebBridgeActivity.this, 24);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dip36, dip36);
                    layoutParams.leftMargin = DensityUtils.dp2px(10);
                    layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    IconBackgroundView iconBackgroundView = new IconBackgroundView(RceWebBridgeActivity.this);
                    iconBackgroundView.setBgColor(Color.WHITE)
                            .setIconSize(dip24, dip24)
                            .setCircle(true)
                            .setIconDrawableId(R.drawable.comm_ic_opt_more)
                            .commit();
                    RceWebBridgeActivity.this.addRightActionButton(iconBackgroundView, layoutParams);
                    iconBackgroundView.setOnClickListener(new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            if (TextUtils.equals(visible, "1")) {
                                // Opens the approval filter dropdown under this button, marking
                                // the current isListedTag.
                                showApprovalCenterOptionMore(RceWebBridgeActivity.this, iconBackgroundView, isListedTag);
                            } else {
                                clickMoreButton();
                            }
                        }
                    });

                }
            }
        });
    }

    @Override
    protected void clickMoreButton() {
        super.clickMoreButton();
        // With no fragment the dialog gets an empty string as its URL.
        String url = rceWebFragment == null ? "" : rceWebFragment.getWebUrl();
        showMoreExtensionBoard(url);
    }

    private void showMoreExtensionBoard(final String url) {
        BottomMenuWebMoreDialog dialog = new BottomMenuWebMoreDialog(this, null, url, new BottomMenuWebMoreDialog.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuWebMoreDialog.ButtonInfo item, int position) {

                // The app_secret query parameter is removed, so the link that is forwarded, copied
                // or opened in a browser does not carry it.
                String shareUrl = ReUtil.removeParam(url, "app_secret");

                // Menu items are matched by their displayed text against the string resources, so
                // the dialog labels must match these resources exactly.
                if (TextUtils.equals(item.buttonText, getString(R.string.qf_txt_send_to_conversation))) {
                    TextMessage textMessage = TextMessage.obtain(shareUrl);
                    Intent intent = new Intent(RceWebBridgeActivity.this, ForwardActivity.class);
                    intent.putExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, true);
                    // The cleaned link is wrapped in a private text message and handed to
                    // ForwardActivity with the single-forward flag set.
                    Message message = Message.obtain("targetId", Conversation.ConversationType.PRIVATE, textMessage);
                    intent.putExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE, message);
                    startActivity(intent, ActivityOptions.makeCustomAnimation(RceWebBridgeActivity.this, R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
                } else if (TextUtils.equals(item.buttonText, getString(R.string.qf_txt_copy_link))) {
                    SystemUtil.copyTextToClipboard(RceWebBridgeActivity.this, shareUrl);
                } else if (TextUtils.equals(item.buttonText, getString(R.string.qf_txt_refresh))) {
                    reloadWebView();
                } else if (TextUtils.equals(item.buttonText, getString(R.string.qf_txt_open_in_browser))) {
                    // This is an ACTION_VIEW intent for the link. NEW_TASK opens the handling app
                    // in its own task, and NO_HISTORY keeps that activity off the back stack once
                    // the user leaves it.
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(Uri.parse(shareUrl));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // startActivity throws ActivityNotFoundException when no installed app can
                    // open the URI, for example when no browser is present; the error is only
                    // logged.
                    try {
                        startActivity(intent, ActivityOptions.makeCustomAnimation(RceWebBridgeActivity.this, R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
                    } catch (Exception e) {
                        e.printStackTrace();
                        //使用浏览器打开失败，没有安装其他浏览器
                        SLog.e("Teams-Log", TAG, "使用浏览器打开失败，没有安装其他浏览器");
                    }
                }

            }

            @Override
            public void dismiss() {

            }
        });
        // A dialog shown while the activity is finishing has no valid window to attach to and can
        // throw, so it is shown only while the activity is alive.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    /**
     * 审批搜索状态下拉
     *
     * @param isListed 是否公开状态
     */
    private void showApprovalCenterOptionMore(Context context, final IconBackgroundView v, String isListed) {
        // A tap on either filter item sends its tag to the page and then closes the popup; a tap
        // on any other view id only closes it.
        final ApprovalOptionMenu pop = new ApprovalOptionMenu(context);
        pop.setOnItemClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View paramView) {
                if (paramView.getId() == R.id.tv_menuitem_listed) {
                    clickNaviAction("listedChange", TAG_LISTED);
                } else if (paramView.getId() == R.id.tv_menuitem_non_listed) {
                    clickNaviAction("listedChange", TAG_NON_LISTED);
                }
                pop.dismiss();
            }
        });
        pop.configApprovalVisibleMenu(isListed);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The x offset is the gap between the button's right edge and the screen width, for
        // example 1080 - 1040 = 40px.
        int width = windowManager.getDefaultDisplay().getWidth();
        pop.showAsDropDown(v, width - v.getRight(), 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The extras written here are read back as web_page_type and web_page_name in receivedTitle.
     * FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-activity Context such as an
     * application context.
     */
    protected static Intent getDefaultIntent(Context context, Class clazz, String webPageType, String webPageName, String url, boolean needVpn, boolean needTicket) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra("web_page_type", webPageType);
        intent.putExtra("web_page_name", webPageName);
        intent.putExtra("web_url", url);
        intent.putExtra("need_vpn", needVpn);
        intent.putExtra("need_ticket", needTicket);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void startActivity(Context context, Class clazz, String webPageType, String webPageName, String url, boolean needVpn, boolean needTicket) {
        // The activity opens with the dialog_right_in / dialog_right_out slide animation, as the
        // other launchers use.
        context.startActivity(getDefaultIntent(context, clazz, webPageType, webPageName, url, needVpn, needTicket),
                ActivityOptions.makeCustomAnimation(context, R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle()
        );
    }

    public static void startActivityForResult(Activity activity, Class clazz, String webPageType, String webPageName, String url, boolean needVpn, boolean needTicket, int requestCode) {
        Intent intent = getDefaultIntent(activity, clazz, webPageType, webPageName, url, needVpn, needTicket);
        // The NEW_TASK bit is cleared because Android sends RESULT_CANCELED at once to a caller
        // whose activity is started for a result in a new task.
        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(intent,
                requestCode,
                ActivityOptions.makeCustomAnimation(activity, R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle()
        );
    }

    public static void startActivityMeeting(Context context, Class clazz, String meetingId) {
        // A meeting page gets no name, no URL and neither VPN nor ticket; only the meeting id is
        // added, as the "meetingId" extra.
        Intent intent = getDefaultIntent(context, clazz, "meeting_details", "", "", false, false);
        intent.putExtra("meetingId", meetingId);
        context.startActivity(intent,
                ActivityOptions.makeCustomAnimation(context, R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle()
        );
    }

    @Override
    protected void leaveHostOrFinish() {
        // When opened from "AiMinutes", the whole task is first moved to the background, and then
        // the activity is finished as in every other case.
        if (TextUtils.equals(fromOrigin, "AiMinutes")) {
            RceWebBridgeActivity.this.moveTaskToBack(true);
        }
        finish();
        // This call comes right after finish() so that the bottom slide animation replaces the
        // default exit animation.
        overridePendingTransition(cn.rongcloud.common.R.anim.dialog_bottom_in, cn.rongcloud.common.R.anim.dialog_bottom_out);
    }
}

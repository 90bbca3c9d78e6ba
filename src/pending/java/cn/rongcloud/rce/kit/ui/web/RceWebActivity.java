package cn.rongcloud.rce.kit.ui.web;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.FileUtil;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.ReUtil;
import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.rce.kit.ui.rtc.JoinMeetingActivity;
import cn.rongcloud.rce.kit.ui.widget.ApprovalOptionMenu;
import cn.rongcloud.rce.kit.ui.widget.dialog.BottomMenuWebMoreDialog;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.brivario.biometric.AuthErrorCode;
import com.brivario.biometric.BiometricViewModel;
import com.brivario.biometric.R;
import com.brivario.password.PasswordViewModel;
import com.brivario.teamslib.config.UniformAuth;
import com.brivario.teamslib.vpn.event.BaseVpnPageEvent;
import com.brivario.teamslib.vpn.event.BytesCounterEvent;
import com.brivario.teamslib.vpn.event.BytesStrCounterEvent;
import com.brivario.teamslib.vpn.event.SpeedCounterEvent;
import com.brivario.vpn.VpnViewModel;
import com.quavetia.vpnclient.sdk.usersdk.LoginState;
import com.tencent.smtt.sdk.WebView;
import com.xuexiang.xaop.util.PermissionUtils;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.event.Event;
import io.rong.imkit.event.uievent.PageEvent;
import io.rong.imkit.model.ApprovalUrlInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.rcelib.GetWayTask;
import io.rong.imkit.rcelib.VpnTask;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Overrides hooks of the base web activity; the boolean hooks return true when this class has
 * dealt with the case itself and false to leave it unhandled here. Every hook re-reads the
 * activity's current intent, so extras rewritten at runtime (see onMeetingSummary) change how
 * later hooks behave.
 */
public class RceWebActivity extends cn.rongcloud.web.BaseWebActivity {
    /**
     * Public, static and mutable, keyed by integer codes 100 to 112 plus 301. Most values are the
     * same web_page_type strings this class branches on, such as weekly, cycle, invoice, rules,
     * moxueyuan and vpn; 102 and 301 share the value approval_center_apply, so looking a code up
     * by its value does not give a unique key.
     */
    public static Map<Integer, String> pageTypeMap;

    static {
        // Filled once in the static initializer, when the class is first loaded.
        pageTypeMap = new HashMap<>();
        pageTypeMap.put(100, "考勤");
        pageTypeMap.put(101, "weekly");
        pageTypeMap.put(102, "approval_center_apply");
        pageTypeMap.put(103, "cycle");
        pageTypeMap.put(104, "内推");
        pageTypeMap.put(105, "invoice");
        pageTypeMap.put(106, "rules");
        pageTypeMap.put(107, "moxueyuan");
        pageTypeMap.put(108, "service_hotline");
        pageTypeMap.put(109, "vpn");
        pageTypeMap.put(110, "public_service");
        pageTypeMap.put(111, "okr");
        pageTypeMap.put(112, "信息安全");
        pageTypeMap.put(301, "approval_center_apply");// 申请

    }

    /**
     * 周报列表及周报详情
     */
    private static final String WEEKLY_URL = ServerAddressManager.getInstance().getServerAddress().getSkServer()
        .replace("/api", "").concat("/explore/weekly");
    /**
     * All URL constants below are computed at class load from ServerAddressManager, so the server
     * address must already be set when this class is first touched. String.replace removes every
     * occurrence of /api in the base address, not only a trailing one, before the path is
     * appended; %s here receives the web_page_id extra.
     */
    private static final String WEEKLY_DETAIL_URL = ServerAddressManager.getInstance().getServerAddress().getSkServer()
        .replace("/api", "").concat("/explore/weekly/weeklyDetail?id=%s");

    /**
     * 获取用户主页地址
     */
    private static final String USER_HOME_PAGE_URL = ServerAddressManager.getInstance().getServerAddress()
        .getIntranetServer().concat("/staff/info?mdmCode=%1$s");

    /**
     * 工作台发票页面地址，不需要用户当前vpn登录状态
     */
    private static final String WORKSPACE_INVOICE_URL = ServerAddressManager.getInstance().getServerAddress()
        .getBaseServer().replace("/api", "").concat("/explore/invoice");

    /**
     * 工作台政务服务页面地址
     */
    private static final String WORKSPACE_PUBLIC_SERVICE_URL = ServerAddressManager.getInstance().getServerAddress()
        .getBaseServer().replace("/api", "").concat("/explore/publicService");

    /**
     * 工作台工作台服务热线页面地址
     */
    private static final String WORKSPACE_SERVICE_HOTLINE_URL = ServerAddressManager.getInstance().getServerAddress()
        .getBaseServer().replace("/api", "").concat("/explore/serviceHotline");

    /**
     * 会议详情页面地址
     */

    private static final String MEETING_DETAILS_URL = ServerAddressManager.getInstance().getServerAddress()
        .getBaseServer().replace("/api", "").concat("/explore/mobileMeeting/meetingDetail?id=%1$s");

    /**
     * 预约会议页面地址
     */
    private static final String MEETING_SUBSCRIBE_URL = ServerAddressManager.getInstance().getServerAddress()
        .getBaseServer().replace("/api", "").concat("/explore/mobileMeeting/subscribeMeeting");
    /**
     * 审批中心待办地址，参数为code
     */
    private static final String APPROVAL_URL_TODO =
        ServerAddressManager.getInstance().getServerAddress().getApprovalServer().concat("/hub?status=toDealt&code=%1$s");

    /**
     * 审批中心申请地址，参数使用网关token
     */
    private static final String APPROVAL_URL_APPLY =
        ServerAddressManager.getInstance().getServerAddress().getApprovalServer().concat("/initiate?code=%1$s");

    /**
     * Unlike the other workspace addresses, the rules server address is used as is, with no /api
     * stripping and no path appended.
     */
    private static final String WORKSPACE_RULES_URL = ServerAddressManager.getInstance().getServerAddress()
        .getRulesServer();

    /**
     * Fallback used by parseActionTextColor when a configured color is empty or cannot be parsed.
     */
    private static final String defaultActionBarTextColor = "#4273F6";
    private VpnViewModel vpnViewModel;
    private PasswordViewModel passwordViewModel;
    private BiometricViewModel biometricViewModel;
    /**
     * Set to false at the start of every biometric result and to true only when the user accepts
     * the password fallback offered after a fingerprint lockout.
     */
    private boolean isTooMany;
    /**
     * Copied from a successful password verify event; when true, the next biometric success marks
     * fingerprint auth as opened, and a success or lockout then clears it so it is consumed once.
     */
    private boolean isStartFinger;
    /**
     * Holds TAG_BOTH or the code of the single approval entry, chosen when the approval URL event
     * arrives, and is read again each time the approval option menu is opened.
     */
    private String isListedTag;

    /**
     * These three codes serve both as the visible argument of showActionMenu and as approval
     * listing codes placed into the approval URLs.
     */
    public final static String TAG_NON_LISTED = "0";
    public final static String TAG_LISTED = "1";
    public final static String TAG_BOTH = "2";

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // The base setup runs first; registering with EventBus here is what lets the
        // onEventMainThread handlers receive the asynchronous URL results requested later.
        super.createApp(savedInstanceState);
        EventBus.getDefault().register(this);
        // The view models are only created with the g:nss permission, so without it
        // biometricViewModel, passwordViewModel and vpnViewModel stay null; the approval bridge's
        // openVpnTips reaches startConnectTrustVpn only after isOpenTrustVpn checks this same
        // permission.
        if (UniformAuth.getInstance().hasPermission("g:nss")) {
            bindBiometricViewModel();
            bindPasswordViewModel();
            bindVpnViewModel();
        }
    }

    /**
     * Reacts to each fingerprint result: a success connects the VPN, a lockout or
     * too-many-attempts result either shows a toast or offers the password path, and any other
     * code just shows its message.
     */
    private void bindBiometricViewModel() {
        biometricViewModel = new ViewModelProvider(this).get(BiometricViewModel.class);
        biometricViewModel.getOperatorLiveData().observe(this, new Observer<AuthErrorCode>() {
            @Override
            public void onChanged(AuthErrorCode errorCode) {
                isTooMany = false;
                // On success, a flow started from the password screen (isStartFinger) and a
                // first-ever use both record fingerprint auth as opened; the first-use case also
                // stores the not-first flag so it is taken only once, after which the VPN
                // connection starts.
                if (errorCode == AuthErrorCode.BIOMETRIC_SUCCESS) {
                    if (isStartFinger) {
                        biometricViewModel.openFingerAuthSuccess();
                        isStartFinger = false;
                    }
                    if (biometricViewModel.isFingerFirstOpen()) {
                        // 指纹认证从未打开过
                        biometricViewModel.saveFingerNoFirstOpen();
                        biometricViewModel.openFingerAuthSuccess();
                    }
                    connectVpn();
                    // Reports click_snow_trust with from-web and finger; the password paths report
                    // password instead, so the method used can be told apart.
                    RadarUtils.getInstance().onEventVersion2("click_snow_trust", "from-web", "finger");
                } else if (errorCode == AuthErrorCode.ERROR_LOCKOUT
                    || errorCode == AuthErrorCode.BIOMETRIC_ERROR_TIMES_TOO_MANY) {
                    // 指纹识别被锁定或尝试次数过多
                    if (isStartFinger) {
                        isStartFinger = false;
                        ToastUtil.showToast(errorCode.getErrorMsg());
                    } else if (biometricViewModel.isFingerFirstOpen()) {
                        ToastUtil.showToast(errorCode.getErrorMsg());
                    } else {
                        DialogUtils.alert(RceWebActivity.this, "",
                                BaseApplication.getContext().getString(R.string.qf_txt_biometric_finger_fail_times_too_many),
                                new PromptDialog.OnPromptButtonClickedListener() {
                                    @Override
                                    public void onPositiveButtonClicked() {
                                        // 提供指纹校验失败次数过多，直接使用密码认证
                                        isTooMany = true;
                                        // The true argument matches the isPasswordSet flag the
                                        // password observer passes, so verification starts on the
                                        // assumption that a security password already exists.
                                        passwordViewModel.startVerify(RceWebActivity.this, true);
                                    }

                                    @Override
                                    public void onNegativeButtonClicked() {
                                    }
                                }).show();
                    }
                } else if (errorCode == AuthErrorCode.BIOMETRIC_ERROR_TIMES_TOO_MANY) {
                    passwordViewModel.startVerify(RceWebActivity.this, true);
                } else {
                    // Every remaining code only shows its own error message and leaves the connect
                    // chain where it is.
                    ToastUtil.showToast(errorCode.getErrorMsg());
                }
            }
        });
    }

    /**
     * Drives the password step: a set-password event starts verification with the reported set
     * flag, and a verify success either asks whether to turn on fingerprint auth or connects at
     * once. A failed verify event does nothing here.
     */
    private void bindPasswordViewModel() {
        passwordViewModel = new ViewModelProvider(this).get(PasswordViewModel.class);
        passwordViewModel.getPageEventLiveData().observe(this, new Observer<PageEvent>() {
            @Override
            public void onChanged(PageEvent event) {
                if (event instanceof Event.SaftyPwdSetEvent) {
                    Event.SaftyPwdSetEvent saftyPwdSetEvent = (Event.SaftyPwdSetEvent) event;
                    boolean isPasswordSet = saftyPwdSetEvent.success;
                    passwordViewModel.startVerify(RceWebActivity.this, isPasswordSet);
                } else if (event instanceof Event.SaftyPwdVerifyEvent) {
                    Event.SaftyPwdVerifyEvent saftyPwdVerifyEvent = (Event.SaftyPwdVerifyEvent) event;
                    if (saftyPwdVerifyEvent.success) {
                        isStartFinger = saftyPwdVerifyEvent.isStartFinger;
                        // The offer to enable fingerprint appears when the user asked for it from
                        // the password screen or when fingerprint auth has never been opened;
                        // otherwise the VPN connects straight away.
                        if (isStartFinger || biometricViewModel.isFingerFirstOpen()) {
                            DialogUtils.confirm(RceWebActivity.this, "",
                                    getString(cn.rongcloud.rce.kit.R.string.qf_txt_biometric_finger_dialog_verify_open),
                                    new PromptDialog.OnPromptButtonClickedListener() {
                                        @Override
                                        public void onPositiveButtonClicked() {
                                            // Accepting starts fingerprint verification, and the
                                            // biometric observer then connects the VPN on success,
                                            // so connectVpn is not called here.
                                            biometricViewModel.startVerify(RceWebActivity.this);
                                        }

                                        @Override
                                        public void onNegativeButtonClicked() {
                                            // Declining stores the not-first flag, so the offer is
                                            // not shown again on a later password success unless
                                            // isStartFinger is set, and then connects with the
                                            // password alone.
                                            biometricViewModel.saveFingerNoFirstOpen();
                                            connectVpn();
                                            RadarUtils.getInstance().onEventVersion2("click_snow_trust", "from-switch", "password");
                                        }
                                    }).show();
                        } else {
                            connectVpn();
                            RadarUtils.getInstance().onEventVersion2("click_snow_trust", "from-web", "password");
                        }
                    }
                }
            }
        });
    }

    /**
     * bindTrust is called before any observer is attached. The loading LiveData toggles the
     * progress view, the operation LiveData follows the login and connect states, and the toast
     * LiveData shows server error messages.
     */
    private void bindVpnViewModel() {
        vpnViewModel = new ViewModelProvider(this).get(VpnViewModel.class);
        vpnViewModel.bindTrust();
        vpnViewModel.getLoadingLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isLoading) {
                if (isLoading) {
                    showProgress();
                } else {
                    cancelProgress();
                }
            }
        });
        vpnViewModel.getVpnOperationLiveData().observe(this, new Observer<VpnViewModel.VpnOperation>() {
            @Override
            public void onChanged(VpnViewModel.VpnOperation operation) {
                updateMessage(-1);
                if (operation == VpnViewModel.VpnOperation.START_LOGIN) {
                    updateMessage(cn.rongcloud.rce.kit.R.string.qf_txt_vpn_start_login);
                } else if (operation == VpnViewModel.VpnOperation.LOGINING) {
                    updateMessage(cn.rongcloud.rce.kit.R.string.qf_txt_vpn_logining);
                } else if (operation == VpnViewModel.VpnOperation.LOGIN_SUCCESS) {
                    updateMessage(cn.rongcloud.rce.kit.R.string.qf_txt_vpn_login_success);
                } else if (operation == VpnViewModel.VpnOperation.ZTNA_FAIL) {
                    // Each failure, disconnect or logout clears both verify-success flags, so the
                    // next startConnectTrustVpn asks for fingerprint or password again instead of
                    // connecting straight away.
                    updateMessage(cn.rongcloud.rce.kit.R.string.qf_txt_vpn_login_fail);
                    passwordViewModel.setPasswordVerifySuccess(false);
                    biometricViewModel.setFingerVerifySuccess(false);
                } else if (operation == VpnViewModel.VpnOperation.SPA_FAIL) {
                    updateMessage(cn.rongcloud.rce.kit.R.string.qf_txt_vpn_login_fail);
                    passwordViewModel.setPasswordVerifySuccess(false);
                    biometricViewModel.setFingerVerifySuccess(false);
                } else if (operation == VpnViewModel.VpnOperation.LOGIN_FAIL) {
                    updateMessage(cn.rongcloud.rce.kit.R.string.qf_txt_vpn_login_fail);
                    passwordViewModel.setPasswordVerifySuccess(false);
                    biometricViewModel.setFingerVerifySuccess(false);
                } else if (operation == VpnViewModel.VpnOperation.START_CONNECT) {
                    updateMessage(cn.rongcloud.rce.kit.R.string.qf_txt_vpn_start_connect);
                } else if (operation == VpnViewModel.VpnOperation.CONNECTING) {
                    updateMessage(cn.rongcloud.rce.kit.R.string.qf_txt_vpn_connecting);
                } else if (operation == VpnViewModel.VpnOperation.CONNECTED) {
                    updateMessage(cn.rongcloud.rce.kit.R.string.qf_txt_vpn_connected);
                    // A Handler built with no arguments uses the current thread's looper; LiveData
                    // observers run on the main thread, so the reload runs there 1000 ms after the
                    // connected state is reported.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reloadWebView();
                        }
                    }, 1000);
                } else if (operation == VpnViewModel.VpnOperation.CONNECT_FAIL) {
                    updateMessage(cn.rongcloud.rce.kit.R.string.qf_txt_vpn_connect_fail);
                } else if (operation == VpnViewModel.VpnOperation.RECONNECTING) {
                    updateMessage(cn.rongcloud.rce.kit.R.string.qf_txt_vpn_reconnecting);
                } else if (operation == VpnViewModel.VpnOperation.RECONNECTED) {
                    updateMessage(cn.rongcloud.rce.kit.R.string.qf_txt_vpn_reconnected);
                } else if (operation == VpnViewModel.VpnOperation.RECONNECT_FAIL) {
                    updateMessage(cn.rongcloud.rce.kit.R.string.qf_txt_vpn_reconnect_fail);
                } else if (operation == VpnViewModel.VpnOperation.DISCONNECT) {
                    updateMessage(cn.rongcloud.rce.kit.R.string.qf_txt_vpn_disconnect);
                    passwordViewModel.setPasswordVerifySuccess(false);
                    biometricViewModel.setFingerVerifySuccess(false);
                } else if (operation == VpnViewModel.VpnOperation.LOGOUT) {
                    updateMessage(cn.rongcloud.rce.kit.R.string.qf_txt_vpn_logout);
                    passwordViewModel.setPasswordVerifySuccess(false);
                    biometricViewModel.setFingerVerifySuccess(false);
                }
            }
        });
        vpnViewModel.getVpnCounterLiveData().observe(this, new Observer<BaseVpnPageEvent>() {
            @Override
            public void onChanged(BaseVpnPageEvent basePageEvent) {
                if (basePageEvent instanceof BytesCounterEvent) {
                    String bytes = ((BytesCounterEvent) basePageEvent).string;
                } else if (basePageEvent instanceof BytesStrCounterEvent) {
                    String strTx = ((BytesStrCounterEvent) basePageEvent).string;
                } else if (basePageEvent instanceof SpeedCounterEvent) {
                    String strRx = ((SpeedCounterEvent) basePageEvent).string;
                }
            }
        });
        vpnViewModel.getToastLiveData().observe(this, new Observer<ErrorCodeResult>() {
            @Override
            public void onChanged(ErrorCodeResult errorCodeResult) {
                ToastUtil.showToast(errorCodeResult.errorMsg);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in createApp so the event handlers stop receiving events
        // once the activity is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void loadDataPre(cn.rongcloud.web.BaseWebView webView) {
        // Both bridges are created per call and bound to this activity; page scripts reach them by
        // the names approval and jsBridge, and the two classes expose different behavior for
        // methods with the same name.
        webView.addJavascriptInterface(new ApprovalJsBridgeInterface(RceWebActivity.this), "approval");
        webView.addJavascriptInterface(new JsBridgeInterface(RceWebActivity.this), "jsBridge");
    }

    /**
     * Picks the URL for page types that need the VPN. cloud_doc, rules and meeting_doc share the
     * cloud doc request and the two approval types share the approval request; these return at
     * once and finish in the matching event handler. Every other type reaches getTicket, by
     * default with the web_url extra.
     */
    @Override
    protected void needVpnTelnetSuccess(String webPageType) {
        String url = getIntent().getStringExtra("web_url");
        if (TextUtils.equals(webPageType, "cloud_doc")) {
            // 云文档页面
            requestCloudDocEnterUrl();
            return;
        } else if (TextUtils.equals(webPageType, "rules")) {
            // 工作规则
            requestCloudDocEnterUrl();
            return;
        } else if (TextUtils.equals(webPageType, "meeting_doc")) {
            // 视频会议纪要文档页面
            requestCloudDocEnterUrl();
            return;
        } else if (TextUtils.equals(webPageType, "weekly")) {
            // 有可能是周报列表或周报详情
            url = getIntent().getStringExtra("web_url");
            // Weekly pages prefer an explicit web_url, then a detail page for web_page_id, then
            // the list. For example, no web_url and a web_page_id of 42 give the weekly detail
            // address ending in weeklyDetail?id=42.
            if (TextUtils.isEmpty(url)) {
                String pageId = getIntent().getStringExtra("web_page_id");
                if (TextUtils.isEmpty(pageId)) {
                    url = WEEKLY_URL;
                } else {
                    url = String.format(WEEKLY_DETAIL_URL, pageId);
                }

            }
        } else if (TextUtils.equals(webPageType, "user_home_page")) {
            String mdmCode = getIntent().getStringExtra(CommonConstant.ContactConst.USER_MDMCODE);
            // If the mdmCode extra is missing, String.format writes the text null into the
            // address.
            url = String.format(USER_HOME_PAGE_URL, mdmCode);
        } else if (TextUtils.equals(webPageType, "approval_center_todo")) {
            // 待办
            requestApprovalCenterUrl();
            return;
        } else if (TextUtils.equals(webPageType, "approval_center_apply")) {
            // 申请
            requestApprovalCenterUrl();
            return;
        }

        getTicket(url);
    }

    /**
     * Handles the page types that load without a VPN and returns true for them; any other type
     * returns false. moxueyuan only starts an asynchronous request here, and its URL arrives later
     * through the GetMoxueyuanUrlEvent handler.
     */
    @Override
    protected boolean noVpnInterceptor(String pageTypeTxt) {
        if (TextUtils.equals(pageTypeTxt, "meeting_details")) {
            // 会议详情
            String meetingId = getIntent().getStringExtra("meetingId");
            String url = String.format(MEETING_DETAILS_URL, meetingId);
            getTicket(url);
        } else if (TextUtils.equals(pageTypeTxt, "meeting_subscribe")) {
            getTicket(MEETING_SUBSCRIBE_URL);
        } else if (TextUtils.equals(pageTypeTxt, "moxueyuan")) {
            requestMoxueyuanH5Sso();
        } else if (TextUtils.equals(pageTypeTxt, "cycle")) {
            // cycle pages load whatever web_url the launching intent carried.
            String url = getIntent().getStringExtra("web_url");
            getTicket(url);
        } else if (TextUtils.equals(pageTypeTxt, "invoice")) {
            getTicket(WORKSPACE_INVOICE_URL);
        } else if (TextUtils.equals(pageTypeTxt, "public_service")) {
            getTicket(WORKSPACE_PUBLIC_SERVICE_URL);
        } else if (TextUtils.equals(pageTypeTxt, "service_hotline")) {
            getTicket(WORKSPACE_SERVICE_HOTLINE_URL);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected boolean receivedTitle(WebView view, String title) {
        // Fixed titles are used for rules and meeting_doc, and public_service_details shows the
        // web_page_name extra; returning false for any other type leaves the page's own title in
        // place.
        String webPageType = getIntent().getStringExtra("web_page_type");
        String webPageName = getIntent().getStringExtra("web_page_name");
        if (TextUtils.equals(webPageType, "rules")) {
            tvNavTitle.setText(cn.rongcloud.rce.kit.R.string.rce_oa_work_rule);
            return true;
        }
        if (TextUtils.equals(webPageType, "meeting_doc")) {
            tvNavTitle.setText(cn.rongcloud.rce.kit.R.string.rce_meeting_doc);
            return true;
        }
        if (TextUtils.equals(webPageType, "public_service_details")) {
            tvNavTitle.setText(webPageName);
            return true;
        }
        return false;
    }

    @Override
    protected void onWebPageFinished(cn.rongcloud.web.BaseWebView webView, String url) {
    }

    @Override
    protected boolean dealShouldOverrideUrlLoading(WebView view, String url) {
        String webPageType = getIntent().getStringExtra("web_page_type");
        String defaultUrl = getIntent().getStringExtra("web_url");
        // For cloud_doc the redirect back to web_url happens only when that extra is non-empty;
        // with no web_url, a /recent URL on a cloud_doc page falls through and returns false.
        if (!TextUtils.isEmpty(defaultUrl)) {
            if (url.contains("/recent")) {
                if (TextUtils.equals(webPageType, "cloud_doc")) {
                    getTicket(defaultUrl);
                    return true;
                }
            }
        }
        if (url.contains("/recent") && TextUtils.equals(webPageType, "rules")) {
            // rules pages return to the fixed rules server address rather than to web_url.
            getTicket(WORKSPACE_RULES_URL);
            return true;
        } else if (url.contains("/recent") && TextUtils.equals(webPageType, "meeting_doc")) {
            getTicket(defaultUrl);
            return true;
        }

        return false;
    }

    private void requestCloudDocEnterUrl() {
        // showLoading is paired with cancelLoading, which the GetCloudDocUrlEvent handler calls
        // first whether the request succeeded or failed; the empty argument is passed as is.
        showLoading();
        VpnTask.getInstance().getCloudDocUrl("");
    }

    private void requestApprovalCenterUrl() {
        // Its result arrives as GetApprovalUrlEvent, whose handler hides the loading view before
        // building the URL.
        showLoading();
        VpnTask.getInstance().getApprovalUrl("");
    }

    private void requestMoxueyuanH5Sso() {
        // Its result arrives as GetMoxueyuanUrlEvent; this request goes through GetWayTask, not
        // VpnTask.
        showLoading();
        GetWayTask.getInstance().getMoxueyuanH5Sso("");
    }

    /**
     * Runs on the main thread, as the ThreadMode says, so it can touch views; on failure a toast
     * appears only when an error code was supplied.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.GetMoxueyuanUrlEvent moxueyuanUrlEvent) {
        cancelLoading();
        if (moxueyuanUrlEvent.isSuccess) {
            getTicket(moxueyuanUrlEvent.url);
        } else {
            if (moxueyuanUrlEvent.rceErrorCode != null) {
                ToastUtil.showToast(moxueyuanUrlEvent.rceErrorCode.getValue());
            }
        }
    }

    /**
     * On success the redirectUrl from the response is loaded through getTicket, and on failure the
     * error code's message is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final RouterEvent.GetCloudDocUrlEvent event) {
        cancelLoading();
        if (event.isSuccess) {
            String url = event.cloudDocUrlInfo.redirectUrl;
            getTicket(url);
            Log.d(TAG," 文档onEventMainThread: redirectUrl："+url);
        } else {
            ToastUtil.showToast(event.rceErrorCode.getMessage());
        }
    }


    /**
     * Chooses the listing code for the approval page: more than one entry gives TAG_BOTH, exactly
     * one gives that entry's own code. The single-entry branch reads index 0, so the list must
     * hold at least one element.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.GetApprovalUrlEvent event) {
        cancelLoading();
        if (event.isSuccess) {
            String webPageType = getIntent().getStringExtra("web_page_type");
            List<ApprovalUrlInfo> approvalUrlInfos = event.approvalUrlInfos;
            // This starting value is replaced in both branches below; it does not survive to the
            // load call.
            isListedTag = TAG_LISTED;
            if (approvalUrlInfos.size() > 1) {
                isListedTag = TAG_BOTH;
            } else {
                isListedTag = approvalUrlInfos.get(0).code;
            }
            loadApprovalCenterUrl(webPageType, isListedTag);
        } else {
            ToastUtil.showToast(event.rceErrorCode.getMessage());
        }
    }

    /**
     * TAG_BOTH is turned into TAG_LISTED before it goes into a URL; for example two approval
     * entries give 2, which loads with code 1, while isListedTag keeps 2 for the menu. A non-empty
     * web_url extra overrides the built address.
     */
    private void loadApprovalCenterUrl(String pageType, String code) {
        if (TextUtils.equals(code, TAG_BOTH)) {
            code = TAG_LISTED;
        }
        String url = getIntent().getStringExtra("web_url");
        if (TextUtils.equals(pageType, "approval_center_todo")) {
            if (TextUtils.isEmpty(url)) {
                url = String.format(APPROVAL_URL_TODO, code);
            }
            showActionMenu(TAG_NON_LISTED);
        } else if (TextUtils.equals(pageType, "approval_center_apply")) {
            if (TextUtils.isEmpty(url)) {
                // The apply template has a single %1$s, which takes the first argument, the
                // gateway token; the code argument after it is not placed into the address.
                url = String.format(APPROVAL_URL_APPLY, CacheManager.getInstance().getGetWayToken(), code);
            }
            showActionMenu(TAG_LISTED);
        }

        // A page type that is neither approval type still reaches getTicket, with the web_url
        // extra unchanged.
        getTicket(url);
    }

    @Override
    protected List<Integer> getRightButtonViewIds(String... webPageTypes) {
        // The passed webPageTypes are ignored; the base method is always given these four fixed
        // types for right buttons.
        return super.getRightButtonViewIds("weekly", "okr", "approval_center_apply", "approval_center_todo");
    }

    @Override
    protected List<Integer> getLeftButtonViewIds(String... webPageTypes) {
        // Likewise fixed: only weekly and okr are passed for left buttons.
        return super.getLeftButtonViewIds("weekly", "okr");
    }

    private void showActionMenu(final String visible) {
        // Wrapped in runOnUiThread because the approval bridge's showMenu also calls this; when
        // already on the UI thread the runnable runs at once. Existing right buttons are removed
        // first, so repeated calls leave a single more button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.equals(visible, TAG_LISTED)) {
                    removeRightActionButtonViews();
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = DensityUtils.dp2px(12);
                    params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    final ImageButton imageButton = new ImageButton(RceWebActivity.this);
                    imageButton.setImageResource(cn.rongcloud.common.R.drawable.comm_ic_opt_more);
                    addRightActionButton(imageButton, params);
                    imageButton.setOnClickListener(new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            if (TextUtils.equals(visible, TAG_LISTED)) {
                                // Reads the isListedTag field at click time, so the menu reflects
                                // the most recent approval response rather than the value when the
                                // button was made.
                                showAprrovalCenterOptionMore(RceWebActivity.this, imageButton, isListedTag);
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
        // Shares the address currently shown in the WebView, not the one the page was opened with.
        showMoreExtensionBoard(getUrl());
    }

    /**
     * 显示更多扩展面板
     */
    private void showMoreExtensionBoard(final String url) {
        BottomMenuWebMoreDialog bottomMenuWebMoreDialog = new BottomMenuWebMoreDialog(this, null, url, new BottomMenuWebMoreDialog.BottomDialogListener() {

            @Override
            public void dismiss() {
            }

            @Override
            public void onItemClick(BottomMenuWebMoreDialog.ButtonInfo buttonInfo, int position) {
                String url1 = ReUtil.removeParam(url, "app_secret");
                if (TextUtils.equals(buttonInfo.buttonText, "发送至会话")) {
                    // 发送至会话
                    TextMessage textMessage = TextMessage.obtain(url1);
                    // 跳转到消息转发界面
                    Intent intent = new Intent(RceWebActivity.this, ForwardActivity.class);
                    intent.putExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, true);
                    // The link is wrapped as a text message inside a private-conversation Message
                    // and handed to ForwardActivity as a single forward.
                    intent.putExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE, Message.obtain("targetId", Conversation.ConversationType.PRIVATE, textMessage));
                    startActivity(intent, ActivityOptions.makeCustomAnimation(RceWebActivity.this, cn.rongcloud.rce.kit.R.anim.dialog_right_in, cn.rongcloud.rce.kit.R.anim.dialog_right_out).toBundle());
                } else if (TextUtils.equals(buttonInfo.buttonText, "复制链接")) {
                    // 复制链接
                    SystemUtil.copyTextToClipboard(RceWebActivity.this, url1);
                } else if (TextUtils.equals(buttonInfo.buttonText, "刷新")) {
                    // 刷新
                    reloadWebView();
                } else if (TextUtils.equals(buttonInfo.buttonText, "浏览器打开")) {
                    // 系统处理
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url1));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // If no activity can handle the view intent, startActivity throws; the catch
                    // logs it and the menu simply closes with nothing opened.
                    try {
                        startActivity(intent, ActivityOptions.makeCustomAnimation(RceWebActivity.this, cn.rongcloud.rce.kit.R.anim.dialog_right_in, cn.rongcloud.rce.kit.R.anim.dialog_right_out).toBundle());
                    } catch (Exception e) {
                        e.printStackTrace();
                        SLog.e("Teams-Log", TAG, "使用浏览器打开失败，没有安装其他浏览器");
                    }
                }
            }
        });

        // The dialog is not shown once the activity is finishing, since a dialog needs a live
        // window to attach to.
        if (!isFinishing()) {
            bottomMenuWebMoreDialog.show();
        }
    }

    /**
     * The two menu items send listedChange with 1 or 0 to the page through clickNaviAction; the
     * menu is dismissed after any tap, including on other views.
     */
    private void showAprrovalCenterOptionMore(Context context, final ImageButton anchorView, String isListedTag) {

        final ApprovalOptionMenu menu = new ApprovalOptionMenu(context);
        menu.setOnItemClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (v.getId() == cn.rongcloud.rce.kit.R.id.tv_menuitem_listed) {
                    clickNaviAction("listedChange", "1");
                } else if (v.getId() == cn.rongcloud.rce.kit.R.id.tv_menuitem_non_listed) {
                    clickNaviAction("listedChange", "0");
                }
                menu.dismiss();
            }
        });

        menu.configApprovalVisibleMenu(isListedTag);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        // The x offset is the screen width minus the anchor's right edge; for example a width of
        // 1080 and a right edge of 1040 give 40 pixels.
        menu.showAsDropDown(anchorView, width - anchorView.getRight(), 0);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an activity,
     * such as the application context.
     */
    protected static Intent getDefaultIntent(Context context, Class clazz, String tag, String url, boolean needVpn) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra("web_page_type", tag);
        intent.putExtra("web_url", url);
        intent.putExtra("need_vpn", needVpn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Also carries web_page_name, which receivedTitle shows for public_service_details, and
     * need_ticket.
     */
    protected static Intent getDefaultIntent(Context context, Class clazz, String tag, String title, String url, boolean needVpn, boolean needTicket) {
        Intent intent = new Intent(context, clazz);
        intent.putExtra("web_page_type", tag);
        intent.putExtra("web_page_name", title);
        intent.putExtra("web_url", url);
        intent.putExtra("need_vpn", needVpn);
        intent.putExtra("need_ticket", needTicket);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void startActivity(Context context, Class clazz, String tag, String title, String url, boolean needVpn, boolean needTicket) {
        Intent intent = getDefaultIntent(context, clazz, tag, title, url, needVpn, needTicket);
        context.startActivity(intent, ActivityOptions.makeCustomAnimation(context, cn.rongcloud.rce.kit.R.anim.dialog_right_in, cn.rongcloud.rce.kit.R.anim.dialog_right_out).toBundle());
    }

    public static void startActivityForResult(Activity context, Class clazz, String tag, String title, String url, boolean needVpn, boolean needTicket, int requestCode) {
        Intent intent = getDefaultIntent(context, clazz, tag, title, url, needVpn, needTicket);
        context.startActivityForResult(intent, requestCode, ActivityOptions.makeCustomAnimation(context, cn.rongcloud.rce.kit.R.anim.dialog_right_in, cn.rongcloud.rce.kit.R.anim.dialog_right_out).toBundle());
    }

    /**
     * Opens with an empty title and URL and no VPN; noVpnInterceptor later builds the meeting
     * details address from the meetingId extra added here.
     */
    public static void startActivityMeeting(Context context, Class clazz, String meetingId) {
        Intent intent = getDefaultIntent(context, clazz, "meeting_details", "", "", false, false);
        intent.putExtra("meetingId", meetingId);
        context.startActivity(intent, ActivityOptions.makeCustomAnimation(context, cn.rongcloud.rce.kit.R.anim.dialog_right_in, cn.rongcloud.rce.kit.R.anim.dialog_right_out).toBundle());
    }

    @Override
    protected boolean isOpenTrustVpn() {
        // Uses the same g:nss check as createApp, so a true result means the three view models
        // were bound.
        if (UniformAuth.getInstance().hasPermission("g:nss")) {
            return true;
        }
        return false;
    }

    @Override
    protected void startConnectTrustVpn() {
        // If another VPN is active, only an informational alert is shown and the connect chain
        // does not start. Otherwise fingerprint is tried first when enabled and not yet verified,
        // then the password state is requested, and only when both checks pass does the VPN
        // connect directly.
        if (vpnViewModel != null && vpnViewModel.isOpenOtherVpn()) {
            DialogUtils.alert(this,
                    "",
                    getString(cn.rongcloud.rce.kit.R.string.qf_txt_vpn_other_vpn_open),
                    new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onNegativeButtonClicked() {
                        }

                        @Override
                        public void onPositiveButtonClicked() {
                        }
                    }).show();
        } else {
            if (biometricViewModel.isOpenFingerAuth() && !biometricViewModel.isFingerVerifySuccess()) {
                // 打开了指纹认证，并且认证没有通过
                biometricViewModel.startVerify(this);
            } else if (!passwordViewModel.isPasswordVerifySuccess()) {
                // This does not verify by itself; the resulting SaftyPwdSetEvent makes the
                // password observer call startVerify.
                passwordViewModel.requestSecPwdState();
            } else {
                connectVpn();
                RadarUtils.getInstance().onEventVersion2("click_snow_trust", "from-web", "password");
            }
        }
    }

    private void connectVpn() {
        // The button stays disabled while connecting; onActivityResult enables it again when the
        // user refuses the VPN request.
        btnStartConnectVpn.setEnabled(false);
        // An existing login is reused by connecting directly; otherwise login runs first, with
        // true as its second argument.
        if (vpnViewModel.getLoginState() == LoginState.LOGIN) {
            vpnViewModel.connect(this);
        } else {
            vpnViewModel.login(this, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (UniformAuth.getInstance().hasPermission("g:nss")) {
            // Request code 1 carries the user's answer to the VPN request: canceled hides the
            // progress, re-enables the button and shows a toast, OK starts the connection. Every
            // other code goes to the password view model, and nothing is handled without g:nss.
            if (requestCode == 1) {
                if (resultCode == RESULT_CANCELED) {
                    cancelProgress();
                    btnStartConnectVpn.setEnabled(true);
                    // 用户拒绝了使用信任网络VPN
                    ToastUtil.showToast(cn.rongcloud.rce.kit.R.string.qf_txt_vpn_connect_refused);
                } else if (resultCode == RESULT_OK) {
                    vpnViewModel.connect(this);
                }
            } else {
                if (passwordViewModel != null)
                    passwordViewModel.handleActivityForResult(requestCode, resultCode, data);
            }
        }
    }

    protected void saveImageDataToAlbum(final Activity activity, final String pic) {
        // Asks for read and write storage access; once granted, the image is saved on a worker
        // thread so the UI thread is not blocked, and a denial shows the storage dialog.
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        PermissionUtils.permission(permissions).callback(new PermissionUtils.SimpleCallback() {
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
        }).request();
        // This runs right after the request is issued, while the system prompt may still be open,
        // so the storage tips appear alongside it whenever access is not yet granted.
        if (!PermissionUtils.isGranted(permissions)) {
            PermissionDialogUtil.showStorageTips(activity);
        }
    }

    private void updateMessage(int msgStrId) {
    }

    /**
     * Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB; an empty value, or one it
     * rejects with IllegalArgumentException, falls back to the default blue, so a value like blue1
     * gives #4273F6.
     */
    private int parseActionTextColor(String textColor) {
        if (!TextUtils.isEmpty(textColor)) {
            try {
                return Color.parseColor(textColor);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return Color.parseColor(defaultActionBarTextColor);
    }

    @Override
    protected boolean needScrollView() {
        return false;
    }

    /**
     * Exposed to scripts as jsBridge; toolbar changes are posted to the UI thread because bridge
     * calls may arrive on another thread.
     */
    class JsBridgeInterface extends cn.rongcloud.web.BaseJsBridgeInterface {
        public JsBridgeInterface(Activity activity) {
            super(activity);
        }

        @JavascriptInterface
        @Override
        public void openVpnTips() {
            openAppVpnTips();
        }

        @JavascriptInterface
        @Override
        public void showNaviActions(final String strs) {
            final List<cn.rongcloud.web.BaseWebNaviAction> webNaviActionList = new ArrayList<>();
            final List<View> viewList = new ArrayList<>();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each character of strs selects one of four actions by its id; unknown
                    // characters are skipped and a repeated character adds a repeated button. An
                    // empty string only clears the right buttons.
                    final char[] chs = strs.toCharArray();
                    webNaviActionList.clear();
                    removeRightActionButtonViews();
                    if (chs == null) {
                        removeRightActionButtonViews();
                        webNaviActionList.clear();
                        return;
                    }
                    if (chs.length == 0) {
                        removeRightActionButtonViews();
                        webNaviActionList.clear();
                        return;
                    }
                    for (char c : chs) {
                        if (c == cn.rongcloud.web.BaseWebNaviAction.TEXT_IMPORT.getActionId()) {
                            webNaviActionList.add(cn.rongcloud.web.BaseWebNaviAction.TEXT_IMPORT);
                        } else if (c == cn.rongcloud.web.BaseWebNaviAction.ICON_SEARCH.getActionId()) {
                            webNaviActionList.add(cn.rongcloud.web.BaseWebNaviAction.ICON_SEARCH);
                        } else if (c == cn.rongcloud.web.BaseWebNaviAction.ICON_CALENDAR.getActionId()) {
                            webNaviActionList.add(cn.rongcloud.web.BaseWebNaviAction.ICON_CALENDAR);
                        } else if (c == cn.rongcloud.web.BaseWebNaviAction.TEXT_WRITE.getActionId()) {
                            webNaviActionList.add(cn.rongcloud.web.BaseWebNaviAction.TEXT_WRITE);
                        }
                    }
                    for (cn.rongcloud.web.BaseWebNaviAction action : webNaviActionList) {
                        View actionView = null;
                        // An action with resource id -1 becomes a text button, any other becomes
                        // an image button. The tag is the numeric value of the id character, for
                        // example a character 3 gives tag 3, and the click passes that int to
                        // clickNaviAction.
                        if (action.getActionResourceId() == -1) {
                            TextView textView = new TextView(RceWebActivity.this);
                            textView.setText(action.getActionName());
                            textView.setTextSize(12);
                            textView.setTextColor(getResources().getColor(cn.rongcloud.rce.kit.R.color.rce_change_text_blue));
                            textView.setTag(Character.getNumericValue(action.getActionId()));
                            addRightActionButton(textView, getTextRightLayoutParams());
                            actionView = textView;
                        } else {
                            ImageButton imageButton = new ImageButton(RceWebActivity.this);
                            imageButton.setImageResource(action.getActionResourceId());
                            imageButton.setTag(Character.getNumericValue(action.getActionId()));
                            addRightActionButton(imageButton, getImgRightLayoutParams());
                            actionView = imageButton;
                        }
                        viewList.add(actionView);
                    }
                    for (final View view : viewList) {
                        view.setOnClickListener(new NoDoubleClickListener() {
                            @Override
                            public void onNoDoubleClick(View v) {
                                clickNaviAction((int) view.getTag());
                            }
                        });
                    }
                }
            });
        }

        @JavascriptInterface
        @Override
        public void showNaviActionsConfig(String strs) {
            try {
                // The argument is URL-decoded as UTF-8, which also turns + into a space, and must
                // then look like a JSON object, starting with { and ending with }; an empty value
                // or any other form is logged and ignored.
                strs = URLDecoder.decode(strs, "utf8");
                if (TextUtils.isEmpty(strs)) {
                    SLog.e("Teams-Log", RceWebActivity.TAG, "showNaviActionsConfig====参数为空");
                    return;
                }

                if (!(strs.startsWith("{") && strs.endsWith("}"))) {
                    SLog.e("Teams-Log", RceWebActivity.TAG, "showNaviActionsConfig====不是json格式");
                    return;
                }

                WebNaviActionConfig webNaviActionConfig = new Gson().fromJson(strs, WebNaviActionConfig.class);
                final List<WebNaviActionConfig.ActionConfig> leftActions = webNaviActionConfig.getLeftAction();
                final List<WebNaviActionConfig.ActionConfig> rightActions = webNaviActionConfig.getRightAction();
                if (rightActions != null) {
                    // The right list is reversed in place, so its buttons are added from the last
                    // configured entry to the first.
                    Collections.reverse(rightActions);
                }

                final List<View> viewList = new ArrayList<>();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both sides are cleared before rebuilding, so each call replaces the
                        // whole toolbar set by an earlier call.
                        removeLeftActionButtonViews();
                        removeRightActionButtonViews();
                        if (leftActions != null && leftActions.size() > 0) {
                            for (WebNaviActionConfig.ActionConfig action : leftActions) {
                                // Type 1 loads an image with Glide from getActionImageResId and
                                // type 2 builds a text button with its parsed color; any other
                                // type adds no button. Tags are the string action ids, which the
                                // click listeners pass to clickNaviActionId.
                                switch (action.getActionType()) {
                                    case 1:
                                        ImageButton imageButton = new ImageButton(RceWebActivity.this);
                                        Glide.with(getBaseContext()).load(action.getActionImageResId()).fitCenter().into(imageButton);
                                        imageButton.setTag(action.getActionId());
                                        addLeftActionButton(imageButton, getImgLeftLayoutParams());
                                        viewList.add(imageButton);
                                        break;
                                    case 2:
                                        String textColor = action.getActionTextColor();

                                        TextView textView = new TextView(RceWebActivity.this);
                                        textView.setText(action.getActionText());
                                        textView.setTextSize(14);
                                        textView.setTextColor(parseActionTextColor(textColor));
                                        textView.setTag(action.getActionId());
                                        addLeftActionButton(textView, getTextLeftLayoutParams());
                                        viewList.add(textView);

                                        break;
                                }
                            }
                        }
                        if (rightActions != null && rightActions.size() > 0) {
                            for (WebNaviActionConfig.ActionConfig action : rightActions) {
                                switch (action.getActionType()) {
                                    case 1:
                                        ImageButton imageButton = new ImageButton(RceWebActivity.this);
                                        Glide.with(getBaseContext()).load(action.getActionImageResId()).fitCenter().into(imageButton);
                                        imageButton.setTag(action.getActionId());
                                        addRightActionButton(imageButton, getImgRightLayoutParams());
                                        viewList.add(imageButton);
                                        break;
                                    case 2:
                                        String textColor = action.getActionTextColor();

                                        TextView textView = new TextView(RceWebActivity.this);
                                        textView.setText(action.getActionText());
                                        textView.setTextSize(14);
                                        textView.setTextColor(parseActionTextColor(textColor));
                                        textView.setTag(action.getActionId());
                                        addRightActionButton(textView, getTextRightLayoutParams());
                                        viewList.add(textView);
                                        break;
                                }
                            }
                        }
                        for (final View view : viewList) {
                            view.setOnClickListener(new NoDoubleClickListener() {
                                @Override
                                public void onNoDoubleClick(View v) {
                                    clickNaviActionId((String) view.getTag());
                                }
                            });
                        }
                    }
                });


            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void onJoinMeeting(String url) {
            // Starts JoinMeetingActivity with the page-supplied URL directly, without going
            // through the UI thread.
            JoinMeetingActivity.startActivity(RceWebActivity.this, url);
        }

        @JavascriptInterface
        public void onMeetingSummary(final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rewrites the current intent rather than starting a new activity; because
                    // later hooks read getIntent, receivedTitle and dealShouldOverrideUrlLoading
                    // then treat the page as meeting_doc with this URL, and need_vpn is set before
                    // loadWebUrl runs.
                    getIntent().putExtra("web_page_type", "meeting_doc");
                    getIntent().putExtra("web_url", url);
                    getIntent().putExtra("need_vpn", true);
                    addNewWebView();
                    loadWebUrl();
                }
            });
        }

        @JavascriptInterface
        @Override
        public void openNewWindow(final String url, String isIgoreSSOLogin) {
            openNewWebWindow(url, isIgoreSSOLogin);
        }

        @JavascriptInterface
        @Override
        public void closeWindow(String winName) {
            super.closeWindow(winName);
        }

        @JavascriptInterface
        @Override
        public void closeWindow() {
            super.closeWindow();
        }

        @JavascriptInterface
        public void saveWebDataToAlbum(String pic) {
            // The pic string is passed unchanged to FileUtil.saveWebDataToAlbum once the storage
            // permission is granted.
            saveImageDataToAlbum(RceWebActivity.this, pic);
        }
    }

    /**
     * Exposed to scripts as approval. Its two navi-action methods do nothing, so approval pages
     * cannot change the toolbar through this object; showMenu can add the more button instead.
     */
    class ApprovalJsBridgeInterface extends cn.rongcloud.web.BaseJsBridgeInterface {
        public ApprovalJsBridgeInterface(Activity activity) {
            super(activity);
        }

        @JavascriptInterface
        @Override
        public void openVpnTips() {
            // Without the trust VPN permission, the app's VPN tips are shown; with it, the
            // fingerprint, password and connect chain starts.
            if (!isOpenTrustVpn()) {
                openAppVpnTips();
            } else {
                startConnectTrustVpn();
            }
        }

        @JavascriptInterface
        @Override
        public void showNaviActions(final String strs) {
        }

        @Override
        protected void showNaviActionsConfig(String strs) {
        }

        @JavascriptInterface
        @Override
        public void openNewWindow(final String url, String isIgoreSSOLogin) {
            openNewWebWindow(url, isIgoreSSOLogin);
        }

        @JavascriptInterface
        @Override
        public void closeWindow(String winName) {
            super.closeWindow(winName);
        }

        @JavascriptInterface
        @Override
        public void closeWindow() {
            super.closeWindow();
        }

        @JavascriptInterface
        public void showMenu(String visible) {
            // Only the value 1 (TAG_LISTED) adds the more button; any other value leaves the
            // toolbar untouched.
            showActionMenu(visible);
        }

        @JavascriptInterface
        public void updateMessageCount(String count) {
            // count must be a decimal integer string, since Integer.valueOf throws
            // NumberFormatException otherwise; the value is posted on EventBus as an
            // UpdateTodoMessageEvent for whoever subscribes to it.
            EventBus.getDefault().post(new RouterEvent.UpdateTodoMessageEvent(Integer.valueOf(count)));
        }
    }
}

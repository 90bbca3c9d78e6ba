/*
 * Shows in-app web pages in a stack of swipe-enabled WebViews and picks how to reach each page
 * from the intent's web_page_type extra. reloadWebView sorts pages by type. Some types first probe
 * a gateway with telnet and carry on from the TelnetEvent. Others ask VpnTask or GetWayTask for a
 * URL, which comes back through the onEventMainThread handlers, and many fetch a login ticket with
 * getTicket before showWebView loads the top WebView. Failures swap the page area for a no-VPN
 * panel with a dynamic code built from a VPN token. Pages open child windows, which push onto
 * webViewStack, and call back into the activity through two JavaScript bridges.
 */
package cn.rongcloud.rce.kit.ui.clouddoc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.BaseNoActionbarActivity;
import cn.rongcloud.rce.kit.ui.rtc.JoinMeetingActivity;
import cn.rongcloud.rce.kit.ui.util.Const;
import cn.rongcloud.rce.kit.ui.util.Utils;
import cn.rongcloud.rce.kit.ui.vpn.VpnInstallTipsActivity;
import cn.rongcloud.rce.kit.ui.widget.ApprovalOptionMenu;
import cn.rongcloud.rce.kit.ui.widget.SwipeLayoutWebView;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.GetWayTask;
import io.rong.imkit.rcelib.VpnTask;
import cn.rongcloud.common.util.log.SLog;
import io.rong.imkit.model.ApprovalUrlInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.VpnInfo;
import io.rong.imkit.RceErrorCode;
import cn.rongcloud.widget.PromptDialog;

import com.qihoo.android.apps.authenticator.util.AuthenticatorUtil;
import com.qihoo.android.apps.authenticator.util.OnNumberLinserner;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.xuexiang.xaop.util.PermissionUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.request.RequestCall;

import io.rong.eventbus.EventBus;

import java.io.File;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stays registered with EventBus from onCreate to onDestroy, because probe results, component URLs
 * and VPN tokens arrive as events rather than as return values.
 */
public class CloudDocActivity extends BaseNoActionbarActivity {

    public static final String WORKSPACE_INVOICE = "invoice";
    public static final String WORKSPACE_PUBLIC_SERVICE = "public_service";
    /**
     * The base address is the API address with "/api" removed, so the three workspace URLs share
     * that origin and differ only in their path under /explore.
     */
    private static final String WORKSPACE_PUBLIC_SERVICE_URL = "https://chat.portal.example/api".replace("/api", "")
            + "/explore/publicService";
    private static final String WORKSPACE_INVOICE_URL = "https://chat.portal.example/api".replace("/api", "")
            + "/explore/invoice";
    public static final String WORKSPACE_SERVICE_HOTLINE = "service_hotline";
    private static final String WORKSPACE_SERVICE_HOTLINE_URL = "https://chat.portal.example/api".replace("/api", "")
            + "/explore/serviceHotline";
    public static final String WORKSPACE_INNER = "inner";
    public static final String PUBLIC_SERVICE = "public_service_details";
    public static final String APPROVAL_CENTER_TODO = "approval_center_todo";
    public static final String APPROVAL_CENTER_APPLY = "approval_center_apply";
    public static final String USER_HOME_PAGE = "user_home_page";

    public static final String RULES = "rules";
    public static final String MEETING_DETAILS = "meeting_details";
    public static final String MEETING_DOC = "meeting_doc";
    public static final String MEETING_SUBSCRIBE = "meeting_subscribe";

    public static final String CLOUD_DOC = "cloud_doc";


    public static final String MEETING_SIGN_QRCODE = "meeting_sign_qrcode";

    /**
     * The %1$s slot takes the approval code chosen in loadApprovalCenterUrl, where TAG_BOTH has
     * already been turned into TAG_LISTED.
     */
    private static final String APPROVAL_URL_TODO = "https://workflow.service.example"
            + "/hub?status=toDealt&code=%1$s";
    private static final String APPROVAL_URL_APPLY = "https://workflow.service.example"
            + "/initiate?code=%1$s";
    /**
     * Filled with the "mdmcode" extra, and only in the USER_HOME_PAGE branch of the TelnetEvent
     * handler.
     */
    private static final String USER_HOME_PAGE_URL = "https://portal.example"
            + "/staff/info?mdmCode=%1$s";
    /**
     * Filled with the "meetingId" extra set by startMeetingDetailsPage, then given a login ticket
     * before loading.
     */
    private static final String MEETING_DETAILS_URL = "https://chat.portal.example/api".replace("/api", "") + "/explore/mobileMeeting" +
            "/meetingDetail?id=%1$s";
    private static final String MEETING_SUBSCRIBE_URL = "https://chat.portal.example/api".replace("/api", "") + "/explore/mobileMeeting/subscribeMeeting";
    /**
     * For RULES pages, a ticket is fetched for this URL once navigation reaches /dashboard/updated
     * after the cloud-doc entry page.
     */
    private static final String WORKSPACE_RULES_URL = "https://wiki.portal.example/space/NJkbEl8R5LUJRrqR";
    /**
     * These three method names are matched against the first argument of sendMessageToNative.
     */
    private static final String CLOSE_WINDOW = "closeWindow";
    private static final String OPEN_NEW_WINDOW = "openNewWindow";
    private static final String UPDATE_MESSAGE_COUNT = "updateMessageCount";
    /**
     * Any result for this request code reruns reloadWebView, so coming back from the VPN client
     * retries the whole load.
     */
    private static final int REQ_CONNECT_VPN = 1;
    private static final int REQUEST_CODE_REFRESH_WEB_PAGE = 2;
    /**
     * Request code of child pages opened from JavaScript; their result may carry a callBackName
     * that is run in this page.
     */
    private static final int REQ_H5_CALLBACK = 3;
    public static final String MOXUEYUAN = "moxueyuan";
    public static final String CYCLE = "cycle";
    public static final String SCHEME = "scheme";

    /**
     * Reachability probe posted by telnet. Any HTTP reply within one second produces a
     * TelnetEvent, and the handler checks whether it succeeded.
     */
    private static final String TELNET_URL = "https://portal.example/api/token/user/query/sso";

    /**
     * The values "1", "0" and "2" are approval codes: "0" hides the more button in showActionMenu,
     * "2" means both kinds exist and is treated as "1" when building the approval URL.
     */
    public static final String TAG_LISTED = "1";
    public static final String TAG_NON_LISTED = "0";
    public static final String TAG_BOTH = "2";
    private static final String TAG = "CloudDocActivity";



    private View rlActionbar;
    private View layoutNoVpn;
    private TextView tvNoVpnTips;
    private TextView tvVpnCode;

    private ProgressBar mProgressBar;

    private TextView titleTextView;

    private FrameLayout container;

    /**
     * Main-looper handler used by the telnet timeout, whose TimerTask runs on a timer thread and
     * must post its UI work here.
     */
    private Handler uiHandler;

    private TextView saveTextView;

    private ImageButton imbtnMore;

    /**
     * Pending file-chooser callbacks, at most one in use at a time. onActivityResult answers and
     * clears them, and onResume answers any that are left with an empty result so the page is not
     * left waiting.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    private final static int PHOTO_REQUEST = 100;
    private final static int VIDEO_REQUEST = 110;
    private Uri imageUri;
    private boolean isVideo = false;
    /**
     * True while a page is shown and false while the no-VPN panel is up. The refresh button
     * reloads the top WebView only when this is true; otherwise it reruns the full reloadWebView
     * sequence.
     */
    private boolean isload = false;
    /**
     * Approval code taken from the last GetApprovalUrlEvent. It decides which items the more menu
     * offers.
     */
    private String isListedTag;
    private String customerTitle;


    private String acceptType;
    /**
     * Starts as the intent URL, then each finished page overwrites it in onPageFinished. The
     * default and QR-code branches of reloadWebView read it, so a retry returns to the last
     * finished page.
     */
    private String loadUrl;
    /**
     * Makes the cloud-doc redirect in shouldOverrideUrlLoading happen once per load; reloadWebView
     * clears it.
     */
    private boolean cloudDocRedirected = false;

    /**
     * The top entry is the visible WebView. Loads, JavaScript calls and the bridges all target
     * peek(), and the activity finishes once the stack empties.
     */
    private Stack<SwipeLayoutWebView> webViewStack = new Stack<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checks first, so the activity is never registered with EventBus twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setContentView(R.layout.rce_activity_cloud_doc);
        container = (FrameLayout) findViewById(R.id.container);

        rlActionbar = findViewById(R.id.rl_actionbar);
        mProgressBar = (ProgressBar) findViewById(R.id.rc_web_progressbar);
        titleTextView = findViewById(R.id.tv_custom_nav_title);
        saveTextView = findViewById(R.id.tv_save_button);

        customerTitle = getIntent().getStringExtra(Const.WEB_NAME);
        if (!TextUtils.isEmpty(customerTitle)) {
            titleTextView.setText(customerTitle);
        }

        // The first WebView is pushed before any load starts, so showWebView and sendToJS find a
        // non-empty stack.
        addNewWebView();

        layoutNoVpn = findViewById(R.id.layout_no_vpn);
        tvNoVpnTips = layoutNoVpn.findViewById(R.id.tv_no_vpn_tips);
        tvVpnCode = layoutNoVpn.findViewById(R.id.tv_vpn_code);

        uiHandler = new Handler(getMainLooper());

        // The nav back button walks the page history through backPress. The close button below
        // finishes the activity at once, whatever the history holds.
        findViewById(R.id.imgbtn_custom_nav_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backPress();
                Utils.closeKeyBoard(CloudDocActivity.this, titleTextView);
            }
        });
        findViewById(R.id.imbtn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Utils.closeKeyBoard(CloudDocActivity.this, titleTextView);
            }
        });

        findViewById(R.id.imbtn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A page is shown, so a plain reload is enough. Otherwise the load never got
                // through, so the type-specific sequence (probe, URL request, ticket) runs again.
                if (isload) {
                    if (!webViewStack.empty()) {
                        webViewStack.peek().reload();
                    }
                } else {
                    reloadWebView();
                }
            }
        });
        imbtnMore = findViewById(R.id.imbtn_more);
        imbtnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAprrovalCenterOptionMore(CloudDocActivity.this, isListedTag);
            }
        });

        findViewById(R.id.lly_connect_vpn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeated taps filtered by isFastDoubleClick are dropped, so the VPN client is
                // not launched twice.
                if (isFastDoubleClick(view.getId())) return;
                openAppVpnTips();
            }
        });
        findViewById(R.id.tv_reconnect).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isFastDoubleClick(v.getId())) return;
                reloadWebView();
            }
        });
        // loadUrl must be set before reloadWebView, because the default and MEETING_SIGN_QRCODE
        // branches read it.
        loadUrl = getIntent().getStringExtra(Const.URL);
        reloadWebView();
    }

    /**
     * Builds a full-size WebView and adds it last to the FrameLayout so it covers the earlier
     * ones, then pushes it onto the stack. onCreateWindow uses the returned view as the new
     * window.
     */
    private SwipeLayoutWebView addNewWebView() {
        SwipeLayoutWebView swipeLayoutWebView = new SwipeLayoutWebView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        swipeLayoutWebView.setLayoutParams(lp);
        initWebView(swipeLayoutWebView);
        container.addView(swipeLayoutWebView);

        webViewStack.push(swipeLayoutWebView);

        return swipeLayoutWebView;
    }

    /**
     * Closes the top WebView. If another one lies beneath, a getData call is sent through sendToJS
     * to the WebView now on top. If none is left, the activity finishes.
     */
    private void closeLastWebView() {
        SwipeLayoutWebView swipeLayoutWebView = webViewStack.pop();
        container.removeView(swipeLayoutWebView);
        swipeLayoutWebView.destroy();
        if (webViewStack.empty()) {
            finish();
            return;
        }
        sendToJS("getData()", "");
    }

    /**
     * Each WebView gets the same clients and both bridges, so pages see window.approval and
     * window.jsBridge in every window, child windows included.
     */
    private void initWebView(SwipeLayoutWebView webView) {
        webView.init();
        webView.setWebViewClient(new OAWebViewClient());
        webView.setWebChromeClient(new OAWebChromeClient());
        webView.setDownloadListener(new RongWebViewDownLoadListener());
        webView.addJavascriptInterface(new
                JsBridgeInterface(), "approval");
        webView.addJavascriptInterface(new
                JsBridgeMeetingInterface(), "jsBridge");
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Returning with a file request still open answers it with an empty result. Without this,
        // a later file input on the page would not trigger again.
        if (mUploadCallbackAboveL != null) {
            mUploadCallbackAboveL.onReceiveValue(new Uri[]{});
            mUploadCallbackAboveL = null;
        } else if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(Uri.EMPTY);
            mUploadMessage = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the code generator that setVPNCode may have started, then empties the stack and
        // destroys each WebView.
        EventBus.getDefault().unregister(this);
        AuthenticatorUtil.getInstance().stop();
        while (true) {
            if (webViewStack.empty()) {
                break;
            } else {
                SwipeLayoutWebView swipeLayoutWebView = webViewStack.pop();
                swipeLayoutWebView.clearCache(true);
                swipeLayoutWebView.clearHistory();
                swipeLayoutWebView.destroy();
            }
        }
    }

    class OAWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A navigation to about:blank is how a page asks to close the activity.
            if (url.contains("about:blank")) {
                finish();
                return true;
            }
            if (TextUtils.isEmpty(url)) {
                return super.shouldOverrideUrlLoading(view, url);
            }
            isVideo = url.contains("video");
            // Non-http(s) links, such as app schemes or tel:, are handed to another app by
            // ACTION_VIEW. Returning true stops the WebView from loading them itself. If no app
            // handles the link, the error is only logged.
            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                //设置跳转
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "not apps install for this intent =" + e.toString());
                    e.printStackTrace();
                }
                return true;
            }
            String webPageType = getIntent().getStringExtra("web_page_type");
            // For a CLOUD_DOC page opened with need_login_cloud_doc, the first navigation after
            // the entry page is replaced by a load of the original intent URL. The flag stops that
            // load from being intercepted again, so later links pass through normally.
            if (!cloudDocRedirected && getIntent().getBooleanExtra("need_login_cloud_doc", false) && CLOUD_DOC.equals(webPageType)) {
                cloudDocRedirected = true;
                String url1 = getIntent().getStringExtra(Const.URL);
                showWebView(true, url1);
                return true;
            }
            // Reaching /dashboard/updated means the cloud-doc entry page has finished its login.
            // RULES then loads its fixed wiki URL with a fresh ticket in place of the dashboard.
            if (url.contains("/dashboard/updated") && RULES.equals(webPageType)) {
                getTicket(WORKSPACE_RULES_URL);
                return true;
            }
            // Same hand-off for MEETING_DOC, except the target is the URL passed in the intent.
            if (url.contains("/dashboard/updated") && MEETING_DOC.equals(webPageType)) {
                String url1 = getIntent().getStringExtra(Const.URL);
                getTicket(url1);
                return true;
            }


            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only failures of the main page switch to the no-VPN panel, and only for the two
            // listed error codes. Sub-resource failures and other codes are only logged on API 23
            // and up.
            if (request.isForMainFrame()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (error.getErrorCode() == -2 || error.getErrorCode() == -8) {
                        showVpnError();
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.e(TAG, error.getDescription().toString());
            }
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // A boolean resource decides whether the user may choose to proceed past a certificate
            // error. When it is false, the load is cancelled without asking.
            if (getResources().getBoolean(R.bool.rc_open_https_certificate)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CloudDocActivity.this);
                builder.setMessage(io.rong.imkit.R.string.rc_notification_error_ssl_cert_invalid);
                builder.setPositiveButton(io.rong.imkit.R.string.rc_dialog_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton(io.rong.imkit.R.string.rc_dialog_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.create().show();
            } else {
                handler.cancel();
            }
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            Log.i(TAG, "onPageFinished========" + url);
            // Records the finished URL for later retries, then writes the cached session cookie
            // string for that URL into the WebView cookie store.
            loadUrl = url;
            syncCookie(url, CacheTask.getInstance().getCookie());
        }

        private void syncCookie(String url, String initialCookies) {
            // Before Lollipop, CookieSyncManager has to be created before CookieManager can be
            // used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(CloudDocActivity.this);
            }
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(url, initialCookies);
        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. The activity only closes through backPress once no WebView is
        // left.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Steps back through the top WebView's history first. With no history left, that window is
     * dropped; the last one finishes the activity. Unlike closeLastWebView, the newly exposed page
     * gets no getData call.
     */
    private void backPress() {
        if (!webViewStack.empty()) {
            SwipeLayoutWebView topWebview = webViewStack.peek();
            if (goBack(topWebview)) return;
            webViewStack.pop();
            container.removeView(topWebview);
            topWebview.destroy();
            if (webViewStack.empty()) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQ_CONNECT_VPN) {
            reloadWebView();
        } else if (requestCode == REQ_H5_CALLBACK) {
            // The child activity puts callBackName in its result from closeWindow(String). That
            // name is run here as a no-argument JavaScript function on the top page.
            if (intent != null) {
                String callBackName = intent.getStringExtra("callBackName");
                sendToJS(callBackName, "");
            }
        } else if (requestCode == PHOTO_REQUEST) {
            if (mUploadMessage == null && mUploadCallbackAboveL == null)
                return;
            // Null when the picker was cancelled or returned no intent; used for the single-Uri
            // callback.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (mUploadCallbackAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
        return;
    }

    /**
     * Answers the multi-file callback. If a ClipData is present, each of its items adds a Uri; a
     * data string then replaces that with a single Uri. For example, picking three images gives a
     * three-item ClipData, and without a data string all three are returned. A null intent returns
     * early and leaves the callback for onResume to answer with an empty array.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        if (requestCode != PHOTO_REQUEST || mUploadCallbackAboveL == null) {
            return;
        }
        if (data == null) {
            return;
        }

        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                results = new Uri[]{imageUri};
            } else {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};

            }
        }
        if (requestCode == VIDEO_REQUEST) {
            if (mUploadMessage == null && mUploadCallbackAboveL == null)
                return;
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            if (mUploadCallbackAboveL != null) {
                if (resultCode == RESULT_OK) {

                    mUploadCallbackAboveL.onReceiveValue(new Uri[]{result});
                    mUploadCallbackAboveL = null;
                } else {
                    mUploadCallbackAboveL.onReceiveValue(new Uri[]{});
                    mUploadCallbackAboveL = null;
                }

            } else if (mUploadMessage != null) {
                if (resultCode == RESULT_OK) {
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                } else {
                    mUploadMessage.onReceiveValue(Uri.EMPTY);
                    mUploadMessage = null;
                }

            }
        }
        // Delivers the collected Uris (null when the result was not RESULT_OK) and clears the
        // callback, so each request is answered only once.
        mUploadCallbackAboveL.onReceiveValue(results);
        mUploadCallbackAboveL = null;
    }

    /**
     * Returns true when at least one installed activity can handle the intent, so startActivity is
     * only called when it will not throw.
     */
    public boolean checkIntent(Context context, Intent intent) {
        PackageManager packManager = context.getPackageManager();
        List<ResolveInfo> resolveInfo = packManager.queryIntentActivities(intent, 0);
        if (resolveInfo.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private class RongWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Downloads are not saved in-app. The URL is opened in whichever viewer can handle it,
            // and nothing happens if none can. Opening a local .txt file also closes this
            // activity.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (checkIntent(CloudDocActivity.this, intent)) {
                startActivity(intent);
                if (uri.getScheme().equals("file") && uri.toString().endsWith(".txt")) {
                    finish();
                }
            }
        }
    }

    /**
     * Shows the spinner, asks the gateway for a ticket for this URL, and loads the URL joined with
     * the ticket by concatTiketUrl. Both outcomes hide the spinner. On failure the error message
     * is toasted and the current view is left as it was.
     */
    private void getTicket(final String url) {
        showLoading();
        GetWayTask.getInstance().loginGetWayTicket(url, new io.rong.imkit.rcelib.Callback<String>() {
            @Override
            public void onSuccess(String data) {
                cancelLoading();
                String urlResult = GetWayTask.getInstance().concatTiketUrl(url, data);
                showWebView(true, urlResult);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                cancelLoading();
                ToastUtil.showToast(errorCode.getMessage());
            }
        });
    }

    private void reloadWebView() {
        // Clears the redirect flag so the cloud-doc hand-off can fire again on this retry. The
        // action bar is shown again before the branch runs.
        cloudDocRedirected = false;
        rlActionbar.setVisibility(View.VISIBLE);
        String webPageType = getIntent().getStringExtra("web_page_type");
        // These types go through the telnet probe first. Their next step is chosen in the
        // TelnetEvent handler, and a failed probe shows the no-VPN panel.
        if ((CLOUD_DOC.equals(webPageType)
                || APPROVAL_CENTER_TODO.equals(webPageType)
                || APPROVAL_CENTER_APPLY.equals(webPageType)
                || USER_HOME_PAGE.equals(webPageType)
                || RULES.equals(webPageType)
                || MEETING_DOC.equals(webPageType))) {
            telnet(TELNET_URL, webPageType);
        } else if (MOXUEYUAN.equals(webPageType)) {
            requestMoxueyuanH5Sso();

        } else if (WORKSPACE_INVOICE.equals(webPageType)) {
            getTicket(WORKSPACE_INVOICE_URL);
        } else if (WORKSPACE_PUBLIC_SERVICE.equals(webPageType)) {
            getTicket(WORKSPACE_PUBLIC_SERVICE_URL);
        } else if (WORKSPACE_SERVICE_HOTLINE.equals(webPageType)) {
            getTicket(WORKSPACE_SERVICE_HOTLINE_URL);
        } else if (CYCLE.equals(webPageType)) {
            loadSchemeUrl();
        } else if (MEETING_DETAILS.equals(webPageType)) {
            String meetingId = getIntent().getStringExtra("meetingId");
            getTicket(String.format(MEETING_DETAILS_URL, meetingId));
        } else if (MEETING_SUBSCRIBE.equals(webPageType)) {
            getTicket(MEETING_SUBSCRIBE_URL);
        } else if (MEETING_SIGN_QRCODE.equals(webPageType)) {
            // Uses loadUrl rather than the intent extra, so after a page has finished a retry
            // requests a ticket for that page's URL.
            getTicket(loadUrl);
        } else if (SCHEME.equals(webPageType)) {
            if (getIntent().getBooleanExtra("need_vpn", false)) {
                telnet(TELNET_URL, SCHEME);
            } else {
                loadSchemeUrl();
            }
        } else {
            if (!TextUtils.isEmpty(loadUrl)) {
                showWebView(true, loadUrl);
            }
        }
    }

    //获取单点登录的url
    private void requestMoxueyuanH5Sso() {
        // The spinner shown here is hidden by the GetMoxueyuanUrlEvent handler below, which then
        // fetches a ticket for the returned URL.
        showLoading();
        GetWayTask.getInstance().getMoxueyuanH5Sso("");
    }

    //获取OA组件url
    private void requestApprovalCenterUrl() {
        // Both approval types come back through the GetApprovalUrlEvent handler, which hides this
        // spinner.
        showLoading();
        VpnTask.getInstance().getApprovalUrl("");
    }

    //获取云文档组件url
    private void requestCloudDocEnterUrl() {
        // Continued in the GetCloudDocUrlEvent handler, which loads the returned redirect URL.
        showLoading();
        VpnTask.getInstance().getCloudDocUrl("");
    }

    /**
     * Every registered instance of this activity receives each TelnetEvent, so events for a
     * different page type are ignored. A successful response moves on to the type's next step;
     * anything else shows the no-VPN panel.
     */
    public void onEventMainThread(RouterEvent.TelnetEvent event) {
        String webPageType = event.webPageType;
        if (!TextUtils.equals(webPageType, getIntent().getStringExtra("web_page_type"))) {
            return;
        }
        if (event.response != null && event.response.isSuccessful()) {
            // RULES and MEETING_DOC also start from the cloud-doc entry URL. Their real pages are
            // reached through the /dashboard/updated interception in shouldOverrideUrlLoading.
            if (CLOUD_DOC.equals(webPageType)) {
                loadCloudDocPage();
            } else if (APPROVAL_CENTER_TODO.equals(webPageType)) {
                requestApprovalCenterUrl();
            } else if (APPROVAL_CENTER_APPLY.equals(webPageType)) {
                requestApprovalCenterUrl();
            } else if (USER_HOME_PAGE.equals(webPageType)) {
                String mdmCode = getIntent().getStringExtra("mdmcode");
                getTicket(String.format(USER_HOME_PAGE_URL, mdmCode));
            } else if (RULES.equals(webPageType)) {
                loadCloudDocPage();
            } else if (MEETING_DOC.equals(webPageType)) {
                loadCloudDocPage();
            } else if (CYCLE.equals(webPageType)) {
                String url = getIntent().getStringExtra(Const.URL);
                showWebView(true, url);
            } else if (SCHEME.equals(webPageType)) {
                loadSchemeUrl();
            }
        } else {
            showVpnError();
        }
    }

    /**
     * Used by CYCLE and SCHEME pages: the intent URL is loaded only after getTicket adds a ticket
     * to it.
     */
    private void loadSchemeUrl() {
        String url = getIntent().getStringExtra(Const.URL);
        getTicket(url);
    }

    /**
     * Chooses the approval code: if the list holds more than one entry it is TAG_BOTH, if exactly
     * one it is that entry's code, and if empty it stays TAG_LISTED. For example, two entries give
     * "2", which the menu reads as both options available. Only a VPN-required error shows the
     * panel; other failures are logged.
     */
    public void onEventMainThread(final RouterEvent.GetApprovalUrlEvent event) {
        cancelLoading();
        if (event.isSuccess) {
            String webName = getIntent().getStringExtra("web_page_type");
            List<ApprovalUrlInfo> approvalUrlInfos = event.approvalUrlInfos;
            isListedTag = TAG_LISTED;
            if (approvalUrlInfos.size() > 1) {
                isListedTag = TAG_BOTH;
            } else if (!approvalUrlInfos.isEmpty()) {
                isListedTag = approvalUrlInfos.get(0).code;
            }
            loadApprovalCenterUrl(webName, isListedTag);
        } else {
            if (event != null) {
                Log.d("ApprovalCenter", event.rceErrorCode.getMessage());
                if (event.rceErrorCode.getValue() == RceErrorCode.NEED_VPN_ERROR.getValue()) {
                    Log.d("ApprovalCenter", "请连接VPN后再访问");
                    showVpnError();
                }
            }
        }
    }

    /**
     * TAG_BOTH is narrowed to TAG_LISTED for the URL, while isListedTag keeps "2" for the menu. A
     * URL in the intent always takes priority over the built one. The to-do view hides the more
     * button and the apply view shows it.
     */
    private void loadApprovalCenterUrl(String webPageType, String isListed) {
        if (TextUtils.equals(isListed, TAG_BOTH)) {
            isListed = TAG_LISTED;
        }
        String url = getIntent().getStringExtra(Const.URL);
        if (APPROVAL_CENTER_TODO.equals(webPageType)) {
            if (TextUtils.isEmpty(url)) {
                url = String.format(APPROVAL_URL_TODO, isListed);
            }
            showActionMenu(TAG_NON_LISTED);
        } else if (APPROVAL_CENTER_APPLY.equals(webPageType)) {
            if (TextUtils.isEmpty(url)) {
                url = String.format(APPROVAL_URL_APPLY, isListed, CacheManager.getInstance()
                        .getGetWayToken());
            }
            showActionMenu(TAG_LISTED);
        }
        getTicket(url);
    }

    //获取单点登录的url
    public void onEventMainThread(final RouterEvent.GetMoxueyuanUrlEvent event) {
        // On success the SSO URL still goes through getTicket before loading. On failure the error
        // code's value is handed to ToastUtil.
        cancelLoading();
        if (event.isSuccess) {
            getTicket(event.url);
        } else {
            if (event.rceErrorCode != null) {
                ToastUtil.showToast(event.rceErrorCode.getValue());
            }
        }
    }

    /**
     * The cloud-doc redirect URL is loaded as it is, without a ticket, and the cookie sync in
     * onPageFinished covers the session. Only a VPN-required error shows the panel.
     */
    public void onEventMainThread(final RouterEvent.GetCloudDocUrlEvent event) {
        cancelLoading();
        if (event.isSuccess) {
            showWebView(true, event.cloudDocUrlInfo.redirectUrl);
        } else {
            if (event != null) {
                Log.d("CloudDoc", event.rceErrorCode.getMessage());
                if (event.rceErrorCode.getValue() == RceErrorCode.NEED_VPN_ERROR.getValue()) {
                    Log.d("CloudDoc", "请连接VPN后再访问");
                    showVpnError();
                }
            }
        }
    }

    /**
     * Shows the no-VPN panel, which also requests a VPN token so a dynamic code can be displayed.
     */
    private void showVpnError() {
        showWebView(false, null);
    }

    public void loadCloudDocPage() {
        requestCloudDocEnterUrl();
    }

    /**
     * Probes on the shared thread pool. Any HTTP reply posts a TelnetEvent, and a transport error
     * shows the panel. The one-element array gives the callbacks and the timer a shared flag they
     * can change. For example, a reply at 400 ms sets the flag and the timer does nothing; with no
     * reply by 1000 ms, the request is cancelled and the panel is shown on the main thread.
     */
    private void telnet(String url, String webPageType) {
        showLoading();
        RceApp.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                final boolean[] isResponse = {false};
                RequestCall build = OkHttpUtils.post().url(url).build();
                build.execute(new Callback() {
                    @Override
                    public Object parseNetworkResponse(Response response, int id)
                            throws
                            Exception {
                        isResponse[0] = true;
                        cancelLoading();
                        EventBus.getDefault()
                                .post(new RouterEvent.TelnetEvent(response, webPageType));
                        return true;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        isResponse[0] = true;
                        showVpnError();
                        cancelLoading();
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        isResponse[0] = true;
                        cancelLoading();
                    }
                });
                // 1秒内无响应则视为无法连通
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!isResponse[0]) {
                            build.cancel();
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showVpnError();
                                    cancelLoading();
                                }
                            });
                        }
                    }
                }, 1000L);
            }
        });
    }

    /**
     * Exposed to pages as window.approval. The bridge methods run off the UI thread, so any view
     * work is routed through runOnUiThread or a posted Runnable.
     */
    class JsBridgeInterface {
        public JsBridgeInterface() {
        }

        /**
         * The child page opens with an empty type, so its reloadWebView takes the default branch
         * and loads the URL directly. It reports back under REQ_H5_CALLBACK.
         */
        @JavascriptInterface
        public void openNewWindow(String url, String title) {
            CloudDocActivity.startActivityForResult(CloudDocActivity.this, "", title, url, REQ_H5_CALLBACK);
        }

        /**
         * The result code is REQ_H5_CALLBACK, but the parent matches on its request code, which
         * openNewWindow also set to REQ_H5_CALLBACK. The parent then runs callBackName on its own
         * page.
         */
        @JavascriptInterface
        public void closeWindow(String callBackName) {
            Intent intent = new Intent();
            intent.putExtra("callBackName", callBackName);
            setResult(REQ_H5_CALLBACK, intent);
            finish();
        }

        @JavascriptInterface
        public void closeWindow() {
            finish();
        }

        @JavascriptInterface
        public void openVpnTips() {
            openAppVpnTips();
        }

        /**
         * "0" hides the more button, and any other value shows it.
         */
        @JavascriptInterface
        public void showMenu(String isShowMenu) {
            showActionMenu(isShowMenu);
        }

        @JavascriptInterface
        public void updateMessageCount(int count) {
            EventBus.getDefault().post(new RouterEvent.UpdateTodoMessageEvent(count));
        }

        /**
         * The data must be a JSON object. For example, methodName "updateMessageCount" with
         * {"count":3} posts a to-do count of 3. Bad JSON or a missing key throws JSONException,
         * which is only printed, and nothing else happens. The work is posted to the top WebView
         * so it runs on the UI thread.
         */
        @JavascriptInterface
        public void sendMessageToNative(final String methodName, final String data) {
            webViewStack.peek().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        if (TextUtils.equals(methodName, OPEN_NEW_WINDOW)) {
                            String url = jsonObject.getString("url");
                            String title = jsonObject.getString("title");
                            CloudDocActivity.startActivityForResult(CloudDocActivity.this, "",
                                    title, url, REQ_H5_CALLBACK);
                        } else if (TextUtils.equals(methodName, CLOSE_WINDOW)) {
                            Intent intent = new Intent();
                            setResult(REQ_H5_CALLBACK, intent);
                            finish();
                        } else if (TextUtils.equals(methodName, UPDATE_MESSAGE_COUNT)) {
                            int messageCount = jsonObject.getInt("count");
                            EventBus.getDefault().post(new RouterEvent.UpdateTodoMessageEvent(messageCount));
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Exposed to pages as window.jsBridge, for meeting pages.
     */
    class JsBridgeMeetingInterface {
        public JsBridgeMeetingInterface() {
        }

        @JavascriptInterface
        public void openNewWindow(String url, String title) {
            CloudDocActivity.startActivityForResult(CloudDocActivity.this, "", title, url, REQ_H5_CALLBACK);
        }

        @JavascriptInterface
        public void closeWindow() {
            finish();
        }

        @JavascriptInterface
        public void onJoinMeeting(String meetingNum) {
            JoinMeetingActivity.startActivity(CloudDocActivity.this, meetingNum);
        }

        /**
         * Passes the meeting number as the URL argument of startMeetingDoc, which opens a
         * MEETING_DOC page for that value.
         */
        @JavascriptInterface
        public void onMeetingSummary(String meetingNum) {
            CloudDocActivity.startMeetingDoc(CloudDocActivity.this, meetingNum);
        }
    }

    /**
     * Returns true when it used the WebView's own history, telling backPress to leave the stack
     * alone.
     */
    public boolean goBack(SwipeLayoutWebView swipeLayoutWebView) {
        if (swipeLayoutWebView != null && swipeLayoutWebView.canGoBack()) {
            swipeLayoutWebView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Looks up a launch intent for a fixed VPN client package. If that client is not installed,
     * the install tips screen opens instead. Otherwise the client is started for result, so coming
     * back reruns reloadWebView through REQ_CONNECT_VPN.
     */
    private void openAppVpnTips() {
        PackageManager packageManager = CloudDocActivity.this.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage("com.cisco.anyconnect.vpn.android.avf");
        if (intent == null) {
            VpnInstallTipsActivity.startActivity(CloudDocActivity.this);
        } else {
            startActivityForResult(intent, REQ_CONNECT_VPN);
        }

    }

    private class OAWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int progress) {
            // The bar is hidden at 100 and shown again at the start of the next load.
            if (progress == 100) {
                mProgressBar.setVisibility(View.GONE);
            } else {
                if (mProgressBar.getVisibility() == View.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mProgressBar.setProgress(progress);
            }
            super.onProgressChanged(webView, progress);
        }


        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            SwipeLayoutWebView newWebView = addNewWebView();
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * Closes the top of the stack, which then either finishes the activity or sends getData to
         * the page beneath.
         */
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            closeLastWebView();
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The page title replaces the header unless NEED_CHANGE_TITLE was false, which
            // defaults to true. The fixed titles for RULES, MEETING_DOC and PUBLIC_SERVICE are
            // applied afterwards, so they always win for those types.
            boolean needChangeTitle = getIntent().getBooleanExtra(Const.NEED_CHANGE_TITLE, true);
            if (!TextUtils.isEmpty(title) && needChangeTitle) {
                titleTextView.setText(title);
            }
            String webPageType = getIntent().getStringExtra("web_page_type");
            if (RULES.equals(webPageType)) {
                titleTextView.setText(R.string.rce_oa_work_rule);
            } else if (MEETING_DOC.equals(webPageType)) {
                titleTextView.setText(R.string.rce_meeting_doc);
            } else if (PUBLIC_SERVICE.equals(webPageType)) {
                titleTextView.setText(customerTitle);
            }

        }


        @Override
        public boolean onJsAlert(WebView webView, String s, String s1, final JsResult
                result) {
            // Shows the page's message in the app's own dialog. It cannot be dismissed, so the
            // page always gets exactly one confirm or cancel. Returning true stops the default
            // dialog.
            final PromptDialog dialog = PromptDialog.newInstance(webView.getContext(), s1);
            dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    result.confirm();
                }

                @Override
                public void onNegativeButtonClicked() {
                    result.cancel();
                }
            });
            dialog.setPositiveTextColor(ContextCompat.getColor(webView.getContext(), R.color.rce_login_blue));
            dialog.setNegativeTextColor(ContextCompat.getColor(webView.getContext(), R.color.rce_change_text_gray));
            dialog.setCancelable(false);
            dialog.show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView webView, String s, String s1, final JsResult
                result) {
            // Same flow as onJsAlert: the positive button confirms and the negative button cancels
            // the page's confirm() call.
            final PromptDialog dialog = PromptDialog.newInstance(webView.getContext(), s1);
            dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    result.confirm();
                }

                @Override
                public void onNegativeButtonClicked() {
                    result.cancel();
                }
            });
            dialog.setPositiveTextColor(ContextCompat.getColor(webView.getContext(), R.color.rce_login_blue));
            dialog.setNegativeTextColor(ContextCompat.getColor(webView.getContext(), R.color.rce_change_text_gray));
            dialog.setCancelable(false);
            dialog.show();
            return true;
        }

        private void startGetPhoto() {
            PermissionUtils.permission("android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA")
                    .callback(new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            showPhotoChooser();
                        }

                        @Override
                        public void onDenied() {
                            ToastUtil.showToast("请在设置里面开启相应权限，若无相应权限部分功能将无法使用");
                            Intent autoStartSetIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            autoStartSetIntent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivityForResult(autoStartSetIntent, PHOTO_REQUEST);
                        }
                    });
        }


        protected void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            Intent camera1Intent = new Intent(Intent.ACTION_GET_CONTENT);
            camera1Intent.addCategory(Intent.CATEGORY_OPENABLE);
            camera1Intent.setType("image");
            startActivityForResult(Intent.createChooser(camera1Intent, "File Browser"), REQ_CONNECT_VPN);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A legacy single-Uri callback still waiting is answered with null first, so only the
            // new array callback stays pending. The chooser params are not read, so every file
            // input gets the same image-or-file chooser. Returning true means the app will answer
            // the callback.
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
            mUploadCallbackAboveL = filePathCallback;
            showPhotoChooser();
            return true;
        }

        private void showPhotoChooser() {
            Intent intentPick = new Intent(Intent.ACTION_PICK);
            intentPick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            Intent intentFile = new Intent(Intent.ACTION_GET_CONTENT);
            intentFile.addCategory(Intent.CATEGORY_OPENABLE);
            intentFile.setType("*/*");
            File imgFile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + SystemClock.currentThreadTimeMillis() + ".jpg");
            imageUri = Uri.fromFile(imgFile);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                imageUri = FileProvider.getUriForFile(CloudDocActivity.this, getPackageName() + ".FileProvider", imgFile);
            }
            Intent intentCamera = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intentCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            intentCamera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // The chooser opens the image picker as its main option and offers an any-file picker
            // as an extra choice. Its result comes back under PHOTO_REQUEST and is handled by
            // onActivityResultAboveL.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "请选择");
            chooserIntent.putExtra(Intent.EXTRA_INTENT, intentPick);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentFile});
            startActivityForResult(chooserIntent, PHOTO_REQUEST);
        }


        private void recordVideo() {
            Intent i = new Intent(
                    MediaStore.ACTION_VIDEO_CAPTURE);
            i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            i.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
            startActivityForResult(i, VIDEO_REQUEST);

        }
    }


    /**
     * A token starts the dynamic code display. A failure hides the code, and a success with no
     * VpnInfo leaves the view as it was.
     */
    public void onEventMainThread(RouterEvent.GetVpnTokenEvent event) {
        if (event.isSuccess) {
            VpnInfo vpnInfo = event.vpnInfo;
            if (vpnInfo != null) {
                setVPNCode(vpnInfo.tokenValue);
            }
        } else {
            tvVpnCode.setVisibility(View.GONE);
        }
    }

    /**
     * The QR page goes through the MEETING_SIGN_QRCODE branch, which fetches a ticket for this
     * URL.
     */
    public static void startMeetingSignQrcode(Context context, String url) {
        Intent intent = new Intent(context, CloudDocActivity.class);
        intent.putExtra("web_page_type", MEETING_SIGN_QRCODE);
        intent.putExtra(Const.WEB_NAME, context.getResources().getString(R.string.rce_meeting_sign_qrcode));
        intent.putExtra(Const.URL, url);
        context.startActivity(intent);
    }

    /**
     * 需要登录打开云文档时，url不做单点认证，直接请求url；不需要登录时走云文档单点地址，
     * 在onPageFinished() 中同步Cookie后再进行请求
     */
    public static void startCloudDocNeedLogin(Context context, String url) {
        Intent intent = new Intent(context, CloudDocActivity.class);
        // This flag arms the one-time redirect in shouldOverrideUrlLoading, which loads this URL
        // after the entry page starts navigating.
        intent.putExtra("need_login_cloud_doc", true);
        intent.putExtra("web_page_type", CloudDocActivity.CLOUD_DOC);
        intent.putExtra(Const.WEB_NAME, context.getResources().getString(R.string.rce_tab_cloud_doc));
        intent.putExtra(Const.URL, url);
        context.startActivity(intent);
    }

    /**
     * Probes first, then opens the cloud-doc entry page. This URL gets its ticket only when
     * navigation reaches /dashboard/updated.
     */
    public static void startMeetingDoc(Context context, String url) {
        Intent intent = new Intent(context, CloudDocActivity.class);
        intent.putExtra("web_page_type", CloudDocActivity.MEETING_DOC);
        intent.putExtra(Const.WEB_NAME, context.getResources().getString(R.string.rce_meeting_doc));
        intent.putExtra(Const.URL, url);
        context.startActivity(intent);
    }

    /**
     * No URL is passed because MEETING_SUBSCRIBE always uses the fixed subscribe URL with a
     * ticket. The caller receives whatever result the page sets.
     */
    public static void startMeetingSubscribePageForResult(Activity context, int requestCode) {
        Intent intent = new Intent(context, CloudDocActivity.class);
        intent.putExtra("web_page_type", CloudDocActivity.MEETING_SUBSCRIBE);
        intent.putExtra(Const.WEB_NAME, context.getResources().getString(R.string.rce_meeting_subscribe));
        context.startActivityForResult(intent, requestCode);
    }

    public static void startMeetingDetailsPage(Context context, String meetingId) {
        Intent intent = new Intent(context, CloudDocActivity.class);
        intent.putExtra("web_page_type", CloudDocActivity.MEETING_DETAILS);
        intent.putExtra(Const.WEB_NAME, context.getResources().getString(R.string.rce_meeting_details));
        intent.putExtra("meetingId", meetingId);
        context.startActivity(intent);
    }

    /**
     * The mdmcode extra is read only when type is USER_HOME_PAGE, and only after a successful
     * probe.
     */
    public static void startUserHomePage(Context context, String type, String mdmCode) {
        Intent intent = new Intent(context, CloudDocActivity.class);
        intent.putExtra("web_page_type", type);
        intent.putExtra(Const.WEB_NAME, context.getResources().getString(R.string.rce_home_page));
        intent.putExtra("mdmcode", mdmCode);
        context.startActivity(intent);
    }

    public static void startActivity(Context context, String type, String webName, String url) {
        Intent intent = new Intent(context, CloudDocActivity.class);
        intent.putExtra("web_page_type", type);
        intent.putExtra(Const.WEB_NAME, webName);
        intent.putExtra(Const.URL, url);
        context.startActivity(intent);
    }

    /**
     * targetId is stored as the URL. need_vpn matters only for the SCHEME type, where it decides
     * whether the probe runs before the ticket.
     */
    public static void startActivity(Context context, String type, boolean needVpn, String
            targetId, String webPageName) {
        Intent intent = new Intent(context, CloudDocActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(Const.WEB_NAME, webPageName);
        intent.putExtra("web_page_type", type);
        intent.putExtra("need_vpn", needVpn);
        intent.putExtra(Const.URL, targetId);
        context.startActivity(intent);
    }

    /**
     * Passing false for needChangeTitle keeps webName in the header even after the page reports
     * its own title.
     */
    public static void startActivity(Context context, String type, String webName, String url, boolean needChangeTitle) {
        Intent intent = new Intent(context, CloudDocActivity.class);
        intent.putExtra("web_page_type", type);
        intent.putExtra(Const.WEB_NAME, webName);
        intent.putExtra(Const.URL, url);
        intent.putExtra(Const.NEED_CHANGE_TITLE, needChangeTitle);
        context.startActivity(intent);
    }

    /**
     * The request code is also stored as an extra. This activity does not read it back; it only
     * uses the request code to match the result.
     */
    public static void startActivityForResult(Activity activity, String type, String webName, String url, int requestCode) {
        Intent intent = new Intent(activity, CloudDocActivity.class);
        intent.putExtra("web_page_type", type);
        intent.putExtra(Const.WEB_NAME, webName);
        intent.putExtra(Const.URL, url);
        intent.putExtra(Const.REQUEST_CODE, requestCode);
        activity.startActivityForResult(intent, requestCode);
    }


    private void showWebView(final boolean isShow, final String url) {

        // Runs on the UI thread because callers include network and timer callbacks. It toggles
        // between the WebView container and the no-VPN panel and records the state in isload. The
        // tip text is filled with the current header title.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isload = isShow;
                layoutNoVpn.setVisibility(isShow ? View.GONE : View.VISIBLE);
                container.setVisibility(isShow ? View.VISIBLE : View.GONE);
                if (!webViewStack.isEmpty()) {
                    webViewStack.peek().setVisibility(isShow ? View.VISIBLE : View.GONE);
                }

                String showText = String.format(getResources().getString(R.string.rce_no_vpn_tips), titleTextView.getText().toString());
                tvNoVpnTips.setText(showText);
                // Hiding the page requests a VPN token, answered by GetVpnTokenEvent. Showing it
                // stops any running code generator and loads the URL in the top WebView; the URL
                // is null only on the hide path.
                if (!isShow) {
                    VpnTask.getInstance().getVpnToken();
                } else {
                    AuthenticatorUtil.getInstance().stop();
                    if (!webViewStack.isEmpty()) {
                        webViewStack.peek().loadUrl(url);
                    }
                }
            }
        });

    }

    /**
     * The menu items send listedChange('1') or listedChange('0') to the top page. The offset is
     * the negative distance from the button's left edge to the screen width. For example, a width
     * of 1080 and a left edge of 960 give -120, shifting the dropdown 120 pixels left.
     */
    private void showAprrovalCenterOptionMore(Context context, String isListedTag) {
        final ApprovalOptionMenu optionMenu = new ApprovalOptionMenu(context);
        optionMenu.setOnItemClickListener(new
                                                  View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View view) {
                                                          if (view.getId() == R.id.tv_menuitem_listed) {// 已上架
                                                              sendToJS("listedChange", "1");
                                                          } else if (view.getId() == R.id.tv_menuitem_non_listed) {// 未上架
                                                              sendToJS("listedChange", "0");
                                                          }
                                                          optionMenu.dismiss();
                                                      }
                                                  }
        );
        optionMenu.configApprovalVisibleMenu(isListedTag);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        int xOffset = -(windowManager.getDefaultDisplay().getWidth() - imbtnMore.getLeft());
        optionMenu.showAsDropDown(imbtnMore, xOffset, 0);
    }


    /**
     * Posted to the UI thread because the showMenu bridge call arrives off it. INVISIBLE keeps the
     * button's space, so the header layout does not shift.
     */
    private void showActionMenu(final String isShowMenu) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.equals(isShowMenu, TAG_NON_LISTED)) {
                    imbtnMore.setVisibility(View.INVISIBLE);
                } else {
                    imbtnMore.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void NAtoJsBridge(final String methodName, final String data) {
        webViewStack.peek().post(new Runnable() {
            @Override
            public void run() {
                String script = "javascript:" + "sendMessageToJS" + "(" + methodName + "," + data + ")";
                webViewStack.peek().evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }
        });
    }

    /**
     * With an empty argument the script is scriptFunction followed by "()"; otherwise the argument
     * is quoted. For example, sendToJS("listedChange", "1") runs javascript:listedChange('1'). The
     * script runs on whichever WebView is on top when the Runnable runs, and its return value is
     * ignored.
     */
    private void sendToJS(final String scriptFunction, final String isListed) {
        webViewStack.peek().post(new Runnable() {
            @Override
            public void run() {
                String script;
                if (TextUtils.isEmpty(isListed)) {
                    script = "javascript:" + scriptFunction + "()";
                } else {
                    script = "javascript:" + scriptFunction + "('" + isListed + "')";
                }
                webViewStack.peek().evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }
        });
    }

    //根据vpn token生成并显示动态码
    private void setVPNCode(String tokenValue) {
        // Each call installs a new listener before startWithToken, so the first generated code
        // reaches the screen. Callbacks that arrive once the activity is finishing are ignored.
        AuthenticatorUtil.getInstance().setOnNumberLinserner(new OnNumberLinserner() {
            @Override
            public void finish(String value, double progress) {
                if (isFinishing()) {
                    return;
                }

                String vpnCodeStr = String.format(getString(R.string.rce_web_vpn_code), value);
                if (!TextUtils.isEmpty(vpnCodeStr)) {
                    tvVpnCode.setText(vpnCodeStr);
                    tvVpnCode.setVisibility(View.VISIBLE);
                    //当进度到达1的时候，代表令牌到期
                    double epsilon = 0.000001;
                    // progress is a double, so it is compared to 1 within a tolerance rather than
                    // with ==, which could miss a value just below 1.
                    if (Math.abs(progress - 1) < epsilon) {
                        AuthenticatorUtil.getInstance().refreshUserList(false);

                    }
                } else {
                    tvVpnCode.setVisibility(View.GONE);
                }

            }
        });
        AuthenticatorUtil.getInstance().startWithToken(tokenValue);
    }
}

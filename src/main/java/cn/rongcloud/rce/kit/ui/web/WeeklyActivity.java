/*
 * Shows a web page for weekly reports, or for any URL passed in, and puts a no-VPN panel in its
 * place when the network path looks unreachable. reloadWebView reads the intent extras each time
 * it runs. For the weekly type, telnet posts to a probe endpoint on a pool thread, and the answer
 * comes back as a TelnetEvent on EventBus. A gateway ticket is then joined to the list or detail
 * URL before showWebView loads it. A failed probe, a one-second timeout or a main-frame host error
 * calls showWebView(false), which requests a VPN token whose rotating code is shown through the
 * authenticator listener. A JavaScript bridge lets the page open child windows, close itself with
 * a callback name and add title-bar buttons, while sendToJS calls back into the page.
 */
package cn.rongcloud.rce.kit.ui.web;

import android.Manifest;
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
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.BaseNoActionbarActivity;
import cn.rongcloud.rce.kit.ui.util.Const;
import cn.rongcloud.rce.kit.ui.util.Utils;
import cn.rongcloud.rce.kit.ui.vpn.VpnInstallTipsActivity;
import cn.rongcloud.rce.kit.ui.widget.SwipeLayoutWebView;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.GetWayTask;
import io.rong.imkit.rcelib.VpnTask;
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
import com.xuexiang.xui.utils.DensityUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import com.zhy.http.okhttp.request.RequestCall;

import io.rong.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Response;

public class WeeklyActivity extends BaseNoActionbarActivity {
    private static final String TAG = "WeeklyActivity";

    /**
     * Probe endpoint used by telnet; a successful HTTP response to a POST here is taken to mean
     * the intranet can be reached, and any other outcome shows the no-VPN panel.
     */
    private static final String TELNET_URL =  "https://portal.example/api/token/user/query/sso";

    private SwipeLayoutWebView webView;

    private View layoutNoVpn;
    private TextView tvNoVpnTips;
    private TextView tvVpnCode;

    /**
     * Starts as the URL extra and is then overwritten by onPageFinished with each finished URL, so
     * reloadWebView for non-weekly pages reloads the last page loaded, not the first.
     */
    private String mPrevUrl;
    private String customerTitle;
    private String acceptType;
    private TextView titleTextView;
    private TextView saveTextView;

    private LinearLayout llyActionbarBtnsContainer;

    private ProgressBar mProgressBar;

    /**
     * PHOTO_REQUEST is also used when the app settings screen is opened after a permission is
     * denied, so that return also goes through the photo branch of onActivityResult.
     */
    private static final int PHOTO_REQUEST = 100;
    private static final int VIDEO_REQUEST = 110;
    /**
     * Target the camera writes to; it becomes the single result when the chooser returns OK with
     * no intent data.
     */
    private Uri imageUri;

    /**
     * The legacy single-Uri callback is set by openFileChooser and the array callback by
     * onShowFileChooser; each is set to null once answered, so a later chooser request starts
     * fresh.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    /**
     * Selects recordVideo instead of the photo flow when the page opens a file chooser.
     */
    private boolean isVideo = false;

    /**
     * Coming back from the launched VPN app with this code calls reloadWebView, so the probe runs
     * again.
     */
    private static final int REQ_CONNECT_VPN = 1;
    //OA运营中心H5页面之间打开新窗口需要结果回调
    private static final int REQ_H5_CALLBACK = 3;


    /**
     * 从activity跳转到WeeklyActivity传参 web_page_type 的周报取值
     */
    public static final String WEEKLY = "weekly";

    /**
     * Refreshed on every reloadWebView; empty selects the weekly list URL and a value selects the
     * detail URL in the TelnetEvent handler.
     */
    private String webPageId;

    /**
     * Bound to the main looper so the timeout timer's thread can post view changes.
     */
    private Handler uiHandler;

    /**
     * replace removes every "/api" from the base, so the page path is joined to the bare host: a
     * base ending in "/api" gives one ending in "/explore/weekly".
     */
    private static final String WEEKLY_URL = "https://portal.example/api".replace("/api", "").concat("/explore/weekly");

    /**
     * The %s is filled with webPageId by String.format; an id of 42 gives a URL ending
     * "weeklyDetail?id=42".
     */
    private static final String WEEKLY_DETAIL_URL = "https://portal.example/api".replace("/api", "").concat("/explore/weekly/weeklyDetail?id=%s");


    /**
     * The views and the WebView must be bound and set up before reloadWebView, because
     * reloadWebView may load a URL straight away. The isRegistered guard stops the activity from
     * being registered with EventBus twice.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setContentView(R.layout.rce_activity_weekly);
        mProgressBar = findViewById(R.id.rc_web_progressbar);
        titleTextView = findViewById(R.id.tv_custom_nav_title);
        saveTextView = findViewById(R.id.tv_save_button);
        customerTitle = getIntent().getStringExtra(Const.WEB_NAME);
        if (!TextUtils.isEmpty(customerTitle)) {
            titleTextView.setText(customerTitle);
        }
        webView = findViewById(R.id.webView);
        layoutNoVpn = findViewById(R.id.layout_no_vpn);
        tvNoVpnTips = layoutNoVpn.findViewById(R.id.tv_no_vpn_tips);
        tvVpnCode = layoutNoVpn.findViewById(R.id.tv_vpn_code);
        llyActionbarBtnsContainer = findViewById(R.id.lly_actionbar_btns_container);
        llyActionbarBtnsContainer.setOrientation(LinearLayout.HORIZONTAL);

        // Later used by the telnet timer, which runs on its own thread.
        uiHandler = new Handler(getMainLooper());

        findViewById(R.id.imgbtn_custom_nav_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button first steps back through web history and finishes the activity
                // only when there is no history left.
                if (!goBack()) {
                    WeeklyActivity.this.finish();
                }
                Utils.closeKeyBoard(WeeklyActivity.this, titleTextView);
            }
        });

        findViewById(R.id.lly_connect_vpn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that isFastDoubleClick reports as repeats for the same view id are dropped,
                // so one press cannot start two VPN launches or two probes.
                if (isFastDoubleClick(v.getId())) {
                    return;
                }
                openAppVpnTips();
            }
        });

        findViewById(R.id.tv_reconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFastDoubleClick(v.getId())) {
                    return;
                }
                reloadWebView();
            }
        });

        // The client, chrome client, download listener and bridge are all attached before the
        // first load; page scripts reach the bridge through the global name "jsBridge".
        webView.init();
        webView.setWebViewClient(new OAWebViewClient());
        webView.setWebChromeClient(new OAWebChromeClient());
        webView.setDownloadListener(new RongWebViewDownLoadListener());
        webView.addJavascriptInterface(new JsBridgeInterface(), "jsBridge");

        // The starting URL is used directly only for non-weekly types; weekly pages build their
        // URL from the constants and webPageId.
        mPrevUrl = getIntent().getStringExtra(Const.URL);
        reloadWebView();
    }

    /**
     * Stops the code updates started by setVPNCode so the listener no longer writes into this
     * finished activity, then drops the WebView's cache and history.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        AuthenticatorUtil.getInstance().stop();
        webView.clearCache(true);
        webView.clearHistory();
    }

    /**
     * The back key is consumed only when the WebView could step back; otherwise the normal back
     * behaviour finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && goBack()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The result code is not checked for the VPN and child-window cases; only the request code and
     * the intent decide what happens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQ_CONNECT_VPN:
                reloadWebView();
                break;
            // A child opened through openNewWindow that closed with closeWindow(name) returns an
            // intent carrying callBackName, and the page function of that name is called with no
            // argument. A child that finished without an intent makes the page run reload('')
            // instead, because an empty string is non-null and so is passed as an argument.
            case REQ_H5_CALLBACK:
                if (intent != null) {
                    sendToJS(intent.getStringExtra("callBackName"), null);
                } else {
                    sendToJS("reload", "");
                }
                break;
            // 100 is PHOTO_REQUEST; the check below returns when no chooser callback is waiting,
            // such as after returning from the settings screen with nothing pending.
            case 100:
                if (null == mUploadMessage && null == mUploadCallbackAboveL) return;
                if (null != mUploadCallbackAboveL) {
                    onActivityResultAboveL(requestCode, resultCode, intent);
                } else if (null != mUploadMessage) {
                    // The legacy callback gets the picked Uri, or null when the pick was cancelled
                    // or returned no intent.
                    Uri result = intent == null || resultCode != RESULT_OK ? null
                            : intent.getData();
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
                break;
            default:
        }
    }

    /**
     * Builds the Uri array for the newer chooser callback. For an OK result with no intent, the
     * camera wrote to imageUri. With clip data, each item's Uri is taken, so three picked images
     * give an array of three. A non-null data string then replaces that array with one Uri. For
     * any other result, results stays null, which the WebView treats as a cancelled chooser.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PHOTO_REQUEST) {
            if (null == mUploadCallbackAboveL) {
                return;
            }
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (intent == null) {
                    results = new Uri[]{imageUri};
                } else {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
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
                Uri result = null;
                if (null == mUploadMessage && null == mUploadCallbackAboveL) return;
                if (intent != null && resultCode == RESULT_OK) {
                    result = intent.getData();
                }
                if (null != mUploadCallbackAboveL) {
                    if (resultCode == RESULT_OK) {
                        mUploadCallbackAboveL.onReceiveValue(new Uri[]{result});
                        mUploadCallbackAboveL = null;
                    } else {
                        mUploadCallbackAboveL.onReceiveValue(new Uri[]{});
                        mUploadCallbackAboveL = null;
                    }

                } else if (null != mUploadMessage) {
                    if (resultCode == RESULT_OK) {
                        mUploadMessage.onReceiveValue(result);
                        mUploadMessage = null;
                    } else {
                        mUploadMessage.onReceiveValue(Uri.EMPTY);
                        mUploadMessage = null;
                    }
                }
            }
            // Answering and then clearing the callback lets the page open another chooser later.
            mUploadCallbackAboveL.onReceiveValue(results);
            mUploadCallbackAboveL = null;

        }
    }

    /**
     * Runs from onCreate, the reconnect button and the return from the VPN app. For a non-weekly
     * type with no URL, nothing is loaded.
     */
    public void reloadWebView() {
        String webPageType = getIntent().getStringExtra("web_page_type");
        webPageId = getIntent().getStringExtra("web_page_id");
        if (TextUtils.equals(webPageType, WEEKLY)) {
            telnet(TELNET_URL, webPageType);
        } else {
            if (!TextUtils.isEmpty(mPrevUrl)) {
                showWebView(true, mPrevUrl);
            }
        }
    }

    /**
     * True when at least one installed activity can handle the intent; used so that starting an
     * unhandled view intent is avoided.
     */
    public boolean checkIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        return resolveInfos.size() > 0 ? true : false;
    }

    /**
     * The loading indicator shows while the gateway ticket is fetched. On success concatTiketUrl
     * joins the ticket to preUrl and that URL is loaded; on failure only a toast is shown and the
     * current view stays. showWebView moves to the UI thread itself, so the callback thread does
     * not matter here.
     */
    private void getTicket(final String preUrl) {
        showLoading();
        GetWayTask.getInstance().loginGetWayTicket(preUrl, new io.rong.imkit.rcelib.Callback<String>() {

            @Override
            public void onSuccess(String data) {
                cancelLoading();
                String finalUrl = GetWayTask.getInstance().concatTiketUrl(preUrl, data);
                showWebView(true, finalUrl);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                cancelLoading();
                ToastUtil.showToast(errorCode.getMessage());
            }
        });;
    }

    /**
     * EventBus calls this on the main thread. Only a successful (2xx) response of the weekly type
     * goes on to fetch a ticket; a successful response of another type does nothing, and a null or
     * failed response shows the no-VPN panel.
     */
    public void onEventMainThread(RouterEvent.TelnetEvent event) {
        String webPageType = event.webPageType;
        Response response = event.response;
        if (response!=null && response.isSuccessful() ) {
            if (TextUtils.equals(webPageType,WEEKLY)) {
                if (TextUtils.isEmpty(webPageId)) {
                    getTicket(WEEKLY_URL);
                }else {
                    getTicket(String.format(WEEKLY_DETAIL_URL, webPageId));
                }
            }
        } else {
            showVpnError();
        }
    }

    /**
     * The ticket can also come back as an event that already carries the final URL, which is
     * loaded as is.
     */
    public void onEventMainThread(RouterEvent.GetWayTicketEvent event) {
        cancelLoading();
        showWebView(true, event.finalUrl);
    }

    /**
     * Hiding the WebView also starts the VPN token request inside showWebView.
     */
    private void showVpnError() {
        showWebView(false, null);
    }

    /**
     * The POST runs on the app thread pool. Any callback sets isResponse; parseNetworkResponse
     * does so for every response it gets, whatever the status, and posts it as a TelnetEvent so
     * the main thread decides on success. A separate Timer fires once after 1000 ms. If no
     * callback has run by then, it cancels the call and posts the error view and the end of
     * loading to the UI thread through uiHandler.
     */
    private void telnet(final String url,final String webPageType) {
        showLoading();
        RceApp.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                final AtomicBoolean isResponse = new AtomicBoolean(false);
                final RequestCall call = OkHttpUtils.post().url(url).build();
                call.execute(new Callback() {
                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws Exception {
                        isResponse.set(true);
                        cancelLoading();
                        EventBus.getDefault().post(new RouterEvent.TelnetEvent(response, webPageType));
                        return true;
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        isResponse.set(true);
                        showVpnError();
                        cancelLoading();
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        isResponse.set(true);
                        cancelLoading();
                    }
                });


                // 1秒内无响应则取消请求并显示VPN错误页
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling the timer at once makes this a one-shot timer and ends its
                        // thread.
                        timer.cancel();
                        if (!isResponse.get()) {
                            call.cancel();
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showVpnError();
                                    cancelLoading();
                                }
                            });
                        }

                    }
                }, 1000);
            }
        });
    }

    /**
     * Returns whether a back navigation happened, so callers can fall back to finishing the
     * activity.
     */
    public boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Launches the VPN client by package name for a result, so returning triggers a reload. When
     * no launch intent exists for that package, an activity with install tips opens instead.
     */
    private void openAppVpnTips() {
        String packageName = "com.cisco.anyconnect.vpn.android.avf";
        PackageManager pm = getPackageManager();
        Intent openAPPIntent = pm.getLaunchIntentForPackage(packageName);
        if (openAPPIntent == null) {
            VpnInstallTipsActivity.startActivity(WeeklyActivity.this);
        } else {
            startActivityForResult(openAPPIntent, REQ_CONNECT_VPN);
        }
    }

    /**
     * Pass web_page_type WEEKLY to get the probe and ticket flow; with any other type, url is
     * loaded directly. webPageId chooses the weekly detail page.
     */
    public static void startActivity(Context context, String webPageType, String webName, String url, String webPageId) {
        Intent intent = new Intent(context, WeeklyActivity.class);
        intent.putExtra("web_page_type", webPageType);
        intent.putExtra("web_page_id", webPageId);
        intent.putExtra(Const.WEB_NAME, webName);
        intent.putExtra(Const.URL, url);
        context.startActivity(intent);
    }

    /**
     * Sets no web_page_id, so a child opened this way shows the list or loads url directly; the
     * bridge passes an empty type, so children skip the probe.
     */
    public static void startActivityForResult(Activity activity, String webPageType, String webName, String url, int requestCode) {
        Intent intent = new Intent(activity, WeeklyActivity.class);
        intent.putExtra("web_page_type", webPageType);
        intent.putExtra(Const.WEB_NAME, webName);
        intent.putExtra(Const.URL, url);
        intent.putExtra(Const.REQUEST_CODE, requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    class OAWebViewClient extends WebViewClient {
        /**
         * Only main-frame failures from host lookup or timeout switch to the no-VPN panel;
         * failures of sub-resources are just logged. The error code and description are read only
         * on API 23 and above.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (request.isForMainFrame()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (error.getErrorCode() == ERROR_HOST_LOOKUP || error.getErrorCode() == ERROR_TIMEOUT) {
                        showVpnError();
                    }
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.e(TAG, error.getDescription().toString());
            }
        }

        /**
         * A resource flag decides how certificate errors are handled. When it is on, the user
         * chooses to proceed or cancel; when it is off, every SSL error cancels the load.
         */
        @Override
        public void onReceivedSslError(WebView webView, final SslErrorHandler handler, SslError error) {
            if (getResources().getBoolean(R.bool.rc_open_https_certificate)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WeeklyActivity.this);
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

        /**
         * Records each finished URL for reloadWebView and pushes the cached cookie for that URL
         * into the WebView cookie store.
         */
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            Log.i(TAG, "onPageFinished========" + url);
            mPrevUrl = url;
            syncCookie(url, CacheTask.getInstance().getCookie());
        }

        /**
         * Before Lollipop, CookieSyncManager has to be created before CookieManager is used.
         */
        private void syncCookie(String url, String cookie) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(WeeklyActivity.this);
            }
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(url, cookie);
        }
    }

    private class OAWebChromeClient extends WebChromeClient {
        /**
         * At 100 the bar is hidden; the next load's first progress value shows it again before
         * updating it.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                mProgressBar.setVisibility(View.GONE);
            } else {
                if (mProgressBar.getVisibility() == View.GONE) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mProgressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        /**
         * A non-empty page title replaces the title passed in the intent.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (titleTextView != null && !TextUtils.isEmpty(title)) {
                titleTextView.setText(title);
            }
        }

        /**
         * Returning true tells the WebView that the app shows the dialog. Because the dialog
         * cannot be cancelled, the script waits until one of the buttons calls confirm or cancel.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            PromptDialog promptDialog = PromptDialog.newInstance(view.getContext(), message);
            promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    result.confirm();
                }

                @Override
                public void onNegativeButtonClicked() {
                    result.cancel();
                }
            });
            promptDialog.setPositiveTextColor(ContextCompat.getColor(view.getContext(), R.color.rce_login_blue));
            promptDialog.setNegativeTextColor(ContextCompat.getColor(view.getContext(), R.color.rce_change_text_gray));
            promptDialog.setCancelable(false);
            promptDialog.show();
            return true;
        }

        /**
         * Same dialog as onJsAlert; the page's confirm() returns true for the positive button and
         * false for the negative one.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            PromptDialog promptDialog = PromptDialog.newInstance(view.getContext(), message);
            promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    result.confirm();
                }

                @Override
                public void onNegativeButtonClicked() {
                    result.cancel();
                }
            });
            promptDialog.setPositiveTextColor(ContextCompat.getColor(view.getContext(), R.color.rce_login_blue));
            promptDialog.setNegativeTextColor(ContextCompat.getColor(view.getContext(), R.color.rce_change_text_gray));
            promptDialog.setCancelable(false);
            promptDialog.show();
            return true;
        }

        /**
         * A window.close() from page script finishes the activity.
         */
        @Override
        public void onCloseWindow(WebView view) {
            super.onCloseWindow(view);
            WeeklyActivity.this.finish();
        }

        /**
         * The chooser opens only when both storage and camera permissions are granted. If any are
         * denied, a toast asks the user to enable them and the app settings screen opens with
         * PHOTO_REQUEST.
         */
        private void startGetPhoto() {
            PermissionUtils.permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> permissionsGranted) {
                            if (permissionsGranted.size() == 2) {
                                showPhotoChooser();
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                            if (permissionsDenied.size() > 0) {
                                ToastUtil.showToast("请在设置里面开启相应权限，若无相应权限部分功能将无法使用");
                                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, PHOTO_REQUEST);
                            }
                        }
                    });
        }

        /**
         * Legacy chooser hook; it keeps the single-Uri callback, which onActivityResult answers.
         */
        @Override
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            mUploadMessage = valueCallback;
            WeeklyActivity.this.acceptType = acceptType;
            if (isVideo) {
                recordVideo();
            } else {
                startGetPhoto();
            }
        }

        /**
         * Only the first accept type is kept. Returning true tells the WebView that the stored
         * callback will be answered later in onActivityResultAboveL.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            mUploadCallbackAboveL = filePathCallback;
            WeeklyActivity.this.acceptType = fileChooserParams.getAcceptTypes()[0];
            if (isVideo) {
                recordVideo();
            } else {
                startGetPhoto();
            }
            return true;
        }

        private void showPhotoChooser() {
            Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

            File imageStorageDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + SystemClock.currentThreadTimeMillis() + ".jpg");
            imageUri = Uri.fromFile(imageStorageDir);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String packageName = WeeklyActivity.this.getPackageName();
                imageUri = FileProvider.getUriForFile(WeeklyActivity.this, packageName + ".fileprovider", imageStorageDir);
            }
            Intent camera = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            camera.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Photo Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INTENT, pickIntent);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
            startActivityForResult(chooserIntent, PHOTO_REQUEST);
        }

        /**
         * Quality 1 asks for high-quality video, and the duration limit of 10 is in seconds.
         */
        private void recordVideo() {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
            startActivityForResult(intent, VIDEO_REQUEST);
        }


    }

    private class RongWebViewDownLoadListener implements DownloadListener {
        /**
         * Downloads are handed to any activity that can view the URL and are dropped when none
         * resolves. A file-scheme URL ending in ".txt" also finishes this activity once the viewer
         * has started.
         */
        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);

            if (checkIntent(WeeklyActivity.this, intent)) {
                startActivity(intent);
                if (uri.getScheme().equals("file")) {
                    if (uri.toString().endsWith(".txt")) {
                        finish();
                    }
                }

            }
        }
    }

    /**
     * 本地（Android）调用网页（JS）中的方法，params 非空时作为字符串参数传入
     */
    private void sendToJS(final String methodName, final Object params) {
        // Posting to the WebView runs the script on its thread. A non-null params is turned into a
        // string and wrapped in single quotes: sendToJS("clickNaviAction", 2) runs
        // "javascript:clickNaviAction('2')". The script's return value is ignored.
        webView.post(new Runnable() {
            @Override
            public void run() {
                String js = "";
                if (params != null) {
                    js = "javascript:" + methodName + "('" + String.valueOf(params) + "')";
                } else {
                    js = "javascript:" + methodName + "()";
                }
                webView.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }
        });
    }

    /**
     * js调用接口
     */
    class JsBridgeInterface {
        /**
         * openNewWindow starts another WeeklyActivity with REQ_H5_CALLBACK, so when the child
         * closes, the parent's onActivityResult calls back into this page.
         */
        @JavascriptInterface
        public void openNewWindow(String url, String title) {
            WeeklyActivity.startActivityForResult(WeeklyActivity.this,"", title, url, REQ_H5_CALLBACK);
        }

        /**
         * The result code is REQ_H5_CALLBACK rather than RESULT_OK; the parent ignores the result
         * code and reads only callBackName.
         */
        @JavascriptInterface
        public void closeWindow(String name) {
            Intent intent = new Intent();
            intent.putExtra("callBackName", name);
            setResult(REQ_H5_CALLBACK, intent);
            finish();
        }

        /**
         * No result intent is set, so a parent waiting on REQ_H5_CALLBACK calls the page's
         * reload('').
         */
        @JavascriptInterface
        public void closeWindow() {
            finish();
        }

        @JavascriptInterface
        public void openVpnTips() {
            openAppVpnTips();
        }

        /**
         * Each character of actionStr is matched against the WebNaviAction ids in order. Unknown
         * characters are skipped, and a repeated id adds a repeated button. A null or empty string
         * only clears the existing buttons. The view work runs through runOnUiThread.
         */
        @JavascriptInterface
        public void showNaviActions(String actionStr) {
            final List<WebNaviAction> webNaviActionList = new ArrayList<>();
            final List<View> viewList = new ArrayList<>();
            final String temp = actionStr;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    char[] actions = temp == null ? null : temp.toCharArray();
                    webNaviActionList.clear();
                    llyActionbarBtnsContainer.removeAllViews();
                    if (actions == null) {
                        llyActionbarBtnsContainer.removeAllViews();
                        webNaviActionList.clear();
                        return;
                    } else {
                        if (actions.length == 0) {
                            llyActionbarBtnsContainer.removeAllViews();
                            webNaviActionList.clear();
                            return;
                        }
                    }

                    for (char pram : actions) {
                        if (pram == WebNaviAction.WEEKLY_INPORT.actionId ) {
                            webNaviActionList.add(WebNaviAction.WEEKLY_INPORT);
                        }else if (pram==WebNaviAction.WEEKLY_SEARCH.actionId) {
                            webNaviActionList.add(WebNaviAction.WEEKLY_SEARCH);
                        }else if (pram==WebNaviAction.WEEKLY_CALENDAR.actionId) {
                            webNaviActionList.add(WebNaviAction.WEEKLY_CALENDAR);
                        }else if (pram==WebNaviAction.WEEKLY_WRITE.actionId) {
                            webNaviActionList.add(WebNaviAction.WEEKLY_WRITE);
                        }
                    }

                    // Each button gets an 18dp left margin and sits right-aligned and centred
                    // vertically in the title bar.
                    LinearLayout.LayoutParams txtParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    txtParam.leftMargin = DensityUtils.dp2px(18);
                    txtParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

                    LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    imageParam.leftMargin = DensityUtils.dp2px(18);
                    imageParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

                    for (WebNaviAction action : webNaviActionList) {
                        // 无图标资源的操作以文字按钮显示
                        if (action.actionResourceId == -1) {
                            TextView txt = new TextView(WeeklyActivity.this);
                            txt.setText(action.actionName);
                            txt.setTextSize(14);
                            txt.setTextColor(getResources().getColor(R.color.rce_change_text_blue));
                            // The tag holds the numeric value of the id character, for example 3
                            // for the digit '3', and is what clickNaviAction sends to the page.
                            txt.setTag(Character.getNumericValue(action.actionId));
                            llyActionbarBtnsContainer.addView(txt, txtParam);
                            viewList.add(txt);
                        } else {
                            ImageButton ibtn = new ImageButton(WeeklyActivity.this);
                            ibtn.setImageResource(action.actionResourceId);
                            ibtn.setTag(Character.getNumericValue(action.actionId));
                            llyActionbarBtnsContainer.addView(ibtn, imageParam);
                            viewList.add(ibtn);
                        }
                    }

                    // Each listener reads its own view's tag, so a click reports the id of the
                    // button that was pressed.
                    for (final View view : viewList) {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickNaviAction((Integer) view.getTag());
                            }
                        });
                    }
                }

            });

        }

        /**
         * Forwards the tapped button's id to the page's clickNaviAction function as a quoted
         * string.
         */
        public void clickNaviAction(int id) {
            sendToJS("clickNaviAction", id);
        }


    }

    /**
     * Answers the token request made by showWebView(false). A successful event with info starts
     * the rotating code; a failed one hides the code line, while a successful event with no info
     * changes nothing.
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
     * The listener gets each new number and a progress value. When progress equals 1 to within
     * 1e-6, refreshUserList(false) is requested. If the formatted text is empty, the code line is
     * hidden. Updates stop once the activity is finishing, and onDestroy or a later successful
     * load stops the util.
     */
    private void setVPNCode(String tokenValue) {
        AuthenticatorUtil.getInstance().setOnNumberLinserner(new OnNumberLinserner() {

            @Override
            public void finish(String number, double progress) {
                if (isFinishing()) return;
                String s = String.format(getString(R.string.rce_web_vpn_code), number);
                if (!TextUtils.isEmpty(s)) {
                    tvVpnCode.setText(s);
                    tvVpnCode.setVisibility(View.VISIBLE);
                    if (Math.abs(progress - 1) < 1e-6) {
                        AuthenticatorUtil.getInstance().refreshUserList(false);
                    }
                } else {
                    tvVpnCode.setVisibility(View.GONE);
                }
            }
        });
        AuthenticatorUtil.getInstance().startWithToken(tokenValue);
    }

    /**
     * Callers include the timer, the thread pool and network callbacks, so the toggle runs on the
     * UI thread. The no-VPN panel and the WebView are always shown one at a time. The tips text
     * uses the current title. Hiding the page requests a VPN token; showing it stops the code
     * updates and loads loadUrl.
     */
    private void showWebView(final boolean isShow, final String loadUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutNoVpn.setVisibility(isShow ? View.GONE : View.VISIBLE);
                webView.setVisibility(isShow ? View.VISIBLE : View.GONE);
                tvNoVpnTips.setText(String.format(getResources().getString(R.string.rce_no_vpn_tips), titleTextView.getText().toString()));
                if (!isShow) {
                    VpnTask.getInstance().getVpnToken();
                } else {
                    AuthenticatorUtil.getInstance().stop();
                    webView.loadUrl(loadUrl);
                }
            }
        });
    }

}

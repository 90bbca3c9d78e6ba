/*
 * Hosts the work/OA web page in an in-app WebView and links it to the native app. OA_URL gives the
 * server origin. isServerUrl checks whether a loaded page belongs to that origin; only such pages
 * get the gateway token put into localStorage when loading starts, and the cached cookie synced
 * when loading ends. OAWebChromeClient drives the progress bar and turns page alert/confirm calls
 * into native dialogs. OAWebViewClient sends non-HTTP links to other apps and cancels pages with
 * SSL errors. Page script calls jsBridge.openNewWindow with a JSON description, and a page type
 * picks the native screen to open. The URL to load arrives via newInstance arguments, and a scroll
 * listener must be set before onViewCreated to take effect.
 */
package cn.rongcloud.rce.kit.ui.oa;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import cn.rongcloud.rce.kit.ui.widget.SwipeLayoutWebView;
import cn.rongcloud.web.WebViewHeaderDealUtil;
import cn.rongcloud.widget.PromptDialog;

import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.brivario.teamsui.kit.MainAvatarTitleBar;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.utils.RouteUtils;

public class OAFragment extends BaseFragment {

    public static final String OA_URL = ServerAddressManager.getInstance().getServerAddress().getBaseServer().replace("/api", "").concat("/explore/work");

    private static final String TAG = "OAFragment";
    private ProgressBar mProgressBar;
    private SwipeLayoutWebView webView;
    private MainAvatarTitleBar avatarTitleBar;
    private String loadUrl;
    /**
     * Read only in onViewCreated, so setOnScrollChangeListener must be called before the view is
     * created or the listener is never attached.
     */
    private View.OnScrollChangeListener onScrollChangeListener;

    private View.OnClickListener clickListener;

    /**
     * Stores the URL and title in the arguments bundle; onViewCreated reads only the URL back.
     */
    public static OAFragment newInstance(String url, String title) {
        Bundle bundle = new Bundle();
        bundle.putString(CommonConstant.ConversationConst.URL, url);
        bundle.putString(CommonConstant.ConversationConst.TITLE, title);
        OAFragment fragment = new OAFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rce_fragment_oa, container, false);
    }

    /**
     * The WebView is initialised and given its clients and JS bridge before any URL is loaded, so
     * the first page already goes through token injection and request interception.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .navigationBarColor(cn.rongcloud.common.R.color.color_actionbar_bg)
            .autoDarkModeEnable(true)
            .init();

        mProgressBar = view.findViewById(R.id.rc_web_progressbar);

        webView = view.findViewById(R.id.webView);
        webView.init();
        OAWebChromeClient webChromeClient = new OAWebChromeClient();
        webView.setWebChromeClient(webChromeClient);
        OAWebViewClient webViewClient = new OAWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.setVerticalScrollBarEnabled(false);
        // The bridge object is exposed to page script under the name "jsBridge";
        // JsBridgeInterface.openNewWindow is the only method it exposes.
        webView.addJavascriptInterface(new JsBridgeInterface(), "jsBridge");
        webView.setOnScrollChangeListener(onScrollChangeListener);

        // With no arguments, nothing is loaded until loadUrl is called from outside.
        Bundle bundle = getArguments();
        if (null != bundle) {
            getTicket(bundle.getString(CommonConstant.ConversationConst.URL));
        }
        super.onViewCreated(view, savedInstanceState);
    }

    public void setOnNavBarClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }


    @Override
    public void onResume() {
        super.onResume();
        if (null != webView) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != webView) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is removed from its parent view before destroy() is called on it.
        if (null != webView) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
        }
        if(null != avatarTitleBar){
            avatarTitleBar.onDestory();
        }
    }

    private void getTicket(String url) {
        loadUrl(url);
    }

    /**
     * Empty or null URLs are ignored. The load is posted to the main looper so this method can be
     * called from any thread.
     */
    public void loadUrl(final String loadUrl) {
        if (!TextUtils.isEmpty(loadUrl)) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // If the view hasn't been created yet or has been torn down, the posted load
                    // is dropped silently.
                    if (webView != null) {
                        webView.loadUrl(loadUrl);
                    }
                }
            });

        }
    }

    public void reloadData() {
    }

    public void setOnScrollChangeListener(View.OnScrollChangeListener scrollChangeListener) {
        this.onScrollChangeListener = scrollChangeListener;
    }

    /**
     * Puts the cached gateway token into page localStorage. The token is inserted between single
     * quotes as raw text, so a null token is written as the string "null".
     */
    public void injectToken(WebView webview) {

        String script = String.format(
            "localStorage.setItem('_TRACERT_SESSION__KEY', '%s');",
            CacheManager.getInstance().getGetWayToken());
        webview.evaluateJavascript(script, null);
    }

    private class OAWebChromeClient extends WebChromeClient {

        /**
         * At 100 the bar is hidden; any lower value shows it again and updates it, so a new
         * navigation brings the bar back.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            //进度条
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

        @Override
        public void onReceivedTitle(WebView view, String title) {
        }

        /**
         * Returning true tells the WebView the app handles the alert, and the page's script waits
         * until result.confirm() or result.cancel() is called.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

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
            // The dialog can't be dismissed without a button, so the pending JsResult is always
            // resolved.
            promptDialog.setCancelable(false);
            promptDialog.show();
            return true;
        }

        /**
         * Works like onJsAlert: the page gets true from confirm() on the positive button and false
         * on the negative one.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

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


    }

    //1.injectToken
    //2.判断错误码来处理错误展示的页面
    //3.shouldOverrideUrlLoading
    class OAWebViewClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // A non-null response from the shared header helper replaces the network load;
            // otherwise the default loading goes ahead.
            WebResourceResponse response = WebViewHeaderDealUtil.interceptRequest(view, request);
            if (null != response) {
                return response;
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView webview, String url, Bitmap favicon) {
            super.onPageStarted(webview, url, favicon);
            // The token is injected only into pages on the OA server's origin, and at page start
            // so page scripts can read it.
            if (isServerUrl(url)) {
                injectToken(webview);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            // Any URL that isn't http or https is handed to the system with ACTION_VIEW, and the
            // WebView never loads it.
            if (!TextUtils.isEmpty(url) && !url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    SLog.e("Teams-Log", TAG, "not apps install for this intent =" + e.toString());
                    e.printStackTrace();
                }
                // Returns true even when no app could open the link, so the WebView still doesn't
                // try to load it.
                return true;
            } else {
                return super.shouldOverrideUrlLoading(webview, url);
            }
        }

        @Override
        public void onReceivedError(WebView webview, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webview, request, error);

            // Only main-frame failures are checked, so a failed sub-resource such as an image
            // doesn't trigger the error handling.
            if (request.isForMainFrame()) {
                // -2: 域名解析失败, -8: 超时
                if (error.getErrorCode() == -2 || error.getErrorCode() == -8) {
                    showErrorPage();
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView webview, SslErrorHandler sslerrorhandler, SslError sslerror) {
            // Calling cancel() stops the load of any page whose certificate fails validation.
            sslerrorhandler.cancel();
        }

        @Override
        public void onPageFinished(WebView webview, String url) {
            super.onPageFinished(webview, url);
            // Keeps the URL of the last finished page, which may differ from the one first
            // requested after redirects.
            loadUrl = url;
            // The cached cookie is set only for server-origin URLs, scoped to the finished page's
            // URL.
            if (isServerUrl(url)) {
                syncCookie(url, CacheTask.getInstance().getCookie());
            }
        }

        private void syncCookie(String url, String cookie) {
            CookieManager manager = CookieManager.getInstance();
            manager.setCookie(url, cookie);
        }

    }


    /**
     * Gson target for the JSON passed to openNewWindow; field names must match the JSON keys, and
     * missing keys leave type and vpn at 0 and the strings null.
     */
    public class OpenNewWindowInfo {
        public int type;  //页面类型
        public int vpn; //是否需要vpn
        public String url; //页面URL
        public String title; //页面title
    }

    class JsBridgeInterface {
        public JsBridgeInterface() {

        }

        @JavascriptInterface
        public void openNewWindow(String windowInfo) {
            // A JSON string without a type key gives pageType 0, which falls through to the
            // generic web screen at the end.
            OpenNewWindowInfo info = new Gson().fromJson(windowInfo, OpenNewWindowInfo.class);
            int pageType = info.type;
            int vpnType = info.vpn;
            String url = info.url;
            String title = info.title;
            Log.d(TAG, "openNewWindow:" + "title: " + title + " url:" + url + "  pageType:" + pageType);
            // Type 100 opens the built-in bridge page with a fixed localized attendance title,
            // ignoring the title sent by the page.
            if (pageType == 100) { //打开内置页面RceWebBridgeActivity
                RceWebBridgeActivity.startActivity(getActivity(), RceWebBridgeActivity.class, url, getString(R.string.rce_work_attendance_title), vpnType);
            } else if (pageType == 101) { //打开第三方页面 需要将参数添加上
                // Type 101 passes the page type as the app code string ("101"). A vpn value of
                // exactly 1 enables the VPN flag, and any other value disables it.
                RouteUtils.routeToWebActivityByAppCode(getActivity(), url, title, pageType + "", vpnType == 1 ? true : false, true);
            } else if (pageType == 104) { //打开OA内置页面
                RouteUtils.routeToOAInnerActivity(getActivity());
            } else if (pageType == 109) { //打开vpn安装提示页面
                RouteUtils.routeToVpnInstallTipsActivity(getActivity());
            } else { //打开WebActivity
                // Every other page type opens the generic web screen with an empty title.
                RouteUtils.routeToWebActivity(getActivity(), url, "", vpnType == 1 ? true : false, true);
            }
        }
    }

    private void showErrorPage() {
    }

    /**
     * A URL counts as the OA server only if host (ignoring case), scheme and port all match
     * OA_URL; the path is ignored.
     */
    private boolean isServerUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        Uri base = Uri.parse(OA_URL);
        return uri.getHost() != null
            && uri.getHost().equalsIgnoreCase(base.getHost())
            && uri.getScheme() != null
            && uri.getScheme().equalsIgnoreCase(base.getScheme())
            && uri.getPort() == base.getPort();
    }
}

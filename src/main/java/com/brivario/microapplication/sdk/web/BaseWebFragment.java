/*
 * Hosts in-app web pages in a stack of web views and decides whether the fragment shows the page,
 * a VPN-error view or a network-error view. After the view is created, the fragment reads its
 * arguments, builds the first web view and calls loadWebUrl. That call loads the page directly,
 * first probes the VPN path with a request timed at one second, or goes through the getTicket
 * hook; with the default hooks every path ends in showWebView, which runs on the main thread and
 * swaps the layouts. The nested client classes link the page to the app: they send non-web schemes
 * and download links to other apps, drive loading UI from lk_meta, answer JS dialogs, location,
 * camera and file-chooser requests, and push or pop web views for new windows. Subclasses
 * customise the flow through protected hooks such as noVpnInterceptor, isOpenTrustVpn,
 * dealShouldOverrideUrlLoading and needScrollView.
 */
package com.brivario.microapplication.sdk.web;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.R;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.NetUtils;
import cn.rongcloud.common.net.client.BaseResult;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.net.repo.VpnInfo;
import cn.rongcloud.common.net.service.IUserService;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.esreport.EsReportUtils;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.web.BaseWebView;
import cn.rongcloud.web.LinkMetaInfo;
import cn.rongcloud.web.OnWebViewRelatedListener;
import cn.rongcloud.web.WebViewHeaderDealUtil;
import cn.rongcloud.web.image.down.PermissionCheckUtil;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import com.qihoo.android.apps.authenticator.util.AuthenticatorUtil;
import com.qihoo.android.apps.authenticator.util.OnNumberLinserner;
import com.brivario.microapplication.sdk.web.jsbridge.JSBridgeWebView;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.xuexiang.xaop.util.PermissionUtils;
import com.xuexiang.xui.widget.progress.loading.MiniLoadingView;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements NoDoubleClickListener so that the retry, reconnect and VPN buttons wired in initViews
 * all route through onNoDoubleClick; subclasses must supply newWebView.
 */
public abstract class BaseWebFragment extends BaseFragment implements NoDoubleClickListener {


    private static final String TAG = "BaseWebFragment";
    /*区分请求码*/
    private static final int PHOTO_REQUEST = 100;
    /**
     * VIDEO_REQUEST is the request code that recordVideo starts the camera with, and PHOTO_REQUEST
     * is matched in onActivityResult to hand image results to the web page.
     */
    private static final int VIDEO_REQUEST = 110;

    /**
     * 权限管理
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1011;
    /**
     * Matched in onActivityResult, where results go to onActivityResultFileAboveL for the array
     * callback or straight to the single-Uri callback; REQUEST_CAMERA_PERMISSION above is checked
     * only in onRequestPermissionsResult.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1012;
    /**
     * Both coarse and fine location are requested together from the geolocation prompt, and the
     * page is granted location only when the whole set is granted.
     */
    private String[] PERMISSION_LOCATION = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Both buttons sit in the trust-VPN layout; showProgress and cancelProgress swap them with
     * loadingView, and showWebView hides the connect button when a VPN is already running.
     */
    protected Button btnStartConnectVpn;
    protected Button btnReloadTrust;

    /**
     * Resolved in initViews from one of two layout ids depending on needScrollView; every web view
     * created by addNewWebView is added here.
     */
    protected FrameLayout webviewContainer;
    private LinearLayout rootContainer;
    /**
     * Receives the full-screen view from onShowCustomView while webviewContainer is hidden, and is
     * emptied again in onHideCustomView.
     */
    protected FrameLayout flVideoContainer;
    protected MiniLoadingView loadingView;
    protected ProgressBar progressBar;
    /**
     * showWebView hides all three of these together with webviewContainer, then makes at most one
     * of them visible for the chosen state.
     */
    protected View layoutNoVpn, layoutNoVpnTrust, layoutNoNetwork;
    protected TextView tvNoVpnTips;
    private TextView tvVpnCode;
    private TextView tvVpnReconnect;
    /**
     * The top of the stack is the active page: loadUrl, sendToJS and getPopWebView act on peek().
     * addNewWebView pushes, closeLastWebView pops one view, and onDestroyView pops and destroys
     * the rest.
     */
    protected Stack<BaseWebView> webViewStack = new Stack<>();
    /**
     * 是否自动隧道 true：自动隧道，app需要提前建立通道
     */
    protected boolean isNeedVpn;
    /**
     * 控制是否切换到WebView or VPN
     */
    protected boolean telnetSuccess = false;// telnet前置为false，超时1s仍未连通则显示vpn通道异常。
    /**
     * 当前页面显示的title
     */
    protected String customerTitle;//动态显示的title
    /**
     * Accept头之 用以控制拍照还是开相册的
     */
    private String acceptType;//拍照、开相册标记

    /**
     * 当前界面的网页Url
     */
    protected String webUrl;
    protected String webPageId;
    protected String mdmCode;
    /**
     * Read from the arguments and passed unchanged to telnet, needVpnTelnetSuccess and
     * noVpnInterceptor, so subclasses can branch on it.
     */
    protected String webPageType;
    /**
     * Preferred over customerTitle when filling the no-VPN tip text; if both are empty the tip is
     * formatted with an empty string.
     */
    protected String teamsTitle;
    protected String meetingId;
    /**
     * teams customer 优先显示teams给定的标题名称
     */
    protected boolean isSetActionBarTitle = false;
    /**
     * Clicking this row opens the VPN download tips through the host listener.
     */
    private LinearLayout llyconnectvpn;
    /**
     * Set in onAttach only when the host activity implements the interface, and cleared in
     * onDestroyView; every use checks it for null first.
     */
    protected OnWebViewRelatedListener webViewRelatedListener;
    /**
     * Found and made visible only when needScrollView returns true.
     */
    protected NestedScrollView mSrollView;// 滑动的scrollerView
    /**
     * linkMetaInfo 来自服务端的控制参数
     */
    protected LinkMetaInfo linkMetaInfo;
    //api的判断是否已经请求,true已经请求过
    protected boolean hasLoaded;
    /**
     * Built once when the class loads, from the server address known at that moment; telnet reuses
     * the same URL on every probe.
     */
    private final static String TELNET_URL = ServerAddressManager.getInstance().getServerAddress().getSkServer() + "/token/user/query/sso";
    /**
     * Created in onCreate and used by telnet and getVpnToken, so neither may run before onCreate.
     */
    protected IUserService iUserService;

    /**
     * Set from outside through setImageUri; it becomes the upload result when the camera returns
     * RESULT_OK with no data Intent.
     */
    private Uri imageUri;
    /**
     * Holds the pending onShowFileChooser callback until onActivityResult, onResume or
     * onDestroyView answers or drops it.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Single-Uri counterpart filled by openFileChooser; it is handled alongside the array callback
     * in the same places.
     */
    private ValueCallback<Uri> mUploadMessage;
    // 当前链接是否为视频录制
    private boolean isVideo = false;
    // 等待系统权限结果的web端权限请求
    private PermissionRequest pendingPermissionRequest;

    // 相机、麦克风权限请求结果，回应挂起的web端权限请求
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // getOrDefault yields false for a permission missing from the result map, so an
                // absent key counts as denied.
                boolean cameraGranted = Boolean.TRUE.equals(result.getOrDefault(Manifest.permission.CAMERA, false));
                boolean audioGranted = Boolean.TRUE.equals(result.getOrDefault(Manifest.permission.RECORD_AUDIO, false));
                // Camera and microphone must both be granted; if either is refused, the whole web
                // request is denied.
                if (cameraGranted && audioGranted) {
                    if (pendingPermissionRequest != null) {
                        // Grants exactly the resources the page asked for, then clears the slot so
                        // the same request is not answered twice.
                        pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
                        pendingPermissionRequest = null;
                    }
                    return;
                }
                if (pendingPermissionRequest != null) {
                    pendingPermissionRequest.deny();
                    pendingPermissionRequest = null;
                }
                // The toast is shown on refusal even when no web request is pending.
                ToastUtil.showToast(R.string.rce_camera_permission_deny);
            });


    /**
     * The host activity is the only source of the listener; a host that does not implement it
     * leaves every callback that uses it silent.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnWebViewRelatedListener) {
            webViewRelatedListener = (OnWebViewRelatedListener) context;
        } else {
            webViewRelatedListener = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh service instance is created for each fragment.
        iUserService = RetrofitClient.newInstance().createService(IUserService.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates whichever layout getLayoutResId returns, so a subclass that swaps the layout
        // must keep every view id that initViews looks up.
        return inflater.inflate(getLayoutResId(), container, false);
    }

    protected int getLayoutResId() {
        return R.layout.comm_fragment_web_base;
    }

    /**
     * 初始化数据与视图
     *
     * @param view 根视图
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initData must run before initViews, because initViews ends with loadWebUrl, which reads
        // webUrl, isNeedVpn and webPageType.
        initData();
        initViews(view);
    }


    private void initData() {
        Bundle bundle = getArguments();

        // With no arguments every field keeps its default, for example isNeedVpn false and webUrl
        // null, and loading then goes through getTicket with a null URL.
        if(bundle ==null){
            return;
        }
        // The remaining keys are read as strings; a missing key leaves that field null.
        isNeedVpn = bundle.getBoolean("need_vpn", false);
        webPageId = bundle.getString("web_page_id");
        mdmCode = bundle.getString(CommonConstant.ContactConst.USER_MDMCODE);
        webUrl = bundle.getString("web_url");
        webPageType = bundle.getString("web_page_type");
        customerTitle = bundle.getString("web_page_name");
        teamsTitle = bundle.getString(CommonConstant.ConversationConst.TITLE);
        meetingId = bundle.getString("meetingId");
        Log.d(TAG, "shouldOverrideUrlLoading WebFragment initData: " + GsonUtil.getInstance().objToJson(bundle));
    }

    /**
     * init View 控制依赖逻辑关系
     */
    protected void initViews(@NonNull View view) {
        progressBar = view.findViewById(R.id.web_progressbar);
        // The scroll variant uses a second container and also exposes rootContainer, which
        // addViewInRoot needs; in the plain variant rootContainer stays null.
        if (needScrollView()) {
            webviewContainer = view.findViewById(R.id.webview_container1);
            rootContainer = view.findViewById(R.id.root_container);
            mSrollView = view.findViewById(R.id.scrollView);
            mSrollView.setVisibility(View.VISIBLE);
        } else {
            webviewContainer = view.findViewById(R.id.webview_container);
        }
        flVideoContainer = view.findViewById(R.id.flVideoContainer);
        layoutNoVpn = view.findViewById(R.id.layout_no_vpn);
        layoutNoVpnTrust = view.findViewById(R.id.layout_no_vpn_trust);
        layoutNoNetwork = view.findViewById(R.id.layout_no_network);

        // These views are found inside the error layouts rather than the root view, so their ids
        // only need to be unique within each included layout.
        tvNoVpnTips = layoutNoVpn.findViewById(R.id.tv_no_vpn_tips);

        tvVpnCode = layoutNoVpn.findViewById(R.id.tv_vpn_code);

        tvVpnReconnect = layoutNoVpn.findViewById(R.id.tv_reconnect);
        // Reconnect, network retry and the trust-VPN reload button all end up in reloadWebView
        // through onNoDoubleClick.
        tvVpnReconnect.setOnClickListener(this);

        // 网络异常重试
        TextView tvConnectRetry = layoutNoNetwork.findViewById(R.id.tv_connect_retry);
        tvConnectRetry.setOnClickListener(this);

        // 信任vpn连接
        btnStartConnectVpn = layoutNoVpnTrust.findViewById(R.id.btn_start_connect_vpn);
        btnStartConnectVpn.setOnClickListener(this);

        btnReloadTrust = layoutNoVpnTrust.findViewById(R.id.btn_reload);
        btnReloadTrust.setOnClickListener(this);

        // The spinner starts hidden behind the buttons until showProgress is called.
        loadingView = layoutNoVpnTrust.findViewById(R.id.switch_loading);
        loadingView.setColor(Color.GRAY);

        llyconnectvpn = layoutNoVpn.findViewById(R.id.lly_connect_vpn);
        llyconnectvpn.setOnClickListener(this);

        // add and load
        Log.d(TAG, "侧滑initViews: addNewWebView");
        // The first web view must be on the stack before loadWebUrl, because showWebView returns
        // early when the stack is empty.
        addNewWebView();
        loadWebUrl();
    }

    /**
     * init WebView
     *
     * @param webView 需要初始化的WebView
     */
    protected void initWebView(BaseWebView webView) {
        // Order matters: init prepares the view, addClient attaches the clients that handle the
        // first load, then loadDataPre gives subclasses a chance to act before any URL is loaded.
        webView.init();
        addClient(webView);
        loadDataPre(webView);
    }

    /**
     * Empty hook, called once for each new web view right after its clients are attached.
     */
    protected void loadDataPre(BaseWebView webView) {
    }

    /**
     * Does nothing until initViews has set both loadingView and btnStartConnectVpn.
     */
    public void showProgress() {
        if (loadingView != null) {
            if (btnStartConnectVpn != null) {
                loadingView.setVisibility(View.VISIBLE);
                btnStartConnectVpn.setVisibility(View.INVISIBLE);
                btnReloadTrust.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reverse of showProgress: it shows both trust-VPN buttons again and hides the spinner.
     */
    public void cancelProgress() {
        if (loadingView != null) {
            if (btnStartConnectVpn != null) {
                btnStartConnectVpn.setVisibility(View.VISIBLE);
                btnReloadTrust.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Safe to call before the view exists, since it checks for null first.
     */
    public void setBtnStartConnectVpnEnable(boolean enable){
        if (btnStartConnectVpn != null) {
            btnStartConnectVpn.setEnabled(enable);
        }
    }

    /**
     * 供子类覆盖，不必在初始化里面覆盖父类的
     */
    protected void initWebViewInternal(BaseWebView webView) {
        // Only the JS-bridge subclass gets the extra cache and storage settings; every web view
        // still has its vertical scrollbar turned off at the end.
        if ( webView instanceof JSBridgeWebView) {
            try {
                // 确保DSBridge正常工作的设置 - 兼容X5WebView
                webView.getSettings().setAppCacheEnabled(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setDatabaseEnabled(true);
                // 为DSBridge设置特定的UserAgent
                String currentUA = webView.getSettings().getUserAgentString();
                if (!TextUtils.isEmpty(currentUA)) {
                    // Appends a marker to the existing agent, for example a string ending in
                    // "Mobile" becomes "Mobile _dsbridge/1.0"; an empty agent is left unchanged.
                    webView.getSettings().setUserAgentString(currentUA + " _dsbridge/1.0");
                }
            } catch (Exception e) {
                SLog.e("Teams-Log", "BaseWebFragment", "Error initializing JSBridgeWebView: " + e.getMessage());
            }
        }
        // 控制垂直滚动条
        webView.setVerticalScrollBarEnabled(false);
    }

    /**
     * 添加各种web 监听事件处理
     */
    protected void addClient(BaseWebView webView) {
        // A subclass changes behaviour by overriding the three create methods below, not this
        // method, so each new web view gets fresh client instances.
        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(createWebChromeClient());
        webView.setDownloadListener(createDownloadListener());
        // 控制垂直滚动条
        webView.setVerticalScrollBarEnabled(false);
    }

    /**
     * Each call returns a new instance; the inner classes read fragment state such as linkMetaInfo
     * and webViewStack directly.
     */
    protected WebViewClient createWebViewClient() {
        return new BaseWebViewClient();
    }

    protected WebChromeClient createWebChromeClient() {
        return new BaseWebChromeClient();
    }

    protected DownloadListener createDownloadListener() {
        return new BaseDownloadListener();
    }

    /**
     * 添加新的web刷新网页
     *
     */
    protected void addNewWebView() {
        // The activity is the web view's context; if the fragment is not attached, getActivity
        // returns null.
        BaseWebView webView = new BaseWebView(getActivity());

        // 动态添加WebView到LinearLayout中
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        // MATCH_PARENT with weight 1 fills the container whether it is a FrameLayout or the
        // LinearLayout inside the scroll view.
        params.weight = 1.0f;
        webView.setLayoutParams(params);
        // 控制垂直滚动条
        webView.setVerticalScrollBarEnabled(false);
        // In scroll mode the web view keeps touch events while it still has content below, and
        // lets the outer NestedScrollView take over near the bottom.
        if (needScrollView()) {
            // 先判断webview的高度和现实webView的容器的高度
            checkWebViewMove(webView);
            // The listener runs on every touch event and re-checks the position on each move.
            webView.setOnTouchListener((view, motionEvent) -> {
                // On finger-up, interception by the parent is allowed again so the next gesture
                // starts from a neutral state.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    webView.requestDisallowInterceptTouchEvent(false);
                } else {
                    checkWebViewMove(webView);
                }
                // Returning false leaves the event to the web view's own touch handling, so page
                // scrolling and clicks still work.
                return false;
            });
        }

        initWebView(webView);

        // The new view is attached and pushed last, making it the top of the stack and the target
        // of the next loadUrl.
        webviewContainer.addView(webView);
        webViewStack.push(webView);
    }

    /**
     * 解析url中的lk_meta控制参数
     */
    protected void parseUrl(String url) {
        // An empty or null URL leaves the previous linkMetaInfo in place.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            // lk_meta is expected to carry JSON, which is mapped onto LinkMetaInfo and later
            // drives loadingType handling in controlLoadingShow and onProgressChanged.
            String lkMeta = uri.getQueryParameter("lk_meta");
            linkMetaInfo = GsonUtil.getInstance().fromJson(lkMeta, LinkMetaInfo.class);
            // The host is given the parsed object each time a non-empty URL is parsed.
            if (webViewRelatedListener != null) {
                webViewRelatedListener.parseUrlWithLinkMetaInfo(linkMetaInfo);
            }
        }
    }

    /**
     * 页面完成回调
     */
    protected void onWebPageFinished(BaseWebView webView, String url) {
        // Called from onPageFinished only when the finishing view is a BaseWebView; subclasses
        // override it to add their own work.
        if (webViewRelatedListener != null) {
            webViewRelatedListener.onWebPageFinished();
        }
    }


    protected void loadWebUrl() {
        Log.d(TAG, "T5T 云枢loadWebUrl: isNeedVpn："+isNeedVpn+" webPageType:"+webPageType);
        // Three outcomes: VPN needed and active loads at once, VPN needed but inactive probes the
        // tunnel first, and no VPN needed goes through getTicket unless noVpnInterceptor returns
        // true.
        if (isNeedVpn) {
            SLog.d("Teams-Vpn", "BaseWebFragment", "加载url,判断是否开启了VPN:" + NetUtils.isVpnUsed(), true);
            // app需要用到vpn 且 VPN已开启
            if (NetUtils.isVpnUsed()) {
                Log.d(TAG, "T5T云枢loadWebUrl: 已开启");
                loadWebUrlNoTelnet();
            } else {
                // The page is shown only after the probe answers; otherwise the VPN-error view
                // appears.
                telnet(webPageType);
            }
        } else {
            // app不需要用到vpn
            if(!noVpnInterceptor(webPageType)){
                // By default getTicket simply shows the web view with the URL.
                getTicket(webUrl);
            }
        }
    }

    /**
     * 控制WebView是否需要获取sso ticket
     *
     * @param webPageType 类型
     */
    protected boolean noVpnInterceptor(String webPageType) {
        // Returning true stops loadWebUrl for the no-VPN case, leaving the subclass to load the
        // page itself.
        return false;
    }


    /*控制二次加载问题*/
    public void visibleLoadWebUrl(String webUrl) {
        // Only the first call loads; hasLoaded stays true afterwards, so later calls with a
        // different URL are ignored.
        if (!hasLoaded) {
            Log.d(TAG, "T5T onResume: ");
            this.webUrl = webUrl;
            loadWebUrl();
            hasLoaded = true;
        }
    }

    /**
     * Posts to the main looper, so showWebView and the timer fallback can be called from network
     * and timer threads.
     */
    protected Handler uiHandler = new Handler(Looper.getMainLooper());

    protected void loadWebUrlNoTelnet() {
        // Marks the probe as passed so that a pending telnet timer does not switch to the VPN
        // error.
        telnetSuccess = true;
        needVpnTelnetSuccess(webPageType);
    }

    protected void needVpnTelnetSuccess(String webPageType) {
        // Subclasses may override this to change what is loaded once the VPN path is confirmed; by
        // default it loads webUrl.
        showWebView(0, webUrl);
    }

    /**
     * Re-runs the whole decision in loadWebUrl, probe included, rather than reloading the current
     * page.
     */
    public void reloadWebView() {
        loadWebUrl();
    }


    private void showVpnError() {
        // Type 1 with no URL, so parseUrl is skipped and the VPN-error layout is chosen.
        showWebView(1, null);
    }

    private void showNetworkError() {
        // Type 2 shows the network-error layout.
        showWebView(2, null);
    }

    /**
     * 通用处理显示 WebView / VPN / NetworkError 页面的逻辑
     *
     * @param type   显示类型：0 = WebView，1 = VPN 错误，2 = 网络错误
     * @param loadUrl 要加载的 URL，可为 null
     */
    protected void showWebView(final int type, final String loadUrl) {
        // Everything below runs on the main thread, whatever thread the call came from.
        uiHandler.post(() -> {
            if (loadUrl != null) {
                try {
                    Log.d(TAG, "showWebView: loadUrl="+loadUrl);
                    // Parsing errors are caught, so a bad lk_meta value never blocks the layout
                    // switch or the load.
                    parseUrl(loadUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // After onDestroyView has emptied the stack there is nothing to show, so the call
            // returns before touching any view.
            if (webViewStack.isEmpty()) {
                return;
            }
            // Everything is hidden first, so that at the end exactly the layout for the given type
            // is visible.
            webviewContainer.setVisibility(View.GONE);
            layoutNoVpn.setVisibility(View.GONE);
            layoutNoVpnTrust.setVisibility(View.GONE);
            layoutNoNetwork.setVisibility(View.GONE);

            // Without trust mode the VPN error uses the plain no-VPN layout; with trust mode it
            // uses the trust layout and its connect button.
            if (!isOpenTrustVpn()) {
                layoutNoVpn.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
            } else {
                layoutNoVpnTrust.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
                // If the tunnel is already up, offering to connect makes no sense, so the button
                // is disabled and hidden; in every other case it is restored.
                if (type == 1 && NetUtils.isVpnUsed()) {
                    btnStartConnectVpn.setEnabled(false);
                    btnStartConnectVpn.setVisibility(View.GONE);
                } else {
                    btnStartConnectVpn.setEnabled(true);
                    btnStartConnectVpn.setVisibility(View.VISIBLE);
                }
            }

            // type 0 shows the pages and type 2 shows the network error; any other value leaves
            // only the VPN layouts that the branch above set.
            webviewContainer.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
            layoutNoNetwork.setVisibility(type == 2 ? View.VISIBLE : View.GONE);

            if (layoutNoVpn.getVisibility() == View.VISIBLE) {
                // Example: with teamsTitle empty and customerTitle "Mail", the tip format is
                // filled with "Mail".
                tvNoVpnTips.setText(String.format(getResources().getString(R.string.comm_no_vpn_tips),
                        !TextUtils.isEmpty(teamsTitle) ? teamsTitle : !TextUtils.isEmpty(customerTitle) ? customerTitle : ""));
            }

            // Loading a page stops the code generator started for the no-VPN view, but only
            // outside trust mode, where it was started.
            if (type == 0) {
                if (!isOpenTrustVpn()) {
                    AuthenticatorUtil.getInstance().stop();
                }
                if (!webViewStack.isEmpty()) {
                    // Loads into the top view, the one added most recently.
                    webViewStack.peek().loadUrl(loadUrl);

                }
            } else if (type == 1 && !isOpenTrustVpn()) {
                // Outside trust mode a VPN error also fetches a token so that a connection code
                // can be shown in tvVpnCode.
                getVpnToken();
            }
        });
    }

    protected boolean isOpenTrustVpn() {
        // Hook for subclasses; returning true switches VPN errors to the trust layout and skips
        // the token request.
        return false;
    }

    /**
     * 连接vpn，供子类实现
     */
    protected  void startConnectVpn(){

    }

    /**
     * 连接信任vpn，供子类实现
     */
    protected void startConnectTrustVpn(){

    }


    /**
     * 检测vpn通道是否可达
     *
     * @param webPageType 跳转类型
     */
    protected void telnet(String webPageType) {
        // Cleared before the request so that the timer below treats an earlier success as stale.
        telnetSuccess = false;// 设置为false
        final Call<BaseResult> call = iUserService.telnet(TELNET_URL);
        call.enqueue(new Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                // Any HTTP response, error statuses included, counts as reachable; only transport
                // failure or cancellation reaches onFailure.
                telnetSuccess = true;
                needVpnTelnetSuccess(webPageType);
            }

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                // Shows the VPN error at once on failure instead of waiting for the timer.
                telnetSuccess = false;
                showVpnError();
            }
        });
        // Deadline of 1000 ms: if no response has set telnetSuccess by then, the request is
        // cancelled and the VPN error is posted to the main thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread; telnetSuccess is the only state shared with the
                // Retrofit callback.
                if (!telnetSuccess) {
                    call.cancel();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showVpnError();
                        }
                    });
                }
            }
        }, 1000);
    }

    /**
     * 获取票据
     *
     * @param url
     */
    protected void getTicket(String url) {
        // The base class loads the URL as is; subclasses override it to fetch a ticket first and
        // then call showWebView themselves.
        showWebView(0,url);
    }

    /**
     * 获取VPNToken
     */
    protected void getVpnToken() {
        // The token endpoint is built from the RCE server address each time the method is called.
        String url = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/vpn/token";
        iUserService.getVpnToken(url).enqueue(new ResultCallBack<VpnInfo>() {
            @Override
            public void onResponse(VpnInfo vpnInfo) {
                // Errors and null bodies leave tvVpnCode as it was.
                if (vpnInfo != null) {
                    setVPNCode(vpnInfo.tokenValue);
                }
            }

            @Override
            public void onError(ErrorCodeResult errorCodeResult) {

            }
        });
    }

    /**
     * 打开新的webWindow
     *
     * @param url 链接
     * @param title 标题
     */
    protected void openNewWebWindow(String url, String title) {
        // Posted, because onCreateWindow and bridge callbacks may come from other threads; the new
        // view is pushed before loadWebUrl, so the URL loads into it.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                customerTitle = title;
                webUrl = url;
                Log.d(TAG, "侧滑run: addNewWebView");
                addNewWebView();
                loadWebUrl();
            }
        });

    }

    /**
     * 打开新的webWindow 用以显示webView
     *
     * @param url 链接
     * @param title 标题
     * @param hasVpn 是否需要隧道
     */
    public void openWindow(String url, String title, int hasVpn) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Overwrites isNeedVpn for the whole fragment, so later reloads of older views
                // also follow the new setting; 1 means needed and any other value means not
                // needed.
                isNeedVpn = hasVpn == 1;
                customerTitle = title;
                webUrl = url;
                addNewWebView();
                loadWebUrl();
            }
        });
    }

    /**
     * 获取vpn code
     */
    private void setVPNCode(String token) {
        // The listener fires on each code update; it must be set before startWithToken so that the
        // first number is not missed.
        AuthenticatorUtil.getInstance().setOnNumberLinserner(new OnNumberLinserner() {
            @Override
            public void finish(String number, double progress) {
                // Updates are dropped once the fragment is detached or its activity is finishing,
                // because the TextView may no longer be valid.
                if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                    String s = String.format(getString(R.string.comm_web_vpn_code), number);
                    if (!TextUtils.isEmpty(s)) {
                        tvVpnCode.setText(s);
                        tvVpnCode.setVisibility(View.VISIBLE);
                        // Progress is compared against 1 with a tolerance of 0.000001, so values
                        // such as 0.9999999 also count as the last step.
                        if (Math.abs(progress - 1) < 0.000001) {
                            // 进度更新到最后一个百分点，刷新用户列表
                            AuthenticatorUtil.getInstance().refreshUserList(false);
                        }
                    } else {
                        tvVpnCode.setVisibility(View.GONE);
                    }
                }
            }
        });
        try {
            // Any exception from starting the generator is only printed, leaving the tip view
            // without a code.
            AuthenticatorUtil.getInstance().startWithToken(token);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回客户数据
     *
     * @param functionName 调用h5函数的方法名
     * @param dataJson Json类型数据，如果没有可传null
     */
    public void sendToJS(final String functionName, Object dataJson) {
        // No-op when no web view exists, for example after onDestroyView.
        if (webViewStack.isEmpty()) {
            return;
        }

        final Object finalDataJson = dataJson;
        // Posting through the web view runs the script on its thread once the current work
        // finishes; peek is read again inside the runnable, so the script goes to whichever view
        // is on top at that moment.
        webViewStack.peek().post(new Runnable() {
            @Override
            public void run() {
                String data;
                // Without data the function is called with no arguments; otherwise the data's
                // string form is passed as a single-quoted string with backslashes and quotes
                // escaped, for example it's becomes fn('it\'s').
                if (finalDataJson == null) {
                    data = "javascript:" + functionName + "()";
                } else {
                    // 转义后放入单引号字符串参数
                    data = "javascript:" + functionName + "('"
                            + String.valueOf(finalDataJson).replace("\\", "\\\\").replace("'", "\\'") + "')";
                }
                Log.d(TAG, "shouldOverrideUrlLoading sendToJS run: " + data);
                // 直接调用jsApi处理
                webViewStack.peek().evaluateJavascript(data, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                    }
                });
            }
        });
    }

    /**
     * 打开Vpn下载提示弹窗
     */
    protected void openAppVpnTips() {
        if (webViewRelatedListener != null) {
            webViewRelatedListener.openAppVpnTips();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 reruns the load decision; request code 3 notifies the page through the
        // callback name returned by the started screen, or calls reload('') when none is given.
        if (requestCode == 1) {
            reloadWebView();
        } else if (requestCode == 3) {
            // 调用js相关方法
            if (data != null) {
                String callBackName = data.getStringExtra("callBackName");
                if (!TextUtils.isEmpty(callBackName)) {
                    sendToJS(callBackName, null);
                } else {
                    sendToJS("reload", "");
                }
            } else {
                sendToJS("reload", "");
            }

        } else if (requestCode == PHOTO_REQUEST) {
            // Ignored when neither callback is waiting, for example after onResume has cleared
            // them.
            if (mUploadMessage != null || mUploadCallbackAboveL != null) {
                // A cancelled pick or a missing Intent gives null to the single-Uri callback.
                Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
                if (mUploadCallbackAboveL != null) {
                    onActivityResultImageAboveL(requestCode, resultCode, data);
                } else if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
            }
        } else if (requestCode == FILE_CHOOSER_REQUEST_CODE) {

            // Same shape as the photo branch, but the array callback gets multi-select support
            // through onActivityResultFileAboveL.
            if (mUploadMessage != null || mUploadCallbackAboveL != null) {
                Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();

                if (mUploadCallbackAboveL != null) {
                    onActivityResultFileAboveL(resultCode, data);
                } else if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
            }
        }
    }

    /**
     * @param resultCode 结果标记
     * @param data 返回数据data
     */
    private void onActivityResultFileAboveL(int resultCode, Intent data) {
        // Null is sent on cancel or missing data, which the web view treats as no file chosen.
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && data != null) {// 上传文件的结果
            ClipData clipData = data.getClipData();
            // Multiple selection arrives as ClipData, for example three picked files give an array
            // of length 3; a single pick arrives through getData.
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    results[i] = item.getUri();
                }
            } else {
                results = new Uri[]{data.getData()};
            }
        }
        // The callback is answered in every case, null included, so the page's file input is never
        // left waiting.
        consumeUploadCallbackAboveL(results);
    }

    private void onActivityResultImageAboveL(int requestCode, int resultCode, Intent data) {
        // Returns without answering unless the code is PHOTO_REQUEST and an array callback is
        // waiting.
        if (requestCode == PHOTO_REQUEST && mUploadCallbackAboveL != null) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {// 拍照结果成功
                // A camera capture that wrote to a preset output returns no Intent, so the Uri
                // stored through setImageUri is used.
                if (data == null) {
                    results = new Uri[]{imageUri};
                } else {
                    // If the Intent carries both ClipData and a data string, the data string wins
                    // and replaces the array with one entry.
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            } else if (requestCode == VIDEO_REQUEST && (mUploadMessage != null || mUploadCallbackAboveL != null)) {
                Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
                if (mUploadCallbackAboveL != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        mUploadCallbackAboveL.onReceiveValue(new Uri[]{result});
                        mUploadCallbackAboveL = null;
                    } else {
                        mUploadCallbackAboveL.onReceiveValue(new Uri[]{});
                        mUploadCallbackAboveL = null;
                    }
                } else if (mUploadMessage != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        mUploadMessage.onReceiveValue(result);
                        mUploadMessage = null;
                    } else {
                        mUploadMessage.onReceiveValue(Uri.EMPTY);
                        mUploadMessage = null;
                    }
                }
            }
            Log.d(TAG, "onActivityResultImageAboveL: " + GsonUtil.getInstance().objToJson(results));
            // Called for every result, so a cancelled capture answers with null.
            consumeUploadCallbackAboveL(results);
        }
    }

    /**
     * 控制loading展现可以隐藏
     * <p>
     * 有LinkMetaInfo时按其loadingType控制，否则使用默认loading
     *
     * @param isShow
     */
    protected void controlLoadingShow(boolean isShow) {
        // loadingType "center" uses the centre loader instead of the top bar, "none" hides the bar
        // and shows nothing, and any other non-empty type does nothing here.
        if (linkMetaInfo != null && !TextUtils.isEmpty(linkMetaInfo.loadingType)) {
            String loadingType = linkMetaInfo.loadingType;
            // showLoading and cancelLoading come from the parent class; the top bar is hidden
            // first so that only one indicator is visible.
            if ("center".equals(loadingType)) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (isShow) {
                    showLoading();
                } else {
                    cancelLoading();
                }
            } else if ("none".equals(loadingType)) {
                // For "none", only the top bar is touched; no centre loader is shown or cancelled.
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        } else {
            // Without lk_meta settings, the default centre loading is shown while a page starts
            // and hidden when it finishes.
            if (isShow) {
                showLoading();
            } else {
                cancelLoading();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "上传文件onResume: ");
        // Every resume drops both upload callbacks without answering them, so results must reach
        // onActivityResult before this runs.
        mUploadCallbackAboveL = null;
        mUploadMessage = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webViewRelatedListener = null;
        // Pending callbacks are answered with null before teardown, so the page's file input does
        // not wait on a dead view.
        if (mUploadCallbackAboveL != null) {
            mUploadCallbackAboveL.onReceiveValue(null);
            mUploadCallbackAboveL = null;
        }
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }

        // Web views are destroyed from the top down until the stack is empty, which also makes
        // later showWebView and sendToJS calls return early.
        while (!webViewStack.empty()) {
            BaseWebView wv = webViewStack.pop();
            destroyX5WebView(wv);

        }
        super.onDestroy();
    }

    /**
     * 彻底销毁 WebView
     */
    private void destroyX5WebView(BaseWebView webView) {
        // Null is ignored; any failure during teardown is swallowed, so destroying one view never
        // stops the loop in onDestroyView.
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.onPause();


                // Stopping, pausing and loading a blank page first ends scripts and media before
                // the view is detached.
                webView.loadUrl("about:blank");


                // The view is removed from its parent before destroy, because a web view still in
                // the hierarchy should not be destroyed.
                ViewParent parent = webView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(webView);
                }
                webView.removeAllViews();
                webView.destroy();
            } catch (Throwable e) {
                // 捕获任何异常，防止崩溃
            }
        }
    }

    /**
     * 拨打电话、跳转到相机、地图、微信等
     */
    private void handleUrlIntent(String url) {
        // Used for non-web schemes and download links; the URL is parsed as is, with no check of
        // its scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // 仅交给声明可从网页打开的应用处理
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing the component and selector leaves the target to normal resolution among apps
        // that accept the BROWSABLE category.
        intent.setComponent(null);
        intent.setSelector(null);
        // NEW_TASK lets the target start outside this task; if no app can handle the Intent,
        // startActivity throws and the error is only logged.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            SLog.e("Teams-Log", "BaseWebFragment", "Cannot open intent: " + e.getMessage());
        }
    }

    private void consumeUploadCallbackAboveL(Uri[] uris) {
        // The field is cleared before the call, so a callback is answered at most once, even if
        // the page opens a new chooser from inside it.
        ValueCallback<Uri[]> callback = mUploadCallbackAboveL;
        mUploadCallbackAboveL = null;
        if (callback != null) {
            callback.onReceiveValue(uris);
        }
    }

    private void consumeUploadMessage(Uri uri) {
        // Same rule as the array version, for the single-Uri callback.
        ValueCallback<Uri> callback = mUploadMessage;
        mUploadMessage = null;
        if (callback != null) {
            callback.onReceiveValue(uri);
        }
    }


    /**
     * Shared by every web view on the stack, so loading state and the linkMetaInfo decisions apply
     * to whichever view fired the event.
     */
    protected class BaseWebViewClient extends com.tencent.smtt.sdk.WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
            // WebViewHeaderDealUtil may return its own response; null means the engine loads the
            // resource normally.
            WebResourceResponse response = WebViewHeaderDealUtil.interceptRequest(webView, webResourceRequest);
            return response != null ? response : super.shouldInterceptRequest(webView, webResourceRequest);
        }

        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            super.onPageStarted(webView, s, bitmap);
            Log.d(TAG, "shouldOverrideUrlLoading onPageStarted url: " + s);
            // Runs for every page start, so the centre loader and the token injection repeat on
            // each navigation.
            controlLoadingShow(true);

            // 注入封装好的JS
            injectToken(webView);
        }

        /* 1 拨打电话、跳转到相机、地图、微信等
         * 2 文件下载链接交给系统处理
         * 3 需要自定义的在这一层过滤*/
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // HTTP/HTTPS 走原始处理，其他协议拦截
                if (request != null && request.getUrl() != null) {
                    String url = request.getUrl().toString();
                    SLog.d("Teams-Log", "BaseWebFragment", "shouldOverrideUrlLoading: " + url, true);

                    // Any URL containing about:blank closes the host through the listener and is
                    // never loaded; this includes the blank page that destroyX5WebView loads.
                    if (url.contains("about:blank")) {
                        if (webViewRelatedListener != null) {
                            webViewRelatedListener.finishActivity();
                        }

                        return true;
                    }

                    // isVideo is set on every navigation: any URL containing "video" makes the
                    // next file chooser record a video instead of picking a file.
                    if (!TextUtils.isEmpty(url)) {
                        // 设置是否为视频
                        isVideo = url.contains("video") ? true : false;

                        // 只对非 HTTP/HTTPS 协议拦截
                        if (!url.toLowerCase().startsWith("http://") &&
                                !url.toLowerCase().startsWith("https://")) {
                            // Schemes such as tel:, mailto: or app links are handed to other apps
                            // and never loaded in the page.
                            SLog.d("Teams-Log", "BaseWebFragment", "处理非 http/https 协议shouldOverrideUrlLoading: " + url, true);
                            handleUrlIntent(url);
                            return true;
                        }

                        // 文件下载链接交给系统处理
                            Log.d(TAG, "shouldOverrideUrlLoading isDownloadUrl(url): "+isDownloadUrl(url));
                            if (isDownloadUrl(url)) {
                                handleUrlIntent(url);
                                return true;
                            }
                            // The default hook returns false, which lets the web view load the URL
                            // itself.
                            return dealShouldOverrideUrlLoading(webView, url);
                    }
                    // Reached only for an empty URL string; the subclass hook still gets to
                    // decide.
                    return dealShouldOverrideUrlLoading(webView, url);
                }
            return false;
        }

        /**
         * 仅主框架的连接类错误显示错误页面
         */
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webView, request, error);
            SLog.i("Teams-Log", "BaseWebFragment",
                    "shouldOverrideUrlLoading onReceivedError: " + (error != null ? error.getDescription() : "") +
                            " code=" + (error != null ? error.getErrorCode() : 0));
            // 仅处理主框架的错误，避免静态资源（favicon 等）错误误导页面
            if (request == null || !request.isForMainFrame()) {
                return;
            }
            // Only main-frame errors count; -2 and -8 are the WebViewClient host-lookup and
            // timeout codes, and any other code leaves the page as the engine shows it.
            if (error != null) {
                int code = error.getErrorCode();
                // host 无法解析(-2) 或 连接超时(-8) 表示无可用的 VPN 或 网络不可用
                if (code == -2 || code == -8) {
                    // Whether the failure is shown as a VPN or a network error depends on
                    // isNeedVpn, not on the actual cause.
                    if (isNeedVpn) {
                        showVpnError();
                    } else {
                        showNetworkError();
                    }
                    if (request.getUrl() != null) {
                        // 上报错误
                        EsReportUtils.getInstance().reportWebViewLoadError(
                                String.valueOf(error.getDescription()),
                                request.getUrl().toString(), isNeedVpn
                        );
                    }

                }
            }

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // 证书错误时不放行
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            SLog.i("Teams-Log", "BaseWebFragment", "onPageFinished========" + s);
            // Records the finished URL, which getWebUrl returns; it stays null until the first
            // page finishes.
            mPrevUrl = s ;
            controlLoadingShow(false);
            // The fragment hook and the host listener run only for BaseWebView instances.
            if (webView instanceof BaseWebView) {
                onWebPageFinished((BaseWebView) webView, s);
            }
        }
    }

    /**
     * 处理webview 兼容问题
     */
    protected class BaseWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // With a loadingType of "none" the bar stays hidden and "top" forces it on; any other
            // type, "center" included, leaves the bar untouched during progress.
            if (linkMetaInfo != null && !TextUtils.isEmpty(linkMetaInfo.loadingType)) {
                String loadingType = linkMetaInfo.loadingType;
                if (loadingType.equals("none")) {
                    progressBar.setVisibility(View.GONE);
                } else if (loadingType.equals("top")) {
                    progressBar.setVisibility(View.VISIBLE);
                    refreshProgressBar(newProgress);
                }
            } else {
                refreshProgressBar(newProgress);
            }
            // The super call comes last, after the bar has been updated.
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(webView, url, message, defaultValue, result);
        }

        @Override
        public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Log.d(TAG, "shouldOverrideUrlLoading onCreateWindow: " + BaseWebFragment.this.webPageType
                    + "  resultMsg:" + GsonUtil.getInstance().objToJson(resultMsg.getData()));
            Log.d(TAG, "侧滑onCreateWindow: addNewWebView");
            // The new window becomes a new view on top of the stack; the engine then loads the
            // popup's content into it through the transport.
            addNewWebView();
            // 执行webView 切换
            BaseWebView newWebView = webViewStack.peek();
            // resultMsg.obj carries the transport; setting the view and sending the message
            // completes the handoff, and returning true tells the engine that a window was
            // created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView view) {
            super.onCloseWindow(view);
            // Pops the top view of the stack, which after onCreateWindow is the popup.
            closeLastWebView();
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
            // Every view's title change goes to the host, which receives the source view to tell
            // them apart.
            if (webViewRelatedListener != null) {
                webViewRelatedListener.updateNavTitle(webView, title);
            }
        }

        // 为解决获取定位权限问题
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissionsCallback callback) {
            // If the fragment cannot show a dialog, the request is denied at once so the page is
            // not left waiting.
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing() && isAdded()) {
                PromptDialog promptDialog = PromptDialog.newInstance(activity,
                        "位置信息", "允许获取您的地理位置信息吗？",
                        "允许", "不允许");
                promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        // Choosing allow triggers the runtime location request; the page learns
                        // the result only after the system dialog closes.
                        PermissionUtils.permission(PERMISSION_LOCATION)
                                .callback(new PermissionUtils.SimpleCallback() {
                                    @Override
                                    public void onGranted() {
                                        // The third argument asks the engine to keep the decision
                                        // for this origin, so a granted origin is not asked again.
                                        callback.invoke(origin, true, true);
                                    }

                                    @Override
                                    public void onDenied() {
                                        callback.invoke(origin, false, false);
                                    }
                                }).request();
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        ToastUtil.showToast("请在设置中打开定位权限");
                        callback.invoke(origin, false, false);
                    }
                });
                // The state is checked again just before showing, because building the dialog does
                // not guarantee the fragment is still attached.
                if (activity != null && !activity.isFinishing() && isAdded()) {
                    promptDialog.show();
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        /**
         * 权限管理(web端调用相机，麦克风，等设备时需要)
         */
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Resources are scanned for VIDEO_CAPTURE; any request whose resources lack it is
            // granted in full without a runtime check.
            super.onPermissionRequest(request);
            // 检查请求的权限资源
            boolean isCameraOrAudio = false;
            // Resources are compared against the platform's video-capture resource string.
            String[] resources = request.getResources();
            for (String resource : resources) {
                // 检查是否是相机权限
                if (resource.equals("android.webkit.resource.VIDEO_CAPTURE")) {
                    isCameraOrAudio = true;
                    break;
                }
            }

            // When both permissions are already held, the page is granted straight away; otherwise
            // the request is stored and answered later by permissionLauncher.
            if (isCameraOrAudio) {
                // 检查是否已经拥有必要的权限
                if (hasCameraAndAudioPermissions()) {
                    // 如果已经有权限，立即授权请求
                    request.grant(request.getResources());
                } else {
                    // 否则请求权限，并在permissionLauncher回调中处理结果
                    pendingPermissionRequest = request;
                    // Only one request is kept; a second web request before the first result
                    // replaces the stored one.
                    permissionLauncher.launch(new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO
                    });
                }
            } else {
                // 否则直接授权
                request.grant(request.getResources());
            }
        }

        @Override
        public boolean onJsAlert(WebView webView, String s, String s1, final JsResult jsResult) {
            // The dialog shows only the message; the URL is ignored.
            PromptDialog promptDialog = PromptDialog.newInstance(webView.getContext(),
                    s1);
            promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    jsResult.confirm();
                }

                @Override
                public void onNegativeButtonClicked() {
                    jsResult.cancel();
                }
            });
            promptDialog.setPositiveTextColor(ContextCompat.getColor(webView.getContext(),
                    R.color.rce_login_blue));
            promptDialog.setNegativeTextColor(ContextCompat.getColor(webView.getContext(),
                    R.color.rce_change_text_gray));
            // The dialog cannot be dismissed by back or an outside tap, so the JsResult is
            // resolved only through one of the two buttons.
            promptDialog.setCancelable(false);
            // Returning true claims the alert even when the dialog is not shown, so the engine
            // does not show its own.
            if (getActivity() != null && !getActivity().isFinishing() && isAdded() && !isDetached()) {
                promptDialog.show();
            }

            // 返回布尔值：判断点击时候调用JsPromptResult接口方法是确定、还是取消
            // 点击确定返回，然后html界面弹出的警告会被清除消失
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView webView, String url, String message,
                                   final JsResult result) {
            PromptDialog promptDialog = PromptDialog.newInstance(webView.getContext(),
                    message);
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
            // The colours are resolved with requireContext, which throws if the fragment is no
            // longer attached.
            promptDialog.setPositiveTextColor(ContextCompat.getColor(BaseWebFragment.this.requireContext(), R.color.rce_login_blue));
            promptDialog.setNegativeTextColor(ContextCompat.getColor(BaseWebFragment.this.requireContext(), R.color.rce_change_text_gray));
            promptDialog.setCancelable(false);
            if (getActivity() != null && !getActivity().isFinishing() && isAdded() && !isDetached()) {
                promptDialog.show();
            }
            return true;
        }


        /**
         * 全屏播放配置 X5兼容
         */
        @Override
        public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {

            // The host listener is told on both show and hide, so it can switch its own
            // full-screen state.
            if ( webViewRelatedListener != null  ) {
                webViewRelatedListener.fullScreen();
            }
            // The page views are hidden while the video view fills flVideoContainer; both
            // containers must exist for the swap.
            if (flVideoContainer != null && webviewContainer != null) {
                webviewContainer.setVisibility(View.GONE);
                flVideoContainer.setVisibility(View.VISIBLE);
                flVideoContainer.addView(view);
            }
            // The subclass hook runs after the view swap and before the engine's own handling.
            onCommShowCustomView();
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            if (webViewRelatedListener != null) {
                webViewRelatedListener.fullScreen();
            }
            // Removes the video view and restores the page container, the reverse of
            // onShowCustomView.
            if (flVideoContainer != null && webviewContainer != null) {
                flVideoContainer.removeAllViews();
                flVideoContainer.setVisibility(View.GONE);
                webviewContainer.setVisibility(View.VISIBLE);
            }
            onCommHideCustomView();
            super.onHideCustomView();
        }

        /**
         * 下面兼容HTML5 视频、直播，解决js文件选择控件无法拉起
         */

        // For > 5.0 （协议支持Android 5.0及以上版本）
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            // Stored until a result arrives; returning true below tells the engine that this
            // callback will be answered.
            mUploadCallbackAboveL = filePathCallback;
            // Only the first accept type is kept; an empty accept-type array would throw here.
            acceptType = fileChooserParams.getAcceptTypes()[0];
            Log.d(TAG, "上传文件onShowFileChooser  acceptType: " + acceptType);
            // A recent navigation to a URL containing "video" opens the camera for recording;
            // otherwise the host listener opens a picker for the accept type.
            if(isVideo){
                recordVideo();
            }else{
                if (webViewRelatedListener != null) {
                    webViewRelatedListener.fileChooserDeal(acceptType);
                }
            }
            // If no host listener exists, nothing is opened and the callback waits until onResume
            // or onDestroyView clears it.
            return true;
        }


        // 旧版文件选择回调
        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            // Legacy path with a single Uri; it sets the same acceptType field and follows the
            // same video-or-picker choice.
            mUploadMessage = uploadMsg;
            BaseWebFragment.this.acceptType = acceptType;
            Log.d(TAG, "上传文件 openFileChooser: acceptType："+ BaseWebFragment.this.acceptType);
            if(isVideo){
                recordVideo();
            }else{
                if (webViewRelatedListener != null) {
                    webViewRelatedListener.fileChooserDeal(BaseWebFragment.this.acceptType);
                }
            }
        }

        private void recordVideo() {
            // Quality 1 requests the high-quality setting of the capture Intent.
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // The capture is limited to 10 seconds; the result returns to onActivityResult under
            // VIDEO_REQUEST.
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
            startActivityForResult(intent, VIDEO_REQUEST);
        }
    }

    /**
     * 下载文件
     */
    protected class BaseDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
            // Whitespace around the URL is trimmed before parsing; an empty URL is ignored.
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url.trim());
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The chooser is shown only when some installed app can view the Uri, so
                // startActivity is not called with an Intent that no app can handle.
                if (getActivity() != null && checkIntent(getActivity(), intent)) {
                    getActivity().startActivity(Intent.createChooser(intent, "请选择支持下载的app打开该文件"));
                    // A local .txt file also closes the host activity with the bottom slide
                    // animation once the chooser has been started.
                    if ("file".equals(uri.getScheme()) &&
                            uri.toString().endsWith(".txt")) {
                        getActivity().finish();
                        getActivity().overridePendingTransition(R.anim.dialog_bottom_in,
                                R.anim.dialog_bottom_out);
                    }
                }
            }
        }
    }

    private boolean checkIntent(Context context, Intent intent) {
        // 通过queryIntentActivities 检查系统是否有合适的activity可以处理我们的intent，避免startActivity 崩溃的问题
        PackageManager packageManager = context.getPackageManager();
        // Flags 0 means no match filtering, so any activity that can resolve the Intent counts.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        return !resolveInfos.isEmpty();
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * @return 最近一次加载完成的页面URL
     */
    public String getWebUrl() {
         // Returns the URL of the last finished page from any view on the stack, not necessarily
         // webUrl.
         return  mPrevUrl ;
    }


    /**
     * Written only in onPageFinished.
     */
    private String mPrevUrl ;

    /**
     * Holds a raw OkHttp response together with the page type it belongs to.
     */
    public static class TelnetEvent  {
        public okhttp3.Response response;
        public String webPageType;

        public TelnetEvent(okhttp3.Response response, String webPageType) {
            this.response = response;
            this.webPageType = webPageType;
        }
    }

    /**
     * A request ends in exactly one of the two outcomes; on denial the callback receives the
     * permissions that were requested.
     */
    public interface PermissionCallback {
        // 当所有权限都被授予时执行的回调
        void onAllPermissionsGranted();

        // 当某些权限被拒绝时执行的回调
        void onPermissionsDenied(String[] deniedPermissions, String permissionRefuseDes);
    }

    /**
     * web 刷新，后的token注入
     */
    public void injectToken(WebView webView) {
        if (webView != null) {
            // The gateway token is read again on every page start; backslashes and single quotes
            // are escaped, so for example a'b is written as a\'b inside the quoted script.
            String token = CacheManager.getInstance().getGetWayToken();
            if (!TextUtils.isEmpty(token)) {
                // WebView在页面加载时，向localStorage中设置token。
                webView.evaluateJavascript(String.format("(function(){try{localStorage.setItem('_TRACERT_SESSION__KEY','%s');}catch(e){}})();",
                        token.replace("\\", "\\\\").replace("'", "\\'")), null);
            }
        }
    }

    private void refreshProgressBar(int newProgress) {
        // At 100 the bar disappears; any other value shows the bar if it was hidden and sets its
        // progress.
        if (newProgress == 100) {
            progressBar.setVisibility(View.GONE);
        } else {
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(newProgress);
        }
    }


    /**
     * 是否需要外层添加一个NestedsCrollerView
     * 有的时候是需要滑动看到未展示的内容
     * <p>
     * 重写
     */
    protected boolean needScrollView() {
        // Subclasses return true to use the NestedScrollView layout; the value must not change
        // between initViews and addNewWebView.
        return false;
    }

    /**
     * 滑动检测是否满足
     * WevView
     */
    protected void checkWebViewMove(BaseWebView webView) {
        // 检测webView已经滑倒底部
        float spaceHeight = webView.getMeasureContentHeight() - (webView.getHeight() + webView.getScrollY());
        // Remaining height is content height minus visible height plus scroll offset; for example
        // 2000 - (800 + 1195) = 5 is under 10, so the outer scroll view may take the gesture.
        if (spaceHeight < 10) {
            webView.requestDisallowInterceptTouchEvent(false);
        } else {
            webView.requestDisallowInterceptTouchEvent(true);
        }
    }


    /**
     * 关闭最后一个WebView 将主动通知JS push->pop stack中
     */
    protected void closeLastWebView(){
        // Safe to call with an empty stack.
        if (webViewStack == null || webViewStack.isEmpty()) {
            return;
        }
        // The top view is removed and destroyed only when the container exists, after which the
        // view below becomes active.
        BaseWebView childView = webViewStack.pop();
        if (childView != null) {
            if (webviewContainer != null) {
                webviewContainer.removeView(childView);
                childView.destroy();
            }
        }
            // The page in the new top view is then notified through sendToJS with an empty-string
            // argument; if the stack is now empty, nothing is sent.
            sendToJS("getData()", "");

    }

    /**
     * Returns the active web view, or null once every view has been closed.
     */
    public BaseWebView getPopWebView() {
        if(!webViewStack.isEmpty()){
            Log.d(TAG, "侧滑getPopWebView: "+webViewStack.size());
        }
        if (webViewStack.empty()) {
            return null;
        }
        return webViewStack.peek();
    }

    /**
     * True after onDestroyView or once closeLastWebView has removed the last view.
     */
    public boolean isEmpty() {
        return webViewStack.empty();
    }

    @Override
    public void onNoDoubleClick(View v) {
        // 防抖
        int viewId = v.getId();
        // Three of the ids lead to reloadWebView; the trust connect button calls
        // startConnectTrustVpn, which does nothing unless a subclass overrides it.
        if (viewId == R.id.lly_connect_vpn) {
            openAppVpnTips();
        } else if (viewId == R.id.tv_reconnect) {
            reloadWebView();
        } else if (viewId == R.id.tv_connect_retry) {
            reloadWebView();
        } else if (viewId == R.id.btn_start_connect_vpn) {
            startConnectTrustVpn();
        } else if (viewId == R.id.btn_reload) {
            reloadWebView();
        }
    }

    /**
     * Both camera and microphone must be granted; getActivity must be non-null when this is
     * called.
     */
    private boolean hasCameraAndAudioPermissions() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Resolves to exactly one callback: at once when no request is needed, or after the system
     * dialog.
     */
    private static void requestStoragePermissions(Activity activity, PermissionCallback callback) {
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // On Android 11 and above, access is reported as granted without asking for
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            callback.onAllPermissionsGranted();
            return;
        }
        if (PermissionCheckUtil.checkPermissions(activity, permissions)) {
            callback.onAllPermissionsGranted();
            return;
        }
        // Denial passes the requested permissions and an empty description to the callback.
        PermissionUtils.permission(permissions).callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                callback.onAllPermissionsGranted();
            }

            @Override
            public void onDenied() {
                callback.onPermissionsDenied(permissions, "");
            }
        }).request();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Mirrors permissionLauncher for requests started with REQUEST_CAMERA_PERMISSION: the
        // first two results must both be granted for the pending web request to be granted.
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // 检查权限是否被授予
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
            ) {
                // 权限被允许，响应PermissionRequest
                if (pendingPermissionRequest != null) {
                    pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
                    pendingPermissionRequest = null;
                }
            } else {
                // 权限被拒绝，拒绝web端请求并提示
                if (pendingPermissionRequest != null) {
                    pendingPermissionRequest.deny();
                    pendingPermissionRequest = null;
                }
                ToastUtil.showToast(R.string.rce_camera_permission_deny);
            }
        }
    }

    /**
     * Checks run from strongest to weakest and return at the first match; a URL that cannot be
     * parsed counts as not a download.
     */
    public boolean isDownloadUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;

        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            return false;
        }

        // The lower-cased full URL is used for the suffix and scheme checks; path and query values
        // are lower-cased separately.
        String lower = url.toLowerCase(Locale.ROOT);

        // 1) 显式控制参数（优先级最高）
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        // A path containing the file-download entry point counts as a download whatever its query.
        if (!TextUtils.isEmpty(path)) {
            // 文件下载入口（强信号）
            if (path.contains("/weaver.file.filedownload")) return true;
        }

        // For example ?download=1 or ?download=TRUE matches, because the value is lower-cased
        // first.
        String downloadParam = safeLower(uri.getQueryParameter("download"));
        if ("1".equals(downloadParam) || "true".equals(downloadParam)) return true;

        // Storage-style links that ask for an attachment disposition, for example
        // response-content-disposition=attachment, are downloads.
        String contentDisposition = safeLower(uri.getQueryParameter("response-content-disposition"));
        if (!TextUtils.isEmpty(contentDisposition) && contentDisposition.contains("attachment")) return true;

        // Any forced content type under application/, such as application/pdf, counts as a file.
        String contentType = safeLower(uri.getQueryParameter("response-content-type"));
        if (!TextUtils.isEmpty(contentType) && contentType.startsWith("application/")) return true;

        // 2) 文件后缀
        Pattern pattern = Pattern.compile(
                ".*\\.(pdf|doc|docx|xls|xlsx|ppt|pptx|zip|rar|7z|txt|log|csv|apk)(\\?.*)?$"
        );
        // The suffix may be followed by a query, so .../report.xlsx?v=3 matches while
        // .../report.xlsx#top does not.
        if (pattern.matcher(lower).matches()) return true;

        // 3) blob / data URL（二进制类型更像附件）
        if (!TextUtils.isEmpty(lower) && (lower.startsWith("blob:")
                || lower.startsWith("data:application/"))) {
            return true;
        }

        // 4) 通用 attachment 参数（如：type=1&attachment=1）
        Set<String> names = uri.getQueryParameterNames();
        // Any query value containing "attachment" counts; only values are checked, not parameter
        // names.
        if (names != null) {
            for (String name : names) {
                String val = safeLower(uri.getQueryParameter(name));
                if (!TextUtils.isEmpty(val) && val.contains("attachment")) return true;
            }
        }

        // Everything else is left to the web view.
        return false;
    }

    /**
     * Null becomes an empty string, so the callers' equality and contains checks never see null.
     */
    private static String safeLower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * add child views inside rootContainer
     *
     * @param appView app
     */
    protected void addViewInRoot(View appView, LinearLayout.LayoutParams layoutParams) {
        // add child View inside rootContainer
        if (rootContainer != null) {
            // rootContainer exists only in scroll mode, so in the plain layout the view is
            // silently not added.
            rootContainer.addView(appView, layoutParams);
        }
    }
    /**
     * 设置拍照输出的图片Uri
     * @param imageUri 图片Uri
     */
    public void setImageUri(Uri imageUri) {
        // Must be set before the camera returns, because onActivityResultImageAboveL falls back to
        // it when no data Intent comes back.
        this.imageUri = imageUri;
    }

    /**
     * Stored for subclasses; nothing in this class reads it.
     */
    protected String aiDialogTag;
    public void setAiDialogTag(String aiDialogTag) {
        this.aiDialogTag = aiDialogTag;
    }
    /**
     * Same as the two-argument version, but uses the view's own layout params.
     */
    protected void addViewInRoot(View appView) {
        // add child View inside rootContainer
        if (rootContainer != null) {
            rootContainer.addView(appView);
        }
    }


    /**
     * 处理请求响应处理
     *
     * @return 是否被处理过
     */
    protected boolean dealShouldOverrideUrlLoading(WebView webView, String url) {
        // Return true to mark the URL as handled so the web view does not load it; the default
        // false lets the engine load it.
        return false;
    }
    /**
     * 预留针对自定义的逻辑处理
     */
    protected void onCommHideCustomView() {
    }

    /**
     * 预留针对自定义的逻辑处理
     */
    protected void onCommShowCustomView() {
    }

   /**
    * Subclasses supply their JSBridgeWebView instance here.
    */
   protected  abstract JSBridgeWebView newWebView();



}

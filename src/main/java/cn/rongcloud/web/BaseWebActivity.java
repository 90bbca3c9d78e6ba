/*
 * Base activity for a web page screen: a native action bar with title, back button and icon
 * buttons sits above a container that subclasses fill with the page. createApp sets the layout,
 * reads the page type early, builds the views (initView), then reads the remaining intent extras
 * and sets the title (initData). Each default icon button carries its drawable id as its tag, and
 * that tag is how clicks, metadata show/hide and tinting find it later. Subclasses override the
 * empty hooks (backPress, reloadWebView, clickMoreButton, sendToJS, receivedTitle) to give
 * behaviour. Page metadata, titles, fullscreen toggles and file-chooser requests arrive through
 * the listener methods and drive the bar, system bars and pickers.
 */
package cn.rongcloud.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.R;
import cn.rongcloud.common.bean.RemindableMeeting;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.common.net.service.IUserService;
import cn.rongcloud.common.router.RouterFactory;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.UnifiedPermissionManager;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.utils.ViewDealUtils;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.PermissionRequest;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;
import com.xuexiang.xui.utils.DensityUtils;
import com.xuexiang.xui.widget.progress.loading.MiniLoadingView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

import org.json.JSONException;

/**
 * webactivity基类
 */
public abstract class BaseWebActivity extends BaseNoActionbarActivity implements NoDoubleClickListener, OnWebViewRelatedListener {


    /**
     * 开始捕获系统相机
     */
    private static final int PHOTO_REQUEST = 100;



    /**
     * Log tag shared with subclasses.
     */
    protected static final String TAG = "BaseWebActivity";

    /**
     * Same text as the literal the close-button handlers compare fromOrigin against before calling
     * backPress.
     */
    protected static final String FROM = "AiMinutes";

    /**
     * 相机权限请求码
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1011;
    /**
     * 开始捕获系统摄像
     */
    private static final int VIDEO_REQUEST = 110;

    /**
     * Looked up at the end of initView, so it is null until createApp has run; subclasses place
     * the page content in it.
     */
    protected FrameLayout fragmentContainer;
    /**
     * Multi-file upload callback. resumeApp answers it with an empty array and onDestroy answers
     * it with null.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * 单文件上传回调
     */
    private ValueCallback<Uri> mUploadMessage;
    private String[] PERMISSION_LOCATION = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * 获取文件选择
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1012;

    /**
     * 最大左侧按钮数量
     */
    private final int MAX_LEFT_BUTTON_COUNT = 1;

    /**
     * 最大右侧按钮数量
     */
    private final int MAX_RIGHT_BUTTON_COUNT = 2;
    /**
     * 默认右侧按钮viewid列表
     */
    private static List<Integer> defaultRightButtonViewIdList = new ArrayList<>();
    /**
     * 默认左侧按钮viewid列表
     */
    private static List<Integer> defaultLeftButtonViewIdList = new ArrayList<>();
    /**
     * 是否为全屏
     */
    private boolean isFullScreen;
    /**
     * Read from the "web_page_name" extra; updateTitle and updateNavTitle use it only when
     * teamsTitle is empty.
     */
    protected String customerTitle;
    /**
     * Highest-priority title in both updateTitle and updateNavTitle.
     */
    protected String teamsTitle;
    /**
     * Set twice from the "web_page_type" extra, once before initView and again in initData. The
     * early read lets button id overrides test it while the default buttons are built.
     */
    protected String webPageType;
    protected String webPageId;
    protected String mdmCode;

    protected String meetingId;
    protected String fromOrigin;
    /**
     * Value handed out by getUrl.
     */
    private String mPrevUrl;
    /**
     * Read from the "need_vpn" extra and false when the extra is absent.
     */
    protected boolean isNeedVpn;
    private TextView tvNavSubTitle;
    /**
     * 加载的url地址
     */
    protected String loadUrl;
    /**
     * 拍照图片的地址
     */
    protected Uri imageUri;
    private boolean isVideo = false;
    private String acceptType;
    private boolean telnetSuccess = false;
    private PermissionRequest pendingPermissionRequest;
    public BaseWebView schemeWebView;
    private IX5WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * 加载loading
     */
    protected MiniLoadingView loadingView;
    /**
     * 标记Actionbar标题是否是网页要求的
     */
    protected boolean isSetActionBarTitle = false;

    /**
     * 标记Actionbar Title
     */
    protected TextView tvNavTitle;
    /**
     * 返回按钮
     */
    protected IconBackgroundView imgbtnNavBack;
    /**
     * 重新加载按钮（在网络不存在的时候显示）
     */
    protected Button btnReloadTrust;
    /**
     * 中间loading动画
     */
    private MiniLoadingView centerLoadingView;
    /**
     * vpn连接中布局
     */
    private LinearLayout llyconnectvpn;
    /**
     * actionbar根布局
     */
    protected LinearLayout llyActionBar;
    /**
     * 导航根布局
     */
    private RelativeLayout rlActionbar;
    /**
     * Actionbar 左侧按钮容器(最多两个{@link #MAX_LEFT_BUTTON_COUNT})
     */
    private LinearLayout llyActionbarBtnsLeftContainer;

    /**
     * Actionbar 右侧按钮容器(最多三个{@link #MAX_RIGHT_BUTTON_COUNT})
     */
    private LinearLayout llyActionbarBtnsRightContainer;
    /**
     * 请求路径
     */
    private static final String TELNET_URL = ServerAddressManager.getInstance().getServerAddress().getSkServer()+"/token/user/query/sso";

    /**
     * vpn过来的token换取accesserToken
     */
    private static final String TOKEN_CHANGE_ACCESS_TICKET = ServerAddressManager.getInstance().getServerAddress().getRceServer()+"/token/generate/temEncrypt";



    private ExecutorService executors = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Created in createApp from the Retrofit client before any view is built.
     */
    private IUserService iUserService;
    /**
     * Last metadata passed to parseUrlForMeta, kept so updateNavTitle can prefer its navTitle over
     * the page's own title.
     */
    private LinkMetaInfo linkMetaInfo;

    /**
     * Deserialized from the "aiLingJiTag" extra. It is null when the extra is missing.
     */
    protected RemindableMeeting aiDialogTag;


    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // Service proxy is created before setContentView, so it exists even if view setup fails.
        iUserService = RetrofitClient.newInstance().createService(IUserService.class);
        // Must come before initView, since every findViewById there looks up ids in this layout.
        setContentView(R.layout.comm_activity_web_base);
        // initView has to run before initData, because updateTitle in initData writes to
        // tvNavTitle. The default buttons are also built inside initView, so webPageType is read
        // from the intent first, and an override of getRightButtonViewIds or getLeftButtonViewIds
        // sees it at that point.
        if (getIntent() != null) {
            webPageType = getIntent().getStringExtra("web_page_type");
        }
        initView();
        initData();
    }

    /**
     * 初始化必要参数
     */
    private void initData() {
        // With a null intent every field below keeps its default, and updateTitle then leaves the
        // layout's title text unchanged.
        Intent intent = getIntent();
        if (intent != null) {
            customerTitle = intent.getStringExtra("web_page_name");
            teamsTitle = intent.getStringExtra(CommonConstant.ConversationConst.TITLE);
            webPageType = intent.getStringExtra("web_page_type");
            isNeedVpn = intent.getBooleanExtra("need_vpn", false);
            loadUrl = intent.getStringExtra("web_url");
            webPageId = intent.getStringExtra("web_page_id");
            mdmCode = intent.getStringExtra(CommonConstant.ContactConst.USER_MDMCODE);
            meetingId=intent.getStringExtra("meetingId");
            fromOrigin = intent.getStringExtra("web_scheme_from");
            // The cast throws ClassCastException if something other than a RemindableMeeting was
            // stored under this key.
            aiDialogTag = (RemindableMeeting) intent.getSerializableExtra("aiLingJiTag");
            Log.d(TAG, "AI灵记initData: "+ GsonUtil.getInstance().objToJson(aiDialogTag));
        }

        // Runs after the extras are read; before that both titles are still null.
        updateTitle();
    }

    @Override
    protected void onDestroy() {
        // Any pending chooser callback is answered with null before teardown, so the page's file
        // input gets a cancel result. The field is also cleared so the callback is not answered
        // again.
        if (mUploadCallbackAboveL != null) {
            mUploadCallbackAboveL.onReceiveValue(null);
            mUploadCallbackAboveL = null;
        }
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
        super.onDestroy();
    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
        // Answers a pending callback with an empty result each time the activity resumes,
        // preferring the multi-file callback when both are set. The fields are not cleared here,
        // so the same callback is answered again on every later resume until onDestroy.
        if (mUploadCallbackAboveL != null) {
            mUploadCallbackAboveL.onReceiveValue(new Uri[]{});
        } else if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(Uri.EMPTY);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 初始View
     */
    private void initView() {
        LinearLayout rootLayout = findViewById(R.id.root);
        llyActionBar = findViewById(R.id.lly_actionbar);
        rlActionbar = findViewById(R.id.rl_actionbar);
        // The action bar root is passed for status bar styling before its children are wired up.
        initStatusBarStyle(llyActionBar);
        imgbtnNavBack = findViewById(R.id.imgbtn_nav_back);
        imgbtnNavBack.setOnClickListener(this);
        tvNavTitle = findViewById(R.id.tv_nav_title);
        tvNavSubTitle = findViewById(R.id.tv_nav_sub_title);

        //初始化左右两布局
        llyActionbarBtnsLeftContainer = findViewById(R.id.lly_actionbar_btns_left_container);
        // Both button containers are forced horizontal so added icons line up in one row.
        llyActionbarBtnsLeftContainer.setOrientation(LinearLayout.HORIZONTAL);
        llyActionbarBtnsRightContainer = findViewById(R.id.lly_actionbar_btns_right_container);
        llyActionbarBtnsRightContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Needs both containers found first, because it adds views straight into them.
        addDefaultButtonViews();
        fragmentContainer = findViewById(R.id.fl_fragment_container);
    }

    /**
     * teamsTitle wins over customerTitle. If both are empty the title keeps whatever text it
     * already has, so a later updateNavTitle can still fill it.
     */
    protected void updateTitle() {
        //优先显示teamsTitle，否则显示customerTitle
        if (!TextUtils.isEmpty(teamsTitle)) {
            tvNavTitle.setText(teamsTitle);
        } else if (!TextUtils.isEmpty(customerTitle)) {
            tvNavTitle.setText(customerTitle);
        }
    }

    /**
     * 添加默认按钮View
     */
    private void addDefaultButtonViews() {
        //转换成实际的像素-height/width
        int widthHeight = ScreenUtil.dip2px(this, 36);
        //分别设置图标的宽高
        int iconWithHeight = ScreenUtil.dip2px(this, 24);
        // The box is 36dp square and the icon inside it 24dp, with a 10dp gap on the button's
        // outer side.
        int leftRightMargin = DensityUtils.dp2px(10);
        // One params object is reused for every right button.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthHeight, widthHeight);
        params.leftMargin = leftRightMargin;
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        // Called with no arguments, so the varargs array is empty rather than null, which returns
        // the default list unless an override changes it.
        for (int iconResId : getRightButtonViewIds()) {
            IconBackgroundView img = new IconBackgroundView(this);
            img.setBgColor(Color.WHITE).setIconSize(iconWithHeight, iconWithHeight)
                    .setCircle(true)
                    .setIconDrawableId(iconResId)
                    .commit();

            // The drawable id doubles as the tag, which the click handler, controlBtnShowOrHide
            // and changeMoreOneImageViewColor all use to tell the buttons apart.
            img.setTag(iconResId);

            // The listener below is attached even if the container refuses the view, in which case
            // the button is simply never shown.
            addRightActionButton(img, params);
            img.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // Unboxes the Integer tag set just above.
                    int type = (int) v.getTag();
                    if (type == R.drawable.comm_ic_opt_close) {//关闭webview
                        Log.d(TAG, "Ai灵记关闭onNoDoubleClick: "+fromOrigin);
                        //Ai灵记关闭时回调
                        if (TextUtils.equals(fromOrigin,"AiMinutes")){
                            backPress(false);
                        }
                        finish();
                        overridePendingTransition(R.anim.dialog_bottom_in, R.anim.dialog_bottom_out);

                    } else if (type == R.drawable.comm_ic_opt_refresh) {//刷新
                        reloadWebView();

                    } else if (type == R.drawable.comm_ic_opt_more) {//更多
                        clickMoreButton();
                    }
                }
            });
        }
        // Left buttons get their gap on the right side, mirroring the right-side params.
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(widthHeight, widthHeight);
        leftParams.rightMargin = leftRightMargin;
        leftParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        for (int iconResId : getLeftButtonViewIds()) {
            IconBackgroundView img = new IconBackgroundView(this);
            img.setBgColor(Color.WHITE).setIconSize(iconWithHeight, iconWithHeight)
                    .setCircle(true)
                    .setIconDrawableId(iconResId)
                    .commit();
            img.setTag(iconResId);
            Log.d(TAG, "Ai灵记addDefaultButtonViews:左侧 ");
            addLeftActionButton(img, leftParams);
            // Same dispatch on the drawable tag as the right-side buttons, so any id can be put on
            // either side.
            img.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    int type = (int) v.getTag();
                    if (type == R.drawable.comm_ic_opt_close) {//关闭webview
                        Log.d(TAG, "Ai灵记关闭onNoDoubleClick: "+fromOrigin);
                        //Ai灵记关闭时回调
                        if (TextUtils.equals(fromOrigin,"AiMinutes")){
                            backPress(false);
                        }
                        finish();
                        overridePendingTransition(R.anim.dialog_bottom_in, R.anim.dialog_bottom_out);

                    } else if (type == R.drawable.comm_ic_opt_refresh) {//刷新
                        reloadWebView();

                    } else if (type == R.drawable.comm_ic_opt_more) {//更多
                        clickMoreButton();
                    }
                }
            });
        }

    }

    static {
        // Defaults are one "more" icon on the right and one close icon on the left. These static
        // lists are shared by every instance.
        defaultRightButtonViewIdList.add(R.drawable.comm_ic_opt_more);
        defaultLeftButtonViewIdList.add(R.drawable.comm_ic_opt_close);
    }

    /**
     * 重写此方法可以更改右侧按钮，但是最多支持3个，可以返回某一个网页不需要显示某一个或者多个按钮
     *
     * @param pageTypes 当前网页类型在其中时不展示按钮，否则默认展示右侧更多按钮
     */
    protected List<Integer> getRightButtonViewIds(String... pageTypes) {
        // A null array only happens when a caller passes null explicitly. Otherwise, for example
        // with pageTypes {"a","b"} and webPageType "b", it returns a new empty list and no right
        // button is built. Any other page type gets the shared default list, so changing the
        // returned list changes every later screen.
        if (pageTypes == null) {
            return defaultRightButtonViewIdList;
        } else {
            if (Arrays.asList(pageTypes).contains(webPageType)) {
                return new ArrayList<Integer>();
            } else {
                return defaultRightButtonViewIdList;
            }
        }
    }

    /**
     * 重写此方法可以更改左侧按钮，但是最多支持2个，可以返回某一个网页不需要显示某一个或者多个按钮
     *
     * @param pageTypes 当前网页类型在其中时不展示按钮，否则默认展示左侧关闭按钮
     */
    protected List<Integer> getLeftButtonViewIds(String... pageTypes) {
        // Same rule as the right side: a page type found in pageTypes yields an empty list,
        // anything else the shared default close list.
        if (pageTypes == null) {
            return defaultLeftButtonViewIdList;
        } else {
            if (Arrays.asList(pageTypes).contains(webPageType)) {
                return new ArrayList<Integer>();
            } else {
                return defaultLeftButtonViewIdList;
            }
        }
    }


    @Override
    public void onNoDoubleClick(View v) {
        // Only the back button uses this listener; the icon buttons have their own listeners.
        int id = v.getId();

        if (id == R.id.imgbtn_nav_back) {
            backPress(false);

        }
    }



    /**
     * 退出web页面，由子类实现
     *
     * @param byBackKey 是否由返回键触发
     */
    protected void backPress(boolean byBackKey) {
    }


    /**
     * 是否需要返回scrollview
     */
    protected boolean needScrollView() {
        // Default says no scroll view; subclasses override to ask for one.
        return false;
    }

    /**
     * 点击更多按钮操作
     */
    protected void clickMoreButton() {
    }

    /**
     * 添加左侧按钮
     */
    protected void addLeftActionButton(View img, LinearLayout.LayoutParams params) {
        Log.d(TAG, "Ai灵记addLeftActionButton: ");

        // The add is refused only when the container already holds more than MAX_LEFT_BUTTON_COUNT
        // children. With the limit 1, counts 0 and 1 still pass.
        int childCount = llyActionbarBtnsLeftContainer.getChildCount();
        if (childCount > MAX_LEFT_BUTTON_COUNT) {
            SLog.e("Teams-Log", TAG, "Left超过最大可展示数量");
            return;
        }
        llyActionbarBtnsLeftContainer.addView(img, params);
    }

    /**
     * 添加右侧按钮
     */
    protected void addRightActionButton(View img, LinearLayout.LayoutParams params) {
        // With MAX_RIGHT_BUTTON_COUNT 2, the add goes through while the container holds 0, 1 or 2
        // children and is refused from 3 onward.
        int childCount = llyActionbarBtnsRightContainer.getChildCount();
        if (childCount > MAX_RIGHT_BUTTON_COUNT) {
            SLog.e("Teams-Log", TAG, "Right超过最大可展示数量");
            return;
        }
        llyActionbarBtnsRightContainer.addView(img, params);
    }

    /**
     * 移除左侧按钮
     */
    @Override
    public void removeLeftActionButtonViews() {
        // Drops the default close button too, so later hideClose metadata finds nothing to show or
        // hide.
        llyActionbarBtnsLeftContainer.removeAllViews();
    }

    /**
     * 移除右侧按钮
     */
    @Override
    public void removeRightActionButtonViews() {
        llyActionbarBtnsRightContainer.removeAllViews();
    }

    protected void reloadWebView() {
    }

    protected void sendToJS(String type, Object message) {

    }





    /**
     * 根据网页meta信息设置导航栏和状态栏
     *
     * @param linkMetaInfo 网页meta信息
     * @throws UnsupportedEncodingException
     * @throws JSONException
     */
    protected void parseUrlForMeta(LinkMetaInfo linkMetaInfo) throws UnsupportedEncodingException, JSONException {
        // Stored even when null, which clears any earlier navTitle override for updateNavTitle.
        this.linkMetaInfo = linkMetaInfo;
        if (linkMetaInfo != null) {
            if (!TextUtils.isEmpty(linkMetaInfo.titleColor) && null != tvNavTitle) {
                // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException on anything else. That exception is unchecked and
                // escapes this method.
                tvNavTitle.setTextColor(Color.parseColor(linkMetaInfo.titleColor));
            }
            if (llyActionBar != null) {
                // Each flag acts only on 0 or 1; any other value leaves the current state as it
                // is.
                if (linkMetaInfo.hideNav == 0) {
                    //显示action bar
                    llyActionBar.setVisibility(View.VISIBLE);
                } else if (linkMetaInfo.hideNav == 1) {
                    //隐藏action bar
                    llyActionBar.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(linkMetaInfo.navBgColor)) {
                    llyActionBar.setBackgroundColor(Color.parseColor(linkMetaInfo.navBgColor));
                }
            }

            // Runs after hideNav and overrides it. With hideNav 0 and full 1 the bar ends up
            // hidden, and with hideNav 1 and full 0 it ends up visible again.
            if (linkMetaInfo.full == 1) {
                //全屏
                toggleNativeNav("0", "");
            } else if (linkMetaInfo.full == 0) {
                //非全屏
                toggleNativeNav("1", "");
            }

            // Affects only left-container children tagged with the close drawable id.
            if (linkMetaInfo.hideClose == 0) {
                //显示按钮
                controlBtnShowOrHide(llyActionbarBtnsLeftContainer, true, R.drawable.comm_ic_opt_close);
            } else if (linkMetaInfo.hideClose == 1) {
                //隐藏按钮
                controlBtnShowOrHide(llyActionbarBtnsLeftContainer, false, R.drawable.comm_ic_opt_close);
            }

            // Affects only right-container children tagged with the more drawable id.
            if (linkMetaInfo.hideMore == 0) {
                //显示按钮
                controlBtnShowOrHide(llyActionbarBtnsRightContainer, true, R.drawable.comm_ic_opt_more);
            } else if (linkMetaInfo.hideMore == 1) {
                //隐藏按钮
                controlBtnShowOrHide(llyActionbarBtnsRightContainer, false, R.drawable.comm_ic_opt_more);
            }
            int style = linkMetaInfo.statusBarStyle;
            Log.d(TAG, "图标parseUrl:statusBarStyle： " + style);
            // 0 or a negative value leaves the status bar icons untouched. Positive values other
            // than 1 and 2 pass this check but change nothing.
            if (style > 0) {
                setStatusBarIconsColor(style);
            }
        }

    }

    /**
     * 设置状态栏文字颜色
     *
     * @param style 1 白色，2 黑色
     */
    private void setStatusBarIconsColor(int style) {

        // API 30 and above uses WindowInsetsController; older versions toggle the light-status-bar
        // flag on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setStatusBarIconsColorNew(style);
        } else {

            setStatusBarIconsColorOld(style);
        }

    }

    private void setStatusBarIconsColorOld(int style) {
        View decor = getWindow().getDecorView();
        // Only the light-status-bar bit is changed; the other visibility flags already set are
        // kept by the mask-and-combine.
        if (style == 1) {
            //白色
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (style == 2) {
            //黑色
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    private void setStatusBarIconsColorNew(int style) {
        // A null controller, for example before the decor is attached to a window, makes this a
        // no-op.
        WindowInsetsController insetsController = getWindow().getDecorView().getWindowInsetsController();
        if (insetsController != null) {
            // The mask limits the change to the light-status-bar bit. Passing 0 as the value
            // clears it, which gives white icons, and passing the bit sets it, which gives dark
            // icons.
            if (style == 2) {
                //黑色
                insetsController.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);

            } else if (style == 1) {
                //白色
                insetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);

            }
        }
    }

    /**
     * 隐藏或者显示按钮，找到对应的id去操作
     */
    private void controlBtnShowOrHide(ViewGroup parent, boolean isShow, int resId) {
        if (parent != null) {
            // Every matching child is changed, not just the first. GONE also frees the space the
            // icon took in the row.
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = parent.getChildAt(i);
                if (childAt != null) {
                    Object tag = childAt.getTag();
                    if (tag instanceof Integer) {
                        int buttonId = (int) tag;
                        if (buttonId == resId) {
                            childAt.setVisibility(isShow ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            }
        }
    }


    /**
     * All clickNaviAction variants only forward to sendToJS, so nothing reaches the page unless a
     * subclass implements it.
     */
    protected void clickNaviAction(String type, Object message) {
        sendToJS(type, message);
    }

    protected void clickNaviAction(String type) {
        sendToJS(type, null);
    }


    protected void clickNaviAction(int menuActionId) {
        //点击菜单item
        sendToJS("clickNaviAction", menuActionId);
    }

    protected void clickNaviActionId(String menuItemId) {
        // Uses its own type name "clickNaviActionId", so the page can tell a string item id from
        // the numeric action id.
        sendToJS("clickNaviActionId", menuItemId);
    }

    //  处理跳转vpn（connect）
    @Override
    public void openAppVpnTips() {

        // A null launch intent means the VPN client package named here is not installed, so the
        // user is routed to the install tips screen instead.
        Intent appVpnIntent = getPackageManager().getLaunchIntentForPackage("com.cisco.anyconnect.vpn.android.avf");
        if (appVpnIntent == null) {
            RouterFactory.getInstance().toAction(this,
                    "cn.rongcloud.rce.kit.ui.vpn.VpnInstallTipsActivity",RouterFactory.RouterActivityType.VpnInstallTipsActivity);
            return;
        }
        // Request code 1 comes back through onActivityResult, which here only passes it to super.
        startActivityForResult(appVpnIntent, 1);


    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public String getUrl() {
        return mPrevUrl;
    }


    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void fullScreen() {
        // Flips the current orientation: portrait requests landscape, and anything else requests
        // portrait.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Log.i(TAG, "横屏");
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.i(TAG, "竖屏");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // The back key is always consumed, so the activity never closes through the default
            // back handling. A subclass must close or navigate in backPress, otherwise the key
            // does nothing.
            backPress(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Carries an HTTP response together with the page type it belongs to.
     */
    public static class TelnetEvent {
        public Response response;
        public String webPageType;

        public TelnetEvent(Response response, String webPageType) {
            this.response = response;
            this.webPageType = webPageType;
        }

    }

    // 重新测量WebView高度
    protected void reMeasureHeight(WebView view, float withScale, int marTop) {
        if (view != null) {
            // Measuring with UNSPECIFIED lets the WebView report its full content height rather
            // than the visible height.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int height = view.getMeasuredHeight();
            // For example, a height of 1000, withScale 0.5 and marTop 100 gives 400. The cast
            // truncates, so 333.7 becomes 333.
            int measuredHeight = (int) (height * withScale - marTop);
            // A result of exactly 0 leaves the layout untouched. The width is set to the full
            // screen width whenever the height is applied.
            if (measuredHeight != 0) {
                ViewGroup.LayoutParams linearParams = view.getLayoutParams(); //取WebView当前的布局参数
                linearParams.width = getResources().getDisplayMetrics().widthPixels;// 宽度设为屏幕宽度
                linearParams.height = measuredHeight;// 高度设为重新计算的高度

                view.setLayoutParams(linearParams); //使设置好的布局参数应用到WebView
            }
            SLog.d("Teams-Log", TAG, "重新测量WebView高度" + measuredHeight);
        }
    }


    protected LinearLayout.LayoutParams getTextLeftLayoutParams() {
        // Wrap-content params for a text button on the left, with a 12dp gap after it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = DensityUtils.dp2px(12);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        return params;
    }


    /**
     * 左侧按钮是图标,且彼此不重合
     */
    protected LinearLayout.LayoutParams getImgLeftLayoutParams() {
        // Fixed 36dp square with a 12dp right margin, so neighbouring left icons never touch.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtils.dp2px(36),
                DensityUtils.dp2px(36));
        params.rightMargin = DensityUtils.dp2px(12);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        return params;
    }

    protected LinearLayout.LayoutParams getTextRightLayoutParams() {
        // Wrap-content params for a text button on the right, with a 10dp right margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = DensityUtils.dp2px(10);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        return params;
    }

    /**
     * 右侧按钮是图标时，且彼此不重合
     */
    protected LinearLayout.LayoutParams getImgRightLayoutParams() {
        // Fixed 36dp square for right-side icons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtils.dp2px(36),
                DensityUtils.dp2px(36));
        //设置图标与右侧边的边距
        params.rightMargin = DensityUtils.dp2px(10);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        return params;
    }

    public boolean goBack(BaseWebView webView) {
        // A true result means one history step was taken. false tells the caller there was nothing
        // to go back to, so it can close the screen instead.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void setActionBarTintColor(String tintColor) {
        // An empty color is ignored. Otherwise the back icon and the right-side "more" icon are
        // tinted; the close icon is not.
        if (TextUtils.isEmpty(tintColor)) return;
        if (imgbtnNavBack != null) {
            ViewDealUtils.changeViewColor(imgbtnNavBack, tintColor);
        }
        changeMoreOneImageViewColor(tintColor, R.drawable.comm_ic_opt_more);
    }

    /**
     * This searches only the right container and stops at the first child whose tag matches.
     */
    private void changeMoreOneImageViewColor(String tintColor, int goMoreImageViewId) {
        if (llyActionbarBtnsRightContainer != null) {
            // 找到对应的控件并改变颜色
            for (int i = 0, count = llyActionbarBtnsRightContainer.getChildCount(); i < count; i++) {
                View childAt = llyActionbarBtnsRightContainer.getChildAt(i);
                // No null check is needed here, because the loop only walks indexes below the
                // child count.
                Object tag = childAt.getTag();

                if (tag instanceof Integer) {
                    int viewId = (int) tag;
                    if (viewId == goMoreImageViewId) {
                        ViewDealUtils.changeViewColor(childAt, tintColor);
                        break;
                    }
                }
            }
        }
    }

    private void changeChildViewColor(ViewGroup parent, String tintColor) {
        // Tints every direct child of the group, whatever its tag.
        if (parent != null && parent.getChildCount() > 0) {
            for (int i = 0, count = parent.getChildCount(); i < count; i++) {
                View childAt = parent.getChildAt(i);
                ViewDealUtils.changeViewColor(childAt, tintColor);

            }
        }
    }

    public void toggleNativeNav(String isShow, String slip) {
        Log.d(TAG, "toggleNativeNav: isShow:" + isShow);
        // Only "0" hides and "1" shows; any other value skips both branches and the system-bar
        // step below.
        if ("0".equals(isShow)) { // 隐藏

            if ("1".equals(slip)) {  // 上下滑动的动画
                // The height is read after the next layout pass, because before layout getHeight
                // can still be 0 and the bar would not slide.
                llyActionBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // 移除监听器以避免重复调用
                        llyActionBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // 现在可以安全获取高度
                        int height = llyActionBar.getHeight();

                        // 向上滑动并隐藏
                        llyActionBar.animate()
                                .translationY(-height)
                                .setDuration(300)
                                .withEndAction(() -> {
                                    // The bar is removed from layout and fullscreen is applied
                                    // only after the 300ms slide ends, so content moves up once
                                    // the animation is over.
                                    llyActionBar.setVisibility(View.GONE);
                                    applyFullscreenMode();
                                });
                    }
                });


            } else {
                llyActionBar.setVisibility(View.GONE);
                applyFullscreenMode();
            }
        } else if ("1".equals(isShow)) {

            // Resets the offset that the slide-up animation may have left, otherwise a shown bar
            // could stay off screen.
            llyActionBar.setTranslationY(0);
            llyActionBar.setVisibility(View.VISIBLE);
            exitFullscreenMode();
        }
        // Runs straight away, even while a slide-up is still pending. Hiding drops the navigation
        // bar but explicitly keeps the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController windowInsetsController = getWindow().getInsetsController();
            if (windowInsetsController != null) {
                if ("0".equals(isShow)) { // 隐藏
                    windowInsetsController.hide(WindowInsets.Type.navigationBars());
                    windowInsetsController.show(WindowInsets.Type.statusBars());
                } else if ("1".equals(isShow)) { // 显示
                    windowInsetsController.show(WindowInsets.Type.navigationBars());
                    windowInsetsController.show(WindowInsets.Type.statusBars());
                }
            }

        }

    }


    //退出全屏
    private void exitFullscreenMode() {
        // Clears the no-limits window flag. Content is still laid out behind the status and
        // navigation bars, but the navigation bar is no longer hidden.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    //应用全屏，使内容铺满屏幕（包括状态栏区域）
    private void applyFullscreenMode() {
        // The transparent status bar lets the page show through where the bar was.
        getWindow().setStatusBarColor(Color.TRANSPARENT); // 设置状态栏透明
        // With IMMERSIVE_STICKY, a swipe reveals the navigation bar only for a moment before it
        // hides again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN  //内容延伸到状态栏区域
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE //保持布局稳定
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION //内容延伸到导航栏区域
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏导航栏（虚拟按键）
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY //保持沉浸式设置
        );
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only forwards to super; permission results for the photo picker go through
        // UnifiedPermissionManager's callback.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    public boolean isFile(String path) {
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        // The whole trimmed, lowercased string is looked up in the set, so the input is expected
        // to be an extension such as ".DOCX", which becomes ".docx" and matches.
        path = path.trim().toLowerCase(); // 防止大小写影响

        Set<String> validExtensions  = new HashSet<>(Arrays.asList(
                ".csv", ".xls", ".xlsx", ".doc", ".docx", ".ppt", ".pptx", ".txt", ".md", ".wps", ".markdown"
        ));

        // The set is rebuilt on every call.
        return validExtensions .contains(path);
    }

    public boolean isImage(String fileTypeOrAccept) {
        if (fileTypeOrAccept == null || fileTypeOrAccept.trim().isEmpty()) {
            return false;
        }
        fileTypeOrAccept = fileTypeOrAccept.trim().toLowerCase(); // 防止大小写影响

        Set<String> imageExtensions = new HashSet<>(Arrays.asList(
                ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tiff", ".tif", ".webp", ".svg"
        ));

        if (fileTypeOrAccept.startsWith(".")) {
            return imageExtensions.contains(fileTypeOrAccept);
        } else if (fileTypeOrAccept.startsWith("image/")) {
            return true;
        }

        return false;
    }

    @Override
    public void updateNavTitle(WebView webView, String title) {
        // Order of preference: teamsTitle, then the metadata navTitle, then customerTitle, then
        // the page's own title. With teamsTitle empty and navTitle "Report", "Report" is shown
        // whatever the page title is.
        if (tvNavTitle != null) {
            if (!TextUtils.isEmpty(teamsTitle)) {
                tvNavTitle.setText(teamsTitle);
                return;
            }
            if (linkMetaInfo != null && !TextUtils.isEmpty(linkMetaInfo.navTitle)) {
                tvNavTitle.setText(linkMetaInfo.navTitle);
                return;
            }
            if (!TextUtils.isEmpty(customerTitle)) {
                tvNavTitle.setText(customerTitle);
                return;
            }
            // The page title is used only when no action bar title was set on request and
            // receivedTitle did not claim it. An empty title leaves the text unchanged.
            if (!isSetActionBarTitle && !receivedTitle(webView, title)) {
                if (!TextUtils.isEmpty(title)) {
                    tvNavTitle.setText(title);
                    return;
                }
            }

        }
    }

    protected boolean receivedTitle(WebView view, String title) {
       // Hook; returning true stops updateNavTitle from showing the page's title.
       return false;
    }

    @Override
    public void fileChooserDeal(String acceptType) {
        if (!TextUtils.isEmpty(acceptType)){
            if (isImage(acceptType)){
                //选图片
                startGetPhoto();
                return;
            }
        }

        //获取文件
        startGetFiles();
    }
    /**
     * 开始捕获照片
     */
    private void startGetPhoto() {
        // 统一申请多权限
        UnifiedPermissionManager.requestCameraAndStorage(this, new UnifiedPermissionManager.PermissionCallback() {
            // The chooser opens only after every requested permission is granted.
            @Override
            public void onAllGranted() {
                // 所有权限都已授予，执行照片选择
                showPhotoChooser();
            }

            // On denial no picker is opened; the user is told why and sent to the app settings
            // screen.
            @Override
            public void onDenied(List<String> deniedPermissions) {
                // 权限被拒绝的处理
                ToastUtil.showToast("请在设置里面开启相应权限，若无相应权限部分功能将无法使用");
                // 引导用户去设置页面
                UnifiedPermissionManager.openAppSettings(BaseWebActivity.this);
            }
        });
    }

    /**
     * 显示照片选择器
     */
    private void showPhotoChooser() {
        //获取图库的图片
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
        // The gallery pick is the chooser's main target; the camera intent below is offered next
        // to it.
        pickPhotoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // 获取相机照片
        File pictureFile = new File(BaseApplication.application.getExternalFilesDir(null).getPath() + "/" + System.currentTimeMillis() + ".jpg");
        imageUri = Uri.fromFile(pictureFile);
        // The FileProvider content URI replaces the file URI, and this value stays in imageUri and
        // is given to the camera. The authority is the package name plus ".FileProvider" and must
        // match a provider declared for this app, otherwise getUriForFile throws.
        imageUri = FileProvider.getUriForFile(this, getPackageName() + ".FileProvider", pictureFile);
        Intent[] intentArray = {};
        Intent takePhotoIntent = new Intent();
        // The read grant goes with the URI in the camera intent.
        takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        takePhotoIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intentArray = new Intent[]{takePhotoIntent};

        //跳转
        Intent intent = new Intent(Intent.ACTION_CHOOSER);
        intent.putExtra(Intent.EXTRA_TITLE, "Photo Chooser");
        intent.putExtra(Intent.EXTRA_INTENT, pickPhotoIntent);
        // EXTRA_INITIAL_INTENTS lists the camera next to the gallery apps in one chooser.
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        // The result comes back under PHOTO_REQUEST; the photo taken with the camera is written to
        // imageUri rather than returned in the result intent.
        startActivityForResult(intent, PHOTO_REQUEST);
    }
    /**
     * 开始捕获文件
     */
    private void startGetFiles() {
        // 显示文件选择器
        showFilesChooser();
    }
    /**
     * 显示文件选择页面
     */
    private void showFilesChooser() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to documents that can be
        // opened as streams. Any MIME type and several files at once are allowed.
        Intent fileIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileIntent.setType("*/*");  // 选择任意类型的文件
        fileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // The result comes back under FILE_CHOOSER_REQUEST_CODE.
        startActivityForResult(Intent.createChooser(fileIntent, "选择文件"), FILE_CHOOSER_REQUEST_CODE);
    }

    @Override
    public void onWebPageFinished() {
        // Delegates to the listener interface's default implementation.
        OnWebViewRelatedListener.super.onWebPageFinished();
    }
}

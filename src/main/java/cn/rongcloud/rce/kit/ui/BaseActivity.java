/*
 * Hosts subclass screens inside a shared layout with a top action bar. onCreate installs
 * rce_activity_comm_base, and the overridden setContentView methods route subclass content into
 * its content container. The inner ActionBar object changes the bar's views. onCreate can instead
 * go to the splash screen, either by restarting the process after a state restore or by starting
 * SplashActivity when launched from a push or when IM is not connected. Swipe-back is registered
 * for any subclass whose simple name differs from MainActivity's, and it is re-registered on
 * configuration changes. Subclasses hook in through onCreateActionBar, onBackClick, onOptionClick
 * and onActivitySlideBack, and they also get a loading dialog and a one-second double-click guard.
 */
package cn.rongcloud.rce.kit.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.bean.RestartBean;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.IMTask;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.widget.LoadingDialog;

import com.google.gson.Gson;
import com.gyf.immersionbar.ImmersionBar;
import com.xuexiang.xui.utils.ResUtils;
import com.xuexiang.xui.widget.slideback.SlideBack;
import com.xuexiang.xui.widget.slideback.callback.SlideBackCallBack;

import io.rong.imkit.RongConfigurationManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imlib.RongIMClient;

public class BaseActivity extends FragmentActivity {

    /**
     * Built from the runtime class, so log lines name the concrete subclass, not BaseActivity.
     */
    protected final String TAG = this.getClass().getSimpleName();

    private View view;
    /**
     * Stays null until onCreateActionBar runs at the end of a normal onCreate; it is never set
     * when onCreate goes to the splash screen or returns early for a restart.
     */
    public ActionBar actionBar;
    /**
     * True only when the intent data carries the query parameter isFromPush=true.
     */
    protected boolean isPush; // 是否是从push启动的

    private ViewGroup rlActionbarParent;
    private ViewGroup actionBarContainer; //!< actionBar
    private ImageButton backImgBtn;
    private ImageButton optionImgBtn;
    private TextView titleTextView;
    private TextView subTitleTextView;
    private ViewGroup titleLinearLayout;
    private ViewGroup contentLinearLayout;
    private TextView titleRightTextView;
    private TextView tvMidTitle;
    private LoadingDialog loadingDialog;
    /**
     * The three click fields below are shared state for isFastDoubleClick; lastClickTime starts at
     * 0, so the first click on any view is never treated as a repeat.
     */
    long lastClickTime;//最后点击的时间
    int lastClickViewId;//最后点击的控件id
    final long durTime = 1000;//点击事件间隔时间ms

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is swapped for the one RongConfigurationManager returns before anything
        // else, so this activity's resources and configuration come from that context.
        super.attachBaseContext(RongConfigurationManager.getInstance().getConfigurationContext(newBase));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SLog.i("Teams-Log", TAG,"onSaveInstanceState, savedInstanceState = " + outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SLog.i("Teams-Log", TAG, "onCreate, savedInstanceState = " + savedInstanceState);

        // The check compares simple names only, so any class named MainActivity skips swipe-back
        // whatever its package.
        if (!TextUtils.equals(getClass().getSimpleName(), MainActivity.class.getSimpleName())) {
            registerSlideBack();
        }

        loadingDialog = LoadingDialog.create(this);

        if (null != savedInstanceState) {
            // 从保存状态重建时,若没有重启记录或上次重启在3秒之内,则重新启动应用
            Gson gson = new Gson();
            RestartBean restartBean = gson.fromJson(CacheTask.getInstance().getRestartJson(BaseActivity.this), RestartBean.class);
            // The record holds the last restart time in ms: if it was 2000 ms ago, 2000 <= 3000
            // and the restart runs again; if it was 5000 ms ago, this block is skipped and normal
            // setup follows.
            if (restartBean == null || (System.currentTimeMillis() - restartBean.getRestartTime()) <= 3000) {
                // 缓存重启数据
                if (restartBean != null) {
                    SLog.i("Teams-Log", TAG,"onCreate, savedInstanceState = " + "time:" + (System.currentTimeMillis() - restartBean.getRestartTime()));
                }
                // The new timestamp is cached before the process is killed, so the next state
                // restore within 3 s can see it.
                String cacheRestartJson = gson.toJson(new RestartBean(System.currentTimeMillis()));
                boolean isSuccess = CacheTask.getInstance().cacheRestartJson(BaseActivity.this, cacheRestartJson);
                // The splash screen is started and the process killed only if the cache write
                // succeeded; in both cases the return below skips the layout and action bar setup.
                if (isSuccess) {
                    // Starting from the application context, which is not an activity, needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    Intent intent = new Intent(RceApp.getContext(), SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    RceApp.getContext().startActivity(intent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                return;
            }
        }

        ToastUtil.init(this);
        // This calls super directly because this class overrides setContentView to inflate into
        // contentLinearLayout, which is still null at this point.
        super.setContentView(R.layout.rce_activity_comm_base);

        rlActionbarParent = (ViewGroup) findViewById(R.id.rl_actionbar_parent);
        actionBarContainer = (ViewGroup) findViewById(R.id.rl_actionbar);
        backImgBtn = findViewById(R.id.imgbtn_nav_back);
        optionImgBtn = findViewById(R.id.imgbtn_nav_option);
        titleTextView = (TextView) findViewById(R.id.tv_nav_title);
        subTitleTextView = (TextView) findViewById(R.id.tv_nav_sub_title);
        titleLinearLayout = (LinearLayout) findViewById(R.id.ll_nav_title);
        contentLinearLayout = (LinearLayout) findViewById(R.id.ll_content);
        titleRightTextView = findViewById(R.id.tv_right_title);
        tvMidTitle = findViewById(R.id.tv_nav_mid_title);

        // Both buttons only forward to overridable hooks, so subclasses change behaviour by
        // overriding onBackClick or onOptionClick rather than replacing these listeners.
        backImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
        optionImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionClick();
            }
        });

        // 增加判断条件,isPush出现在否
        String isFromPush = null;
        // Either the intent or its data may be null, and then isFromPush stays null.
        Uri data = this.getIntent() != null ? this.getIntent().getData() : null;
        if (data != null) {
            isFromPush = data.getQueryParameter("isFromPush"); //push 启动标记
        }
        // When the parameter is absent, isPush and isNotPush are both false, so only the
        // saved-state check below can send the user to the splash screen.
        isPush = isFromPush != null && isFromPush.equals("true");
        boolean isNotPush = isFromPush != null && isFromPush.equals("false");

        // 从push启动、标记为非push且IM未连接、或重建时IM未连接,跳转至启动页
        if (isPush
                || (isNotPush && IMTask.IMKitApi.getCurrentConnectionStatus().equals(RongIMClient.ConnectionStatusListener.ConnectionStatus.UNCONNECTED))
                || (savedInstanceState != null && !RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED.equals(RongIM.getInstance().getCurrentConnectionStatus()))) {
            // For example, isFromPush=false with an UNCONNECTED status, or a restored instance
            // whose RongIM status is not CONNECTED, lands here; the activity finishes, and neither
            // status bar styling nor onCreateActionBar runs.
            startActivity(new Intent(this, SplashActivity.class));
            this.finish();
        } else { // 正常初始化界面
            initStatusBarStyle();
            onCreateActionBar(new ActionBar());
        }
    }

    @Override
    public void setContentView(int resID) {
        // Because a non-null root is passed, the inflated views are attached to
        // contentLinearLayout; subclasses must call this only after super.onCreate has found that
        // container.
        LayoutInflater.from(this).inflate(resID, contentLinearLayout);
    }

    /**
     * MainActivity gets a transparent status bar, with actionBarContainer as the view under the
     * status bar; every other screen uses the action-bar color and the lly_actionbar view instead.
     */
    protected void initStatusBarStyle() {
        if (TextUtils.equals(getClass().getSimpleName(), MainActivity.class.getSimpleName())) {
            // 必须加.titleBar(actionBarContainer) 标题栏沉浸，关闭软键盘等其他操作不会影响状态栏字体变色
            ImmersionBar.with(this)
                    .statusBarColor(R.color.color_transparent1)
                    .navigationBarColor(R.color.color_actionbar_bg)
                    .autoDarkModeEnable(true)
                    .titleBar(actionBarContainer)
                    .init();
        } else {
            ImmersionBar.with(this)
                    .statusBarColor(R.color.color_actionbar_bg)
                    .navigationBarColor(R.color.color_actionbar_bg)
                    .autoDarkModeEnable(true)
                    .titleBar(findViewById(R.id.lly_actionbar))
                    .init();
        }
    }

    @Override
    public void setContentView(View view) {
        // The view is appended after anything already in the content container.
        contentLinearLayout.addView(view);
    }

    /**
     * A non-static inner class that works directly on the outer activity's views, so its methods
     * are usable only once onCreate has looked those views up.
     */
    public class ActionBar {

        public void setBackDrawable(Drawable drawable) {
            backImgBtn.setVisibility(View.VISIBLE);
            backImgBtn.setImageDrawable(drawable);
        }

        public void setOptionDrawable(Drawable drawable) {
            optionImgBtn.setVisibility(View.VISIBLE);
            optionImgBtn.setImageDrawable(drawable);
        }

        public ActionBar() {
        }

        /**
         * VISIBLE or INVISIBLE also hides the option image button; GONE changes only the text view
         * and leaves the option button as it was.
         */
        public void setRightTextViewVisible(int visible) {
            if (visible == View.VISIBLE || visible == View.INVISIBLE) {
                optionImgBtn.setVisibility(View.GONE);
            }
            titleRightTextView.setVisibility(visible);
        }

        /**
         * A null or empty string hides the text view instead of showing blank text.
         */
        public void setRightTextViewValue(String stringValue) {
            if (stringValue != null && !stringValue.isEmpty()) {
                setRightTextViewVisible(View.VISIBLE);
                titleRightTextView.setText(stringValue);
            } else {
                setRightTextViewVisible(View.GONE);
            }
        }

        /**
         * Despite its name, this returns the right-hand text view itself so callers can change it
         * directly.
         */
        public TextView getRightTextViewVisible() {
            return titleRightTextView;
        }

        public void setOptionVisible(int visible) {
            optionImgBtn.setVisibility(visible);
        }

        public void setTitle(String title) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        }

        /**
         * Resolves the string resource and delegates to the String overload, which also makes the
         * title visible.
         */
        public void setTitle(int resid) {
            setTitle(getString(resid));
        }

        public void setSubTitle(String subtitle) {
            if (!TextUtils.isEmpty(subtitle)) {
                subTitleTextView.setVisibility(View.VISIBLE);
                subTitleTextView.setText(subtitle);
                // The gray text color is applied again on every non-empty call.
                subTitleTextView.setTextColor(getResources().getColor(R.color.color_gray_text));
            } else {
                subTitleTextView.setVisibility(View.GONE);
            }
        }

        /**
         * The value is passed to setBackgroundColor, so callers must give a color value such as an
         * ARGB int, not a drawable or color resource id.
         */
        public void setActionBarBackground(int drawable) {
            actionBarContainer.setBackgroundColor(drawable);
        }

        public void setActionBarVisibility(int visibility) {
            actionBarContainer.setVisibility(visibility);
        }

        public TextView getMiddleTitle() {
            return tvMidTitle;
        }

        /**
         * An empty or null title hides the middle title view.
         */
        public void setMiddleTitle(String midTitle) {
            if (!TextUtils.isEmpty(midTitle)) {
                tvMidTitle.setVisibility(View.VISIBLE);
                tvMidTitle.setText(midTitle);
            } else {
                tvMidTitle.setVisibility(View.GONE);
            }
        }

        /**
         * Hides the default back button, option button and title block, then inflates the custom
         * layout into actionBarContainer; with a non-null root, inflate returns that container
         * rather than the new child view.
         */
        public View setActionBar(int resID) {
            backImgBtn.setVisibility(View.GONE);
            optionImgBtn.setVisibility(View.GONE);
            titleLinearLayout.setVisibility(View.GONE);
            return LayoutInflater.from(BaseActivity.this).inflate(resID, actionBarContainer);
        }
    }

    /**
     * Called once at the end of a normal onCreate; overriding subclasses should call super so the
     * actionBar field is still set.
     */
    public void onCreateActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * The default does nothing, so the option button has no effect unless a subclass overrides
     * this.
     */
    public void onOptionClick() {
    }

    /**
     * The back button closes only this activity by default.
     */
    public void onBackClick() {
        finish();
    }

    /**
     * In right-to-left layouts the swipe starts from the right edge, otherwise from the left edge.
     */
    private void registerSlideBack() {
        SlideBack.with(this)
                .haveScroll(true)
                .edgeMode(ResUtils.isRtl() ? 1 : 0) // 1: 右侧边缘, 0: 左侧边缘
                .callBack(new SlideBackCallBack() {
                    @Override
                    public void onSlideBack() {
                        // Ignores swipes while the activity is already finishing, so finish is not
                        // triggered twice.
                        if (isFinishing()) {
                            return;
                        }
                        // A subclass that returns true from onActivitySlideBack handles the swipe
                        // itself, and the activity stays open.
                        if (onActivitySlideBack()) {
                            return;
                        }
                        finish();
                    }
                }).register();
    }

    /**
     * The default false means a swipe-back always finishes the activity.
     */
    protected boolean onActivitySlideBack() {
        return false;
    }

    protected void unregisterSlideBack() {
        SlideBack.unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering on a finishing stop releases swipe-back early; onDestroy unregisters again
        // in any case.
        if (isFinishing()) {
            unregisterSlideBack();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-registering picks up the layout direction of the new configuration for the swipe
        // edge.
        resetSlideBack();
    }

    private void resetSlideBack() {
        unregisterSlideBack();
        registerSlideBack();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 255 always reaches super; other codes reach super only when
        // checkPermissions passes, otherwise the not-granted alert is shown and super is not
        // called.
        if (requestCode == 255 || PermissionCheckUtil.checkPermissions(this, permissions)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            PermissionCheckUtil.showRequestPermissionFailedAlter(this, PermissionCheckUtil.getNotGrantedPermissionMsg(this, permissions, grantResults));
        }
    }

    protected void clickBackBtn() {
        try {
            // The exec call starts a separate process and does not wait for it; any failure is
            // only printed.
            Runtime.getRuntime().exec("input keyevent 4");  //模拟按键返回
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        SLog.i("Teams-Log", TAG, "onDestroy");
        // Swipe-back is released before super.onDestroy tears the activity down.
        unregisterSlideBack();
        super.onDestroy();
    }

    /**
     * Example with the same view id: a click at t=1000 returns false and records 1000; a click at
     * t=1800 gives 800 < 1000, returns true and keeps 1000; a click at t=2100 gives 1100 and
     * returns false. Math.abs also treats a clock that moved backwards by under a second as a
     * repeat.
     */
    protected boolean isFastDoubleClick(int viewId) {
        long time = System.currentTimeMillis();
        if (lastClickViewId == viewId && Math.abs(time - lastClickTime) < durTime) {
            return true;
        } else {
            lastClickTime = time;
            lastClickViewId = viewId;
            return false;
        }
    }

    /**
     * Does nothing if onCreate has not created the dialog yet.
     */
    protected void showLoading() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    /**
     * Dismisses only a showing dialog, so calling it twice or without showLoading is harmless.
     */
    protected void cancelLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

}

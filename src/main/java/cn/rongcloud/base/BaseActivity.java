/*
 * Base screen that wraps each subclass layout in a shared frame with a top bar (back button,
 * option button, titles) and gives subclasses an ActionBar handle to change that bar. onCreate
 * inflates the frame and finds the bar views. It wires the two buttons to the overridable
 * onBackClick and onOptionClick, styles the status bar, and finally passes a new ActionBar to
 * onCreateActionBar. Both setContentView overrides add subclass content inside the frame's content
 * container instead of replacing the window content, so subclasses must call them after
 * super.onCreate. An edge swipe-back gesture is registered in onCreate, re-registered on
 * configuration change, and removed when the activity finishes. A per-view double-click guard is
 * also provided.
 */
package cn.rongcloud.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.rongcloud.contact.R;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.widget.LoadingDialog;

import com.gyf.immersionbar.ImmersionBar;
import com.xuexiang.xui.utils.ResUtils;
import com.xuexiang.xui.widget.slideback.SlideBack;
import com.xuexiang.xui.widget.slideback.callback.SlideBackCallBack;

import cn.rongcloud.rce.kit.ui.MainActivity;
import io.rong.imkit.RongConfigurationManager;
import io.rong.imkit.utilities.PermissionCheckUtil;

public class BaseActivity extends FragmentActivity {
    /**
     * 导航栏
     */
    protected ActionBar actionBar;

    /**
     * Set in the constructor from the runtime class's simple name, so each subclass logs under its
     * own name: a subclass named Foo logs with tag "Foo".
     */
    protected final String TAG;
    /**
     * State for isFastDoubleClick; both start at zero, so the first call always falls outside the
     * window, because the current time is far past zero.
     */
    long lastClickTime;
    int lastClickViewId;
    /**
     * Length in milliseconds of the window in which a second click on the same view counts as a
     * repeat.
     */
    final long durTime = 1000;
    private ViewGroup rlActionbarParent;
    private ViewGroup actionBarContainer;
    private ImageButton backImgBtn;
    private ImageButton optionImgBtn;
    private TextView titleTextView;
    private TextView subTitleTextView;
    private TextView tvMidTitle;
    private ViewGroup titleLinearLayout;
    private ViewGroup contentLinearLayout;


    public BaseActivity() {
        TAG = getClass().getSimpleName();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The activity's base context is set here, before onCreate runs, so wrapping it with
        // RongConfigurationManager's context makes every later resource lookup go through that
        // context.
        super.attachBaseContext(RongConfigurationManager.getInstance().getConfigurationContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SLog.i("Teams-Log", TAG, "onCreate, savedInstanceState = " + savedInstanceState);
        super.onCreate(savedInstanceState);
        // The check compares simple names only, so any activity whose simple name equals
        // MainActivity's skips the swipe-back gesture.
        if (!TextUtils.equals(getClass().getSimpleName(), MainActivity.class.getSimpleName())) {
            registerSlideBack();
        }
        // Calls super directly because this class's own setContentView adds into
        // contentLinearLayout, which is still null at this point.
        super.setContentView(R.layout.rce_activity_comm_base);
        rlActionbarParent = findViewById(R.id.rl_actionbar_parent);
        actionBarContainer = findViewById(R.id.rl_actionbar);
        backImgBtn = findViewById(R.id.imgbtn_nav_back);
        optionImgBtn = findViewById(R.id.imgbtn_nav_option);
        titleTextView = findViewById(R.id.tv_nav_title);
        subTitleTextView = findViewById(R.id.tv_nav_sub_title);
        titleLinearLayout = findViewById(R.id.ll_nav_title);
        contentLinearLayout = findViewById(R.id.ll_content);
        tvMidTitle = findViewById(R.id.tv_nav_mid_title);
        // Both buttons delegate to public methods, so a subclass changes their behaviour by
        // overriding onBackClick (default finish) or onOptionClick (default does nothing).
        backImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackClick();
            }
        });
        optionImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionClick();
            }
        });
        Intent intent = getIntent();
        Uri uri = null;
        if (intent != null) {
            uri = intent.getData();
        }
        if (uri != null) {
            uri.getQueryParameter("isFromPush");
        }
        // Runs after the frame is inflated because initStatusBarStyle looks up lly_actionbar by
        // id; before that the lookup would find no view.
        initStatusBarStyle();
        // Comes last, after every bar view is found, so an override can call ActionBar setters at
        // once.
        onCreateActionBar(new ActionBar());
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with the content container as root attaches the subclass layout as its child.
        // If this runs before super.onCreate, the container is null and the layout is inflated but
        // not attached.
        LayoutInflater.from(this).inflate(layoutResID, contentLinearLayout);
    }

    private void registerSlideBack() {
        SlideBack.with(this)
                .haveScroll(true)
                // 1：右侧边缘（RTL），0：左侧边缘
                .edgeMode(ResUtils.isRtl() ? 1 : 0)
                .callBack(new SlideBackCallBack() {
                    @Override
                    public void onSlideBack() {
                        // Skips a gesture that arrives while the activity is already finishing, so
                        // finish is not called a second time.
                        if (isFinishing()) {
                            return;
                        }
                        finish();
                    }
                }).register();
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
        // Unregisters only when the activity is finishing; a stop caused by going to the
        // background keeps the gesture registered for when the user returns.
        if (isFinishing()) {
            unregisterSlideBack();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-registers so that edgeMode is computed again from ResUtils.isRtl() for the new
        // configuration.
        resetSlideBack();
    }

    private void resetSlideBack() {
        // Unregisters before registering so the new registration replaces the old one.
        unregisterSlideBack();
        registerSlideBack();
    }

    /**
     * 设置状态栏与导航栏样式
     */
    protected void initStatusBarStyle() {
        ImmersionBar.with(this)
                .statusBarColor(R.color.color_actionbar_bg)
                .navigationBarColor(R.color.color_actionbar_bg)
                //设置是否根据颜色自动调整深色字体
                .autoDarkModeEnable(true)
                //设置标题栏对象
                .titleBar(findViewById(R.id.lly_actionbar))
                .init();
    }

    @Override
    public void setContentView(View view) {
        contentLinearLayout.addView(view);
    }

    public void onOptionClick() {
    }

    public void onCreateActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * Inner, non-static class: each instance is bound to this activity, and its setters act
     * directly on the bar views found in onCreate, so it is only usable after those lookups have
     * run.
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

        public void setOptionVisible(int visibility) {
            optionImgBtn.setVisibility(visibility);
        }

        public void setTitle(String title) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        }

        public void setTitle(int resId) {
            setTitle(getString(resId));
        }

        public void setSubTitle(String subTitle) {
            // A null or empty subtitle hides the view with GONE so it takes no space; a non-empty
            // one is shown in gray.
            if (!TextUtils.isEmpty(subTitle)) {
                subTitleTextView.setVisibility(View.VISIBLE);
                subTitleTextView.setText(subTitle);
                subTitleTextView.setTextColor(getResources().getColor(R.color.color_gray_text));
            } else {
                subTitleTextView.setVisibility(View.GONE);
            }

        }

        public View getParentView() {
            return rlActionbarParent;
        }

        public void setActionBarVisibility(int visibility) {
            actionBarContainer.setVisibility(visibility);
        }

        public void setMiddleTitle(String middleTitle) {
            if (!TextUtils.isEmpty(middleTitle)) {
                tvMidTitle.setVisibility(View.VISIBLE);
                tvMidTitle.setText(middleTitle);
            } else {
                tvMidTitle.setVisibility(View.GONE);
            }

        }

        /**
         * Hides the default back button, option button and title group, then inflates the custom
         * layout into the bar container. Because inflate attaches the layout to the given root,
         * the returned view is the container itself, so look up custom views by id on it.
         */
        public View setActionBar(int resId) {
            backImgBtn.setVisibility(View.GONE);
            optionImgBtn.setVisibility(View.GONE);
            titleLinearLayout.setVisibility(View.GONE);
            return LayoutInflater.from(BaseActivity.this).inflate(resId, actionBarContainer);
        }


    }

    public void onBackClick() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For any request code other than 255, if PermissionCheckUtil reports that the permissions
        // are not all granted, an alert is built from the denied ones and super is not called.
        // Code 255, or a result where everything is granted, goes to super.
        if (requestCode != 255 && !PermissionCheckUtil.checkPermissions(this, permissions)) {
            String result = PermissionCheckUtil.getNotGrantedPermissionMsg(this, permissions, grantResults);
            PermissionCheckUtil.showRequestPermissionFailedAlter(this, result);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void clickBackBtn() {
        try {
            // Sends the back key through a shell "input keyevent" command in a separate process;
            // any exception from exec is printed and swallowed.
            Runtime.getRuntime().exec("input keyevent " + KeyEvent.KEYCODE_BACK);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    protected boolean isFastDoubleClick(int viewId) {
        long nowTime = System.currentTimeMillis();

        // Example: view 5 is clicked at t=1000, then at t=1500; since 500 < 1000 the call returns
        // true and the stored time stays 1000. At t=2100 the gap is 1100, so it returns false and
        // stores 2100. A different view id never counts as a repeat. Math.abs also treats a clock
        // that moved backwards by less than the window as a repeat.
        if (lastClickViewId == viewId && Math.abs(nowTime - lastClickTime) < durTime) {
            return true;
        }
        lastClickTime = nowTime;
        lastClickViewId = viewId;
        return false;
    }


    @Override
    protected void onDestroy() {
        SLog.i("Teams-Log", TAG, "onDestroy");
        // Unregisters again here to cover a destroy that was not preceded by a finishing stop.
        unregisterSlideBack();
        super.onDestroy();
    }

    private LoadingDialog loadingDialog;

    public void showLoading() {
        // Both loading methods do nothing while loadingDialog is null; cancelLoading dismisses
        // only a dialog that is currently showing.
        if (loadingDialog != null ){
            loadingDialog.show();
        }
    }

    public void cancelLoading() {
        if(loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }
}

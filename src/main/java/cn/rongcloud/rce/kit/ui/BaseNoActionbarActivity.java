/*
 * Activity base without the shared action-bar layout. In onCreate it sets light status-bar mode
 * and registers swipe-back for any subclass whose simple name differs from MainActivity's. It also
 * offers a loading dialog and a one-second double-click guard. Unlike BaseActivity it has no
 * restart or splash handling, and a swipe always finishes the activity, with no subclass hook.
 */
package cn.rongcloud.rce.kit.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import cn.rongcloud.widget.LoadingDialog;

import com.xuexiang.xui.utils.ResUtils;
import com.xuexiang.xui.utils.StatusBarUtils;
import com.xuexiang.xui.widget.slideback.SlideBack;
import com.xuexiang.xui.widget.slideback.callback.SlideBackCallBack;

import io.rong.imkit.RongConfigurationManager;

public class BaseNoActionbarActivity extends AppCompatActivity {

    private LoadingDialog loadingDialog;
    long lastClickTime;//最后点击的时间
    int lastClickViewId;//最后点击的控件id
    final long durTime = 1000;//点击事件间隔时间ms

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced by the one RongConfigurationManager returns, so resources
        // and configuration come from that context.
        super.attachBaseContext(RongConfigurationManager.getInstance().getConfigurationContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status bar styling runs right after super.onCreate, before swipe-back registration and
        // dialog creation; subclasses can override initStatusBarStyle to change it.
        initStatusBarStyle();

        if (!TextUtils.equals(getClass().getSimpleName(), MainActivity.class.getSimpleName())) {
            registerSlideBack();
        }
        loadingDialog = LoadingDialog.create(this);
    }


    private void registerSlideBack() {
        SlideBack.with(this)
                .haveScroll(true)
                .edgeMode(ResUtils.isRtl() ? 1 : 0) // 1: 右侧边缘, 0: 左侧边缘
                .callBack(new SlideBackCallBack() {
                    @Override
                    public void onSlideBack() {
                        // A swipe during finishing is ignored; any other swipe finishes the
                        // activity directly.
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
    protected void onStop() {
        super.onStop();
        // A finishing activity releases swipe-back at stop; onDestroy unregisters again either
        // way.
        if (isFinishing()) {
            unregisterSlideBack();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterSlideBack();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Unregistering and registering again lets the swipe edge follow the new layout direction.
        resetSlideBack();
    }

    private void resetSlideBack() {
        unregisterSlideBack();
        registerSlideBack();
    }

    protected void initStatusBarStyle() {
        StatusBarUtils.setStatusBarLightMode(this);
    }


    /**
     * Same rule as the other bases: repeat clicks on one view id within 1000 ms of the last
     * recorded click return true without updating the record.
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

    protected void showLoading() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    /**
     * Dismisses only when the dialog exists and is showing, so extra calls do nothing.
     */
    protected void cancelLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}

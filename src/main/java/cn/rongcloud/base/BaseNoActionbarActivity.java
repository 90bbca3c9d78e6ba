/*
 * Base screen that leaves the subclass's own layout untouched and only sets dark status bar text.
 * Like the framed base screen, it registers an edge swipe-back gesture in onCreate for any
 * activity whose simple name differs from MainActivity's, re-registers it on configuration change,
 * and removes it on a finishing stop and on destroy. Subclasses can intercept the gesture through
 * onActivitySlideBack and throttle clicks with isFastDoubleClick.
 */
package cn.rongcloud.base;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.xuexiang.xui.utils.ResUtils;
import com.xuexiang.xui.utils.StatusBarUtils;
import com.xuexiang.xui.widget.slideback.SlideBack;
import com.xuexiang.xui.widget.slideback.callback.SlideBackCallBack;

import cn.rongcloud.rce.kit.ui.MainActivity;
import io.rong.imkit.RongConfigurationManager;

public class BaseNoActionbarActivity extends FragmentActivity {
    long lastClickTime;
    int lastClickViewId;
    final long durTime = 1000;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RongConfigurationManager.getInstance().getConfigurationContext(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initStatusBarStyle();
        if (!TextUtils.equals(getClass().getSimpleName(), MainActivity.class.getSimpleName())) {
            registerSlideBack();
        }
    }

    private void registerSlideBack() {

        SlideBack.with(this)
                .haveScroll(true)
                // 1：右侧边缘（RTL），0：左侧边缘
                .edgeMode(ResUtils.isRtl() ? 1 : 0)
                .callBack(new SlideBackCallBack() {
                    @Override
                    public void onSlideBack() {
                        if (isFinishing()) {
                            return;
                        }
                        // If a subclass returns true from onActivitySlideBack, the gesture is
                        // consumed and the activity stays open; the default false lets finish run.
                        if (onActivitySlideBack()) {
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
        // A stop caused by going to the background keeps the gesture registered; only a finishing
        // stop removes it.
        if (isFinishing()) {
            unregisterSlideBack();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterSlideBack();
        super.onDestroy();
    }

    protected void initStatusBarStyle() {
        // 状态栏字体改为深色
        StatusBarUtils.setStatusBarLightMode(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        resetSlideBack();
    }

    private void resetSlideBack() {
        unregisterSlideBack();
        registerSlideBack();
    }

    protected boolean onActivitySlideBack() {

        return false;
    }

    protected boolean isFastDoubleClick(int viewId) {
        long nowTime = System.currentTimeMillis();
        // Same rule as the framed base screen: a repeat on the same id within 1000 ms returns true
        // without moving the stored time, so the window stays anchored to the last accepted click.
        if (lastClickViewId == viewId && Math.abs(nowTime - lastClickTime) < durTime) {
            return true;
        }
        lastClickTime = nowTime;
        lastClickViewId = viewId;
        return false;
    }
}

package cn.rongcloud;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import cn.rongcloud.widget.LoadingDialog;

/**
 * Fragment 基类：宿主页面上的加载框，以及同一控件的防重复点击。
 */
public class BaseFragment extends Fragment {
    private static final long DUR_TIME = 1000;
    private LoadingDialog loadingDialog;
    private long lastClickTime;
    private int lastClickViewId;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        loadingDialog = LoadingDialog.create(context);
    }

    /**
     * 同一控件 1 秒内的重复点击返回 true；被拦截的点击不刷新时间。
     */
    protected boolean isFastDoubleClick(int viewId) {
        long time = System.currentTimeMillis();
        if (lastClickViewId == viewId && Math.abs(time - lastClickTime) < DUR_TIME) {
            return true;
        }
        lastClickTime = time;
        lastClickViewId = viewId;
        return false;
    }

    /**
     * 未 attach 时不显示。
     */
    protected void showLoading() {
        if (loadingDialog != null && isAdded()) {
            loadingDialog.show();
        }
    }

    protected void cancelLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}

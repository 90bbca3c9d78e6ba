/*
 * Fragment base that gives subclasses a loading dialog, created once the fragment is attached, and
 * the same one-second double-click guard used by the activity bases.
 */
package cn.rongcloud.rce.kit.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;

import cn.rongcloud.widget.LoadingDialog;

public class BaseFragment extends Fragment {
    private LoadingDialog loadingDialog;
    long lastClickTime;//最后点击的时间
    int lastClickViewId;//最后点击的控件id
    final long durTime = 1000;//点击事件间隔时间ms

    /**
     * A second click on the same view id within 1000 ms returns true and keeps the old timestamp;
     * any other click records the id and time and returns false.
     */
    protected boolean isFastDoubleClick(int viewId) {
        long time = System.currentTimeMillis();
        if (lastClickViewId == viewId && Math.abs(time - lastClickTime) < durTime)
            return true;
        else {
            lastClickTime = time;
            lastClickViewId = viewId;
            return false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Built from the host activity on every attach; until the first attach, showLoading and
        // cancelLoading do nothing because the field is null.
        loadingDialog = LoadingDialog.create(getActivity());
    }

    protected void showLoading() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    protected void cancelLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}

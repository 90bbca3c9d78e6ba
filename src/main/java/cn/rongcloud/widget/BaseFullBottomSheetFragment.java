/*
 * Provides a bottom sheet dialog fragment base with two sizing modes. By default, on start it
 * fixes the sheet at screen height minus a top offset and expands it. In wrap-content mode, it
 * measures the fragment's view after layout and sizes the sheet to that height, capped by a
 * maximum. The options from setWrapContentHeight, setMaxHeightPx and setTopOffset are read in
 * onStart, so they must be set before showing. Subclasses can call requestAdjustBottomSheetHeight
 * after their content changes, and showLoading and cancelLoading to drive the loading dialog.
 */
package cn.rongcloud.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import cn.rongcloud.common.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class BaseFullBottomSheetFragment extends BottomSheetDialogFragment {
    /**
     * Static, so it holds the simple class name of whichever instance last created its dialog and
     * is shared by every subclass.
     */
    protected static String TAG;
    private BottomSheetBehavior<FrameLayout> behavior;
    public LoadingDialog loadingDialog;
    /**
     * 距离父元素顶部距离
     */
    private int topOffset = 0;
    /**
     * 是否使用内容实际高度，默认 false
     */
    private boolean wrapContentHeight = false;
    /**
     * 最大高度限制
     */
    private int maxHeightPx = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 设置当前所有的Fragment的TAG为类名。
        TAG = this.getClass().getSimpleName();
        loadingDialog = LoadingDialog.create(getContext());
        if (getContext() == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        // Uses a transparent bottom sheet style; onStart later finds the sheet container by the
        // material design_bottom_sheet id.
        return new BottomSheetDialog(getContext(), R.style.TransparentBottomSheetStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the soft keyboard hidden when the sheet opens.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        FrameLayout bottomSheet = ((BottomSheetDialog) getDialog())
                .getDelegate()
                .findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // 获取BottomSheetBehavior
            behavior = BottomSheetBehavior.from(bottomSheet);
            // In wrap mode the fixed-height path below is skipped, and sizing and expansion happen
            // in applyWrapContentHeight.
            if (wrapContentHeight) {
                applyWrapContentHeight(bottomSheet);
                return;
            }
            // 设置高度,这里不设置默认半屏
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
            // Sets the height to screen height minus topOffset, or whatever a subclass's getHeight
            // returns.
            layoutParams.height = getHeight();

            behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Has no effect until onStart has found the sheet's behavior.
     */
    public void setSheetDraggable(boolean flag) {
        if (behavior != null) {
            behavior.setDraggable(flag);
        }
    }

    protected void applyWrapContentHeight(FrameLayout bottomSheet) {
        View content = getView();
        // Without a content view, the sheet falls back to the maximum height at once.
        if (content == null) {
            setBottomSheetHeight(bottomSheet, getMaxHeightPx());
            return;
        }
        // Posted so the content has a width from its first layout; the guard skips the work if the
        // fragment was removed or its dialog is gone by then.
        content.post(() -> {
            if (!isAdded() || getDialog() == null) {
                return;
            }
            // Measures at the current width, or the screen width if the view is not laid out yet,
            // with unbounded height to get the full content height. Example: content 900 px tall
            // with a 1600 px maximum gives 900, while 2000 px gives 1600.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(content.getWidth() > 0 ? content.getWidth() : getScreenWidth(), View.MeasureSpec.EXACTLY);
            content.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int targetHeight = Math.min(content.getMeasuredHeight(), getMaxHeightPx());
            setBottomSheetHeight(bottomSheet, targetHeight);
        });
    }

    protected void setBottomSheetHeight(FrameLayout bottomSheet, int targetHeight) {
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
        layoutParams.height = targetHeight;
        bottomSheet.setLayoutParams(layoutParams);
        if (behavior != null) {
            behavior.setFitToContents(true);
            // Sets the peek to the same height and then expands, so the whole sheet is shown at
            // the target height.
            behavior.setPeekHeight(targetHeight);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    protected void requestAdjustBottomSheetHeight() {
        BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
        if (dialog == null) {
            return;
        }
        FrameLayout bottomSheet = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        // Does nothing outside wrap mode, or when the sheet container is not found.
        if (bottomSheet == null || !wrapContentHeight) {
            return;
        }
        applyWrapContentHeight(bottomSheet);
    }

    /**
     * A positive maxHeightPx wins; 0 or a negative value falls back to getHeight, the screen
     * height minus the top offset.
     */
    protected int getMaxHeightPx() {
        if (maxHeightPx > 0) {
            return maxHeightPx;
        }
        return getHeight();
    }

    protected int getScreenWidth() {
        if (getContext() == null) {
            return 0;
        }
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getSize(point);
            return point.x;
        }
        return 0;
    }

    public void setWrapContentHeight(boolean wrapContentHeight) {
        this.wrapContentHeight = wrapContentHeight;
    }

    public void setMaxHeightPx(int maxHeightPx) {
        this.maxHeightPx = maxHeightPx;
    }

    /**
     * 子类可以重写
     */
    protected int getHeight() {
        // Reads getSize of the default display, which excludes some system decoration; returns
        // 1920 when there is no context or no window manager.
        if (getContext() != null) {
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Point point = new Point();
            if (windowManager != null) {
                windowManager.getDefaultDisplay().getSize(point);
                return point.y - getTopOffset();
            }
        }
        return 1920;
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

    public int getTopOffset() {
        return topOffset;
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
    }

    public BottomSheetBehavior<FrameLayout> getBehavior() {
        return behavior;
    }
}

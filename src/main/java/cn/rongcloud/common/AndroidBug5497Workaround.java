/*
 * Keeps a view's height in step with the visible window area when the soft keyboard opens or
 * closes. Callers register either an activity's content child or a fragment view, and each
 * registration adds a global layout listener that calls possiblyResizeChildOfContent on every
 * layout pass. That method compares the visible frame height with the last one seen and, on a
 * change, sets the view's layout height and requests a new layout. The single shared instance
 * holds one last-seen height, so every registered view shares it.
 */
package cn.rongcloud.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * activity 页面解决弹窗问题
 */
public class AndroidBug5497Workaround {

    /**
     * Last visible height acted on. It starts at 0, so the first layout pass with a nonzero
     * visible height always resizes.
     */
    private int usableHeightPrevious;

    private AndroidBug5497Workaround() {
    }

    public static AndroidBug5497Workaround getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // 兼容activity使用
    public void adjustResize(Activity activity) {
        setupAdjustResize(activity);
    }

    private void setupAdjustResize(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Requires the content container to have at least one child, since its first child is the
        // view that gets resized.
        View contentView = content.getChildAt(0);

        final ViewTreeObserver vto = contentView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent(contentView);
            }
        });
    }

    // 兼容弹出fragment页面使用，比如底部列表弹窗
    public void adjustFragmentSize(final View fragmentView) {
        if (fragmentView == null) return;

        fragmentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        possiblyResizeChildOfContent(fragmentView);
                    }
                });

    }

    private void possiblyResizeChildOfContent(View frameLayout) {
        ViewGroup.LayoutParams frameLayParams = frameLayout.getLayoutParams();

        Rect r = computeUsableRect(frameLayout);
        int usableHeightNow = r.bottom - r.top;
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = frameLayout.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // A difference above a quarter of the root height counts as the keyboard being shown.
            // Example: root 2000 px and visible 1200 px give a difference of 800, which is above
            // 500, so the height becomes 1200 plus the status bar height. A difference of 300
            // would instead set the height to r.bottom.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible
                frameLayParams.height = usableHeightSansKeyboard - heightDifference
                        + getStatusHeight(frameLayout.getContext());
            } else {
                // keyboard probably just became hidden
                frameLayParams.height = r.bottom;
            }
            frameLayout.requestLayout();
            // Stored only after a resize, so later layout passes at the same visible height do
            // nothing.
            usableHeightPrevious = usableHeightNow;
        }
    }

    private Rect computeUsableRect(View frameLayout) {
        Rect r = new Rect();
        frameLayout.getWindowVisibleDisplayFrame(r);
        return r;
    }

    public static int getStatusHeight(Context context) {
        int statusHeight = 0;
        // Looks up the platform's status_bar_height dimension by name and returns 0 when no such
        // identifier exists.
        int resourceId =
                context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusHeight;
    }

    private static class InstanceHolder {
        private static final AndroidBug5497Workaround INSTANCE = new AndroidBug5497Workaround();
    }
}

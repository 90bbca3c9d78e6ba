/*
 * A horizontally scrolling tab bar. A viewport of tabs sits inside a HorizontalScrollView, and a
 * fixed "all" button on the right has a white fade to its left; the button and the fade are
 * clipped to a pill shape taken from the parent's bounds. Tab views are built from a fixed default
 * TabItem list once the view is attached to a window, and updateTabItems then shows or hides them
 * from UniformAuth permission checks and repairs the selection. Selection goes through selectTab
 * (by container index) or selectTabWithKey (by key); both set currentTab and selectedKey, slide a
 * grey pill indicator under the tab and scroll it toward the centre, while tabs whose showBg is
 * false only forward the click to the listener. Sizes are known only after layout, so most paths
 * post moveIndicator to run after the next pass.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.rce.kit.R;

import com.brivario.teamslib.config.UniformAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Direct children are stacked in the order they are added: scrollView first, then rightFade, then
 * rightFixedView, so the fixed button draws above the fade and the fade above the scrolling tabs.
 */
public class CustomScrollableTabLayout extends FrameLayout {

    /**
     * Nesting is scrollView > contentLayout > (indicator, tabContainer); contentLayout is the
     * scrolled content, so its width sets the scroll range.
     */
    private HorizontalScrollView scrollView;
    private FrameLayout contentLayout;
    private LinearLayout tabContainer;

    /**
     * Placed by translationX rather than layout position, with gravity START, so its translation
     * equals the x offset of the selected tab inside contentLayout.
     */
    private View indicator;
    /**
     * Only tabs whose isShowBg() is true ever become currentTab; a null value means nothing has
     * been selected yet, so the posted indicator moves do nothing.
     */
    private View currentTab;

    /**
     * One drawable shared by the indicator; moveIndicator rewrites its corner radius for each tab
     * size.
     */
    private final GradientDrawable indicatorDrawable = new GradientDrawable();

    /**
     * 点击事件回调接口，用于通知外部监听器tab被点击
     */
    public interface OnTabClickListener {
        /**
         * 当某个tab被点击时回调
         * @param tab 被点击的tab视图
         */
        void onTabClick(TabIndicatorItemView tab);

        /**
         * 当tab布局完成时回调，表示所有tab均已构建完毕
         * @param layout 当前CustomScrollableTabLayout实例
         */
        void onTabsReady(CustomScrollableTabLayout layout);
    }

    /**
     * A single listener; both click paths and onTabsReady check it for null, so leaving it unset
     * just drops the callbacks.
     */
    private OnTabClickListener listener;

    /**
     * Stays empty until updatePillClip succeeds; drawChild applies the clip only once it is
     * non-empty.
     */
    private final Path pillClipPath = new Path();

    private final RectF pillClipRect = new RectF();

    private View rightFixedView;


    /**
     * Zero means off: onMeasure falls back to default measuring, and setTabs/setRightView size
     * each tab at dp(60) instead.
     */
    private int fixedTabWidthPx = 0; // 每个tab的固定宽度（像素）

    // 添加用于管理tab的集合
    private final List<TabIndicatorItemView> currentTabs = new ArrayList<>();

    // Tab数据类
    public static class TabItem {
        /**
         * Copied into the tab view's tag by createTabView; setTabs, selectTab and keyToTabMap all
         * rely on it.
         */
        public String key;        // 用于路由/搜索的key
        public int icon;          // 图标资源
        public int textId;        // 文字资源id
        /**
         * setTabVisible and hideTabItemView find tabs by this id inside tabContainer.
         */
        public int viewId;        // 视图id
        /**
         * Becomes the view's showBg flag; only such tabs take the selected state and the
         * indicator, the others only notify the listener.
         */
        public boolean isDefault; // 是否默认显示背景色

        public TabItem(String key, int icon, int textId, int viewId, boolean isDefault) {
            this.key = key;
            this.icon = icon;
            this.textId = textId;
            this.viewId = viewId;
            this.isDefault = isDefault;
        }
    }

    // 存储所有tab数据
    private final List<TabItem> tabItemList = new ArrayList<>();

    // 快速查找映射
    private final Map<String, TabIndicatorItemView> keyToTabMap = new HashMap<>();
    /**
     * Maps a tab's label text to its container index; rebuilt on every setTabs call.
     */
    private final Map<String, Integer> posToTabMap = new HashMap<>();
    // 记住当前选中的key
    private String selectedKey;

    // 固定的tab key集合（这些key不会滚动，始终显示在右侧固定区域）
    private static final String FIXED_TAB_KEY_ALL = "all";  // 更多tab
    /**
     * Read only by onMeasure when a fixed tab width is set: at most this many tabs fit in the left
     * viewport before scrolling is needed.
     */
    private static final int MAX_VISIBLE_LEFT = 5;

    // 右侧渐变遮罩
    private View rightFade;
    /**
     * Keys in container order, used by setTabs to turn selectedKey back into an index; tabs with
     * an empty tag are skipped, so indices line up with container positions only while every tab
     * has a key, as tabs built by createTabView do.
     */
    private final List<String> currentTabKeys = new ArrayList<>();

    public CustomScrollableTabLayout(Context context) {
        super(context);
        init(context);
    }

    public CustomScrollableTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Builds the view hierarchy and the tab data only; the tab views themselves are created later
     * in onAttachedToWindow.
     */
    private void init(Context context) {
        setClipChildren(false);
        setClipToPadding(false);
        // 1) HorizontalScrollView（可滚动的左侧可见区域）
        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        // 关闭过界滚动效果
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Clipping here keeps scrolled tabs and the indicator from painting into the fixed button
        // area next to the viewport.
        scrollView.setClipChildren(true); // 剪裁绘制，避免跨容器重叠
        scrollView.setClipToPadding(true);
        LayoutParams svLp =
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // With a fixed tab width set, onMeasure overwrites this width with the computed viewport
        // width.
        svLp.gravity = Gravity.START; // 贴左侧；宽度由 onMeasure 指定为 min(左侧内容, 5格)
        addView(scrollView, svLp);

        // 2) contentLayout（内层内容，确保可滚动）
        contentLayout = new FrameLayout(context);
        // 显式开启裁剪
        contentLayout.setClipChildren(true);
        contentLayout.setClipToPadding(true);

        scrollView.addView(
                contentLayout,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 3) Indicator：加在 contentLayout 内、tabContainer 之前，随内容滚动并绘制在 tab 之下
        indicator = new View(context);
        initIndicatorDrawable();
        indicator.setBackground(indicatorDrawable);
        // The gravity keeps the indicator's layout x at 0, so its translationX alone decides where
        // it sits.
        LayoutParams indLp = new LayoutParams(dp(1), dp(1)); // 初始尺寸在 moveIndicator 里会被覆盖
        indLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // Added before tabContainer, so it draws beneath the tab views.
        contentLayout.addView(indicator, indLp);

        // 4) tabContainer（左侧可见 tabs 的实际容器）
        tabContainer = new LinearLayout(context);
        // 显式开启裁剪
        tabContainer.setClipChildren(true);
        tabContainer.setClipToPadding(true);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        // These 2dp of padding shift each tab's getLeft(), which moveIndicator uses, and are
        // counted into minContentWidth in onMeasure.
        tabContainer.setPadding(ScreenUtil.dip2px(context, 2f), 0,
                ScreenUtil.dip2px(context, 2f), 0);
        contentLayout.addView(tabContainer,
                new LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        // 初始化所有tab数据（不再在这里添加到容器中）
        getAllDefaultTabs();

        // 选中态会在视图附到窗口后进行（onAttachedToWindow）
    }

    /**
     * Order matters: the tabs are built first, then the "all" button is added once, then index 0
     * is selected if setTabs left nothing selected, and finally the indicator is placed after
     * layout; on re-attach the existing tabs and button are kept.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // 初始化tab列表（只在IndicatorLayout附到窗口后初始化）
        if (tabContainer.getChildCount() == 0) {
            // setTabs inside this call already selects index 0 ("chat", which shows a background),
            // so the check below usually finds currentTab set.
            setTabItems(tabItemList);
        }

        // 设置右侧固定视图（只在IndicatorLayout附到窗口后设置一次）
        if (rightFixedView == null) {
            TabIndicatorItemView allButton = getAllButton();
            setRightView(allButton);
        }

        // 初始化选中并布局
        if (tabContainer.getChildCount() > 0 && currentTab == null) {
            selectTab(0);
        }

        // 等待当前布局完成后再移动指示器
        post(() -> {
            if (currentTab != null) {
                moveIndicator(currentTab, false);
            }
        });
    }

    /**
     * 设置固定tab宽度（像素）。传入<=0时忽略。
     */
    public void setFixedTabWidthPx(int px) {
        // Values of zero or less are ignored, so once set, fixed-width mode cannot be turned off
        // through this method.
        if (px <= 0) return;
        fixedTabWidthPx = px;
        requestLayout();

        // 等待当前布局完成后再移动指示器
        post(() -> {
            if (currentTab != null) {
                moveIndicator(currentTab, false);
            }
        });
    }

    // 确保右侧渐变遮罩存在
    private void ensureRightFade() {
        // Idempotent, so setRightView can call it on every replacement without stacking fades.
        if (rightFade != null) return;
        rightFade = new View(getContext());
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x00FFFFFF, 0xFFFFFFFF});
        rightFade.setBackground(g);
        rightFade.setClickable(false);
        LayoutParams lp = new LayoutParams(dp(12), LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.END; // 遮罩在"更多"按钮左侧，平滑过渡
        // Because setRightView calls this just before adding the fixed button, the fade ends up
        // between scrollView and that button.
        addView(rightFade, lp); // 添加在最后，保证在 scrollView 之上但在固定按钮之下
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recomputed after every layout because both the parent's size and this view's offset
        // inside it can change.
        updatePillClip();
    }

    private void updatePillClip() {
        // 根据父容器（如 BorderRelativeLayout）的尺寸设置胶囊圆角裁剪
        final View parent = (getParent() instanceof View) ? (View) getParent() : null;
        if (parent == null) return;

        final int pw = parent.getWidth();
        final int ph = parent.getHeight();
        if (pw <= 0 || ph <= 0) return;

        // 将父容器的边界转换到当前视图坐标系
        final float left = -getLeft();
        final float top = -getTop();
        final float right = left + pw;
        final float bottom = top + ph;
        // Leaves the old path in place when the parent is missing or not yet measured.
        final float radius = Math.min(pw, ph) / 2f; // 胶囊：圆角= 短边的一半

        pillClipRect.set(left, top, right, bottom);
        pillClipPath.reset();
        pillClipPath.addRoundRect(pillClipRect, radius, radius, Path.Direction.CW);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // 仅对固定右侧视图与遮罩裁剪为胶囊，避免劫持全局裁剪以影响其他绘制（如ButtonMsgList的圆角）
        final boolean isFixedOrFade = child == rightFixedView || child == rightFade;
        // scrollView is drawn without this path clip and relies on its own bounds clipping.
        if (isFixedOrFade && !pillClipPath.isEmpty()) {
            // Save and restore limit the clip to this one child's drawing.
            final int save = canvas.save();
            canvas.clipPath(pillClipPath);
            boolean more = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(save);
            return more;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * 设置右侧固定视图
     *
     * @param view 固定视图
     */
    public void setRightView(View view) {
        // Replacing the button removes the old view and its "all" mapping before the new one is
        // registered.
        if (rightFixedView != null) {
            // 移除旧的固定视图
            keyToTabMap.remove(FIXED_TAB_KEY_ALL); // 清理旧的映射
            removeView(rightFixedView);
        }

        rightFixedView = view;
        if (view instanceof TabIndicatorItemView) {
            // Registered under "all" so selectTabWithKey("all") reaches the branch that only
            // notifies the listener.
            keyToTabMap.put(FIXED_TAB_KEY_ALL, (TabIndicatorItemView) view);
        }

        // 设置背景色
        rightFixedView.setBackgroundColor(0xFFFFFFFF);

        // 创建渐变遮罩
        ensureRightFade();

        // 添加到主布局
        int rightWidth = fixedTabWidthPx > 0 ? fixedTabWidthPx : dp(60);
        LayoutParams svLp = (LayoutParams) scrollView.getLayoutParams();
        svLp.rightMargin = rightWidth;
        scrollView.setLayoutParams(svLp);
        LayoutParams fadeLp = (LayoutParams) rightFade.getLayoutParams();
        fadeLp.rightMargin = rightWidth;
        rightFade.setLayoutParams(fadeLp);
        LayoutParams lp = new LayoutParams(rightWidth, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.END;
        addView(rightFixedView, lp); // 添加在 rightFade 之后，保证在渐变之上

        // 设置监听器
        rightFixedView.setOnClickListener(view1 -> {
            if (listener != null && view1 instanceof TabIndicatorItemView) {
                listener.onTabClick((TabIndicatorItemView) view1);
            }
        });

        // 触发重新布局，让宽度分配生效
        requestLayout();

        // 等待新视图布局完成后再移动指示器
        post(() -> {
            if (currentTab != null) {
                moveIndicator(currentTab, false);
            }
        });
    }

    /**
     * 设置tabs（左侧可见区域的tabs）
     *
     * @param tabs tab列表
     */
    public void setTabs(List<TabIndicatorItemView> tabs) {
        // Rebuilds the tab container and restores the selection by selectedKey, falling back to
        // index 0; keyToTabMap is not touched here and is filled only by setTabItems.
        currentTabs.clear();
        posToTabMap.clear();
        currentTabKeys.clear(); // 清空当前tab keys列表
        if (tabs != null) {
            currentTabs.addAll(tabs);
        }

        tabContainer.removeAllViews();

        int each = fixedTabWidthPx > 0 ? fixedTabWidthPx : dp(60);
        // 添加tab并设置宽度
        for (int i = 0; i < currentTabs.size(); i++) {
            TabIndicatorItemView item = currentTabs.get(i);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(each, LayoutParams.MATCH_PARENT);
            item.setLayoutParams(lp);

            // 从tag中获取key
            Object keyObj = item.getTag();
            String key = (keyObj instanceof String) ? (String) keyObj : null;
            if (!TextUtils.isEmpty(key)) {
                currentTabKeys.add(key); // 添加到当前tab keys列表
            }
            if (item.getIndicatorTextView() != null && !TextUtils.isEmpty(item.getIndicatorTextView().getText())) {
                posToTabMap.put(String.valueOf(item.getIndicatorTextView().getText()), i);
            }

            // The index is fixed at build time; tabs hidden later still hold their container
            // positions, so the indices stay valid.
            final int idx = i;
            item.setOnClickListener(v -> selectTab(idx));

            tabContainer.addView(item);
        }

        // 每次更新布局后需要requestLayout
        requestLayout();

        // 等待当前布局完成后再移动指示器
        if (tabContainer.getChildCount() > 0) {
            int targetIndex = 0;

            // 优先按key恢复选中项
            if (!TextUtils.isEmpty(selectedKey)) {
                int searchIndex = currentTabKeys.indexOf(selectedKey);
                if (searchIndex >= 0) {
                    targetIndex = searchIndex;
                }
            }

            // Runs before layout, so moveIndicator and scrollToCenter usually return early on zero
            // sizes; the posted call places the indicator once sizes exist.
            selectTab(targetIndex);
            post(() -> {
                if (currentTab != null) {
                    moveIndicator(currentTab, false);
                }
            });
        }
    }

    /**
     * 选中某个 tab（会记录 key，下次 setTabs 时仍然保持）
     */
    public void selectTab(int position) {
        // The bound counts all children, including GONE ones, matching the indices captured in
        // setTabs.
        if (position < 0 || position >= tabContainer.getChildCount()) {
            return;
        }
        View child = tabContainer.getChildAt(position);
        if (child instanceof TabIndicatorItemView) {
            TabIndicatorItemView tab = (TabIndicatorItemView) child;
            Object keyObj = tab.getTag();
            // 检查是否是默认显示背景色的item，如果不是则直接处理点击事件
            if (!tab.isShowBg()) {
                // 不显示背景色的item：直接调用回调，不触发indicator动画
                if (listener != null) {
                    listener.onTabClick(tab);
                }
                return;
            }

            // selectedKey is recorded after the background check, so it is only set for tabs that
            // show a background.
            if (keyObj instanceof String) {
                selectedKey = (String) keyObj;
            }

            // 只有默认显示背景色的item才参与selected状态和indicator动画
            currentTab = tab;

            // 清空其他tab的选中效果
            for (int i = 0; i < tabContainer.getChildCount(); i++) {
                View tabView = tabContainer.getChildAt(i);
                tabView.setSelected(i == position);
            }

            moveIndicator(tab, true);
            scrollToCenter(tab);

            // The listener is called after the indicator and scroll have been started, and also
            // fires when the same tab is chosen again.
            if (listener != null) {
                listener.onTabClick(tab);
            }
        }
    }

    /**
     * 通过key选中对应的 tab，并记录该 key
     * 支持动态tab和固定tab
     */
    public void selectTabWithTitle(String key) {
        // The argument is looked up as a key in keyToTabMap; calls before the tabs are built
        // (empty map) are ignored.
        if (TextUtils.isEmpty(key) || keyToTabMap.isEmpty()) {
            return;
        }
        selectTabWithKey(key, true);
    }

    /**
     * 通过key选中对应的tab，支持动态tab和固定tab
     */
    private void selectTabWithKey(String key, boolean animate) {
        // 从map中获取tab（支持动态tab和固定tab）
        TabIndicatorItemView tab = keyToTabMap.get(key);
        if (tab == null) {
            return;
        }

        // The fixed button and tabs without a background are forwarded to the listener only, as in
        // selectTab.
        if (tab == rightFixedView || !tab.isShowBg()) {
            if (listener != null) {
                listener.onTabClick(tab);
            }
            return;
        }

        selectedKey = key;
        currentTab = tab;

        // 更新除固定"全部"tab外所有tab的选中效果
        keyToTabMap.forEach((tabKey, tabView) -> {
            if(!TextUtils.equals(tabKey, FIXED_TAB_KEY_ALL)) {
                tabView.setSelected(TextUtils.equals(tabKey, key));
            }
        });

        moveIndicator(tab, animate);
        scrollToCenter(tab);
        if (listener != null) {
            listener.onTabClick(tab);
        }
    }

    /**
     * 将指示器移动到指定 tab 上（严格按 Tab 宽度来）
     * 同时设置indicator的尺寸为 tab 四周各缩进 border 后的大小
     */
    private void moveIndicator(View targetView, boolean animate) {
        // Reads the tab's current layout box, so it must run after layout; otherwise the size
        // check below returns early.
        if (!(targetView instanceof TabIndicatorItemView)) return;
        TabIndicatorItemView tab = (TabIndicatorItemView) targetView;

        // Example: at density 2 a 120x80px tab gives border 4, indicator 112x72 and corner radius
        // 36, starting 4px right of the tab's left edge.
        int border = dp(2); // 与胶囊内边距一致，保证 1-2px 齐平
        int width = tab.getWidth() - border * 2;
        int height = tab.getHeight() - border * 2;
        if (width <= 0 || height <= 0) {
            return;
        }

        // getLeft() is relative to tabContainer, which sits at x 0 in contentLayout, so it is
        // already in the indicator's coordinate space.
        int left = tab.getLeft() + border;

        // 胶囊圆角 = 短边的一半
        indicatorDrawable.setCornerRadius(Math.min(width, height) / 2f);

        ViewGroup.LayoutParams lp = indicator.getLayoutParams();
        // Only a new size is set: setting the params asks for a layout, whose measure posts this again.
        if (lp != null && (lp.width != width || lp.height != height)) {
            lp.width = width;
            lp.height = height;
            indicator.setLayoutParams(lp);
        }

        // The 200ms animation runs only for user-driven selections; the posted layout corrections
        // jump straight to the position.
        if (animate) {
            indicator.animate().translationX(left)
                    .setDuration(200)
                    .start();
        } else {
            indicator.setTranslationX(left);
        }
    }

    /**
     * 让被选中的 tab 居中
     */
    private void scrollToCenter(View view) {
        // Clamps the target to the scroll range so edge tabs stop at the start or end instead of
        // being centred.
        if (view == null) {
            return;
        }
        int svWidth = scrollView.getWidth();
        int vWidth = view.getWidth();
        int contentWidth = contentLayout.getWidth();

        // Any zero size means layout has not happened yet; the call is skipped, not retried.
        if (svWidth <= 0 || contentWidth <= 0 || vWidth <= 0) {
            return; // 未完成首次布局，放弃本次滚动
        }

        // Example: viewport 300, tab left 400 and width 100 give 400+50-150 = 300; with content
        // width 1000 the limit is 700, so it scrolls to 300.
        int target = view.getLeft() + vWidth / 2 - svWidth / 2;
        int maxScroll = contentWidth - svWidth;
        if (maxScroll < 0) {
            maxScroll = 0;
        }
        if (target < 0) {
            target = 0;
        }
        if (target > maxScroll) {
            target = maxScroll;
        }
        scrollView.smoothScrollTo(target, 0);
    }

    /**
     * 获取当前可见（未被隐藏）的tab数量
     */
    private int getVisibleTabCount() {
        // Only GONE children are excluded; INVISIBLE ones still count because they keep their
        // space.
        if (tabContainer == null) return 0;
        int count = 0;
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            View child = tabContainer.getChildAt(i);
            if (child.getVisibility() != GONE) {
                count++;
            }
        }
        return count;
    }

    /**
     * With a fixed width set, the left viewport gets min(visible tabs, 5) slots plus one slot for
     * the fixed button, while the content keeps room for all visible tabs so it can scroll.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 如果未开启固定宽度，直接使用系统默认测量
        if (fixedTabWidthPx <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // 根据可见tab的数量：左侧最多显示 MAX_VISIBLE_LEFT 个，加上右侧固定1个
        int visibleCount = getVisibleTabCount();
        // Example: width 100, 7 visible tabs and a fixed button give leftWidth 500 and rightWidth
        // 100; under AT_MOST 1000 the final width is 600 and the viewport 500.
        int leftCap = Math.min(visibleCount, MAX_VISIBLE_LEFT);
        int rightWidth = (rightFixedView != null) ? fixedTabWidthPx : 0;
        int leftWidth = leftCap * fixedTabWidthPx;

        // 计算父布局建议宽度：左 + 右
        int desiredTotalWidth = leftWidth + rightWidth + getPaddingLeft() + getPaddingRight();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int finalWidth;
        // An exact parent width wins: under EXACTLY 400 the same tabs get a viewport of min(500,
        // 400-100) = 300.
        if (widthMode == MeasureSpec.EXACTLY) {
            finalWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            finalWidth = Math.min(desiredTotalWidth, widthSize);
        } else {
            finalWidth = desiredTotalWidth;
        }

        // 锁定 scrollView 的宽度为左侧可见区域宽度
        int leftViewportWidth = Math.min(leftWidth, Math.max(0, Math.max(0, finalWidth - getPaddingLeft() - getPaddingRight()) - rightWidth));
        // 关键：把容器的最小宽度设为"全部可见tab"的宽度，保证内容区足够大以产生可滚动范围
        int minContentWidth = visibleCount * fixedTabWidthPx + tabContainer.getPaddingLeft() + tabContainer.getPaddingRight();
        contentLayout.setMinimumWidth(minContentWidth);
        tabContainer.setMinimumWidth(minContentWidth);
        // 让容器宽度等于总宽度（保证滚动范围），但视口（scrollView）被限制为 leftViewportWidth
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY);

        // 对齐 scrollView 的 LayoutParams 宽度
        LayoutParams svLp = (LayoutParams) scrollView.getLayoutParams();
        if (svLp != null) {
            svLp.width = leftViewportWidth;
            scrollView.setLayoutParams(svLp);
        }
        // 同步右侧固定视图与遮罩宽度
        if (rightFixedView != null) {
            LayoutParams rvLp = (LayoutParams) rightFixedView.getLayoutParams();
            if (rvLp != null) {
                rvLp.width = rightWidth;
                rightFixedView.setLayoutParams(rvLp);
            }
        }
        if (rightFade != null) {
            int fadeWidth = dp(12);
            LayoutParams fl = (LayoutParams) rightFade.getLayoutParams();
            // Kept in step with the fixed button's width so the fade always ends right where the
            // button begins.
            if (fl != null) { fl.width = fadeWidth; fl.rightMargin = rightWidth; rightFade.setLayoutParams(fl); }
        }

        // 给所有子 tab 设置固定宽度
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            View child = tabContainer.getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // 兼容 ViewGroup.LayoutParams / MarginLayoutParams
            ViewGroup.LayoutParams cl = child.getLayoutParams();
            if (cl != null && cl.width != fixedTabWidthPx) {
                cl.width = fixedTabWidthPx;
                child.setLayoutParams(cl);
            }
        }

        // 交给系统完成真正的 measure
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 首次或变更后，移动 indicator
        if (currentTab != null) {
            post(() -> moveIndicator(currentTab, false));
        }
    }

    private void initIndicatorDrawable() {
        // Only a starting radius; moveIndicator replaces it with half the short side of the
        // selected tab.
        indicatorDrawable.setColor(0xFFF3F4F6); // 浅灰胶囊
        indicatorDrawable.setCornerRadius(dp(18));
    }

    /**
     * Gets no tag and no showBg setting, so it is reachable by key only through the "all" entry
     * that setRightView adds.
     */
    private TabIndicatorItemView getAllButton() {
        TabIndicatorItemView moreBtn = new TabIndicatorItemView(getContext());
        moreBtn.setTabIndicatorDrawable(R.drawable.qf_sel_indictorbar_all);
        moreBtn.setIndicatorTextView(R.string.rce_tab_all);
        moreBtn.setId(R.id.tiiv_more);
        return moreBtn;
    }

    /**
     * Truncates toward zero: dp(12) at density 2.75 gives 33.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    // 获取所有默认的 tab 配置
    private void getAllDefaultTabs() {
        tabItemList.clear();
        tabItemList.add(new TabItem("chat", R.drawable.qf_sel_indictorbar_chat, R.string.rce_tab_chat,
                R.id.tiiv_chat, true)); // 消息tab，默认显示背景色
        tabItemList.add(new TabItem("todo", R.drawable.qf_ic_indictorbar_approve, R.string.rce_tab_todo,
                R.id.tiiv_todo, false)); // 待办tab，不显示背景色

        tabItemList.add(new TabItem("work", R.drawable.qf_sel_indictorbar_oa, R.string.rce_tab_oa,
                R.id.tiiv_oa, true)); // 工作tab，默认显示背景色
        tabItemList.add(new TabItem("aiMinutes", R.drawable.qf_ic_indictorbar_ai_minutes, R.string.rce_tab_ai_minutes,
                R.id.tiiv_ai_minutes, false)); // AI会议纪要tab，不显示背景色
        tabItemList.add(new TabItem("t5t", R.drawable.qf_sel_indictorbar_t5t, R.string.rce_tab_t5t,
                R.id.tiiv_t5t, true)); // T5Ttab，默认显示背景色
        tabItemList.add(new TabItem("schedule", R.drawable.qf_sel_indictorbar_schedule, R.string.rce_tab_schedule,
                R.id.tiiv_schedule, true)); // 日程tab，默认显示背景色
        tabItemList.add(new TabItem("doc", R.drawable.qf_ic_indictorbar_doc, R.string.rce_tab_cloud_doc,
                R.id.tiiv_doc, false)); // 云文档tab，不显示背景色
        tabItemList.add(new TabItem("task", R.drawable.qf_ic_indictorbar_task, R.string.rce_tab_task,
                R.id.tiiv_task, false)); // 我的任务tab，不显示背景色
        tabItemList.add(new TabItem("contact", R.drawable.qf_sel_indictorbar_contact, R.string.rce_tab_contact,
                R.id.tiiv_contact, true)); // 通讯录tab，默认显示背景色
        tabItemList.add(new TabItem("meeting", R.drawable.qf_ic_indictorbar_meeting, R.string.rce_tab_meeting,
                R.id.tiiv_meeting, false)); // 我的会议tab，不显示背景色
    }
    /**
     * Clearing keyToTabMap also drops the "all" entry, which only setRightView puts back; in
     * onAttachedToWindow this runs before setRightView, so the entry survives there.
     */
    private void setTabItems(List<TabItem> itemList) {
        List<TabIndicatorItemView> tabs = new ArrayList<>();
        if (itemList == null) return;

        // 清理所有tab和映射，确保重新开始
        keyToTabMap.clear();
        posToTabMap.clear();

        // 创建所有tab并建立映射关系
        for (TabItem item : itemList) {
            TabIndicatorItemView tabView = createTabView(item);
            tabs.add(tabView);

            // 建立映射关系
            keyToTabMap.put(item.key, tabView);
        }

        // 设置所有tab到主容器（这会自动更新currentTabKeys等）
        setTabs(tabs);

        // 不在这里自动选中默认tab，让setTabs恢复之前的选中状态或在更新完成后检查
        post(()->{
            if (listener != null) {
                listener.onTabsReady(this);
            }
        });
    }

    /**
     * The tag set here is how setTabs and selectTab recover the key from a view.
     */
    private TabIndicatorItemView createTabView(TabItem item) {
        TabIndicatorItemView tab = new TabIndicatorItemView(getContext());
        tab.setTabIndicatorDrawable(item.icon);
        tab.setIndicatorTextView(item.textId);
        tab.setShowBg(item.isDefault); // 设置是否默认显示背景色
        tab.setId(item.viewId);
        tab.setTag(item.key); // 设置tag为key
        return tab;
    }

    /**
     * Posted so it runs on the UI thread after any pending attach and layout work. The "chat" tab
     * has no permission check here and keeps its visibility.
     */
    public void updateTabItems(){
        post(() -> {
            // 容器未初始化时直接返回
            if (tabContainer == null) {
                return;
            }

            // 然后更新权限可见性
            boolean changed = false;
            // 首先确保tab已经被初始化到视图中
            if (tabContainer.getChildCount() == 0) {
                setTabItems(tabItemList);
            }
            // The non-short-circuit |= runs every check even after one has reported a change.
            changed |= setTabVisible(R.id.tiiv_todo, UniformAuth.getInstance().hasTabApproval());
            changed |= setTabVisible(R.id.tiiv_oa, UniformAuth.getInstance().hasTabExplore());
            changed |= setTabVisible(R.id.tiiv_ai_minutes, UniformAuth.getInstance().hasPermission("aiminutes"));
            changed |= setTabVisible(R.id.tiiv_t5t, UniformAuth.getInstance().hasTabT5t());
            changed |= setTabVisible(R.id.tiiv_schedule, UniformAuth.getInstance().hasTabCalendar());
            changed |= setTabVisible(R.id.tiiv_doc, UniformAuth.getInstance().hasTabDoc());
            changed |= setTabVisible(R.id.tiiv_task, UniformAuth.getInstance().hasTabTask());
            changed |= setTabVisible(R.id.tiiv_contact, UniformAuth.getInstance().hasPermission("contacts"));
            changed |= setTabVisible(R.id.tiiv_meeting, UniformAuth.getInstance().hasPermission("calendar:meeting"));

            if (changed) {
                //重绘布局
                tabContainer.requestLayout();
                contentLayout.requestLayout();
                scrollView.requestLayout();
                this.requestLayout();
                this.invalidate();
                // Selection is repaired in a later post, after the relayout requested above has
                // measured the remaining tabs.
                post(this::ensureValidSelectionAfterUpdate);
            }
        });
    }

    // 仅在需要时变更可见性，返回是否有变化
    private boolean setTabVisible(int viewId, boolean visible) {
        if (tabContainer == null) return false;
        View v = tabContainer.findViewById(viewId);
        if (v == null) return false;
        int newVisibility = visible ? View.VISIBLE : View.GONE;
        if (v.getVisibility() == newVisibility) return false;
        v.setVisibility(newVisibility);
        return true;
    }
    /**
     * Unlike updateTabItems this hides the tab without requesting layout or repairing the
     * selection, so a hidden selected tab keeps the indicator.
     */
    public void hideTabItemView(int viewId) {
        if (tabContainer == null) return;
        View v = tabContainer.findViewById(viewId);
        Log.d("1213", "获取统一权限 hideTabItemView: " + (v == null));
        if (v == null) return;
        Log.d("1213", "获取统一权限 hideTabItemView: " + viewId);
        v.setVisibility(View.GONE);
    }

    /**
     * Tries three fallbacks in turn: keep the current tab if it is still visible, then restore by
     * selectedKey, then select the first visible tab.
     */
    private void ensureValidSelectionAfterUpdate() {
        if (tabContainer == null || tabContainer.getChildCount() == 0) return;
        // 如果当前已选中且可见，重定位indicator
        if (currentTab instanceof TabIndicatorItemView && currentTab.getVisibility() == VISIBLE) {
            moveIndicator(currentTab, false);
            scrollToCenter(currentTab);
            return;
        }
        // 尝试用selectedKey恢复
        if (!TextUtils.isEmpty(selectedKey)) {
            TabIndicatorItemView tab = keyToTabMap.get(selectedKey);
            if (tab != null && tab.getVisibility() == View.VISIBLE) {
                selectTabWithTitle(selectedKey);
                return;
            }
        }
        // 兜底：选中第一个可见的tab
        selectFirstVisibleTab();
    }

    /**
     * If the first visible tab shows no background, selectTab only notifies the listener and
     * currentTab stays on the hidden tab.
     */
    private void selectFirstVisibleTab() {
        if (tabContainer == null) return;
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            View child = tabContainer.getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                selectTab(i);
                return;
            }
        }
    }

    //获取某个tab
    public TabIndicatorItemView getTabByKey(String key) {
        // Also returns the fixed "all" button while it is registered; unknown keys give null.
        return keyToTabMap.get(key);
    }

    public List<TabIndicatorItemView> getCurrentTabs() {
        // Returns the internal list itself, which each setTabs call clears and refills.
        return currentTabs;
    }

    /**
     * 设置点击监听器
     */
    public void setOnTabClickListener(OnTabClickListener l) {
        // Replaces any earlier listener; passing null turns off all callbacks.
        this.listener = l;
    }
}

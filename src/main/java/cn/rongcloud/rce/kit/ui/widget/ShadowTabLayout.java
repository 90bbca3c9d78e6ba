/*
 * Hosts a tab strip inside a rounded white card centered in this layout, and paints around it: a
 * white fade from the card's top edge down to this view's bottom, a pre-rendered soft shadow
 * behind the card, and an unread dot over the "all" tab drawn above the children. Each layout
 * pass, and each inset dispatch, keeps the card's bottom margin clear of the navigation bar.
 * Layout then refreshes the cached shadow bitmap, so dispatchDraw only reuses cached state.
 * Callers reach the tabs through getTabLayout, and lists underneath can reserve room with
 * getListBottomInsetPx.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import cn.rongcloud.rce.kit.R;

public class ShadowTabLayout extends FrameLayout {

    /**
     * Height of the tab strip, in dp. The card wraps it, so with 2 dp content padding above and
     * below, the card is about 58 dp tall.
     */
    public static final int TAB_BAR_HEIGHT_DP = 54;
    /** 列表底部预留高度（dp），见 {@link #getListBottomInsetPx} */
    public static final int LIST_BOTTOM_INSET_DP = 74;
    /** 手势区/系统底栏之上的额外间距（dp） */
    private static final int CARD_BOTTOM_GAP_DP = 12;
    /** 导航栏 inset 为 0 时用此值兜底，避免卡片贴底 */
    private static final int GESTURE_SAFE_FALLBACK_DP = 4;
    private static final int CARD_CONTENT_PADDING_VERTICAL_DP = 4;

    private CardView cardView;
    private CustomScrollableTabLayout tabLayout;

    /**
     * Carries the vertical gradient shader built in drawBottomFade; dithering reduces banding in
     * the long white ramp.
     */
    private final Paint fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shadow of the card padded 4 dp on every side. It is recreated only when shadowCardWidth or
     * shadowCardHeight no longer match the card.
     */
    private Bitmap shadowBitmap;
    private int shadowCardWidth;
    private int shadowCardHeight;
    /**
     * Vertical span the current gradient shader was built for; a change in either value rebuilds
     * the shader.
     */
    private int fadeTop;
    private int fadeBottom;
    /**
     * Last margin computed by applyBottomSafeMargin. -1 means none yet, so the first call always
     * gets past the equality check.
     */
    private int appliedBottomMargin = -1;

    public ShadowTabLayout(@NonNull Context context) {
        super(context);
        init(context);
    }

    public ShadowTabLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.TRANSPARENT);
        setClipChildren(false);
        setClipToPadding(false);
        setWillNotDraw(false);
        fadePaint.setDither(true);
        dotFillPaint.setColor(0xFFE84C40);
        dotStrokePaint.setStyle(Paint.Style.STROKE);
        dotStrokePaint.setColor(Color.WHITE);
        // A half-dp ring. For example, at density 3, dp(1) is 3, so the stroke is 1.5 px.
        dotStrokePaint.setStrokeWidth(dp(1) / 2f);

        cardView = new CardView(context);
        LayoutParams cardLp =
                new LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        // The side and top margins are repeated in applyBottomSafeMargin, which rewrites only the
        // bottom one; change both places together.
        cardLp.setMargins(dp(14), dp(28), dp(14), dp(CARD_BOTTOM_GAP_DP));
        cardView.setLayoutParams(cardLp);
        cardView.setRadius(dp(60));
        cardView.setCardBackgroundColor(getResources().getColor(R.color.color_white, null));
        // Zero elevation and no compat padding mean the card casts no platform shadow and adds no
        // inset; the visible shadow comes from shadowBitmap.
        cardView.setCardElevation(0f);
        cardView.setMaxCardElevation(0f);
        cardView.setUseCompatPadding(false);
        cardView.setClipToOutline(true);
        cardView.setClipChildren(true);
        cardView.setClipToPadding(true);
        cardView.setContentPadding(
                dp(2), dp(2), dp(8), dp(2));
        addView(cardView);

        tabLayout = new CustomScrollableTabLayout(context);
        int tabWidthPx = calcFixedTabWidthPx();
        tabLayout.setFixedTabWidthPx(tabWidthPx);
        LayoutParams tabLp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(TAB_BAR_HEIGHT_DP));
        tabLayout.setLayoutParams(tabLp);
        cardView.addView(tabLayout);

        // Insets can be dispatched without a new layout pass, so the margin is recomputed here
        // too. The insets are returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(this, (v, insets) -> {
            applyBottomSafeMargin(insets);
            return insets;
        });
    }

    public CustomScrollableTabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * After the children are placed, re-checks the bottom margin against the root insets, which
     * may be null before attach, then refreshes the shadow cache for the card's size. A changed
     * margin calls setLayoutParams, which requests another layout; that pass computes the same
     * margin and stops at the appliedBottomMargin check.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyBottomSafeMargin(ViewCompat.getRootWindowInsets(this));
        rebuildShadowBitmap();
    }

    /** 按「导航栏 inset − 本视图到根视图底边的间距」计算底边距，兼容导航栏/手势区且不挤占过大 */
    private void applyBottomSafeMargin(@Nullable WindowInsetsCompat insets) {
        if (cardView == null) {
            return;
        }
        // Only the navigation-bar inset counts. When it is missing or zero, a 4 dp floor applies.
        int systemBottomInset = 0;
        if (insets != null) {
            systemBottomInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        }
        if (systemBottomInset <= 0) {
            systemBottomInset = dp(GESTURE_SAFE_FALLBACK_DP);
        }

        int[] pos = new int[2];
        getLocationInWindow(pos);
        int gapToRootBottom = 0;
        View root = getRootView();
        // Before the first measure these heights are 0, and the gap then stays 0, so the full
        // inset is applied.
        if (root != null && root.getHeight() > 0 && getHeight() > 0) {
            gapToRootBottom = Math.max(0, root.getHeight() - (pos[1] + getHeight()));
        }

        // Example at density 3: nav inset 144 px and this view ends 60 px above the root's bottom,
        // so insetNeeded = 84 and desiredMargin = 36 + 84 = 120 px. If the view already ends 200
        // px up, insetNeeded is 0 and the margin is just 36 px.
        int insetNeeded = Math.max(0, systemBottomInset - gapToRootBottom);
        int desiredMargin = dp(CARD_BOTTOM_GAP_DP) + insetNeeded;
        // Skipping an unchanged value ends the loop, since setLayoutParams leads back here through
        // onLayout.
        if (desiredMargin == appliedBottomMargin) {
            return;
        }
        appliedBottomMargin = desiredMargin;
        LayoutParams lp = (LayoutParams) cardView.getLayoutParams();
        if (lp == null || lp.bottomMargin == desiredMargin) {
            return;
        }
        lp.setMargins(dp(14), dp(28), dp(14), desiredMargin);
        cardView.setLayoutParams(lp);
    }

    /**
     * The call order sets the stacking: fade at the back, shadow over it, then the card with its
     * tabs, and the unread dot last so it sits above the card's clipped content.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        drawBottomFade(canvas);
        drawCapsuleShadow(canvas);
        super.dispatchDraw(canvas);
        drawAllUnreadDot(canvas);
    }

    /**
     * Draws a white rounded rect with a shadow layer into an offscreen bitmap padded 4 dp on each
     * side so the blur has room. Example at density 3: a 900 x 174 px card gives px = 12, a 924 x
     * 198 bitmap and a corner radius of 87. The old bitmap is recycled before it is replaced.
     */
    private void rebuildShadowBitmap() {
        int cardW = cardView.getWidth();
        int cardH = cardView.getHeight();
        if (cardW <= 0 || cardH <= 0) {
            return;
        }
        if (shadowBitmap != null && shadowCardWidth == cardW && shadowCardHeight == cardH) {
            return;
        }
        shadowCardWidth = cardW;
        shadowCardHeight = cardH;

        int px = dp(4);
        if (shadowBitmap != null) {
            shadowBitmap.recycle();
        }
        shadowBitmap = Bitmap.createBitmap(cardW + 2 * px, cardH + 2 * px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shadowBitmap);
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(0xFFFFFFFF);
        // Blur radius equals the padding and there is no offset, so the shadow spreads evenly on
        // all four sides.
        shadowPaint.setShadowLayer(px, 0, 0, 0x2C_00_00_00);
        float radius = Math.min(cardW, cardH) / 2f;
        canvas.drawRoundRect(px, px, cardW + px, cardH + px, radius, radius, shadowPaint);
    }

    private void drawCapsuleShadow(Canvas canvas) {
        if (shadowBitmap == null) {
            return;
        }
        int px = dp(4);
        // Shifting back by the same 4 dp padding lines the drawn rect up with the card's bounds in
        // this view's coordinates.
        canvas.drawBitmap(shadowBitmap, cardView.getLeft() - px, cardView.getTop() - px, null);
    }

    /**
     * Fills from the card's top to this view's bottom, going from transparent white to opaque
     * white, so whatever lies behind this layout fades out toward the bottom. Nothing is drawn
     * while the card sits at the very top or this view has no size.
     */
    private void drawBottomFade(Canvas canvas) {
        int top = cardView.getTop();
        int bottom = getHeight();
        if (top <= 0 || bottom <= top || getWidth() <= 0) {
            return;
        }
        if (fadeTop != top || fadeBottom != bottom) {
            fadeTop = top;
            fadeBottom = bottom;
            fadePaint.setShader(
                    new LinearGradient(
                            0,
                            top,
                            0,
                            bottom,
                            0x00FFFFFF,
                            0xFFFFFFFF,
                            Shader.TileMode.CLAMP));
        }
        canvas.drawRect(0, top, getWidth(), bottom, fadePaint);
    }

    /** 在「所有」tab 的角标锚点右上角绘制未读圆点 */
    private void drawAllUnreadDot(Canvas canvas) {
        // Nothing is drawn unless a tab is registered under the key "all" and reports its corner
        // dot as visible.
        TabIndicatorItemView tab =
                tabLayout == null ? null : tabLayout.getTabByKey("all");
        if (tab == null || !tab.isCornerDotVisible()) {
            return;
        }
        View anchor = tab.getBadgeAnchor();
        if (anchor == null || anchor.getWidth() <= 0 || anchor.getHeight() <= 0) {
            return;
        }
        // Subtracting the two window locations gives the anchor's position in this view's
        // coordinates, across the card and tab strip in between.
        int[] anchorLoc = new int[2];
        int[] rootLoc = new int[2];
        anchor.getLocationInWindow(anchorLoc);
        getLocationInWindow(rootLoc);

        // Example at density 3: dotR = 12. With the anchor at x 300, y 90 in this view, width 60
        // and an x offset of 2, cx = 300 + 60 - (12 + 6) = 342 and cy = 90 + (-3 + 12) = 99. The
        // dot's right edge then sits 2 dp inside the anchor and its top 1 dp above it.
        float dotR = 4 * getResources().getDisplayMetrics().density;
        float cx = anchorLoc[0] - rootLoc[0] + anchor.getWidth() - (dotR + tab.getCornerDotOffsetX() * getResources().getDisplayMetrics().density);
        float cy = anchorLoc[1] - rootLoc[1] + (-1f * getResources().getDisplayMetrics().density + dotR);
        // Fill first, then the white stroke at the same radius, so the ring outlines the dot.
        canvas.drawCircle(cx, cy, dotR, dotFillPaint);
        canvas.drawCircle(cx, cy, dotR, dotStrokePaint);
    }

    private int dp(int value) {
        // Truncates toward zero; at density 2.625, dp(4) is 10 px rather than 10.5.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /** 固定 tab 宽度（px） */
    private int calcFixedTabWidthPx() {
        return dp(64);
    }

    /** 列表底部预留高度（px） */
    public static int getListBottomInsetPx(@NonNull Context context) {
        // Static and context-based, so callers can size list padding without an instance. 74 dp is
        // 20 dp more than the 54 dp tab strip.
        return (int) (LIST_BOTTOM_INSET_DP * context.getResources().getDisplayMetrics().density);
    }
}

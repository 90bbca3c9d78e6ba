/*
 * A month grid cell painter for the haibin calendar view. It draws the selected day as a filled
 * circle and puts each scheme label in a small white circle in the cell's top-right corner.
 * onPreviewHook sizes the selection circle from the cell size before cells are drawn. onDrawText
 * paints both the scheme marker and the day number. onDrawScheme and onLoopStart are left empty,
 * so all scheme visuals come from onDrawText.
 */
package cn.rongcloud.rce.kit.ui.oa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.rongcloud.rce.kit.R;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MonthView;
import com.xuexiang.xui.utils.DensityUtils;

public class CustomMonthView extends MonthView {

    private int mRadius;
    private Paint mSignTextPaint = new Paint();
    private Paint mSignBgPaint = new Paint();
    private int mPadding;
    private final int mCircleRadius;//圆形半径
    /**
     * Offset from the marker circle's top edge to the text baseline, so the scheme text sits
     * vertically centred in the circle.
     */
    private final float mSchemeBaseLine;

    @Override
    protected void onLoopStart(int x, int y) {

    }

    public CustomMonthView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.rce_layout_round_bottom_bg20);
        setElevation(dipToPx(context, 5));
        mPadding = DensityUtils.dp2px(getContext(), 3);
        mCircleRadius = DensityUtils.dp2px(getContext(), 8);
        mSignTextPaint.setTextSize(DensityUtils.dp2px(context, 9));
        mSignTextPaint.setAntiAlias(true);
        mSignTextPaint.setTextAlign(Paint.Align.CENTER);

        mSignBgPaint.setColor(Color.parseColor("#FFFFFF"));
        mSignBgPaint.setAntiAlias(true);
        Paint.FontMetrics metrics = mSignTextPaint.getFontMetrics();
        // Adds the radius, subtracts the descent and adds half the font height plus 1dp to place
        // the baseline near the circle's centre.
        mSchemeBaseLine = mCircleRadius - metrics.descent + (metrics.bottom - metrics.top) / 2 + DensityUtils.dp2px(1);
    }

    @Override
    protected void onPreviewHook() {
        // Dividing before multiplying truncates: a 125px cell gives 125 / 10 = 12, then 12 * 3 =
        // 36px radius.
        mRadius = Math.min(mItemWidth, mItemHeight) / 10 * 3;
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        canvas.drawCircle(x + mItemWidth / 2, y + mItemHeight / 2, mRadius, mSelectedPaint);
        return false;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {

    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        int cx = x + mItemWidth / 2;
        final float baselineY = mTextBaseLine + y;
        int itemHeight12 = mItemHeight / 12;
        int itemHeight2 = mItemHeight / 2;

        if (hasScheme) {
            // 绘制圆
            canvas.drawCircle(x + mItemWidth - mPadding - mCircleRadius, mPadding + y + mCircleRadius, mCircleRadius, mSignBgPaint);
            mSignTextPaint.setColor(calendar.getSchemeColor());
            canvas.drawText(calendar.getScheme(), x + mItemWidth - mPadding - mCircleRadius, mPadding + y + mSchemeBaseLine, mSignTextPaint);
        }
        // Selected days always use the selected paint. Otherwise the paint is chosen in order:
        // current day, then current month, then other month.
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()),
                    cx,
                    baselineY,
                    mSelectTextPaint);
        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY, calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY, calendar.isCurrentDay() ? mCurDayTextPaint : calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
        }
    }

    /**
     * Adding 0.5 before the cast rounds to the nearest pixel: 5dp at density 2.75 gives 13.75 +
     * 0.5, which casts to 14.
     */
    private static int dipToPx(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

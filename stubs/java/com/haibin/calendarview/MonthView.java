// Stand-in for com.haibin.calendarview.MonthView (CalendarView library): draws the six weeks of one month in a
// 7-column grid through the hooks a subclass fills (selected day, scheme, text) and selects a day on tap; a
// sideways fling turns the month.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays each month out as a fixed six rows of seven cells, with a row height fixed at 52dp and text
 * and mark colours set in this constructor, and turns the month itself on a sideways fling. The
 * CalendarView library's MonthView instead takes its colours and sizes from the CalendarView
 * attributes and turns months by paging its month pager.
 */
public abstract class MonthView extends View {

    private static final int COLUMNS = 7;
    private static final int ROWS = 6;

    protected Paint mCurMonthTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mOtherMonthTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mCurDayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mSelectTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mSchemePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mSchemeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected int mItemWidth;
    protected int mItemHeight;
    /**
     * Baseline of the day number, from the top of a cell.
     */
    protected float mTextBaseLine;

    protected List<Calendar> mItems = new ArrayList<>();

    private CalendarView mCalendarView;
    private final GestureDetector mGestureDetector;

    public MonthView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().scaledDensity;
        for (Paint p : new Paint[]{mCurMonthTextPaint, mOtherMonthTextPaint, mCurDayTextPaint, mSelectTextPaint,
                mSchemeTextPaint}) {
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(15 * density);
        }
        mCurMonthTextPaint.setColor(Color.parseColor("#111111"));
        mOtherMonthTextPaint.setColor(Color.parseColor("#E1E1E1"));
        mCurDayTextPaint.setColor(Color.parseColor("#4273F6"));
        mSelectTextPaint.setColor(Color.WHITE);
        mSchemeTextPaint.setColor(Color.WHITE);
        mSelectedPaint.setColor(Color.parseColor("#4273F6"));
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mSchemePaint.setColor(Color.parseColor("#FFB800"));
        mSchemePaint.setStyle(Paint.Style.FILL);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Calendar day = dayAt(e.getX(), e.getY());
                if (day != null && mCalendarView != null) {
                    mCalendarView.onDayTapped(day);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mCalendarView == null || e1 == null || Math.abs(velocityX) < Math.abs(velocityY)) {
                    return false;
                }
                if (velocityX < 0) {
                    mCalendarView.scrollToNext(true);
                } else {
                    mCalendarView.scrollToPre(true);
                }
                return true;
            }
        });
    }

    void attach(CalendarView calendarView) {
        mCalendarView = calendarView;
    }

    void setItems(List<Calendar> items) {
        mItems = items;
        invalidate();
    }

    /**
     * Called before a month is drawn, once the cell size is known.
     */
    protected void onPreviewHook() {
    }

    /**
     * Called for each cell before it is drawn, with its top left corner.
     */
    protected void onLoopStart(int x, int y) {
    }

    /**
     * Draws the selection mark of a day.
     *
     * @return whether the scheme should be drawn over the selection as well
     */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme,
                                       boolean isSelected);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int itemHeight = (int) (52 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, resolveSize(itemHeight * ROWS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mItems.isEmpty() || getWidth() == 0) {
            return;
        }
        mItemWidth = getWidth() / COLUMNS;
        mItemHeight = getHeight() / ROWS;
        Paint.FontMetrics metrics = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - metrics.descent + (metrics.bottom - metrics.top) / 2;
        onPreviewHook();
        Calendar selected = mCalendarView == null ? null : mCalendarView.getSelectedCalendar();
        for (int i = 0; i < mItems.size() && i < ROWS * COLUMNS; i++) {
            Calendar calendar = mItems.get(i);
            int x = (i % COLUMNS) * mItemWidth;
            int y = (i / COLUMNS) * mItemHeight;
            onLoopStart(x, y);
            boolean isSelected = calendar.equals(selected) && calendar.isCurrentMonth();
            boolean hasScheme = calendar.hasScheme();
            if (hasScheme) {
                boolean drawScheme = false;
                if (isSelected) {
                    drawScheme = onDrawSelected(canvas, calendar, x, y, true);
                }
                if (drawScheme || !isSelected) {
                    onDrawScheme(canvas, calendar, x, y);
                }
            } else if (isSelected) {
                onDrawSelected(canvas, calendar, x, y, false);
            }
            onDrawText(canvas, calendar, x, y, hasScheme, isSelected);
        }
    }

    private Calendar dayAt(float x, float y) {
        if (mItemWidth == 0 || mItemHeight == 0) {
            return null;
        }
        int index = (int) (y / mItemHeight) * COLUMNS + (int) (x / mItemWidth);
        return index >= 0 && index < mItems.size() ? mItems.get(index) : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}

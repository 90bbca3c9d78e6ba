/*
 * Lays out a fixed-height day column and keeps three kinds of children in it: the entry blocks
 * inside an inner container, a lazily added edit block and a lazily added current-time line. Data
 * flows from the adapter through notifyAllItem into ScheduleItem blocks, whose start and end
 * periods arrangeItems turns into columns and margins. Every y position goes through
 * timeToDistance, and taps come back through minutesAt. Touches on blocks go to a per-block
 * DragListener, while touches on empty space reach the gesture detector and become an edit slot. A
 * repeating runnable, started on attach and stopped on detach, moves the time line each minute.
 */
package com.brivario.schedule.widget.scheduleview.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.Period;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * One day as a timeline from 00:00 to 24:00: hour lines with their labels on the left, the
 * adapter's entries as blocks at their times (entries that overlap share the width side by side),
 * and, for today, a line at the current time. Tapping an empty slot shows an edit block for the
 * half hour tapped (one hour long); tapping that block reports it to the create listener.
 *
 * The view must sit directly in a NestedScrollView, which scrolls it.
 */
public class ScheduleView extends FrameLayout {

    /**
     * Minutes in a day, the half-hour grid that taps and drags snap to, the length of a new edit
     * slot, and the time-line refresh interval.
     */
    private static final int MINUTES_PER_DAY = 24 * 60;
    private static final int SLOT_MINUTES = 30;
    private static final int EDIT_MINUTES = 60;
    private static final long CURRENT_TIME_REFRESH_MS = 60 * 1000L;

    /**
     * Supplies the entries of the day and binds them to their blocks.
     */
    public abstract static class Adapter<T> {
        public abstract int getItemCount();

        public abstract T getItem(int position);

        /**
         * Runs once per entry in notifyAllItem and must set the block's start and end periods,
         * since placement reads only those.
         */
        public abstract void bindView(T item, ScheduleItem scheduleItem);

        public abstract void bindEdit(T item, ScheduleEdit scheduleEdit);

        public abstract void bindCreate(ScheduleEdit scheduleEdit);
    }

    /**
     * All sizes are pixels fixed at construction from dp values, so a day is topSpace plus 24
     * hourHeights plus bottomSpace tall.
     */
    private final int hourHeight;
    private final int topSpace;
    private final int bottomSpace;
    private final int timeColumnWidth;
    private final int itemMarginStart;
    private final int itemMarginEnd;
    private final int itemGap;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private LayoutInflater layoutInflater;
    private ViewConfiguration viewConfiguration;
    private FrameLayout itemContainer;
    private ScheduleEdit editView;
    private ScheduleCurrentTime currentTimeView;
    private GestureDetector gestureDetector;

    private Adapter adapter;
    /**
     * The blocks in adapter order; index i holds position i until the next notifyAllItem.
     */
    private final List<ScheduleItem> items = new ArrayList<>();
    private LocalDate selectedDate;
    private boolean onlyTodayShowCurrentTime;
    private boolean overTimeCanCreate = true;
    /**
     * Set the first time today is selected, so later selections of today do not scroll again.
     */
    private boolean scrolledToNow;
    private OnClickListener onCreateClickListener;
    private Function2<ScheduleItem, Integer, Unit> onItemClickListener;
    private Function2<ScheduleItem, Integer, Unit> onItemChangeListener;

    /**
     * Reposts itself every minute, so one post starts a chain that runs until its callbacks are
     * removed.
     */
    private final Runnable refreshCurrentTime = new Runnable() {
        @Override
        public void run() {
            updateCurrentTime();
            postDelayed(this, CURRENT_TIME_REFRESH_MS);
        }
    };

    public ScheduleView(Context context) {
        this(context, null);
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScheduleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With 60dp per hour, one minute is one dp tall.
        hourHeight = dp(60);
        topSpace = dp(12);
        bottomSpace = dp(12);
        timeColumnWidth = dp(52);
        itemMarginStart = timeColumnWidth + dp(4);
        itemMarginEnd = dp(8);
        itemGap = dp(2);
        // FrameLayout skips onDraw by default; without this the hour lines and labels would not be
        // drawn.
        setWillNotDraw(false);
        linePaint.setColor(Color.parseColor("#EEEEEE"));
        linePaint.setStrokeWidth(dp(1) / 2f);
        textPaint.setColor(Color.parseColor("#999999"));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));

        // Added first, so the edit block and time line, added later, are drawn above the blocks.
        itemContainer = new ScheduleViewChildFrameLayoutInitializer(this).invoke();
        addView(itemContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector follow the rest of the gesture, so it
                // can report single taps.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Only touches that no child consumed reach this view, so a tap on a block does
                // not also open a slot.
                onEmptySlotTapped(e.getY());
                return true;
            }
        });
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // region parts, built on first use

    public LayoutInflater getLayoutInflater() {
        if (layoutInflater == null) {
            layoutInflater = new ScheduleViewLayoutInflaterInitializer(this).invoke();
        }
        return layoutInflater;
    }

    private ViewConfiguration getViewConfiguration() {
        if (viewConfiguration == null) {
            viewConfiguration = new ScheduleViewViewConfigurationInitializer(this).invoke();
        }
        return viewConfiguration;
    }

    /**
     * The edit block; it exists (hidden) from the first call on.
     */
    public ScheduleEdit getEditView() {
        // Built and added once; its click goes to whatever create listener is set at click time,
        // so the listener may be set before or after.
        if (editView == null) {
            editView = new ScheduleViewEditViewInitializer(this).invoke();
            editView.setOnClickListener(v -> {
                if (onCreateClickListener != null) {
                    onCreateClickListener.onClick(v);
                }
            });
            addView(editView);
        }
        return editView;
    }

    private ScheduleCurrentTime getCurrentTimeView() {
        // The first call adds the line as a child; updateCurrentTime calls this, so the line
        // exists after the first update.
        if (currentTimeView == null) {
            currentTimeView = new ScheduleViewCurrentTimeInitializer(this).invoke();
            addView(currentTimeView);
        }
        return currentTimeView;
    }

    public int getBottomSpace() {
        return bottomSpace;
    }

    public int getItemMarginStart() {
        return itemMarginStart;
    }

    public int getItemMarginEnd() {
        return itemMarginEnd;
    }

    // endregion

    // region settings

    /**
     * Only keeps the adapter: the adapters hold no list until their data arrives, and draw through
     * notifyAllItem when it does.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public void setOnCreateClickListener(OnClickListener listener) {
        this.onCreateClickListener = listener;
    }

    public void setOnItemClickListener(Function2<ScheduleItem, Integer, Unit> listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Told when the user has dragged an editable block to another time.
     */
    public void setOnItemChangeListener(Function2<ScheduleItem, Integer, Unit> listener) {
        this.onItemChangeListener = listener;
    }

    /**
     * Whether the current-time line is shown only on today's date (otherwise on every date).
     */
    public void setOnlyTodayShowCurrentTime(boolean onlyToday) {
        this.onlyTodayShowCurrentTime = onlyToday;
        updateCurrentTime();
    }

    /**
     * Whether slots that have already begun may be picked for a new entry.
     */
    public void setOverTimeCanCreate(boolean overTimeCanCreate) {
        this.overTimeCanCreate = overTimeCanCreate;
    }

    /**
     * The day shown. A pending edit block is dropped; on today the schedule scrolls to the current
     * time once.
     */
    public void setSelectedDate(LocalDate date) {
        this.selectedDate = date;
        cancelEdit();
        updateCurrentTime();
        // Posted so the scroll runs later, once the view and its scroll view have been laid out.
        if (isToday() && !scrolledToNow) {
            scrolledToNow = true;
            post(this::scrollToNow);
        }
    }

    private boolean isToday() {
        // A null date counts as today.
        return selectedDate == null || selectedDate.equals(LocalDate.now());
    }

    // endregion

    // region positions

    private static int minutesOf(Period period) {
        // Reads only the hours and minutes fields, without normalising, so 9 hours 90 minutes
        // gives 630; days and seconds in a period are ignored.
        return period.getHours() * 60 + period.getMinutes();
    }

    /**
     * The distance from the top of the view (px) at which the time lies, plus offset.
     */
    public float timeToDistance(Period period, int offset) {
        // Example: with hourHeight 180 px and topSpace 36 px, 9:30 (570 minutes) lies at 36 + 570
        // * 3 = 1746 px.
        return topSpace + minutesOf(period) * hourHeight / 60f + offset;
    }

    private int minutesAt(float y) {
        // The inverse of timeToDistance, clamped to 0..1439 so taps in the top or bottom space map
        // to the first or last minute; with the same sizes, y = 1746 gives 570.
        int minutes = (int) ((y - topSpace) * 60 / hourHeight);
        return Math.max(0, Math.min(MINUTES_PER_DAY - 1, minutes));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height is ignored: the view is always exactly one full day tall, and the
        // surrounding scroll view scrolls it.
        int height = topSpace + 24 * hourHeight + bottomSpace;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Columns depend on width, so a width change re-places the blocks, the edit block and the
        // line; this is posted so it runs after the current layout pass.
        if (w != oldw) {
            post(() -> {
                arrangeItems();
                placeEditView();
                updateCurrentTime();
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a second attach from starting a second chain.
        removeCallbacks(refreshCurrentTime);
        post(refreshCurrentTime);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the chain, so a detached view is no longer updated every minute.
        removeCallbacks(refreshCurrentTime);
        super.onDetachedFromWindow();
    }

    private void scrollToNow() {
        if (getParent() instanceof NestedScrollView) {
            // Scrolls so the hour before the current one is at the top, and the max keeps it at
            // 00:00 during the first hour. The -topSpace offset cancels the top space: at 14:20 it
            // scrolls to 13 * hourHeight.
            NestedScrollView scrollView = new ScheduleViewScrollViewInitializer(this).invoke();
            LocalTime now = LocalTime.now();
            Period oneHourBefore = Period.hours(Math.max(0, now.getHourOfDay() - 1));
            scrollView.scrollTo(0, (int) timeToDistance(oneHourBefore, -topSpace));
        }
    }

    // endregion

    // region drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Moves the baseline by half of ascent plus descent, so each label is centred vertically
        // on its hour line.
        float textOffset = -(metrics.ascent + metrics.descent) / 2;
        // Draws 25 lines, 00:00 to 24:00 inclusive; they start at the label column, so the labels
        // sit to their left.
        for (int hour = 0; hour <= 24; hour++) {
            float y = topSpace + hour * hourHeight;
            canvas.drawLine(timeColumnWidth, y, getWidth(), y, linePaint);
            String label = String.format("%02d:00", hour);
            float textWidth = textPaint.measureText(label);
            // Centres each label horizontally in the label column.
            canvas.drawText(label, (timeColumnWidth - textWidth) / 2, y + textOffset, textPaint);
        }
    }

    // endregion

    // region entries

    /**
     * Rebuilds every block from the adapter.
     */
    public void notifyAllItem() {
        // Drops every block and builds new ones, so a drag in progress and any block state that
        // bindView does not set are lost.
        itemContainer.removeAllViews();
        items.clear();
        if (adapter != null) {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                ScheduleItem item = new ScheduleItem(getContext());
                // Set before binding, so the click and change listeners report the adapter
                // position.
                item.position = i;
                adapter.bindView(adapter.getItem(i), item);
                // The listener reads the block's position at click time.
                item.setOnClickListener(v -> {
                    if (onItemClickListener != null) {
                        onItemClickListener.invoke(item, item.position);
                    }
                });
                item.setOnTouchListener(new DragListener(item));
                items.add(item);
                // Zero-size params hold the block until arrangeItems sets real ones; before the
                // first layout arrangeItems returns early, and onSizeChanged places the blocks
                // later.
                itemContainer.addView(item, new LayoutParams(0, 0));
            }
        }
        arrangeItems();
    }

    /**
     * Places the blocks: each at its time; blocks that overlap split the width into columns,
     * ordered by start and then by length (longest first).
     */
    private void arrangeItems() {
        // Nothing can be placed until a layout has given the view a width.
        int width = getWidth() - itemMarginStart - itemMarginEnd;
        if (width <= 0 || items.isEmpty()) {
            return;
        }
        List<ScheduleItem> sorted = new ArrayList<>(items);
        // Sweeping in start order is what lets one pass close a group as soon as a block starts at
        // or after the group's latest end.
        Collections.sort(sorted, new MeasureItemColumnThenByDescending(new MeasureItemColumnCompareBy()));
        List<ScheduleItem> group = new ArrayList<>();
        List<Integer> columnEnds = new ArrayList<>();
        List<Integer> columns = new ArrayList<>();
        int groupEnd = -1;
        for (ScheduleItem item : sorted) {
            int start = minutesOf(item.getStartPeriod());
            // A block that ends at or before its start is treated as one minute long, so it still
            // takes a column.
            int end = Math.max(start + 1, minutesOf(item.getEndPeriod()));
            // A block starting at or after every end in the group cannot overlap it, so the group
            // is laid out and a new one begins; blocks that only touch (one ends at 10:00, the
            // next starts at 10:00) land in separate groups.
            if (!group.isEmpty() && start >= groupEnd) {
                layoutGroup(group, columns, columnEnds.size(), width);
                group.clear();
                columns.clear();
                columnEnds.clear();
            }
            int column = -1;
            // Reuses the first column whose last block has ended by this start, otherwise opens a
            // new one. Example: A 9:00-11:00, B 9:00-10:00, C 10:00-10:30 put A in column 0, B in
            // column 1 and C in column 1 (B ended at 10:00), so the group has two columns.
            for (int c = 0; c < columnEnds.size(); c++) {
                if (columnEnds.get(c) <= start) {
                    column = c;
                    break;
                }
            }
            if (column < 0) {
                column = columnEnds.size();
                columnEnds.add(end);
            } else {
                columnEnds.set(column, end);
            }
            group.add(item);
            columns.add(column);
            // The first block of a group sets the end outright, because groupEnd still holds the
            // previous group's end.
            groupEnd = group.size() == 1 ? end : Math.max(groupEnd, end);
        }
        // Lays out the last group, which the loop never closes.
        layoutGroup(group, columns, columnEnds.size(), width);
        itemContainer.requestLayout();
    }

    private void layoutGroup(List<ScheduleItem> group, List<Integer> columns, int columnCount, int width) {
        // Every block in a group gets the same column width, even one that overlaps only some of
        // the others. Example: 900 px of width and 3 columns give 300 px columns, with each block
        // 300 - itemGap wide.
        int columnWidth = width / Math.max(1, columnCount);
        for (int i = 0; i < group.size(); i++) {
            ScheduleItem item = group.get(i);
            int top = (int) timeToDistance(item.getStartPeriod(), 0);
            int bottom = (int) timeToDistance(item.getEndPeriod(), 0);
            LayoutParams lp = (LayoutParams) item.getLayoutParams();
            lp.width = columnWidth - itemGap;
            // Keeps each block at least 1 px high.
            lp.height = Math.max(bottom - top - itemGap, 1);
            lp.leftMargin = itemMarginStart + columns.get(i) * columnWidth;
            lp.topMargin = top;
            item.setLayoutParams(lp);
        }
    }

    /**
     * Lets the user drag an editable block to another time (in half hours); the change listener
     * hears of it when the block is let go somewhere else.
     */
    private class DragListener implements OnTouchListener {
        private final ScheduleItem item;
        private float downY;
        private boolean dragging;

        DragListener(ScheduleItem item) {
            this.item = item;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches on blocks that may not be edited are left to their click listener.
            if (!item.isAllowEdit()) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen y is used because the block itself moves under the finger while
                    // it is translated.
                    downY = event.getRawY();
                    dragging = false;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // The parent is asked not to intercept from the first touch. Returning false
                    // leaves the down to the block's click handling, so a plain tap still counts
                    // as a click.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    float dy = event.getRawY() - downY;
                    // A drag starts only once the finger passes the system touch slop, so small
                    // jitter during a tap does not move the block.
                    if (!dragging && Math.abs(dy) > getViewConfiguration().getScaledTouchSlop()) {
                        dragging = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    if (dragging) {
                        // Moves the block only visually; its periods change on release.
                        item.setTranslationY(dy);
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!dragging) {
                        return false;
                    }
                    dragging = false;
                    // Turns the pixel shift into minutes and rounds it to the nearest half hour.
                    // Example: with hourHeight 180 px, a 100 px drag is 33 minutes, 1.11 slots,
                    // which rounds to a 30-minute shift; a 40 px drag (0.44 slot) rounds to 0.
                    int shift = Math.round((event.getRawY() - downY) * 60 / hourHeight / SLOT_MINUTES) * SLOT_MINUTES;
                    item.setTranslationY(0);
                    int start = minutesOf(item.getStartPeriod());
                    int length = minutesOf(item.getEndPeriod()) - start;
                    // Clamps the start so the whole block stays within the day: a block an hour
                    // long cannot start after 23:00.
                    int newStart = Math.max(0, Math.min(MINUTES_PER_DAY - length, start + shift));
                    // A cancel, or a release in the same slot, only snaps the block back.
                    if (newStart != start && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // The start is built with minutes 0-59, but the end is start plus the old
                        // length and may carry more than 59 minutes (9:30 plus 60 gives 9 hours 90
                        // minutes); minutesOf still reads it as 630.
                        item.setStartPeriod(Period.hours(newStart / 60).withMinutes(newStart % 60));
                        item.setEndPeriod(item.getStartPeriod().plusMinutes(length));
                        // Re-arranges every block, since the moved one may now overlap others.
                        arrangeItems();
                        if (onItemChangeListener != null) {
                            onItemChangeListener.invoke(item, item.position);
                        }
                    }
                    // Consumes the release after a drag, so it is not also taken as a click.
                    return true;
                default:
                    return false;
            }
        }
    }

    // endregion

    // region creating

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Because onDown returns true, this view claims the gesture, so the rest of its events
        // come here too.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Shows the edit block on the half hour under the tap, unless that slot has already begun and
     * past slots may not be picked.
     */
    private void onEmptySlotTapped(float y) {
        // Without an adapter no slot is offered.
        if (adapter == null) {
            return;
        }
        // Rounds down to the half hour: a tap at 9:47 gives 9:30.
        int startMinutes = minutesAt(y) / SLOT_MINUTES * SLOT_MINUTES;
        // When past slots are blocked, a tap on one also hides any edit block already shown.
        if (!overTimeCanCreate && hasBegun(startMinutes)) {
            cancelEdit();
            return;
        }
        Period start = Period.hours(startMinutes / 60).withMinutes(startMinutes % 60);
        // The slot is an hour long but is cut at midnight: a tap between 23:30 and 23:59 gives a
        // 30-minute slot.
        Period end = start.plusMinutes(Math.min(EDIT_MINUTES, MINUTES_PER_DAY - startMinutes));
        ScheduleEdit edit = getEditView();
        edit.show(start, end);
        // bindCreate runs after show, so it sees the new periods.
        adapter.bindCreate(edit);
        // Sizes and positions the block after binding; show only makes it visible.
        placeEditView();
    }

    private boolean hasBegun(int startMinutes) {
        LocalDate today = LocalDate.now();
        // Every slot of a past date has begun and none of a future date. For today, or a null
        // date, the slot start is compared with the current minute, so the slot under way counts
        // as begun: at 9:47 the 9:30 slot has begun.
        if (selectedDate != null && selectedDate.isBefore(today)) {
            return true;
        }
        if (selectedDate != null && selectedDate.isAfter(today)) {
            return false;
        }
        LocalTime now = LocalTime.now();
        return startMinutes < now.getHourOfDay() * 60 + now.getMinuteOfHour();
    }

    private void placeEditView() {
        if (editView == null || !editView.isShow()) {
            return;
        }
        int top = (int) timeToDistance(editView.getEditStartPeriod(), 0);
        int bottom = (int) timeToDistance(editView.getEditEndPeriod(), 0);
        ViewGroup.LayoutParams params = editView.getLayoutParams();
        // Only FrameLayout params carry a top margin; other params are left as they are.
        if (params instanceof LayoutParams) {
            LayoutParams lp = (LayoutParams) params;
            // Spans the full width of the view, the label column included.
            lp.width = LayoutParams.MATCH_PARENT;
            lp.height = bottom - top;
            lp.topMargin = top;
            editView.setLayoutParams(lp);
        }
        // Keeps the edit block above the block container and the time line.
        editView.bringToFront();
    }

    /**
     * Hides the edit block.
     */
    public void cancelEdit() {
        if (editView != null) {
            editView.hide();
        }
    }

    // endregion

    private void updateCurrentTime() {
        // With onlyTodayShowCurrentTime false, the line shows on every date.
        boolean visible = !onlyTodayShowCurrentTime || isToday();
        ScheduleCurrentTime line = getCurrentTimeView();
        if (!visible) {
            line.setVisibility(GONE);
            return;
        }
        line.setVisibility(VISIBLE);
        LocalTime now = LocalTime.now();
        Period period = Period.hours(now.getHourOfDay()).withMinutes(now.getMinuteOfHour());
        // Before the first layout the line's height is 0, so its measured height is used; if both
        // are 0, the line's top rather than its centre sits at the time.
        int height = line.getHeight() > 0 ? line.getHeight() : line.getMeasuredHeight();
        // Centres the line on the current minute, using a translation so no new layout pass is
        // needed each minute.
        line.setTranslationY(timeToDistance(period, -height / 2));
    }
}

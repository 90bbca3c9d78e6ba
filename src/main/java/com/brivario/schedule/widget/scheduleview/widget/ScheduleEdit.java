package com.brivario.schedule.widget.scheduleview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivario.schedule.R;

import org.joda.time.Period;

/**
 * The block that marks the time slot the user tapped on an empty part of the schedule (inflated
 * from rce_layout_schedule_item_edit: the visible block schedule_edit_touch with the text
 * schedule_edit_content). Tapping it creates a schedule or booking for that slot.
 *
 * The slot's periods are not normalised: a slot from 9:30 to 10:30 ends at 9 hours 90 minutes.
 */
public class ScheduleEdit extends FrameLayout {

    private View editTouchView;
    private TextView tvContent;
    private Period editStartPeriod = new Period();
    private Period editEndPeriod = new Period();
    private boolean show;

    public ScheduleEdit(Context context) {
        super(context);
    }

    public ScheduleEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduleEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        editTouchView = findViewById(R.id.schedule_edit_touch);
        tvContent = findViewById(R.id.schedule_edit_content);
        setVisibility(GONE);
    }

    public View getEditTouchView() {
        return editTouchView;
    }

    public TextView getTvContent() {
        return tvContent;
    }

    public Period getEditStartPeriod() {
        return editStartPeriod;
    }

    public Period getEditEndPeriod() {
        return editEndPeriod;
    }

    public boolean isShow() {
        return show;
    }

    void show(Period start, Period end) {
        editStartPeriod = start;
        editEndPeriod = end;
        show = true;
        setVisibility(VISIBLE);
    }

    void hide() {
        show = false;
        setVisibility(GONE);
    }
}

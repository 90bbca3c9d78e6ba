/*
 * Builds one entry block in code rather than from a layout: a rounded background whose fill colour
 * follows the entry's source and meeting type, holding a vertical stack of a title text and a row
 * with the time text. The start and end periods only hold the slot; ScheduleView reads them to
 * place and size the block and writes them back when the block is dragged. Setting the source type
 * or the meeting type recolours at once, so the two may be set in either order.
 */
package com.brivario.schedule.widget.scheduleview.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivario.schedule.adapter.model.MeetingEnum;

import org.joda.time.Period;

/**
 * One schedule or booking block on the schedule: its title (getTvContent) and, for blocks of an
 * hour or more, its time line (getTimeContainer with getTvTime). Its place comes from its start
 * and end period; its colour from what it is: a schedule, an offline or an online meeting.
 */
public class ScheduleItem extends FrameLayout {

    /**
     * Fill colours picked by updateColor: the first for anything that is not a meeting, the other
     * two for meetings by their type.
     */
    private static final int COLOR_SCHEDULE = Color.parseColor("#E8F1FF");
    private static final int COLOR_MEETING_OFFLINE = Color.parseColor("#FFF3E6");
    private static final int COLOR_MEETING_ONLINE = Color.parseColor("#E6F8EF");

    private final TextView tvContent;
    private final LinearLayout timeContainer;
    private final TextView tvTime;
    private final GradientDrawable background = new GradientDrawable();
    /**
     * Both periods start at zero, so a block whose periods are never set sits at 00:00 with no
     * length; ScheduleView then treats it as one minute long and at least one pixel high.
     */
    private Period startPeriod = new Period();
    private Period endPeriod = new Period();
    /**
     * Starts as a schedule, so a fresh block gets the schedule colour until setSourceType says
     * otherwise.
     */
    private int sourceType = MeetingEnum.SOURCE_TYPE_SCHEDULE.code;
    private String meetingType;
    private String domainAccount;
    private boolean allowEdit;
    /**
     * The adapter position this block shows.
     */
    int position;

    public ScheduleItem(Context context) {
        super(context);
        // Padding is 4dp at the sides and half that above and below.
        int padding = dp(4);
        background.setCornerRadius(dp(4));
        setBackground(background);
        setPadding(padding, padding / 2, padding, padding / 2);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        tvContent = new TextView(context);
        tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvContent.setTextColor(Color.parseColor("#2C2C2E"));
        tvContent.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(tvContent);
        timeContainer = new LinearLayout(context);
        timeContainer.setGravity(Gravity.CENTER_VERTICAL);
        tvTime = new TextView(context);
        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvTime.setTextColor(Color.parseColor("#999999"));
        tvTime.setSingleLine();
        timeContainer.addView(tvTime);
        content.addView(timeContainer);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Applies the colour for the defaults (a schedule), since no setter has run yet.
        updateColor();
    }

    private int dp(float value) {
        // Converts dp to pixels for this display and truncates: 4dp at a density of 2.625 is 10.5,
        // giving 10 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void updateColor() {
        int color = COLOR_SCHEDULE;
        if (sourceType == MeetingEnum.SOURCE_TYPE_MEETING.code) {
            // Only meetings are split by type. meetingType is a string, so it is compared with the
            // online code turned to text; any other value, null included, counts as offline.
            color = String.valueOf(MeetingEnum.MEETING_TYPE_ONLINE.code).equals(meetingType)
                    ? COLOR_MEETING_ONLINE : COLOR_MEETING_OFFLINE;
        }
        background.setColor(color);
    }

    public TextView getTvContent() {
        return tvContent;
    }

    public LinearLayout getTimeContainer() {
        return timeContainer;
    }

    public TextView getTvTime() {
        return tvTime;
    }

    public Period getStartPeriod() {
        return startPeriod;
    }

    public void setStartPeriod(Period startPeriod) {
        this.startPeriod = startPeriod;
    }

    public Period getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(Period endPeriod) {
        this.endPeriod = endPeriod;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
        updateColor();
    }

    public void setMeetingType(String meetingType) {
        this.meetingType = meetingType;
        updateColor();
    }

    /**
     * The account that created the entry.
     */
    public void setDomainAccount(String domainAccount) {
        this.domainAccount = domainAccount;
    }

    /**
     * Whether the user may drag the block to another time.
     */
    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    /**
     * Package-private so only ScheduleView's drag handling reads it; while it is false, touches go
     * straight to the block's click listener.
     */
    boolean isAllowEdit() {
        return allowEdit;
    }
}

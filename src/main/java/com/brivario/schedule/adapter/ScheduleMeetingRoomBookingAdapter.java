/*
 * Adapts meeting-room bookings for a ScheduleView, with the same time parsing, one-hour layout
 * split and 30-minute minimum height as the event adapter. When the booking is relevant to the
 * user, the title shows "sponsor-title"; otherwise it shows the sponsor followed by a
 * reserved-room label. Every block is tagged as an offline meeting from the meeting source,
 * carries the sponsor as its domain account and cannot be edited. setList replaces the bookings
 * and redraws the whole view.
 */
package com.brivario.schedule.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.common.util.SpanUtils;

import com.brivario.schedule.R;
import com.brivario.schedule.adapter.model.MeetingEnum;
import com.brivario.schedule.meeting.MeetingRoomBookingInfo;
import com.brivario.schedule.widget.scheduleview.widget.ScheduleEdit;
import com.brivario.schedule.widget.scheduleview.widget.ScheduleItem;
import com.brivario.schedule.widget.scheduleview.widget.ScheduleView;
import com.xuexiang.xui.utils.DensityUtils;

import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Period;

public class ScheduleMeetingRoomBookingAdapter
    extends com.brivario.schedule.widget.scheduleview.widget.ScheduleView.Adapter<MeetingRoomBookingInfo> {

    private final ScheduleView scheduleView;
    private List<MeetingRoomBookingInfo> list;
    /**
     * bindEdit shows this text only when it is non-null; otherwise the edit view keeps its current
     * text.
     */
    private SpannableStringBuilder sbContent;

    public ScheduleMeetingRoomBookingAdapter(ScheduleView scheduleView, List<MeetingRoomBookingInfo> list) {
        this.scheduleView = scheduleView;
        this.list = list;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public MeetingRoomBookingInfo getItem(int position) {
        return list.get(position);
    }

    @Override
    public void bindView(MeetingRoomBookingInfo item, ScheduleItem scheduleItem) {
        //设置时间
        String startTime = item.getBeginTime();
        String endTime = item.getEndTime();

        // For example, "14:00" becomes 14 hours and 0 minutes from midnight, which is the block's
        // start.
        Period startPeriod = format(startTime);
        scheduleItem.setStartPeriod(startPeriod);
        Period endPeriod = format(endTime);
        // The full booking length, compared against one hour below. For example, 14:00 to 14:40
        // gives 40 minutes.
        Duration minus = endPeriod.minus(startPeriod).toStandardDuration();
        Duration duration = Period.hours(1).toStandardDuration();
        //名称
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // For relevant bookings the block shows "sponsor-title"; for others it hides the title and
        // shows only the sponsor and the reserved-room label.
        if (item.isRelevantFlag()) {
            ssb.append(item.getSponsorName()).append("-");
            ssb.append(item.getTitle());
        } else {
            ssb.append(item.getSponsorName())
                    .append(scheduleItem.getContext().getString(R.string.qf_txt_reserved_meeting_room));
        }

        //时间
        SpannableStringBuilder tsb = new SpannableStringBuilder();
        tsb.append(startTime).append("-");
        tsb.append(endTime);

        // Under an hour, the time row is hidden and the grey time is appended to the bold title on
        // one line; otherwise the time gets its own view.
        if (minus.compareTo(duration) == -1) {
            scheduleItem.getTimeContainer().setVisibility(View.GONE);
            SpanUtils.with(scheduleItem.getTvContent())
                    .append(ssb)
                    .setForegroundColor(Color.parseColor("#2C2C2E"))
                    .setBold()
                    .append(" ")
                    .append(tsb)
                    .setForegroundColor(Color.parseColor("#999999"))
                    .create();
        } else {
            scheduleItem.getTimeContainer().setVisibility(View.VISIBLE);
            scheduleItem.getTvContent().setText(ssb);
            scheduleItem.getTvContent().setTypeface(Typeface.DEFAULT_BOLD);
            scheduleItem.getTvTime().setText(tsb);
        }


        int drawableWH = DensityUtils.dp2px(10);
        int drawablePadding = DensityUtils.dp2px(10);
        // Source and meeting type are fixed for every booking, whatever the item holds.
        scheduleItem.setSourceType(MeetingEnum.SOURCE_TYPE_MEETING.code);
        scheduleItem.setMeetingType(String.valueOf(MeetingEnum.MEETING_TYPE_OFFLINE.code));
        //不足30分钟时按30分钟显示
        Period period = endPeriod.minus(startPeriod);
        Duration toStandardDuration = period.toStandardDuration();
        Duration standardDuration2 = Period.minutes(30).toStandardDuration();
        // For example, 14:00 to 14:20 is 20 minutes, so the end is drawn at 14 hours 30 minutes.
        if (toStandardDuration.compareTo(standardDuration2) == -1) {
            scheduleItem.setEndPeriod(startPeriod.plusMinutes(30));
        } else {
            scheduleItem.setEndPeriod(endPeriod);
        }
        // The sponsor is used as the block's domain account.
        scheduleItem.setDomainAccount(item.getSponsor());

        scheduleItem.setAllowEdit(false);
    }

    private void setLeftDrawable(Context context, TextView tv, int res, int width, int height) {
        Drawable drawable = context.getResources().getDrawable(res);
        drawable.setBounds(0, 0, width, height);
        tv.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Same parsing as the event adapter: hour and minute come from the first two ":"-separated
     * parts, and non-numeric parts throw. Null or a string without a colon gives an empty Period,
     * which means midnight.
     */
    private Period format(String time) {
        if (time != null && time.contains(":")) {
            String[] split = time.split(":");
            int startHour = Integer.valueOf(split[0]);
            int startMin = Integer.valueOf(split[1]);
            return Period.hours(startHour)
                    .withMinutes(startMin);
        }
        return new Period();
    }

    @Override
    public void bindCreate(ScheduleEdit scheduleEdit) {
        // The create placeholder shows the localized new-meeting text.
        scheduleEdit.getTvContent().setText(R.string.rce_schedule_add_new_meeting);
    }

    @Override
    public void bindEdit(MeetingRoomBookingInfo item, ScheduleEdit scheduleEdit) {
        if (sbContent != null) {
            scheduleEdit.getTvContent().setText(sbContent);
        }
    }

    public void notifyAllChange() {
        if (scheduleView == null) return;
        // Any open edit view is cancelled before every item is redrawn.
        if (scheduleView.getEditView().isShow()) scheduleView.cancelEdit();
        scheduleView.notifyAllItem();
    }

    /**
     * Replaces the bookings and redraws immediately, so the new list must be non-null because
     * getItemCount reads its size.
     */
    public void setList(List<MeetingRoomBookingInfo> list) {
        this.list = list;
        notifyAllChange();
    }
}

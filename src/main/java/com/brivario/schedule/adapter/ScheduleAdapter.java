/*
 * Feeds ScheduleEventInfo items into a ScheduleView. Each block is positioned by converting its
 * "HH:mm" begin and end strings into Joda Periods measured from midnight. Events shorter than an
 * hour show the title and time on one styled line; longer ones put the time in a separate view.
 * Blocks shorter than 30 minutes are stretched to 30, and no block may be edited. setList swaps
 * the data, closes any open edit view and redraws every item.
 */
package com.brivario.schedule.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.common.util.SpanUtils;

import com.brivario.schedule.R;
import com.brivario.schedule.adapter.model.ScheduleEventInfo;
import com.brivario.schedule.widget.scheduleview.widget.ScheduleEdit;
import com.brivario.schedule.widget.scheduleview.widget.ScheduleItem;
import com.brivario.schedule.widget.scheduleview.widget.ScheduleView;

import java.util.List;

import org.joda.time.Duration;
import org.joda.time.Period;

public class ScheduleAdapter extends ScheduleView.Adapter<ScheduleEventInfo> {

  private final ScheduleView scheduleView;
  /**
   * Stays null when the single-argument constructor is used, so setList must be called before the
   * view asks for the count or an item.
   */
  private List<ScheduleEventInfo> scheduleEventInfoList;

  public ScheduleAdapter(ScheduleView scheduleView, List<ScheduleEventInfo> scheduleEventInfoList) {
    this.scheduleView = scheduleView;
    this.scheduleEventInfoList = scheduleEventInfoList;
  }

  public ScheduleAdapter(ScheduleView scheduleView) {
    this.scheduleView = scheduleView;
  }

  @Override
  public int getItemCount() {
    return scheduleEventInfoList.size();
  }

  @Override
  public ScheduleEventInfo getItem(int position) {
    return scheduleEventInfoList.get(position);
  }

  @Override
  public void bindView(ScheduleEventInfo item, ScheduleItem scheduleItem) {
    String startTime = item.getBeginTime();
    String endTime = item.getEndTime();

    // For example, "09:15" becomes 9 hours and 15 minutes, which is where the block starts.
    Period startPeriod = format(startTime);
    scheduleItem.setStartPeriod(startPeriod);
    Period endPeriod = format(endTime);
    // For example, 09:00 to 09:45 gives 45 minutes, which is under the one-hour threshold.
    Duration minus = endPeriod.minus(startPeriod).toStandardDuration();
    Duration duration = Period.hours(1).toStandardDuration();

    //名称
    SpannableStringBuilder ssb = new SpannableStringBuilder();
    // The title reads "creator-title". The dash appears only when there is a creator name, and
    // either part may be missing.
    if (!TextUtils.isEmpty(item.getCreateName())) {
      ssb.append(item.getCreateName()).append("-");
    }
    if (!TextUtils.isEmpty(item.getTitle())) {
      ssb.append(item.getTitle());
    }

    //时间
    SpannableStringBuilder tsb = new SpannableStringBuilder();
    tsb.append(startTime).append("-");
    tsb.append(endTime);

    // Joda's Duration.compareTo returns -1 when shorter, so blocks under an hour hide the time row
    // and append the grey time after the bold title.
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

    scheduleItem.setSourceType(item.getSourceType());
    scheduleItem.setMeetingType(item.getMeetingType());

    // For example, 09:00 to 09:10 is 10 minutes, which is under 30, so the end becomes 9 hours 30
    // minutes. That keeps the block tall enough to read.
    Period period = endPeriod.minus(startPeriod);
    Duration toStandardDuration = period.toStandardDuration();
    Duration standardDuration2 = Period.minutes(30).toStandardDuration();
    if (toStandardDuration.compareTo(standardDuration2) == -1) {
      scheduleItem.setEndPeriod(startPeriod.plusMinutes(30));
    } else {
      scheduleItem.setEndPeriod(endPeriod);
    }
    scheduleItem.setDomainAccount(item.getCreateBy());

    // Blocks from this adapter can never be edited.
    scheduleItem.setAllowEdit(false);
  }

  private void setLeftDrawable(Context context, TextView tv, int res, int width, int height) {
    Drawable drawable = context.getResources().getDrawable(res);
    drawable.setBounds(0, 0, width, height);
    tv.setCompoundDrawables(drawable, null, null, null);
  }

  @Override
  public void bindEdit(ScheduleEventInfo item, ScheduleEdit scheduleEdit) {

  }

  @Override
  public void bindCreate(ScheduleEdit scheduleEdit) {
    // The create placeholder reads "+ " followed by the localized add-new text.
    scheduleEdit.getTvContent()
        .setText("+ " + scheduleEdit.getContext().getString(R.string.rce_schedule_add_new));
  }

  /**
   * Splits on ":" and parses the first two parts as hour and minute, ignoring any further parts.
   * Non-numeric parts throw NumberFormatException. Null or a string without a colon yields an
   * empty Period, which places the block at midnight.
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

  public void notifyAllChange() {
    // Does nothing when there is no ScheduleView.
    if (scheduleView == null) return;
    // Closes an open edit view before the full redraw.
    if (scheduleView.getEditView().isShow()) scheduleView.cancelEdit();
    scheduleView.notifyAllItem();
  }

  public void setList(List<ScheduleEventInfo> scheduleEventInfoList) {
    this.scheduleEventInfoList = scheduleEventInfoList;
    notifyAllChange();
  }
}

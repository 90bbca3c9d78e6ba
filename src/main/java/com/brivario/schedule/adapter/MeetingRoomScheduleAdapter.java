/*
 * Binds each meeting-room booking entry to a row. The row shows the room name built from room,
 * area and floor, the room capacity, a comma-joined device list and a timeline of booked slots.
 * The timeline is built fresh on every bind and replaces whatever the row's container held before.
 */
package com.brivario.schedule.adapter;

import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.utils.GsonUtil;

import com.brivario.schedule.R;
import com.brivario.schedule.meeting.MeetingRoomBookingList;
import com.brivario.schedule.widget.scheduleview.widget.ScheduleTimeLineView;
import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.Collection;

public class MeetingRoomScheduleAdapter extends BaseRecyclerAdapter<MeetingRoomBookingList> {

    private static final String TAG = "MeetingRoomScheduleAdapter";

    /**
     * These view fields are reassigned on every bindData call, so they only ever point at the most
     * recently bound row.
     */
    private LinearLayout llyMeetingSchedule;
    private TextView tvRoomName;
    private TextView tvRoomPeopleSize;
    private TextView tvMeetingRoomDevices;


    public MeetingRoomScheduleAdapter(Collection<MeetingRoomBookingList> data) {
        super(data);
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        return R.layout.adapter_meeting_room_schedule;
    }

    @Override
    protected void bindData(RecyclerViewHolder holder, int position, MeetingRoomBookingList item) {
        // Logs each bound item serialized as JSON.
        Log.d(TAG, "会议室bindData: " + GsonUtil.getInstance().objToJson(item));
        llyMeetingSchedule = holder.findViewById(R.id.lly_meeting_schedule);
        tvRoomName = holder.getTextView(R.id.tv_room_name);
        tvRoomPeopleSize = holder.getTextView(R.id.tv_room_people_size);
        tvMeetingRoomDevices = holder.getTextView(R.id.tv_meeting_room_devices);

        // The format string takes room, area and floor, in that order.
        tvRoomName.setText(holder.getContext().getString(R.string.rce_meeting_room_name_format, item.getRoom(), item.getArea(), item.getFloor()));
        tvRoomPeopleSize.setText(String.valueOf(item.getCapacity()));
        StringBuilder sb = new StringBuilder();
        String[] devices = item.getDevices();

        if (devices != null) {
            for (String device : devices) {
                sb.append(device).append(",");
            }
        }
        // Drops the trailing comma, e.g. ["TV", "Phone"] becomes "TV,Phone". With no devices the
        // text is cleared.
        if (sb.length() > 1) {
            String s = sb.deleteCharAt(sb.length() - 1).toString();
            tvMeetingRoomDevices.setText(s);
        } else {
            tvMeetingRoomDevices.setText("");
        }


        //添加会议室预定时间轴
        ScheduleTimeLineView view = new ScheduleTimeLineView(holder.getContext());
        // The timeline is filled from the item's booked slots.
        view.init(holder.getContext(), item.getBooked());
        // Clears the container before adding the new timeline, so a recycled row does not stack
        // the timelines of earlier items.
        llyMeetingSchedule.removeAllViews();
        llyMeetingSchedule.addView(view);
    }
}

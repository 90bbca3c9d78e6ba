/*
 * Shows the room name of each MeetingRoomInfo in a list row, hiding the name view when there is no
 * name to show.
 */
package com.brivario.schedule;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.brivario.schedule.adapter.model.MeetingRoomInfo;
import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.Collection;

public class ScheduleAddMeetingRoomAdapter extends BaseRecyclerAdapter<MeetingRoomInfo> {

    /**
     * 构造函数
     *
     * @param dataSource 数据源
     */
    public ScheduleAddMeetingRoomAdapter(Collection<MeetingRoomInfo> dataSource){
        super(dataSource);
    }

    @Override
    protected int getItemLayoutId(int position) {
        // Same layout for every position, so all rows share one view type.
        return R.layout.adapter_add_meeting_room_dialog_schedule;
    }

    @Override
    protected void bindData(RecyclerViewHolder holder, int position, MeetingRoomInfo item) {
        TextView tvRoom = holder.getTextView(R.id.tv_room_name_schedule);
        // TextUtils.isEmpty is true for a null or zero-length name. VISIBLE must be set again in
        // this branch, because a recycled row hidden for an earlier item would otherwise stay
        // hidden.
        if (item != null && !TextUtils.isEmpty(item.getRoomName())){
            tvRoom.setText(item.getRoomName());
            tvRoom.setVisibility(View.VISIBLE);
        }else{
            tvRoom.setVisibility(View.GONE);
        }
    }
}

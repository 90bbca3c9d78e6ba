/*
 * Binds smart room entries into a RecyclerView, showing each room's name and a status badge.
 * bindData matches the numeric status from SmartRoomsInfo against the codes of the nested STATUS
 * enum. The match picks the badge text, colors and background, plus the color of the room name.
 */
package cn.rongcloud.rce.kit.ui.rtc.widget;

import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.model.meeting.SmartRoomsInfo;

import java.util.Collection;

public class SmartRoomsListAdapter extends BaseRecyclerAdapter<SmartRoomsInfo> {

    enum STATUS {
        OFFLINE(0),// 离线
        ONLINE(1),// 在线闲置
        BUSY(2);// 占用

        /**
         * Compared with SmartRoomsInfo.getStatus() in bindData; only these numbers are matched,
         * never the constants themselves.
         */
        int code;

        STATUS(int code) {
            this.code = code;
        }
    }

    public SmartRoomsListAdapter(Collection<SmartRoomsInfo> collection) {
        super(collection);
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        return R.layout.rce_adapter_online_meeting_invite_rooms_list;
    }

    @Override
    protected void bindData(RecyclerViewHolder holder, int position, SmartRoomsInfo info) {
        TextView locationTextView = holder.findViewById(R.id.tv_room_name);
        locationTextView.setText(info.getName());
        TextView roomsStatus = holder.getTextView(R.id.tv_room_status);
        // Offline and busy rooms show the name in the hint color; only idle online rooms show it
        // in black. A status matching none of the three codes changes nothing, so the badge and
        // name keep whatever a reused holder last showed.
        int status = info.getStatus();
        if (status == STATUS.OFFLINE.code) {
            roomsStatus.setText(R.string.rce_online_meeting_offline);
            roomsStatus.setTextColor(holder.getContext().getResources().getColor(R.color.rce_change_meeting_smart_room_status_offline_text));
            roomsStatus.setBackgroundResource(R.drawable.rce_shape_meeting_smart_room_status_offline_bg);
            locationTextView.setTextColor(holder.getContext().getResources().getColor(R.color.rce_change_text_hint));
        } else if (status == STATUS.ONLINE.code) {
            roomsStatus.setText(R.string.rce_online_meeting_online);
            roomsStatus.setTextColor(holder.getContext().getResources().getColor(R.color.rce_change_meeting_smart_room_status_online_text));
            roomsStatus.setBackgroundResource(R.drawable.rce_shape_meeting_smart_room_status_online_bg);
            locationTextView.setTextColor(holder.getContext().getResources().getColor(R.color.rce_change_text_black));

        } else if (status == STATUS.BUSY.code) {

            roomsStatus.setText(R.string.rce_online_meeting_busy);
            roomsStatus.setTextColor(holder.getContext().getResources().getColor(R.color.rce_change_meeting_smart_room_status_busy_text));
            roomsStatus.setBackgroundResource(R.drawable.rce_shape_meeting_smart_room_status_busy_bg);
            locationTextView.setTextColor(holder.getContext().getResources().getColor(R.color.rce_change_text_hint));

        }

    }

    @Override
    public SmartRoomsInfo getItem(int position) {
        return super.getItem(position);
    }
}

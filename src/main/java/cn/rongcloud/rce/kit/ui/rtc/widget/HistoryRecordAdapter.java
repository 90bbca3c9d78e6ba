/*
 * RecyclerView adapter for a meeting list that mixes category header rows with meeting rows. An
 * item whose id is 0 is a header and uses the category layout; every other item is a meeting row.
 * bindData styles a meeting row by its status (in progress, not started, or anything else treated
 * as ended) and sets the time text, icon, id label, join button and background shape. Row taps
 * report the item's id, and join taps report the shown meeting number and join password through
 * one listener.
 */
package cn.rongcloud.rce.kit.ui.rtc.widget;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.RadiusImageView;

import com.brivario.schedule.adapter.model.MeetingEnum;
import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.model.meeting.OnlineMeetingHistories;
import io.rong.imkit.rcelib.utils.DateUtils;

import java.util.Collection;

public class HistoryRecordAdapter extends BaseRecyclerAdapter<OnlineMeetingHistories> {

    /**
     * While null, both row taps and join-button taps are ignored.
     */
    private OnItemClickListener onItemClickListener;
    public HistoryRecordAdapter(Collection<OnlineMeetingHistories> data) {
        super(data);
    }

    @Override
    public int getItemViewType(int position) {
        // Id 0 marks a header row whose title is the category name.
        if (getItem(position).getId() == 0) {
            return R.layout.rce_activity_online_meeting_main_item_category;
        } else {
            return R.layout.rce_adapter_online_meeting_hostory_record;
        }
    }

    // 视图类型即布局 id
    @Override
    protected int getItemLayoutId(int viewType) {
        // View types are layout resource ids, so the type can be returned as the layout with no
        // lookup table.
        return viewType;
    }

    @Override
    protected void bindData(RecyclerViewHolder viewHolder, int position, OnlineMeetingHistories item) {
        if (getItemViewType(position) == R.layout.rce_activity_online_meeting_main_item_category) {
            TextView textView = viewHolder.getTextView(R.id.tv_category_name);
            textView.setText(item.getTitle());
        } else {
            View rly = viewHolder.findViewById(R.id.rly);
            TextView meetingTitleTextView = viewHolder.getTextView(R.id.tv_meeting_title);
            meetingTitleTextView.setText(item.getTitle());

            TextView meetingDate = viewHolder.getTextView(R.id.tv_meeting_date);
            RadiusImageView meetingIcon = (RadiusImageView) viewHolder.getImageView(R.id.rc_meeting_icon);
            TextView meetingStateIcon = viewHolder.getTextView(R.id.tv_meeting_state_icon);
            // The status dot is shown only for meetings in progress; INVISIBLE keeps its space for
            // other rows.
            if (item.getStatus() == MeetingEnum.MEETING_STATUS_ING.code) {
                meetingStateIcon.setVisibility(View.VISIBLE);
            } else {
                meetingStateIcon.setVisibility(View.INVISIBLE);
            }

            TextView tvMeetingStartTime = viewHolder.getTextView(R.id.tv_meeting_start_time);

            // Used only in the ended branch, where the date is put before the times.
            String dateStr = DateUtils.formatTimeSimple(item.getBegin(),
                    tvMeetingStartTime.getContext().getString(R.string.rce_year_month_day_with_dot));
            String nowDate = DateUtils.formatTimeSimple(System.currentTimeMillis(),
                    tvMeetingStartTime.getContext().getString(R.string.rce_year_month_day_with_dot));

            String startTime = DateUtils.formatTimeSimple(item.getBegin(), "HH:mm");
            String endTime = "";
            // An end time of 0 leaves endTime empty, and the branches below then show the start
            // time alone.
            if (item.getEnd() != 0) {
                endTime = DateUtils.formatTimeSimple(item.getEnd(), "HH:mm");
            }
            String groupTime = TimeUtil.formatMeetingUpcomingDateLabel(meetingDate.getContext(), item.getBegin());
            TextView tv_meeting_id = viewHolder.getTextView(R.id.tv_meeting_id);
            // A non-empty meeting number replaces mrId, and that value is both displayed and sent
            // with the join tap.
            String mrId = item.getMrId();
            if (!TextUtils.isEmpty(item.getMeetingNo())){
                mrId = item.getMeetingNo();
            }
            tv_meeting_id.setText(viewHolder.getContext().getString(R.string.rce_online_meeting_id, mrId));
            // posStatus sets the background shape for both the in-progress and not-started
            // branches: 1 rounds the top, 3 the bottom, 4 all corners, and any other value gives a
            // plain colour.
            int status = item.getPosStatus();
            int id = item.getId();
            TextView btn_join_meeting = viewHolder.getTextView(R.id.tv_meeting_join);
            if (item.getStatus() == MeetingEnum.MEETING_STATUS_ING.code) {
                //会议中
                rly.setBackgroundResource(R.drawable.bg_d9e3fa_16);
                tv_meeting_id.setVisibility(View.VISIBLE);
                meetingDate.setVisibility(View.GONE);
                // bizType 2 hides the join button and also blocks row taps in the click listener
                // below.
                if (item.getBizType() != 2){
                    btn_join_meeting.setVisibility(View.VISIBLE);
                }else {
                    btn_join_meeting.setVisibility(View.INVISIBLE);
                }

                meetingIcon.setBackgroundResource(R.drawable.rce_icon_online_meeting);
                // Shows an open-ended range, such as "09:00 —", because the meeting has not ended.
                tvMeetingStartTime.setText(startTime + " —");
                if (status == 1) {
                    rly.setBackgroundResource(R.drawable.bg_d9e3fa_top_16);
                } else if (status == 3) {
                    rly.setBackgroundResource(R.drawable.bg_d9e3fa_bottom_16);
                } else if(status == 4){
                    rly.setBackgroundResource(R.drawable.bg_d9e3fa_16);
                }else {
                    rly.setBackgroundColor(rly.getContext().getColor(R.color.color_D9E3FA));
                }
            } else if (item.getStatus() == MeetingEnum.MEETING_STATUS_NO_START.code) {
                //预约
                tv_meeting_id.setVisibility(View.VISIBLE);
                btn_join_meeting.setVisibility(View.GONE);
                meetingIcon.setBackgroundResource(R.drawable.rce_icon_online_meeting_future);
                if (!TextUtils.isEmpty(endTime)) {
                    // With both times, this reads for example "09:00 — 10:30".
                    tvMeetingStartTime.setText(startTime + " — " + endTime);
                } else {
                    tvMeetingStartTime.setText(startTime);
                }
                // The date label comes from TimeUtil; when it is empty, the date view is hidden.
                if (!TextUtils.isEmpty(groupTime)) {
                    meetingDate.setText(groupTime);
                    meetingDate.setVisibility(View.VISIBLE);
                } else {
                    meetingDate.setVisibility(View.GONE);
                }

                Log.d("1213", "bindData: 即将开始：" + status);
                if (status == 1) {
                    rly.setBackgroundResource(R.drawable.bg_ffffff_top_16);
                } else if (status == 3) {
                    rly.setBackgroundResource(R.drawable.bg_ffffff_bottom_16);
                } else if(status == 4){
                    rly.setBackgroundResource(R.drawable.bg_ffffff_16);
                }else {
                    rly.setBackgroundColor(Color.WHITE);
                }
            } else {
                //结束
                meetingDate.setVisibility(View.GONE);
                tv_meeting_id.setVisibility(View.GONE);
                btn_join_meeting.setVisibility(View.INVISIBLE);
                meetingIcon.setBackgroundResource(R.drawable.rce_icon_online_meeting_history);

                // Ended rows pick their corners by adapter position instead of posStatus; with a
                // single item, position 0 is checked first, so only the top is rounded.
                if (position == 0) {
                    rly.setBackgroundResource(R.drawable.bg_ffffff_top_16);
                } else if (position == getItemCount() - 1) {
                    rly.setBackgroundResource(R.drawable.bg_ffffff_bottom_16);
                } else {
                    rly.setBackgroundColor(Color.WHITE);
                }

                if (!TextUtils.isEmpty(endTime)) {
                    // Ended rows put the formatted date in front and join the times with a plain
                    // hyphen.
                    tvMeetingStartTime.setText(dateStr + " " + startTime + " - " + endTime);
                } else {
                    tvMeetingStartTime.setText(dateStr + " " + startTime);
                }
            }

            // An effectively final copy of mrId, which is reassigned above, so the anonymous
            // listener can capture it.
            String meetingShowId = mrId;
            btn_join_meeting.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    if (onItemClickListener!=null){
                        onItemClickListener.onIconButtonClick(v,meetingShowId,item.getJoinPwd());
                    }
                }
            });

            rly.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    if (item.getBizType() != 2){
                        if (onItemClickListener!=null){
                            // The item's id, not its adapter position, is passed as the second
                            // argument.
                            onItemClickListener.onItemClick(v,id);
                        }
                    }
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public enum RecordType {
        TYPE_MEETING,
        TYPE_SCHEDULE,
        TYPE_HISTORIES;
    }

    /**
     * onItemClick receives the meeting id in its position parameter; onIconButtonClick gets the
     * shown meeting number and the join password.
     */
    public interface OnItemClickListener{
        void onItemClick(View view,int position);
        void onIconButtonClick(View view,String mrId,String joinPwd);
    }
}

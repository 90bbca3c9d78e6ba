/*
 * Renders a video-meeting invite card with its subject, room number and time range. It also wires
 * the join button to open the meeting screen. The button parses the meeting id and join password
 * from the query of the invite's meeting URL. Read state and the content bubble are turned off,
 * and a tap on the item itself is not consumed. The conversation-list summary is a fixed string.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.rtc.JoinMeetingActivity;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.callkit.message.RMInviteMessage;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.rcelib.utils.DateUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;

import java.util.List;

public class RMInviteItemProvider extends BaseMessageItemProvider<RMInviteMessage> {

    private static final String TAG = "RMInviteItemProvider";

    public RMInviteItemProvider() {
        mConfig.showReadState = false;
        mConfig.showContentBubble = false;
    }

    private void gotoRoomMeeting(Context ctx, String url) {
        Uri uri = Uri.parse(url);
        // Values are read from the meetingId and joinPwd query parameters; a missing parameter is
        // passed on as null.
        String meetingId = uri.getQueryParameter("meetingId");
        String pwd = uri.getQueryParameter("joinPwd");
        JoinMeetingActivity.startActivityToJoinMeeting(ctx, meetingId, pwd);
    }

    private boolean isMeetingEnd(String meetingUrl) {
        return false;
    }

    private void processText(RecyclerViewHolder holder, int position, final RMInviteMessage message) {

        /**********视频会议*******/
       TextView roomTv = (TextView) holder.findViewById(R.id.tv_meeting_room);
       TextView contentTv = (TextView) holder.findViewById(R.id.tv_meeting_subject);
       TextView timeTv = (TextView) holder.findViewById(R.id.tv_meeting_time);
       contentTv.setText(message.getTitle());
       String meeting_room = message.getMeetingNo();
       if(TextUtils.isEmpty(meeting_room)){
           // The meeting number is shown when present, otherwise the mrId.
           meeting_room = message.getMrId();
       }
       roomTv.setText(meeting_room);
       Long  beginTime = 0L;
       Long  endTime = 0L;
       // If parsing fails, the failed value and any not yet parsed stay 0, which switches the
       // display below to the raw text.
       try {
           beginTime = Long.parseLong(message.getBeginTime());
           endTime = Long.parseLong(message.getEndTime());
       }catch (Exception e){
           //时间转换
       }
       // A parsed start is formatted with date and time; an unparsed one is shown as the raw
       // string from the message.
       String time = beginTime != 0 ? (DateUtils.formatTimeSimple(beginTime,"yyyy/MM/dd HH:mm")):message.getBeginTime();
       // A parsed end appends only hours and minutes after a hyphen, so start and end read as one
       // range; with no end only the start is shown.
       timeTv.setText(endTime != 0 ? time + "-" + DateUtils.formatTimeSimple(endTime.longValue(),"HH:mm") : time);
       // Always passed false here, so the title always gets the not-ended color.
       setTitleTextColor(false,holder);
    }

    private void setTitleTextColor(Boolean isEnd, RecyclerViewHolder holder) {
        final TextView titleTv = (TextView) holder.findViewById(R.id.tv_title);
        if(isEnd){
            // Two fixed title colors: one for an ended meeting, one otherwise.
            titleTv.setTextColor(Color.parseColor("#DC883F"));
        }else{
            titleTv.setTextColor(Color.parseColor("#202124"));
        }
    }

    @Override
    public int getItemLayoutId(int inflateType) {
        return R.layout.rc_item_rminvite_message;
    }
    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder, final RMInviteMessage content, UiMessage message, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
       LinearLayout lly_content= (LinearLayout) holder.findViewById(R.id.lly_content);
       TextView join =(TextView) holder.findViewById(R.id.join_room_meeting);
        //处理布局的大小
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lly_content.getLayoutParams();
        if (params != null) {
            // A message in edit mode gets a 200dp card, otherwise 220dp, converted to pixels with
            // ScreenUtil.
            if(message!=null && message.isEdit()){
                params.width = ScreenUtil.dip2px(lly_content.getContext(),200f);
                lly_content.setLayoutParams(params);
            }else{
                params.width = ScreenUtil.dip2px(lly_content.getContext(),220f);
                lly_content.setLayoutParams(params);
            }
        }
        // The join action is on the button only, via NoDoubleClickListener, which calls
        // onNoDoubleClick.
        join.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                gotoRoomMeeting(v.getContext(), content.getMrUrl());
            }
        });
        processText(holder, position, content);

    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, RMInviteMessage content, UiMessage message, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // Returning false leaves item taps unhandled here, so only the join button acts.
        return false;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof RMInviteMessage;
    }

    @Override
    public Spannable getSummarySpannable(Context context, RMInviteMessage data) {
        if(data != null){
            // Any non-null invite gets the same fixed summary text; a null message returns null
            // rather than an empty span.
            return new SpannableString(context.getString(R.string.rc_message_content_rminvite));
        }
        return null;
    }
}

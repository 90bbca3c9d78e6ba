/*
 * Renders schedule-reminder cards for text messages whose JSON extra has source "SCHEDULE".
 * isMessageViewType selects those messages. bindMessageContentViewHolder sizes the card and
 * swallows touches and long presses, then processText parses the extra into Extra and fills the
 * title, subject, time range and participants. handleJoinMembers shortens the participant list,
 * and setTitleTextColor colors the title by whether typeId is ScheduleCancel. getSummarySpannable
 * parses the same extra to give the list summary.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.meeting.WorkNoticeDateUtil;
import cn.rongcloud.rce.kit.provider.model.WorkNoticeConst;
import cn.rongcloud.rce.kit.provider.model.WorkNoticeInfo;
import cn.rongcloud.widget.ListItemTextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.List;

/**
 * 日程提醒卡片
 */
public class RceOldWorkNoticeScheduleItemProvider extends BaseMessageItemProvider<TextMessage> {

    private static final String TAG = "RceOldWorkNoticeScheduleItemProvider";

    public RceOldWorkNoticeScheduleItemProvider() {
        // 需要显示已读状态
        mConfig.showReadState = true;
        // 将消息体居中显示
        mConfig.centerInHorizontal = true;
        // 是否显示消息气泡
        mConfig.showContentBubble = false;
    }

    /**
     * Gson target for the extra. processText reads typeId, title, beginDate, beginTime, endTime
     * and members, getSummarySpannable reads typeId, and no other field is read in this class.
     */
    private static class Extra {
        String checkCode;
        /**
         * 会议开始日期
         */
        String beginDate;
        /**
         * 会议开始时间
         */
        String beginTime;
        String endDate;
        /**
         * 会议结束时间
         */
        String endTime;
        boolean loop;
        String members;
        /**
         * 发送者id
         */
        String sponsor;
        /**
         * 发送者name
         */
        String sponsorName;
        String title;
        /**
         * 卡片类型ID
         */
        String typeId;
        String room;
        String source;
        String publishTime;
    }

    private void processText(RecyclerViewHolder holder, TextMessage messageContent) {

        TextView tvTitle = (TextView) holder.findViewById(R.id.tv_title);
        TextView tvSubject = (TextView) holder.findViewById(R.id.tv_meeting_subject);
        TextView tvTime = (TextView) holder.findViewById(R.id.tv_meeting_time);
        TextView tvPeople = (TextView) holder.findViewById(R.id.tv_meeting_people);
        ListItemTextView livDetail = (ListItemTextView) holder.findViewById(R.id.liv_submit);

        String extra = messageContent.getExtra();

        try {
            Gson gson = new Gson();
            Extra infoObj = gson.fromJson(extra, Extra.class);

            String typeId = infoObj.typeId;
            String title = infoObj.title;
            // beginDate is reformatted by WorkNoticeDateUtil before use, while the times are shown
            // as received.
            String beginDate = WorkNoticeDateUtil.getInstance().getMeetingBeginDate(infoObj.beginDate);
            String beginTime = infoObj.beginTime;
            String members = infoObj.members;
            String endTime = infoObj.endTime;

            // With times "09:00" and "10:30" the range reads "<formatted date> 09:00-10:30"; any
            // null part prints as "null".
            String timeFrame = beginDate + " " + beginTime + "-" + endTime;
            // Same title lookup as the OKR card, falling back to the generic schedule reminder
            // string.
            if(!TextUtils.isEmpty(WorkNoticeConst.titleNameMap.get(typeId))){
                tvTitle.setText(WorkNoticeConst.titleNameMap.get(typeId));
            }else {
                tvTitle.setText(holder.getContext().getString(R.string.rce_schedule_reminder));
            }
            tvSubject.setText(title);
            tvTime.setText(timeFrame);
            tvPeople.setText(handleJoinMembers(members));

            this.setTitleTextColor(typeId, holder);
            this.setButton(typeId, holder);

        }

        catch (Exception e) {
            // Any failure is logged, including the null parse result of an empty extra. The views
            // are not cleared first, so those not yet set keep the text from their previous bind.
            SLog.e(TAG, "Gson to WorkNoticeInfo",e.getMessage());
        }
    }

    private void setTitleTextColor(String typeId, RecyclerViewHolder holder){
        TextView tvTitle = (TextView) holder.findViewById(R.id.tv_title);
        // Both branches set a color, so a view recycled from a cancelled card does not keep the
        // cancel color.
        if(TextUtils.equals(typeId, "ScheduleCancel")){
            tvTitle.setTextColor(Color.parseColor("#DC883F"));
        }else {
            tvTitle.setTextColor(Color.parseColor("#202124"));
        }
    }

    private void setButton(String typeId, RecyclerViewHolder holder) {
    }

    @Override
    public int getItemLayoutId(int i) {
        return R.layout.rce_item_worknotice_meeting_schedule_text_message;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder parentHolder, RecyclerViewHolder messageContentViewHolder, TextMessage messageContent, UiMessage currentUiMessage, int position, List<UiMessage> uiMessages, IViewProviderListener<UiMessage> listener) {
        LinearLayout linearLayout = (LinearLayout) parentHolder.findViewById(R.id.lly_content);
        // Returning true from onTouch consumes every touch on the whole row, so the item view gets
        // no clicks or presses of its own.
        parentHolder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        if (linearLayout != null) {
            // Same width rule as the OKR card: screen width minus 48dp for private chats without
            // portraits, otherwise a fixed 250dp.
            if (currentUiMessage.getConversationType() == Conversation.ConversationType.PRIVATE &&
                    mConfig.showPortrait == false) {
                int width = RongUtils.getScreenWidth() - RongUtils.dip2px(48.0F);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(layoutParams);
            } else {
                int width = RongUtils.dip2px(250.0F);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
                linearLayout.setLayoutParams(layoutParams);
            }
        }

        // Consumes long presses on rc_content so they go no further.
        messageContentViewHolder.findViewById(io.rong.imkit.R.id.rc_content).setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });

        this.processText(parentHolder, messageContent);
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, TextMessage content, UiMessage message, int position, List<UiMessage> messages, IViewProviderListener<UiMessage> listener) {
        return false;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {

        // Matches only a TextMessage whose non-empty extra parses with source exactly "SCHEDULE";
        // parse failures are logged and return false.
        if (messageContent instanceof TextMessage) {
            String extra = ((TextMessage) messageContent).getExtra();
            if (!TextUtils.isEmpty(extra)) {
                try {
                    Gson gson = new Gson();
                    WorkNoticeInfo info = gson.fromJson(extra, WorkNoticeInfo.class);
                    return TextUtils.equals(info.source, "SCHEDULE");
                } catch (Exception e) {
                    SLog.e(TAG, "Gson to WorkNoticeInfo",e.getMessage());
                    return false;
                }
            }
        }
        return false;

    }

    @Override
    public Spannable getSummarySpannable(Context context, TextMessage message) {

        // Only JSON syntax errors and null dereferences are caught and logged. Both, like an
        // unmapped typeId, give an empty summary.
        String extra = message.getExtra();
        try {
            Gson gson = new Gson();
            Extra infoObj = gson.fromJson(extra, Extra.class);
            String typeId = infoObj.typeId;
            String title = WorkNoticeConst.titleNameMap.get(typeId);
            if (!TextUtils.isEmpty(title)) {
                return new SpannableString(title);
            }
        } catch (JsonSyntaxException e) {
            SLog.e("Teams-Log",  "isWorkNotice", e.getMessage());
        }catch (NullPointerException e){
            SLog.e("Teams-Log",  "isWorkNotice",e.getMessage());
        }
        return new SpannableString("");
    }

    /**
     * 设置参与人
     */
    private String handleJoinMembers(String members) {
        // At most 9 names are shown. A string with no comma, an empty string or null is returned
        // unchanged, and so are fewer than 9 comma-separated names. With 12 names, the first 9 are
        // joined by commas and "等12人" with the total count is appended; exactly 9 names also get
        // "等9人".
        int max = 9;
        if (!TextUtils.isEmpty(members)) {
            if (members.contains(",")) {
                String[] membersArr = members.split(",");
                if (membersArr.length < max) {
                    return members;
                } else {
                    StringBuilder proMembers = new StringBuilder();
                    for (int i = 0; i < max; i++) {
                        proMembers.append(membersArr[i]);
                        if (i != max - 1) {
                            proMembers.append(",");
                        }
                    }
                    proMembers.append("等"+membersArr.length+"人");
                    return proMembers.toString();
                }
            }
        }
        return members;
    }
}

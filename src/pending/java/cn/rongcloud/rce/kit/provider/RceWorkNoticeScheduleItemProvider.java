/*
 * Renders schedule work-notice text messages as a bubble showing a title, subject, time range and
 * member list. newView inflates the layout, caches its views in a ViewHolder kept as the root
 * view's tag, and consumes every touch on that root. bindView reads the holder back, sizes the
 * bubble, then processText parses the message's JSON extra into Extra and fills each field. The
 * time text combines a formatted begin date with the begin and end times, the member list is
 * shortened past nine names, and the title color depends on typeId.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.meeting.WorkNoticeDateUtil;
import cn.rongcloud.rce.kit.provider.model.WorkNoticeConst;
import io.rong.imkit.rcelib.FeatureConfigManager;
import cn.rongcloud.widget.ListItemTextView;

import com.google.gson.Gson;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

@ProviderTag(messageContent = TextMessage.class, showReadState = true)
public class RceWorkNoticeScheduleItemProvider extends IContainerItemProvider.MessageProvider<TextMessage> {
    private static final String TAG = "RceWorkNoticeScheduleItemProvider";

    @Override
    public Spannable getContentSummary(TextMessage data) {
        return null;
    }

    @Override
    public Spannable getContentSummary(Context context, TextMessage data) {
        return null;
    }

    @Override
    public void onItemClick(View view, int position, TextMessage content, UIMessage message) {

    }

    @Override
    public View newView(Context context, ViewGroup group) {
        View view = LayoutInflater.from(context).inflate(R.layout.rce_item_worknotice_meeting_schedule_text_message, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.llyContent = view.findViewById(R.id.lly_content);
        viewHolder.tvTitle = view.findViewById(R.id.tv_title);
        viewHolder.tvMeetingSubject = view.findViewById(R.id.tv_meeting_subject);
        viewHolder.tvMeetingTime = view.findViewById(R.id.tv_meeting_time);
        viewHolder.tvMeetingPeople = view.findViewById(R.id.tv_meeting_people);
        viewHolder.livSubmit = view.findViewById(R.id.liv_submit);
        view.setTag(viewHolder);
        // Returning true marks each touch on the root view as handled, so nothing reaches other
        // click or long-press handling.
        view.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        return true;
                    }
                }
        );
        return view;
    }

    /**
     * 当只有人像GONE的时, 所以要设置气泡
     */
    @Override
    public void bindView(View view, int i, TextMessage textMessage, UIMessage uiMessage) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (viewHolder.llyContent != null) {
            viewHolder.llyContent.setBackgroundResource(R.drawable.comm_ic_bubble_work_notice);
            // 若在单聊, 工作通知头像不存在的情况下, 宽度变大
            if (uiMessage.getConversationType() == Conversation.ConversationType.PRIVATE && isPortraitINVisible(uiMessage.getSenderUserId())) {
                int contentWidth = RongUtils.getScreenWidth() - RongUtils.dip2px(32F);
                viewHolder.llyContent.setLayoutParams(new FrameLayout.LayoutParams(contentWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                int contentWidth = RongUtils.getScreenWidth() - RongUtils.dip2px(98F);
                viewHolder.llyContent.setLayoutParams(new FrameLayout.LayoutParams(contentWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        processText(view.getContext(), i, textMessage, viewHolder);
    }

    private boolean isPortraitINVisible(String senderId) {
        return FeatureConfigManager.getInstance().getRobotNoAvatarUids().contains(senderId);
    }

    private void processText(Context context, int position, TextMessage textMessage, ViewHolder viewHolder) {
        String json = textMessage.getExtra();

        Gson gson = new Gson();
        // Gson fills matching fields by name, so keys missing from the extra leave their fields
        // null.
        Extra extra = gson.fromJson(json, Extra.class);

        String typeId = extra.typeId;//通知类型
        String title = extra.title;
        String beginDate = extra.beginDate;
        // The time line takes the form "formattedDate begin-end"; a null beginTime or endTime is
        // appended as the text "null" by Java string concatenation.
        String dateText = WorkNoticeDateUtil.getInstance().getMeetingBeginDate(beginDate);
        dateText += " ";
        String beginTime = extra.beginTime;
        dateText += beginTime;
        dateText += "-";
        String endTime = extra.endTime;
        dateText += endTime;

        String members = extra.members;

        // A missing or empty title mapping falls back to the fixed schedule reminder title.
        if (!TextUtils.isEmpty(WorkNoticeConst.titleNameMap.get(typeId))) {
            viewHolder.tvTitle.setText(WorkNoticeConst.titleNameMap.get(typeId));
        } else {
            viewHolder.tvTitle.setText("日程提醒");
        }

        viewHolder.tvMeetingSubject.setText(title);
        viewHolder.tvMeetingTime.setText(dateText);
        viewHolder.tvMeetingPeople.setText(handleJoinMembers(members));

        // Color is set in both branches, so a reused view never keeps the previous message's title
        // color.
        setTitleTextColor(typeId, viewHolder);

        setButton(typeId, viewHolder);
    }

    private void setTitleTextColor(String typeId, ViewHolder viewHolder) {
        // Only cancelled schedules get the orange title; every other type gets the dark default.
        if (TextUtils.equals(typeId, "ScheduleCancel")) {
            viewHolder.tvTitle.setTextColor(Color.parseColor("#DC883F"));
        } else {
            viewHolder.tvTitle.setTextColor(Color.parseColor("#202124"));
        }
    }

    /**
     * Returns null, empty, single-name or short lists unchanged, and otherwise keeps the first
     * nine names plus a count of everyone.
     */
    private String handleJoinMembers(String members) {
        if (TextUtils.isEmpty(members)) {
            return members;
        }

        if (!members.contains(",")) {
            return members;
        }

        String[] membersArray = members.split(",");
        int total = membersArray.length;
        // With eight or fewer names the text is returned as is; exactly nine still gets the
        // suffix, e.g. "a,...,i" becomes "a,...,i等9人".
        if (total < 9) {
            return members;
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (int index = 0; index < 9; index++) {
            stringBuilder.append(membersArray[index]);
            // A comma goes after every kept name except the ninth, so the count suffix attaches
            // directly to it.
            if (index != 8) {
                stringBuilder.append(",");
            }
        }
        // total counts all names, not only the nine shown, e.g. twelve names give the first nine
        // followed by "等12人".
        stringBuilder.append("等" + total + "人");

        return stringBuilder.toString();
    }

    private void setButton(String typeId, ViewHolder viewHolder) {

    }

    private static class ViewHolder {
        LinearLayout llyContent;
        TextView tvTitle;
        TextView tvMeetingSubject;
        TextView tvMeetingTime;
        TextView tvMeetingPeople;
        ListItemTextView livSubmit;
    }

    /**
     * Gson target for the schedule extra; processText reads typeId, title, beginDate, beginTime,
     * endTime and members.
     */
    private static class Extra {
        String typeId;
        boolean loop;
        String title;
        String sponsor;
        String sponsorName;
        String beginDate;
        String endDate;
        String beginTime;
        String endTime;
        String checkCode;
        String room;
        String members;
        String publishTime;
        String source;
    }
}

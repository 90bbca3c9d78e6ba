/*
 * Renders meeting work-notice messages, which arrive as TextMessage with a JSON extra, as cards in
 * a conversation. newView inflates the card once and caches its child views in a ViewHolder stored
 * as the view tag. bindView sizes the bubble and hands off to processText, which parses the extra
 * into Extra, fills every text field, and then runs four helpers keyed on typeId:
 * setLayoutVisible, setTipsVisible, setTitleTextColor and setButton. Those helpers sort typeId
 * with the isCloudMeeting, isOfflineMeeting, isMeetingEnd and isMeetingRecord checks, and each
 * sets state in every branch so that a recycled card never keeps state from an earlier message.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.meeting.WorkNoticeDateUtil;
import cn.rongcloud.rce.kit.provider.model.WorkNoticeConst;
import cn.rongcloud.rce.kit.ui.rtc.utils.CalendarNoteLinkInfo;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import io.rong.imkit.rcelib.GetWayTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.RceErrorCode;
import cn.rongcloud.widget.ListItemTextView;

import com.google.gson.Gson;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 工作通知-会议提醒
 */
@ProviderTag(messageContent = TextMessage.class, showReadState = true)
public class RceWorkNoticeMeetingItemProvider extends IContainerItemProvider.MessageProvider<TextMessage> {
    private static final String TAG = "RceWorkNoticeMeetingItemProvider";


    /**
     * Integer codes for the meeting kind, sent as a string to getCalendarNoteLink: CLOUD is 1 and
     * MEETING_ROOM is 2.
     */
    enum MEETING {
        CLOUD(1), //1-云会议
        MEETING_ROOM(2);//2-线下实体会议
        private final int mMeetingType;

        MEETING(int type) {
            mMeetingType = type;
        }

        public int getmMeetingType() {
            return mMeetingType;
        }
    }

    /**
     * Views looked up once in newView and read back from the tag in bindView. The lly rows are
     * containers that setLayoutVisible shows or hides, and each matching tv field holds that row's
     * text.
     */
    private static class ViewHolder {
        LinearLayout llyContent;
        TextView tvTitle;
        ImageView ivTitle;
        TextView tvText;
        LinearLayout llyMeetingSubject;
        TextView tvMeetingSubject;
        LinearLayout llyMeetingRoom;
        TextView tvMeetingRoom;
        LinearLayout llyMeetingTime;
        TextView tvMeetingTime;
        LinearLayout llyMeetingPeople;
        TextView tvMeetingPeople;
        LinearLayout llyMeetingSigncode;
        TextView tvMeetingSigncode;
        LinearLayout llyMeetingSponsor;
        TextView tvMeetingSponsor;
        LinearLayout llyMeetingJoinpwd;
        TextView tvMeetingJoinpwd;
        TextView tvTips;
        ListItemTextView livSubmit;
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        // Inflated with no parent, so the layout's root params are not applied here; bindView sets
        // FrameLayout params on llyContent itself.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.rce_item_worknotice_meeting_text_message, null);
        ViewHolder holder = new ViewHolder();
        holder.llyContent = view.findViewById(R.id.lly_content);
        holder.tvTitle = view.findViewById(R.id.tv_title);
        holder.ivTitle = view.findViewById(R.id.iv_title);
        holder.tvMeetingRoom = view.findViewById(R.id.tv_meeting_room);
        holder.tvMeetingSubject = view.findViewById(R.id.tv_meeting_subject);
        holder.tvMeetingTime = view.findViewById(R.id.tv_meeting_time);
        holder.tvMeetingPeople = view.findViewById(R.id.tv_meeting_people);
        holder.tvMeetingSigncode = view.findViewById(R.id.tv_meeting_signcode);
        holder.tvMeetingSponsor = view.findViewById(R.id.tv_meeting_sponsor);
        holder.tvMeetingJoinpwd = view.findViewById(R.id.tv_meeting_joinpwd);
        holder.tvText = view.findViewById(R.id.tv_text);
        holder.tvTips = view.findViewById(R.id.tv_tips);
        holder.livSubmit = view.findViewById(R.id.liv_submit);
        holder.llyMeetingRoom = view.findViewById(R.id.lly_meeting_room);
        holder.llyMeetingSubject = view.findViewById(R.id.lly_meeting_subject);
        holder.llyMeetingTime = view.findViewById(R.id.lly_meeting_time);
        holder.llyMeetingPeople = view.findViewById(R.id.lly_meeting_people);
        holder.llyMeetingSigncode = view.findViewById(R.id.lly_meeting_signcode);
        holder.llyMeetingSponsor = view.findViewById(R.id.lly_meeting_sponsor);
        holder.llyMeetingJoinpwd = view.findViewById(R.id.lly_meeting_joinpwd);

        // The tag is what bindView casts back to ViewHolder, so every view passed to bindView must
        // come from this newView.
        view.setTag(holder);
        // Returning true consumes each touch offered to the root view. Touches the root view does
        // not pass to a child therefore stop here and go no further.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return view;
    }

    @Override
    public Spannable getContentSummary(Context context, TextMessage textMessage) {
        if (textMessage == null) {
            return null;
        }
        SpannableString spannableString = null;
        String content = textMessage.getContent();
        if (content != null) {
            if (content.length() > 100) {
                content = content.substring(0, 100);
            }
            spannableString = new SpannableString(content);
        }

        return spannableString;
    }

    @Override
    public Spannable getContentSummary(TextMessage textMessage) {
        return null;
    }

    @Override
    public void bindView(View view, int i, TextMessage textMessage, UIMessage uiMessage) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder.llyContent != null) {
            holder.llyContent.setBackgroundResource(R.drawable.comm_ic_bubble_work_notice);
            int width;
            if (uiMessage.getConversationType() == Conversation.ConversationType.PRIVATE && isPortraitINVisible(uiMessage.getSenderUserId())) {
                 width = RongUtils.getScreenWidth() - RongUtils.dip2px(32);
                holder.llyContent.setLayoutParams(new FrameLayout.LayoutParams(
                        width, FrameLayout.LayoutParams.WRAP_CONTENT));

            } else {
                 width = RongUtils.getScreenWidth() - RongUtils.dip2px(98);
                holder.llyContent.setLayoutParams(new FrameLayout.LayoutParams(
                        width, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        processText(view.getContext(), i, textMessage, holder);
    }

    /**
     * True when userId is in the feature config's list of robot ids that show no avatar.
     */
    private boolean isPortraitINVisible(String userId) {
        return FeatureConfigManager.getInstance().getRobotNoAvatarUids().contains(userId);
    }

    @Override
    public void onItemClick(View view, int position, TextMessage content, UIMessage message) {

    }

    /**
     * 消息内容处理
     *
     * @param context  上下文
     * @param position 位置
     * @param data     消息
     * @param holder   ViewHolder
     */
    private void processText(Context context, int position, TextMessage data, ViewHolder holder) {
        // extra must be a JSON object. Gson returns null for a null or empty string, and the field
        // reads below would then throw. Keys missing from the JSON leave null strings, 0 numbers
        // and false.
        String extra = data.getExtra();
        RceWorkNoticeMeetingItemProvider.Extra extraData = new Gson().fromJson(extra, Extra.class);

        String typeId = extraData.typeId;
        String title = extraData.title;//会议主题
        String room = extraData.room;//会议房间
        int capacity = extraData.capacity;//会议室名称人数
        String meetingId = extraData.meetingId;//会议id

        String beginDate = extraData.beginDate;//会议开始时间
        String date = WorkNoticeDateUtil.getInstance().getMeetingBeginDate(beginDate);
        String beginTime = extraData.beginTime;//会议开始时间
        String endTime = extraData.endTime;//会议结束时间
        // Both timestamps are in milliseconds and default to 0 when absent.
        long beginTimeStamp = extraData.startTimestamp; // 会议开始时间戳（单位：毫秒）
        long endTimeStamp = extraData.endTimestamp; // 会议结束时间戳（单位：毫秒）
        // Integer division drops leftover milliseconds. The BigDecimal steps divide by 3600 to two
        // decimals (HALF_DOWN) and then round to one decimal (HALF_UP). For example, 100 minutes
        // is 6000s, then 1.67, then 1.7; 90 minutes gives 1.5. Missing timestamps give 0.0.
        long diffSeconds = (endTimeStamp - beginTimeStamp) / 1000;
        BigDecimal ss = BigDecimal.valueOf(60.0);
        float hour = BigDecimal.valueOf(diffSeconds).divide(ss.multiply(ss), 2, BigDecimal.ROUND_HALF_DOWN).setScale(1, RoundingMode.HALF_UP).floatValue();
        String duration = hour + "小时";
        // Joined as date, space, begin-end and then the duration in parentheses, for example
        // "<date> 09:00-10:30(1.5小时)".
        String time = date + " " + beginTime + "-" + endTime + "(" + duration + ")";

        String members = extraData.members;//参会人
        String checkCode = extraData.checkCode;//签到码

        String sponsorName = extraData.sponsorName;//发起人名称
        String joinPwd = extraData.joinPwd;//加入密码
        // The title comes from titleNameMap by typeId. An unknown typeId or an empty mapped value
        // falls back to the default label.
        if (!TextUtils.isEmpty(WorkNoticeConst.titleNameMap.get(typeId))) {
            holder.tvTitle.setText(WorkNoticeConst.titleNameMap.get(typeId));//标题栏
        } else {
            holder.tvTitle.setText("会议提醒");//标题栏
        }

        // A capacity of 0, which also covers a missing key, shows only the room name. Otherwise
        // the head count is appended, so room "A" with 12 gives "A(12人)".
        if (capacity != 0) {
            holder.tvMeetingRoom.setText(room + "(" + capacity + "人)");
        } else {
            holder.tvMeetingRoom.setText(room);
        }
        // Every field is written even if its row is hidden later, so a reused holder never shows
        // text left over from another message.
        holder.tvMeetingSubject.setText(title);
        holder.tvMeetingTime.setText(time);
        holder.tvMeetingPeople.setText(handleJoinMembers(members));
        holder.tvMeetingSigncode.setText(checkCode);
        holder.tvMeetingSponsor.setText(sponsorName);
        holder.tvMeetingJoinpwd.setText(joinPwd);

        // Non-empty only for meeting-end types; all other types get an empty string here.
        Spannable spannable = getContentSpannable(context, typeId, title);
        holder.tvText.setText(spannable);
        // The password row needs both a cloud typeId and a non-empty joinPwd.
        setLayoutVisible(typeId, holder, !TextUtils.isEmpty(joinPwd));
        setTipsVisible(typeId, holder);
        setTitleTextColor(typeId, holder);
        setButton(typeId, holder, meetingId);
    }

    /**
     * 设置按钮
     *
     * @param typeId    会议类型id
     * @param mHolder   ViewHolder
     * @param meetingId 会议id
     */
    private void setButton(final String typeId, final ViewHolder mHolder, final String meetingId) {
        // There are three outcomes: cloud types open details, end types fetch a note link, and all
        // others hide the button. Each bind replaces the listener so that it captures this
        // message's meetingId and typeId.
        if (isCloudMeeting(typeId)) {
            mHolder.livSubmit.setVisibility(View.VISIBLE);
            mHolder.livSubmit.setTitle("查看详情");
            mHolder.livSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button has its own key, so a quick second tap on the same button is
                    // dropped without blocking the other button.
                    if (KeyBoardUtil.isFastDoubleClick("meetingDetails")) {
                        return;
                    }
                    RceWebBridgeActivity.startActivityMeeting(mHolder.livSubmit.getContext(), RceWebBridgeActivity.class, meetingId);
                }
            });
        } else if (isMeetingEnd(typeId)) {
            mHolder.livSubmit.setVisibility(View.VISIBLE);
            mHolder.livSubmit.setTitle("立即填写");
            mHolder.livSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (KeyBoardUtil.isFastDoubleClick("meetingNote")) {
                        return;
                    }
                    // "MeetingEnd" sends the MEETING_ROOM code "2" and "MeetingCloudEnd" sends the
                    // CLOUD code "1". The request is asynchronous, and the page opens only from
                    // onSuccess.
                    GetWayTask.getInstance().getCalendarNoteLink(
                            meetingId, (TextUtils.equals(typeId, "MeetingEnd") ? MEETING.MEETING_ROOM : MEETING.CLOUD).getmMeetingType() + "", new Callback<CalendarNoteLinkInfo>() {
                                @Override
                                public void onSuccess(CalendarNoteLinkInfo result) {
                                    // The two parts are joined with no separator added, so any
                                    // slash between them must already be in one of them.
                                    String url = result.getBaseUrl() + result.getFileUrl();
                                    RceWebBridgeActivity.startActivity(v.getContext(), RceWebBridgeActivity.class,
                                            "meeting_doc",
                                            "", url, true, true);
                                }

                                @Override
                                public void onFail(RceErrorCode errCode) {
                                    // On failure the only feedback is a toast with the error
                                    // code's message; nothing is retried.
                                    ToastUtil.showToast(errCode.getMessage());
                                }
                            });
                }
            });
        } else {
            mHolder.livSubmit.setVisibility(View.GONE);
        }
    }

    /**
     * 设置布局可见性
     *
     * @param typeId       typeId
     * @param mHolder      ViewHolder
     * @param isJoinPwDVis 加入密码可见性
     */
    private void setLayoutVisible(String typeId, ViewHolder mHolder, boolean isJoinPwDVis) {
        // Every branch sets the icon, all seven rows and tvText. A branch that skipped one would
        // let a recycled card keep another type's visibility. Cloud types show room, subject,
        // sponsor and the optional password. Offline types show every row except the password.
        if (isCloudMeeting(typeId)) {
            mHolder.ivTitle.setImageResource(R.drawable.rce_ic_worknotice_meeting_video);
            mHolder.llyMeetingRoom.setVisibility(View.VISIBLE);
            mHolder.llyMeetingSubject.setVisibility(View.VISIBLE);
            mHolder.llyMeetingSponsor.setVisibility(View.VISIBLE);
            mHolder.llyMeetingPeople.setVisibility(View.GONE);
            mHolder.llyMeetingTime.setVisibility(View.GONE);
            mHolder.llyMeetingSigncode.setVisibility(View.GONE);
            mHolder.llyMeetingJoinpwd.setVisibility(isJoinPwDVis ? View.VISIBLE : View.GONE);
            mHolder.tvText.setVisibility(View.GONE);
        } else if (isOfflineMeeting(typeId)) {
            mHolder.ivTitle.setImageResource(R.drawable.rce_ic_worknotice_meeting);
            mHolder.llyMeetingRoom.setVisibility(View.VISIBLE);
            mHolder.llyMeetingSubject.setVisibility(View.VISIBLE);
            mHolder.llyMeetingTime.setVisibility(View.VISIBLE);
            mHolder.llyMeetingPeople.setVisibility(View.VISIBLE);
            mHolder.llyMeetingSigncode.setVisibility(View.VISIBLE);
            mHolder.llyMeetingSponsor.setVisibility(View.VISIBLE);
            mHolder.llyMeetingJoinpwd.setVisibility(View.GONE);
            mHolder.tvText.setVisibility(View.GONE);
        } else if (isMeetingRecord(typeId)) {
            mHolder.ivTitle.setImageResource(R.drawable.rce_ic_worknotice_meeting_record);
            mHolder.llyMeetingRoom.setVisibility(View.GONE);
            mHolder.llyMeetingSubject.setVisibility(View.GONE);
            mHolder.llyMeetingTime.setVisibility(View.GONE);
            mHolder.llyMeetingPeople.setVisibility(View.GONE);
            mHolder.llyMeetingSigncode.setVisibility(View.GONE);
            mHolder.llyMeetingSponsor.setVisibility(View.GONE);
            mHolder.llyMeetingJoinpwd.setVisibility(View.GONE);
            mHolder.tvText.setVisibility(View.VISIBLE);
        } else if (isMeetingEnd(typeId)) {
            mHolder.ivTitle.setImageResource(R.drawable.rce_ic_worknotice_meeting_record);
            mHolder.llyMeetingRoom.setVisibility(View.GONE);
            mHolder.llyMeetingSubject.setVisibility(View.GONE);
            mHolder.llyMeetingTime.setVisibility(View.GONE);
            mHolder.llyMeetingPeople.setVisibility(View.GONE);
            mHolder.llyMeetingSigncode.setVisibility(View.GONE);
            mHolder.llyMeetingSponsor.setVisibility(View.GONE);
            mHolder.llyMeetingJoinpwd.setVisibility(View.GONE);
            mHolder.tvText.setVisibility(View.VISIBLE);
        } else {
            mHolder.ivTitle.setImageResource(R.drawable.rce_ic_worknotice_meeting);
            mHolder.llyMeetingRoom.setVisibility(View.GONE);
            mHolder.llyMeetingSubject.setVisibility(View.GONE);
            mHolder.llyMeetingTime.setVisibility(View.GONE);
            mHolder.llyMeetingPeople.setVisibility(View.GONE);
            mHolder.llyMeetingSigncode.setVisibility(View.GONE);
            mHolder.llyMeetingSponsor.setVisibility(View.GONE);
            mHolder.llyMeetingJoinpwd.setVisibility(View.GONE);
            mHolder.tvText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置TipsText可见性
     *
     * @param typeId  typeId
     * @param mHolder ViewHolder
     */
    private void setTipsVisible(String typeId, ViewHolder mHolder) {
        // Only "MeetingBooking", one of the offline types, shows the tips line. The else branch
        // clears it again on reused cards.
        if (TextUtils.equals(typeId, "MeetingBooking")) {
            mHolder.tvTips.setVisibility(View.VISIBLE);
        } else {
            mHolder.tvTips.setVisibility(View.GONE);
        }
    }

    /**
     * 设置标题颜色
     *
     * @param typeId  typeId
     * @param mHolder ViewHolder
     */
    private void setTitleTextColor(String typeId, ViewHolder mHolder) {
        // The two cancel types get their own title color and every other type gets the default, so
        // a cancel color never lingers after recycling.
        if (TextUtils.equals(typeId, "MeetingCancel") ||
                TextUtils.equals(typeId, "MeetingCloudCancel")) {
            mHolder.tvTitle.setTextColor(Color.parseColor("#DC883F"));
        } else {
            mHolder.tvTitle.setTextColor(Color.parseColor("#202124"));
        }
    }

    /**
     * 判断是否云会议
     *
     * @param typeId typeId
     * @return true=云会议
     */
    private boolean isCloudMeeting(String typeId) {
        // TextUtils.equals treats null safely, so a null typeId matches none of these checks.
        // "MeetingRoomOffline" counts as a cloud type here.
        return TextUtils.equals(typeId, "MeetingCloudInvite") ||
                TextUtils.equals(typeId, "MeetingCloudCancel") ||
                TextUtils.equals(typeId, "MeetingRoomOffline") ||
                TextUtils.equals(typeId, "MeetingCloudUpdate");
    }

    /**
     * 判断是否现场会议
     *
     * @param typeId typeId
     * @return true=现场会议
     */
    private boolean isOfflineMeeting(String typeId) {
        // These five ids choose the full offline layout. "MeetingBooking" also enables the tips
        // line.
        return TextUtils.equals(typeId, "MeetingInvitee") ||
                TextUtils.equals(typeId, "MeetingBooking") ||
                TextUtils.equals(typeId, "MeetingCancel") ||
                TextUtils.equals(typeId, "MeetingRemind") ||
                TextUtils.equals(typeId, "MeetingUpdate");
    }

    /**
     * 判断是否会议结束
     *
     * @param typeId typeId
     * @return true=会议结束
     */
    private boolean isMeetingEnd(String typeId) {
        // Both ids select the "立即填写" button and the formatted record text. They differ only in the
        // meeting code sent with the note-link request.
        return TextUtils.equals(typeId, "MeetingEnd") ||
                TextUtils.equals(typeId, "MeetingCloudEnd");
    }

    /**
     * 判断是否录制文件提醒
     *
     * @param typeId typeId
     */
    private boolean isMeetingRecord(String typeId) {
        // Only "MeetingRecordRemind" matches; it shares the end layout but has no button and no
        // text.
        if (TextUtils.equals(typeId, "MeetingRecordRemind")) {
            return true;
        }
        return false;
    }


    /**
     * The color span covers indexes 0 to title.length(), so it marks the title only if the format
     * string starts with its %s placeholder. title must be non-null for this branch.
     */
    private Spannable getContentSpannable(Context context, String typeId, String title) {
        Resources resources = context.getResources();
        if (isMeetingEnd(typeId)) {
            SpannableString spannableString = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_meeting_record), title));
            spannableString.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannableString;
        }
        return new SpannableString("");
    }

    /**
     * Null, empty or comma-free input is returned unchanged. split drops trailing empty parts, so
     * "a,b," counts as two names.
     */
    private String handleJoinMembers(String join_members) {
        if (TextUtils.isEmpty(join_members)) {
            return join_members;
        }
        if (!join_members.contains(",")) {
            return join_members;
        }
        String[] resultMembers = join_members.split(",");
        int length = resultMembers.length;
        //大于等于九人时只展示前九人
        if (length < 9) {
            return join_members;
        }
        // With nine or more names, the first nine are joined by commas and followed by the total
        // count. For example, 12 names give "n1,...,n9等12人", and exactly 9 names give all nine
        // plus "等9人".
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            stringBuilder.append(resultMembers[i]);
            if (i != 8) {
                stringBuilder.append(",");
            }
        }
        stringBuilder.append("等" + length + "人");
        return stringBuilder.toString();
    }

    /**
     * Gson fills these fields by matching JSON keys to field names exactly. Unknown keys are
     * ignored, and a key whose value has the wrong type makes fromJson throw.
     */
    private static class Extra {
        String typeId;
        String title;//会议主题
        String room;//会议房间
        int capacity;//会议室名称人数
        String meetingId;//会议id
        String beginDate;//会议开始时间
        String beginTime;//会议开始时间
        String endDate;//会议结束时间
        String endTime;//会议结束时间
        long startTimestamp;//会议开始时间（单位：milliseconds）
        long endTimestamp;//会议结束时间（单位：milliseconds）
        String members;//参会人
        String checkCode;//签到码
        String sponsor;//会议发起人
        String sponsorName;//会议发起人名称
        String joinPwd;//入会密码
        String source;//会议来源
        String publishTime;//发布时间
        boolean loop;//是否循环会议
    }
}

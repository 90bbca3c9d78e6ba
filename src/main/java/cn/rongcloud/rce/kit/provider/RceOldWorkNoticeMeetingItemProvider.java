/*
 * Renders a chat text message whose JSON extra describes a meeting work notice as a centered card
 * with a title, detail rows, a tip and an action button. isMessageViewType claims a message only
 * when its extra parses as WorkNoticeInfo with source "MEETING". Binding sizes the content layout,
 * then processText parses the same extra into the private Extra class, fills the text views, and
 * passes the typeId to setLayoutVisible, setTipsVisible, setTitleTextColor and setButton, which
 * switch rows, colors and the button by notice type. getSummarySpannable builds the list summary
 * from the same typeId. A JSON syntax error or NullPointerException while parsing or binding is
 * logged and ends that step early.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.meeting.WorkNoticeDateUtil;
import cn.rongcloud.rce.kit.provider.model.WorkNoticeConst;
import cn.rongcloud.rce.kit.provider.model.WorkNoticeInfo;
import cn.rongcloud.rce.kit.ui.web.RceWebBridgeActivity;
import cn.rongcloud.web.CommonDealUrlUtil;
import cn.rongcloud.widget.ListItemTextView;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.model.CalendarNoteLinkInfo;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.GetWayTask;
import io.rong.imkit.utils.RongUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * 工作通知 : 会议消息提供者
 */
public class RceOldWorkNoticeMeetingItemProvider extends BaseMessageItemProvider<TextMessage> {
    private static final String TAG = "RceOldWorkNoticeMeetingItemProvider";

    /**
     * Sets flags on mConfig from the base provider: the card is centered horizontally, has no
     * content bubble and shows read state.
     */
    public RceOldWorkNoticeMeetingItemProvider() {
        mConfig.showReadState = true;
        mConfig.centerInHorizontal = true;
        mConfig.showContentBubble = false;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rce_item_worknotice_meeting_text_message;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder itemViewHolder, TextMessage textMessage, UiMessage uiMessage, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // Private chats without portraits get the screen width minus 48 dp; all other cases get a
        // fixed 250 dp. For example, on a 1080 px screen where 48 dp is 144 px, the width is 936
        // px.
        LinearLayout contentLayout = holder.findViewById(R.id.lly_content);
        if (contentLayout != null) {
            if (uiMessage.getConversationType() == Conversation.ConversationType.PRIVATE && !mConfig.showPortrait) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(RongUtils.getScreenWidth() - RongUtils.dip2px(48), ViewGroup.LayoutParams.WRAP_CONTENT);
                contentLayout.setLayoutParams(params);
            } else {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(RongUtils.dip2px(250), ViewGroup.LayoutParams.WRAP_CONTENT);
                contentLayout.setLayoutParams(params);
            }
        }
        // Returning true tells Android the long press was handled, so the content view's long
        // press does nothing further.
        itemViewHolder.findViewById(io.rong.imkit.R.id.rc_content).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Fields are looked up in holder, the content holder, not in itemViewHolder.
        processText(holder.getContext(), position, textMessage, holder);
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        // Only a TextMessage with a non-empty extra can match. If the extra is the JSON literal
        // null, Gson returns null and reading source throws a NullPointerException. That exception
        // is caught and logged, and the method falls through to false.
        if (messageContent instanceof TextMessage) {
            String extra = ((TextMessage) messageContent).getExtra();
            if (!TextUtils.isEmpty(extra)) {
                try {
                    WorkNoticeInfo workNoticeInfo = new Gson().fromJson(extra, WorkNoticeInfo.class);
                    return TextUtils.equals(workNoticeInfo.source, "MEETING");
                } catch (JsonSyntaxException e) {
                    SLog.e("Teams-Log", TAG, e.getMessage());
                } catch (NullPointerException e) {
                    SLog.e("Teams-Log", TAG, e.getMessage());
                }
            }
        }
        return false;
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, TextMessage textMessage, UiMessage uiMessage, int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // Returning false leaves click handling to the default behaviour.
        return false;
    }

    @Override
    public Spannable getSummarySpannable(Context context, TextMessage textMessage) {
        // The summary is the title mapped from typeId in WorkNoticeConst.titleNameMap. An unknown
        // typeId or an empty mapped name gives an empty spannable. A null or unparsable extra is
        // logged and also gives an empty spannable.
        String extra = textMessage.getExtra();
        try {
            Extra extra2 = new Gson().fromJson(extra, RceOldWorkNoticeMeetingItemProvider.Extra.class);
            String typeId = extra2.typeId;
            String name = WorkNoticeConst.titleNameMap.get(typeId);
            SpannableString content = new SpannableString("");
            if (!TextUtils.isEmpty(name)) {
                CharSequence text = name;
                content = new SpannableString(text);
            }
            return content;
        } catch (JsonSyntaxException e) {
            SLog.e("Teams-Log", TAG, e.getMessage());
        } catch (NullPointerException e) {
            SLog.e("Teams-Log", TAG, e.getMessage());
        }
        return new SpannableString("");
    }

    /**
     * Fills every text view first, then sets visibility, tip, title color and button in that
     * order, all keyed by typeId. Setting text views to null fields does not throw, so only a null
     * parse result or a null title on an end notice stops the method.
     */
    private void processText(Context context, int position, TextMessage textMessage, RecyclerViewHolder itemViewHolder) {
        Log.d(TAG, "日程会议模板processText: ");
        TextView tv_title = itemViewHolder.findViewById(R.id.tv_title);
        TextView tv_meeting_room = itemViewHolder.findViewById(R.id.tv_meeting_room);
        TextView tv_meeting_subject = itemViewHolder.findViewById(R.id.tv_meeting_subject);
        TextView tv_meeting_time = itemViewHolder.findViewById(R.id.tv_meeting_time);
        TextView tv_meeting_people = itemViewHolder.findViewById(R.id.tv_meeting_people);
        TextView tv_meeting_signcode = itemViewHolder.findViewById(R.id.tv_meeting_signcode);
        TextView tv_meeting_sponsor = itemViewHolder.findViewById(R.id.tv_meeting_sponsor);
        TextView tv_meeting_joinpwd = itemViewHolder.findViewById(R.id.tv_meeting_joinpwd);
        TextView tv_text = itemViewHolder.findViewById(R.id.tv_text);
        TextMessage message = (TextMessage) textMessage;
        String extra = message.getExtra();
        try {
            Extra extra2 = new Gson().fromJson(extra, RceOldWorkNoticeMeetingItemProvider.Extra.class);
            String typeId = extra2.typeId;
            String title = extra2.title;
            String room = extra2.room;
            int capacity = extra2.capacity;
            String meetingId = extra2.meetingId;
            String beginDate = extra2.beginDate;
            // The begin date is reformatted by WorkNoticeDateUtil before it is joined into the
            // time string.
            beginDate = WorkNoticeDateUtil.getInstance().getMeetingBeginDate(beginDate);
            String beginTime = extra2.beginTime;
            String endTime = extra2.endTime;
            long startTimestamp = extra2.startTimestamp;
            long endTimestamp = extra2.endTimestamp;
            // Despite its name, this holds the duration in whole seconds; integer division drops
            // leftover milliseconds. Missing timestamps default to 0, which gives 0.0 hours.
            long hour = (endTimestamp - startTimestamp) / 1000;
            BigDecimal b = BigDecimal.valueOf(60.0);
            //以时间戳计算时间差，以小时为单位
            float hours = BigDecimal.valueOf(hour).divide(b.multiply(b), 2, RoundingMode.HALF_DOWN).setScale(1, RoundingMode.HALF_UP).floatValue();
            // Rounds the duration in two steps: to two decimals with HALF_DOWN, then to one
            // decimal with HALF_UP. For example, 2,700,000 ms is 2700 s, which gives 0.75 and then
            // 0.8, so the text ends in "(0.8小时)". 5,400,000 ms gives 1.50 and then "(1.5小时)".
            String time = beginDate + " " + beginTime + "-" + endTime + "(" + hours + "小时)";
            String members = extra2.members;
            String checkCode = extra2.checkCode;
            String sponsorName = extra2.sponsorName;
            String joinPwd = extra2.joinPwd;

            // Falls back to the generic reminder string when the typeId has no mapped title.
            if (!TextUtils.isEmpty(WorkNoticeConst.titleNameMap.get(typeId))) {
                tv_title.setText(WorkNoticeConst.titleNameMap.get(typeId));
            } else {
                tv_title.setText(context.getString(R.string.rce_meeting_reminder));
            }
            //会议室
            if (capacity != 0) {
                tv_meeting_room.setText(room + "(" + capacity + "人)");
            } else {
                tv_meeting_room.setText(room);
            }
            //会议主题
            tv_meeting_subject.setText(title);
            //会议时间
            tv_meeting_time.setText(time);
            //会议人员
            tv_meeting_people.setText(handleJoinMembers(members));
            //签到码
            tv_meeting_signcode.setText(checkCode);
            //发起人
            tv_meeting_sponsor.setText(sponsorName);
            //入会密码
            tv_meeting_joinpwd.setText(joinPwd);
            // The spannable is non-empty only for end notices; for other types tv_text gets empty
            // text.
            SpannableString spannableString = getContentSpannable(context, typeId, title);
            tv_text.setText(spannableString);
            //设置可见性
            setLayoutVisible(typeId, itemViewHolder, !TextUtils.isEmpty(joinPwd));
            //设置温馨提示可见性
            setTipsVisible(typeId, itemViewHolder);
            //设置标题颜色
            setTitleTextColor(typeId, itemViewHolder);
            //设置按钮展示样式
            setButton(typeId, itemViewHolder, meetingId);
        } catch (JsonSyntaxException e) {
            // When an exception stops binding, the views not yet set keep whatever a recycled
            // holder showed before.
            SLog.e("Teams-Log", TAG, e.getMessage());
        } catch (NullPointerException e) {
            SLog.e("Teams-Log", TAG, e.getMessage());
        }
    }

    /**
     * Picks the button by type. Cloud types are checked first, and the cloud and end type sets
     * share no values. Because holders are reused, each bind replaces the click listener or hides
     * the button.
     */
    private void setButton(String typeId, RecyclerViewHolder itemViewHolder, String meetingId) {
        ListItemTextView livSubmit = itemViewHolder.findViewById(R.id.liv_submit);
        if (isCloudMeeting(typeId)) {
            //云会议按钮展示
            livSubmit.setVisibility(View.VISIBLE);
            livSubmit.setTitle(itemViewHolder.getContext().getString(R.string.rce_check_details));
            livSubmit.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // Opens the meeting page for this meetingId, which the listener captured at
                    // bind time.
                    RceWebBridgeActivity.startActivityMeeting(itemViewHolder.getContext(), RceWebBridgeActivity.class, meetingId);
                }
            });
        } else if (isMeetingEnd(typeId)) {
            //会议结束按钮展示
            livSubmit.setVisibility(View.VISIBLE);
            livSubmit.setTitle(itemViewHolder.getContext().getString(R.string.rce_fill_in_immediately));
            livSubmit.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // An offline meeting's end (MeetingEnd) sends MEETING_ROOM's code, a cloud
                    // meeting's end (MeetingCloudEnd) CLOUD's.
                    GetWayTask.getInstance().getCalendarNoteLink(meetingId, (TextUtils.equals(typeId, "MeetingEnd") ? MEETING.MEETING_ROOM : MEETING.CLOUD).getmMeetingType() + "", new Callback<CalendarNoteLinkInfo>() {
                        @Override
                        public void onSuccess(CalendarNoteLinkInfo calendarNoteLinkInfo) {
                            // The link is the base URL joined directly to the file URL. A URL
                            // whose domain passes CommonDealUrlUtil's check opens in the in-app
                            // web bridge; any other URL is handed to
                            // CommonDealUrlUtil.startActivity.
                            String url = calendarNoteLinkInfo.getBaseUrl() + calendarNoteLinkInfo.getFileUrl();
                            //是否属于白名单域名
                            if (CommonDealUrlUtil.isValidDomainFromUrl(url)) {
                                //应用内展示
                                RceWebBridgeActivity.startActivity(v.getContext(), RceWebBridgeActivity.class, "meeting_doc", "", url, true, true);
                            } else {
                                CommonDealUrlUtil.startActivity(v.getContext(), url);
                            }
                        }

                        @Override
                        public void onFail(RceErrorCode e) {
                            // A failed link request shows the error's message as a toast.
                            ToastUtil.showToast(e.getMessage());
                        }
                    });
                }
            });
        } else {
            // All other types hide the button, so a recycled card does not keep an earlier type's
            // button.
            livSubmit.setVisibility(View.GONE);
        }
    }

    /**
     * 会议成员消息展示
     */
    private String handleJoinMembers(String members) {
        // Returns the input unchanged when it is null, empty, has no comma, or splits into fewer
        // than 9 names. With 9 or more names, the first nine are kept and followed by the total
        // count. For example, eleven names a through k give "a,b,c,d,e,f,g,h,i等11人", and exactly
        // nine names end with "等9人". Trailing empty entries are dropped by split and do not count.
        if (!TextUtils.isEmpty(members)) {
            if (members.contains(",")) {
                String[] split = members.split(",");
                int length = split.length;
                if (length >= 9) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < 9; i++) {
                        builder.append(split[i]);
                        // Skips the comma after the ninth name, index 8, so the count text follows
                        // it directly.
                        if (i != 8) {
                            builder.append(",");
                        }
                    }
                    builder.append("等" + length + "人");
                    return builder.toString();
                }
            }
        }
        return members;
    }

    /**
     * 设置标题字体颜色
     */
    private void setTitleTextColor(String typeId, RecyclerViewHolder itemViewHolder) {
        TextView tv_title = itemViewHolder.findViewById(R.id.tv_title);
        // The two cancel types get a separate title color. Every other type sets the default color
        // explicitly, so a reused title does not keep the cancel color.
        if (TextUtils.equals(typeId, "MeetingCancel") ||
                TextUtils.equals(typeId, "MeetingCloudCancel")) {
            tv_title.setTextColor(Color.parseColor("#DC883F"));
        } else {
            tv_title.setTextColor(Color.parseColor("#202124"));
        }
    }

    /**
     * 设置温馨提示控件可见性
     */
    private void setTipsVisible(String typeId, RecyclerViewHolder itemViewHolder) {
        TextView tv_tips = itemViewHolder.findViewById(R.id.tv_tips);
        // Only "MeetingBooking" shows the tip. Every other type hides it explicitly, again because
        // holders are reused.
        if (TextUtils.equals(typeId, "MeetingBooking")) {
            tv_tips.setVisibility(View.VISIBLE);
        } else {
            tv_tips.setVisibility(View.GONE);
        }
    }

    /**
     * 设置控件可见性
     * hasJoinPwd 是否具有入会密码
     */
    private void setLayoutVisible(String typeId, RecyclerViewHolder itemViewHolder, boolean hasJoinPwd) {
        ImageView iv_title = itemViewHolder.findViewById(R.id.iv_title);
        TextView tv_text = itemViewHolder.findViewById(R.id.tv_text);
        LinearLayout lly_meeting_room = itemViewHolder.findViewById(R.id.lly_meeting_room);
        LinearLayout lly_meeting_subject = itemViewHolder.findViewById(R.id.lly_meeting_subject);
        LinearLayout lly_meeting_time = itemViewHolder.findViewById(R.id.lly_meeting_time);
        LinearLayout lly_meeting_people = itemViewHolder.findViewById(R.id.lly_meeting_people);
        LinearLayout lly_meeting_signcode = itemViewHolder.findViewById(R.id.lly_meeting_signcode);
        LinearLayout lly_meeting_sponsor = itemViewHolder.findViewById(R.id.lly_meeting_sponsor);
        LinearLayout lly_meeting_joinpwd = itemViewHolder.findViewById(R.id.lly_meeting_joinpwd);
        // Each branch sets the icon and every row, so nothing from an earlier binding survives.
        // Cloud meetings show room, subject and sponsor, plus the password row when one exists.
        // Offline meetings show every row except the password. Record and end notices show only
        // tv_text under the record icon. Any other type shows only tv_text under the default
        // meeting icon.
        if (isCloudMeeting(typeId)) {
            iv_title.setImageResource(R.drawable.rce_ic_worknotice_meeting_video);
            lly_meeting_room.setVisibility(View.VISIBLE);
            lly_meeting_subject.setVisibility(View.VISIBLE);
            lly_meeting_sponsor.setVisibility(View.VISIBLE);
            lly_meeting_people.setVisibility(View.GONE);
            lly_meeting_time.setVisibility(View.GONE);
            lly_meeting_signcode.setVisibility(View.GONE);
            lly_meeting_joinpwd.setVisibility(hasJoinPwd ? View.VISIBLE : View.GONE);
            tv_text.setVisibility(View.GONE);
        } else if (isOfflineMeeting(typeId)) {
            iv_title.setImageResource(R.drawable.rce_ic_worknotice_meeting);
            lly_meeting_room.setVisibility(View.VISIBLE);
            lly_meeting_subject.setVisibility(View.VISIBLE);
            lly_meeting_time.setVisibility(View.VISIBLE);
            lly_meeting_people.setVisibility(View.VISIBLE);
            lly_meeting_signcode.setVisibility(View.VISIBLE);
            lly_meeting_sponsor.setVisibility(View.VISIBLE);
            lly_meeting_joinpwd.setVisibility(View.GONE);
            tv_text.setVisibility(View.GONE);
        } else if (isMeetingRecord(typeId)) {
            iv_title.setImageResource(R.drawable.rce_ic_worknotice_meeting_record);
            lly_meeting_room.setVisibility(View.GONE);
            lly_meeting_subject.setVisibility(View.GONE);
            lly_meeting_time.setVisibility(View.GONE);
            lly_meeting_people.setVisibility(View.GONE);
            lly_meeting_signcode.setVisibility(View.GONE);
            lly_meeting_sponsor.setVisibility(View.GONE);
            lly_meeting_joinpwd.setVisibility(View.GONE);
            tv_text.setVisibility(View.VISIBLE);
        } else if (isMeetingEnd(typeId)) {
            iv_title.setImageResource(R.drawable.rce_ic_worknotice_meeting_record);
            lly_meeting_room.setVisibility(View.GONE);
            lly_meeting_subject.setVisibility(View.GONE);
            lly_meeting_time.setVisibility(View.GONE);
            lly_meeting_people.setVisibility(View.GONE);
            lly_meeting_signcode.setVisibility(View.GONE);
            lly_meeting_sponsor.setVisibility(View.GONE);
            lly_meeting_joinpwd.setVisibility(View.GONE);
            tv_text.setVisibility(View.VISIBLE);
        } else {
            iv_title.setImageResource(R.drawable.rce_ic_worknotice_meeting);
            lly_meeting_room.setVisibility(View.GONE);
            lly_meeting_subject.setVisibility(View.GONE);
            lly_meeting_time.setVisibility(View.GONE);
            lly_meeting_people.setVisibility(View.GONE);
            lly_meeting_signcode.setVisibility(View.GONE);
            lly_meeting_sponsor.setVisibility(View.GONE);
            lly_meeting_joinpwd.setVisibility(View.GONE);
            tv_text.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 是否是云会议
     */
    private boolean isCloudMeeting(String typeId) {
        // The cloud set includes "MeetingRoomOffline", so that type gets the cloud rows and the
        // details button.
        return TextUtils.equals(typeId, "MeetingCloudInvite") ||
                TextUtils.equals(typeId, "MeetingCloudCancel") ||
                TextUtils.equals(typeId, "MeetingRoomOffline") ||
                TextUtils.equals(typeId, "MeetingCloudUpdate");
    }

    /**
     * 是否是线下会议
     */
    private boolean isOfflineMeeting(String typeId) {
        return TextUtils.equals(typeId, "MeetingInvitee") ||
                TextUtils.equals(typeId, "MeetingBooking") ||
                TextUtils.equals(typeId, "MeetingCancel") ||
                TextUtils.equals(typeId, "MeetingRemind") ||
                TextUtils.equals(typeId, "MeetingUpdate");
    }

    /**
     * 会议是否结束
     */
    private boolean isMeetingEnd(String typeId) {
        return TextUtils.equals(typeId, "MeetingEnd") ||
                TextUtils.equals(typeId, "MeetingCloudEnd");
    }

    /**
     * 是否是会议记录提醒
     */
    private boolean isMeetingRecord(String typeId) {
        // Only the exact typeId "MeetingRecordRemind" counts.
        if (TextUtils.equals(typeId, "MeetingRecordRemind")) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Gson fills this class by field name from the message extra. Absent numbers default to 0 and
     * the boolean to false, which the capacity and duration steps rely on.
     */
    private static class Extra {
        String typeId;

        //会议室
        String room;
        //会议容量
        int capacity;
        //会议成员
        String members;
        //签到码
        String checkCode;
        //入会密码
        String joinPwd;
        //会议主题
        String title;
        String beginDate;
        String endDate;
        String beginTime;
        String endTime;
        String sponsorName;
        long startTimestamp;
        long endTimestamp;
        String meetingId;
        boolean loop; //是否循环
        String publishTime;
        String source;
        String sponsor;
    }

    /**
     * These codes are sent as the meeting type string to getCalendarNoteLink. For example,
     * "MeetingEnd" sends "2" and "MeetingCloudEnd" sends "1".
     */
    enum MEETING {
        CLOUD(1),
        MEETING_ROOM(2);
        private final int mMeetingType;

        MEETING(int meetingType) {
            mMeetingType = meetingType;
        }

        public int getmMeetingType() {
            return mMeetingType;
        }
    }

    /**
     * Builds the body text only for end notices; every other type gets an empty spannable.
     */
    private SpannableString getContentSpannable(Context context, String typeId, String archiveTitle) {
        Resources resources = context.getResources();
        SpannableString contentSpannable;
        if (isMeetingEnd(typeId)) {
            // The title is substituted into the record template string from the resources.
            contentSpannable = new SpannableString(String.format(resources.getString(R.string.rce_worknotice_meeting_record), archiveTitle));
            // The color span covers the first title-length characters of the formatted text, so it
            // marks the title only when the template starts with it. SPAN_EXCLUSIVE_INCLUSIVE
            // extends the span over text inserted at its end. A null title throws here, and
            // processText's catch then skips the remaining visibility and button steps.
            contentSpannable.setSpan(new ForegroundColorSpan(resources.getColor(R.color.rce_change_text_black)), 0, archiveTitle.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else {
            contentSpannable = new SpannableString("");
        }
        return contentSpannable;
    }
}

/*
 * Defines the string identifiers that work notices carry: one set for the business module and one
 * set for the notice type within each module. It also maps type identifiers to Chinese display
 * titles. The static initializer fills titleNameMap once when the class loads. transfer then reads
 * that map to build a fresh SpannableString, and falls back to an empty one when no title is
 * registered.
 */
package cn.rongcloud.rce.kit.provider.model;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class WorkNoticeConst {

    /**
     * Module codes, kept apart from the per-type ids below; only type ids are keys in
     * titleNameMap, so passing a module code to transfer yields an empty span.
     */
    public static final String APPROVAL = "APPROVAL"; // 审批模块
    public static final String MEETING = "MEETING";   // 会议模块
    public static final String SCHEDULE = "SCHEDULE"; // 日程模块
    public static final String OKR = "OKR";           // OKR
    public static final String WEEKLY = "WEEKLY";     // Weekly
    /**
     * The value is "SHIMO", not the constant's name, so comparisons must use this constant or that
     * literal.
     */
    public static final String CLOUD_DOC = "SHIMO";        // 云文档
    public static final String CYCLE_ASSESS = "CYCLE_ASSESS"; // 绩效考核

    // 云文档
    public static final String SHIMO_COMMENT = "ShimoComment";
    public static final String SHIMO_AT = "ShimoAT";
    public static final String SHIMO_ADD_COOPERATION = "ShimoAddCooperation";

    // 会议
    public static final String TYPE_ID_REMIND = "MeetingRemind";
    /**
     * No title is registered for this id, so transfer returns an empty span for it.
     */
    public static final String TYPE_ID_RECORD_REMIND = "MeetingRecordRemind";
    public static final String TYPE_ID_BOOKING = "MeetingBooking";
    public static final String TYPE_ID_INVITE = "MeetingInvitee";
    public static final String TYPE_ID_CANCEL = "MeetingCancel";

    public static final String TYPE_ID_END = "MeetingEnd";
    public static final String TYPE_ID_UPDATE = "MeetingUpdate";
    public static final String TYPE_ID_CLOUD_CANCEL = "MeetingCloudCancel";
    public static final String TYPE_ID_CLOUD_INVITE = "MeetingCloudInvite";
    public static final String TYPE_ID_CLOUD_ROOM_OFFLINE = "MeetingRoomOffline";
    public static final String TYPE_ID_CLOUD_UPDATE = "MeetingCloudUpdate";
    public static final String TYPE_ID_CLOUD_END = "MeetingCloudEnd";

    // OKR
    public static final String OKR_PERIOD_FILL_IN = "OKRPeriodFillIn";
    public static final String OKR_PERIOD_REPLAY = "OKRPeriodReplay";
    public static final String OKR_ALIGN_REMIND = "OKRAlignRemind";
    public static final String OKR_AT_REMIND = "OKRATRemind";
    public static final String OKR_OKR_COFFEE = "OKRSendCoffee";
    public static final String OKR_ATTENTION_REMIND = "OKRAttentionRemind";
    public static final String OKR_OBJECT_RISK_CHANGE_REMIND = "OKRObjectRiskChangeRemind";
    public static final String OKR_OBJECT_COMPLETE_REMIND = "OKRObjectCompleteRemind";
    public static final String OKR_KR_COMPLETE_REMIND = "OKRKRCompleteRemind";
    public static final String OKR_COMMENT_REMIND = "OKRCommentRemind";
    public static final String OKR_LIKE_REMIND = "OKRLikeRemind";
    public static final String OKR_ALIGN_URGE_REMIND = "OKRAlignUrgeRemind";
    public static final String OKR_UPDATE_URGE_REMIND = "OKRUpdateUrgeRemind";
    public static final String OKR_FILL_IN_URGE_REMIND = "OKRPeriodUrgeFillIn";
    public static final String OKR_PERIOD_LEADER_FILL_IN = "OKRPeriodLeaderFillIn";
    public static final String OKR_PERIOD_HRBP_FILL_IN = "OKRPeriodHRBPFillIn";
    public static final String OKR_REMIND_MANUAL = "OKRRemindManual";
    public static final String OKR_REMIND_DELETE = "OKRDeleteRemind";

    // 日程
    public static final String TYPE_ID_SCHEDULE_INVITE = "ScheduleInvitee";
    public static final String TYPE_ID_SCHEDULE_CANCEL = "ScheduleCancel";
    public static final String TYPE_ID_SCHEDULE_REMIND = "ScheduleRemind";
    /**
     * ScheduleUpdate, like CycleHeDo, has no title entry and renders as an empty span.
     */
    public static final String TYPE_ID_SCHEDULE_UPDATE = "ScheduleUpdate";

    // 周报
    public static final String TYPE_ID_AT = "WEEKLYATRemind";
    public static final String TYPE_ID_FILL_IN = "WEEKLYFillInRemind";
    public static final String TYPE_ID_COMMENT = "WEEKLYCommentRemind";
    public static final String TYPE_ID_LIKE = "WEEKLYLikeRemind";
    public static final String TYPE_ID_SUBMIT = "WEEKLYSubmitRemind";

    // 绩效
    public static final String TYPE_ID_CYCLE_SELF = "CycleSelf";
    public static final String TYPE_ID_CYCLE_SUBMIT = "CycleSubmit";
    public static final String TYPE_ID_CYCLE_URGE = "CycleUrge";
    public static final String TYPE_ID_CYCLE_HE_DO = "CycleHeDo";
    public static final String TYPE_ID_CYCLE_SELF_DO = "CycleSelfDo";

    // CMS安全模块
    public static final String TYPE_ID_CMS_NEWS = "SecurityNews";
    public static final String TYPE_ID_CMS_NOTICE = "SecurityNotice";

    /**
     * Public, static and mutable, so any code can add or replace titles at runtime, and HashMap
     * gives no thread safety if that happens while transfer reads it. Many keys are written as
     * string literals instead of the constants above, so the two must be kept identical by hand.
     */
    public static Map<String, String> titleNameMap = new HashMap<>();
    static {
        // 云文档
        titleNameMap.put("ShimoComment", "云文档评论提醒");
        titleNameMap.put("ShimoAT", "云文档@提醒");
        titleNameMap.put("ShimoAddCooperation", "云文档协作提醒");

        // 会议
        titleNameMap.put("MeetingRemind", "会前提醒");
        titleNameMap.put("MeetingBooking", "会议预约成功通知");
        titleNameMap.put("MeetingInvitee", "会议邀请提醒");
        titleNameMap.put("MeetingCancel", "会议取消提醒");
        titleNameMap.put("MeetingEnd", "填写会议纪要提醒");
        titleNameMap.put("MeetingUpdate", "会议变更提醒");
        titleNameMap.put("MeetingCloudCancel", "视频会议取消提醒");
        titleNameMap.put("MeetingCloudInvite", "视频会议邀请提醒");
        titleNameMap.put("MeetingRoomOffline", "会议室下线通知");
        titleNameMap.put("MeetingCloudUpdate", "视频会议变更提醒");
        // Shares its title with MeetingEnd; a caller that needs to tell the two apart must check
        // the type id, not the title.
        titleNameMap.put("MeetingCloudEnd", "填写会议纪要提醒");

        // OKR
        titleNameMap.put(OKR_PERIOD_FILL_IN, "OKR目标设定提醒");
        titleNameMap.put(OKR_PERIOD_REPLAY, "OKR打分提醒");
        titleNameMap.put(OKR_ALIGN_REMIND, "OKR对齐提醒");
        titleNameMap.put(OKR_AT_REMIND, "OKR@提醒");
        titleNameMap.put(OKR_OKR_COFFEE, "OKR送咖啡提醒");
        titleNameMap.put(OKR_ATTENTION_REMIND, "OKR关注提醒");
        titleNameMap.put(OKR_OBJECT_RISK_CHANGE_REMIND, "OKR目标风险变更提醒");
        titleNameMap.put(OKR_OBJECT_COMPLETE_REMIND, "OKR目标完成提醒");
        // Puts OKR_AT_REMIND a second time with the same text; the later put replaces the earlier
        // one and leaves the map unchanged.
        titleNameMap.put(OKR_AT_REMIND, "OKR@提醒");
        titleNameMap.put(OKR_KR_COMPLETE_REMIND, "OKR-KR完成提醒");
        titleNameMap.put(OKR_COMMENT_REMIND, "OKR评论提醒");
        titleNameMap.put(OKR_LIKE_REMIND, "OKR点赞提醒");
        titleNameMap.put(OKR_ALIGN_URGE_REMIND, "OKR对齐催办提醒");
        titleNameMap.put(OKR_UPDATE_URGE_REMIND, "OKR更新进度催办提醒");
        titleNameMap.put(OKR_FILL_IN_URGE_REMIND, "OKR填写催办提醒");
        // The leader and HRBP fill-in ids share one title.
        titleNameMap.put(OKR_PERIOD_LEADER_FILL_IN, "团队OKR设定提醒");
        titleNameMap.put(OKR_PERIOD_HRBP_FILL_IN, "团队OKR设定提醒");
        titleNameMap.put(OKR_REMIND_MANUAL, "OKR更新提醒");
        titleNameMap.put(OKR_REMIND_DELETE, "OKR删除提醒");

        // 日程
        titleNameMap.put("ScheduleInvitee", "日程邀请提醒");
        titleNameMap.put("ScheduleCancel", "日程取消提醒");
        titleNameMap.put("ScheduleRemind", "日程变更提醒");

        // 周报
        titleNameMap.put("WEEKLYATRemind", "周报@提醒");
        titleNameMap.put("WEEKLYFillInRemind", "周报填写提醒");
        titleNameMap.put("WEEKLYCommentRemind", "周报评论提醒");
        titleNameMap.put("WEEKLYLikeRemind", "周报点赞提醒");
        titleNameMap.put("WEEKLYSubmitRemind", "周报提交情况提醒");

        // 绩效
        titleNameMap.put("CycleSelf", "绩效评估被考核人提醒");
        titleNameMap.put("CycleSubmit", "绩效评估已提交提醒");
        titleNameMap.put("CycleUrge", "绩效评估上级催办提醒");
        titleNameMap.put("CycleSelfDo", "绩效考核自评提醒");

        // CMS安全模块
        titleNameMap.put("SecurityNews", "CMS安全新闻消息提醒");
        titleNameMap.put("SecurityNotice", "CMS安全公共消息提醒");
    }

    /**
     * Looks up the title for a type id and wraps it in a new SpannableString on each call, so
     * callers can attach spans without touching anyone else's. A null or unknown id, or one mapped
     * to an empty string, returns an empty span rather than null; HashMap accepts a null key, so
     * null input does not throw.
     */
    public static Spannable transfer(String title) {
        String tip = titleNameMap.get(title);
        if (!TextUtils.isEmpty(tip)) {
            return new SpannableString(tip);
        } else {
            return new SpannableString("");
        }

    }
}

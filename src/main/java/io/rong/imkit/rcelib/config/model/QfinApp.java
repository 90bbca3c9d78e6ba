/*
 * Carries the web page addresses the app reads from its configuration, one string per feature
 * page, such as the workbench, approvals, cloud documents, tasks, meeting tools and the admin
 * page. Gson fills each field from the JSON key named in its @SerializedName annotation. Callers
 * read the values back through the matching getters. The class has no setters and no defaults, so
 * it only holds what deserialization writes in.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

/**
 * Every field is a plain String. A key missing from the JSON leaves that field null, and nothing
 * here turns it into an empty string, so any getter can return null.
 */
public class QfinApp {

    /**
     * 智能工作台
     */
    @SerializedName("workbench_url")
    private String workbenchUrl;

    /**
     * AI智能工作台
     */
    @SerializedName("ai_workbench_url")
    private String aiWorkbenchUrl;

    /**
     * AI-深度探索
     */
    @SerializedName("ai_deepbank_url")
    private String aiDeepbankUrl;

    /**
     * AI-会议纪要
     */
    @SerializedName("ai_minutes_url")
    private String aiMinutesUrl;

    /**
     * 审批流程中心
     */
    @SerializedName("approval_url")
    private String approvalUrl;

    /**
     * 公司云文档
     */
    @SerializedName("cloud_doc_url")
    private String cloudDocUrl;

    /**
     * 公司云文档工具栏
     */
    @SerializedName("cloud_doc_toolbar_url")
    private String cloudDocToolbarUrl;

    /**
     * 我的团队
     */
    @SerializedName("my_team_url")
    private String myTeamUrl;

    /**
     * T5T
     */
    @SerializedName("t5t_url")
    private String t5tUrl;

    /**
     * 我的任务
     */
    @SerializedName("task_url")
    private String taskUrl;

    /**
     * 绩效周报
     */
    @SerializedName("weekly_url")
    private String weeklyUrl;

    /**
     * OKR
     */
    @SerializedName("okr_url")
    private String okrUrl;

    /**
     * 档案
     */
    @SerializedName("profile_url")
    private String profileUrl;

    /**
     * 会议管理台
     */
    @SerializedName("meeting_manage_url")
    private String meetingManageUrl;

    /**
     * 故障申报
     *
    */

        @SerializedName("meeting_fault_url")
        private String meetingFaultUrl;

        /**
         * 问题反馈
         */
        @SerializedName("meeting_feedback_url")
        private String meetingFeedbackUrl;

    /**
     * 网页加入会议
     */
    @SerializedName("web_join_url")
    private String webJoinUrl;

    /**
     * 聊天室 - 强提醒群
     */
    @SerializedName("sidecar_chat_url")
    private String sidecarChatUrl;

    /**
     * 聊天室 - 发布者
     */
    @SerializedName("sidecar_sender_url")
    private String sidecarSenderUrl;

    /**
     * 官网
     */
    @SerializedName("official_website_url")
    private String officialWebsiteUrl;

    /**
     * 管理小程序
     */
    @SerializedName("admin_url")
    private String adminUrl;

    /**
     * Returns the workbench_url value as stored, with no trimming or checks. The AI workbench
     * address is a separate key, read by the next getter.
     */
    public String getWorkbenchUrl() {
        return workbenchUrl;
    }

    public String getAiWorkbenchUrl() {
        return aiWorkbenchUrl;
    }

    public String getAiDeepbankUrl() {
        return aiDeepbankUrl;
    }

    public String getAiMinutesUrl() {
        return aiMinutesUrl;
    }

    public String getApprovalUrl() {
        return approvalUrl;
    }

    public String getCloudDocUrl() {
        return cloudDocUrl;
    }

    /**
     * Comes from cloud_doc_toolbar_url, a key separate from cloud_doc_url, so the two addresses
     * can differ and each has to be configured on its own.
     */
    public String getCloudDocToolbarUrl() {
        return cloudDocToolbarUrl;
    }

    public String getMyTeamUrl() {
        return myTeamUrl;
    }

    public String getT5tUrl() {
        return t5tUrl;
    }

    public String getTaskUrl() {
        return taskUrl;
    }

    public String getWeeklyUrl() {
        return weeklyUrl;
    }

    public String getOkrUrl() {
        return okrUrl;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getMeetingManageUrl() {
        return meetingManageUrl;
    }

    /**
     * Reads meeting_fault_url. This field and meetingFeedbackUrl are ordinary members of the class
     * despite their deeper indentation.
     */
    public String getMeetingFaultUrl() {
        return meetingFaultUrl;
    }

    public String getMeetingFeedbackUrl() {
        return meetingFeedbackUrl;
    }

    public String getWebJoinUrl() {
        return webJoinUrl;
    }

    public String getSidecarChatUrl() {
        return sidecarChatUrl;
    }

    public String getSidecarSenderUrl() {
        return sidecarSenderUrl;
    }

        public String getOfficialWebsiteUrl() {
        return officialWebsiteUrl;
    }

    public String getAdminUrl() {
        return adminUrl;
    }
}

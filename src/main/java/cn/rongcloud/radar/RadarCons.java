/*
 * Holds fixed string identifiers for analytics events. CallType maps audio and video to lowercase
 * values, ClickEventId groups names for user actions, and ReportEventId groups names for outcome
 * and measurement reports. Nothing here keeps state or runs logic; callers pick a constant and
 * pass its string along. Each id is a static final String set from a literal, so it is a
 * compile-time constant that the Java compiler copies into every class that reads it. A changed
 * value only takes effect in other modules after they are recompiled.
 */
package cn.rongcloud.radar;

public class RadarCons {

  /**
   * Each constant carries its own string. CallType.VIDEO.getValue() yields "video" while
   * VIDEO.name() yields "VIDEO", so code that needs the lowercase form must call getValue rather
   * than name or toString.
   */
  public enum CallType {
    AUDIO("audio"), VIDEO("video");

    private String value;

    CallType(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  /**
   * Identifiers for user actions such as taps, tab switches and dialog choices. Most values start
   * with click_, but some do not, such as the permission, plugin, push and screenshot ids. Code
   * must compare whole strings rather than rely on a prefix. Unlike ReportEventId, this class is
   * not final.
   */
  public static class ClickEventId {
    /**
     * 会话列表tab切换
     */
    public static final String EVENT_ID_CLICK_CHATS_HANDEL_DELAY =
        "click_tab_chats_handle_delay"; // 全部会话列表处理延期
    /**
     * The four chats-list filter ids share the click_tab_chats_ prefix and differ only in the
     * suffix naming the filter.
     */
    public static final String EVENT_ID_CLICK_CHATS_NOTICE =
        "click_tab_chats_notice"; // 全部会话列表待通知
    public static final String EVENT_ID_CLICK_CHATS_ALL = "click_tab_chats_all"; // 全部会话列表待全部
    public static final String EVENT_ID_CLICK_CHATS_AT_ME =
        "click_tab_chats_at_me"; //全部会话列表待@我的

    /**
     * A different string from EVENT_ID_CLICK_SEARCHBAR and EVENT_ID_CLICK_CONTACTS_SEARCHBAR, so
     * the three search-related taps are counted separately.
     */
    public static final String EVENT_ID_CLICK_SEARCH_RESULT = "click_search_result"; //点击搜索结果

    /** 点击消息 */
    public static final String EVENT_ID_CLICK_Message = "click_message";

    /** 点击弹窗按钮 */
    public static final String EVENT_ID_CLICK_DIALOG_BTN = "click_dialog_btn";

    /** 点击职位标签 */
    public static final String EVENT_ID_CLICK_JOBTAG = "click_jobtag"; //点击职位标签


    /** 通讯录搜索栏*/
    public static final String EVENT_ID_CLICK_CONTACTS_SEARCHBAR = "click_contacts_searchbar"; //搜索栏

    /** 一级组织架构*/
    public static final String EVENT_ID_CLICK_CONTACTS_DEPARTMENT = "click_contacts_department"; //组织架构

    /** 一级组织架构搜索部门*/
    public static final String EVENT_ID_CLICK_CONTACTS_SEARCH_DEPARTMENT = "click_contacts_search_department"; //搜索部门

    /** 一级组织架构群聊*/
    public static final String EVENT_ID_CLICK_CONTACTS_MYGROUP = "click_contacts_mygroup"; //群聊

    /** 一级组织架构搜索群聊*/
    public static final String EVENT_ID_CLICK_CONTACTS_SEARCH_MYGROUP = "click_contacts_search_mygroup"; //搜索群聊

    /** 成员详情 */
    public static final String EVENT_ID_CLICK_USER_CARD = "click_user_card"; //成员详情

    /** 我的页面条目 */
    public static final String EVENT_ID_CLICK_MINE_ITEM = "click_mine_item"; //我的页面条目

    /** 签到*/
    public static final String EVENT_ID_CLICK_SCAN_MEETING_SIGN = "click_scan_meeting_sign"; //签到

    /** 扫描*/
    public static final String EVENT_ID_CLICK_SCAN_CODE = "click_scan_code"; //扫描

    /** 扫码进群*/
    public static final String EVENT_ID_CLICK_SCAN_JOIN_GROUP = "click_scan_join_group"; //扫码进群

    /** 扫码登录*/
    public static final String EVENT_ID_CLICK_SCAN_LOGIN = "click_scan_login"; //扫码登录

    /** 工作台vpn*/
    public static final String EVENT_ID_CLICK_WORKSPACE_VPN = "click_workspace_vpn"; //工作台vpn

    /** 扫码vpn*/
    public static final String EVENT_ID_CLICK_SCAN_VPN = "click_scan_vpn"; //扫码vpn

    /** 拨打电话次数*/
    public static final String EVENT_ID_CLICK_START_CALL = "click_start_call"; //拨打电话次数

    /** 接收电话次数*/
    public static final String EVENT_ID_CLICK_ACCEPT_CALL = "click_accept_call"; //接收电话次数

    /**
     * 会话内底部内部表情广播点击行为
     */
    public static final String EVENT_ID_CLICK_INNER_EMOTION = "click_send_inner_emotion";
    /**
     * 点击系统权限检查弹窗确认日志
     */
    public static final String EVENT_ID_SYSTEM_PERMISSION = "sys_perm_notification";

    /**
     * 发送扩展面板-插件的点击广播
     */
    public static final String EVENT_ID_EXTENSION_PLUGIN = "extension_plugin";

    // 登录界面:
    public static final String EVENT_ID_CLICK_LOGIN_LOGINBTN = "click_login_btn"; //点击登录

    /**
     * Pairs with EVENT_ID_CLICK_LOGIN_LOGINBTN above. Neither value repeats the second login from
     * its field name, so searching event data for the field name finds nothing.
     */
    public static final String EVENT_ID_CLICK_LOGIN_EXIT_LOGINBTN = "click_exit_login_btn"; //退出登录

    /**
     * The four agreement-dialog ids share one remark but split the dialog into confirm, cancel and
     * its two links, so each choice gets its own value.
     */
    public static final String EVENT_ID_CLICK_LOGIN_AGREEMENT_DIALOG_CONFIRM = "click_login_agreement_dialog_confirm"; //隐私弹窗
    public static final String EVENT_ID_CLICK_LOGIN_AGREEMENT_DIALOG_CANCEL = "click_login_agreement_dialog_cancel"; //隐私弹窗
    public static final String EVENT_ID_CLICK_LOGIN_AGREEMENT_PRIVATE_URL = "click_login_agreement_private_url"; //隐私弹窗
    public static final String EVENT_ID_CLICK_LOGIN_AGREEMENT_USER_URL = "click_login_agreement_user_url"; //隐私弹窗

    /**
     * Belongs to the same click_tab_ family as the tab-switch ids further down.
     */
    public static final String EVENT_ID_CLICK_TAB_MINE = "click_tab_mine"; // 我tab

    /**
     * These meeting taps use the click_meeting_ prefix, while the RTC meeting ids further down use
     * click_rtc_meeting_. A filter on one prefix misses the other group.
     */
    public static final String EVENT_ID_CLICK_MEETING_ORDER_VIDEO = "click_meeting_order_video"; //视频预定会议室
    public static final String EVENT_ID_CLICK_MEETING_FIND_ROOM = "click_meeting_find_room";//无纸化会议管理
    public static final String EVENT_ID_CLICK_MEETING_SCREEN_SHARE = "click_meeting_screen_share";//投屏
    public static final String EVENT_ID_CLICK_MEETING_FLOATBOX = "click_meeting_floatbox";//我的悬浮框
    public static final String EVENT_ID_CLICK_MEETING_START_NOW = "click_meeting_start_now"; //立即使用
    public static final String EVENT_ID_CLICK_MEETING_CALENDAR_ADD_NEW = "click_meeting_calendar_add_new"; //无纸化会议日程
    /**
     * The two annual-report ids differ only in the my and other parts of their values; the exact
     * strings must be used.
     */
    public static final String EVENT_ID_CLICK_MY_ANNUAL_REPORT_PAGE = "click_my_annual_report_page"; // 点击年报个人记录页面
    public static final String EVENT_ID_CLICK_OTHER_ANNUAL_REPORT_PAGE = "click_otherannual_report_page"; // 点击年报个人暖心报告页面


    // 页面切换tab
    public static final String EVENT_ID_CLICK_TAB_CHATS = "click_tab_chats";
    /**
     * "click_tab_chats" is also the start of the four chats-filter values near the top. A prefix
     * match on it would catch those too, so compare whole strings to tell them apart.
     */
    public static final String EVENT_ID_CLICK_TAB_CONTACTS = "click_tab_contacts";
    public static final String EVENT_ID_CLICK_TAB_ADD = "click_tab_add";
    public static final String EVENT_ID_CLICK_TAB_WORKSPACE = "click_tab_workspace";
    public static final String EVENT_ID_CLICK_TAB_APPROVAL = "click_tab_approval";
    public static final String EVENT_ID_CLICK_TAB_CLOUDDOC = "click_tab_clouddoc";
    public static final String EVENT_ID_CLICK_TAB_SCHEDULE = "click_tab_schedule";
    /**
     * The home tab uses click_index_tab, not the click_tab_ pattern of its neighbours.
     */
    public static final String EVENT_ID_CLICK_INDEX_TAB = "click_index_tab"; // 首页tab

    /**
     * The plain auto-reply id and the quick-entrance one below give the two entry points different
     * strings.
     */
    public static final String EVENT_ID_CLICK_AUTO_REPLY = "click_auto_reply";
    public static final String EVENT_ID_CLICK_QUICK_ENTRANCE_AUTO_REPLY = "click_quick_entrance_auto_reply"; // 快捷入口自动回复
    public static final String EVENT_ID_CLICK_CALL_SHARE = "click_call_share";

    /**
     * Three chat-screen ids sharing the click_chat_ prefix.
     */
    public static final String EVENT_ID_CLICK_CHAT_MESSAGE_SPEECH_TO_TEXT = "click_chat_message_speech_to_text"; // 长按语音转文字
    public static final String EVENT_ID_CLICK_CHAT_CLOUD_DOC = "click_chat_cloud_doc"; // 点击云文档
    public static final String EVENT_ID_CLICK_CHAT_SETTING = "click_chat_setting"; // 聊天界面右上角设置按钮

    /**
     * Both robot ids start with click_work_notice_da_fu; the second adds _quick_entrance, like the
     * auto-reply pair above.
     */
    public static final String EVENT_ID_CLICK_DA_FU = "click_work_notice_da_fu"; // 点击工作通知机器人
    public static final String EVENT_ID_CLICK_DA_FU_QUICK_ENTRANCE = "click_work_notice_da_fu_quick_entrance"; // 工作通知机器人快捷入口

    /**
     * Settings and personal-page ids; the status and QR code entries each get their own value, not
     * the generic setting item.
     */
    public static final String EVENT_ID_CLICK_SETTING_ITEM = "click_setting_item"; //设置项
    public static final String EVENT_ID_CLICK_PERSONAL_STATUS = "click_personal_status"; //个人状态设置项
    public static final String EVENT_ID_CLICK_PERSONAL_QR_CODE = "click_personal_qr_code"; //个人二维码

    public static final String EVENT_ID_CLICK_CHANGE_CALLTYPE = "click_change_calltype"; //切换语音视频

    /**
     * Schedule ids are click_schedule_ plus the action, one for editing and one for adding from
     * the list.
     */
    public static final String EVENT_ID_CLICK_SCHEDULE_EDIT = "click_schedule_edit";
    public static final String EVENT_ID_CLICK_SCHEDULE_ADD_FROM_LIST = "click_schedule_add_from_list";

    /**
     * Twelve workspace ids, each click_workspace_ plus the entry name. The VPN workspace id near
     * the top follows the same pattern.
     */
    public static final String EVENT_ID_CLICK_WORKSPACE_BILL = "click_workspace_bill"; //工作台账单
    public static final String EVENT_ID_CLICK_WORKSPACE_INNER = "click_workspace_inner"; //内部工作台
    public static final String EVENT_ID_CLICK_WORKSPACE_CYCLE = "click_workspace_cycle"; //工作台周期管理
    public static final String EVENT_ID_CLICK_WORKSPACE_SAFETY = "click_workspace_safety"; //工作台安全管控
    public static final String EVENT_ID_CLICK_WORKSPACE_WEEKLY = "click_workspace_weekly"; //工作台周报
    public static final String EVENT_ID_CLICK_WORKSPACE_APPROVAL_APPLY = "click_workspace_approval_apply"; //工作台审批申请
    public static final String EVENT_ID_CLICK_WORKSPACE_OKR = "click_workspace_okr"; //工作台OKR
    public static final String EVENT_ID_CLICK_WORKSPACE_STUDY = "click_workspace_study"; //工作台学习
    public static final String EVENT_ID_CLICK_WORKSPACE_ATTENDANCE_CALENDAR = "click_workspace_attendance_calendar"; //工作台排班明细
    public static final String EVENT_ID_CLICK_WORKSPACE_RULES = "click_workspace_rules"; //工作台打卡规则
    public static final String EVENT_ID_CLICK_WORKSPACE_SERVICE_PHONE = "click_workspace_service_phone"; //工作台客服电话
    public static final String EVENT_ID_CLICK_WORKSPACE_COMM_SERVICE = "click_workspace_comm_service"; //用户常用服务

    /**
     * This value uses the report_ prefix while its neighbour below uses click_. The pair separates
     * a state count from a tap for the same feature.
     */
    public static final String EVENT_ID_CLICK_SNOW_TRUST_STATE = "report_vpn_state"; //信任走内网用户数
    public static final String EVENT_ID_CLICK_SNOW_TRUST = "click_snow_trust"; // 点击信任走内网

    /**
     * Six article ids with the click_ps_ prefix, split so likes, shares, comments, replies and
     * favorites are counted apart.
     */
    public static final String EVENT_ID_CLICK_PS_ARTICLE_LIKE = "click_ps_article_like"; //文章详情点赞
    public static final String EVENT_ID_CLICK_PS_COMMENT_LIKE = "click_ps_comment_like"; //文章评论点赞
    public static final String EVENT_ID_CLICK_PS_ARTICLE_SHARE = "click_ps_article_share"; //分享
    public static final String EVENT_ID_CLICK_PS_WRITE_ARTICLE_COMMENT = "click_ps_write_article_comment"; //文章详情评论
    public static final String EVENT_ID_CLICK_PS_WRITE_COMMENT_REPLY = "click_ps_write_comment_reply"; //文章评论回复
    public static final String EVENT_ID_CLICK_PS_ARTICLE_FAVORITE = "click_ps_article_favorite"; //文章详情收藏

    /**
     * Four red-packet ids, one per step from opening the message to closing the popup.
     */
    public static final String EVENT_ID_CLICK_REDPACKET_MESSAGE = "click_redpacket_msg"; // 发红包成功后，点击会话中红包（打开红包）
    public static final String EVENT_ID_CLICK_REDPACKET_POPUP_OPEN = "click_redpacket_popup_open"; // 点击开领取红包
    public static final String EVENT_ID_CLICK_REDPACKET_POPUP_DETAIL = "click_redpacket_popup_detail"; // 领取成功后，点击红包
    public static final String EVENT_ID_CLICK_REDPACKET_POPUP_CLOSE = "click_redpacket_popup_close"; // 领取成功后，关闭红包

    /**
     * Create, join and invite for RTC meetings each get their own value.
     */
    public static final String EVENT_ID_CLICK_RTC_MEETING_CREATE = "click_rtc_meeting_create";
    public static final String EVENT_ID_CLICK_RTC_MEETING_JOIN = "click_rtc_meeting_join";
    public static final String EVENT_ID_CLICK_RTC_MEETING_INVITE_PEOPLE = "click_rtc_meeting_invite_people";

    /**
     * The value holds an upper-case B, so a case-sensitive comparison against an all-lowercase
     * spelling would not match.
     */
    public static final String CLICK_RMEETING_CHEKBUSY = "click_rmeeting_checkBusy";

    /**
     * Each order id has an _update twin, so placing and changing a booking give different strings;
     * the room pair below does the same.
     */
    public static final String EVENT_ID_CLICK_RTC_MEETING_ORDER_UPDATE= "click_rtc_meeting_order_update"; //呼叫视频会议修改
    public static final String EVENT_ID_CLICK_RTC_MEETING_ORDER = "click_rtc_meeting_order"; //呼叫视频会议

    public static final String EVENT_ID_CLICK_READ_APP = "click_chat_read_app";//获取最新已读应用列表

    /**
     * The room order ids and the screen-share id share the click_rtc_meeting_ prefix with the RTC
     * ids above.
     */
    public static final String EVENT_ID_CLICK_RTC_MEETING_ROOM_ORDER="click_rtc_meeting_room_order"; //呼叫会议室会议
    public static final String EVENT_ID_CLICK_RTC_MEETING_ROOM_ORDER_UPDATE="click_rtc_meeting_room_order_update"; //呼叫会议室会议修改
    public static final String EVENT_ID_CLICK_RTC_MEETING_START_SHARE_SCREEN ="click_rtc_meeting_start_share_screen"; //会议室会议-投屏
    /**点击打开会话*/
    public static final String EVENT_ID_CLICK_OPEN_CHAT = "click_open_chat";
    /**打开机器人H5页面*/
    public static final String EVENT_ID_CLICK_OPEN_ROBOT_APP = "click_open_robot_app";
    /**点击打开群聊*/
    public static final String EVENT_ID_CLICK_OPEN_GROUP_CONVERSATION = "click_open_group_conversation";
    /**点击 跳转开彩蛋*/
    public static final String EVENT_ID_CLICK_POP_OPEN_VIDEO_MEETING = "click_pop_open_video_meeting";
    /**点击 跳转彩蛋云文档*/
    public static final String EVENT_ID_CLICK_POP_CLOUDDOC = "click_pop_open_couddoc";
    /**点击 弹窗关闭*/
    public static final String EVENT_ID_CLICK_POPWINDOW_CLOSE = "click_popWindow_close";
    /**点击 弹窗查看详情*/
    public static final String EVENT_ID_CLICK_POPWINDOW_OPEN_DETAIL = "click_popWindow_open_detail";
    /**点击搜索*/
    public static final String EVENT_ID_CLICK_SEARCHBAR = "click_searchBar";
    /**点击钱包*/
    public static final String EVENT_ID_CLICK_WALLET = "click_wallet";
    /**点击个人页*/
    public static final String EVENT_ID_CLICK_PERSOPN_PAGE = "click_person_page";

    /**
     * The value has no click_ prefix although it sits in ClickEventId.
     */
    public static final String EVENT_ID_PUSH = "backgroud_push"; // 后台推送

    /**
     * Both dialog-shown ids end in _error_dialog_show; the rtc_call and rtc_meeting parts separate
     * single chats from meetings.
     */
    public static final  String EVENT_ID_CLICK_RTC_CALL_START_ERROR_DIALOG_SHOW="click_rtc_call_start_error_dialog_show";//单聊展示弹框
    public static final  String EVENT_ID_CLICK_RTC_MEETING_START_ERROR_DIALOG_SHOW ="click_rtc_meeting_start_error_dialog_show";//视频会议展示弹框

    /**
     * A bare value with no prefix, used as given.
     */
    public static final String EVENT_ID_SCREENSHOT = "screenshot";
    /**
     * A different string from ReportEventId.EVENT_ID_REPORT_MEETING_VIDEO_INTERUPT, which begins
     * with report_. The same interruption can appear once under each group.
     */
    public static final String EVENT_ID_UPLOAD_MEETING_VIDEO_INTERUPT = "click_meeting_video_interupt"; // 视频会议中断
  }

  /**
   * Identifiers for events that report an outcome or a measurement rather than a tap: scan
   * results, applink use, call and meeting durations and interruptions, status changes, meeting
   * joins and file transfers. The class is final and holds only constants, so it works purely as a
   * namespace. Each value is report_ plus the topic.
   */
  public static final class ReportEventId {
    /**
     * 上报签到的二维码扫描是否成功
     */
    public static final String EVENT_ID_REPORT_SCHEME = "report_scheme"; // 二维码扫描是否成功

    /**
     * 用户是否打开过applink
     */
    public static final String EVENT_ID_REPORT_APPLINK = "report_applink"; // 用户是否打开过applink

    /**
     * 通话结束时长
     */
    public static final String EVENT_ID_REPORT_CALL_DURATION = "report_call_duration"; // 通话结束时长

    /**
     * 通话打断
     */
    public static final String EVENT_ID_REPORT_CALL_INTERUPT = "report_call_interupt"; // 通话打断

    /**
     * 视频会议中断
     */
    public static final String EVENT_ID_REPORT_MEETING_VIDEO_INTERUPT = "report_meeting_video_interupt"; // 视频会议中断

    /**
     * 视频会议结束时长
     */
    public static final String EVENT_ID_REPORT_MEETING_VIDEO_DURATION = "report_meeting_video_duration"; // 视频会议结束时长

    /**
     * 个人信息变化
     */
    public static final String EVENT_ID_REPORT_PERSONAL_STATUS_CHANGE = "report_persional_status_change"; //个人信息变化

    /**
     * Rtc视频会议
     */
    public static final String EVENT_ID_REPORT_RTC_MEETING_JOIN = "report_rtc_meeting_join"; //视频会议

    /**
     * 文件上传
     */
    public static final String EVENT_ID_REPORT_FILE_UPLOAD = "report_file_upload"; //文件上传

    /**
     * 文件下载
     */
    public static final String EVENT_ID_REPORT_FILE_DOWNLOAD = "report_file_download"; //文件下载


  }


}

/*
 * Holds only named int constants, which the class's own comments describe as request codes for
 * page jumps and their results; there is no state or behavior. All values are currently distinct,
 * but they are not listed in numeric order: 76, 45, 70–75 and 92–94 sit away from their
 * neighbours. So before adding a code, check the whole list for a clash, not just the adjacent
 * lines. Every value fits in 16 bits, the range androidx FragmentActivity accepts for request
 * codes.
 */
package cn.rongcloud.common;

/**
 * 页面跳转请求数据
 */
public class IntentRequestCode {

    /**
     * 0 is used here as an ordinary code like the others.
     */
    public static final int GROUP_CREATE = 0;
    /**
     * The 20s hold chat-related codes and the 30s group member and name changes.
     */
    public static final int CHAT_BACKGROUND = 10;
    public static final int CHAT_GROUP_CREATE = 20;
    public static final int CHAT_GROUP_QUIT = 21;
    public static final int CHAT_PRIVATE_TO_GROUP = 22;
    public static final int GROUP_REMOVE_MEMBER = 30;
    public static final int GROUP_CHANGE_NAME = 31;
    public static final int GROUP_ADD_MEMBER = 32;
    /**
     * 76 is listed here, but numerically it continues the 70–75 forwarding run that appears
     * further down.
     */
    public static final int GROUP_SELECT_MUTE_LIST = 76;
    //组信息页面更新个人信息
    public static final int SET_UPDATE_PERSONAL_INFO = 40;
    /**
     * 40–43 are personal, staff and user-detail codes; 45 (PHONE_CONTACTS) is declared separately
     * further down.
     */
    public static final int SET_STAFF_INFO = 41;
    public static final int SET_STAFF_ALIAS = 42;
    public static final int VIEW_USER_DETAIL = 43;
    /**
     * 50–55 cover contact searching and selection, message recall and QR search results.
     */
    public static final int SEARCH_ADD_CONTACT = 50;
    public static final int SELECT_CONTACT = 51;
    public static final int SELECT_CONVERSATION = 52;
    //撤回消息返回
    public static final int RECALL_BACK = 53;
    /**
     * 通过二维码扫描结果跳转对应搜索结果页面的请求值
     */
    public static final int SEARCH_DETAIL = 54;
    public static final int ADD_GROUP_MEMBER = 55;

    /**
     * 60 and 61 form a pair, one for the removal request and one for its completed result.
     */
    public static final int REMOVE_ITEMS = 60;
    public static final int REMOVED_OK = 61;

    /**
     * Out of order: 45 belongs numerically between 43 and 50.
     */
    public static final int PHONE_CONTACTS = 45;

    //搜索结果返回
    public static final int RESULT_BACK = 80;
    /**
     * 80–87 are search and forwarding results, listed before the 70–75 forwarding codes.
     */
    public static final int SELECT_CONTACT_CARD_BY_SEARCH = 81;
    public static final int FORWARD_SUCCESS = 82;
    public static final int FORWARD_RECALL_BACK = 83;
    public static final int TO_FORWARD_SELECT_ACTIVITY = 84;
    public static final int FORWARD_BACK_FROM_GROUP = 85;
    public static final int FORWARD_SUCCESS_RETURN = 86;
    public static final int FORWARD_BACK_NULL = 87;
    /**
     * 70–75 are declared after 80–87; keep the whole range in mind when picking a new number.
     */
    public static final int FORWARD_GROUP = 70;
    public static final int FORWARD_SELECTED = 71;
    public static final int FORWARD_NEW_GROUP = 72;
    public static final int FORWARD_MORE_CONTACT = 73;
    public static final int FORWARD_NEW_CONTACT = 74;
    public static final int GROUP_UPDATE_ALIAS = 75;

    /**
     * 组管理
     */
    public static final int GROUP_MANAGEMENT = 90;

    /**
     * 编辑群公告
     */
    public static final int CREATE_GROUP_NOTICE = 91;

    /**
     * 群管理设置群公告
     */
    public static final int CREATE_GROUP_NOTICE_SET = 94;

    /**
     * 转让群主
     */
    public static final int TRANSFER_GROUP_OWNER = 92;

    /**
     * 转让群主查找
     */
    public static final int TRANSFER_GROUP_OWNER_SEARCH = 93;

    /**
     * 邀请其他企业成员
     */
    public static final int REQUEST_SELECT_OTHER_COMPANY_MEMBER = 95;

    /**
     * 日程界面修改访客姓名
     */
    public static final int VISITOR_MODIFY_NAME = 100;

    /**
     * 日程删除人请求码
     */
    public static final int REQUEST_CODE_REMOVE_ITEMS = 101;

    /**
     * 日程添加人请求码
     */
    public static final int REQUEST_CODE_ADD_ITEMS = 102;

    /**
     * 日程选人
     */
    public static final int REQUEST_CODE_SELECT_MEMBERS = 103;

    /**
     * 检查权限是否获取
     */
    public static final int REQUEST_CODE_PERMISSION = 104;

    /**
     * 转发
     */
    public static final int REQUEST_CODE_FORWARD = 105;

    /**
     * 预览文件
     */
    public static final int REQUEST_CODE_PREVIEW_FILE = 106;

    /**
     * 日程页面刷新
     */
    public static final int REQUEST_CODE_SCHEDULE_UPDATE_UI = 108;

    /**
     * 展开选人
     */
    public static final int REQUEST_CODE_SELECT_MEMBERS_UNFOLD = 107;

    /**
     * 选择人物的请求码
     */
    public static final int REQ_CONTACT_SELECT_ITEMS = 111;

    /**
     * 搜索移除数据
     */
    public static final int REQ_CONTACT_REMOVE_ITEMS = 222;


    /**
     * 搜索数据
     */
    public static final int REQ_CONTACT_SEARCH_ITEMS = 333;

    /**
     * 安全密码设置
     */
    public static final int REQUEST_CODE_SAFETY_PWD_SET = 201;

    /**
     * 安全密码验证
     */
    public static final int REQUEST_CODE_SAFETY_PWD_VERIFY = 202;

    /**
     * 系統设置SystemSettingActivity 生物识别
     */
    public static final int REQUEST_CODE_SYSTEM_SETTTING_BIOMETRIC = 203;

    /**
     * 开始申请
     */
    public static final int REQUEST_CODE_JOB_TAG_APPLY = 204;

    /**
     * 创建自动回复
     */
    public static final int REQUEST_CODE_AUTO_REPLY_CREATE = 205;

    /**
     * 会话右侧弹窗
     */
    public static final int REQUEST_CODE_CHAT_MORE_WINDOW = 206;

    /**
     * 日历界面
     */
    public static final int REQUEST_CALENDAR_CODE = 1044;
}

/*
 * Holds app-wide constants and a few mutable static fields: intent extra keys, request codes,
 * page-type tags, timeouts and enum codes, grouped into nested static classes by feature. The only
 * code that runs is one static initializer, which fills a code-to-name map when the class is first
 * loaded. A screen that writes a value and the screen that reads it must use the same key string,
 * and several differently named constants share one string, so they address the same key. The
 * non-final fields and the maps are shared state seen by every caller in the process, and only the
 * three timestamp maps are concurrent collections.
 */
package cn.rongcloud.common;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All members are static, so the class works purely as a namespace, and a value assigned to a
 * mutable field is seen everywhere until it is reassigned.
 */
public class CommonConstant {

    /**
     * Static fields that are not final, like this one, can be reassigned at runtime by any code
     * and are read at each use. A static final String literal is compiled into the classes that
     * read it, so changing one takes effect there only after they are recompiled.
     */
    public static String WEB_NAME = "webName";
    public static String IS_SHARE = "isShare";
    public static String IS_FROM_OUT = "isFromOut";
    public static String INTENT_JOIN_RESULT = "join_result";
    public static String KEY_HOME_ACTION_KILL = "key_home_action_kill";
    public static String KEY_NEED_INIT_IM = "key_need_init_im";
    public static String LOGOUT = "logout";
    public static String LOGOUT_REASON_VALUE = "logout_reson_value";
    public static String RE_LOGIN = "reLogin";
    public static String REQUEST_CODE = "request_code";
    /**
     * These four target fields start as null and keep whatever was assigned last, so every reader
     * must handle null.
     */
    public static String targetUserId;
    public static String targetUserName;
    public static String targetUserAccount;
    public static String targetOrgId;
    /**
     * The static reference keeps the bitmap reachable until the field is reassigned or set to
     * null, and it starts as null.
     */
    public static Bitmap viewBitmap;
    //应用code对应名称
    public static HashMap<String, String> sAppCodeMap = new HashMap<>();

    static {
        // Runs once when the class is initialized. get returns null for any code not listed, so
        // callers must handle a miss. Codes 102 and 301 both map to approval_center_apply, so the
        // map cannot be inverted to a unique code. Ten of the fourteen values equal WebPageType
        // tags, for example 101 gives weekly, the same text as WEB_PAGE_TYPE_WEEKLY. Codes 100,
        // 104 and 112 map to Chinese labels instead, so 104 does not yield the inner tag. HashMap
        // is unsynchronized, so writes from several threads need outside coordination.
        sAppCodeMap.put("100", "考勤");
        sAppCodeMap.put("101", "weekly");
        sAppCodeMap.put("102", "approval_center_apply");
        sAppCodeMap.put("103", "cycle");
        sAppCodeMap.put("104", "内推");
        sAppCodeMap.put("105", "invoice");
        sAppCodeMap.put("106", "rules");
        sAppCodeMap.put("107", "moxueyuan");
        sAppCodeMap.put("108", "service_hotline");
        sAppCodeMap.put("109", "vpn");
        sAppCodeMap.put("110", "public_service");
        sAppCodeMap.put("111", "okr");
        sAppCodeMap.put("112", "信息安全");
        sAppCodeMap.put("301", "approval_center_apply");
    }

    /**
     * The limit of 5000 is a primitive compile-time constant, so it can serve as a switch label
     * and is inlined wherever it is read.
     */
    public static final int GROUP_MAX_COUNT = 5000;

    /**
     * The three timeouts share the value 10 but are separate constants, so changing one leaves the
     * other two unchanged. No unit is given here, and the code that consumes them decides it.
     */
    public static final int CONNECT_TIME_OUT = 10;
    public static final int READ_TIME_OUT = 10;
    public static final int WRITE_TIME_OUT = 10;
    //每次启动获取一次uniform permissions 的时间戳
    public static long uniformPermissionsUpdateTime  = 0l;
    /**
     * Each of these maps stores a Long per String key and is shared across threads.
     * ConcurrentHashMap allows concurrent get and put without outside locking, but it throws
     * NullPointerException on a null key or value. A get followed by a put is two steps and is not
     * atomic unless done with putIfAbsent or compute.
     */
    public static ConcurrentHashMap<String, Long> lastGetGroupTime = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, Long> lastGetUserTime = new ConcurrentHashMap<>();
    public static ConcurrentHashMap<String, Long> lastGetGroupUserInfoTime = new ConcurrentHashMap<>();

    /*
     连接VPN Activity请求码
     */
    public static final int REQ_CONNECT_VPN = 1;

    /*
     通知刷新web view Activity
     */
    public static final int REQ_REFRESH_WEB_PAGE = 2;

    /*
     调用h5侧方法返回刷新
     */
    public static final int REQ_H5_CALLBACK = 3;

    /*
        H5页面跳转：原生没有会外网   原生有会本地页面 例如：AiMinutes
     */
    public static final String SCHEME_FROM_AI_MINUTES = "AiMinutes";

    /*
     某些需要权限的web url（通常为外网地址），在使用前会尝试调会议模块的方法，后台会返回授权成功或失败，成功需要携带ticket
     */
    public static final String WEB_PAGE_NEED_TICKET = "need_ticket";
    /*
     某些需要连接vpn的web url，在使用前会尝试连接vpn，需要携带vpn信息进行连接
     */
    public static final String WEB_PAGE_NEED_VPN = "need_vpn";

    /**
     * web跳转传递过来相对URL时需要加上这个，标识不需要用默认URL作为前缀的
     */
    public static final String WEB_AI_TAG = "aiLingJiTag";


    //web页面相关intent key
    public static final String WEB_URL = "web_url";
    /**
     * The sender puts a value under one of these strings and the receiving screen reads it back
     * with the same string, so both sides must match exactly, including case.
     */
    public static final String WEB_PAGE_NAME = "web_page_name";
    public static final String WEB_PAGE_ID = "web_page_id";
    public static final String WEB_REQUEST_CODE = "web_request_code";
    public static final String WEB_PAGE_TYPE = "web_page_type";
    public static final String WEB_PUBLIC_SERVICE_ARTICLE_ID = "web_public_service_article_id";
    public static final String WEB_MESSAGE_UID = "web_message_uid";
    /**
     * The text meetingId also appears in MeetingConst.MEETINGID and MeetingConst.MEETING_ID, so
     * all three name one and the same extra.
     */
    public static final String WEB_MEETINGID = "meetingId";
    /**
     * Same text as ContactConst.USER_MDMCODE, so values put under either name collide.
     */
    public static final String WEB_MDMCODE = "mdmcode";
    // 跳转web的方法
    public static final String WEB_SCHEME_FROM = "web_scheme_from";


    /**
     * Groups page-type tags. Most are short lowercase words, but ACTION_VPN_TIPS_PAGE holds a
     * fully qualified class name as plain text. If that class is moved or renamed, this string
     * must be edited by hand, and the compiler will not report it.
     */
    public static class WebPageType {
        //VPN安装提示页面
         public static final String ACTION_VPN_TIPS_PAGE = "cn.rongcloud.rce.kit.ui.vpn.VpnInstallTipsActivity";

        //云文档url PAGE
        public static final String WEB_PAGE_TYPE_CLOUD_DOC = "cloud_doc";
        //scheme页面
        public static final String WEB_PAGE_TYPE_SCHEME = "scheme";
        //处理周计划的URL
        public static final String WEB_PAGE_TYPE_WEEKLY = "weekly";
        //处理审批 申请
        public static final String WEB_PAGE_TYPE_APPROVAL_CENTER_APPLY = "approval_center_apply";
        //处理审批待办
        public static final String WEB_PAGE_TYPE_APPROVAL_CENTER_TODO = "approval_center_todo";
        //处理周期计划的URL
        public static final String WEB_PAGE_TYPE_CYCLE = "cycle";
        //处理规章制度的URL
        public static final String WEB_PAGE_TYPE_RULES = "rules";
        //处理墨学园是URL
        public static final String WEB_PAGE_TYPE_MOXUEYUAN = "moxueyuan";
        //处理OKR
        public static final String WEB_PAGE_TYPE_WORKSPACE_OKR = "okr";
        //处理不区分外部的服务电话
        public static final String WEB_PAGE_TYPE_WORKSPACE_SERVICE_HOTLINE = "service_hotline";
        //处理区分外部的公共服务
        public static final String WEB_PAGE_TYPE_WORKSPACE_PUBLIC_SERVICE = "public_service";
        //处理票务管理
        public static final String WEB_PAGE_TYPE_WORKSPACE_INVOICE = "invoice";
        //处理区分外部的企业内推
        public static final String WEB_PAGE_TYPE_WORKSPACE_INNER = "inner";
        /*
          会议详情
         */
        public static final String WEB_PAGE_TYPE_MEETING_DETAILS = "meeting_details";

        /*
         会议签到二维码
         */
        public static final String WEB_PAGE_TYPE_MEETING_SIGN_QRCODE = "meeting_sign_qrcode";
        /**
         * 会议服务助手预约会议
         */
        public static final String WEB_PAGE_TYPE_MEETING_SUBSCRIBE = "meeting_subscribe";

        /*
         会议相关的文档列表 doc 分享链接，只供外部用户访问
         */
        public static final String WEB_PAGE_TYPE_MEETING_DOC = "meeting_doc";

        /*
         公众号文章web显示
         */
        public static final String WEB_PAGE_TYPE_PUBLIC_SERVICE = "public_service_details";

        /**
         * 个人名片
         */
        public static final String WEB_PAGE_TYPE_USER_HOME_PAGE = "user_home_page";


        /**
         * This is an Android package-name style identifier rather than a page tag. It is an
         * ordinary string, so nothing here checks that such a package exists.
         */
        public static final String VPN_ANYCONNECT = "com.cisco.anyconnect.vpn.android.avf";
    }

    /**
     * Keys for contact, group and selection screens. Final and non-final fields are mixed, and
     * only the final ones are inlined at compile time.
     */
    public static class ContactConst {

        public static String FAV_CONTACT_CHANGED = "favContactChanged";
        public static String FROM_FRIEND = "from_friend";

        public static String USER_INFO = "userInfo";
        public static String REMOVED = "removed";
        public static String ALL_MEMBER = "allMember";
        public static String IS_SELECT = "isSelect";
        public static String NAME = "name";
        /**
         * POSITION, ALIAS and PORTRAIT store uppercase text while most neighbours use camelCase.
         * Key lookup is case-sensitive, so the exact text matters.
         */
        public static String POSITION = "POSITION";
        public static String CONTACT = "contact";
        public static String ALIAS = "ALIAS";
        public static String PORTRAIT = "PORTRAIT";
        public static String PORTRAIT_EDIT = "PORTRAIT_EDIT";
        public static String USER_INFO_LIST = "userInfoList";
        public static String GROUP_MUTE_TYPE = "group_mute_type";
        public static String USER_ID = "userId";
        public static String GROUP_NOTICE = "groupNotice";
        /**
         * These three group keys are final, unlike most fields around them, so they are constant
         * expressions and can be used as String switch case labels.
         */
        public static final String GROUP_OWNER_ONLY = "group_owner_only";
        public static final String GROUP_OWNER_TRANSFER_SUCCESS = "group_owner_transfer_success";
        public static final String GROUP_DISMISS_SUCCESS = "group_dismiss_success";
        public static String GROUP_ID = "groupId";
        public static String USER_NAME = "USER_NAME";
        public static String USER_MDMCODE = "mdmcode";
        public static String USER_ALIAS = "USER_ALIAS";
        public static String HIDE_FULL_NAME = "user_detail_hide_full_name";
        public static final String ORIGIN_TITLE = "origin_title";
        public static final String GROUP_MEMBERS = "groupMembers";
        /**
         * The checked, uncheckable and selected-id keys each name a different extra, so a picker
         * reading one will not see data put under another.
         */
        public static final String INITIAL_CHECKED_IDS = "initialCheckedIds";
        public static final String UN_CHECKABLE_IDS = "uncheckableIds";
        public static final String SELECTED_CONTACT_IDS = "selectedContactIds";
        public static final String SELECTED_CONTACT_EXCLUDE_IDS = "selectedContactExcludeIds";
        public static final String UN_SELECTED_CONTACT_IDS = "unSelectedContactIds";
        public static final String SELECTED_CONTACT_CONTAINS_ME = "selectedContactContainsMe";
        public static final String SELECTED_CONTACT_GROUP_IDS = "selectedContactGroupIds";
        public static String SELECTED_REMOVE_BACK = "selectedRemoveContents";
        /**
         * SELECTED_TITLE holds title, the same text as ConversationConst.TITLE, so both names
         * address one key.
         */
        public static String SELECTED_TITLE = "title";
        public static String SELECTED_DISABLE_IDS = "selectedDisableContents";
        public static final String SELECTED_CONTACTS = "selectedContacts";
        public static final String SELECTED_DOCS = "selectedDocs";
        public static final String SELECTED_DOC_IDS = "selectedDocIds";
        public static final String CREATE_GROUP_SELECT_STAFFS = "createGroupSelectStaffIds";
        public static String SELECTED_GROUP_BACK = "selectedGroupContents";
        public static String SELECTED_ORGNIZATION_BACK = "selectedOrgnaizationContents";
        public static final String SELECTED_ABOUT_PAY_STAFF_CONTACT_IDS = "selectedAboutPayStaffContactIds";
        public static final String SELECTED_ABOUT_PAY_GROUP_CONTACT_IDS = "selectedAboutPayGroupContactIds";
        public static final String SELECTED_ABOUT_PAY_STAFF_INFORMATION_CONTACT_IDS = "selectedAboutPayStaffInformationContactIds";
        public static String SELECTED_STAFF_BACK = "selectedStaffContents";
        public static String SELECTED_UNFOLD = "selectedUnfold";
        public static String SELECTED_FROM = "selectedFrom";
        public static String SELECTED_CAN_REMOVE = "selectedCanRemove";
        public static String INVITE_PEOPLE_ID = "invitePeopleId";
        public static String IS_DEPARTMENT_GROUP = "is_department_group";
        //invite friend
        public static String INVITE_FRIENT_REQUEST_ID = "invite_friend_request_id";
        public static final String SELECT_PEOPLE_NUM_VALID = "selectedPeopleNumValid";

    }

    /**
     * 个人状态相关常亮
     */
    public static class PersonalStatusConst {
        //固定 的key
        public static String PERSONAL_STATUS_MODEL = "personalStatusModel";
        public static String PERSONAL_STATUS_OPERATE = "personalStatusOperate";
        public static String PERSONAL_STATUS_SELECTED_POSITION = "personalStatusSelectedPosition";
    }

    /**
     * 自动回复相关常量
     */
    public static class AutoReplyConst {
        //固定key的自动回复背景类
        public static String AUTO_REPLY_MODEL = "autoReplyModel";
        /**
         * The model, the model list, the model position and the selected position are four
         * separate extras, even though two of them may both carry an index.
         */
        public static String AUTO_REPLY_MODEL_LIST = "autoReplyModelList";
        public static String AUTO_REPLY_MODEL_POSITION = "autoReplyModelPosition";
        public static String AUTO_REPLY_OPERATE = "autoReplyOperate";
        public static String AUTO_REPLY_SELECTED_POSITION = "autoReplySelectedPosition";
    }

    /**
     * 会议
     */
    public static class MeetingConst {

        /**
         * MEETINGID is final and MEETING_ID is not, yet both hold meetingId. Reassigning
         * MEETING_ID at runtime would split them, while code compiled against MEETINGID keeps the
         * literal.
         */
        public static final String MEETINGID = "meetingId";
        public static final String MEETING_ACTION = "meeting_action";
        public static final String MEETING_ACTION_START_PRESENTATION = "meeting_action_start_presentation";
        public static final String MEETING_ACTION_STOP_PRESENTATION = "meeting_action_stop_presentation";
        public static String MEETING_FROM_FLOATBOX = "meeting_from_floatbox";
        public static String JOIN_MEETING_PWD = "join_meeting_pwd";//加入会议-密码

        public static String MEETING_NO = "meetingNo";
        public static String MEETING_ID = "meetingId";
        public static String PAGE_ID = "pageId";
        // 后台通知 以下 值，携带，转会议页面
        public static String MEETING_PEOPLE_HOST = "meeting_people_host";
        /**
         * Each participant attribute has its own key under a shared prefix, so several attributes
         * can travel in one bundle without clashing.
         */
        public static String MEETING_PEOPLE_NAME = "meeting_people_name";
        public static String MEETING_PEOPLE_ME_UUID = "meeting_people_me_uuid";
        public static String MEETING_PEOPLE_IS_AUDIO_MUTE = "meeting_people_is_audio_mute";
        public static String MEETING_PEOPLE_IS_VIDEO_MUTE = "meeting_people_is_video_mute";
        public static String MEETING_PEOPLE_IS_ME = "meeting_people_is_me";
        public static String MEETING_PEOPLE_IS_PRESENTING = "meeting_people_is_presenting";
        public static String MEETING_PATICIPANTS_STREAM_URL = "meeting_participants_stream_url";

        public static String I_AM_HOST = "isMeHost";
        public static String MEETING_START_INFO = "meeting_start_info";
        //修改会议页面 会议主题
        public static String MEETING_SUBJECT = "meeting_subject";



        public static String MEETING_FRONT_CAMERA = "meeting_front_camera";

        // 会议邀请的人ids
        public static String MEETING_INVITE_USER_IDS = "meeting_invite_user_ids";

        // 邀请给群成员
        public static String MEETING_INVITE_TO_GROUPID = "meeting_invite_to_groupid";
        //外部用户服务助手跳转的sourceID
        public static String MEETING_JOIN_FROM = "from";

        /**
         * actionbarTitle differs from ConversationConst.TITLE, which is title, so a title put
         * under one is not found under the other.
         */
        public static String ACTIONBAR_TITLE = "actionbarTitle";

    }

    /**
     * 二维码
     */
    public static class QRConst {
        /**
         * LOGIN_TOKEN and LOGIN_PLATFORM are separate keys, and QR_CODE_TYPE is the only non-final
         * member here.
         */
        public static final String QR_RESULT = "qr_result";
        public static String QR_CODE_TYPE = "QR_CODE_TYPE";
        public static final String LOGIN_TOKEN = "login_token";
        public static final String LOGIN_PLATFORM = "login_platform";
    }

    /**
     * The key text is the generic word participants, and any other constant given the same text
     * would address the same extra.
     */
    public static class LocationConst {
        public static final String LOCATION_REAL_PARTICIPANTS = "participants";
    }

    /**
     * 更新
     */
    public static class UpdateConst {
        public static final String APP_DOWNLOAD_VERSION = "app_download_version_info";
    }

    /**
     * 角标
     */
    public static class BadgeConst {
        /**
         * BADGE_NUMBER, CLASS_KEY and PACKAGE_KEY are key names, while CLASS_VALUE is a fully
         * qualified class name kept as text. Moving or renaming that activity without editing this
         * string leaves it pointing at a missing class, and the compiler will not report it.
         */
        public static final String BADGE_NUMBER = "badgenumber";
        public static final String CLASS_KEY = "class";
        public static final String CLASS_VALUE = "cn.rongcloud.rce.kit.ui.SplashActivity";
        public static final String PACKAGE_KEY = "package";
    }

    /**
     * 会话相关常量
     */
    public static class ConversationConst {
        public static String SHOW_INCOMING_FLOAT_BOX = "ShowIncomingFloatBox";
        /**
         * 群成员选择来源
         */
        public static String GROUP_MEMBERS_SELECT_FROM = "fromJs";
        /**
         * The two source values for group member selection differ, one short and one dotted, so a
         * comparison against one never matches the other.
         */
        public static String GROUP_MEMBERS_SELECT_FROM_IM_CONTACT = "im.contact.selectGroupMembers";


        //基础常量
        public static String CONVERSATION_TYPE = "conversationType";
        //使用Conversation类传递信息
        public static String CONVERSATION = "conversation";
        /**
         * MESSAGE, MESSAGE_CONTENT, PROGRESS and MESSAGE_ID use capitalized text. For example,
         * MESSAGE is Message while ForwardConst.FORWARD_MESSAGE is message, so the two are
         * distinct keys.
         */
        public static String READ_RECEIPT_INFO = "readReceiptInfo";
        public static String PAGE = "page";
        public static String MESSAGE = "Message";
        public static String MESSAGE_CONTENT = "MessageContent";
        public static String USER_STATE = "userState";
        public static String PROGRESS = "Progress";
        public static String MESSAGE_ID = "MessageId";
        public static String SENDER_USERID = "senderUserId";

        public static String CAN_CHECK_MORE = "can_check_more";
        public static String DELETE_CONVERSATION = "delete_conversation";
        public static String DRAFT = "draft";

        //群会话扩展键值对
        public static String GROUP_INFO = "groupInfo";
        //群名称
        public static String GROUP_NAME = "groupName";
        //临时群群名
        public static String GROUP_ALIAS = "groupAlias";
        //群头像
        public static String GROUP_PORTRAIT = "groupPortrait";
        //群成员数量
        public static String GROUP_MEMBER_SIZE = "groupMemberSize";
        //选中群成员传值的列表
        public static String GROUP_MEMBERS_SELECT_LIST = "selectGroupMembersList";

        //用户信息传值
        public static String USER_STAFF_INFO = "user_staff_info";


        //文件
        public static String FILE_MESSAGE = "FileMessage";
        public static String CAN_DOWNLOAD = "can_download";

        //位置
        public static String LOCATION_ARRAY = "location_array";
        public static String GROUP_DESCRIBE = "groupDescribe";
        public static String USER_TYPE_NAME = "userTypeName";
        public static String GROUP_IS_MULTI = "isMulti";

        public static String TITLE = "title";
        /**
         * TARGET_ID holds targetId while ForwardConst.FORWARD_TARGET_ID holds target_id, so data
         * written under one is not visible under the other.
         */
        public static String TARGET_ID = "targetId";
        public static String WEB_FROM = "fromOrigin";
        /**
         * URL is uppercase text and differs from the top-level WEB_URL key, which is web_url.
         */
        public static String URL = "URL";
        public static String OBJ_NAME = "objName";

        /**
         * Each T5T key is its own extra, and the text does not always follow the constant name.
         * T5T_TYPE_NAME holds t5tReference and T5T_TAB holds chatT5tTab.
         */
        public static String T5T_TYPE = "t5tType";
        public static String T5T_TEXT = "t5tText";
        public static String T5T_FROM = "t5tFrom";
        public static String T5T_TAB = "chatT5tTab";
        public static String T5T_DISPLAYINDEX = "t5tDisplayIndex";
        public static String T5T_ID = "t5tId";
        public static String T5T_TYPE_NAME = "t5tReference";
        public static String MEMBER_COUNT = "memberCount";

        /**
         * The report id and sub-item id are kept apart from T5T_ID, so three different id extras
         * can be passed together.
         */
        public static String T5T_REPORTID = "t5tReportId";
        public static String T5T_SUBITEMID = "t5tSubItemId";

        /**
         * The enum has one constant with ordinal 0. Inserting constants before it would change
         * that ordinal for any code that stores ordinals.
         */
        public enum Page {
            CONVERSATION_LIST_LONGCLICK,
        }


    }

    /**
     * 常規設置 固定key
     */
    public static class SettingConst {
        //开启指纹验证
        public static String SETTING_START_FINGER = "setting_start_finger";

    }

    /**
     * 公众号常量
     */
    public static class PublicServiceConst {
        //开发环境调试公众号时间
        public static final long BEFORE_TIME_DEBUG = 1657468800000L;
        //UAT预生产环境公众号时间
        public static final long BEFORE_TIME_RELEASE = 1661443200000L;
    }

    /**
     * These picker keys go with the three enums below. Each enum carries its own int in value, and
     * that is the number to store when an int is needed, rather than ordinal().
     */
    public static class PickConst {
        public static String SELECT_MODE = "selectMode";
        public static String SELECT_BACK_MODE = "selectBackMode";
        public static String PICK_TYPE = "pickType";

        //设置显示的数据来源
        public enum PickType {
            COMMON(0),//默认为通讯录常规方式
            MEETING(1);
            /**
             * Here value equals the ordinal: COMMON is 0 and MEETING is 1.
             */
            public final int value;

            PickType(int type) {
                value = type;
            }
        }

        //选择模式：单选、多选皆可
        public enum SelectMode {
            SINGLE(0),//仅支持单选
            MULTI(1),//仅支持多选
            BOTH(2);//都支持
            /**
             * SINGLE, MULTI and BOTH carry 0, 1 and 2, matching their ordinals. Inserting a
             * constant in the middle would shift the ordinals but not these explicit values.
             */
            public final int value;

            SelectMode(int i) {
                value = i;
            }
        }

        //返回值为处理个人还是会话
        public enum SelectBackMode {
            /**
             * Unlike the enums above, these values start at 1. STAFF has ordinal 0 but value 1,
             * and CONVERSATION has ordinal 1 but value 2, so turning an int back into a constant
             * must search by value rather than index into values().
             */
            STAFF(1),
            CONVERSATION(2);
            public final int value;

            SelectBackMode(int type) {
                value = type;
            }
        }
    }

    /**
     * 转发时一些设置
     */
    public static class ForwardConst {
        //公共 string
        public static String FORWARD_MESSAGE = "message";
        /**
         * message, message_gson and message_list are three separate keys, so a receiver must read
         * whichever one the sender used.
         */
        public static String FORWARD_MESSAGE_GSON = "message_gson";
        public static String FORWARD_MESSAGE_LIST = "message_list";
        /**
         * conversation_type differs from ConversationConst.CONVERSATION_TYPE, which is
         * conversationType, so the two cannot be swapped.
         */
        public static String FORWARD_CONVERSATION_TYPE = "conversation_type";
        public static String FORWARD_TARGET_ID = "target_id";
        public static String FORWARD_RESULT_TARGETS = "forward_result_targets";
        /**
         * IS_FORWARD and FROM_FORWARD are distinct keys, isForward and fromForward.
         */
        public static String IS_FORWARD = "isForward";
        //合并转发记录的索引值
        public static String COMBINE_INDEX = "CombineIndex";
        public static String FROM_FORWARD = "fromForward";
        //推送的内容
        public static String PUSH_CONTENT = "push_content";

        //是否第一次由转发进入联系人界面，只有第一次进入联系人界面才可以自动生成会话，不能反复生成
        public static String FROM_FORWARD_GROUP = "from_forward_first";

        // 创建聊天页面时的一些设置
        public static String ADD_NEW_CONTACT_TO_GROUP = "add_new_contact_to_group";
        public static String CREATE_NEW_CHAT = "create_new_chat";
        // 单条转发标示
        public static String SINGLE_FORWARD = "single_transmit";

        /**
         * invitee选择类型
         * 默认为人员选择
         */
        public enum InviteeType {
            /**
             * The values are USER 0, GROUP 1 and ORGNIZATION 2, which agree with the ordinals. If
             * the constants are reordered, the explicit ints stay fixed while the ordinals move.
             */
            USER(0),//人员
            GROUP(1),//群组
            ORGNIZATION(2);//组织结构

            public final int value;

            InviteeType(int i) {
                value = i;
            }
        }

        /**
         * The robot exclusion list, group id limit and maximum count each use their own key text,
         * so all three can be passed together.
         */
        public static String EXCEPT_ROBOT_IDS = "except_robot_ids";

        public static String GROUP_IDS_LIMIT = "group_ids_limit";

        public static String GROUP_IDS_MAX_COUNT = "group_ids_max_count";

        /**
         * isMultiSelect is camelCase while the is_from keys below use snake_case, and only the
         * exact text matters to a lookup.
         */
        public static String IS_MULTI_SELECT = "isMultiSelect";
        public static String IS_FROM_ONLINE_MEETING = "is_from_online_meeting";
        public static String IS_FROM_ONLINE_MEETING_PARTICIPANT_LIST = "is_from_online_meeting_participant_list";

        // 二维码上群
        public static String IS_FROM_QRCODE_GROUP = "is_from_qrcode_group";

        // 朋友圈
        public static String IS_FROM_MOMENT = "is_from_moment";


        // 群组人员id ，群主选择接替人（先过滤出该群下人员，然后排除自己，在这些人员中选择接替人）
        public static String GROUP_MEMBER_IDS = "group_member_ids";
    }

    /**
     * SHORTCUTS_NAME is one key. The two constants after it hold the different texts qrcodeScan
     * and personalQr, so a comparison against one never matches the other.
     */
    public static class ShortCuts {
        public static final String SHORTCUTS_NAME = "shortcuts_name";
        public static final String SHORTCUTS_NAME_QRCODE_SCAN = "qrcodeScan";
        public static final String SHORTCUTS_NAME_PERSONAL_QRCODE = "personalQr";
    }



}

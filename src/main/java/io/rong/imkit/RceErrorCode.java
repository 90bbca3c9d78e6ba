/*
 * Maps integer error codes to enum constants that each carry a numeric code and a display message,
 * some in Chinese and some in English. Callers turn a raw code into a constant with valueOf(int),
 * or with valueOf(int, String) to replace its message as well, and then read getValue and
 * getMessage. The code and msg fields belong to the shared enum singletons, so a lookup that
 * rewrites them changes what every other holder of that constant sees afterward. Several codes are
 * declared by more than one constant, and lookup returns whichever is declared first.
 */
package io.rong.imkit;

public enum RceErrorCode {

    /**
     * Lookup falls back to this constant for any code no constant declares, and overwrites its -1
     * with that code, so -1 is its value only until the first unmatched lookup.
     */
    UNKNOWN(-1, "unknown"),
    TASK_DISPATCHER_NULL(-2, "taskDispatcher is null"),

    NO_NEW_VERSION(12103, "没有新版本"),
    OVER_EXPRESSION_COLLECT_ALLOWED_NUM(21000, "表情数量最多为100个"),
    UNSUPPORTED_DATA_FORMAT(21001, "添加失败"),
    DATA_SIZE_TOO_LARGE(21002, "添加失败"),
    DATA_WIDTH_TOO_LARGE(21003, "添加失败"),
    GET_IMAGE_FROM_INTERNET_ERROR(21005, "读取图片出错"),
    HAVE_COLLECT_THIS_EXPRESSION(21006, "已添加"),
    UPLOAD_S3_ERROR(21007, "上传失败"),
    THE_ONE_HAVE_BEEN_DELETED(21008, "该表情已被删除"),
    DELETE_FAIL(21009, "操作失败"),
    GET_BASE64_ERROR(21010, "获取图片的base64字符串出错"),
    DO_NOT_GET_IMAGE_URL(21011, "参数不完整，未获取到图片链接"),
    THE_REQUEST_FILE_NOT_EXIST(21012, "访问的文件不存在"),
    /**
     * 12602 sits among the 21xxx codes; position matters to lookup only among duplicates, because
     * valueOf compares codes one by one.
     */
    RCEC_FAV_CONTENT_TOO_MAX(12602, "设置失败，仅支持收藏5000字以内的消息"),


    GETWAY_SUCCESS(0, "成功"),

    /**
     * 10301 also appears on GETWAY_RCE_CHECKOUT_NOT_PASS further down; valueOf(10301) returns this
     * constant because the scan stops at the first match in declaration order.
     */
    GETWAY_NO_LOGIN(10301, "访问异常，请稍后再试"),


    /**
     * Shares 10130 with GETWAY_SEND_MSG_CODE_ERROR, so a lookup of 10130 yields this constant and
     * the image-code message, never the SMS one.
     */
    GETWAY_IMAGE_CODE_FALSE(10130, "图形验证码错误，请重新输入"),
    GETWAY_SEND_MSG_CODE_TOO_FREQUENTLY(10241, "短信验证码发送频繁，请稍后重试"),
    GETWAY_SYSTEM_ERROR(20001, "系统内部错误"),
    GETWAY_MOBILE_NO_EXIST(10220, "手机号非HR预留，请联系HRBP确认并重新输入"),
    GETWAY_TOKEN_INVALIDITY(10230, "登录失败，请重试"),


    GETWAY_RCE_CHECKOUT_NOT_PASS(10301, "访问异常，请稍后再试"),
    GETWAY_USER_ACCOUNT_NOT_EXIST(12001, "用户账号异常"),
    GETWAY_USER_ACCOUNT_STOP_USING(12003, "用户账号异常"),
    GETWAY_SUBAPP_NO_AUTH(12002, "应用权限异常"),
    GETWAY_SSO_OR_IM_AUTHENTICATION_SERVICE_FAILURE(32001, "sso 或 im 认证服务故障"),

    /**
     * These three reuse 10130, 10241 and 10220 from the constants above, so valueOf can never
     * return them; they are reachable only by naming the constant directly.
     */
    GETWAY_SEND_MSG_CODE_ERROR(10130, "手机验证码错误，请重新输入"),
    GETWAY_LOGIN_FAILURE_TOO_MUCH(10241, "您今天获取验证码次数已用完，请明天重试"),
    GETWAY_USER_EXCEPTION_ABOUT_MOBILE(10220, "手机号非HR预留，请联系HRBP确认并重新输入"),


    GETWAY_USER_EXCEPTION_ABOUT_EMAIL_MATCH_MULTIPLE_PEOPLE(12004, "邮箱匹配到多个用户，请联系 HRBP"),


    ONLINE_MEETING_ROOM_NO_IDLE(1602, "当前会议室被占用"),


    /**
     * Its code 0 equals GETWAY_SUCCESS, so valueOf(0) returns GETWAY_SUCCESS and not this
     * constant.
     */
    ONLINE_MEETING_ROOM_NEED_PWD(0, "当前会议室需要密码"),


    ONLINE_MEETING_RESOURCE_OVER(20310, "系统资源耗尽"),


    //特别关注错误码

    SPECIAL_ATTENTION_FOLLOWED_BY(28042, "已在关注列表，请勿重复添加"),

    SPECIAL_ATTENTION_NO_CHECK_MESSAGE(28043, "未查询到关注信息"),

    /**
     * Shares 28043 with SPECIAL_ATTENTION_NO_CHECK_MESSAGE, which is declared first and wins in
     * valueOf.
     */
    SPECIAL_ATTENTION_NO_CHANGE(28043, "记录未发生变化"),

    SUCCESS(10000, "success"),
    NOT_PERMITTED(10001, "not permitted"),
    NOT_SUPPORT(10002, "not support"),
    MISC_FAILURE(10003, "misc failure"),
    NOT_IMPLEMENT(10004, "not implement"),
    RONG_SERVER_FAILURE(10005, "rong server failure"),
    INVALID_PARAMETER(10006, "invalid parameter"),
    NOT_MODIFIED(10007, "not modified"),


    USER_NOT_FOUND(10100, "user not found"),
    USER_USERNAME_PASSWORD_NOT_MATCH(10101, "username and password not match"),
    USER_UNAUTHORIZED(10102, "unauthorized"),
    USER_PASSWORD_FORMAT_ERROR(10103, "password format error"),

    USER_NICKNAME_EMPTY(10104, "nickname cannot be empty"),
    USER_NICKNAME_TOO_LONG(10105, "nickname too long"),
    USER_PORTRAIT_URL_EMPTY(10106, "portrait url cannot be empty"),
    USER_PORTRAIT_URL_TOO_LONG(10107, "portrait url too long"),
    USER_NO_LOGIN(10108, "no login"),

    USER_EMPTY_USERNAME(10109, "empty username"),
    USER_EMPTY_PASSWORD(10110, "empty password"),
    USER_DISABLED(10111, "user has been forbidden"),
    USER_GET_IM_TOKEN_FAILURE(10112, "get im token failure"),
    USER_ID_EMPTY(10113, "user Id cannot be empty"),
    USER_PASSWORD_EMPTY(10114, "password cannot be empty"),

    USER_INVALID_PHONE_NUMBER(10115, "invalid phone number"),
    USER_SEND_CODE_OVER_FREQUENCY(10116, "send code over frequency"),
    USER_VERIFY_CODE_OVER_TIME(10117, "verify code over time"),
    USER_NOT_SEND_CODE(10118, "not send code yet"),
    USER_NOT_VERIFY_CODE(10119, "not verify code yet"),
    USER_VERIFY_CODE_ERROR(10120, "verify code error"),

    USER_EXIST(10121, "user exist"),
    USER_BLOCKED(10122, "user blocked by admin"),

    USER_OLD_PASSWORD_INVALID(10126, "old password invalid"),
    USER_NAME_INVALID_FORMAT(10127, "name invalid format"),
    USER_ACCOUNT_LOCKED(10128, "account is locked"),

    EAB_DEPART_NOT_FOUND(10200, "department not found"),
    EAB_NAME_EMPTY(10201, "department name cannot be empty"),
    EAB_INVALID_DEPART_ID(10202, "invalid department id"),
    EAB_PARENT_DEPART_NOT_FOUND(10203, "parent department not found"),
    EAB_INVALID_CREATOR_ID(10204, "invalid creator id"),
    EAB_CREATOR_NOT_FOUND(10205, "creator not found"),
    EAB_INVALID_MANAGER_ID(10206, "invalid manager id"),
    EAB_MANAGER_NOT_FOUND(10207, "manager not found"),
    EAB_INVALID_DEPART_MEMBER_ID(10208, "invalid depart member id"),
    EAB_DEPART_MEMBER_NOT_FOUND(10209, "depart member not found"),
    EAB_DEPART_EXISTED_UID(10210, "existed department uid"),

    CONTACT_NOT_FOUND(10400, "contact not found"),
    CONTACT_INVALID_ID(10401, "invalid contact id"),

    STAFF_NOT_FOUND(10500, "staff not found"),
    STAFF_USERNAME_EMPTY(10501, "username cannot be empty"),
    STAFF_USERNAME_EXISTED(10502, "username existed"),
    STAFF_EMAIL_EMPTY(10503, "email cannot be empty"),
    STAFF_EMAIL_EXISTED(10504, "email existed"),
    STAFF_INVALID_ID(10505, "invalid staff id"),
    STAFF_EXISTED_UID(10506, "existed staff uid"),
    STAFF_SUPERVISOR_NOT_FOUND(10507, "supervisor not found"),
    STAFF_MOBILE_EMPTY(10508, "mobile cannot be empty"),
    STAFF_MOBILE_EXISTED(10509, "mobile existed"),
    STAFF_NO_VALID_UID(10510, "no valid uid"),
    STAFF_IS_DELETED(10511, "staff is deleted"),

    GROUP_NOT_FOUND(10600, "group not found"),
    GROUP_NAME_EMPTY(10601, "group name cannot be empty"),
    GROUP_NAME_TOO_LONG(10602, "group name too long"),
    GROUP_MEMBER_TO_MAX(10603, "member up to maximum"),
    GROUP_NUMBER_TO_MAX(10604, "group number up to maximum"),
    GROUP_MEMBER_NOT_FOUND(10605, "group member not found"),
    GROUP_MEMBER_EXISTS(10606, "group member has existed"),
    GROUP_INVALID_ID(10607, "invalid group id"),
    GROUP_INVALID_MEMBER_ID(10608, "invalid group member id"),
    GROUP_MAPPING_DEPART_NOT_FOUND(10609, "mapping depart not found"),
    GROUP_INVALID_MAPPING_DEPART_ID(10610, "invalid mapping depart id"),
    GROUP_NO_TYPE(10611, "lack of group type"),
    GROUP_EXISTED_UID(10612, "existed group uid"),
    GROUP_OFFICIAL_GROUP_EXISTS(10613, "official group has existed"),
    GROUP_MAPPING_COMPANY_NOT_FOUND(10614, "mapping company not found"),
    GROUP_INVALID_MAPPING_COMPANY_ID(10615, "invalid mapping company id"),
    GROUP_NOTICE_NOT_FOUND(10639, "group notice not found"),
    GROUP_OPERATION_MANAGER_ONLY(10626, "group operation manager only"),
    GROUP_HAS_DELETED(10641, "group has deleted"),
    GROUP_STAFF_NOT_IN_GROUP(10630, "current staff not in group"),

    COMPANY_NOT_FOUND(10700, "company not found"),
    COMPANY_INVALID_ID(10701, "invalid company id"),
    COMPANY_EXISTED_UID(10702, "existed company uid"),
    COMPANY_EMPTY_NAME(10703, "empty company name"),
    COMPANY_EMPTY_FULLNAME(10704, "empty company fullname"),
    COMPANY_EMPTY_GROUP_NAME(10705, "empty company group name"),
    COMPANY_EXISTED_OFFICIAL_GROUP(10706, "existed official group"),
    COMPANY_NO_OFFICIAL_GROUP(10707, "no official group"),

    FAV_GROUP_INVALID_ID(10800, "invalid favorite group id"),
    FAV_GROUP_MAPPING_GROUP_NOT_FOUND(10801, "mapping group not found"),
    FAV_GROUP_NOT_EXISTED(10802, "favorite group not existed"),

    FAV_CONTACT_MAPPING_STAFF_NOT_FOUND(10900, "mapping staff not found"),
    FAV_CONTACT_NOT_EXISTED(10901, "favorite contact not existed"),

    USER_SETTING_NOT_FOUND_SCOPE(11000, "not found scope"),
    USER_SETTING__NOT_FOUND_NAME(11001, "not found name"),


    PRESENCE_INVALID_TOPIC(12000, "invalid topic"),


    DEVICES_LOCKED(12302, "The device is locked"),


    /**
     * QRCODE_LOGIN_TOKEN_TIMEOUT repeats USER_BLOCKED's 10122, so valueOf(10122) returns
     * USER_BLOCKED; 10123 and 10124 are unique and resolve to the two constants below.
     */
    QRCODE_LOGIN_TOKEN_TIMEOUT(10122, "login token timeout"),
    QRCODE_LOGIN_TOKEN_INVALID(10123, "login token invalid"),
    QRCODE_LOGIN_TOKEN_POLLING(10124, "login token polling"),
    CONFERENCE_NO_PARTICIPANT(11500, "No participant"),
    CONFERENCE_GROUP_NOT_EXIST(11501, "group not exist"),
    CONFERENCE_MEMBER_BUSY(11502, "member busy"),
    CONFERENCE_NOT_EXIST(11503, "conference not exist"),
    CONFERENCE_OPERATION_NOT_ALLOWED(11504, "operation not allowed"),
    CONFERENCE_CONFERENCE_NOT_EXIST(11505, "operation not allowed"),
    CONFERENCE_MEMBER_NOT_IN_GROUP(11506, "member not in group"),
    CONFERENCE_REMOTE_ERROR(11507, "remote error"),

    //值班
    DUTY_NOT_FOUND(13000, "duty not found"),


    ARGUMENT_ERROR(30000, "argument error"),

    NETWORK_ERROR(40000, "网络不可用"),
    NEED_VPN_ERROR(50000, "请连接VPN访问内网"),
    REDIRECT_NONE(50001, "不是重定向链接"),
    REDIRECT_URL_NONE(50002, "链接不存在"),


    /**
     * 关于陌生人错误码
     */
    FRIEND_CAN_NOT_ADD_SELF(10400, "can not add yourself"),
    /**
     * The friend codes 10400 and 10401 duplicate CONTACT_NOT_FOUND and CONTACT_INVALID_ID, which
     * come first, so valueOf maps them to the contact constants; 10402 to 10404 resolve to friend
     * constants.
     */
    FRIEND_REQUEST_NOT_EXIST(10401, "request not exist"),
    FRIEND_NOT_FOUND(10402, "friend not found"),
    FRIEND_REQUEST_TIMEOUT(10403, "request is timeout"),
    FRIEND_ALREADY_CREATED(10404, "friendship is created"),

    /**
     * 12000 is also PRESENCE_INVALID_TOPIC, declared earlier, which valueOf returns instead.
     */
    PIN_GET_LIST_FROM_DB_ERROR(12000,"read pin data from db error"),   //查询本地数据库错误
    PIN_NOT_IN_RECEIVER_LIST(11400,"not in receiver list"),
    PIN_NOT_THE_CREATOR(11401,"not the creator of the pin"),
    PIN_NOT_CONFIRMED(11402,"not confirmed"),
    PIN_NOT_EXIST(11403,"pin has been deleted"),
    PIN_ALREADY_SENT(11404,"pin has been sent"),
    PIN_NOT_SEND(11405,"pin still not send"),

    /**
     * 12001, 12002 and 12003 here all repeat codes of the GETWAY_USER_ACCOUNT and GETWAY_SUBAPP
     * constants near the top, so a lookup by number returns those constants and their messages
     * rather than these database and cache ones.
     */
    DB_VALID(12001,"数据库无法打开"),

    USER_CACHE_VALID(12002,"用户缓存失效"),

    DB_NO_EXIST(12003,"数据库不存在");

    /**
     * Not final: valueOf assigns it for UNKNOWN, and the two-argument valueOf assigns msg for
     * whatever constant it resolves.
     */
    private int code;
    private String msg;

    RceErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getValue() {
        return code;
    }

    public String getMessage() {
        return msg;
    }

    /**
     * Scans values() in declaration order, so with duplicated codes the earliest constant wins and
     * reordering the list changes results; each call walks the whole list in the worst case and
     * gets a fresh array copy from values().
     */
    public static RceErrorCode valueOf(int code) {
        for (RceErrorCode code1 : RceErrorCode.values()) {
            if (code == code1.getValue()) {
                return code1;
            }
        }
        // unmatched codes are reported through UNKNOWN, carrying the given code
        RceErrorCode code1 = UNKNOWN;
        // The assignment is on the single shared UNKNOWN instance: after valueOf(99999),
        // UNKNOWN.getValue() returns 99999 everywhere, and a later valueOf(99999) matches UNKNOWN
        // inside the loop instead of reaching this line; its message stays whatever was last set.
        code1.code = code;
        return code1;
    }

    /**
     * Resolves the constant as above, then replaces its message; because enum constants are
     * singletons, the new text persists for all later getMessage calls on that constant. Example:
     * valueOf(10000, "ok") returns SUCCESS, and from then on SUCCESS.getMessage() is "ok". An
     * unmatched code goes to UNKNOWN, so both its code and its message are overwritten.
     */
    public static RceErrorCode valueOf(int code, String msg) {
        RceErrorCode code1 = RceErrorCode.valueOf(code);
        code1.msg = msg;
        return code1;
    }

    @Override
    public String toString() {
        // Replaces the enum's default name-based text, so logging or string concatenation shows
        // the current code and message rather than the constant name; name() still gives the
        // identifier.
        return "RceErrorCode{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                '}';
    }
}

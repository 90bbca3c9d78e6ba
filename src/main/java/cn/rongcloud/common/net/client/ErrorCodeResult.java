package cn.rongcloud.common.net.client;

/**
 * 错误返回码
 *
 */
public enum ErrorCodeResult {
    /**
     * Fallback for valueOf(int). Its errorCode reads -1 only until the first unmatched lookup
     * overwrites it.
     */
    UNKNOWN(-1, "unknown"),
    TASK_DISPATCHER_NULL(-2, "taskDispatcher is null"),
    DB_VALID(-3, "database is error"),
    RESPONSE_NULL(999, "response is null"),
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
     * 0 is reused by ONLINE_MEETING_ROOM_NEED_PWD. valueOf(0) returns this constant because it is
     * declared first.
     */
    GETWAY_SUCCESS(0, "成功"),
    /**
     * 10301 is reused by GETWAY_RCE_CHECKOUT_NOT_PASS. Declaration order decides, so
     * valueOf(10301) returns this constant.
     */
    GETWAY_NO_LOGIN(10301, "登录超时，请重新登录"),
    /**
     * 10130 is reused by GETWAY_SEND_MSG_CODE_ERROR. valueOf(10130) returns this constant.
     */
    GETWAY_IMAGE_CODE_FALSE(10130, "图形验证码错误，请重新输入"),
    /**
     * 10241 is reused by GETWAY_LOGIN_FAILURE_TOO_MUCH. valueOf(10241) returns this constant.
     */
    GETWAY_SEND_MSG_CODE_TOO_FREQUENTLY(10241, "短信验证码发送频繁，请稍后重试"),
    GETWAY_SYSTEM_ERROR(20001, "系统内部错误"),
    /**
     * 10220 is reused by GETWAY_USER_EXCEPTION_ABOUT_MOBILE with the same message. valueOf(10220)
     * returns this constant.
     */
    GETWAY_MOBILE_NO_EXIST(10220, "手机号非HR预留，请联系HRBP确认并重新输入"),
    KICK_OFF_BY_SERVER(99999, "强制下线"),
    GETWAY_TOKEN_INVALIDITY(10230, "登录失败，请重试"),
    /**
     * Shares 10301 with GETWAY_NO_LOGIN, so valueOf never returns it. Only a direct reference
     * yields it.
     */
    GETWAY_RCE_CHECKOUT_NOT_PASS(10301, "访问异常，请稍后再试"),
    GETWAY_USER_ACCOUNT_NOT_EXIST(12001, "用户账号异常"),
    GETWAY_USER_ACCOUNT_STOP_USING(12003, "用户账号异常"),

    /**
     * Shares 10130 with GETWAY_IMAGE_CODE_FALSE, so valueOf never returns it.
     */
    GETWAY_SEND_MSG_CODE_ERROR(10130, "手机验证码错误，请重新输入"),
    /**
     * Shares 10241 with GETWAY_SEND_MSG_CODE_TOO_FREQUENTLY, so valueOf never returns it.
     */
    GETWAY_LOGIN_FAILURE_TOO_MUCH(10241, "您今天获取验证码次数已用完，请明天重试"),
    /**
     * Shares 10220 with GETWAY_MOBILE_NO_EXIST, so valueOf never returns it.
     */
    GETWAY_USER_EXCEPTION_ABOUT_MOBILE(10220, "手机号非HR预留，请联系HRBP确认并重新输入"),
    GETWAY_USER_EXCEPTION_ABOUT_EMAIL_MATCH_MULTIPLE_PEOPLE(12004, "邮箱匹配到多个用户，请联系 HRBP"),

    ONLINE_MEETING_ROOM_NO_IDLE(1602, "当前会议室被占用"),
    /**
     * Shares 0 with GETWAY_SUCCESS, so valueOf(0) never returns it. Only a direct reference yields
     * it.
     */
    ONLINE_MEETING_ROOM_NEED_PWD(0, "当前会议室需要密码"),
    ONLINE_MEETING_RESOURCE_OVER(20310, "系统资源耗尽"),

    /**
     * 10000 	OK 	成功
     */
    SUCCESS(10000, "success"),
    /**
     * 10001 	Not permitted 	无权限
     */
    NOT_PERMITTED(10001, "not permitted"),
    /**
     * 10002 	Not support 	不支持此操作
     */
    NOT_SUPPORT(10002, "not support"),
    /**
     * 10003 	MISC_FAILURE 	内部错误
     */
    MISC_FAILURE(10003, "misc failure"),
    /**
     * 10004 	NOT_IMPLEMENT 	未实现
     */
    NOT_IMPLEMENT(10004, "not implement"),
    /**
     * 10005 	Rong server failure 	融云服务器错误
     */
    RONG_SERVER_FAILURE(10005, "rong server failure"),
    /**
     * 10006 	INVALID_PARAMETER 	参数错误
     */
    INVALID_PARAMETER(10006, "invalid parameter"),
    /**
     * 10007 	Not modified 	数据未改变
     */
    NOT_MODIFIED(10007, "not modified"),

    /**
     * 10100 	user not found 	用户未找到
     */
    USER_NOT_FOUND(10100, "user not found"),
    /**
     * 10101 	username and password not match 	账号密码不匹配
     */
    USER_USERNAME_PASSWORD_NOT_MATCH(10101, "username and password not match"),
    /**
     * 10102 	unauthorized 	未授权
     */
    USER_UNAUTHORIZED(10102, "unauthorized"),
    /**
     * 10103 	password format error 	新密码格式错误
     */
    USER_PASSWORD_FORMAT_ERROR(10103, "password format error"),
    /**
     * 10104 	nickname cannot be empty 	昵称不能为空
     */
    USER_NICKNAME_EMPTY(10104, "nickname cannot be empty"),
    /**
     * 10105 	nickname too long 	昵称超过长度限制
     */
    USER_NICKNAME_TOO_LONG(10105, "nickname too long"),
    /**
     * 10106 	portrait url cannot be empty 	头像路径不能为空
     */
    USER_PORTRAIT_URL_EMPTY(10106, "portrait url cannot be empty"),
    /**
     * 10107 	portrait url too long 	头像路径超过长度限制
     */
    USER_PORTRAIT_URL_TOO_LONG(10107, "portrait url too long"),
    /**
     * 10108 	no login 	未登录
     */
    USER_NO_LOGIN(10108, "no login"),
    /**
     * 10109 	empty username 	用户名不能为空
     */
    USER_EMPTY_USERNAME(10109, "empty username"),
    /**
     * 10110 	empty password 	密码不能为空
     */
    USER_EMPTY_PASSWORD(10110, "empty password"),
    /**
     * 10111 	user has been forbidden 	账号已被禁用
     */
    USER_DISABLED(10111, "user has been forbidden"),
    /**
     * 10112 	get im token failure 	获取 API Key 失败
     */
    USER_GET_IM_TOKEN_FAILURE(10112, "get im token failure"),
    /**
     * 10113 	user Id cannot be empty 	用户 ID 不能为空
     */
    USER_ID_EMPTY(10113, "user Id cannot be empty"),
    /**
     * 10114 	password cannot be empty 	密码不能为空
     */
    USER_PASSWORD_EMPTY(10114, "password cannot be empty"),
    /**
     * 10115 	invalid phone number 	无效手机号码
     */
    USER_INVALID_PHONE_NUMBER(10115, "invalid phone number"),
    /**
     * 10116 	send code over frequency 	验证码过于频繁
     */
    USER_SEND_CODE_OVER_FREQUENCY(10116, "send code over frequency"),
    /**
     * 10117 	verify code over time 	验证码过期
     */
    USER_VERIFY_CODE_OVER_TIME(10117, "verify code over time"),
    /**
     * 10118 	not send code yet 	没有发送过验证码
     */
    USER_NOT_SEND_CODE(10118, "not send code yet"),
    /**
     * 10119 	not verify code yet 	没有验证通过
     */
    USER_NOT_VERIFY_CODE(10119, "not verify code yet"),
    /**
     * 10120 	verify code error 	验证码错误
     */
    USER_VERIFY_CODE_ERROR(10120, "verify code error"),
    /**
     * 10121 	user exist 	用户已存在
     */
    USER_EXIST(10121, "user exist"),
    /**
     * 10122 	user blocked by admin 	用户被管理后台锁定
     */
    USER_BLOCKED(10122, "user blocked by admin"),
    /**
     * 10126 	old password invalid 	原始密码不正确
     */
    USER_OLD_PASSWORD_INVALID(10126, "old password invalid"),
    /**
     * 10127 	name invalid format 	名字格式不正确
     */
    USER_NAME_INVALID_FORMAT(10127, "name invalid format"),
    /**
     * 10128 	account is locked 	账户被锁定
     */
    USER_ACCOUNT_LOCKED(10128, "account is locked"),
    /**
     * 10200 	department not found 	部门未找到
     */
    EAB_DEPART_NOT_FOUND(10200, "department not found"),
    /**
     * 10201 	department name cannot be empty 	部门名称不能为空
     */
    EAB_NAME_EMPTY(10201, "department name cannot be empty"),
    /**
     * 10202 	invalid department id 	无效部门 ID
     */
    EAB_INVALID_DEPART_ID(10202, "invalid department id"),
    /**
     * 10203 	parent department not found 	父部门未找到
     */
    EAB_PARENT_DEPART_NOT_FOUND(10203, "parent department not found"),
    /**
     * 10204 	invalid creator id 	无效创建人 ID
     */
    EAB_INVALID_CREATOR_ID(10204, "invalid creator id"),
    /**
     * 10205 	creator not found 	创建人未找到
     */
    EAB_CREATOR_NOT_FOUND(10205, "creator not found"),
    /**
     * 10206 	invalid manager id 	无效管理员 ID
     */
    EAB_INVALID_MANAGER_ID(10206, "invalid manager id"),
    /**
     * 10207 	manager not found 	管理员未找到
     */
    EAB_MANAGER_NOT_FOUND(10207, "manager not found"),
    /**
     * 10208 	invalid depart member id 	无效部门成员 ID
     */
    EAB_INVALID_DEPART_MEMBER_ID(10208, "invalid depart member id"),
    /**
     * 10209 	depart member not found 	部门成员未找到
     */
    EAB_DEPART_MEMBER_NOT_FOUND(10209, "depart member not found"),
    /**
     * 10210 	existed department uid 	部门唯一 ID 已存在
     */
    EAB_DEPART_EXISTED_UID(10210, "existed department uid"),
    /**
     * 10400 	contact not found 	联系人未找到
     */
    CONTACT_NOT_FOUND(10400, "contact not found"),
    /**
     * 10401 	invalid contact id 	无效联系人 ID
     */
    CONTACT_INVALID_ID(10401, "invalid contact id"),
    /**
     * 10500 	staff not found 	员工未找到
     */
    STAFF_NOT_FOUND(10500, "staff not found"),
    /**
     * 10501 	username cannot be empty 	用户名不能为空
     */
    STAFF_USERNAME_EMPTY(10501, "username cannot be empty"),
    /**
     * 10502 	username existed 	用户名已存在
     */
    STAFF_USERNAME_EXISTED(10502, "username existed"),
    /**
     * 10503 	email cannot be empty 	邮箱不能为空
     */
    STAFF_EMAIL_EMPTY(10503, "email cannot be empty"),
    /**
     * 10504 	email existed 	邮箱已存在
     */
    STAFF_EMAIL_EXISTED(10504, "email existed"),
    /**
     * 10505 	invalid staff id 	无效员工ID
     */
    STAFF_INVALID_ID(10505, "invalid staff id"),
    /**
     * 10506 	existed staff uid 	员工唯一 ID 已存在
     */
    STAFF_EXISTED_UID(10506, "existed staff uid"),
    /**
     * 10507 	supervisor not found 	上级未找到
     */
    STAFF_SUPERVISOR_NOT_FOUND(10507, "supervisor not found"),
    /**
     * 10508 	mobile cannot be empty 	手机号码不能为空
     */
    STAFF_MOBILE_EMPTY(10508, "mobile cannot be empty"),
    /**
     * 10509 	mobile existed 	手机号码已存在
     */
    STAFF_MOBILE_EXISTED(10509, "mobile existed"),
    /**
     * 10510 	no valid uid 	没有合法的唯一 ID
     */
    STAFF_NO_VALID_UID(10510, "no valid uid"),
    /**
     * 10511 	staff is deleted 	员工已经被删除
     */
    STAFF_IS_DELETED(10511, "staff is deleted"),
    /**
     * 10600 	group not found 	群组未找到
     */
    GROUP_NOT_FOUND(10600, "group not found"),
    /**
     * 10601 	group name cannot be empty 	群组名称不能为空
     */
    GROUP_NAME_EMPTY(10601, "group name cannot be empty"),
    /**
     * 10602 	group name too long 	群组名称超过长度限制
     */
    GROUP_NAME_TOO_LONG(10602, "group name too long"),
    /**
     * 10603 	member up to maximum 	群成员达到上限
     */
    GROUP_MEMBER_TO_MAX(10603, "member up to maximum"),
    /**
     * 10604 	group number up to maximum 	群数量达到上限
     */
    GROUP_NUMBER_TO_MAX(10604, "group number up to maximum"),
    /**
     * 10605 	group member not found 	群成员未找到
     */
    GROUP_MEMBER_NOT_FOUND(10605, "group member not found"),
    /**
     * 10606 	group member has existed 	群成员已添加
     */
    GROUP_MEMBER_EXISTS(10606, "group member has existed"),
    /**
     * 10607 	invalid group id 	无效群 ID
     */
    GROUP_INVALID_ID(10607, "invalid group id"),
    /**
     * 10608 	invalid group member id 	无效群成员ID
     */
    GROUP_INVALID_MEMBER_ID(10608, "invalid group member id"),
    /**
     * 10609 	mapping depart not found 	部门匹配未找到
     */
    GROUP_MAPPING_DEPART_NOT_FOUND(10609, "mapping depart not found"),
    /**
     * 10610 	invalid mapping depart id 	无效匹配部门ID
     */
    GROUP_INVALID_MAPPING_DEPART_ID(10610, "invalid mapping depart id"),
    /**
     * 10611 	lack of group type 	参数缺失群组类型
     */
    GROUP_NO_TYPE(10611, "lack of group type"),
    /**
     * 10612 	existed group uid 	群唯一ID已存在
     */
    GROUP_EXISTED_UID(10612, "existed group uid"),
    /**
     * 10613 	official group has existed 	公司群已存在
     */
    GROUP_OFFICIAL_GROUP_EXISTS(10613, "official group has existed"),
    /**
     * 10614 	mapping company not found 	公司匹配未找到
     */
    GROUP_MAPPING_COMPANY_NOT_FOUND(10614, "mapping company not found"),
    /**
     * 10615 	invalid mapping company id 	无效匹配公司ID
     */
    GROUP_INVALID_MAPPING_COMPANY_ID(10615, "invalid mapping company id"),
    /**
     * 10639 	group notice not found 	群公告未找到
     */
    GROUP_NOTICE_NOT_FOUND(10639, "group notice not found"),
    /**
     * 10626 	group operation manager only 	仅群主可操作
     */
    GROUP_OPERATION_MANAGER_ONLY(10626, "group operation manager only"),
    /**
     * 10641 	group has deleted 	群已被解散
     */
    GROUP_HAS_DELETED(10641, "group has deleted"),
    /**
     * 10630 	current staff not in group 	当前成员不在群组中
     */
    GROUP_STAFF_NOT_IN_GROUP(10630, "current staff not in group"),


    /**
     * 10700 	company not found 	关联的公司信息未找到
     */
    COMPANY_NOT_FOUND(10700, "company not found"),
    /**
     * 10701 	invalid company id 	无效的公司Id
     */
    COMPANY_INVALID_ID(10701, "invalid company id"),
    /**
     * 10702 	existed company uid 	唯一标识已存在
     */
    COMPANY_EXISTED_UID(10702, "existed company uid"),
    /**
     * 10703 	empty company name 	公司名称不能为空
     */
    COMPANY_EMPTY_NAME(10703, "empty company name"),
    /**
     * 10704 	empty company fullname 	公司全称不能为空
     */
    COMPANY_EMPTY_FULLNAME(10704, "empty company fullname"),
    /**
     * 10705 	empty company group name 	群组名称不能为空
     */
    COMPANY_EMPTY_GROUP_NAME(10705, "empty company group name"),
    /**
     * 10706 	existed official group 	存在正式组
     */
    COMPANY_EXISTED_OFFICIAL_GROUP(10706, "existed official group"),
    /**
     * 10707 	no official group 	不存在正式组
     */
    COMPANY_NO_OFFICIAL_GROUP(10707, "no official group"),

    /**
     * 10800 	invalid favorite group id 	无效的收藏分组ID
     */
    FAV_GROUP_INVALID_ID(10800, "invalid favorite group id"),
    /**
     * 10801 	mapping group not found 	未找到匹配群
     */
    FAV_GROUP_MAPPING_GROUP_NOT_FOUND(10801, "mapping group not found"),
    /**
     * 10802 	favorite group not existed 	收藏分组不存在
     */
    FAV_GROUP_NOT_EXISTED(10802, "favorite group not existed"),
    /**
     * 10900 	mapping staff not found 	未找到匹配员工
     */
    FAV_CONTACT_MAPPING_STAFF_NOT_FOUND(10900, "mapping staff not found"),
    /**
     * 10901 	favorite contact not existed 	收藏联系人不存在
     */
    FAV_CONTACT_NOT_EXISTED(10901, "favorite contact not existed"),
    /**
     * 11000 	not found scope 	未找到范围
     */
    USER_SETTING_NOT_FOUND_SCOPE(11000, "not found scope"),
    /**
     * 11001 	not found name 	未找到名字
     */
    USER_SETTING__NOT_FOUND_NAME(11001, "not found name"),
    /**
     * 12000 	invalid topic 	无效主题
     */
    PRESENCE_INVALID_TOPIC(12000, "invalid topic"),

    /**
     * 12302 	The device is locked 	用户设备被锁定
     */
    DEVICES_LOCKED(12302, "The device is locked"),
    /**
     * 10122 	login token timeout 	token 超时
     */
    QRCODE_LOGIN_TOKEN_TIMEOUT(10122, "login token timeout"),
    /**
     * 10123 	login token invalid 	token 无效
     */
    QRCODE_LOGIN_TOKEN_INVALID(10123, "login token invalid"),
    /**
     * 10124 	login token polling 	token 正在查询中
     */
    QRCODE_LOGIN_TOKEN_POLLING(10124, "login token polling"),
    /**
     * 11500 	No participant 	没有与会人员
     */
    CONFERENCE_NO_PARTICIPANT(11500, "No participant"),
    /**
     * 11501 	group not exist 	会议所在组已删除
     */
    CONFERENCE_GROUP_NOT_EXIST(11501, "group not exist"),
    /**
     * 11502 	member busy 	创建小视频时，与会人员中有正在连线的
     */
    CONFERENCE_MEMBER_BUSY(11502, "member busy"),
    /**
     * 11503 	conference not exist 	小视频不存在
     */
    CONFERENCE_NOT_EXIST(11503, "conference not exist"),
    /**
     * 11504 	operation not allowed 	在会议中邀请与会人时，该成员不在线
     */
    CONFERENCE_OPERATION_NOT_ALLOWED(11504, "operation not allowed"),
    /**
     * 11505 	operation not allowed 	与会人员已经在会议
     */
    CONFERENCE_CONFERENCE_NOT_EXIST(11505, "operation not allowed"),
    /**
     * 11506 	member not in group 	相关人员不再会话中
     */
    CONFERENCE_MEMBER_NOT_IN_GROUP(11506, "member not in group"),
    /**
     * 11507 	remote error 	举手、静音等远端无响应
     */
    CONFERENCE_REMOTE_ERROR(11507, "remote error"),
    /**
     * 13000 	duty not found 	未找到相关值班信息
     */
    DUTY_NOT_FOUND(13000, "duty not found"),


    /**
     * 自定义的统一错误返回
     */
    ARGUMENT_ERROR(30000, "argument error"),

    NETWORK_ERROR(40000, "网络不可用"),


    /**
     * vpn
     */
    NEED_VPN_ERROR(50000, "need use vpn error"),


    /**********   联系人请求返回状态  ************/
    FRIEND_CAN_NOT_ADD_SELF(10400,"can not add yourself"),
    /**
     * FRIEND_CAN_NOT_ADD_SELF and this entry repeat 10400 and 10401 from CONTACT_NOT_FOUND and
     * CONTACT_INVALID_ID, which valueOf returns instead. 10402 to 10404 are unique.
     */
    FRIEND_REQUEST_NOT_EXIST(10401,"request not exist"),
    FRIEND_NOT_FOUND(10402,"friend not found"),
    FRIEND_REQUEST_TIMEOUT(10403,"request is timeout"),
    FRIEND_ALREADY_CREATED(10404,"friendship is created"),


    /*********** pin *********/
    PIN_GET_LIST_FROM_DB_ERROR(12000, "read pin data from db error"),
    /**
     * PIN_GET_LIST_FROM_DB_ERROR repeats 12000 from PRESENCE_INVALID_TOPIC, which valueOf(12000)
     * returns instead. Likewise, QRCODE_LOGIN_TOKEN_TIMEOUT repeats 10122 from USER_BLOCKED.
     */
    PIN_NOT_IN_RECEIVER_LIST(11400, "not in receiver list"),
    PIN_NOT_THE_CREATOR(11401, "not the creator of the pin"),
    PIN_NOT_CONFIRMED(11402, "not confirmed"),
    PIN_NOT_EXIST(11403, "pin has been deleted"),
    PIN_ALREADY_SENT(11404, "pin has been sent"),
    PIN_NOT_SEND(11405, "pin still not send"),

    /*********** vpn *********/
    /**
     * VPN服务
     */
    VPN_NETWORK_ERROR(102, "网络未连接"),
    /**
     * The VPN codes from 102 to 606 match no other constant, so valueOf maps each of them to its
     * own entry.
     */
    VPN_AUTH_FAIL(201, "VPN认证失败"),
    VPN_AUTH_TIMEOUT(202, "VPN认证超时"),
    VPN_AUTH_ENCRY_MSG_FAIL(203, "认证信息加密错误"),
    VPN_LOGIN_AUTH_INFO_EMPTY(301, "未找到设备认证信息"),
    VPN_LOGIN_VOUCHER_EMPTY(302, "登录凭证为空"),
    VPN_LOGIN_AUTH_TIMEOUT(303, "登录认证超时"),
    VPN_SERVER_EXCEPTION(304, "服务异常，登录失败"),
    VPN_SERVER_LOSE_USER_LOGOUT(305, "服务器连接丢失，用户退出登录"),
    VPN_USER_LOGOUT_EXCEPTION(306, "用户退出登录异常"),
    VPN_USER_TOKEN_ANALYSIS_FAIL(308, "用户token解析失败"),
    VPN_USER_TOKEN_INVALID(309, "用户token过期"),
    VPN_CONNECT_USER_NO_LOGIN(401, "隧道链接失败，用户未登录"),
    VPN_CONNECTED(402, "已连接"),
    VPN_RECONNECTED(403, "重连成功"),
    VPN_CONNECT_EXCEPTION(404, "连接异常"),
    VPN_CONFIGURE_NULL(405, "VPN配置信息错误"),
    VPN_CONNECT_SUCCESS(601, "VPN已连接"),
    VPN_CONNECT_FAIL(602, "连接失败"),
    VPN_LOGIN_FAIL(603, "登录失败"),
    VPN_DISCONNECT(604, "VPN断开连接"),
    VPN_ZTNA_FAIL(605, ""),
    VPN_SPA_FAIL(606, "")
    ;

    /**
     * Public and non-final. Both valueOf overloads write into these fields of the shared
     * constants, so the values read later can differ from the ones declared above.
     */
    public int errorCode;
    public String errorMsg;

    ErrorCodeResult(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * Linear scan in declaration order; the first constant with an equal errorCode wins. Codes
     * declared twice are 0, 10122, 10130, 10220, 10241, 10301, 10400, 10401 and 12000, and the
     * later twin is never returned. This overload sits beside the enum's built-in valueOf(String)
     * because the parameter types differ.
     */
    public static ErrorCodeResult valueOf(int code) {
        for (ErrorCodeResult item : ErrorCodeResult.values()) {
            if (code == item.errorCode) {
                return item;
            }
        }
        // No match returns the single UNKNOWN instance with its errorCode set to code. For
        // example, valueOf(77777) leaves UNKNOWN.errorCode at 77777 for every later reader, until
        // the next unmatched call changes it again.
        ErrorCodeResult val = UNKNOWN;
        val.errorCode = code;
        return val;
    }

    /**
     * Writes errorMsg into the matched constant itself, not a copy. valueOf(10108, "x") leaves
     * USER_NO_LOGIN.errorMsg as "x" for all later reads. An unmatched code rewrites both fields of
     * UNKNOWN.
     */
    public static ErrorCodeResult valueOf(int code, String message) {
        ErrorCodeResult val = valueOf(code);
        val.errorMsg = message;
        return val;
    }

    @Override
    public String toString() {
        // Prints the current field values, which may have been overwritten, e.g.
        // RceErrorCode{errorCode=10108, errorMsg='no login'}.
        return "RceErrorCode{" + "errorCode=" + errorCode + ", errorMsg='" + errorMsg + '\'' + '}';
    }
}

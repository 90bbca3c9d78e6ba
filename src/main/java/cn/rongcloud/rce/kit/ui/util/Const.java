package cn.rongcloud.rce.kit.ui.util;

/**
 * Extra keys of the kit's screens. Each value is the one CommonConstant uses for the same extra,
 * since a screen started with one class's key is often read with the other's.
 */
public class Const {
    public static final String URL = "URL";
    public static final String WEB_NAME = "webName";
    public static final String TITLE = "title";
    public static final String NEED_CHANGE_TITLE = "needChangeTitle";
    public static final String REQUEST_CODE = "request_code";
    public static final String MESSAGE = "Message";
    public static final String FILE_MESSAGE = "FileMessage";
    public static final String PROGRESS = "Progress";
    public static final String TARGET_ID = "targetId";
    public static final String CONVERSATION_TYPE = "conversationType";
    public static final String USER_ID = "userId";
    public static final String USER_NAME = "USER_NAME";
    public static final String NAME = "name";
    public static final String PORTRAIT = "PORTRAIT";
    public static final String FROM_FRIEND = "from_friend";
    public static final String RE_LOGIN = "reLogin";
    public static final String OTHER_CLIENT_LOGIN = "otherClientLogin";
}

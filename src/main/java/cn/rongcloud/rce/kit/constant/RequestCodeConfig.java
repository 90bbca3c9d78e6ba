/*
 * Request codes for startActivityForResult; each value is distinct so the result handler can tell
 * which request returned.
 */
package cn.rongcloud.rce.kit.constant;

/**
 * Desc: 用于记录Activity forResult 返回的Code
 */
public class RequestCodeConfig {

    public static final int REQUEST_CAPTURE = 10010;

    public static final int REQUEST_PICK = 10011;

    // 资料编辑返回的ForResultCode
    public static final int REQUEST_PERSONAL_PHOTO_EDIT = 10012;

    // 头像挂件更换逻辑
    public static final int REQUEST_UPDATE_PERSONAL_PENDANT = 10013;
}

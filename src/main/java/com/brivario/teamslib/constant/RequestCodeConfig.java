/*
 * Distinct request codes for screens started for a result, letting each result be matched to its
 * request.
 */
package com.brivario.teamslib.constant;

/**
 * 界面请求 requestCode
 *
 */
public class RequestCodeConfig {

    /**
     * 拍照
     */
    public static final int REQUEST_CAPTURE = 10010;
    public static final int REQUEST_PICK = 10011;
    public static final int REQUEST_PERSONAL_PHOTO_EDIT = 10012;
    public static final int REQUEST_UPDATE_PERSONAL_PENDANT = 10013;

}

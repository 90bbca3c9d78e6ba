/*
 * Holds an image captcha id alongside its image text in public fields.
 */
package cn.rongcloud.rce.lib.model;

public class GetWayImageCodeInfo {
    public String imageCaptchaId;
    public String imageBase64;
}

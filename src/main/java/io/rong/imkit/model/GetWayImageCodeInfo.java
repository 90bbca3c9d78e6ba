/*
 * Holds an image captcha's id and its image as a Base64 string in two public fields.
 */
package io.rong.imkit.model;

public class GetWayImageCodeInfo {
    public String imageCaptchaId;
    public String imageBase64;
}

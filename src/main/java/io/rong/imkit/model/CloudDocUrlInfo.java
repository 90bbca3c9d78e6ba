/*
 * Holds one public redirect URL string, read and set directly.
 */
package io.rong.imkit.model;

public class CloudDocUrlInfo {
    /**
     * 重定向地址
     */
    public String redirectUrl;
}

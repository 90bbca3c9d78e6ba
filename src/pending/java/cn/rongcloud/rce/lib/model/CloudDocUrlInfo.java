/*
 * Carries one redirect URL in a public field, with no other state or behaviour.
 */
package cn.rongcloud.rce.lib.model;

public class CloudDocUrlInfo {
    public String redirectUrl;
}

/*
 * Plain record pairing a code and a label with a url; callers read and write the public fields
 * directly.
 */
package cn.rongcloud.rce.lib.model;

public class ApprovalUrlInfo {
    public String code;
    public String label;
    public String url;
}

/*
 * Mutable data holder with seven public String fields and no behavior; every field starts as null.
 */
package cn.rongcloud.rce.kit.provider.model;

public class WorkNoticeInfo {
    public String from;
    public String typeId;
    public String source;
    public String bizId;
    public String period;
    public String fromName;
    public String publishTime;
}

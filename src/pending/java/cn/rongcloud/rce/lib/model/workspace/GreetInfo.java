/*
 * Plain holder of four greeting and employment string fields.
 */
package cn.rongcloud.rce.lib.model.workspace;

public class GreetInfo {
    public String greetMessage;
    public String greetings;
    public String entryDate;
    public String employmentDays;//到职时间
}

/*
 * One participant of a schedule draft, read-only; both fields come only from deserialization.
 */
package com.brivario.schedule.meeting;

import java.io.Serializable;

/**
 * 日程草稿中的一位参与人：人员编码与姓名。
 */
public class ScheduleAboutMemberInfo implements Serializable {

    private String mdmCode;
    private String name;

    public String getMdmCode() {
        return mdmCode;
    }

    public String getName() {
        return name;
    }
}

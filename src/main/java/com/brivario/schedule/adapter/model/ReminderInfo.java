/*
 * Reminder option. ScheduleDetailFragment shows only the labels, joined with 、, and never reads
 * the values.
 */
package com.brivario.schedule.adapter.model;

import java.io.Serializable;

/**
 * 一个提醒选项（如“提前15分钟”）：显示名与提交给服务端的取值。
 */
public class ReminderInfo implements Serializable {

    private String label;
    private String value;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }
}

package com.brivario.schedule.meeting;

import java.io.Serializable;

/**
 * 日程草稿中的一个提醒。
 */
public class ScheduleRemindInfo implements Serializable {
}

package com.brivario.schedule.meeting;

import java.io.Serializable;

/**
 * 一次预订了会议室却未签到的会议。
 */
public class NoSignMeetingInfo implements Serializable {
}

/*
 * Groups two lists of meeting history entries delivered together, one for meetings the user
 * scheduled and one for meetings they joined. Either list stays null until set, since no defaults
 * are given.
 */
package cn.rongcloud.rce.kit.ui.rtc;

import java.util.List;

import io.rong.imkit.model.meeting.OnlineMeetingHistories;

public class OnlineMeetingRecord {

    /**
     * 我的创建的预约会议列表
     */
    private List<OnlineMeetingHistories> schedule;

    /**
     * 我参加的的预约会议列表
     */
    private List<OnlineMeetingHistories> meeting;

    public List<OnlineMeetingHistories> getSchedule() {
        return schedule;
    }

    public void setSchedule(List<OnlineMeetingHistories> schedule) {
        this.schedule = schedule;
    }

    public List<OnlineMeetingHistories> getMeeting() {
        return meeting;
    }

    public void setMeeting(List<OnlineMeetingHistories> meeting) {
        this.meeting = meeting;
    }
}

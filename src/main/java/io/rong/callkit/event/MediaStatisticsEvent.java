/*
 * Event that carries a list of per-meeting media statistics together with the success flag passed
 * to BaseEvent. The list is attached after construction and stays null until
 * setMeetingMediaStatsList is called.
 */
package io.rong.callkit.event;

import cn.rongcloud.common.event.BaseEvent;

import io.rong.callkit.zj.statistics.model.MeetingMediaStats;

import java.util.List;

public class MediaStatisticsEvent extends BaseEvent {

    private List<MeetingMediaStats> meetingMediaStatsList;

    public MediaStatisticsEvent(boolean success) {
        super(success);
    }

    public void setMeetingMediaStatsList(List<MeetingMediaStats> meetingMediaStatsList) {
        this.meetingMediaStatsList = meetingMediaStatsList;
    }

    public List<MeetingMediaStats> getMeetingMediaStatsList() {
        return meetingMediaStatsList;
    }
}

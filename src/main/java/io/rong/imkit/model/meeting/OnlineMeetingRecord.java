/*
 * Groups two lists of OnlineMeetingHistories, one under schedule and one under meeting, behind
 * plain getters and setters. Either list stays null until it is set, and the same reference is
 * stored and returned.
 */
package io.rong.imkit.model.meeting;

import java.util.List;

public class OnlineMeetingRecord {
    private List<OnlineMeetingHistories> schedule;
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

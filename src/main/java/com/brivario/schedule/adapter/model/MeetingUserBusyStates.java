/*
 * Summarizes free/busy data for a meeting's participants: busy, free and total counts beside a
 * per-person MeetingUserState list. The three counts are stored independently, so nothing here
 * checks that busy plus free equals the total or the list size. The list stays null until set.
 */
package com.brivario.schedule.adapter.model;

import java.util.List;

public class MeetingUserBusyStates {

    private int busyNumber;//繁忙人数
    private int leisureNumber;//空闲人数
    private int participantsNumber;//总人数

    private List<MeetingUserState> busyIdleStates;//具体的繁忙状态

    public int getBusyNumber() {
        return busyNumber;
    }

    public void setBusyNumber(int busyNumber) {
        this.busyNumber = busyNumber;
    }

    public int getLeisureNumber() {
        return leisureNumber;
    }

    public void setLeisureNumber(int leisureNumber) {
        this.leisureNumber = leisureNumber;
    }

    public int getParticipantsNumber() {
        return participantsNumber;
    }

    public void setParticipantsNumber(int participantsNumber) {
        this.participantsNumber = participantsNumber;
    }

    public List<MeetingUserState> getBusyIdleStates() {
        return busyIdleStates;
    }

    public void setBusyIdleStates(List<MeetingUserState> busyIdleStates) {
        this.busyIdleStates = busyIdleStates;
    }
}

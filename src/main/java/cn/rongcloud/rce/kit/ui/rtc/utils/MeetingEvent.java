/*
 * Groups the event objects passed between meeting components over event buses. Each nested class
 * is a value holder filled once through its constructor and read through getters, with no setters.
 * In the code shown, ZJMeetingManager posts FloatBoxEvent on the greenrobot bus and
 * DisconnectEvent on the RongCloud bus. Subscribers must therefore register on the matching bus.
 */
package cn.rongcloud.rce.kit.ui.rtc.utils;

import cn.rongcloud.rce.kit.ui.rtc.MeetingPeople;
import cn.rongcloud.rce.kit.ui.rtc.MeetingStartInfo;

import java.util.Map;

public class MeetingEvent {

    public static class FloatBoxEvent{

        /**
         * This is an int, not a boolean. Hang-up posts 0 together with null meeting info, host
         * false and no big-view person.
         */
        private int show;

        private MeetingStartInfo meetingStartInfo;

        private boolean isMeHost;

        private MeetingPeople bigViewMeetingPeople;

        public FloatBoxEvent(
                int show, MeetingStartInfo meetingStartInfo,boolean isMeHost, MeetingPeople bigViewMeetingPeople) {
            this.show = show;
            this.meetingStartInfo = meetingStartInfo;
            this.isMeHost = isMeHost;
            this.bigViewMeetingPeople = bigViewMeetingPeople;
        }

        public int getShow() {
            return show;
        }

        public MeetingStartInfo getMeetingStartInfo() {
            return meetingStartInfo;
        }

        public boolean isMeHost() {
            return isMeHost;
        }

        public MeetingPeople getBigViewMeetingPeople() {
            return bigViewMeetingPeople;
        }
    }

    public static class CameraEnableEvent {

        private boolean enable;

        public CameraEnableEvent(boolean enable) {
            this.enable = enable;
        }

        public boolean isEnable() {
            return enable;
        }
    }

    public static class BottomMenuDialogEvent{

        private MeetingStartInfo meetingStartInfo;

        public BottomMenuDialogEvent(
                MeetingStartInfo meetingStartInfo) {
            this.meetingStartInfo = meetingStartInfo;
        }

        public MeetingStartInfo getMeetingStartInfo() {
            return meetingStartInfo;
        }

    }

    public static class MeetingPeopleChangeEvent{

        private MeetingPeople meetingPeople;

        private boolean isDelete;//true:删除，false:加入

        public MeetingPeopleChangeEvent(MeetingPeople meetingPeople, boolean isDelete) {
            this.meetingPeople = meetingPeople;
            this.isDelete = isDelete;
        }

        public MeetingPeople getMeetingPeople() {
            return meetingPeople;
        }

        public boolean isDelete() {
            return isDelete;
        }
    }

    public static class DisconnectEvent{

        /**
         * Hang-up fills this from its onlineMeetingIsRelease argument, not from any logout check.
         */
        private boolean isLogout;

        public DisconnectEvent(boolean isLogout) {
            this.isLogout = isLogout;
        }

        public boolean isLogout() {
            return isLogout;
        }
    }

    /**
     * Carries no data; its type alone is the signal.
     */
    public static class ForwardEvent{

    }

    public static class ParticipantsEvent{

        private Map<String,MeetingPeople> meetingPeopleMap;

        public ParticipantsEvent(
                Map<String, MeetingPeople> meetingPeopleMap) {
            // Keeps the caller's map reference itself rather than a copy, so later changes to that
            // map show through getMeetingPeopleMap.
            this.meetingPeopleMap = meetingPeopleMap;
        }

        public Map<String, MeetingPeople> getMeetingPeopleMap() {
            return meetingPeopleMap;
        }
    }



}

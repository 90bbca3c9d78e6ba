/*
 * Holds plain data types for online meetings. StartMeetingEvent carries the outcome of a start
 * attempt: a success flag, an error code and, on success, the meeting details. The other nested
 * classes are public-field holders for meeting responses and meeting info, with no behaviour.
 */
package io.rong.imkit.model.meeting;

import io.rong.imkit.RceErrorCode;

public class MeetingEvent {
    public static class StartMeetingEvent {
        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public final MeetingInfo meetingInfo;

        /**
         * The fields are final, so each event is fixed once built. The constructor does no check,
         * so meetingInfo can be null.
         */
        public StartMeetingEvent(boolean isSuccess, RceErrorCode rceErrorCode, MeetingInfo meetingInfo) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.meetingInfo = meetingInfo;
        }
        public static class MeetingInfo {
            public String meetingNo;
            public int recordId;
            public String ctrlPwd;
            public String mrId;
            public String joinPwd;
        }
    }

    public static class StartOnlineMeetingResp {
        public String meetingNo;
        /**
         * recordId is a String here, whereas StartMeetingEvent.MeetingInfo holds it as an int, so
         * copying one into the other needs a conversion.
         */
        public String recordId;
        public String ctrlPwd;
        public String privRoomCuid;
        public String joinPwd;
    }

    public static class GetOnlineMeetingPwdResp {
        public String joinPwd;
    }

    public static class JoinOnlineMeetingResp {
        public String mrId;
        public String meetingNo;
        public String ctrlPwd;
        public String intro;
        public String title;
        public int id;
    }

    public static class OnlineMeetingInfo {
        public String confId;
        public String mrId;
        public String mrName;
        public String joinPwd;
        public long duration;
        public String ctrlPwd;
        public String beginTime;
        public String endTime;
        public String lock;
        public String extra;
        public String createTime;
    }
}

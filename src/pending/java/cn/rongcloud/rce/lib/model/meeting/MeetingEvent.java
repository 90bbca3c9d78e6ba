/*
 * Groups meeting data holders with no logic. StartMeetingEvent is an immutable result that pairs a
 * success flag and an error code with the started meeting's identifiers. The other nested classes
 * are mutable response shapes with public fields for starting, joining and describing a meeting
 * and for fetching its join password. Callers fill and read the fields directly.
 */
package cn.rongcloud.rce.lib.model.meeting;

import cn.rongcloud.rce.lib.net.RceErrorCode;

public class MeetingEvent {

    public static class StartMeetingEvent {

        public final boolean isSuccess;
        public final RceErrorCode rceErrorCode;
        public final MeetingInfo meetingInfo;

        /**
         * Final fields fix the outcome at construction; nothing checks the arguments, so a null
         * error code or meeting info is stored as given.
         */
        public StartMeetingEvent(boolean isSuccess, RceErrorCode rceErrorCode, MeetingInfo meetingInfo) {
            this.isSuccess = isSuccess;
            this.rceErrorCode = rceErrorCode;
            this.meetingInfo = meetingInfo;
        }

        public static class MeetingInfo {
            public String mrId;
            public String ctrlPwd;
            public String joinPwd;
        }
    }

    /**
     * 创建并发起会议
     */
    public static class StartOnlineMeetingResp {
        public String ctrlPwd;
        public String joinPwd;
        public String privRoomCuid;
        public String recordId;
    }

    /**
     * 加入会议
     */
    public static class JoinOnlineMeetingResp {
        public String ctrlPwd;
        public int id;
        public String intro;
        public String mrId;
        public String title;
    }

    // 会议信息
    public static class OnlineMeetingInfo {
        public String beginTime;
        public String createTime;
        public String ctrlPwd;
        /**
         * The only numeric timing field here; the begin, create and end times are strings.
         */
        public long duration;
        public String endTime;
        public String extra;
        public String joinPwd;
        public String lock;
        public String mrId;
        public String mrName;
    }

    /**
     * 查询在线会议信息
     */
    public static class GetOnlineMeetingPwdResp {
        public String joinPwd;
    }
}

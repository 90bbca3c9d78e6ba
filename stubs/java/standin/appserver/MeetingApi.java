/*
 * Stand-in for the app's backend (not served; it can't be had here): online meetings and the rooms of one-to-one
 * calls. A meeting started (cloud/start) or a call's room (conversation/room) gets a meeting number, a room id
 * (mrId), a host password and a join password, and its conference opens on the conference-server stand-in, whose
 * checkJoin is answered here (the meeting server is this host). A meeting can be joined by its number and join
 * password (a wrong one is refused); its host can end it (cloud/stop). Records list the user's meetings in
 * progress, and histories the ended ones. The seed's meeting rooms can be invited into a meeting in progress
 * (cloud/invite/rooms). A meeting booked for later (cloud/saveSchedule) lists as not started until it is joined, and
 * its host can cancel it (cloud/cancel). The quality-feedback rules are served and reports kept (rce-app/meeting/feedback).
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import standin.conference.ConferenceServer;

final class MeetingApi {

    static final int STATUS_NOT_STARTED = 0;
    static final int STATUS_IN_PROGRESS = 1;
    static final int STATUS_ENDED = 2;
    /** bizType of a meeting started from the online-meeting pages; a call's room is another kind. */
    static final int BIZ_ONLINE_MEETING = 1;
    static final int BIZ_CALL = 2;

    static final class Meeting {
        final int id;
        final String meetingNo;
        final String mrId;
        final String title;
        final String hostId;
        final String ctrlPwd;
        final String joinPwd;
        final String groupId;
        final int bizType;
        long begin = System.currentTimeMillis();
        long end;
        int status = STATUS_IN_PROGRESS;
        final Set<String> attendees = new LinkedHashSet<>();

        Meeting(int id, String meetingNo, String mrId, String title, String hostId, String ctrlPwd, String joinPwd,
                String groupId, int bizType) {
            this.id = id;
            this.meetingNo = meetingNo;
            this.mrId = mrId;
            this.title = title;
            this.hostId = hostId;
            this.ctrlPwd = ctrlPwd;
            this.joinPwd = joinPwd;
            this.groupId = groupId;
            this.bizType = bizType;
            attendees.add(hostId);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final List<Meeting> meetings = new ArrayList<>();
    /** Quality reports received (feedback/save), as sent. */
    private final List<JsonObject> feedback = new ArrayList<>();
    private int nextId = 1;

    /** The instance the server answers with, for the room bookings' video meetings (RoomApi). */
    private static MeetingApi current;
    /** booking key -> the video meeting opened for it. */
    private final java.util.Map<String, Meeting> bookingMeetings = new java.util.HashMap<>();

    private MeetingApi() {
    }

    static void register(AppServer.Routes r) {
        MeetingApi api = new MeetingApi();
        current = api;
        r.gateway("POST", "/dgt/meeting/cloud/start", false, api::start);
        r.gateway("GET", "/dgt/meeting/cloud/judge-join-pwd", false, api::judgeJoinPwd);
        r.gateway("GET", "/dgt/meeting/cloud/join", false, api::join);
        r.gateway("GET", "/dgt/meeting/cloud/info", false, api::info);
        r.gateway("POST", "/dgt/meeting/cloud/query", false, api::query);
        r.gateway("GET", "/dgt/meeting/cloud/stop", false, api::stop);
        r.gateway("GET", "/dgt/meeting/cloud/records", false, api::records);
        r.gateway("GET", "/dgt/meeting/cloud/histories", false, api::histories);
        r.gateway("GET", "/dgt/meeting/conversation/room", false, api::callRoom);
        r.gateway("GET", "/dgt/meeting/conversation/operate", false, api::operate);
        r.gateway("POST", "/dgt/meeting/cloud/saveSchedule", false, api::saveSchedule);
        r.gateway("GET", "/dgt/meeting/cloud/cancel", false, api::cancel);
        r.gateway("GET", "/dgt/meeting/cloud/invite/rooms", false, api::inviteRoomsList);
        r.gateway("POST", "/dgt/meeting/cloud/invite/rooms", false, api::inviteRooms);
        r.gateway("GET", "/rce-app/meeting/feedback/getRules", false, api::feedbackRules);
        r.gateway("POST", "/rce-app/meeting/feedback/save", false, api::feedbackSave);
        r.raw("POST", "/api/v3/meet/checkJoin.shtml", true, call -> ConferenceServer.checkJoin(call.body));
    }

    // ---- meetings ----

    private synchronized Meeting create(String title, String hostId, String groupId, int bizType) {
        int id = nextId++;
        String meetingNo = String.valueOf(800_000_000 + RANDOM.nextInt(100_000_000));
        String mrId = "mr" + meetingNo;
        Meeting meeting = new Meeting(id, meetingNo, mrId, title, hostId, digits(6), digits(4), groupId, bizType);
        meetings.add(meeting);
        ConferenceServer.open(mrId, title, meeting.ctrlPwd, meeting.joinPwd);
        return meeting;
    }

    /** A meeting by its number or its room id. */
    private synchronized Meeting find(String numberOrRoomId) {
        for (Meeting m : meetings) {
            if (m.meetingNo.equals(numberOrRoomId) || m.mrId.equals(numberOrRoomId)) {
                return m;
            }
        }
        return null;
    }

    private Meeting open(String numberOrRoomId) {
        Meeting meeting = numberOrRoomId == null ? null : find(numberOrRoomId);
        if (meeting == null) {
            throw new ApiError(30001, "会议不存在");
        }
        if (meeting.status == STATUS_ENDED) {
            throw new ApiError(30003, "会议已结束");
        }
        return meeting;
    }

    /** POST cloud/start {title, teamsGroupId}: the caller starts a meeting and hosts it. */
    private JsonElement start(Call call) {
        String title = call.bodyString("title");
        if (title == null || title.trim().isEmpty()) {
            throw ApiError.invalidParameter();
        }
        Meeting m = create(title.trim(), call.session.userId, call.bodyString("teamsGroupId"), BIZ_ONLINE_MEETING);
        JsonObject o = new JsonObject();
        o.addProperty("meetingNo", m.meetingNo);
        o.addProperty("recordId", String.valueOf(m.id));
        o.addProperty("ctrlPwd", m.ctrlPwd);
        o.addProperty("privRoomCuid", m.mrId);
        o.addProperty("joinPwd", m.joinPwd);
        return o;
    }

    /** GET cloud/judge-join-pwd?mrId=: whether joining the meeting needs a password. */
    private JsonElement judgeJoinPwd(Call call) {
        Meeting m = open(call.query("mrId"));
        return new JsonPrimitive(!m.joinPwd.isEmpty() && !m.hostId.equals(call.session.userId));
    }

    /** GET cloud/join?mrId=&pwd=: the host gets the host password; anyone else needs the join password. */
    private JsonElement join(Call call) {
        Meeting m = open(call.query("mrId"));
        boolean host = m.hostId.equals(call.session.userId);
        String pwd = call.query("pwd");
        if (!host && !m.joinPwd.isEmpty() && !m.joinPwd.equals(pwd)) {
            throw new ApiError(30002, "会议密码错误");
        }
        synchronized (this) {
            m.attendees.add(call.session.userId);
            if (m.status == STATUS_NOT_STARTED) {
                m.status = STATUS_IN_PROGRESS;
                m.begin = System.currentTimeMillis();
                m.end = 0;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("mrId", m.mrId);
        o.addProperty("meetingNo", m.meetingNo);
        o.addProperty("ctrlPwd", host ? m.ctrlPwd : "");
        o.addProperty("intro", "");
        o.addProperty("title", m.title);
        o.addProperty("id", m.id);
        return o;
    }

    /** GET cloud/info?mrId=: the meeting as it is now. */
    private JsonElement info(Call call) {
        Meeting m = find(String.valueOf(call.query("mrId")));
        if (m == null) {
            throw new ApiError(30001, "会议不存在");
        }
        return meetingInfo(m, call.session.userId);
    }

    /** POST cloud/query {recordId}: the meeting of a record. */
    private JsonElement query(Call call) {
        int id = call.bodyInt("recordId", -1);
        synchronized (this) {
            for (Meeting m : meetings) {
                if (m.id == id) {
                    return meetingInfo(m, call.session.userId);
                }
            }
        }
        throw new ApiError(30001, "会议不存在");
    }

    /** GET cloud/stop?mrId=: the host ends the meeting for everyone. */
    private JsonElement stop(Call call) {
        Meeting m = open(call.query("mrId"));
        if (!m.hostId.equals(call.session.userId)) {
            throw new ApiError(30004, "只有主持人可以结束会议");
        }
        end(m);
        return AppServer.bool(true);
    }

    private void end(Meeting m) {
        synchronized (this) {
            m.status = STATUS_ENDED;
            m.end = System.currentTimeMillis();
        }
        ConferenceServer.close(m.mrId);
    }

    private JsonObject meetingInfo(Meeting m, String userId) {
        boolean host = m.hostId.equals(userId);
        JsonObject o = new JsonObject();
        o.addProperty("confId", m.mrId);
        o.addProperty("mrId", m.mrId);
        o.addProperty("mrName", m.title);
        o.addProperty("joinPwd", m.joinPwd);
        o.addProperty("duration", ((m.end == 0 ? System.currentTimeMillis() : m.end) - m.begin) / 1000);
        o.addProperty("ctrlPwd", host ? m.ctrlPwd : "");
        o.addProperty("beginTime", String.valueOf(m.begin));
        o.addProperty("endTime", m.end == 0 ? "" : String.valueOf(m.end));
        o.addProperty("lock", "0");
        o.addProperty("extra", "");
        o.addProperty("createTime", String.valueOf(m.begin));
        return o;
    }

    /** GET cloud/records: the user's meetings in progress ("meeting") and those not started ("schedule"). */
    private synchronized JsonElement records(Call call) {
        JsonArray inProgress = new JsonArray();
        JsonArray notStarted = new JsonArray();
        for (Meeting m : meetings) {
            if (m.bizType == BIZ_ONLINE_MEETING && m.attendees.contains(call.session.userId)) {
                if (m.status == STATUS_IN_PROGRESS) {
                    inProgress.add(record(m));
                } else if (m.status == STATUS_NOT_STARTED) {
                    notStarted.add(record(m));
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("schedule", notStarted);
        o.add("meeting", inProgress);
        return o;
    }

    /** GET cloud/histories?currentPage=&pageSize=: the user's ended meetings, newest first, one page. */
    private synchronized JsonElement histories(Call call) {
        List<Meeting> ended = new ArrayList<>();
        for (Meeting m : meetings) {
            if (m.bizType == BIZ_ONLINE_MEETING && m.status == STATUS_ENDED
                    && m.attendees.contains(call.session.userId)) {
                ended.add(0, m);
            }
        }
        int page = Math.max(1, call.queryInt("currentPage", 1));
        int size = Math.max(1, call.queryInt("pageSize", 20));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(ended.size(), page * size); i++) {
            list.add(record(ended.get(i)));
        }
        return list;
    }

    private static JsonObject record(Meeting m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("title", m.title);
        o.addProperty("begin", m.begin);
        o.addProperty("end", m.end);
        o.addProperty("status", m.status);
        o.addProperty("bizType", m.bizType);
        o.addProperty("meetingNo", m.meetingNo);
        o.addProperty("mrId", m.mrId);
        o.addProperty("joinPwd", m.joinPwd);
        return o;
    }

    // ---- one-to-one calls ----

    /**
     * GET conversation/room?title=&answerName=: the room of a call between the caller and answerName: the one
     * still in progress between them, else a new one.
     */
    private JsonElement callRoom(Call call) {
        String callee = call.query("answerName");
        if (callee == null || call.store.staff(callee) == null) {
            throw ApiError.staffNotFound();
        }
        String caller = call.session.userId;
        Meeting room = null;
        synchronized (this) {
            for (Meeting m : meetings) {
                if (m.bizType == BIZ_CALL && m.status == STATUS_IN_PROGRESS && m.attendees.contains(caller)
                        && m.attendees.contains(callee) && ConferenceServer.inProgress(m.mrId)) {
                    room = m;
                }
            }
        }
        if (room == null) {
            String title = call.query("title");
            room = create(title == null ? "" : title, caller, null, BIZ_CALL);
            synchronized (this) {
                room.attendees.add(callee);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("meetingNo", room.meetingNo);
        o.addProperty("recordId", room.id);
        o.addProperty("ctrlPwd", room.hostId.equals(caller) ? room.ctrlPwd : "");
        o.addProperty("mrId", room.mrId);
        o.addProperty("joinPwd", room.joinPwd);
        return o;
    }

    /** GET conversation/operate?recordId=&operateType=: an action on a call (answered, declined, ...) of a room. */
    private synchronized JsonElement operate(Call call) {
        int id = call.queryInt("recordId", -1);
        for (Meeting m : meetings) {
            if (m.id == id) {
                m.attendees.add(call.session.userId);
                return AppServer.bool(true);
            }
        }
        throw new ApiError(30001, "会议不存在");
    }

    // ---- booked online meetings ----

    /**
     * POST cloud/saveSchedule {title, startTimestamp, endTimestamp, invitee[{id}]}: books a meeting of the caller for
     * later; it lists as not started for the caller and the invitees.
     */
    private JsonElement saveSchedule(Call call) {
        String title = call.bodyString("title");
        long start = (long) Double.parseDouble(String.valueOf(call.bodyString("startTimestamp")));
        long end = (long) Double.parseDouble(String.valueOf(call.bodyString("endTimestamp")));
        if (title == null || title.trim().isEmpty() || end <= start) {
            throw ApiError.invalidParameter();
        }
        Meeting m = create(title.trim(), call.session.userId, null, BIZ_ONLINE_MEETING);
        synchronized (this) {
            m.status = STATUS_NOT_STARTED;
            m.begin = start;
            m.end = end;
            JsonElement invitee = call.body.get("invitee");
            if (invitee != null && invitee.isJsonArray()) {
                for (JsonElement e : invitee.getAsJsonArray()) {
                    JsonElement id = e.getAsJsonObject().get("id");
                    if (id != null && !id.isJsonNull()) {
                        m.attendees.add(id.getAsString());
                    }
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("recordId", m.id);
        o.addProperty("privRoomCuid", m.mrId);
        o.addProperty("ctrlPwd", m.ctrlPwd);
        o.addProperty("joinPwd", m.joinPwd);
        o.addProperty("meetingNo", m.meetingNo);
        return o;
    }

    /** GET cloud/cancel?recordId=: the host cancels a booked meeting that has not started; it is gone. */
    private JsonElement cancel(Call call) {
        int id = call.queryInt("recordId", -1);
        Meeting found = null;
        synchronized (this) {
            for (Meeting m : meetings) {
                if (m.id == id) {
                    found = m;
                }
            }
            if (found == null) {
                throw new ApiError(30001, "会议不存在");
            }
            if (!found.hostId.equals(call.session.userId)) {
                throw new ApiError(30004, "只有主持人可以取消会议");
            }
            if (found.status != STATUS_NOT_STARTED) {
                throw new ApiError(30005, "会议已开始，不能取消");
            }
            meetings.remove(found);
        }
        ConferenceServer.close(found.mrId);
        return null;
    }

    /** A meeting another user started on their own device: {meetingNo, joinPwd, mrId, ctrlPwd}. */
    static String[] startAs(String hostId, String title) {
        Meeting m = current.create(title, hostId, null, BIZ_ONLINE_MEETING);
        synchronized (current) {
            m.attendees.add(hostId);
            m.status = STATUS_IN_PROGRESS;
            m.begin = System.currentTimeMillis();
        }
        return new String[] {m.meetingNo, m.joinPwd, m.mrId, m.ctrlPwd};
    }

    // ---- the video meeting of a room booking ----

    /**
     * The video meeting of a room booking: opened by the first who asks, hosted by the booking's sponsor, the same
     * meeting for everyone after; joined as any meeting by its number and password.
     */
    static JsonObject bookingMeeting(String bookingKey, String title, String sponsorId, String userId) {
        MeetingApi api = current;
        Meeting m;
        synchronized (api) {
            m = api.bookingMeetings.get(bookingKey);
        }
        if (m == null || m.status == STATUS_ENDED) {
            m = api.create(title, sponsorId, null, BIZ_ONLINE_MEETING);
            synchronized (api) {
                api.bookingMeetings.put(bookingKey, m);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("recordId", m.id);
        o.addProperty("privRoomCuid", m.mrId);
        o.addProperty("ctrlPwd", m.hostId.equals(userId) ? m.ctrlPwd : "");
        o.addProperty("joinPwd", m.joinPwd);
        o.addProperty("meetingNo", m.meetingNo);
        return o;
    }

    // ---- meeting rooms in a meeting, quality feedback ----

    /** GET cloud/invite/rooms: the seed's meeting rooms as terminals one can invite, all online (status 1). */
    private JsonElement inviteRoomsList(Call call) {
        JsonArray list = new JsonArray();
        if (call.store.seed.meetingRooms != null) {
            for (JsonElement e : call.store.seed.meetingRooms) {
                JsonObject room = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("loginId", room.get("id").getAsString());
                o.addProperty("name", room.get("name").getAsString());
                o.addProperty("status", 1);
                list.add(o);
            }
        }
        return list;
    }

    /** POST cloud/invite/rooms {loginIds, mrId}: invites the rooms into the meeting in progress. */
    private JsonElement inviteRooms(Call call) {
        Meeting m = open(call.bodyString("mrId"));
        List<String> rooms = call.bodyStrings("loginIds");
        if (rooms.isEmpty()) {
            throw ApiError.invalidParameter();
        }
        synchronized (this) {
            m.attendees.addAll(rooms);
        }
        return AppServer.bool(true);
    }

    /**
     * GET feedback/getRules: when and how the app samples call quality and asks for feedback. Each sample scores
     * 0 to 5 (the weights add up to 1); one at or below abnormalScore is abnormal, errorCount of them within
     * monitorMinutes ask the user. Video is scored by frame rate and loss (its jitter is not monitored: 0 and 0).
     */
    private JsonElement feedbackRules(Call call) {
        JsonObject audio = new JsonObject();
        audio.addProperty("monitorMinutes", 1);
        audio.addProperty("errorCount", 3);
        audio.addProperty("abnormalScore", 3);
        audio.addProperty("lostPercentWeight", 0.5);
        audio.addProperty("lostPercentUpper", 20);
        audio.addProperty("lostPercentLower", 5);
        audio.addProperty("jitterLower", 30);
        audio.addProperty("jitterUpper", 100);
        audio.addProperty("jitterWeight", 0.5);
        JsonArray evaluation = new JsonArray();
        evaluation.add("声音卡顿");
        evaluation.add("画面卡顿");
        evaluation.add("听不到声音");
        audio.add("evaluation", evaluation);
        JsonObject quota = new JsonObject();
        quota.addProperty("alertIntervalLimit", 10);
        quota.addProperty("alertCountLimit", 3);
        quota.addProperty("toastIntervalLimit", 5);
        JsonObject config = new JsonObject();
        config.addProperty("durationMinutes", 5);
        config.addProperty("probability", 1);
        config.addProperty("samplingTime", 2);
        config.addProperty("callSamplingTime", 2);
        JsonObject o = new JsonObject();
        o.add("audioInputSettings", audio);
        o.add("audioOutputSettings", audio.deepCopy());
        JsonObject video = audio.deepCopy();
        video.addProperty("fpsLower", 10);
        video.addProperty("fpsUpper", 25);
        video.addProperty("fpsWeight", 0.5);
        video.addProperty("jitterLower", 0);
        video.addProperty("jitterUpper", 0);
        video.addProperty("jitterWeight", 0);
        o.add("videoSettings", video);
        o.add("checkAlertQuotaSettings", quota);
        o.add("feedbackConfigSettings", config);
        return o;
    }

    static List<JsonObject> feedbackReports() {
        synchronized (current) {
            return new ArrayList<>(current.feedback);
        }
    }

    /** POST feedback/save {category, subcategory, bugFlag, meetingNo, ...}: keeps a quality report. */
    private JsonElement feedbackSave(Call call) {
        if (call.bodyString("category") == null || call.bodyString("subcategory") == null) {
            throw ApiError.invalidParameter();
        }
        JsonObject report = call.body.deepCopy();
        report.addProperty("userId", call.session.userId);
        synchronized (this) {
            feedback.add(report);
        }
        return null;
    }

    private static String digits(int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++) {
            s.append(RANDOM.nextInt(10));
        }
        return s.toString();
    }
}

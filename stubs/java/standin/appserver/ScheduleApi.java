/*
 * Stand-in for the app's backend (not served; it can't be had here): the calendar's schedules. A schedule saved
 * (schedule/save) lists for its creator and its members in the days it covers (schedule/list), shows its detail with
 * each member's answer (schedule/detail/{id}), can be changed (schedule/update) or deleted (schedule/delete/{id}) by
 * its creator only, and answered by a member (schedule/member/acceptType). remind/list gives the reminder choices.
 * busyIdle/{state,list} tell from the schedules whether invitees are busy at a time and when on its day.
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ScheduleApi {

    static final int ACCEPT_NONE = 0;
    static final int ACCEPT = 1;
    static final int REFUSE = 2;
    /** sourceType of a schedule; a room booking is 1. */
    static final int SOURCE_SCHEDULE = 2;
    private static final String[][] REMINDERS = {
            {"不提醒", "-1"}, {"开始时", "0"}, {"5分钟前", "5"}, {"15分钟前", "15"}, {"30分钟前", "30"}, {"1小时前", "60"}};

    static final class Schedule {
        final int id;
        final String creatorId;
        String title;
        String description;
        long start;
        long end;
        JsonArray remindList;
        boolean emailCalendarFlag;
        /** member id -> answer (ACCEPT_NONE, ACCEPT, REFUSE), in the order given. */
        final Map<String, Integer> members = new LinkedHashMap<>();

        Schedule(int id, String creatorId) {
            this.id = id;
            this.creatorId = creatorId;
        }
    }

    private static volatile ScheduleApi current;
    private final List<Schedule> schedules = new ArrayList<>();
    private int nextId = 1;

    private ScheduleApi() {
    }

    static void register(AppServer.Routes r) {
        ScheduleApi api = new ScheduleApi();
        current = api;
        r.gateway("POST", "/dgt/calendar/schedule/list", false, api::list);
        r.gateway("POST", "/dgt/calendar/schedule/save", false, api::save);
        r.gateway("POST", "/dgt/calendar/schedule/update", false, api::update);
        r.gateway("GET", "/dgt/calendar/schedule/detail/(\\d+)", false, api::detail);
        r.gateway("DELETE", "/dgt/calendar/schedule/delete/(\\d+)", false, api::delete);
        r.gateway("POST", "/dgt/calendar/schedule/member/acceptType", false, api::answer);
        r.gateway("POST", "/dgt/calendar/schedule/remind/list", false, api::reminders);
        r.gateway("POST", "/dgt/meeting/booking/busyIdle/state", false, api::busyState);
        r.gateway("POST", "/dgt/meeting/booking/busyIdle/list", false, api::busyList);
    }

    /**
     * POST schedule/list: the caller's schedules (created or invited to) that overlap [startTimestamp,
     * endTimestamp), or the days beginDate to endDate (yyyy-MM-dd, both included).
     */
    private JsonElement list(Call call) {
        long from;
        long to;
        if (call.bodyString("startTimestamp") != null) {
            from = bodyLong(call, "startTimestamp");
            to = bodyLong(call, "endTimestamp");
        } else {
            from = day(call.bodyString("beginDate"));
            to = day(call.bodyString("endDate")) + 24 * 3600_000L;
        }
        String me = call.session.userId;
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (Schedule s : schedules) {
                boolean mine = s.creatorId.equals(me) || s.members.containsKey(me);
                if (mine && s.start < to && s.end > from) {
                    list.add(item(call.store, s));
                }
            }
        }
        return list;
    }

    /** POST schedule/save: a new schedule of the caller, with its members. */
    private JsonElement save(Call call) {
        Schedule s;
        synchronized (this) {
            s = new Schedule(nextId++, call.session.userId);
            fill(s, call);
            schedules.add(s);
        }
        return null;
    }

    /** POST schedule/update {id, ...}: the creator changes the schedule. */
    private JsonElement update(Call call) {
        Schedule s = find(call.bodyInt("id", -1));
        mustOwn(s, call);
        synchronized (this) {
            Map<String, Integer> before = new LinkedHashMap<>(s.members);
            s.members.clear();
            fill(s, call);
            for (Map.Entry<String, Integer> e : before.entrySet()) {
                s.members.computeIfPresent(e.getKey(), (k, v) -> e.getValue());
            }
        }
        return null;
    }

    /** GET schedule/detail/{id}: the schedule, its members with their answers, and the caller's own answer. */
    private JsonElement detail(Call call) {
        Schedule s = find(Integer.parseInt(call.param(0)));
        String me = call.session.userId;
        synchronized (this) {
            if (!s.creatorId.equals(me) && !s.members.containsKey(me)) {
                throw new ApiError(12053, "日程不存在");
            }
            JsonObject o = item(call.store, s);
            JsonArray members = new JsonArray();
            for (Map.Entry<String, Integer> e : s.members.entrySet()) {
                Store.Staff staff = call.store.staff(e.getKey());
                JsonObject m = new JsonObject();
                m.addProperty("id", e.getKey());
                m.addProperty("targetId", e.getKey());
                m.addProperty("mdmCode", e.getKey());
                m.addProperty("code", staff == null ? e.getKey() : staff.code);
                m.addProperty("name", staff == null ? e.getKey() : staff.name);
                m.addProperty("type", "0");
                m.addProperty("acceptType", e.getValue());
                members.add(m);
            }
            o.add("memberList", members);
            o.add("remindList", s.remindList == null ? new JsonArray() : s.remindList);
            o.addProperty("description", s.description);
            long now = System.currentTimeMillis();
            o.addProperty("status", now < s.start ? 0 : now < s.end ? 1 : 2);
            Integer answer = s.members.get(me);
            o.addProperty("attendStatus", answer == null ? ACCEPT_NONE : answer);
            o.addProperty("emailCalendarFlag", s.emailCalendarFlag);
            return o;
        }
    }

    /** DELETE schedule/delete/{id}: the creator deletes the schedule. */
    private JsonElement delete(Call call) {
        Schedule s = find(Integer.parseInt(call.param(0)));
        mustOwn(s, call);
        synchronized (this) {
            schedules.remove(s);
        }
        return null;
    }

    /** POST schedule/member/acceptType {scheduleId, acceptType}: a member accepts (1) or refuses (2). */
    private JsonElement answer(Call call) {
        Schedule s = find(call.bodyInt("scheduleId", -1));
        int type = call.bodyInt("acceptType", -1);
        synchronized (this) {
            if (!s.members.containsKey(call.session.userId)) {
                throw new ApiError(12054, "你不是日程的参与人");
            }
            if (type != ACCEPT && type != REFUSE) {
                throw ApiError.invalidParameter();
            }
            s.members.put(call.session.userId, type);
        }
        return null;
    }

    private JsonElement reminders(Call call) {
        JsonArray list = new JsonArray();
        for (String[] r : REMINDERS) {
            JsonObject o = new JsonObject();
            o.addProperty("label", r[0]);
            o.addProperty("value", r[1]);
            list.add(o);
        }
        return list;
    }

    /**
     * POST busyIdle/state {ids, startTimestamp, endTimestamp}: for each person (in the order of ids) whether a
     * schedule of theirs overlaps the time, and how many are free and busy.
     */
    private JsonElement busyState(Call call) {
        long from = bodyLong(call, "startTimestamp");
        long to = bodyLong(call, "endTimestamp");
        JsonArray states = new JsonArray();
        int busy = 0;
        for (String id : ids(call)) {
            JsonObject o = new JsonObject();
            boolean b = !schedulesOf(call.store, id, from, to).isEmpty();
            o.addProperty("busyIdleState", b);
            states.add(o);
            busy += b ? 1 : 0;
        }
        JsonObject o = new JsonObject();
        o.addProperty("participantsNumber", states.size());
        o.addProperty("busyNumber", busy);
        o.addProperty("leisureNumber", states.size() - busy);
        o.add("busyIdleStates", states);
        return o;
    }

    /**
     * POST busyIdle/list {roomId, ids, startTimestamp}: the room's entry first (its bookings are the rooms
     * stand-in's, not listed here), then each person's schedules on the day (China's) of startTimestamp.
     */
    private JsonElement busyList(Call call) {
        long from = day(format(bodyLong(call, "startTimestamp"), "yyyy-MM-dd"));
        JsonArray list = new JsonArray();
        JsonObject room = new JsonObject();
        room.addProperty("roomId", call.bodyInt("roomId", 0));
        room.add("booked", new JsonArray());
        list.add(room);
        for (String id : ids(call)) {
            JsonArray booked = new JsonArray();
            for (Schedule s : schedulesOf(call.store, id, from, from + 24 * 3600_000L)) {
                JsonObject b = new JsonObject();
                b.addProperty("title", s.title);
                b.addProperty("bookingDate", format(s.start, "yyyy-MM-dd"));
                b.addProperty("beginTime", format(s.start, "HH:mm"));
                b.addProperty("endTime", format(s.end, "HH:mm"));
                b.addProperty("startTimestamp", s.start);
                b.addProperty("endTimestamp", s.end);
                booked.add(b);
            }
            JsonObject o = new JsonObject();
            o.add("booked", booked);
            list.add(o);
        }
        return list;
    }

    private static List<String> ids(Call call) {
        List<String> ids = new ArrayList<>();
        JsonElement e = call.body.get("ids");
        if (e != null && e.isJsonArray()) {
            for (JsonElement id : e.getAsJsonArray()) {
                ids.add(id.isJsonNull() ? "" : id.getAsString());
            }
        }
        return ids;
    }

    /** The schedules a person (staff id, code or domain account) made or was invited to that overlap [from, to). */
    private synchronized List<Schedule> schedulesOf(Store store, String id, long from, long to) {
        Store.Staff staff = store.staff(id) != null ? store.staff(id) : store.staffByCode(id);
        for (Store.Staff s : store.allStaff()) {
            if (staff == null && id.equals(s.domain_account)) {
                staff = s;
            }
        }
        List<Schedule> list = new ArrayList<>();
        for (Schedule s : schedules) {
            if (staff != null && (s.creatorId.equals(staff.id) || s.members.containsKey(staff.id))
                    && s.start < to && s.end > from) {
                list.add(s);
            }
        }
        return list;
    }

    /** A schedule another user saves on their device, on a day (yyyy-MM-dd) from one time to another (HH:mm). */
    static int saveAs(String creatorId, String title, String date, String from, String to, String... memberIds) {
        ScheduleApi api = current;
        synchronized (api) {
            Schedule s = new Schedule(api.nextId++, creatorId);
            s.title = title;
            s.start = time(date + " " + from);
            s.end = time(date + " " + to);
            for (String id : memberIds) {
                s.members.put(id, ACCEPT_NONE);
            }
            api.schedules.add(s);
            return s.id;
        }
    }

    /** A member's answer to a schedule (ACCEPT_NONE, ACCEPT, REFUSE), or null when the schedule is gone. */
    static Integer answerOf(int id, String memberId) {
        ScheduleApi api = current;
        synchronized (api) {
            for (Schedule s : api.schedules) {
                if (s.id == id) {
                    return s.members.get(memberId);
                }
            }
            return null;
        }
    }

    // ---- helpers ----

    private void fill(Schedule s, Call call) {
        String title = call.bodyString("title");
        long start = bodyLong(call, "startTimestamp");
        long end = bodyLong(call, "endTimestamp");
        if (title == null || title.trim().isEmpty() || end <= start) {
            throw ApiError.invalidParameter();
        }
        s.title = title.trim();
        s.start = start;
        s.end = end;
        s.description = call.bodyString("description");
        s.emailCalendarFlag = Boolean.parseBoolean(call.bodyString("emailCalendarFlag"));
        JsonElement reminds = call.body.get("remindList");
        s.remindList = reminds != null && reminds.isJsonArray() ? reminds.getAsJsonArray() : new JsonArray();
        JsonElement members = call.body.get("memberList");
        if (members != null && members.isJsonArray()) {
            for (JsonElement e : members.getAsJsonArray()) {
                JsonObject m = e.getAsJsonObject();
                JsonElement id = m.has("mdmCode") && !m.get("mdmCode").isJsonNull() ? m.get("mdmCode") : m.get("code");
                if (id != null && !id.isJsonNull() && !id.getAsString().equals(s.creatorId)) {
                    s.members.putIfAbsent(id.getAsString(), ACCEPT_NONE);
                }
            }
        }
    }

    private synchronized Schedule find(int id) {
        for (Schedule s : schedules) {
            if (s.id == id) {
                return s;
            }
        }
        throw new ApiError(12053, "日程不存在");
    }

    private static void mustOwn(Schedule s, Call call) {
        if (!s.creatorId.equals(call.session.userId)) {
            throw new ApiError(12055, "只有创建人可以修改日程");
        }
    }

    private static JsonObject item(Store store, Schedule s) {
        Store.Staff creator = store.staff(s.creatorId);
        JsonObject o = new JsonObject();
        o.addProperty("scheduleId", s.id);
        o.addProperty("title", s.title);
        o.addProperty("beginDate", format(s.start, "yyyy-MM-dd"));
        o.addProperty("endDate", format(s.end, "yyyy-MM-dd"));
        o.addProperty("beginTime", format(s.start, "HH:mm"));
        o.addProperty("endTime", format(s.end, "HH:mm"));
        o.addProperty("startTimestamp", s.start);
        o.addProperty("endTimestamp", s.end);
        o.addProperty("sourceType", SOURCE_SCHEDULE);
        o.addProperty("createBy", creator == null ? s.creatorId : creator.domain_account);
        o.addProperty("createName", creator == null ? s.creatorId : creator.name);
        return o;
    }

    private static long bodyLong(Call call, String name) {
        try {
            String value = call.bodyString(name);
            return value == null ? 0 : (long) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw ApiError.invalidParameter();
        }
    }

    private static long day(String date) {
        try {
            return inChina(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)).parse(date).getTime();
        } catch (Exception e) {
            throw ApiError.invalidParameter();
        }
    }

    private static long time(String dateTime) {
        try {
            return inChina(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)).parse(dateTime).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(dateTime, e);
        }
    }

    private static String format(long time, String pattern) {
        return inChina(new SimpleDateFormat(pattern, Locale.CHINA)).format(new Date(time));
    }

    /** The backend keeps wall times in China's zone, as the app reads and sends them, whatever the device's zone. */
    static SimpleDateFormat inChina(SimpleDateFormat format) {
        format.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        return format;
    }
}

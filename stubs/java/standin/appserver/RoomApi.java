/*
 * Stand-in for the app's backend (not served; it can't be had here): the meeting rooms of the seed and their
 * bookings. Rooms filter by area and floor (room/combo/area, room/combo/floor); booking/list gives each room with
 * its bookings in the asked time window (with bookingFlag, only the rooms with none); booking/save books a room for
 * the caller when the time is free, and refuses a time that overlaps another booking of the room. A booking's
 * sponsor and invitees get its video meeting (booking/join/video/meeting), the same one for all of them. A booking's
 * detail (calendar/info/{id}) gives its title, room, times, sponsor and invitees.
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class RoomApi {

    static final class Booking {
        final int id;
        final int roomId;
        final String sponsorId;
        final String title;
        final long start;
        final long end;
        final Set<String> invitees = new LinkedHashSet<>();
        final JsonArray invitee = new JsonArray(); // the invitees as the booking named them

        Booking(int id, int roomId, String sponsorId, String title, long start, long end) {
            this.id = id;
            this.roomId = roomId;
            this.sponsorId = sponsorId;
            this.title = title;
            this.start = start;
            this.end = end;
        }
    }

    private final List<Booking> bookings = new ArrayList<>();
    private int nextId = 1;

    private RoomApi() {
    }

    static void register(AppServer.Routes r) {
        RoomApi api = new RoomApi();
        r.gateway("GET", "/dgt/meeting/manager/room/combo/area", false, api::areas);
        r.gateway("GET", "/dgt/meeting/manager/room/combo/floor", false, api::floors);
        r.gateway("GET", "/dgt/meeting/booking/list", false, api::list);
        r.gateway("POST", "/dgt/meeting/booking/save", false, api::save);
        r.gateway("GET", "/dgt/meeting/booking/user/disclaimer", false, api::disclaimer);
        r.gateway("POST", "/dgt/meeting/booking/join/video/meeting", false, api::videoMeeting);
        r.gateway("GET", "/dgt/meeting/calendar/info/(\\d+)", false, api::info);
    }

    /** The rooms of the seed; a room's number (roomId) is its place in the list, from 1. */
    private static List<JsonObject> rooms(Call call) {
        List<JsonObject> rooms = new ArrayList<>();
        JsonArray seed = call.store.seed.meetingRooms;
        if (seed != null) {
            for (JsonElement e : seed) {
                rooms.add(e.getAsJsonObject());
            }
        }
        return rooms;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject option(String label) {
        JsonObject o = new JsonObject();
        o.addProperty("label", label);
        o.addProperty("value", label);
        return o;
    }

    /** GET room/combo/area: the areas that have rooms. */
    private JsonElement areas(Call call) {
        Set<String> areas = new LinkedHashSet<>();
        for (JsonObject room : rooms(call)) {
            areas.add(text(room, "area"));
        }
        JsonArray list = new JsonArray();
        areas.forEach(a -> list.add(option(a)));
        return list;
    }

    /** GET room/combo/floor?areaId=: the floors of the area that have rooms. */
    private JsonElement floors(Call call) {
        String area = call.query("areaId");
        Set<String> floors = new LinkedHashSet<>();
        for (JsonObject room : rooms(call)) {
            if (area == null || area.isEmpty() || area.equals(text(room, "area"))) {
                floors.add(text(room, "floor"));
            }
        }
        JsonArray list = new JsonArray();
        floors.forEach(f -> list.add(option(f)));
        return list;
    }

    /**
     * GET booking/list?areaId=&floorId=&roomId=|roomName=&startTimestamp=&endTimestamp=&bookingFlag=: the rooms with
     * their bookings that overlap [startTimestamp, endTimestamp); an empty filter takes every room.
     */
    private JsonElement list(Call call) {
        String area = call.query("areaId");
        String floor = call.query("floorId");
        String roomId = call.query("roomId");
        String roomName = call.query("roomName");
        long from = call.queryLong("startTimestamp", 0);
        long to = call.queryLong("endTimestamp", Long.MAX_VALUE);
        boolean freeOnly = Boolean.parseBoolean(call.query("bookingFlag"));
        JsonArray list = new JsonArray();
        List<JsonObject> rooms = rooms(call);
        for (int i = 0; i < rooms.size(); i++) {
            JsonObject room = rooms.get(i);
            int id = i + 1;
            if (!matches(area, text(room, "area")) || !matches(floor, text(room, "floor"))
                    || !matches(roomId, String.valueOf(id)) || !(roomName == null || roomName.isEmpty()
                    || text(room, "name").contains(roomName))) {
                continue;
            }
            JsonArray booked = new JsonArray();
            synchronized (this) {
                for (Booking b : bookings) {
                    if (b.roomId == id && b.start < to && b.end > from) {
                        booked.add(booking(call, b, text(room, "name")));
                    }
                }
            }
            if (freeOnly && booked.size() > 0) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("roomId", id);
            o.addProperty("room", text(room, "name"));
            o.addProperty("area", text(room, "area"));
            o.addProperty("areaId", text(room, "area"));
            o.addProperty("floor", text(room, "floor"));
            o.addProperty("floorId", text(room, "floor"));
            o.addProperty("capacity", room.has("capacity") ? room.get("capacity").getAsInt() : 0);
            o.add("devices", new JsonArray());
            o.addProperty("remark", text(room, "location"));
            o.add("booked", booked);
            list.add(o);
        }
        return list;
    }

    /** POST booking/save {roomId, title, startTimestamp, endTimestamp, invitee[]}: books the room when it is free. */
    private JsonElement save(Call call) {
        int roomId = call.bodyInt("roomId", -1);
        String title = call.bodyString("title");
        long start = (long) Double.parseDouble(String.valueOf(call.bodyString("startTimestamp")));
        long end = (long) Double.parseDouble(String.valueOf(call.bodyString("endTimestamp")));
        if (roomId < 1 || roomId > rooms(call).size() || title == null || title.trim().isEmpty() || end <= start) {
            throw ApiError.invalidParameter();
        }
        synchronized (this) {
            for (Booking b : bookings) {
                if (b.roomId == roomId && b.start < end && b.end > start) {
                    throw new ApiError(12060, "会议室该时段已被预订");
                }
            }
            Booking booking = new Booking(nextId++, roomId, call.session.userId, title.trim(), start, end);
            JsonElement invitee = call.body.get("invitee");
            if (invitee != null && invitee.isJsonArray()) {
                for (JsonElement e : invitee.getAsJsonArray()) {
                    JsonElement id = e.getAsJsonObject().get("id");
                    if (id != null && !id.isJsonNull()) {
                        booking.invitees.add(id.getAsString());
                        booking.invitee.add(e.deepCopy());
                    }
                }
            }
            bookings.add(booking);
        }
        return null;
    }

    private synchronized Booking find(int id) {
        for (Booking b : bookings) {
            if (b.id == id) {
                return b;
            }
        }
        throw new ApiError(12061, "会议不存在");
    }

    /** GET calendar/info/{id}?meetingType=: a booking's detail (an offline meeting in its room). */
    private JsonElement info(Call call) {
        Booking b = find(Integer.parseInt(call.param(0)));
        JsonObject room = rooms(call).get(b.roomId - 1);
        Store.Staff sponsor = call.store.staff(b.sponsorId);
        long now = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.addProperty("id", b.id);
        o.addProperty("title", b.title);
        o.addProperty("roomId", b.roomId);
        o.addProperty("room", text(room, "name"));
        o.addProperty("roomAreaName", text(room, "area"));
        o.addProperty("roomAreaId", text(room, "area"));
        o.addProperty("roomFloorName", text(room, "floor"));
        o.addProperty("roomFloorId", text(room, "floor"));
        o.addProperty("beginDate", format(b.start, "yyyy-MM-dd"));
        o.addProperty("endDate", format(b.end, "yyyy-MM-dd"));
        o.addProperty("beginTime", b.start);
        o.addProperty("endTime", b.end);
        o.addProperty("sponsor", sponsor == null ? b.sponsorId : sponsor.domain_account);
        o.addProperty("sponsorName", sponsor == null ? b.sponsorId : sponsor.name);
        synchronized (this) {
            o.add("invitee", b.invitee.deepCopy());
        }
        o.addProperty("meetingType", 0);
        o.addProperty("sourceType", 1);
        o.addProperty("status", now < b.start ? 0 : now < b.end ? 1 : 2);
        o.addProperty("attendStatus", b.sponsorId.equals(call.session.userId) ? 1 : 0);
        o.add("remindList", new JsonArray());
        return o;
    }

    /** POST booking/join/video/meeting {meetingId}: the video meeting of a booking, for its sponsor and invitees. */
    private JsonElement videoMeeting(Call call) {
        int id = call.bodyInt("meetingId", -1);
        Booking booking = null;
        synchronized (this) {
            for (Booking b : bookings) {
                if (b.id == id) {
                    booking = b;
                }
            }
        }
        String me = call.session.userId;
        if (booking == null) {
            throw new ApiError(12061, "会议不存在");
        }
        if (!booking.sponsorId.equals(me) && !booking.invitees.contains(me)) {
            throw new ApiError(12062, "你不是该会议的参会人");
        }
        return MeetingApi.bookingMeeting("booking-" + booking.id, booking.title, booking.sponsorId, me);
    }

    /** GET booking/user/disclaimer?areaId=: no missed sign-ins, so booking is open. */
    private JsonElement disclaimer(Call call) {
        JsonObject o = new JsonObject();
        o.addProperty("disclaimerStatus", false);
        o.addProperty("bookingStatus", true);
        o.addProperty("disclaimerNum", 0);
        o.addProperty("unSignInNum", 0);
        o.add("unSignInList", new JsonArray());
        o.addProperty("areaId", call.query("areaId"));
        return o;
    }

    private static boolean matches(String filter, String value) {
        return filter == null || filter.isEmpty() || filter.equals(value);
    }

    private static JsonObject booking(Call call, Booking b, String roomName) {
        Store.Staff sponsor = call.store.staff(b.sponsorId);
        String me = call.session.userId;
        JsonObject o = new JsonObject();
        o.addProperty("bookingId", String.valueOf(b.id));
        o.addProperty("bookingDate", format(b.start, "yyyy-MM-dd"));
        o.addProperty("beginTime", format(b.start, "HH:mm"));
        o.addProperty("endTime", format(b.end, "HH:mm"));
        o.addProperty("startTimestamp", b.start);
        o.addProperty("endTimestamp", b.end);
        o.addProperty("title", b.title);
        o.addProperty("name", roomName);
        o.addProperty("sponsor", sponsor == null ? b.sponsorId : sponsor.domain_account);
        o.addProperty("sponsorName", sponsor == null ? b.sponsorId : sponsor.name);
        o.addProperty("relevantFlag", b.sponsorId.equals(me) || b.invitees.contains(me));
        return o;
    }

    private static String format(long time, String pattern) {
        return ScheduleApi.inChina(new SimpleDateFormat(pattern, Locale.CHINA)).format(new Date(time));
    }
}

/*
 * Turns app schedule entries and device calendar events into RemindableMeeting records, then
 * merges them into one ordered, deduplicated list. fromScheduleList drops online app meetings and
 * tags entries "schedule", while fromCalendarEvents builds time-based ids and tags entries
 * "calendar". mergeAppThenCalendar places the sorted app entries ahead of the calendar entries.
 * dedupCrossSource then folds a calendar-only entry and a matching app entry into one, keeping the
 * lower priority() and uniting their source tags. sortForRemind orders by start time, then by an
 * offline-app/app/other rank, then by id.
 */
package cn.rongcloud.rce.kit.ai.remind;

import android.text.TextUtils;

import cn.rongcloud.common.bean.RemindableMeeting;
import cn.rongcloud.common.register.CalendarEventInfo;

import com.brivario.schedule.adapter.model.MeetingEnum;
import com.brivario.schedule.adapter.model.ScheduleEventInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AiMinutesRemindAggregator {

    /**
     * Null or empty input yields an empty list. Null items and online app meetings are skipped.
     */
    public List<RemindableMeeting> fromScheduleList(List<ScheduleEventInfo> list) {
        List<RemindableMeeting> out = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return out;
        }
        for (ScheduleEventInfo info : list) {
            if (info == null || isOnlineAppMeeting(info)) {
                continue;
            }
            RemindableMeeting m = new RemindableMeeting();
            m.eventId = String.valueOf(info.getScheduleId());
            m.title = info.getTitle();
            // Parsed values are stored as returned. The filter later rejects non-positive or
            // inverted start/end pairs.
            m.startMs = AiMinutesRemindTime.parseDateTime(info.getBeginDate(), info.getBeginTime());
            m.endMs = AiMinutesRemindTime.parseDateTime(info.getEndDate(), info.getEndTime());
            m.sourceType = info.getSourceType();
            try {
                // A null meetingType also throws NumberFormatException here and is caught the same
                // way.
                m.meetingType = Integer.parseInt(info.getMeetingType());
            } catch (Exception ignored) {
                // 会议类型无法解析时保持默认值
            }
            // This tag is what isApp and the cross-source dedup use to tell app entries from
            // calendar ones.
            m.sources.add("schedule");
            out.add(m);
        }
        return out;
    }

    public List<RemindableMeeting> mergeAppThenCalendar(List<RemindableMeeting> appList, List<RemindableMeeting> calendarList) {
        List<RemindableMeeting> ordered = new ArrayList<>();
        if (appList != null) {
            ordered.addAll(appList);
        }
        // Every app-list entry is visited before any calendar-list entry during dedup, so a
        // calendar entry meets the app entries it may merge with.
        sortForRemind(ordered);
        List<RemindableMeeting> all = new ArrayList<>(ordered);
        if (calendarList != null && !calendarList.isEmpty()) {
            all.addAll(calendarList);
        }
        List<RemindableMeeting> deduped = dedupCrossSource(all);
        // Sorted again because dedup keeps first-insertion order, which would otherwise leave
        // calendar-only entries after all app entries regardless of time.
        sortForRemind(deduped);
        return deduped;
    }

    public static void sortForRemind(List<RemindableMeeting> list) {
        if (list == null || list.size() <= 1) {
            return;
        }
        // A null or non-positive start sorts last as Long.MAX_VALUE. Example: for two meetings at
        // 09:00, an offline app one (rank 0) comes before a calendar one (rank 2). Equal ranks
        // fall back to a case-insensitive eventId comparison.
        list.sort(Comparator
                .comparingLong((RemindableMeeting m) ->
                        m != null && m.startMs > 0 ? m.startMs : Long.MAX_VALUE)
                .thenComparingInt(AiMinutesRemindAggregator::remindRank)
                .thenComparing(m -> m != null && m.eventId != null ? m.eventId : "",
                        String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * Null gets 99, an offline app meeting 0, any other app entry 1, and everything else 2.
     */
    private static int remindRank(RemindableMeeting m) {
        if (m == null) {
            return 99;
        }
        if (isOfflineAppMeeting(m)) {
            return 0;
        }
        if (isApp(m)) {
            return 1;
        }
        return 2;
    }

    /**
     * Requires the "schedule" tag plus the meeting source type and offline meeting type codes.
     * Calendar-only entries never qualify.
     */
    public static boolean isOfflineAppMeeting(RemindableMeeting m) {
        return m != null
                && isApp(m)
                && m.sourceType == MeetingEnum.SOURCE_TYPE_MEETING.code
                && m.meetingType == MeetingEnum.MEETING_TYPE_OFFLINE.code;
    }

    /**
     * Null counts as online, so fromScheduleList skips it. Plain schedule source types are never
     * online. An unparseable meetingType counts as not online, so such entries are kept.
     */
    public static boolean isOnlineAppMeeting(ScheduleEventInfo info) {
        if (info == null) {
            return true;
        }
        if (info.getSourceType() == MeetingEnum.SOURCE_TYPE_SCHEDULE.code) {
            return false;
        }
        try {
            int mt = Integer.parseInt(info.getMeetingType());
            return info.getSourceType() == MeetingEnum.SOURCE_TYPE_MEETING.code
                    && mt == MeetingEnum.MEETING_TYPE_ONLINE.code;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isApp(RemindableMeeting m) {
        return m != null && m.sources.contains("schedule");
    }

    /**
     * A calendar entry stops being calendar-only once mergeSources has added "schedule" to its
     * sources.
     */
    private static boolean isCalendarOnly(RemindableMeeting m) {
        return m != null && m.sources.contains("calendar")
                && !m.sources.contains("schedule");
    }

    public List<RemindableMeeting> fromCalendarEvents(List<CalendarEventInfo> list) {
        List<RemindableMeeting> out = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return out;
        }
        // Maps each id issued during this call to the normalized title it was issued for.
        Map<String, String> seenTitles = new LinkedHashMap<>();
        for (CalendarEventInfo e : list) {
            if (e == null) {
                continue;
            }
            RemindableMeeting m = new RemindableMeeting();
            // Calendar ids are built from begin and end times. Events with identical times but
            // different titles get a numbered suffix; same-titled ones share an id and are merged
            // into one entry by dedupCrossSource.
            String baseId = "cal_" + e.beginMs + "_" + e.endMs;
            String id = baseId;
            String normTitle = normalize(e.title);
            int n = 1;
            // Example with beginMs 1000 and endMs 2000 and titles A, B, A: A gets cal_1000_2000, B
            // gets cal_1000_2000_1, and the second A reuses cal_1000_2000 because its title
            // matches.
            while (seenTitles.containsKey(id) && !normTitle.equals(seenTitles.get(id))) {
                id = baseId + "_" + n++;
            }
            seenTitles.put(id, normTitle);
            m.eventId = id;
            m.title = e.title;
            m.description = e.description;
            m.location = e.location;
            m.startMs = e.beginMs;
            m.endMs = e.endMs;
            // The filter drops status 2 and above.
            m.status = e.status;
            m.sources.add("calendar");
            out.add(m);
        }
        return out;
    }

    /**
     * Same-source matching: an exact id hit wins. Otherwise the first existing entry matches if
     * its start is within AiMinutesRemindTime's tolerance, its end is within 5 minutes, and its
     * title is equal or contained. Returns null if nothing matches.
     */
    private String findDedupKey(RemindableMeeting candidate, Map<String, RemindableMeeting> existing) {
        if (existing.containsKey(candidate.eventId)) {
            return candidate.eventId;
        }
        String candidateTitle = normalize(candidate.title);
        for (Map.Entry<String, RemindableMeeting> e : existing.entrySet()) {
            RemindableMeeting other = e.getValue();
            if (!AiMinutesRemindTime.isStartWithinTolerance(candidate.startMs, other.startMs)) {
                continue;
            }
            // 5 * 60 * 1000 = 300000 ms, so ends of 10:00 and 10:04 match, while 10:00 and 10:06
            // do not.
            if (Math.abs(candidate.endMs - other.endMs) > 5 * 60 * 1000L) {
                continue;
            }
            String otherTitle = normalize(other.title);
            if (titleSameOrContains(candidateTitle, otherTitle)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Empty titles never match, so untitled events cannot merge by title. Containment works both
     * ways on normalized text: "weekly" and "weeklysync" match.
     */
    private static boolean titleSameOrContains(String a, String b) {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) {
            return false;
        }
        return a.equals(b) || a.contains(b) || b.contains(a);
    }

    private static String normalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        // Trims, lowercases with the ROOT locale and strips all whitespace, so " Weekly  Sync "
        // becomes "weeklysync".
        return s.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
    }

    public List<RemindableMeeting> dedupCrossSource(List<RemindableMeeting> merged) {
        Map<String, RemindableMeeting> result = new LinkedHashMap<>();
        if (merged == null) {
            return new ArrayList<>();
        }
        for (RemindableMeeting candidate : merged) {
            // Entries without an id cannot be keyed and are dropped.
            if (candidate == null || TextUtils.isEmpty(candidate.eventId)) {
                continue;
            }
            String key = findCrossSourceDedupKey(candidate, result);
            if (key != null) {
                RemindableMeeting existing = result.get(key);
                if (existing == null) {
                    result.put(candidate.eventId, candidate);
                    continue;
                }
                // The lower priority() takes the slot under the existing key, even if its own
                // eventId differs. On a tie the earlier entry stays. The winner gains the loser's
                // tags, so a merged entry carries both "schedule" and "calendar".
                if (candidate.priority() < existing.priority()) {
                    mergeSources(candidate, existing);
                    result.put(key, candidate);
                } else {
                    mergeSources(existing, candidate);
                }
            } else if (!result.containsKey(candidate.eventId)) {
                result.put(candidate.eventId, candidate);
            }
        }
        return new ArrayList<>(result.values());
    }

    /**
     * An exact id hit merges only when either side is calendar-only, such as two calendar events
     * sharing a cal_ id. Otherwise only app versus calendar-only pairs are compared, by start
     * tolerance, an end within 5 minutes and title containment, and the first match's key is
     * returned.
     */
    private String findCrossSourceDedupKey(RemindableMeeting candidate, Map<String, RemindableMeeting> existing) {
        if (existing.containsKey(candidate.eventId)) {
            RemindableMeeting other = existing.get(candidate.eventId);
            if (isCalendarOnly(candidate) || isCalendarOnly(other)) {
                return candidate.eventId;
            }
            return null;
        }
        String candidateTitle = normalize(candidate.title);
        for (Map.Entry<String, RemindableMeeting> e : existing.entrySet()) {
            RemindableMeeting other = e.getValue();
            // Pairs of the same kind are skipped, so two app meetings at the same time with
            // similar titles both stay.
            boolean crossSource = (isApp(candidate) && isCalendarOnly(other))
                    || (isCalendarOnly(candidate) && isApp(other));
            if (!crossSource) {
                continue;
            }
            if (!AiMinutesRemindTime.isStartWithinTolerance(candidate.startMs, other.startMs)) {
                continue;
            }
            if (Math.abs(candidate.endMs - other.endMs) > 5 * 60 * 1000L) {
                continue;
            }
            if (titleSameOrContains(candidateTitle, normalize(other.title))) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Appends each non-empty loser tag the winner lacks, keeping the winner's existing order.
     */
    private static void mergeSources(RemindableMeeting winner, RemindableMeeting loser) {
        if (winner == null || loser == null || loser.sources == null) {
            return;
        }
        for (String s : loser.sources) {
            if (!TextUtils.isEmpty(s) && !winner.sources.contains(s)) {
                winner.sources.add(s);
            }
        }
    }
}

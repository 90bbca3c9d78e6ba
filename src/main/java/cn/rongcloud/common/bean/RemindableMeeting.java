package cn.rongcloud.common.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Internal model describing a meeting entry that can trigger a calendar reminder.
 *
 * <p>The aggregated instance may originate from multiple sources (e.g. schedule, room, calendar).
 */
public class RemindableMeeting implements Serializable {

  public static final String SOURCE_SCHEDULE = "schedule";
  public static final String SOURCE_ROOM = "room";
  public static final String SOURCE_CALENDAR = "calendar";
  public static final String SOURCE_MEETING = "meeting";

  public String eventId;
  public String title;
  public String description;
  public String location;
  public int attendStatus;
  public long startMs;
  public long endMs;
  public int status;
  public int sourceType;
  public int meetingType;
  public String meetingJoinUrl;

  /**
   * List of source identifiers describing where this instance was discovered.
   */
  public final List<String> sources = new ArrayList<>();

  /**
   * Returns 1 whenever the schedule source is listed, whatever other sources are present,
   * otherwise 2.
   */
  public int priority() {
    return sources.contains(SOURCE_SCHEDULE) ? 1 : 2;
  }

  /**
   * Separates occurrences of one event by start second, e.g. eventId "e1" with startMs 90500 gives
   * "e1_90".
   */
  public String occurrenceKey() {
    // Without a positive start time the bare eventId is returned, which may be null or empty.
    if (startMs <= 0) {
      return eventId;
    }
    // Integer division drops milliseconds, so starts within the same second share a key.
    long startSeconds = startMs / 1000;
    return TextUtils.isEmpty(eventId)
        ? "occ_" + startSeconds
        : eventId + "_" + startSeconds;
  }
}

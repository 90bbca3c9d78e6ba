/*
 * Mutable data holder for one calendar event, with its calendar and account details and begin and
 * end times stored as long values; it has no behavior.
 */
package cn.rongcloud.common.register;

public final class CalendarEventInfo {
    public int status;
    public long eventId;
    public String title;
    public String description;
    public String location;
    public long beginMs;
    public long endMs;
    public String calendarName;
    public String accountType;
    public boolean allDay;
    public int calendarAccessLevel;
}

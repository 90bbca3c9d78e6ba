/*
 * A plain mutable record of a keyed time span, with start, hour start, end and duration values;
 * toString prints every field for logging.
 */
package cn.rongcloud.common.bean;

public class AppActiveTimeInfo {
    public String key;
    public long startTime;
    public long hourStart;
    public long endTime;
    public long duration;

    @Override
    public String toString() {
        return "AppActiveTimeInfo{" +
                "key='" + key + '\'' +
                ", startTime=" + startTime +
                ", hourStart=" + hourStart +
                ", endTime=" + endTime +
                ", duration=" + duration +
                '}';
    }
}

package io.rong.callkit.zj.statistics.model;

/**
 * One quality sample of a meeting, as collected in RtcStatistics.
 */
public class MeetingQuality {
}

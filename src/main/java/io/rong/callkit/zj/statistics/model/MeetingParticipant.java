package io.rong.callkit.zj.statistics.model;

/**
 * A participant as the quality statistics keep it in their cache (RtcStatistics.setParticipant),
 * one per participant uuid.
 */
public class MeetingParticipant {
}

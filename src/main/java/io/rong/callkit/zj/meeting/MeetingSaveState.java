/*
 * Holds one participant and a thread-safe map of participants keyed by string.
 */
package io.rong.callkit.zj.meeting;

import com.selbemex.entities.Participant;

import java.util.concurrent.ConcurrentHashMap;

public class MeetingSaveState {
    private Participant meetingPeopleMe;

    private ConcurrentHashMap<String, Participant> meetingPeopleMap;

}

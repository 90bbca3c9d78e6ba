/*
 * Holds the shared data of the meeting in progress, reached through one process-wide instance:
 * participant and stream-URL maps, the start info, three Participant slots and the duration. Each
 * object getter creates an empty value when its field is null. Callers therefore get an object
 * rather than null, even after a setter stored null or release ran. release drops every reference
 * and zeroes the duration, so the next meeting starts empty.
 */
package io.rong.callkit.zj.meeting;

import com.selbemex.entities.Participant;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 会议数据管理类
 */
public class MeetinglDataManager {

    /**
     * Concurrent maps let entries be read and written from several threads without outside
     * locking.
     */
    private ConcurrentHashMap<String, Participant> meetingPeopleMap;//会议成员信息列表
    private ConcurrentHashMap<String, String> meetingPeopleStreamUrlMap;//会议成员url列表
    private MeetingStartInfo meetingStartInfo;
    private Participant bigViewMeetingPeople;
    private Participant meetingPeopleMe;
    private Participant presentingMeetingPeople;
    private long meetingDuration = 0;

    /**
     * Private, so getInstance is the only way to reach the instance.
     */
    private MeetinglDataManager() {
    }

    private static class INSTANCE {
        static MeetinglDataManager sIns = new MeetinglDataManager();
    }

    /**
     * The holder's field is built the first time INSTANCE is touched here.
     */
    public static synchronized MeetinglDataManager getInstance() {
        return INSTANCE.sIns;
    }


    public ConcurrentHashMap<String, Participant> getMeetingPeopleMap() {
        // Created on first use; a map stored by setMeetingPeopleMap is returned as given.
        if (meetingPeopleMap==null){
            meetingPeopleMap = new ConcurrentHashMap<>();
        }

        return meetingPeopleMap;
    }

    public void setMeetingPeopleMap(ConcurrentHashMap<String, Participant> meetingPeopleMap) {
        this.meetingPeopleMap = meetingPeopleMap;
    }

    public ConcurrentHashMap<String, String> getMeetingPeopleStreamUrlMap() {
        if (meetingPeopleStreamUrlMap==null){
            meetingPeopleStreamUrlMap = new ConcurrentHashMap<>();
        }

        return meetingPeopleStreamUrlMap;
    }

    public void setMeetingPeopleStreamUrlMap(ConcurrentHashMap<String, String> meetingPeopleStreamUrlMap) {
        this.meetingPeopleStreamUrlMap = meetingPeopleStreamUrlMap;
    }

    public MeetingStartInfo getMeetingStartInfo() {
        if (meetingStartInfo==null)meetingStartInfo = new MeetingStartInfo();
        return meetingStartInfo;
    }

    public void setMeetingStartInfo(MeetingStartInfo meetingStartInfo) {
        this.meetingStartInfo = meetingStartInfo;
    }

    public Participant getBigViewMeetingPeople() {
        // Gives a blank Participant instead of null; the same blank object is returned until a
        // setter or release replaces it.
        if (bigViewMeetingPeople==null)bigViewMeetingPeople = new Participant();
        return bigViewMeetingPeople;
    }

    public void setBigViewMeetingPeople(Participant bigViewMeetingPeople) {
        this.bigViewMeetingPeople = bigViewMeetingPeople;
    }

    public Participant getMeetingPeopleMe() {
        if (meetingPeopleMe==null)meetingPeopleMe = new Participant();
        return meetingPeopleMe;
    }

    public void setMeetingPeopleMe(Participant meetingPeopleMe) {
        this.meetingPeopleMe = meetingPeopleMe;
    }

    public Participant getPresentingMeetingPeople() {
        if (presentingMeetingPeople==null)presentingMeetingPeople = new Participant();

        return presentingMeetingPeople;
    }

    public void setPresentingMeetingPeople(Participant presentingMeetingPeople) {
        this.presentingMeetingPeople = presentingMeetingPeople;
    }

    public long getMeetingDuration() {
        return meetingDuration;
    }

    public void setMeetingDuration(long meetingDuration) {
        this.meetingDuration = meetingDuration;
    }

    /**
     * Only the references are dropped. Maps and objects handed out earlier keep their contents for
     * callers that still hold them.
     */
    public void release(){
        meetingPeopleMap = null;
        meetingPeopleStreamUrlMap = null;
        meetingStartInfo = null;
        bigViewMeetingPeople = null;
        meetingPeopleMe = null;
        presentingMeetingPeople = null;
        meetingDuration = 0;
    }
}

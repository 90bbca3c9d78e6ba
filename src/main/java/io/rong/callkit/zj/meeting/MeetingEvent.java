/*
 * Groups plain holder types, one per kind of meeting or call notification: teardown and disconnect
 * flags, float-box visibility with its participants, camera enablement, the bottom menu's start
 * info, a change to a single participant, and a full participant map. None has logic beyond
 * storing and returning values. DestroyEvent, CameraEnableEvent, BottomMenuDialogEvent,
 * DisconnectEvent and ParticipantsEvent take their data only through the constructor and have no
 * setters, so their values stay fixed once built. The other types are filled through setters after
 * construction, and ForwardEvent carries no data, so only its type means anything.
 */
package io.rong.callkit.zj.meeting;

import com.selbemex.entities.Participant;

import io.rong.callkit.zj.call.CallStartInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MeetingEvent {

  /**
   * Its flag is fixed at construction because there is no setter.
   */
  public static class DestroyEvent {
    private boolean isDestroy;


    public DestroyEvent(boolean isDestroy) {
      this.isDestroy = isDestroy;
    }

    public boolean isDestroy() {
      return isDestroy;
    }

  }

  /**
   * Only show is set by the constructor; the call start info and the three participants stay null
   * until their setters run. The int values for show are not defined in this class.
   */
  public static class CallFloatBoxEvent {
    private int show;
    private Participant bigViewParticipant;
    private CallStartInfo callStartInfo;
    private Participant participantMe;
    private Participant participantRemote;

    public CallFloatBoxEvent(int show) {
      this.show = show;
    }

    public int getShow() {
      return show;
    }

    public void setShow(int show) {
      this.show = show;
    }

    public CallStartInfo getCallStartInfo() {
      return callStartInfo;
    }

    public void setCallStartInfo(CallStartInfo callStartInfo) {
      this.callStartInfo = callStartInfo;
    }

    public Participant getBigViewParticipant() {
      return bigViewParticipant;
    }

    public void setBigViewParticipant(Participant bigViewParticipant) {
      this.bigViewParticipant = bigViewParticipant;
    }

    public Participant getParticipantMe() {
      return participantMe;
    }

    public void setParticipantMe(Participant participantMe) {
      this.participantMe = participantMe;
    }

    public Participant getParticipantRemote() {
      return participantRemote;
    }

    public void setParticipantRemote(Participant participantRemote) {
      this.participantRemote = participantRemote;
    }
  }

  /**
   * The no-argument constructor leaves show at 0 and every reference null, so readers must check
   * each getter for null.
   */
  public static class FloatBoxEvent {
    private int show;
    private MeetingStartInfo meetingStartInfo;
    private Participant bigViewParticipant;
    /**
     * Both maps are stored and returned by reference with no copy, so later changes made by
     * whoever holds the map show through the getters. Their ConcurrentHashMap type allows that map
     * to be changed from other threads while the event is read.
     */
    private ConcurrentHashMap<String, Participant> participantMap;
    private Participant participantMe;
    private ConcurrentHashMap<String, String> participantStreamUrlMap;

    public FloatBoxEvent(int show) {
      this.show = show;
    }

    public FloatBoxEvent() {
    }

    public Participant getParticipantMe() {
      return participantMe;
    }

    public void setParticipantMe(Participant participantMe) {
      this.participantMe = participantMe;
    }

    public ConcurrentHashMap<String, Participant> getParticipantMap() {
      return participantMap;
    }

    public ConcurrentHashMap<String, String> getParticipantStreamUrlMap() {
      return participantStreamUrlMap;
    }

    public void setParticipantStreamUrlMap(
        ConcurrentHashMap<String, String> participantStreamUrlMap) {
      this.participantStreamUrlMap = participantStreamUrlMap;
    }

    public void setParticipantMap(ConcurrentHashMap<String, Participant> participantMap) {
      this.participantMap = participantMap;
    }

    public int getShow() {
      return show;
    }

    public MeetingStartInfo getMeetingStartInfo() {
      return meetingStartInfo;
    }

    public Participant getBigViewParticipant() {
      return bigViewParticipant;
    }

    public void setShow(int show) {
      this.show = show;
    }

    public void setMeetingStartInfo(MeetingStartInfo meetingStartInfo) {
      this.meetingStartInfo = meetingStartInfo;
    }

    public void setBigViewParticipant(Participant bigViewParticipant) {
      this.bigViewParticipant = bigViewParticipant;
    }
  }

  public static class CameraEnableEvent {
    private boolean enable;

    public CameraEnableEvent(boolean enable) {
      this.enable = enable;
    }

    public boolean isEnable() {
      return enable;
    }
  }

  public static class BottomMenuDialogEvent {
    private MeetingStartInfo meetingStartInfo;

    public BottomMenuDialogEvent(MeetingStartInfo meetingStartInfo) {
      this.meetingStartInfo = meetingStartInfo;
    }

    public MeetingStartInfo getMeetingStartInfo() {
      return meetingStartInfo;
    }
  }

  /**
   * There is no constructor, so every field starts as null or false, including delete, until its
   * setter is called.
   */
  public static class ParticipantChangeEvent {
    private Participant participant;
    private String participantStreamUrl;
    private String meetingPeopleMeUUID;
    private boolean isFrontCamera;
    private boolean delete;

    public void setParticipant(Participant participant) {
      this.participant = participant;
    }

    public String getParticipantStreamUrl() {
      return participantStreamUrl;
    }

    public void setParticipantStreamUrl(String participantStreamUrl) {
      this.participantStreamUrl = participantStreamUrl;
    }


    public String getMeetingPeopleMeUUID() {
      return meetingPeopleMeUUID;
    }

    public void setMeetingPeopleMeUUID(String meetingPeopleMeUUID) {
      this.meetingPeopleMeUUID = meetingPeopleMeUUID;
    }

    public boolean isFrontCamera() {
      return isFrontCamera;
    }

    /**
     * The setter's name drops the "is" prefix that the field keeps, which matters to code that
     * looks up properties by name.
     */
    public void setFrontCamera(boolean frontCamera) {
      isFrontCamera = frontCamera;
    }

    public void setDelete(boolean delete) {
      this.delete = delete;
    }

    public Participant getParticipant() {
      return participant;
    }

    public boolean isDelete() {
      return delete;
    }
  }

  public static class DisconnectEvent {

    private boolean isLogout;


    public DisconnectEvent(boolean isLogout) {
      this.isLogout = isLogout;
    }

    public boolean isLogout() {
      return isLogout;
    }

  }

  /**
   * Has no fields; a receiver can only tell it apart by its type.
   */
  public static class ForwardEvent {
  }

  public static class ParticipantsEvent {
    /**
     * The capitalised field holds the caller's map by reference. It is typed as a plain Map, so
     * nothing here makes concurrent use safe, unlike FloatBoxEvent's maps.
     */
    private Map<String, Participant> ParticipantMap;

    public ParticipantsEvent(Map<String, Participant> map) {
      ParticipantMap = map;
    }

    public Map<String, Participant> getParticipantMap() {
      return ParticipantMap;
    }
  }
}

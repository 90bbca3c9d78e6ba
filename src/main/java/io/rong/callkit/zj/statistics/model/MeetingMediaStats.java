/*
 * A serializable record of one media stream's quality counters, with the display name and
 * Participant it belongs to. RtcStatistics.mergeData builds these records. It fills uuid,
 * mediaType, direction, jitter, bandWidth, fps, lostPercent, pkts, lostPkts, bytesRecved,
 * nickname, isSpeaking and participant. The other fields keep their Java defaults unless a caller
 * sets them. toString prints every field, including the attached Participant through its own
 * toString.
 */
package io.rong.callkit.zj.statistics.model;

import com.selbemex.entities.Participant;

import java.io.Serializable;

public class MeetingMediaStats implements Serializable {
    private String uuid;
    private String mediaType;
    private String direction;
    private int jitter;
    /**
     * mergeData sets none of the camera, mic, active, frame size, audio level, ssrc or limitReason
     * fields, so on records it builds these stay false, 0 or null.
     */
    private boolean isCameraOpen;
    private boolean isMicOpen;
    private boolean isActive;
    private String nickname;
    /**
     * Holds the bitrate value that mergeData copies from MediaStats.getBitrate, in whatever unit
     * that source reports.
     */
    private int bandWidth;
    private int fps;
    private double frameWidth;
    private double frameHeight;
    private int audioLevel;
    private long ssrc;
    private String limitReason;
    /**
     * Copied unchanged from MediaStats.getFractionLost. It is not recomputed from pkts and
     * lostPkts, so the two can use different scales.
     */
    private double lostPercent;
    /**
     * Total packets as mergeData computes them, received plus lost, so it is always at least
     * lostPkts for records built there.
     */
    private long pkts;
    private long lostPkts;
    /**
     * Copied from MediaStats.getBytes, the stream's byte count.
     */
    private long bytesRecved;
    private boolean isSpeaking;

    /**
     * The same Participant object found in the SELBEMEX participant map, or null when no match was
     * found.
     */
    private Participant participant;


    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public int getJitter() {
        return jitter;
    }

    public void setJitter(int jitter) {
        this.jitter = jitter;
    }

    public boolean isCameraOpen() {
        return isCameraOpen;
    }

    public void setCameraOpen(boolean cameraOpen) {
        isCameraOpen = cameraOpen;
    }

    public boolean isMicOpen() {
        return isMicOpen;
    }

    public void setMicOpen(boolean micOpen) {
        isMicOpen = micOpen;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getBandWidth() {
        return bandWidth;
    }

    public void setBandWidth(int bandWidth) {
        this.bandWidth = bandWidth;
    }

    public int getFps() {
        return fps;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public double getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(double frameWidth) {
        this.frameWidth = frameWidth;
    }

    public double getFrameHeight() {
        return frameHeight;
    }

    public void setFrameHeight(double frameHeight) {
        this.frameHeight = frameHeight;
    }

    public int getAudioLevel() {
        return audioLevel;
    }

    public void setAudioLevel(int audioLevel) {
        this.audioLevel = audioLevel;
    }

    public long getSsrc() {
        return ssrc;
    }

    public void setSsrc(long ssrc) {
        this.ssrc = ssrc;
    }

    public String getLimitReason() {
        return limitReason;
    }

    public void setLimitReason(String limitReason) {
        this.limitReason = limitReason;
    }

    public double getLostPercent() {
        return lostPercent;
    }

    public void setLostPercent(double lostPercent) {
        this.lostPercent = lostPercent;
    }

    public long getPkts() {
        return pkts;
    }

    public void setPkts(long pkts) {
        this.pkts = pkts;
    }

    public long getLostPkts() {
        return lostPkts;
    }

    public void setLostPkts(long lostPkts) {
        this.lostPkts = lostPkts;
    }

    public long getBytesRecved() {
        return bytesRecved;
    }

    public void setBytesRecved(long bytesRecved) {
        this.bytesRecved = bytesRecved;
    }

    public Participant getParticipant() {
        return participant;
    }

    public void setParticipant(Participant participant) {
        this.participant = participant;
    }

    public boolean isSpeaking() {
        return isSpeaking;
    }

    public void setSpeaking(boolean speaking) {
        isSpeaking = speaking;
    }

    @Override
    public String toString() {
        return "MeetingMediaStats{" +
                "uuid='" + uuid + '\'' +
                ", mediaType='" + mediaType + '\'' +
                ", direction='" + direction + '\'' +
                ", jitter=" + jitter +
                ", isCameraOpen=" + isCameraOpen +
                ", isMicOpen=" + isMicOpen +
                ", isActive=" + isActive +
                ", nickname='" + nickname + '\'' +
                ", bandWidth=" + bandWidth +
                ", fps=" + fps +
                ", frameWidth=" + frameWidth +
                ", frameHeight=" + frameHeight +
                ", audioLevel=" + audioLevel +
                ", ssrc=" + ssrc +
                ", limitReason='" + limitReason + '\'' +
                ", lostPercent=" + lostPercent +
                ", pkts=" + pkts +
                ", lostPkts=" + lostPkts +
                ", bytesRecved=" + bytesRecved +
                ", isSpeaking=" + isSpeaking +
                ", participant=" + participant +
                '}';
    }
}

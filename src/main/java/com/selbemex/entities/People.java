/*
 * Holds the UI-side state of one participant: identity, up to three stream URLs, the View it is
 * drawn into, and status flags for mute, speaking, spotlight, host and size, plus rotation and
 * fraction lost. Every accessor is a plain get or set with no checks and no link between fields.
 * The View is transient, so it never survives serialization and must be set again after an
 * instance is read back.
 */
package com.selbemex.entities;

import android.view.View;

import java.io.Serializable;

public class People implements Serializable {

    private String uuid;
    private String name;
    private String fullName;
    private String streamURL;
    private String streamURL1;
    private String streamURL2;
    /**
     * Transient: a deserialized People has this null, so code restoring instances must call
     * setPeopleView before drawing into it.
     */
    private transient View   peopleView;
    private boolean localCamera;  //Participant local camera status
    private boolean localMic;  //Participant local mic status
    private boolean localAudioModel;  //Participant local audio mode
    private boolean isBig;
    /**
     * Independent of localMic; setting one leaves the other as it was.
     */
    private boolean isMute;
    private boolean isSpeaking;
    private boolean isSpotlight;
    private boolean isHost;
    private int rotation;
    /**
     * Stored as given; no range such as 0 to 1 is enforced.
     */
    private double fractionLost;  //网络质量

    /**
     * Leaves every string and the View null, every flag false and the numbers 0.
     */
    public People(){}

    /**
     * Sets only these five fields; fullName, streamURL1, streamURL2, all other flags, rotation and
     * fractionLost stay at defaults until their own setters run.
     */
    public People(String uuid, String name, String streamURL, View peopleView, boolean isBig) {
        this.uuid = uuid;
        this.name = name;
        this.streamURL = streamURL;
        this.peopleView = peopleView;
        this.isBig = isBig;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public boolean isBig() {
        return isBig;
    }

    /**
     * Named setBig rather than setIsBig, so the bean property is "big" while the field is isBig.
     */
    public void setBig(boolean big) {
        isBig = big;
    }

    public boolean isMute() {
        return isMute;
    }

    public void setMute(boolean mute) {
        isMute = mute;
    }

    public boolean isSpeaking() {
        return isSpeaking;
    }

    public void setSpeaking(boolean speaking) {
        isSpeaking = speaking;
    }

    public boolean isSpotlight() {
        return isSpotlight;
    }

    public void setSpotlight(boolean spotlight) {
        isSpotlight = spotlight;
    }

    public boolean isLocalCamera() {
        return localCamera;
    }

    public void setLocalCamera(boolean localCamera) {
        this.localCamera = localCamera;
    }

    public boolean isLocalMic() {
        return localMic;
    }

    public void setLocalMic(boolean localMic) {
        this.localMic = localMic;
    }

    public boolean isLocalAudioModel() {
        return localAudioModel;
    }

    public void setLocalAudioModel(boolean localAudioModel) {
        this.localAudioModel = localAudioModel;
    }

    public boolean isHost() {
        return isHost;
    }

    public void setHost(boolean host) {
        isHost = host;
    }

    public double getFractionLost() {
        return fractionLost;
    }

    public void setFractionLost(double fractionLost) {
        this.fractionLost = fractionLost;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public void setStreamURL(String streamURL) {
        this.streamURL = streamURL;
    }

    public String getStreamURL1() {
        return streamURL1;
    }

    public void setStreamURL1(String streamURL1) {
        this.streamURL1 = streamURL1;
    }

    public String getStreamURL2() {
        return streamURL2;
    }

    public void setStreamURL2(String streamURL2) {
        this.streamURL2 = streamURL2;
    }

    public View getPeopleView() {
        return peopleView;
    }

    public void setPeopleView(View peopleView) {
        this.peopleView = peopleView;
    }
}

/*
 * Carries the settings for starting or resuming a call and moves them between Android components
 * as a Parcelable. The settings are media type, action, target and meeting ids, join password,
 * elapsed duration, stream URLs, camera side, timeout count and record id. writeToParcel and the
 * Parcel constructor must handle the same eleven values in the same order, because reading is
 * purely positional. CREATOR hooks the constructor into the framework.
 */
package io.rong.callkit.zj.call;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;

public class CallStartInfo implements Parcelable {
    /**
     * Defaults are AUDIO, an incoming call, the back camera (frontCamera false) and zero for the
     * numbers.
     */
    private CallMediaType callMediaType = CallMediaType.AUDIO;
    private CallAction callAction = CallAction.ACTION_INCOMING_CALL;
    private String targetId;
    private String meetingId;
    private String joinPwd;
    private long callDuriation;
    private String remoteStreamUrl;
    private String localStreamUrl;
    private boolean frontCamera = false;
    private int outgoingCallTimeOutCount;
    private int recordId;

    public CallStartInfo() {
    }


    protected CallStartInfo(Parcel in) {
        // The read order matches writeToParcel exactly; adding or reordering a field on one side
        // only shifts every later value.
        callMediaType = CallMediaType.getValueOf(ParcelUtils.readFromParcel(in));
        callAction = CallAction.getValueOf(ParcelUtils.readFromParcel(in));
        targetId = ParcelUtils.readFromParcel(in);
        meetingId = ParcelUtils.readFromParcel(in);
        joinPwd = ParcelUtils.readFromParcel(in);
        callDuriation = ParcelUtils.readLongFromParcel(in);
        remoteStreamUrl = ParcelUtils.readFromParcel(in);
        localStreamUrl = ParcelUtils.readFromParcel(in);
        // The boolean travels as an int: 1 reads as true and any other value reads as false.
        frontCamera = ParcelUtils.readIntFromParcel(in) == 1;
        outgoingCallTimeOutCount = ParcelUtils.readIntFromParcel(in);
        recordId = ParcelUtils.readIntFromParcel(in);
    }

    public static final Creator<CallStartInfo> CREATOR = new Creator<CallStartInfo>() {
        @Override
        public CallStartInfo createFromParcel(Parcel in) {
            return new CallStartInfo(in);
        }

        @Override
        public CallStartInfo[] newArray(int size) {
            return new CallStartInfo[size];
        }
    };

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getJoinPwd() {
        return joinPwd;
    }

    public void setJoinPwd(String joinPwd) {
        this.joinPwd = joinPwd;
    }


    public CallMediaType getCallMediaType() {
        return callMediaType;
    }

    public void setCallMediaType(CallMediaType callMediaType) {
        this.callMediaType = callMediaType;
    }

    public CallAction getCallAction() {
        return callAction;
    }

    public void setCallAction(CallAction callAction) {
        this.callAction = callAction;
    }
    public int getOutgoingCallTimeOutCount() {
        return outgoingCallTimeOutCount;
    }

    public void setOutgoingCallTimeOutCount(int outgoingCallTimeOutCount) {
        this.outgoingCallTimeOutCount = outgoingCallTimeOutCount;
    }
    public long getCallDuriation() {
        return callDuriation;
    }

    public void setCallDuriation(long callDuriation) {
        this.callDuriation = callDuriation;
    }

    public String getRemoteStreamUrl() {
        return remoteStreamUrl;
    }

    public void setRemoteStreamUrl(String remoteStreamUrl) {
        this.remoteStreamUrl = remoteStreamUrl;
    }

    public String getLocalStreamUrl() {
        return localStreamUrl;
    }

    public void setLocalStreamUrl(String localStreamUrl) {
        this.localStreamUrl = localStreamUrl;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public void setFrontCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }
    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums go out as their getValue() codes. A null media type or action is written as AUDIO
        // or ACTION_INCOMING_CALL, so null itself is never written for them.
        ParcelUtils.writeToParcel(dest, callMediaType == null ? CallMediaType.AUDIO.getValue():callMediaType.getValue());
        ParcelUtils.writeToParcel(dest, callAction == null ? CallAction.ACTION_INCOMING_CALL.getValue():callAction.getValue());
        ParcelUtils.writeToParcel(dest, targetId);
        ParcelUtils.writeToParcel(dest, meetingId);
        ParcelUtils.writeToParcel(dest, joinPwd);
        ParcelUtils.writeToParcel(dest, callDuriation);
        ParcelUtils.writeToParcel(dest, remoteStreamUrl);
        ParcelUtils.writeToParcel(dest, localStreamUrl);
        // true is written as 1 and false as 0, which matches the constructor's == 1 test.
        ParcelUtils.writeToParcel(dest, frontCamera ? 1 : 0);
        ParcelUtils.writeToParcel(dest, outgoingCallTimeOutCount);
        ParcelUtils.writeToParcel(dest, recordId);
    }

    @Override
    public String toString() {
        // Lists all eleven fields, in a different order from the parcel layout.
        return "CallStartInfo{" +
                "targetId='" + targetId + '\'' +
                ", meetingId='" + meetingId + '\'' +
                ", joinPwd='" + joinPwd + '\'' +
                ", callMediaType=" + callMediaType +
                ", callAction=" + callAction +
                ", callDuriation=" + callDuriation +
                ", remoteStreamUrl='" + remoteStreamUrl + '\'' +
                ", localStreamUrl='" + localStreamUrl + '\'' +
                ", frontCamera=" + frontCamera +
                ", outgoingCallTimeOutCount=" + outgoingCallTimeOutCount +
                ", recordId=" + recordId +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because only strings and numbers are written, with no file descriptors.
        return 0;
    }
}

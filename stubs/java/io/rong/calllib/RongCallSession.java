/*
 * Stands in for the IM SDK's call engine (not served): the description of one call as screens pass it on: its
 * media, conversation, engine, the caller's role and who invited.
 */
package io.rong.calllib;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.model.Conversation;

/**
 * This stub keeps and parcels only these five fields, each enum written by its name. The call
 * SDK's own session also carries more, such as the call id and target id, which have no
 * counterpart here.
 */
public class RongCallSession implements Parcelable {

    private RongCallCommon.CallMediaType mediaType;
    private Conversation.ConversationType conversationType;
    private RongCallCommon.CallEngineType engineType;
    private RongCallCommon.CallUserType userType;
    private String inviterUserId;

    public RongCallSession() {
    }

    protected RongCallSession(Parcel in) {
        String media = in.readString();
        mediaType = media == null ? null : RongCallCommon.CallMediaType.valueOf(media);
        String type = in.readString();
        conversationType = type == null ? null : Conversation.ConversationType.valueOf(type);
        String engine = in.readString();
        engineType = engine == null ? null : RongCallCommon.CallEngineType.valueOf(engine);
        String user = in.readString();
        userType = user == null ? null : RongCallCommon.CallUserType.valueOf(user);
        inviterUserId = in.readString();
    }

    public RongCallCommon.CallMediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(RongCallCommon.CallMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(Conversation.ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public RongCallCommon.CallEngineType getEngineType() {
        return engineType;
    }

    public void setEngineType(RongCallCommon.CallEngineType engineType) {
        this.engineType = engineType;
    }

    public RongCallCommon.CallUserType getUserType() {
        return userType;
    }

    public void setUserType(RongCallCommon.CallUserType userType) {
        this.userType = userType;
    }

    public String getInviterUserId() {
        return inviterUserId;
    }

    public void setInviterUserId(String inviterUserId) {
        this.inviterUserId = inviterUserId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaType == null ? null : mediaType.name());
        dest.writeString(conversationType == null ? null : conversationType.name());
        dest.writeString(engineType == null ? null : engineType.name());
        dest.writeString(userType == null ? null : userType.name());
        dest.writeString(inviterUserId);
    }

    public static final Creator<RongCallSession> CREATOR = new Creator<RongCallSession>() {
        @Override
        public RongCallSession createFromParcel(Parcel source) {
            return new RongCallSession(source);
        }

        @Override
        public RongCallSession[] newArray(int size) {
            return new RongCallSession[size];
        }
    };
}

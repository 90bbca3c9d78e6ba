/*
 * Holds one meeting participant's identity, stream address and six on/off flags (host, mirror,
 * audio mute, video mute, speaking, presenting), and lets it cross Android component boundaries as
 * a Parcelable. writeToParcel writes the three strings and then the six flags as single bytes, and
 * the Parcel constructor, reached through CREATOR, reads them back in exactly that order, so any
 * field added or moved must change both places together. Instances are mutable and unvalidated,
 * and null strings pass through the parcel as null.
 */
package cn.rongcloud.rce.kit.ui.rtc;

import android.os.Parcel;
import android.os.Parcelable;

public class MeetingPeople implements Parcelable {

    private String uuid;
    private String peopleName;
    private String streamUrl;
    private boolean isHost;
    private boolean isMirror;
    private boolean isAudioMute;
    private boolean isVideoMute;
    private boolean isSpeaking;
    private boolean isPresenting;

    public MeetingPeople() {
    }

    /**
     * Takes the flags in a different order from the fields and the parcel: isHost comes last here,
     * after isPresenting, so positional boolean arguments are easy to swap without any compile
     * error.
     */
    public MeetingPeople(String uuid, String peopleName, String streamUrl, boolean isMirror,
                         boolean isAudioMute, boolean isVideoMute, boolean isSpeaking, boolean isPresenting, boolean isHost) {
        this.uuid = uuid;
        this.peopleName = peopleName;
        this.streamUrl = streamUrl;
        this.isMirror = isMirror;
        this.isAudioMute = isAudioMute;
        this.isVideoMute = isVideoMute;
        this.isSpeaking = isSpeaking;
        this.isPresenting = isPresenting;
        this.isHost = isHost;
    }

    /**
     * Must read in the same sequence writeToParcel wrote; reading one field out of place shifts
     * every later value, for example a swapped string would put the name into uuid.
     */
    protected MeetingPeople(Parcel in) {
        uuid = in.readString();
        peopleName = in.readString();
        streamUrl = in.readString();
        // Any non-zero byte counts as true, so the 1 written for true and the 0 written for false
        // map back exactly.
        isHost = in.readByte() != 0;
        isMirror = in.readByte() != 0;
        isAudioMute = in.readByte() != 0;
        isVideoMute = in.readByte() != 0;
        isSpeaking = in.readByte() != 0;
        isPresenting = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(peopleName);
        dest.writeString(streamUrl);
        // Each flag takes one byte holding 0 or 1; the six flags follow the three strings, with
        // isHost first even though the full constructor takes it last.
        dest.writeByte((byte) (isHost ? 1 : 0));
        dest.writeByte((byte) (isMirror ? 1 : 0));
        dest.writeByte((byte) (isAudioMute ? 1 : 0));
        dest.writeByte((byte) (isVideoMute ? 1 : 0));
        dest.writeByte((byte) (isSpeaking ? 1 : 0));
        dest.writeByte((byte) (isPresenting ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Parcel and Intent extras use this to rebuild instances; newArray only allocates an array of
     * nulls of the requested size.
     */
    public static final Creator<MeetingPeople> CREATOR = new Creator<MeetingPeople>() {
        @Override
        public MeetingPeople createFromParcel(Parcel in) {
            return new MeetingPeople(in);
        }

        @Override
        public MeetingPeople[] newArray(int size) {
            return new MeetingPeople[size];
        }
    };

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPeopleName() {
        return peopleName;
    }

    public void setPeopleName(String peopleName) {
        this.peopleName = peopleName;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public boolean isMirror() {
        return isMirror;
    }

    public void setMirror(boolean mirror) {
        isMirror = mirror;
    }

    public boolean isAudioMute() {
        return isAudioMute;
    }

    public void setAudioMute(boolean audioMute) {
        isAudioMute = audioMute;
    }

    public boolean isVideoMute() {
        return isVideoMute;
    }

    public void setVideoMute(boolean videoMute) {
        isVideoMute = videoMute;
    }

    public boolean isSpeaking() {
        return isSpeaking;
    }

    public void setSpeaking(boolean speaking) {
        isSpeaking = speaking;
    }

    public boolean isPresenting() {
        return isPresenting;
    }

    public void setPresenting(boolean presenting) {
        isPresenting = presenting;
    }

    public boolean isHost() {
        return isHost;
    }

    public void setHost(boolean host) {
        isHost = host;
    }
}

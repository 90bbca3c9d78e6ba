/*
 * Holds one friend request's data and passes it between Android components as a Parcelable. State
 * and user type are stored as integers and converted to FriendStatus and UserType in the
 * accessors, while read_state stays a raw nullable Integer. Because Parcel reads by position,
 * writeToParcel and the Parcel constructor must list fields in one shared order, and nullable
 * boxed fields travel through writeValue so that null survives the round trip.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imkit.model.imenum.FriendStatus;

public class FriendRequestInfo implements Parcelable {

    public static final Creator<FriendRequestInfo> CREATOR = new Creator<FriendRequestInfo>() {
        @Override
        public FriendRequestInfo createFromParcel(Parcel source) {
            return new FriendRequestInfo(source);
        }

        @Override
        public FriendRequestInfo[] newArray(int size) {
            return new FriendRequestInfo[size];
        }
    };
    private String uid;
    private String name;
    private String portrait_url;
    private String requestId;
    /**
     * Boxed, so it is null on an object built with the no-argument constructor until setState
     * runs, and getState then hands null to FriendStatus.getFriendStatus.
     */
    private Integer state;
    private String content;
    private Integer read_state;
    private int user_type;
    private Long create_dt;
    private Long update_dt;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortraitUrl() {
        return portrait_url;
    }


    public void setPortraitUrl(String portrait_url) {
        this.portrait_url = portrait_url;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public FriendStatus getState() {
        return FriendStatus.getFriendStatus(state);
    }

    /**
     * Stores the enum's numeric value; a null argument throws NullPointerException at getValue().
     */
    public void setState(FriendStatus state) {
        this.state = state.getValue();
    }

    public String getContent() {
        return content;
    }


    public void setContent(String content) {
        this.content = content;
    }


    /**
     * Unlike state, this is returned as the raw Integer with no enum conversion, and may be null.
     */
    public Integer getRead_state() {
        return read_state;
    }

    public void setRead_state(Integer read_state) {
        this.read_state = read_state;
    }

    public UserType getUserType() {
        return UserType.valueOf(user_type);
    }

    public void setUserType(UserType user_type) {
        this.user_type = user_type.getValue();
    }

    public Long getCreate_dt() {
        return create_dt;
    }

    public void setCreate_dt(Long create_dt) {
        this.create_dt = create_dt;
    }

    public Long getUpdate_dt() {
        return update_dt;
    }

    public void setUpdate_dt(Long update_dt) {
        this.update_dt = update_dt;
    }


    /**
     * Leaves every field at null or 0; user_type is then 0, which getUserType passes to
     * UserType.valueOf.
     */
    public FriendRequestInfo() {
    }

    /**
     * Read order is uid, name, portrait_url, requestId, state, content, read_state, user_type,
     * create_dt, update_dt.
     * It must mirror writeToParcel exactly, because Parcel values are positional.
     */
    public FriendRequestInfo(Parcel in) {
        uid = in.readString();
        name = in.readString();
        portrait_url = in.readString();
        requestId = in.readString();
        state = (Integer) in.readValue(Integer.class.getClassLoader());
        content = in.readString();
        read_state = (Integer) in.readValue(Integer.class.getClassLoader());
        user_type = in.readInt();
        create_dt = (Long) in.readValue(Long.class.getClassLoader());
        update_dt = (Long) in.readValue(Long.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(portrait_url);
        dest.writeString(requestId);
        dest.writeValue(state);
        dest.writeString(content);
        dest.writeValue(read_state);
        dest.writeInt(user_type);
        dest.writeValue(create_dt);
        dest.writeValue(update_dt);
    }
}

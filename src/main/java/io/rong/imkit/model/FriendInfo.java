/*
 * Holds a friend's profile and relationship data and moves it between Android components as a
 * Parcelable. The user type is kept as an int and converted to and from UserType at the accessors,
 * while writeToParcel and the Parcel constructor must handle the fields in the same order.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendInfo implements Parcelable {

    /**
     * Android uses this to rebuild instances from a Parcel; it delegates to the Parcel
     * constructor.
     */
    public static final Creator<FriendInfo> CREATOR = new Creator<FriendInfo>() {
        @Override
        public FriendInfo createFromParcel(Parcel source) {
            return new FriendInfo(source);
        }

        @Override
        public FriendInfo[] newArray(int size) {
            return new FriendInfo[size];
        }
    };

    private String id;
    private String name;
    private String portrait_url;
    private String tel;
    private int user_type;
    private Long create_dt;
    private Long update_dt;
    private boolean is_both_friend;

    public String getId() {
        return id;
    }

    /**
     * 设置用户id
     * 生成对象后请一定设置用户id
     *
     * @param id 用户id
     */
    public void setId(String id) {
        this.id = id;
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


    public String getTel() {
        return tel;
    }


    public void setTel(String tel) {
        this.tel = tel;
    }

    public UserType getUserType() {
        return UserType.valueOf(user_type);
    }

    /**
     * Stores the enum's numeric value; passing null throws NullPointerException because getValue()
     * is called on it.
     */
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

    public boolean isBothFriend() {
        return is_both_friend;
    }

    public void setIsBothFriend(boolean isBothFriend) {
        this.is_both_friend = isBothFriend;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(portrait_url);
        dest.writeString(tel);
        dest.writeInt(user_type);
        // The timestamps are boxed Long, so writeValue is used to carry a null; writeLong would
        // fail on null when unboxing.
        dest.writeValue(create_dt);
        dest.writeValue(update_dt);
        // The boolean goes out as the int 1 or 0; the constructor reads only 1 as true, so any
        // other value becomes false.
        dest.writeInt(is_both_friend ? 1 : 0);
    }

    public FriendInfo(Parcel in) {
        id = in.readString();
        name = in.readString();
        portrait_url = in.readString();
        tel = in.readString();
        user_type = in.readInt();
        create_dt = (Long) in.readValue(Long.class.getClassLoader());
        update_dt = (Long) in.readValue(Long.class.getClassLoader());
        is_both_friend = in.readInt() == 1;
    }

    /**
     * Leaves every field null, 0 or false, so callers must set at least the id as the setter's
     * note asks.
     */
    public FriendInfo() {
    }
}

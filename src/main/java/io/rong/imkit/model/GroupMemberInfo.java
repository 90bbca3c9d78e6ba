/*
 * Carries one group member's profile, ordering, department, contact and mute data, both as
 * Gson-parsed JSON and as an Android Parcel. Gson maps portrait_url, alias and mute_status onto
 * renamed fields and takes the other keys by field name. writeToParcel and the Parcel constructor,
 * reached through CREATOR, move all seventeen fields in one fixed order, so the two lists must
 * change together. Mute status and user type are stored as ints and turned into enums when read;
 * setGroupMemberStatus stores the enum's int back.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.rong.imkit.model.imenum.GroupMemberMuteStatus;

public class GroupMemberInfo implements Parcelable {
    //    /**
//     * 群id
//     */
    private String groupId;
    //    /**
//     * 群成员id
//     */
    private String id;
    /**
     * Starts empty rather than null for objects built by the no-argument constructor, but a Parcel
     * read returns null here if null was written.
     */
    private String name = "";
    //    /**
//     * 备注名
//     */
    private String contactAlias = "";
    //    /**
//     * 群成员头像地址
//     */
    @SerializedName("portrait_url")
    private String portraitUrl = "";
    //    /**
//     * 群成员昵称
//     */
    @SerializedName("alias")
    private String nickName = "";
    //    /**
//     * 群成员排序号
//     */
    private int gorder;

    //    /**
//     * 部门
//     */
    private String departName;

    //    /**
//     * 部门路径
//     */
    private String departPath;
    //    /**
//     * 手机号
//     */
    private String mobile;

    /**
     * Raw numeric user type, kept as an int so it parcels with writeInt; getUserType converts it
     * on each call.
     */
    private int user_type;

    //    /**
//     * 扩展字段
//     */
    private String extra;
    //    /**
//     * 创建时间
//     */
    private long create_dt;
    //    /**
//     * 更新时间
//     */
    private long update_dt;
    /**
     * Parcelled as a single byte, 1 for true and 0 for false.
     */
    private boolean isExecutive;
    //禁言状态
    @SerializedName("mute_status")
    private int muteStatus;
    private String pendantUrl;//挂件

    public GroupMemberInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or moving a
     * field on only one side shifts every later read onto the wrong data, for example reading an
     * int where a string was written.
     */
    protected GroupMemberInfo(Parcel in) {
        groupId = in.readString();
        id = in.readString();
        name = in.readString();
        contactAlias = in.readString();
        portraitUrl = in.readString();
        nickName = in.readString();
        gorder = in.readInt();
        departName = in.readString();
        departPath = in.readString();
        mobile = in.readString();
        user_type = in.readInt();
        extra = in.readString();
        create_dt = in.readLong();
        update_dt = in.readLong();
        // Any nonzero byte counts as true, which matches the 1 that writeToParcel writes for true.
        isExecutive = in.readByte() != 0;
        muteStatus = in.readInt();
        pendantUrl = in.readString();
    }

    /**
     * createFromParcel always builds a plain GroupMemberInfo through the Parcel constructor, and
     * newArray allocates a typed array of the requested size.
     */
    public static final Creator<GroupMemberInfo> CREATOR = new Creator<GroupMemberInfo>() {
        @Override
        public GroupMemberInfo createFromParcel(Parcel in) {
            return new GroupMemberInfo(in);
        }

        @Override
        public GroupMemberInfo[] newArray(int size) {
            return new GroupMemberInfo[size];
        }
    };

    /**
     * Writes the fields themselves rather than calling the getters, so a subclass that overrides
     * getGroupId or getMemberId does not change what is parcelled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupId);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(contactAlias);
        dest.writeString(portraitUrl);
        dest.writeString(nickName);
        dest.writeInt(gorder);
        dest.writeString(departName);
        dest.writeString(departPath);
        dest.writeString(mobile);
        dest.writeInt(user_type);
        dest.writeString(extra);
        dest.writeLong(create_dt);
        dest.writeLong(update_dt);
        dest.writeByte((byte) (isExecutive ? 1 : 0));
        dest.writeInt(muteStatus);
        dest.writeString(pendantUrl);
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Returns the id field, which is set through setId; the getter and setter have different
     * names.
     */
    public String getMemberId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns contactAlias; the JSON key alias is mapped to nickName, not to this field.
     */
    public String getAlias() {
        return contactAlias;
    }

    public void setAlias(String contactAlias) {
        this.contactAlias = contactAlias;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public int getOrder() {
        return gorder;
    }

    public void setOrder(int gorder) {
        this.gorder = gorder;
    }

    public String getNickName() {
        return "";
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getDepartPath() {
        return departPath;
    }

    public void setDepartPath(String departPath) {
        this.departPath = departPath;
    }

    public String getDepartName() {
        return departName;
    }

    public void setDepartName(String departName) {
        this.departName = departName;
    }

    public long getCreateDt() {
        return create_dt;
    }

    public void setCreateDt(long createDt) {
        this.create_dt = createDt;
    }

    public long getUpdateDt() {
        return update_dt;
    }

    public void setUpdateDt(long updateDt) {
        this.update_dt = updateDt;
    }

    /**
     * Converts the stored int through UserType.valueOf on every call, so the result depends on how
     * that lookup maps the number.
     */
    public UserType getUserType() {
        return UserType.valueOf(user_type);
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isExecutive() {
        return isExecutive;
    }

    public void setExecutive(boolean executive) {
        isExecutive = executive;
    }

    /**
     * Converts muteStatus through GroupMemberMuteStatus.valueOf on each read; setGroupMemberStatus
     * performs the reverse step.
     */
    public GroupMemberMuteStatus getMemberMuteStatus() {
        return GroupMemberMuteStatus.valueOf(muteStatus);
    }

    public String getPendantUrl() {
        return pendantUrl;
    }

    public void setPendantUrl(String pendantUrl) {
        this.pendantUrl = pendantUrl;
    }

    /**
     * Stores memberMuteStatus.getValue(), so a null argument throws NullPointerException.
     */
    public void setGroupMemberStatus(GroupMemberMuteStatus memberMuteStatus) {
        this.muteStatus = memberMuteStatus.getValue();
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}

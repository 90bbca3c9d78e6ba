/*
 * Holds one group's profile, member list, mute and join settings and permission levels, filled by
 * Gson through the snake_case names in its annotations and passed between Android components as a
 * Parcelable. Enum-typed properties are kept as ints and converted at the accessors, mostly
 * through each enum's getValue and valueOf, while type uses the enum's ordinal. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them, and the two
 * nullable counts carry a presence byte before their value. The three GROUP_PERMISSION_LEVEL
 * constants with the GroupPermissionLevel annotation name the allowed permission levels.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;

import com.google.gson.annotations.SerializedName;

import io.rong.imkit.model.imenum.GroupJoinVerify;
import io.rong.imkit.model.imenum.GroupMuteStatus;
import io.rong.imkit.model.imenum.GroupStatus;
import io.rong.imkit.model.imenum.GroupType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class GroupInfo implements Parcelable {

    @SerializedName("id")
    private String id;
    /**
     * Strings default to "" and times to 0 so a fresh object, or one whose JSON lacks these keys,
     * reads as empty rather than null; id has no default and stays null until set.
     */
    @SerializedName("name")
    private String name = "";
    @SerializedName("portrait_url")
    private String portraitUrl = "";
    @SerializedName("type")
    private int type;
    @SerializedName("depart_id")
    private String departId = "";
    /**
     * Boxed so an unknown count can be null; writeToParcel and the Parcel constructor handle this
     * with a 0 or 1 flag byte before the int.
     */
    @SerializedName("member_count")
    private Integer memberCnt;
    @SerializedName("max_count")
    private Integer maxCnt;
    @SerializedName("manager_id")
    private String managerId = "";
    @SerializedName("creator_id")
    private String creatorId = "";
    @SerializedName("create_dt")
    private long createTime = 0L;
    @SerializedName("update_dt")
    private long updateTime = 0L;
    @SerializedName("organization_id")
    private String organizationId = "";
    @SerializedName("notice")
    private String notice = "";
    @SerializedName("notice_update_dt")
    private long noticeUpdateDt;
    /**
     * No SerializedName, so Gson uses the key members; elements are parceled as a typed list
     * through GroupMemberInfo.CREATOR.
     */
    private List<GroupMemberInfo> members;
    @SerializedName("version")
    private int version;
    /**
     * Raw value converted with GroupMuteStatus.valueOf and getValue in the accessors.
     */
    @SerializedName("is_all_mute")
    private int mute;
    //申请加入的审核状态 0 不用审核, 1 用审核
    @SerializedName("need_join_permit")
    private int joinVerify;
    @SerializedName("group_status")
    private int groupStatus;
    /**
     * The setters store any int unchecked; the constants below name the levels the annotation
     * allows.
     */
    @SerializedName("invite_member")
    private int permissionLevelForInviteMember;
    @SerializedName("publish_group_notice")
    private int permissionLevelForPublishNotice;

    /**
     * In binary these are 111, 001 and 011, so the bits set for OWNER are a subset of MANAGER's,
     * which are a subset of ALL's; nothing in this class tests them as bit masks.
     */
    public static final int GROUP_PERMISSION_LEVEL_ALL = 0x7;
    public static final int GROUP_PERMISSION_LEVEL_OWNER = 0x1;
    public static final int GROUP_PERMISSION_LEVEL_MANAGER = 0x3;

    public GroupInfo() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them; shifting one read makes every
     * later field take the wrong bytes.
     */
    protected GroupInfo(Parcel in) {
        id = in.readString();
        name = in.readString();
        portraitUrl = in.readString();
        type = in.readInt();
        departId = in.readString();
        // A 0 flag byte means writeToParcel saw null; any other byte means an int follows.
        if (in.readByte() == 0) {
            memberCnt = null;
        } else {
            memberCnt = in.readInt();
        }
        if (in.readByte() == 0) {
            maxCnt = null;
        } else {
            maxCnt = in.readInt();
        }
        managerId = in.readString();
        creatorId = in.readString();
        createTime = in.readLong();
        updateTime = in.readLong();
        organizationId = in.readString();
        notice = in.readString();
        noticeUpdateDt = in.readLong();
        // Returns null when writeTypedList was given a null list, so members keeps its null across
        // the round trip.
        members = in.createTypedArrayList(GroupMemberInfo.CREATOR);
        version = in.readInt();
        mute = in.readInt();
        joinVerify = in.readInt();
        groupStatus = in.readInt();
        permissionLevelForInviteMember = in.readInt();
        permissionLevelForPublishNotice = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(portraitUrl);
        dest.writeInt(type);
        dest.writeString(departId);
        // Writes a flag byte before the optional int, because writeInt cannot take null and the
        // reader needs to know whether a value follows; e.g. memberCnt 12 is written as 1 then 12,
        // and null as just 0.
        if (memberCnt == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(memberCnt);
        }
        if (maxCnt == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(maxCnt);
        }
        dest.writeString(managerId);
        dest.writeString(creatorId);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
        dest.writeString(organizationId);
        dest.writeString(notice);
        dest.writeLong(noticeUpdateDt);
        dest.writeTypedList(members);
        dest.writeInt(version);
        dest.writeInt(mute);
        dest.writeInt(joinVerify);
        dest.writeInt(groupStatus);
        dest.writeInt(permissionLevelForInviteMember);
        dest.writeInt(permissionLevelForPublishNotice);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this to rebuild GroupInfo from a Parcel by calling the protected Parcel
     * constructor.
     */
    public static final Creator<GroupInfo> CREATOR = new Creator<GroupInfo>() {
        @Override
        public GroupInfo createFromParcel(Parcel in) {
            return new GroupInfo(in);
        }

        @Override
        public GroupInfo[] newArray(int size) {
            return new GroupInfo[size];
        }
    };

    public List<GroupMemberInfo> getMembers() {
        return members;
    }

    public void setMembers(List<GroupMemberInfo> members) {
        this.members = members;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public long getNoticeUpdateDt() {
        return noticeUpdateDt;
    }

    public void setNoticeUpdateDt(long noticeUpdateDt) {
        this.noticeUpdateDt = noticeUpdateDt;
    }

    public String getId() {
        return id;
    }

    /**
     * 设置群组id
     * 生成对象后请一定设置id
     *
     * @param groupId 群组id
     */
    public void setId(String groupId) {
        this.id = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }


    public GroupType getType() {
        return GroupType.valueOf(this.type);
    }

    public void setType(GroupType type) {
        // Stores the enum's ordinal, not a getValue result as the other enum setters do, so the
        // stored and serialized number is the constant's position in GroupType and changes if its
        // constants are reordered.
        this.type = type.ordinal();
    }

    public String getDepartId() {
        return departId;
    }

    public void setDepartId(String departId) {
        this.departId = departId;
    }

    public Integer getMemberCnt() {
        return memberCnt;
    }

    public void setMemberCnt(Integer memberCnt) {
        this.memberCnt = memberCnt;
    }

    public Integer getMaxCnt() {
        return maxCnt;
    }

    public void setMaxCnt(Integer maxCnt) {
        this.maxCnt = maxCnt;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public GroupMuteStatus getGroupMuteStatus() {
        return GroupMuteStatus.valueOf(mute);
    }

    public void setGroupMuteStatus(GroupMuteStatus mute) {
        this.mute = mute.getValue();
    }

    /**
     * Has no setter; version only gets a value through Gson or the Parcel constructor, and is 0
     * otherwise.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Stores the enum's getValue; a null argument throws NullPointerException, as with every enum
     * setter here.
     */
    public void setJoinVerify(GroupJoinVerify joinVerify) {
        this.joinVerify = joinVerify.getValue();
    }

    public GroupJoinVerify getJoinVerify() {
        return GroupJoinVerify.valueOf(joinVerify);
    }

    public GroupStatus getGroupStatus() {
        return GroupStatus.valueOf(groupStatus);
    }

    public void setGroupStatus(GroupStatus groupStatus) {
        this.groupStatus = groupStatus.getValue();
    }

    public int getPermissionLevelForInviteMember() {
        return permissionLevelForInviteMember;
    }

    public void setPermissionLevelForInviteMember(int permissionLevelForInviteMember) {
        this.permissionLevelForInviteMember = permissionLevelForInviteMember;
    }

    public int getPermissionLevelForPublishNotice() {
        return permissionLevelForPublishNotice;
    }

    public void setPermissionLevelForPublishNotice(int permissionLevelForPublishNotice) {
        this.permissionLevelForPublishNotice = permissionLevelForPublishNotice;
    }

    /**
     * Takes a boxed Long but the field is a primitive long, so passing null throws
     * NullPointerException on unboxing.
     */
    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Prints the raw ints for type, mute, joinVerify, groupStatus and the permission levels
     * instead of their enum names, and omits createTime and updateTime.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("GroupInfo{");
        buffer.append("id='").append(id).append('\'');
        buffer.append(", name='").append(name).append('\'');
        buffer.append(", portraitUrl='").append(portraitUrl).append('\'');
        buffer.append(", type=").append(type);
        buffer.append(", departId='").append(departId).append('\'');
        buffer.append(", memberCnt=").append(memberCnt);
        buffer.append(", maxCnt=").append(maxCnt);
        buffer.append(", managerId='").append(managerId).append('\'');
        buffer.append(", creatorId='").append(creatorId).append('\'');
        buffer.append(", organizationId='").append(organizationId).append('\'');
        buffer.append(", notice='").append(notice).append('\'');
        buffer.append(", noticeUpdateDt=").append(noticeUpdateDt);
        // Appends the list's toString, which calls toString on each GroupMemberInfo, or prints
        // null when members is null.
        buffer.append(", members=").append(members);
        buffer.append(", version=").append(version);
        buffer.append(", mute=").append(mute);
        buffer.append(", joinVerify=").append(joinVerify);
        buffer.append(", groupStatus=").append(groupStatus);
        buffer.append(", permissionLevelForInviteMember=").append(permissionLevelForInviteMember);
        buffer.append(", permissionLevelForPublishNotice=").append(permissionLevelForPublishNotice);
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * SOURCE retention means the annotation only guides lint checks at build time and is gone from
     * compiled code; no field or method in this class is marked with it, so the permission-level
     * setters are not checked.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {
            GROUP_PERMISSION_LEVEL_ALL,
            GROUP_PERMISSION_LEVEL_OWNER,
            GROUP_PERMISSION_LEVEL_MANAGER,
    })
    public @interface GroupPermissionLevel{}
}

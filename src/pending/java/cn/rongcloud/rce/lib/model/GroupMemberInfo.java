/*
 * Describes one group member for Gson to deserialize, mapping some JSON keys through
 * SerializedName and converting stored ints to enums when they are read. Several accessor names
 * differ from their fields, so trace each one before renaming anything. The user type and mute
 * status are stored as raw ints and turned into enums on every get. Name, aliases and portrait
 * start as empty strings, while the department, mobile and extra fields start as null.
 */
package cn.rongcloud.rce.lib.model;

import cn.rongcloud.rce.lib.GroupTask;

import com.google.gson.annotations.SerializedName;

public class GroupMemberInfo {
    private String id;
    /**
     * These four Strings default to "", so a new instance returns "" rather than null until a
     * value is set or deserialized.
     */
    private String name = "";
    private String contactAlias = "";
    @SerializedName("portrait_url")
    private String portraitUrl = "";
    /**
     * The JSON key alias fills nickName, while getAlias and setAlias work on contactAlias, which
     * has no annotation and so uses its own field name as its key.
     */
    @SerializedName("alias")
    private String nickName = "";
    /**
     * This field is read and written as getOrder and setOrder.
     */
    private int gorder;
    private String departPath;
    private String departName;
    /**
     * These snake_case fields have no annotation, so Gson matches them to JSON keys of the same
     * names.
     */
    private long create_dt;
    private long update_dt;
    private int user_type;
    private String mobile;
    private boolean isExecutive;
    @SerializedName("mute_status")
    private int muteStatus;
    private String extra;

    /**
     * Returns id under the name getMemberId, while its setter is named setId.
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

    public String getAlias() {
        return this.contactAlias;
    }

    public void setAlias(String alias) {
        this.contactAlias = alias;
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
        return nickName;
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
     * user_type has no setter in this class, so the value comes only from deserialization and is
     * converted through UserType.valueOf on each call.
     */
    public UserType getUserType() {
        return UserType.valueOf(this.user_type);
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public boolean isExecutive() {
        return isExecutive;
    }

    public void setExecutive(boolean executive) {
        isExecutive = executive;
    }

    public GroupTask.GroupMemberMuteStatus getMemberMuteStatus() {
        return GroupTask.GroupMemberMuteStatus.valueOf(muteStatus);
    }

    /**
     * Stores the enum's int value, so this setter and getMemberMuteStatus round-trip through
     * getValue and valueOf; a null argument throws NullPointerException.
     */
    public void setGroupMemberStatus(GroupTask.GroupMemberMuteStatus muteStatus) {
        this.muteStatus = muteStatus.getValue();
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}

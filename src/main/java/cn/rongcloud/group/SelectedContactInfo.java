/*
 * Holds one selectable contact or conversation entry and carries it between Android components as
 * a Parcelable. Fields are set through setters or through the nested Builder, which fills only the
 * id, name, portrait, path ids, executive flag and organization path. writeToParcel and the Parcel
 * constructor must handle the fields in the same order. Enum fields travel as ordinals, with -1
 * standing for null.
 */
package cn.rongcloud.group;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import io.rong.imkit.model.imenum.GroupType;
import io.rong.imlib.model.Conversation.ConversationType;

public class SelectedContactInfo implements Parcelable {
    private String contactId;
    private String name;
    private String portraitUrl;
    private String pathIds;
    private String departName;
    private String phoneNumber;
    /**
     * Defaults to true, and the Builder never changes it, so every built instance is checkable
     * until setCheckable is called.
     */
    private boolean checkable = true;
    /**
     * 针对单聊和群聊
     */
    private ConversationType conversationType;
    /**
     * 默认头像
     */
    private int defaultIcon;
    /**
     * 群类型
     */
    private GroupType groupType;
    /**
     * 是否负责人
     */
    private boolean isExecutive;
    /**
     * 组织架构（根结构）ID
     */
    private String organizationPath;

    /**
     * Leaves checkable true and every other field null, 0 or false; Builder.build starts from this
     * state.
     */
    public SelectedContactInfo() {

    }

    /**
     * Reads in exactly the order writeToParcel writes: six strings, a byte, three ints, a byte and
     * a string. Reordering either side shifts values into the wrong fields.
     */
    protected SelectedContactInfo(Parcel in) {
        contactId = in.readString();
        name = in.readString();
        portraitUrl = in.readString();
        pathIds = in.readString();
        departName = in.readString();
        phoneNumber = in.readString();
        // Any nonzero byte reads as true, matching the 1 or 0 written.
        checkable = in.readByte() != 0;
        int tmpConversationType = in.readInt();
        // -1 restores null; any other value indexes values(), so the enum's constant order must
        // match between writer and reader. An out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        conversationType = tmpConversationType == -1 ? null : ConversationType.values()[tmpConversationType];
        defaultIcon = in.readInt();
        int tempGroupType = in.readInt();
        groupType = tempGroupType == -1 ? null : GroupType.values()[tempGroupType];
        isExecutive = in.readByte() != 0;
        organizationPath = in.readString();
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public int getDefaultIcon() {
        return defaultIcon;
    }

    public void setDefaultIcon(int defaultIcon) {
        this.defaultIcon = defaultIcon;
    }

    /**
     * The id accessors read and write the contactId field.
     */
    public String getId() {
        return contactId;
    }

    public void setId(String id) {
        this.contactId = id;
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

    public String getPathIds() {
        return pathIds;
    }

    public void setPathIds(String pathIds) {
        this.pathIds = pathIds;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public GroupType getGroupType() {
        return groupType;
    }

    public void setGroupType(GroupType groupType) {
        this.groupType = groupType;
    }

    public boolean isExecutive() {
        return isExecutive;
    }

    public void setExecutive(boolean executive) {
        isExecutive = executive;
    }

    public String getOrganizationPath() {
        return organizationPath;
    }

    public void setOrganizationPath(String organizationPath) {
        this.organizationPath = organizationPath;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public String getDepartName() {
        return departName;
    }

    public void setDepartName(String departName) {
        this.departName = departName;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(contactId);
        dest.writeString(name);
        dest.writeString(portraitUrl);
        dest.writeString(pathIds);
        dest.writeString(departName);
        dest.writeString(phoneNumber);
        dest.writeByte((byte) (checkable ? 1 : 0));
        // A null type is written as -1; otherwise its ordinal is written, for example 0 for the
        // first constant.
        dest.writeInt(conversationType == null ? -1 : conversationType.ordinal());
        dest.writeInt(defaultIcon);
        dest.writeInt(groupType == null ? -1 : groupType.ordinal());
        dest.writeByte((byte) (isExecutive ? 1 : 0));
        dest.writeString(organizationPath);
    }

    /**
     * Android looks up this static field to rebuild instances; each call delegates to the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<SelectedContactInfo> CREATOR = new Parcelable.Creator<SelectedContactInfo>() {
        @Override
        public SelectedContactInfo createFromParcel(Parcel parcel) {
            return new SelectedContactInfo(parcel);
        }

        @Override
        public SelectedContactInfo[] newArray(int i) {
            return new SelectedContactInfo[i];
        }
    };

    /**
     * Collects six values and copies them into a new instance on build; each build returns a
     * separate object.
     */
    public static class Builder {
        private String id;
        private String name;
        private String portrait;
        private String pathIds;
        private boolean isExecutive;
        private String chiefPath;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder portrait(String portrait) {
            this.portrait = portrait;
            return this;
        }

        public Builder pathIds(String pathIds) {
            this.pathIds = pathIds;
            return this;
        }

        public Builder isExecutive(boolean isExecutive) {
            this.isExecutive = isExecutive;
            return this;
        }

        /**
         * Stored by build into organizationPath, not into a field of the same name.
         */
        public Builder chiefPath(String chiefPath) {
            this.chiefPath = chiefPath;
            return this;
        }

        /**
         * Fields the Builder lacks keep the no-arg constructor defaults: departName, phoneNumber,
         * conversationType and groupType null, defaultIcon 0, and checkable true.
         */
        public SelectedContactInfo build() {
            SelectedContactInfo info = new SelectedContactInfo();
            info.setId(id);
            info.setName(name);
            info.setPortraitUrl(portrait);
            info.setPathIds(pathIds);
            info.setExecutive(isExecutive);
            info.setOrganizationPath(chiefPath);
            return info;
        }
    }

    @Override
    public String toString() {
        // Prints all twelve fields; null strings appear as 'null' inside the quotes, and null
        // enums appear as null.
        return "SelectedContactInfo{" +
                "contactId='" + contactId + '\'' +
                ", name='" + name + '\'' +
                ", portraitUrl='" + portraitUrl + '\'' +
                ", pathIds='" + pathIds + '\'' +
                ", departName='" + departName + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", checkable=" + checkable +
                ", conversationType=" + conversationType +
                ", defaultIcon=" + defaultIcon +
                ", groupType=" + groupType +
                ", isExecutive=" + isExecutive +
                ", organizationPath='" + organizationPath + '\'' +
                '}';
    }
}

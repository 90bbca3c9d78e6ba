/*
 * Describes a personal status, which Gson maps from JSON through the @SerializedName keys and
 * which Android passes between components as a Parcelable. The Parcel constructor and
 * writeToParcel must handle the same fields in the same order. replyList is not part of that
 * sequence, so it is null after a parcel round trip. getFormateEndTime formats the end timestamp,
 * choosing one of two patterns depending on whether that timestamp falls on today.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.rongcloud.common.util.TimeUtil;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class PersonalStatusModel implements Parcelable {
    /**
     * The JSON key recordId fills id; -1 remains for objects built with the no-argument
     * constructor until an id is assigned.
     */
    @SerializedName("recordId")
    private int id = -1;

    private int templateId;
    private String iconUrl;
    private String iconText;
    /**
     * Several fields read JSON keys with other names: content fills title, type fills
     * isInnerStatus, status fills isActive and endTimestamp fills overDuration.
     */
    @SerializedName("content")
    private String title;
    private String timeType;
    @SerializedName("type")
    private boolean isInnerStatus;

    @SerializedName("status")
    private boolean isActive;

    /**
     * Despite its name, overDuration is used as a point in time: getFormateEndTime passes it to
     * new Date, which takes milliseconds since the epoch.
     */
    @SerializedName("endTimestamp")
    private long overDuration;

    private boolean isEditable;
    private boolean isChecked;
    private boolean muteStatus;
    /**
     * replyList is held only in memory and shown in toString; it is not written to the parcel.
     */
    private List<AutoReplyModel> replyList;

    public PersonalStatusModel() {
    }

    protected PersonalStatusModel(Parcel in) {
        id = in.readInt();
        templateId = in.readInt();
        iconUrl = in.readString();
        iconText = in.readString();
        title = in.readString();
        timeType = in.readString();
        // Booleans are read as single bytes, where any non-zero value means true, matching the 1
        // or 0 written by writeToParcel.
        isInnerStatus = in.readByte() != 0;
        isActive = in.readByte() != 0;
        overDuration = in.readLong();
        isEditable = in.readByte() != 0;
        isChecked = in.readByte() != 0;
        muteStatus = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write pairs with the read at the same position in the Parcel constructor; changing
        // one side alone shifts every later field.
        dest.writeInt(id);
        dest.writeInt(templateId);
        dest.writeString(iconUrl);
        dest.writeString(iconText);
        dest.writeString(title);
        dest.writeString(timeType);
        dest.writeByte((byte) (isInnerStatus ? 1 : 0));
        dest.writeByte((byte) (isActive ? 1 : 0));
        dest.writeLong(overDuration);
        dest.writeByte((byte) (isEditable ? 1 : 0));
        dest.writeByte((byte) (isChecked ? 1 : 0));
        dest.writeByte((byte) (muteStatus ? 1 : 0));
    }

    /**
     * Parcelable requires this CREATOR; createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<PersonalStatusModel> CREATOR = new Creator<PersonalStatusModel>() {
        @Override
        public PersonalStatusModel createFromParcel(Parcel in) {
            return new PersonalStatusModel(in);
        }

        @Override
        public PersonalStatusModel[] newArray(int size) {
            return new PersonalStatusModel[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTemplateId() {
        return templateId;
    }

    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconText() {
        return iconText;
    }

    public void setIconText(String iconText) {
        this.iconText = iconText;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    public boolean isInnerStatus() {
        return isInnerStatus;
    }

    public void setInnerStatus(boolean innerStatus) {
        isInnerStatus = innerStatus;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public long getOverDuration() {
        return overDuration;
    }

    public void setOverDuration(long overDuration) {
        this.overDuration = overDuration;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isMuteStatus() {
        return muteStatus;
    }

    public void setMuteStatus(boolean muteStatus) {
        this.muteStatus = muteStatus;
    }

    public List<AutoReplyModel> getReplyList() {
        return replyList;
    }

    public void setReplyList(List<AutoReplyModel> replyList) {
        this.replyList = replyList;
    }

    /**
     * 用于显示状态过期的时间Time
     */
    public String getFormateEndTime(String timePatten, String timePattenOther) {
        // Compares the current time with the end timestamp using TimeUtil.isSameDay. When they
        // share a day, the second argument, timePattenOther, is used; otherwise the first,
        // timePatten, is used. So callers pass the pattern for other days first and the pattern
        // for today second.
        return TimeUtil.isSameDay(new Date(), new Date(getOverDuration()))
                ? TimeUtil.formatTimeSimpleToStringByDefaultLocal(
                getOverDuration(), timePattenOther)
                : TimeUtil.formatTimeSimpleToStringByDefaultLocal(
                getOverDuration(), timePatten);
    }

    @Override
    public String toString() {
        return "PersonalStatusModel{"
                + "id="
                + id
                + ", templateId="
                + templateId
                + ", iconUrl='"
                + iconUrl
                + '\''
                + ", iconText='"
                + iconText
                + '\''
                + ", title='"
                + title
                + '\''
                + ", timeType='"
                + timeType
                + '\''
                + ", isInnerStatus="
                + isInnerStatus
                + ", isActive="
                + isActive
                + ", overDuration="
                + overDuration
                + ", isEditable="
                + isEditable
                + ", isChecked="
                + isChecked
                + ", muteStatus="
                + muteStatus
                + ", replyList="
                + replyList
                + '}';
    }
}

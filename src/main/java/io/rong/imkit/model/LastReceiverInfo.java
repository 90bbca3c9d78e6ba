/*
 * Holds one group join request as seen by a receiver: the group, the requester, the receiver, an
 * approval status, a portrait, two timestamps and join text. The status is stored as an int. It
 * can be set from a GroupJoinApprovalStatus or from a raw int, and getReceiverStatus converts it
 * on every read. writeToParcel and the Parcel constructor, reached through CREATOR, pass all
 * eleven fields through ParcelUtils in one matching order.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imkit.model.imenum.GroupJoinApprovalStatus;

public class LastReceiverInfo implements Parcelable {

    /**
     * groupId 群id
     * groupName
     * requesterId 申请人
     * requesterName
     * receiverId 接收人id
     * receiverName 接收人名字
     * receiverStatus 申请群审核状态
     * receiverPortrait 接收人头像
     * createTime 创建时间
     * updateTime 更新时间
     */
    private String groupId;
    private String groupName;
    private String requesterId;
    private String requesterName;
    private String receiverId;
    private String receiverName;
    private int receiverStatus;
    private String receiverPortrait;
    private long createTime;
    private long updateTime;
    /**
     * Last in both the write and the read sequence, so a new field can be appended after it on
     * both sides without moving the others.
     */
    private String joinInfo;

    public String getJoinInfo() {
        return joinInfo;
    }

    public void setJoinInfo(String joinInfo) {
        this.joinInfo = joinInfo;
    }

    public LastReceiverInfo() {
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getRequesterId() {
        return requesterId;
    }

    public void setRequesterId(String requesterId) {
        this.requesterId = requesterId;
    }

    public String getRequesterName() {
        return requesterName;
    }

    public void setRequesterName(String requesterName) {
        this.requesterName = requesterName;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    /**
     * Converts the stored int through GroupJoinApprovalStatus.valueOf each time, so a value stored
     * through the int setter is also resolved by that lookup.
     */
    public GroupJoinApprovalStatus getReceiverStatus() {
        return GroupJoinApprovalStatus.valueOf(receiverStatus);
    }

    /**
     * Stores receiverStatus.getValue(), so a null argument throws NullPointerException.
     */
    public void setReceiverStatus(GroupJoinApprovalStatus receiverStatus) {
        this.receiverStatus = receiverStatus.getValue();
    }

    /**
     * Stores the raw int as given, with no check that it matches a GroupJoinApprovalStatus.
     */
    public void setReceiverStatus(int receiverStatus) {
        this.receiverStatus = receiverStatus;
    }

    public void setReceiverPortrait(String portrait) {
        receiverPortrait = portrait;
    }

    public String getReceiverPortrait() {
        return receiverPortrait;
    }

    public void setCreateTime(long createTime) {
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

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Uses ParcelUtils helpers instead of calling Parcel methods directly, so the reader must use
     * the matching ParcelUtils reads; this sequence defines the parcel layout.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, groupId);
        ParcelUtils.writeToParcel(dest, groupName);
        ParcelUtils.writeToParcel(dest, requesterId);
        ParcelUtils.writeToParcel(dest, requesterName);
        ParcelUtils.writeToParcel(dest, receiverId);
        ParcelUtils.writeToParcel(dest, receiverName);
        ParcelUtils.writeToParcel(dest, receiverStatus);
        ParcelUtils.writeToParcel(dest, receiverPortrait);
        ParcelUtils.writeToParcel(dest, createTime);
        ParcelUtils.writeToParcel(dest, updateTime);
        ParcelUtils.writeToParcel(dest, joinInfo);
    }

    /**
     * Must read each field in the same position and with the same kind as writeToParcel: strings
     * with readFromParcel, the status with readIntFromParcel and the two times with
     * readLongFromParcel. Changing the order on one side misaligns every later field.
     */
    public LastReceiverInfo(Parcel in) {
        groupId = ParcelUtils.readFromParcel(in);
        groupName = ParcelUtils.readFromParcel(in);
        requesterId = ParcelUtils.readFromParcel(in);
        requesterName = ParcelUtils.readFromParcel(in);
        receiverId = ParcelUtils.readFromParcel(in);
        receiverName = ParcelUtils.readFromParcel(in);
        receiverStatus = ParcelUtils.readIntFromParcel(in);
        receiverPortrait = ParcelUtils.readFromParcel(in);
        createTime = ParcelUtils.readLongFromParcel(in);
        updateTime = ParcelUtils.readLongFromParcel(in);
        joinInfo = ParcelUtils.readFromParcel(in);
    }

    /**
     * Lets Android rebuild instances through the Parcel constructor and allocate typed arrays of
     * the requested size.
     */
    public static final Creator<LastReceiverInfo> CREATOR = new Creator<LastReceiverInfo>() {
        @Override
        public LastReceiverInfo createFromParcel(Parcel source) {
            return new LastReceiverInfo(source);
        }

        @Override
        public LastReceiverInfo[] newArray(int size) {
            return new LastReceiverInfo[size];
        }
    };
}

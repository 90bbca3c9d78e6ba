/*
 * Holds one request to join a group, as read by Gson from snake_case keys, and can travel through
 * Java serialization. The group's id and name sit in the fields id and name but are exposed as
 * groupId and groupName, the approval status is stored as an int and converted to
 * GroupJoinApprovalStatus at the accessors, and the join details stay a raw JSON string that
 * getJoinInfo parses on demand.
 */
package io.rong.imkit.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import io.rong.imkit.model.imenum.GroupJoinApprovalStatus;

import java.io.Serializable;

public class GroupJoinApprovalInfo implements Serializable {
    /**
     * No SerializedName, so Gson reads the keys id and name as they are.
     */
    private String id;
    private String name;
    @SerializedName ("requester_id")
    private String requesterId;
    @SerializedName ("requester_name")
    private String requesterName;
    @SerializedName ("receiver_id")
    private String receiverId;
    @SerializedName ("receiver_name")
    private String receiverName;
    @SerializedName ("receiver_portrait_url")
    private String receiverPortrait;
    @SerializedName ("join_info")
    private String joinInfo;
    @SerializedName("receiver_status")
    private int approvalStatus;
    @SerializedName("create_dt")
    private long createTime;
    @SerializedName("update_dt")
    private long updateTime;

    /**
     * Parses the stored JSON string with a new Gson each call, so each call returns a fresh
     * JoinInfo; a null string yields null, and malformed JSON throws JsonSyntaxException. No
     * setter for joinInfo exists in this class.
     */
    public JoinInfo getJoinInfo() {
        Gson gson = new Gson();
        return gson.fromJson(this.joinInfo, JoinInfo.class);
    }

    public void setGroupId(String groupId) {
        this.id = groupId;
    }

    public String getGroupId() {
        return id;
    }

    public void setGroupName(String groupName) {
        this.name = groupName;
    }

    public String getGroupName() {
        return name;
    }

    public void setRequesterId(String requesterId) {
        this.requesterId = requesterId;
    }

    public String getRequesterId() {
        return requesterId;
    }

    public void setRequesterName(String requesterName) {
        this.requesterName = requesterName;
    }

    public String getRequesterName() {
        return requesterName;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public void setReceiverPortrait(String receiverPortrait) {
        this.receiverPortrait = receiverPortrait;
    }

    public String getReceiverPortrait() {
        return receiverPortrait;
    }

    /**
     * A null argument throws NullPointerException at getValue().
     */
    public void setJoinApprovalStatus(GroupJoinApprovalStatus approvalStatus) {
        this.approvalStatus = approvalStatus.getValue();
    }

    public GroupJoinApprovalStatus getJoinApprovalStatus() {
        return GroupJoinApprovalStatus.valueOf(this.approvalStatus);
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
}

package io.rong.imkit.model;

import com.google.gson.annotations.SerializedName;
import io.rong.imkit.model.imenum.GroupJoinApprovalStatus;

/**
 * The signed-in user's requests to join a group (/groups/{id}/receiver).
 */
public class GroupJoinStatusInfo {

    @SerializedName("receiver_status")
    private int receiverStatus;

    public GroupJoinApprovalStatus getReceiverStatus() {
        return GroupJoinApprovalStatus.valueOf(receiverStatus);
    }
}

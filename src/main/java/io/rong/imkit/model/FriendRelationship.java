package io.rong.imkit.model;

import io.rong.imkit.model.imenum.FriendStatus;

/**
 * Whether the signed-in user and another user are friends, and if not, the state of a pending
 * friend request between them.
 */
public class FriendRelationship {

    private boolean friend;
    private StaffInfo staffInfo;
    private FriendStatus status;
    private String content;
    private String requestId;

    public FriendRelationship(boolean friend) {
        this.friend = friend;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setStaffInfo(StaffInfo staffInfo) {
        this.staffInfo = staffInfo;
    }

    public FriendStatus getStatus() {
        return status;
    }

    public void setStatus(FriendStatus status) {
        this.status = status;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}

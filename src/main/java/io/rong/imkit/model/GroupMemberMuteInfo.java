/*
 * Pairs a member id with that member's GroupMemberMuteStatus. The no-argument constructor leaves
 * both null until the setters run. The fields are package-private, so other code in the same
 * package can also assign them directly.
 */
package io.rong.imkit.model;

import io.rong.imkit.model.imenum.GroupMemberMuteStatus;

public class GroupMemberMuteInfo {
    String memberId;
    GroupMemberMuteStatus memberMuteStatus;

    public GroupMemberMuteInfo() {
    }

    public GroupMemberMuteInfo(String memberId, GroupMemberMuteStatus memberMuteStatus) {
        this.memberId = memberId;
        this.memberMuteStatus = memberMuteStatus;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public GroupMemberMuteStatus getMemberMuteStatus() {
        return memberMuteStatus;
    }

    public void setMemberMuteStatus(GroupMemberMuteStatus memberMuteStatus) {
        this.memberMuteStatus = memberMuteStatus;
    }
}

/*
 * Pairs a group's info with a flag telling whether joining it needs approval, through plain
 * getters and setters with no other logic.
 */
package io.rong.imkit.model;

public class GroupInviteInfo {

    private boolean needJoinPermit;
    private GroupInfo groupInfo;

    public boolean getNeedJoinPermit() {
        return needJoinPermit;
    }

    public void setNeedJoinPermit(boolean needJoinPermit) {
        this.needJoinPermit = needJoinPermit;
    }

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

}

/*
 * Pairs a GroupInfo with a join-permission flag. The flag is false and groupInfo is null until
 * their setters run.
 */
package cn.rongcloud.rce.lib.model;

public class GroupInviteInfo {
    private boolean needJoinPermit;
    private GroupInfo groupInfo;

    /**
     * The getter uses a get prefix rather than is, so any code that looks up bean accessors by
     * name must use this name.
     */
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

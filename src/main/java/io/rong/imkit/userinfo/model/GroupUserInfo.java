package io.rong.imkit.userinfo.model;

/** A member as a group shows them: the nickname the member has in that group. */
public class GroupUserInfo {
    private final String groupId;
    private final String userId;
    private final String nickname;
    private String extra;

    public GroupUserInfo(String groupId, String userId, String nickname) {
        this.groupId = groupId;
        this.userId = userId;
        this.nickname = nickname;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}

/*
 * Holds two strings of robot user ids: those users can chat with, and those shown without an
 * avatar.
 */
package io.rong.imkit.rcelib.config.model;

public class Robot {
    /**
     * Both fields start empty, so an absent key reads as empty rather than null.
     */
    private String chattable_uids = "";//能对话的机器人
    private String no_avatar_uids = "";//没有头像的机器人

    public String getChattable_uids() {
        return chattable_uids;
    }

    public void setChattable_uids(String chattable_uids) {
        this.chattable_uids = chattable_uids;
    }

    public String getNo_avatar_uids() {
        return no_avatar_uids;
    }

    public void setNo_avatar_uids(String no_avatar_uids) {
        this.no_avatar_uids = no_avatar_uids;
    }
}

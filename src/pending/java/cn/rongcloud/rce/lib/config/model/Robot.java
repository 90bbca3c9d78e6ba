/*
 * Holds two string settings whose fields start as empty strings, so a newly built instance returns
 * "" rather than null from both getters.
 */
package cn.rongcloud.rce.lib.config.model;

public class Robot {

    private String chattable_uids = "";

    private String no_avatar_uids = "";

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

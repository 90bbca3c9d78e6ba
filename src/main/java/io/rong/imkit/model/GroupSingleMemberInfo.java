/*
 * Extends the member record with its own mid, gid and a status string, and sends getGroupId and
 * getMemberId to those fields. setMid also copies the id into the base class through setId.
 * setGroupId writes only gid, so the base writeToParcel, which writes the base fields directly,
 * parcels the member id but not this group id.
 */
package io.rong.imkit.model;

import android.text.TextUtils;

/**
 * 单个群成员信息
 */

public class GroupSingleMemberInfo extends GroupMemberInfo {
    private String mid;
    private String gid;
    private String status;

    @Override
    public void setGroupId(String groupId) {
        gid = groupId;
    }

    @Override
    public String getGroupId() {
        return gid;
    }

    public void setMid(String mid) {
        this.mid = mid;
        setId(mid);
    }

    public String getMid() {
        return mid;
    }

    @Override
    public String getMemberId() {
        return mid;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    /**
     * A null or empty status means MEMBER. Otherwise the string is parsed as an integer: "2" gives
     * VERIFY, "9" falls back to MEMBER, and non-numeric text makes Integer.valueOf throw
     * NumberFormatException.
     */
    public GroupMemberStatus getStatus() {
        if (!TextUtils.isEmpty(status))
            return GroupMemberStatus.valueOf(Integer.valueOf(status));
        else
            return GroupMemberStatus.MEMBER;
    }

    public void setStatus(GroupMemberStatus status) {
        this.status = String.valueOf(status.getValue());
    }

    public enum GroupMemberStatus {
        MEMBER(1),

        VERIFY(2),
        INVITE(3);

        private int value;

        GroupMemberStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        // 未知的值按 MEMBER 处理
        public static GroupMemberStatus valueOf(int status) {
            // Scans the constants in declaration order and returns the first one whose value
            // matches.
            for (GroupMemberStatus join : GroupMemberStatus.values())
                if (status == join.getValue()) return join;
            return MEMBER;
        }
    }
}

/*
 * Describes one group found by a search: its name and portrait, member count, and where the query
 * matched, either in the group name or in a member's name or alias. Each matched text has its own
 * start and end pair, and every pair starts at -1 until it is set. Identity rests on id alone, so
 * two results for the same group compare equal and hash alike whatever their other fields hold.
 */
package io.rong.imkit.model;

import java.util.List;

public class SearchGroupInfo {
    private String id;
    private int type;
    private int status;
    private String groupName;
    /**
     * Match span inside groupName; -1 in both means no span was recorded.
     */
    private int groupNameMatchStart = -1;
    private int groupNameMatchEnd = -1;
    /**
     * The first member whose name or alias matched is kept with both strings and a span for each,
     * so either one can be highlighted by itself.
     */
    private String firstMatchMemberName;
    private int firstMatchMemberNameMatchStart = -1;
    private int firstMatchMemberNameMatchEnd = -1;
    private String firstMatchMemberAlias;
    private int firstMatchMemberAliasMatchStart = -1;
    private int firstMatchMemberAliasMatchEnd = -1;
    private String groupPortraitUrl;
    private int memberCnt;
    /**
     * Members that matched the query; stays null until set, because no empty list is created here.
     */
    private List<SearchStaffInfo> matchMemberList;

    public List<SearchStaffInfo> getMatchMemberList() {
        return matchMemberList;
    }

    public void setMatchMemberList(List<SearchStaffInfo> matchMemberList) {
        this.matchMemberList = matchMemberList;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getGroupNameMatchStart() {
        return groupNameMatchStart;
    }

    public void setGroupNameMatchStart(int groupNameMatchStart) {
        this.groupNameMatchStart = groupNameMatchStart;
    }

    public int getGroupNameMatchEnd() {
        return groupNameMatchEnd;
    }

    public void setGroupNameMatchEnd(int groupNameMatchEnd) {
        this.groupNameMatchEnd = groupNameMatchEnd;
    }

    public String getFirstMatchMemberName() {
        return firstMatchMemberName;
    }

    public void setFirstMatchMemberName(String firstMatchMemberName) {
        this.firstMatchMemberName = firstMatchMemberName;
    }

    public int getFirstMatchMemberNameMatchStart() {
        return firstMatchMemberNameMatchStart;
    }

    public void setFirstMatchMemberNameMatchStart(int firstMatchMemberNameMatchStart) {
        this.firstMatchMemberNameMatchStart = firstMatchMemberNameMatchStart;
    }

    public int getFirstMatchMemberNameMatchEnd() {
        return firstMatchMemberNameMatchEnd;
    }

    public void setFirstMatchMemberNameMatchEnd(int firstMatchMemberNameMatchEnd) {
        this.firstMatchMemberNameMatchEnd = firstMatchMemberNameMatchEnd;
    }

    public String getFirstMatchMemberAlias() {
        return firstMatchMemberAlias;
    }

    public void setFirstMatchMemberAlias(String firstMatchMemberAlias) {
        this.firstMatchMemberAlias = firstMatchMemberAlias;
    }

    public int getFirstMatchMemberAliasMatchStart() {
        return firstMatchMemberAliasMatchStart;
    }

    public void setFirstMatchMemberAliasMatchStart(
            int firstMatchMemberAliasMatchStart) {
        this.firstMatchMemberAliasMatchStart = firstMatchMemberAliasMatchStart;
    }

    public int getFirstMatchMemberAliasMatchEnd() {
        return firstMatchMemberAliasMatchEnd;
    }

    public void setFirstMatchMemberAliasMatchEnd(int firstMatchMemberAliasMatchEnd) {
        this.firstMatchMemberAliasMatchEnd = firstMatchMemberAliasMatchEnd;
    }

    public String getGroupPortraitUrl() {
        return groupPortraitUrl;
    }

    public void setGroupPortraitUrl(String groupPortraitUrl) {
        this.groupPortraitUrl = groupPortraitUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMemberCnt() {
        return memberCnt;
    }

    public void setMemberCnt(int memberCnt) {
        this.memberCnt = memberCnt;
    }

    /**
     * Compares ids only and requires the exact same runtime class, so an instance of a subclass
     * never equals a SearchGroupInfo. id must be non-null first, because id.equals is called on it
     * directly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SearchGroupInfo info = (SearchGroupInfo) o;

        return id.equals(info.id);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing id only, so id must be set before the object goes into a
        // hash-based set or map, and must not change while it is there, or lookups will miss it.
        return id.hashCode();
    }
}

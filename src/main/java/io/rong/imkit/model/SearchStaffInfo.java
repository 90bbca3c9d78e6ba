/*
 * Holds one staff member returned by a search, with the fields a result row shows (name, alias,
 * department, portrait, position, phone, job tags, type) and, for name, alias and position, a
 * start and end index of the matched text. Every member is a plain getter or setter with no checks
 * or conversion, so callers fill in the match bounds themselves and read them back to highlight
 * the hit. State is kept only in the fields; no call order is required.
 */
package io.rong.imkit.model;

import java.util.List;

public class SearchStaffInfo {
    private String id;
    private String name;
    private String extra;
    private String alias;
    private String departName;
    private String portraitUrl;
    private boolean isExecutive;
    private int count;
    /**
     * The six match-bound fields all start at -1 and keep that value until a setter changes them;
     * nothing here tests them against the length of the text they refer to, so any pair of ints is
     * stored as given.
     */
    private int nameMatchStart = -1;
    private int nameMatchEnd = -1;
    private int aliasMatchStart = -1;
    private int aliasMatchEnd = -1;
    /**
     * The setter stores the caller's list itself and the getter hands back that same list, so a
     * change made through either reference is seen through the other.
     */
    private List<OrganizationPathInfo> organizationPathInfoList;

    /**
     * Position carries its own start and end bounds, set and read independently of the name and
     * alias bounds.
     */
    private String position;
    private int positionMatchStart = -1;
    private int positionMatchEnd = -1;

    /**
     * Starts as an empty string rather than null, so a read before any setter call returns an
     * empty value; setPhoneNumber can still store null.
     */
    private String phoneNumber = "";

    /**
     * The UserType value of the staff (0 staff, 1 visitor, 2 application, 3 robot).
     */
    private int userType;

    /**
     * The account state the server search reports for the staff.
     */
    private int userState;

    /**
     * Job tag names of the staff, as the server search returns them.
     */
    private List<String> jobTags;

    public List<OrganizationPathInfo> getOrganizationPathInfoList() {
        return organizationPathInfoList;
    }

    public void setOrganizationPathInfoList(List<OrganizationPathInfo> organizationPathInfoList) {
        this.organizationPathInfoList = organizationPathInfoList;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return this.alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDepartName() {
        return departName;
    }

    public void setDepartName(String departName) {
        this.departName = departName;
    }

    public int getNameMatchStart() {
        return nameMatchStart;
    }

    public void setNameMatchStart(int nameMatchStart) {
        this.nameMatchStart = nameMatchStart;
    }

    public int getNameMatchEnd() {
        return nameMatchEnd;
    }

    public void setNameMatchEnd(int nameMatchEnd) {
        this.nameMatchEnd = nameMatchEnd;
    }

    public int getAliasMatchStart() {
        return aliasMatchStart;
    }

    public void setAliasMatchStart(int aliasMatchStart) {
        this.aliasMatchStart = aliasMatchStart;
    }

    public int getAliasMatchEnd() {
        return aliasMatchEnd;
    }

    public void setAliasMatchEnd(int aliasMatchEnd) {
        this.aliasMatchEnd = aliasMatchEnd;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public boolean isExecutive() {
        return isExecutive;
    }

    /**
     * With a boolean field the getter is isExecutive() and the setter setExecutive(), the pair of
     * names Java bean conventions look for.
     */
    public void setExecutive(boolean executive) {
        isExecutive = executive;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getPositionMatchStart() {
        return positionMatchStart;
    }

    public void setPositionMatchStart(int positionMatchStart) {
        this.positionMatchStart = positionMatchStart;
    }

    public int getPositionMatchEnd() {
        return positionMatchEnd;
    }

    public void setPositionMatchEnd(int positionMatchEnd) {
        this.positionMatchEnd = positionMatchEnd;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public void setUserState(int userState) {
        this.userState = userState;
    }

    public List<String> getJobTags() {
        return jobTags;
    }

    /**
     * Like the organization path list, the job tag list is kept by reference, so later edits to
     * the caller's list show up here.
     */
    public void setJobTags(List<String> jobTags) {
        this.jobTags = jobTags;
    }
}

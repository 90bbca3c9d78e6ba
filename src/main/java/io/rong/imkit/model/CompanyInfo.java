/*
 * Maps a company record between the server's JSON and Java fields with Gson. Fields with
 * SerializedName take the snake_case keys; the others use their own field names as keys. Most
 * fields have a getter and setter with no checks. state and the two name keyword fields can only
 * be read, so nothing here sets them besides Gson. The company type is kept as the raw int and
 * converted to and from CompanyType only at the accessors.
 */
package io.rong.imkit.model;

import com.google.gson.annotations.SerializedName;
import io.rong.imkit.model.imenum.CompanyType;

/**
 * A company (or sub-company / independent team) of the organisation, as the server sends it
 * (/companies/diff, /companies/{id}) and t_company stores it. State 2 marks a removed company.
 */
public class CompanyInfo {

    private String id;
    private String name;
    @SerializedName("full_name")
    private String fullName;
    private String address;
    private String phone;
    private String email;
    @SerializedName("portrait_url")
    private String portraitUrl;
    /**
     * Stays 0 when the JSON has no member_count, since Gson leaves absent primitives at their
     * default.
     */
    @SerializedName("member_count")
    private int memberCount;
    @SerializedName("parent_id")
    private String parentId;
    @SerializedName("group_id")
    private String groupId;
    @SerializedName("group_manager_id")
    private String groupManagerId;
    private int level;
    private int hidden;
    /**
     * The keys int_p1, int_p2 and vchar_p3 land in extra1, extra2 and extra3. A missing key leaves
     * 0 or null.
     */
    @SerializedName("int_p1")
    private int extra1;
    @SerializedName("int_p2")
    private int extra2;
    @SerializedName("vchar_p3")
    private String extra3;
    private int version;
    private int state;
    /**
     * Named with underscores because they have no SerializedName and Gson matches keys by field
     * name. Renaming these fields would stop Gson from filling them.
     */
    private String name_keyword_initial;
    private String name_keyword_full;
    /**
     * The server's "type": 0 a company under the main one, 1 an independent team.
     */
    @SerializedName("type")
    private int type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupManagerId() {
        return groupManagerId;
    }

    public void setGroupManagerId(String groupManagerId) {
        this.groupManagerId = groupManagerId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getHidden() {
        return hidden;
    }

    public void setHidden(int hidden) {
        this.hidden = hidden;
    }

    public int getExtra1() {
        return extra1;
    }

    public void setExtra1(int extra1) {
        this.extra1 = extra1;
    }

    public int getExtra2() {
        return extra2;
    }

    public void setExtra2(int extra2) {
        this.extra2 = extra2;
    }

    public String getExtra3() {
        return extra3;
    }

    public void setExtra3(String extra3) {
        this.extra3 = extra3;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Read-only; it keeps the value Gson set, or 0 when the key was absent.
     */
    public int getState() {
        return state;
    }

    public String getName_keyword_initial() {
        return name_keyword_initial;
    }

    public String getName_keyword_full() {
        return name_keyword_full;
    }

    /**
     * Conversion from the raw int is left to CompanyType.getCompanyType, which decides what any
     * other number maps to.
     */
    public CompanyType getCompanyType() {
        return CompanyType.getCompanyType(type);
    }

    /**
     * Stores companyType.getValue(), so a null argument throws NullPointerException.
     */
    public void setCompanyType(CompanyType companyType) {
        this.type = companyType.getValue();
    }
}

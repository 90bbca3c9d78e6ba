/*
 * Maps a department record between the server's JSON and Java fields with Gson. Annotated fields
 * take snake_case keys from SerializedName, and the rest use their field names as keys. version,
 * state and the two name keyword fields have only getters; every other field has a plain getter
 * and setter with no validation. Absent keys leave strings null and numbers 0.
 */
package io.rong.imkit.model;

import com.google.gson.annotations.SerializedName;

/**
 * A department, as the server sends it (/departments/diff, /departments/{id}) and t_depart stores
 * it. State 2 marks a removed department.
 */
public class DepartmentInfo {

    private String id;
    private String name;
    @SerializedName("full_name")
    private String fullName;
    @SerializedName("parent_id")
    private String parentId;
    /**
     * companyId and parentId are plain id strings. Nothing here checks that they point at an
     * existing company or department.
     */
    @SerializedName("company_id")
    private String companyId;
    @SerializedName("manager_id")
    private String managerId;
    @SerializedName("member_count")
    private int memberCount;
    /**
     * Ids of the departments above this one, as the server joins them.
     */
    @SerializedName("depart_path")
    private String departPath;
    @SerializedName("portrait_url")
    private String portraitUrl;
    /**
     * create_dt and update_dt are copied into longs with no conversion.
     */
    @SerializedName("create_dt")
    private long createDt;
    @SerializedName("update_dt")
    private long updateDt;
    /**
     * version and state have no setters, so once deserialized they change only by parsing fresh
     * JSON into a new object.
     */
    private int version;
    private int state;
    /**
     * The keys int_p1, int_p2 and vchar_p3 are renamed to extra1, extra2 and extra3; a missing key
     * leaves 0 or null.
     */
    @SerializedName("int_p1")
    private int extra1;
    @SerializedName("int_p2")
    private int extra2;
    @SerializedName("vchar_p3")
    private String extra3;
    /**
     * Underscored names match the JSON keys directly, because they carry no SerializedName.
     * Renaming them would leave them unfilled.
     */
    private String name_keyword_initial;
    private String name_keyword_full;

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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public String getDepartPath() {
        return departPath;
    }

    public void setDepartPath(String departPath) {
        this.departPath = departPath;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public long getCreateDt() {
        return createDt;
    }

    public void setCreateDt(long createDt) {
        this.createDt = createDt;
    }

    public long getUpdateDt() {
        return updateDt;
    }

    public void setUpdateDt(long updateDt) {
        this.updateDt = updateDt;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Returns the server's state as given, or 0 when the JSON had no state key.
     */
    public int getState() {
        return state;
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

    public String getName_keyword_initial() {
        return name_keyword_initial;
    }

    public String getName_keyword_full() {
        return name_keyword_full;
    }
}

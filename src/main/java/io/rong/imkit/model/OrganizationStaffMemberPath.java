/*
 * Records a selected contact's id and department path for address-book checkbox state. Two entries
 * are equal when id and departPath match, and isExecutive is ignored, so sets and maps deduplicate
 * on those two fields alone.
 */
package io.rong.imkit.model;

/** 选中通讯录成员的Id，father Id集合 主要用于通讯录列表勾选情况。 */
public class OrganizationStaffMemberPath {
    private String id;
    private String departPath;
    private boolean isExecutive;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDepartPath() {
        return departPath;
    }

    public void setDepartPath(String departPath) {
        this.departPath = departPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OrganizationStaffMemberPath that = (OrganizationStaffMemberPath) o;

        // id is dereferenced without a null check, so both equals and hashCode need a non-null id;
        // departPath may be null.
        if (!id.equals(that.id)) return false;
        return departPath != null ? departPath.equals(that.departPath) : that.departPath == null;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + (departPath != null ? departPath.hashCode() : 0);
        return result;
    }

    public void setExecutive(boolean executive) {
        isExecutive = executive;
    }

    public boolean isExecutive() {
        return isExecutive;
    }
}

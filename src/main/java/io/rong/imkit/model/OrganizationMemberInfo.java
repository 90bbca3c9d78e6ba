/*
 * Carries one organization node, such as a staff member, department or company, which Gson fills
 * using the @SerializedName keys and which Android passes between components as a Parcelable. The
 * Parcel constructor and writeToParcel must stay in step: they read and write the same fields in
 * the same order, and a field added to one must be added at the same position in the other.
 * companyType is not written, so it is null after a parcel round trip. The int type field is
 * turned into OrganizationType by getType, and it can be set either from the enum or as a raw int.
 */
package io.rong.imkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import io.rong.imkit.model.imenum.CompanyType;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织成员信息
 *
 */
public class OrganizationMemberInfo implements Parcelable {
    private CompanyType companyType;
    private String id;

    /**
     * The empty-string defaults on parentId, name, alias and portraitUrl apply to objects built
     * with the no-argument constructor until something assigns those fields; the Parcel
     * constructor overwrites them with whatever was written, which may be null.
     */
    @SerializedName("parent_id")
    private String parentId = "";

    private int parentType;
    private List<OrganizationPathInfo> path;
    private int type;
    private String name = "";
    private String alias = "";

    @SerializedName("portrait_url")
    private String portraitUrl = "";

    @SerializedName("member_count")
    private int memberCount;

    @SerializedName("create_dt")
    private long createDate;

    @SerializedName("update_dt")
    private long updateDate;

    private String departmentName;
    private int order;
    private boolean isExecutive;
    private int executiveCount;

    public OrganizationMemberInfo() {
    }

    protected OrganizationMemberInfo(Parcel in) {
        id = in.readString();
        parentId = in.readString();
        parentType = in.readInt();
        // A fresh list is created before readList fills it, so path is always a non-null list
        // after unparceling, whatever was written.
        path = new ArrayList<>();
        // The OrganizationPathInfo class loader lets the parcel rebuild list elements of that
        // type.
        in.readList(path, OrganizationPathInfo.class.getClassLoader());
        type = in.readInt();
        name = in.readString();
        alias = in.readString();
        portraitUrl = in.readString();
        memberCount = in.readInt();
        createDate = in.readLong();
        updateDate = in.readLong();
        departmentName = in.readString();
        order = in.readInt();
        // Booleans travel as a single byte, 1 for true and 0 for false, matching writeToParcel.
        isExecutive = in.readByte() != 0;
        executiveCount = in.readInt();
    }

    /**
     * Required by Parcelable: the framework calls createFromParcel to rebuild an instance and
     * newArray to allocate typed arrays.
     */
    public static final Creator<OrganizationMemberInfo> CREATOR =
            new Creator<OrganizationMemberInfo>() {
                @Override
                public OrganizationMemberInfo createFromParcel(Parcel in) {
                    return new OrganizationMemberInfo(in);
                }

                @Override
                public OrganizationMemberInfo[] newArray(int size) {
                    return new OrganizationMemberInfo[size];
                }
            };

    public CompanyType getCompanyType() {
        return companyType;
    }

    public void setCompanyType(CompanyType type) {
        this.companyType = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Indexes values() by the stored int, which works because each constant's value equals its
     * declaration position; for example, type 1 gives DEPARTMENT. A value outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException instead of falling back to STAFF the way
     * OrganizationType.getOrganizationType does.
     */
    public OrganizationType getType() {
        return OrganizationType.values()[type];
    }

    /**
     * Stores the enum's numeric value, so setType(DEPARTMENT) leaves type at 1; the int overload
     * below stores a raw value without any range check.
     */
    public void setType(OrganizationType type) {
        this.type = type.getValue();
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public int getOrder() {
        return order;
    }

    public boolean isExecutive() {
        return isExecutive;
    }

    public void setExecutive(boolean executive) {
        isExecutive = executive;
    }

    public int getExecutiveCount() {
        return executiveCount;
    }

    public void setExecutiveCount(int executiveCount) {
        this.executiveCount = executiveCount;
    }

    public int getParentType() {
        return parentType;
    }

    public void setParentType(int parentType) {
        this.parentType = parentType;
    }

    public List<OrganizationPathInfo> getPath() {
        return path;
    }

    public void setPath(List<OrganizationPathInfo> path) {
        this.path = path;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write below pairs with the read at the same position in the Parcel constructor;
        // changing one side alone shifts every later field.
        dest.writeString(id);
        dest.writeString(parentId);
        dest.writeInt(parentType);
        dest.writeList(path);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(alias);
        dest.writeString(portraitUrl);
        dest.writeInt(memberCount);
        dest.writeLong(createDate);
        dest.writeLong(updateDate);
        dest.writeString(departmentName);
        dest.writeInt(order);
        dest.writeByte((byte) (isExecutive ? 1 : 0));
        dest.writeInt(executiveCount);
    }

    @Override
    public String toString() {
        return "OrganizationMemberInfo{"
                + "id='"
                + id
                + '\''
                + ", parentId='"
                + parentId
                + '\''
                + ", parentType="
                + parentType
                + ", path="
                + path
                + ", type="
                + type
                + ", name='"
                + name
                + '\''
                + ", alias='"
                + alias
                + '\''
                + ", portraitUrl='"
                + portraitUrl
                + '\''
                + ", memberCount="
                + memberCount
                + ", createDate="
                + createDate
                + ", updateDate="
                + updateDate
                + ", departmentName='"
                + departmentName
                + '\''
                + ", order="
                + order
                + ", isExecutive="
                + isExecutive
                + ", executiveCount="
                + executiveCount
                + ", companyType="
                + companyType
                + '}';
    }
}

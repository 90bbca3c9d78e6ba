package io.rong.imkit.model;

/**
 * One entry of an organisation node's direct members (staff, department or company), as read from
 * t_organization_member: the member's id and type; the screens load the rest by id.
 */
public class BaseOrgMemberInfo {

    /**
     * Id of the node the member was listed under.
     */
    private String parentId;
    private String id;
    /**
     * Background of the row in a list: 0 middle, 1 first, 2 last, 3 only row.
     */
    private int bgType;
    /**
     * The OrganizationType value of the member.
     */
    private int type;

    public BaseOrgMemberInfo(String parentId) {
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getBgType() {
        return bgType;
    }

    public void setBgType(int bgType) {
        this.bgType = bgType;
    }

    public OrganizationType getType() {
        return OrganizationType.getOrganizationType(type);
    }

    public void setType(int type) {
        this.type = type;
    }
}

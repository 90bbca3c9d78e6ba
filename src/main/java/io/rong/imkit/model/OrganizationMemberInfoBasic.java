package io.rong.imkit.model;

/**
 * Where a member sits in the organisation tree: its parent node and the encoded path to it (see
 * OrganizationTask.encodePathInfo).
 */
public class OrganizationMemberInfoBasic {

    private String id;
    private String parentId;
    private int type;
    private String parentPath;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getParentPath() {
        return parentPath;
    }

    public void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }
}

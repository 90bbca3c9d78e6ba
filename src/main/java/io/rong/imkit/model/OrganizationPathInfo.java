package io.rong.imkit.model;

/**
 * One step of the path from the company down to an organisation member: the company, department
 * or staff id, its name and its type (the server sends the type as its OrganizationType value).
 */
public class OrganizationPathInfo {

    private String id;
    private String name;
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

    public OrganizationType getType() {
        return OrganizationType.getOrganizationType(type);
    }

    public void setType(OrganizationType type) {
        this.type = type.getValue();
    }
}

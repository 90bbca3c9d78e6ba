package cn.rongcloud.contactx.organization;

import android.text.TextUtils;

/**
 * One crumb of the organization path: the id of a company or department and the name shown. Two
 * nodes are the same node when their ids are equal, so a level already on the path is not pushed
 * again.
 */
public class OrganizationPathNode {

    private final String id;

    private final String name;

    public OrganizationPathNode(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrganizationPathNode)) {
            return false;
        }
        return TextUtils.equals(id, ((OrganizationPathNode) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}

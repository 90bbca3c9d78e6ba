package io.rong.imkit.model.internal;

import io.rong.imkit.model.OrganizationMemberInfo;

import java.util.List;

/**
 * Reply of /departments/root and /departments/{id}/branches: one page of a node's members.
 */
public class InternalDepartmentMemberListInfo {

    private List<OrganizationMemberInfo> data;

    public List<OrganizationMemberInfo> getData() {
        return data;
    }
}

package io.rong.imkit.model.internal;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of /organization/diff/{version}: the organisation tree nodes changed since the version.
 */
public class InternalDiffOrganizationList {

    @SerializedName("data")
    private List<InternalOrganizationNodeInfo> deptMemberList;
    /**
     * The version to ask from next time.
     */
    private long timestamp;

    public List<InternalOrganizationNodeInfo> getDeptMemberList() {
        return deptMemberList;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

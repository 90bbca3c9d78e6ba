package io.rong.imkit.model.internal;

import io.rong.imkit.model.DepartmentInfo;

import java.util.List;

/**
 * Reply of /departments/diff/{version}: the departments changed since the version.
 */
public class InternalDepartmentList {

    private List<DepartmentInfo> data;
    /**
     * The version to ask from next time.
     */
    private long timestamp;

    public List<DepartmentInfo> getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

package io.rong.imkit.model.internal;

import com.google.gson.annotations.SerializedName;
import io.rong.imkit.model.StaffInfo;

import java.util.List;

/**
 * Reply of /staffs/diff/{version} and /staffs/batch: staff records (state 2 for deleted ones).
 */
public class InternalStaffList {

    @SerializedName("data")
    private List<StaffInfo> staffInfoList;
    /**
     * The version to ask from next time.
     */
    private long timestamp;

    public List<StaffInfo> getStaffInfoList() {
        return staffInfoList;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

/*
 * Friend request list response with a version and the request entries under "data". Unlike the
 * other version holders here, version is a long, so getVersion and setVersion work with long
 * values.
 */
package io.rong.imkit.model.internal;

import com.google.gson.annotations.SerializedName;

import io.rong.imkit.model.FriendRequestInfo;

import java.util.List;

public class InternalFriendRequestInfo {
    @SerializedName(value = "version")
    private long version;

    @SerializedName(value = "data")
    private List<FriendRequestInfo> friendRequestInfoList;

    public List<FriendRequestInfo> getFriendRequestInfoList() {
        return friendRequestInfoList;
    }

    public void setFriendRequestInfoList(List<FriendRequestInfo> friendRequestInfoList) {
        this.friendRequestInfoList = friendRequestInfoList;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }


}

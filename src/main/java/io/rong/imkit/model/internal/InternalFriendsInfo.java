package io.rong.imkit.model.internal;

import com.google.gson.annotations.SerializedName;
import io.rong.imkit.model.FriendInfo;

import java.util.List;

/**
 * Reply of /friends?version=: the friends and the version the list is at.
 */
public class InternalFriendsInfo {

    private long version;
    @SerializedName("data")
    private List<FriendInfo> friendInfoList;

    public long getVersion() {
        return version;
    }

    public List<FriendInfo> getFriendInfoList() {
        return friendInfoList;
    }
}

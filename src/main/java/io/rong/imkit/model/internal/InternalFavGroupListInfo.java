package io.rong.imkit.model.internal;

import io.rong.imkit.model.FavGroupInfo;

import java.util.List;

/**
 * Reply of /favgroups?version=: the saved groups changed since the version, and the version the list
 * is at.
 */
public class InternalFavGroupListInfo {

    private long version;
    private List<FavGroupInfo> data;

    public long getVersion() {
        return version;
    }

    public List<FavGroupInfo> getData() {
        return data;
    }
}

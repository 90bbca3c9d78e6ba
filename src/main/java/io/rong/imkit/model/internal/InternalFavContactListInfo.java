package io.rong.imkit.model.internal;

import io.rong.imkit.model.FavContactInfo;

import java.util.List;

/**
 * Reply of /userrelation/starcontacts?version=: the star contacts and the version they are at.
 */
public class InternalFavContactListInfo {

    private long version;
    private List<FavContactInfo> data;

    public long getVersion() {
        return version;
    }

    public List<FavContactInfo> getData() {
        return data;
    }
}

package io.rong.imkit.rcelib.config.model;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.List;

/**
 * 配置Model
 */
public class AppCommonExtendDataInfo {

    @SerializedName("aboveCenterDeptCodes")
    private List<String> aboveCenterDeptCodes;

    /**
     * All three id sets are static, so every instance shares them and each is built at most once
     * per process.
     */
    private static HashSet<String> filterOgIdSet;

    /**
     * Adds this list's non-empty codes to the shared set without clearing it, so codes from
     * earlier calls remain.
     */
    public void setFilterUsers(List<FilterUsers> filterUsers) {
        if (filterUserIdSet == null) {
            filterUserIdSet = new HashSet<>();
        }
        this.filterUsers = filterUsers;
        Log.d("setFilterUsers", String.valueOf(filterUsers));
        if (filterUsers != null) {
        for (FilterUsers item : filterUsers) {
            if (!TextUtils.isEmpty(item.mdmCode)) {
                filterUserIdSet.add(item.mdmCode);
            }
        }
        }
    }

    public HashSet<String> getFilterUserIdSet() {
        // Built from filterUsers only when no set exists yet. After that, every call returns the
        // same set unchanged, whatever list this instance holds.
        if (filterUserIdSet == null) {
            filterUserIdSet = new HashSet<>();
            if (filterUsers != null) {
            for (FilterUsers item : filterUsers) {
                if (!TextUtils.isEmpty(item.mdmCode)) {
                    filterUserIdSet.add(item.mdmCode);
                }
            }
            }
        }
        return filterUserIdSet;
    }

    public HashSet<String> getFilterOgIdSet() {
        // Null or empty codes are skipped. A null or empty list still caches an empty set, which
        // is never rebuilt.
        if (filterOgIdSet == null) {
            filterOgIdSet = new HashSet<>();
            if (aboveCenterDeptCodes != null && !aboveCenterDeptCodes.isEmpty()) {
                for (String item: aboveCenterDeptCodes) {
                    if (!TextUtils.isEmpty(item)) {
                        filterOgIdSet.add(item);
                    }
                }
            }
        }

        return filterOgIdSet;
    }

    private static HashSet<String> filterUserIdSet;

    @SerializedName("filterUsers")
    private List<FilterUsers> filterUsers;

    private static HashSet<String> filterGroupIdSet;

    public HashSet<String> getFilterGroupIdSet() {
        if (filterGroupIdSet == null) {
            filterGroupIdSet = new HashSet<>();
            Log.d("setWorkPlaceGroupUids", String.valueOf(workPlaceGroupUids));
            if (workPlaceGroupUids != null && !workPlaceGroupUids.isEmpty()) {
                for (String item: workPlaceGroupUids) {
                    if (!TextUtils.isEmpty(item)) {
                        filterGroupIdSet.add(item);
                    }
                }
            }
        }

        return filterGroupIdSet;
    }

    @SerializedName("workPlaceGroupUids")
    private List<String> workPlaceGroupUids;

    public class FilterUsers{
        @SerializedName("mdmCode")
        private String mdmCode;
    }

}

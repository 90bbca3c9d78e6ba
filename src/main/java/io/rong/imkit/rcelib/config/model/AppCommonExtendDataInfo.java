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
     * All three id sets are static, so every instance shares them; each is rebuilt when a
     * different list is seen.
     */
    private static HashSet<String> filterOgIdSet;

    private static List<String> filterOgIdSource;

    /**
     * Replaces the shared set with this list's non-empty codes.
     */
    public void setFilterUsers(List<FilterUsers> filterUsers) {
        filterUserIdSet = new HashSet<>();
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
        // Built from filterUsers when no set exists yet or a different list is seen.
        if (filterUserIdSet == null || filterUserIdSource != filterUsers) {
            filterUserIdSource = filterUsers;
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
        // Null or empty codes are skipped. A null or empty list caches an empty set until a
        // different list is seen.
        if (filterOgIdSet == null || filterOgIdSource != aboveCenterDeptCodes) {
            filterOgIdSource = aboveCenterDeptCodes;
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

    private static List<FilterUsers> filterUserIdSource;

    @SerializedName("filterUsers")
    private List<FilterUsers> filterUsers;

    private static HashSet<String> filterGroupIdSet;

    private static List<String> filterGroupIdSource;

    public HashSet<String> getFilterGroupIdSet() {
        if (filterGroupIdSet == null || filterGroupIdSource != workPlaceGroupUids) {
            filterGroupIdSource = workPlaceGroupUids;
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

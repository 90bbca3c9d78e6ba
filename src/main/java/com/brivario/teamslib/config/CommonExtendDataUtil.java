/*
 * Holds process-wide sets of user, group and organization ids taken from UniformAuth's common
 * extend data, and answers whether a given id is in them. It also serves as an OrganizationTask
 * search filter. The sets are static and are loaded once, when the lazily created singleton is
 * first built; later data is read only when updateCommonExtendData is called again. A set that was
 * never loaded counts as filtering nothing.
 */
package com.brivario.teamslib.config;

import android.util.Log;

import io.rong.imkit.model.SearchOrganizationInfo;
import io.rong.imkit.rcelib.OrganizationTask;
import io.rong.imkit.rcelib.config.model.AppCommonExtendDataInfo;

import java.util.Set;

public class CommonExtendDataUtil implements OrganizationTask.OrganizationSearchFilter {
    private static AppCommonExtendDataInfo appCommonExtendDataInfo;
    private static Set<String> filterUserIdSet;
    private static Set<String> filterGroupIdSet;
    private static Set<String> filterOgIdSet;
    /**
     * The JVM creates the instance once, during class initialization on the first getInstance
     * call.
     */
    private static class Instance{
        private static CommonExtendDataUtil mIns = new CommonExtendDataUtil();
    }

    /**
     * 单例获取
     */
    public static CommonExtendDataUtil getInstance() {
        return CommonExtendDataUtil.Instance.mIns;
    }

    private CommonExtendDataUtil() {
        updateCommonExtendData();
    }

    public void updateCommonExtendData() {
        appCommonExtendDataInfo = UniformAuth.getInstance().getAppCommonExtendDataInfo();
        // When no extend data is available, the sets loaded earlier are kept rather than cleared.
        if (appCommonExtendDataInfo != null) {
            filterUserIdSet = appCommonExtendDataInfo.getFilterUserIdSet();
            filterGroupIdSet = appCommonExtendDataInfo.getFilterGroupIdSet();
            filterOgIdSet = appCommonExtendDataInfo.getFilterOgIdSet();
        }
    }


    /**
     * Returns false while no set is loaded; otherwise true only when the set contains the exact
     * id.
     */
    public Boolean shouldUserFilter(String userId){
        if(filterUserIdSet == null){
            return false;
        }else {
            Log.d("shouldUserFilter",String.valueOf(filterUserIdSet.contains(userId)));
            return filterUserIdSet.contains(userId);
        }
    }

    public Boolean shouldGroupFilter(String groupId){
        if(filterGroupIdSet == null){
            return false;
        }else {
            Log.d("shouldGroupFilter",String.valueOf(filterGroupIdSet.contains(groupId)));
            return filterGroupIdSet.contains(groupId);
        }
    }
    @Override
    public boolean filter(SearchOrganizationInfo organizationInfo) {
        // Returns true only when the organization's id is in the set. A null organization or an
        // unloaded set gives false.
        if(filterOgIdSet == null || organizationInfo == null){
            return false;
        }else {
            Log.d("shouldOrganizationFilter",String.valueOf(filterOgIdSet.contains(organizationInfo.getId()))+organizationInfo.getName());
            return filterOgIdSet.contains(organizationInfo.getId());
        }
    }
}

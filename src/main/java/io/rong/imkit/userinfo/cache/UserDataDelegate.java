/*
 * Forwards the display cache's fetches for staff, groups and group members to the providers the
 * app set, one provider per kind. Each getter passes the ids and the callback to its provider
 * unchanged. With no provider set, the callback's onFail gets RceErrorCode.UNKNOWN at once, on the
 * caller's thread. A setter replaces the provider, and passing null makes that kind of fetch fail
 * at once again.
 */
package io.rong.imkit.userinfo.cache;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.userinfo.UserDataProvider;

/** Hands the display cache's fetches to the providers the app set; without one, the fetch fails. */
class UserDataDelegate {

    /**
     * Null until the app sets one. The field is read on each fetch, so a provider set later
     * applies to every later fetch.
     */
    private UserDataProvider.UserInfoProvider userInfoProvider;
    private UserDataProvider.GroupInfoProvider groupInfoProvider;
    private UserDataProvider.GroupUserInfoProvider groupUserInfoProvider;

    void setUserInfoProvider(UserDataProvider.UserInfoProvider userInfoProvider) {
        this.userInfoProvider = userInfoProvider;
    }

    void setGroupInfoProvider(UserDataProvider.GroupInfoProvider groupInfoProvider) {
        this.groupInfoProvider = groupInfoProvider;
    }

    void setGroupUserInfoProvider(UserDataProvider.GroupUserInfoProvider groupUserInfoProvider) {
        this.groupUserInfoProvider = groupUserInfoProvider;
    }

    void getStaffInfo(String userId, Callback<StaffInfo> callback) {
        if (userInfoProvider != null) {
            // From here the provider decides when the callback is answered and on which thread.
            userInfoProvider.getStaffInfo(userId, callback);
        } else if (callback != null) {
            callback.onFail(RceErrorCode.UNKNOWN);
        }
    }

    void getGroupInfo(String groupId, Callback<GroupInfo> callback) {
        if (groupInfoProvider != null) {
            groupInfoProvider.getGroupInfo(groupId, callback);
        } else if (callback != null) {
            callback.onFail(RceErrorCode.UNKNOWN);
        }
    }

    void getGroupMemberInfo(String groupId, String userId, Callback<GroupMemberInfo> callback) {
        if (groupUserInfoProvider != null) {
            groupUserInfoProvider.getGroupMemberInfo(groupId, userId, callback);
        } else if (callback != null) {
            callback.onFail(RceErrorCode.UNKNOWN);
        }
    }
}

package io.rong.imkit.userinfo;

import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.Callback;

/** Where the display cache fetches users, groups and group members it doesn't hold (set by the app). */
public class UserDataProvider {

    private UserDataProvider() {
    }

    public interface UserInfoProvider {
        void getStaffInfo(String userId, Callback<StaffInfo> callback);
    }

    public interface GroupInfoProvider {
        void getGroupInfo(String groupId, Callback<GroupInfo> callback);
    }

    public interface GroupUserInfoProvider {
        void getGroupMemberInfo(String groupId, String userId, Callback<GroupMemberInfo> callback);
    }
}

package io.rong.imkit.rcelib.utils;

import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FriendTask;

/**
 * @Classname: IAM
 * @Description: 权限控制类
 */
public class IAM {

    /**
     *
     * @param targetId 聊天对象
     * @param isExecutive 是否为高管/企业群
     * @return true：有权限，false：没有权限
     */
    public static boolean granted(String targetId, boolean isExecutive){
        // Access is denied only when the target is executive and the current user is not, and
        // being a friend restores it. Every other case is granted.
        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
        if(isExecutive && !staffInfo.isExecutive() ){
            if(FriendTask.getInstance().isFriend(targetId)){
                return true;
            }else {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取用户访问权限
     * @param isExecutive 是否是高管
     * @param isFriend 是否是好友
     * @return true：有权限，false：没有权限
     */
    public static boolean granted( boolean isExecutive, boolean isFriend){
        // Same rule as above, but friendship is supplied by the caller instead of looked up.
        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
        if(isExecutive && !staffInfo.isExecutive() ){//高管，员工不是高管
            if(isFriend){//是否为朋友
                return true;
            }else {
                return false;
            }
        }
        return true;
    }
}

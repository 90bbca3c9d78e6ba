/*
 * Position-staff search whose rows are drawn half grey when IAM does not grant access to the staff
 * member, or when the member is the logged-in user.
 */
package cn.rongcloud.searchx;

import android.content.Context;

import cn.rongcloud.searchx.modules.PositionStaffSearchModule;

import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.utils.IAM;

/**
 * 密境—部门成员搜索模块 <br>
 * 无权限的人员及自己置灰
 */
public class SecretPositionStaffSearchModule extends PositionStaffSearchModule {

    public SecretPositionStaffSearchModule(Context context, String conversationTitle) {
        super(context, conversationTitle);
    }

    @Override
    protected boolean isHalfGrey() {
        // With no current row this returns false and the item is drawn normally; the single-pick
        // variant returns true in the same case.
        if (searchStaffInfo == null) {
            return false;
        }

        String userId = CacheTask.getInstance().getMyStaffInfo().getUserId();
        return !IAM.granted(searchStaffInfo.getId(), searchStaffInfo.isExecutive()) || userId.equals(searchStaffInfo.getId());
    }
}

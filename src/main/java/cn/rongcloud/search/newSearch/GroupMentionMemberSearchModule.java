/*
 * Changes the member search module so that a tap also ends the mention search. After the base
 * click handling, it returns the tapped member as a UserInfo with ALL_MEMBER set to false as the
 * hosting activity's RESULT_OK, then closes that activity.
 */
package cn.rongcloud.search.newSearch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.searchx.BackStackManager;
import cn.rongcloud.searchx.modules.GroupMemberSearchModule;

import io.rong.imkit.model.SearchStaffInfo;
import io.rong.imlib.model.UserInfo;

public class GroupMentionMemberSearchModule extends GroupMemberSearchModule {

    public GroupMentionMemberSearchModule(){}
    @Override
    public void onItemClick(Context context, BackStackManager backStackManager, SearchStaffInfo data) {
        // The base handling runs first; the result is set only after it returns.
        super.onItemClick(context, backStackManager, data);
        UserInfo userInfo = new UserInfo(data.getId(), data.getName(), Uri.parse(data.getPortraitUrl()));
        Intent intent = new Intent();
        intent.putExtra(CommonConstant.ContactConst.ALL_MEMBER, false);
        intent.putExtra(CommonConstant.ContactConst.USER_INFO, userInfo);
        // The context must be a FragmentActivity for the cast; when it is null, no result is set
        // and nothing is finished.
        if (context != null){
            ((FragmentActivity)context).setResult(Activity.RESULT_OK, intent);
            ((FragmentActivity)context).finish();
        }
    }
}

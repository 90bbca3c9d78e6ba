/*
 * Turns a staff pick on the inherited single-pick contact screen into an activity result. The
 * chosen id is looked up through UserTask, the staff record is packed into a UserInfo under
 * ContactConst.CONTACT, and the screen closes with RESULT_OK.
 */
package cn.rongcloud.contact;

import android.content.Intent;
import android.net.Uri;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.picker.portal.ContactSinglePickActivity;

import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imlib.model.UserInfo;

public class  ContactCardSinglePickActivity extends ContactSinglePickActivity {
    @Override
    public void onStaffItemClick(String id, String name) {
        // Only the success callback is overridden here, and only that path sets a result and
        // closes the screen.
        UserTask.getInstance().getStaffInfo(id, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                String portraitUrl = staffInfo.getPortraitUrl();
                // Uri.parse does not accept null, so a missing portrait URL is turned into an
                // empty Uri.
                if (portraitUrl == null) {
                    portraitUrl = "";
                }
                UserInfo userInfo = new UserInfo(staffInfo.getUserId(), staffInfo.getName(), Uri.parse(portraitUrl));
                Intent intent = new Intent();
                intent.putExtra(CommonConstant.ContactConst.CONTACT, userInfo);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}

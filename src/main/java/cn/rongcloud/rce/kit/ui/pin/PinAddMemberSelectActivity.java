/*
 * Looks up StaffInfo for the ids picked in the contact picker through UserTask and hands them back
 * as this activity's result. The lookup is asynchronous, so the screen stays open until its
 * callback runs and then finishes whatever the outcome.
 */
package cn.rongcloud.rce.kit.ui.pin;

import android.content.Intent;

import cn.rongcloud.picker.portal.ContactMultiPickActivity;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.UserTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the receivers of a pin message from the contacts. Confirming returns the picked people as
 * StaffInfo under "selectedContacts".
 */
public class PinAddMemberSelectActivity extends ContactMultiPickActivity {

    @Override
    protected void onClickConfirmButton(List<String> pickedIds) {
        UserTask.getInstance().getStaffInfoList(new ArrayList<>(pickedIds), new Callback<List<StaffInfo>>() {
            @Override
            public void onSuccess(List<StaffInfo> staffInfos) {
                // setResult and finish go through runOnUiThread, whichever thread the callback
                // comes on.
                runOnUiThread(() -> {
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("selectedContacts",
                            staffInfos == null ? new ArrayList<>() : new ArrayList<>(staffInfos));
                    setResult(RESULT_OK, intent);
                    finish();
                });
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                runOnUiThread(() -> {
                    // No extra is set here, so the caller gets RESULT_CANCELED and no receivers.
                    setResult(RESULT_CANCELED);
                    finish();
                });
            }
        });
    }
}

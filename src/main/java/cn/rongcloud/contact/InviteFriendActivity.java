/*
 * Lets the user send a friend request with a greeting they can edit. The target user id and an
 * optional pending request id come from the launching Intent, and the message box is prefilled
 * with the current user's cached staff name. The send button in the action bar checks the network
 * and then calls FriendTask.inviteFriend. On success the screen shows a toast and closes, and if a
 * request id was passed it also marks that request INVITE and posts a FriendRequestUpdateEvent. An
 * existing friendship is reported to the user as success, but without that update.
 */
package cn.rongcloud.contact;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.util.Utils;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.imenum.FriendStatus;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FriendTask;

import org.greenrobot.eventbus.EventBus;

public class InviteFriendActivity extends BaseActivity {
    private static final String TAG = "InviteFriendActivity";

    /**
     * Target of the invitation, read from ContactConst.USER_ID and passed unchanged to
     * inviteFriend.
     */
    private String userId;
    /**
     * Id of the friend request this invite answers. It may be absent, and then no request status
     * is changed after a successful send.
     */
    private String requestId;

    private EditText edContent;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_invite_firend);
        userId = getIntent().getStringExtra(CommonConstant.ContactConst.USER_ID);
        requestId = getIntent().getStringExtra(CommonConstant.ContactConst.INVITE_FRIENT_REQUEST_ID);

        edContent = findViewById(R.id.rce_edit_content);
        StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
        edContent.setText(String.format(getString(R.string.rce_i_am),
                myStaffInfo.getName()));

        // Puts the cursor after the prefilled greeting, so typing adds to it instead of replacing
        // it.
        edContent.setSelection(edContent.length());

        ImageView clearButton = findViewById(R.id.iv_clear);
        clearButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                edContent.setText(null);
            }
        });

    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View view = actionBar.setActionBar(R.layout.rce_title_invite);
        TextView rightTitle = view.findViewById(R.id.rce_right_title);
        ImageView backImage = view.findViewById(R.id.rce_img_back);
        TextView title = view.findViewById(R.id.rce_tv_title);
        rightTitle.setText(R.string.rce_send);
        title.setText(R.string.rce_verification_request);
        rightTitle.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The network check runs first, so an offline tap shows the error toast and sends
                // nothing.
                if (!Utils.isNetWorkAvailable(InviteFriendActivity.this)) {
                    Toast.makeText(InviteFriendActivity.this, R.string.rce_tips_net_work_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Second guard against repeated sends, on top of the NoDoubleClickListener
                // wrapper.
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                doInviteFriend();
            }
        });
        backImage.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    private void doInviteFriend() {
        // Sends whatever the box holds, including an empty string if the user cleared it with the
        // clear button.
        FriendTask.getInstance().inviteFriend(userId,
                edContent.getText().toString(), new BooleanResultCallback() {
                    @Override
                    public void onTrueOnUiThread() {
                        Toast.makeText(InviteFriendActivity.this, R.string.rce_request_friend_success, Toast.LENGTH_SHORT).show();
                        finish();
                        // finish() only schedules the close, so the request-status update and the
                        // event below still run inside this callback.
                        if (!TextUtils.isEmpty(requestId)) {
                            // update request status to INVITE
                            FriendTask.getInstance().updateFriendRequestStatus(InviteFriendActivity.this.requestId, FriendStatus.INVITE);
                            EventBus.getDefault().post(new RouterEvent.FriendRequestUpdateEvent());
                        }
                    }

                    @Override
                    public void onFalseOnUiThread(RceErrorCode errorCode) {
                        // An existing friendship is treated as success for the user, but the
                        // linked request's status is not changed on this path.
                        if (errorCode.equals(RceErrorCode.FRIEND_ALREADY_CREATED)) {
                            Toast.makeText(InviteFriendActivity.this, R.string.rce_request_friend_success, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        SLog.d("Teams-Log", "InviteFriendActivity", "invite friend failed " + errorCode);
                        // Any other error code only logs and shows a generic failure toast. The
                        // screen stays open so the user can retry.
                        Toast.makeText(InviteFriendActivity.this, R.string.rce_operation_failed, Toast.LENGTH_SHORT).show();
                    }
                });
    }

}

/*
 * Lets the user pick several members of one group to start an audio/video meeting with. The group
 * id arrives in the launching Intent and is read again when the member fragment is built, when the
 * user confirms, and when a group-update event arrives. Checked ids live in the PickManager
 * singleton, which the fragment fills and this activity reads to refresh the counter and the
 * select-all toggle. Confirming opens JoinMeetingActivity with the ids joined by commas. Going
 * back returns the checked ids with result code 80. Two EventBus events close the screen or unlock
 * the toggle, so registration in createApp must be paired with unregistration in onDestroy.
 */
package cn.rongcloud.rce.kit.ui.rtc;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.picker.BasePickActivity;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.searchx.SearchSupportFragment;
import cn.rongcloud.searchx.common.OnBackPressedListener;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.RouterEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 音视频通话 群成员选择
 */
public class OnlineMeetingSelectMultiContactInGroupActivity extends BasePickActivity {

    private static final String TAG = OnlineMeetingSelectMultiContactInGroupActivity.class.getSimpleName();

    /**
     * Only the number shown in the over-limit toast; the limit the picker enforces comes from
     * elsewhere.
     */
    private static final int DEFAULT_MAX_COUNT = 100;
    private final int groupCount = 0;
    private OnlineMeetingGroupMemberListMultiPickFragment pickFragment;
    private TextView searchRightText;
    /**
     * Milliseconds the select-all toggle stays disabled before its label flips.
     */
    private static final int TIME_DELAY = 300;
    private String sendContactMsgUserName;
    /**
     * Member count from StaffListLoadFinishEvent; it stays 0 until that event arrives.
     */
    private int totalNum;

    /**
     * The group id is the only extra, and every later lookup reads it back from getIntent(); the
     * custom animation slides the screen in from the right.
     */
    public static void startActivity(Context context, String groupId) {
        Intent intent = new Intent(context, OnlineMeetingSelectMultiContactInGroupActivity.class);
        intent.putExtra(CommonConstant.ContactConst.GROUP_ID, groupId);
        context.startActivity(intent, ActivityOptions.makeCustomAnimation(context,
                R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
    }

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // Must run before the fragment posts its load-finish event, or the toggle is never enabled
        // and totalNum stays 0.
        EventBus.getDefault().register(this);
        // Status bar styling is applied only when the layout actually contains an action bar.
        if(findViewById(R.id.actionbar)!=null){
            initStatusBarStyle(findViewById(R.id.actionbar));
        }
        initialize();
    }

    private void initialize() {
        searchRightText=(TextView)findViewById(R.id.searchRightText);
        searchRightText.setVisibility(View.VISIBLE);
        // Starts disabled so select-all cannot run before the member list has loaded; the
        // load-finish event enables it.
        searchRightText.setEnabled(false);
        searchRightText.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (pickFragment != null) {
                    // The toggle's current label decides the direction: the select-all text checks
                    // everyone, any other text clears the selection.
                    if (TextUtils.equals(searchRightText.getText().toString(), getString(R.string.rce_online_meeting_select_all))) {
                        pickFragment.setAllSelected(true);

                        // Disabling the toggle until the delayed runnable flips the label blocks a
                        // second tap from acting on the old label.
                        searchRightText.setEnabled(false);
                        searchRightText.getRootView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                searchRightText.setText(R.string.rce_online_meeting_select_all_cancel);
                                searchRightText.setEnabled(true);
                            }
                        }, TIME_DELAY);
                    } else {
                        pickFragment.setAllSelected(false);

                        searchRightText.setEnabled(false);
                        searchRightText.getRootView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                searchRightText.setText(R.string.rce_online_meeting_select_all);
                                searchRightText.setEnabled(true);
                            }
                        }, TIME_DELAY);
                    }
                }
            }
        });
        titleTextView.setText(R.string.rce_meeting_select_contact);
        // The search bar is hidden, which matches onResolveSearchFragment returning null.
        llyActionbarSearch.setVisibility(View.GONE);
        showOrHideConfirmButton(View.VISIBLE);
    }

    @Override
    protected <T extends Fragment & SearchSupportFragment> T onResolveSearchFragment() {
        return null;
    }

    @Override
    protected OnlineMeetingGroupMemberListMultiPickFragment onResolvePickFragment() {
        String groupId = getIntent().getStringExtra(CommonConstant.ContactConst.GROUP_ID);
        // The reference is kept so the select-all toggle can call setAllSelected on the same
        // fragment.
        pickFragment = OnlineMeetingGroupMemberListMultiPickFragment.getInstance(groupId);
        return pickFragment;
    }

    @Override
    protected void onPickSummaryViewClick() {

    }

    @Override
    protected void onClickConfirmButton(List<String> checkedStaffIds) {
        // With nothing checked, the tap does nothing and the screen stays open.
        if (checkedStaffIds.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (String userId : checkedStaffIds) {
                sb.append(userId).append(",");
            }
            // Drops the trailing comma, so ids a and b give "a,b," and then "a,b".
            sb.delete(sb.length() - 1, sb.length());
            String groupId = getIntent().getStringExtra(CommonConstant.ContactConst.GROUP_ID);
            JoinMeetingActivity.startActivity(this, 1, getString(R.string.rce_rtc_main_open_rtc), sb.toString(), groupId);
            // Closing here means leaving the meeting screen does not return to this picker.
            finish();
        }
    }

    @Override
    protected void updateCountView() {
        super.updateCountView();
        // Reads the shared PickManager set that the fragment updates, so the count reflects every
        // pick made in the fragment.
        int staffNum = PickManager.getInstance().getCheckedStaffIds().size();
        countTextView.setText(getString(R.string.rce_selected_contacts_count, staffNum));
        Log.d(TAG, "onPickStaff updateCountView: staffNum:" + staffNum + " totalNum:" + totalNum);
        // With zero checked the label keeps its last value. Otherwise, with totalNum 10, 9 checked
        // shows the cancel label and 5 checked shows select-all.
        if (staffNum > 0) {
            if (staffNum == totalNum - 1) {
                searchRightText.setText(R.string.rce_online_meeting_select_all_cancel);
            } else {
                searchRightText.setText(R.string.rce_online_meeting_select_all);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onPickStaffOverMaxLimit(int maxLimit) {
        // Always shows DEFAULT_MAX_COUNT in the message, whatever maxLimit is passed in.
        ToastUtil.showToast(getString(R.string.rce_meeting_select_contact_in_group_exceed_max_count, DEFAULT_MAX_COUNT));
    }

    @Override
    public void onBackPressed() {
        // The fragment in the container gets the back press first; the activity closes only when
        // the fragment does not implement the listener or returns false.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        boolean consume = true;
        if (fragment instanceof OnBackPressedListener) {
            consume = !((OnBackPressedListener) fragment).onBackPressed();
        }
        if (consume) {
            hideSummaryLayout();
            handleBack();
        }
    }

    private void hideSummaryLayout() {
        if (summaryLinearLayout.getVisibility() == View.VISIBLE) {
            summaryLinearLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackClick() {
        hideSummaryLayout();
        handleBack();
    }

    private void handleBack() {
        // Copied into an ArrayList because putStringArrayListExtra needs one; the current
        // selection is returned even when the user backs out.
        List<String> selectedIds = new ArrayList<>(PickManager.getInstance().getCheckedStaffIds());
        Intent data = new Intent();
        data.putStringArrayListExtra(CommonConstant.ContactConst.SELECTED_STAFF_BACK, (ArrayList<String>) selectedIds);
        setResult(80, data);
        finish();
        // Called right after finish so the exit uses the same slide animation as the entry.
        overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.GroupInfoUpdateEvent event) {
        String groupId = getIntent().getStringExtra(CommonConstant.ContactConst.GROUP_ID);
        GroupInfo groupInfo = event.getGroupInfo();
        // Only an update for this screen's group closes it; a null GroupInfo or another group's id
        // is ignored.
        if (groupInfo != null && TextUtils.equals(groupInfo.getId(), groupId)) {
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OnlineMeetingGroupMemberListMultiPickFragment.StaffListLoadFinishEvent event) {
        // The toggle is enabled even for a null event, in which case totalNum keeps its previous
        // value.
        searchRightText.setEnabled(true);
        if (event != null) {
            totalNum = event.getMembersNum();
        }
    }
}

/*
 * Shows the details of one meeting or schedule entry that arrives in Intent extras, hosting
 * ScheduleDetailFragment in the detail container and acting as its operate listener. The static
 * launcher packs the entry and a relevance flag into extras, and createApp reads them back, closes
 * the page when no entry arrived, and either reuses a restored fragment or adds a new one. Edit
 * actions open MeetingOrderActivity in update mode and then close this page. Delete actions ask
 * for confirmation in a PromptDialog and then have MeetingTask cancel a meeting or a schedule,
 * depending on the entry's source type.
 */
package com.brivario.schedule.schedule;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import com.gyf.immersionbar.ImmersionBar;
import com.brivario.schedule.R;
import com.brivario.schedule.adapter.model.MeetingEnum;
import com.brivario.schedule.adapter.model.MeetingOrderInfo;
import com.brivario.schedule.meeting.MeetingOrderActivity;
import com.brivario.schedule.meeting.MeetingTask;
import com.brivario.schedule.utils.ScheduleConst;

public class ScheduleDetailActivity extends BaseNoActionbarActivity implements NoDoubleClickListener, ScheduleDetailFragment.ScheduleOperateListener {

    private boolean isLoopFlag, relevantFlag;
    private MeetingOrderInfo meetingOrderInfo;
    private ScheduleDetailFragment fragment;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_schedule_details);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.container);
        initStatusBarStyleTranspart(frameLayout);
        // The background view behind the action bar is sized to the status bar height so it fills
        // the area under the transparent status bar.
        View actionbarBg = findViewById(R.id.viewBg);
        ViewGroup.LayoutParams params = actionbarBg.getLayoutParams();
        params.height = ImmersionBar.getStatusBarHeight(this);
        actionbarBg.requestLayout();
        //数据解析
        meetingOrderInfo = (MeetingOrderInfo) getIntent().getSerializableExtra(ScheduleConst.INTENT_MEETING_ORDER_INFO);
        Log.d(TAG, "createApp: " + "meetingOrderInfo：" + GsonUtil.getInstance().objToJson(meetingOrderInfo));
        // When the extra is absent the flag defaults to true; it is handed to the fragment's
        // factory.
        relevantFlag = getIntent().getBooleanExtra(ScheduleConst.INTENT_MEETING_ORDER_RELEVANT_FLAG, true);
        // Without an entry there is nothing to show, and returning here also keeps the listener
        // call below from running on a fragment that was never created.
        if (meetingOrderInfo == null) {
            finishAfterTransition();
            return;
        }
        // After recreation the fragment manager has already restored the fragment into the
        // container, so it is looked up instead of adding a second copy.
        if (savedInstanceState != null) {
            fragment = (ScheduleDetailFragment) getSupportFragmentManager().findFragmentById(cn.rongcloud.contact.R.id.detail_content);
        }
        if (fragment == null) {
            addFragment(meetingOrderInfo, relevantFlag);
        }
        // The listener is set after both paths so that a reused or a newly added fragment reports
        // close, edit and delete actions to this activity.
        fragment.setScheduleOperateListener(this);
    }



    public static void startActivity(Context context, MeetingOrderInfo info, boolean relevantFlag) {
        Intent intent = new Intent(context, ScheduleDetailActivity.class);
        //info 为可序列化对象，里面用到自定义对象全部实现Serializable，否则出现序列化失败，不能传递
        intent.putExtra(ScheduleConst.INTENT_MEETING_ORDER_INFO, info);
        intent.putExtra(ScheduleConst.INTENT_MEETING_ORDER_RELEVANT_FLAG, relevantFlag);
        // FLAG_ACTIVITY_NEW_TASK lets callers launch from a non-Activity context such as an
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The bottom-in and bottom-out animations are passed as activity options, so the page
        // slides in like a dialog.
        context.startActivity(intent, ActivityOptions.makeCustomAnimation(context,
                cn.rongcloud.contact.R.anim.dialog_bottom_in,
                cn.rongcloud.contact.R.anim.dialog_bottom_out
        ).toBundle());
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The entry is stored only when present, while the relevance flag is always stored under
        // the same keys the Intent uses.
        if (meetingOrderInfo != null) {
            outState.putSerializable(ScheduleConst.INTENT_MEETING_ORDER_INFO, meetingOrderInfo);
        }
        outState.putBoolean(ScheduleConst.INTENT_MEETING_ORDER_RELEVANT_FLAG, relevantFlag);
        super.onSaveInstanceState(outState);
    }

    private void addFragment(MeetingOrderInfo info, boolean relevantFlag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction =
                fragmentManager.beginTransaction();
        fragment = ScheduleDetailFragment.newInstance(info, relevantFlag);
        transaction.add(cn.rongcloud.contact.R.id.detail_content, fragment);
        // commitAllowingStateLoss lets the add go through even if state has already been saved, at
        // the risk of the transaction not surviving a restore.
        transaction.commitAllowingStateLoss();
    }


    private boolean isOrderByMe() {
        String sponsorAccount = meetingOrderInfo.getSponsorAccount();
        Log.d(TAG, "isOrderByMe:sponsorAccount: " + sponsorAccount + "  本地：" + CacheManager.getInstance().getCacheGetWayDomainAccount() + "  isLoopFlag:" + isLoopFlag);
        // TextUtils.equals treats two nulls as equal, so an entry with no sponsor matches when no
        // account is cached either.
        return TextUtils.equals(sponsorAccount, CacheManager.getInstance().getCacheGetWayDomainAccount());
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNoDoubleClick(View v) {
        if (v.getId() == R.id.iv_actionbar_close) {
            finishAfterTransition();
        } else if (v.getId() == R.id.iv_schedule_edit) {
            //修改日程：修改会议和日程，以及离散与非离散会议
            handleUpdateMeetingOrder();
            // The page closes right after launching the editor, so any result for request code 1
            // does not come back to this instance.
            finishAfterTransition();
        } else if (v.getId() == R.id.iv_schedule_delete) {
            //删除提醒
            PromptDialog promptDialog = PromptDialog.newInstance(ScheduleDetailActivity.this, getString(meetingOrderInfo.getSourceType() == MeetingEnum.SOURCE_TYPE_MEETING.code ? R.string.rce_schedule_meeting_cancel_dialog_message_meeting : R.string.rce_schedule_meeting_cancel_dialog_message_schedule));
            promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    requestCancelScheduleOrder(meetingOrderInfo);
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            });
            promptDialog.show();
        }
    }

    private void handleUpdateMeetingOrder() {
        // Opens the order screen in update mode with request code 1, passing the current entry to
        // edit.
        MeetingOrderActivity.startActivityForResult(this, meetingOrderInfo, MeetingEnum.MEETING_UPDATE.code, 1);
    }


    private void requestCancelScheduleOrder(MeetingOrderInfo meetingOrderInfo) {
        int sourceType = meetingOrderInfo.getSourceType();
        // Source types other than meeting or schedule send no cancel request, even though the
        // dialog was confirmed.
        if (sourceType == MeetingEnum.SOURCE_TYPE_MEETING.code) {
            //删除当个会议
            MeetingTask.getInstance().requestCandelMeetingOrder(meetingOrderInfo, true);
        } else if (sourceType == MeetingEnum.SOURCE_TYPE_SCHEDULE.code) {
            //删除日程
            MeetingTask.getInstance().requestCandelScheduleOrder(meetingOrderInfo.getScheduleId());
        }
    }

    @Override
    public void closePage() {
        finishAfterTransition();
    }

    @Override
    public void deleteSchedule() {
        // Same confirmation flow as the delete button in onNoDoubleClick, triggered from the
        // fragment instead.
        PromptDialog promptDialog = PromptDialog.newInstance(ScheduleDetailActivity.this, getString(meetingOrderInfo.getSourceType() == MeetingEnum.SOURCE_TYPE_MEETING.code ? R.string.rce_schedule_meeting_cancel_dialog_message_meeting : R.string.rce_schedule_meeting_cancel_dialog_message_schedule));
        promptDialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                requestCancelScheduleOrder(meetingOrderInfo);
            }

            @Override
            public void onNegativeButtonClicked() {

            }
        });
        promptDialog.show();
    }

    @Override
    public void editSchedule() {
        //修改日程：修改会议和日程，以及离散与非离散会议
        handleUpdateMeetingOrder();
        finishAfterTransition();
    }
}

/*
 * Shows an enlarged view of a single meeting participant. The static startActivity flattens a
 * Participant into intent extras: stream URL, name, host role, whether it is the local user, a
 * combined video-muted flag, presenting state and uuid. onCreateActionBar builds the title from
 * these extras, and initView passes them to setBigView, which shows either the live stream or a
 * generated portrait, plus a presenting banner. While the activity is open, a
 * ParticipantChangeEvent for the same uuid re-runs setBigView with fresh data, or leaves if that
 * participant was deleted. Each exit path (toolbar back, back key, slide back, participant exit)
 * reopens StartMeetingActivityGrid.
 */
package cn.rongcloud.rce.kit.ui.rtc;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;

import com.selbemex.SELBEMEXView;
import com.selbemex.entities.Participant;

import io.rong.callkit.zj.meeting.MeetingEvent;
import io.rong.callkit.zj.meeting.MeetinglDataManager;
import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OnlineMeetingBigViewActivity extends BaseActivity {

    private SELBEMEXView selbemexBigView;
    private ImageView ivUserPortrait;
    private TextView tvName;
    private RelativeLayout rlPresenting;
    private TextView tvPresentingName;
    private TextView tvPresentingStop;
    /**
     * Private extra key, set only by startActivity; it identifies which participant's change
     * events this screen reacts to.
     */
    private static final String EXTRA_PEOPLE_UUID = "OnlineMeetingBigViewActivity.peopleUuid";

    @Override
    protected void createApp(Bundle savedInstanceState) {
        // Registered before the layout exists; the unregister in onDestroy keeps the subscription
        // tied to this activity's lifetime.
        EventBus.getDefault().register(this);
        setContentView(R.layout.rce_activity_online_meeting_people_bigview);
        initView();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setOptionVisible(View.GONE);
        String name = getIntent().getStringExtra(CommonConstant.MeetingConst.MEETING_PEOPLE_NAME);
        boolean host = getIntent().getBooleanExtra(CommonConstant.MeetingConst.MEETING_PEOPLE_HOST, false);
        boolean isMe = getIntent().getBooleanExtra(CommonConstant.MeetingConst.MEETING_PEOPLE_IS_ME, false);
        String meStr = getString(R.string.me);
        // Title cases, with name "A": host and not the local user gives host prefix + "A"; host
        // and local user gives host prefix + "(me)"; local non-host gives "A(me)"; anyone else
        // gives "A".
        StringBuilder sbTitle = new StringBuilder();
        if (host) {
            sbTitle.append(getString(R.string.rce_conference_host_colon));
            if (!isMe){
                sbTitle.append(name);
            }
        } else {
            sbTitle.append(name);
        }
        // The "(me)" suffix is skipped when the display name already contains the localized "me"
        // string, so it is not shown twice.
        if (!name.contains(meStr) && isMe) {
            sbTitle.append("(" + meStr + ")");
        }
        actionBar.setTitle(sbTitle.toString());
    }

    private void initView() {
        selbemexBigView = (SELBEMEXView) findViewById(R.id.selbemex_big_view);
        selbemexBigView.setTransitionName("meetingBigView");
        selbemexBigView.setZOrder(0);
        selbemexBigView.setObjectFit("cover");
        ivUserPortrait = (ImageView) findViewById(R.id.iv_user_portrait);
        tvName = (TextView) findViewById(R.id.tv_name);
        // The name label and stop label stay hidden on this screen; the title bar carries the name
        // instead.
        tvName.setVisibility(View.GONE);
        rlPresenting = (RelativeLayout) findViewById(R.id.rl_presenting);

        tvPresentingName = (TextView) findViewById(R.id.tv_presenting_name);
        tvPresentingStop = (TextView) findViewById(R.id.tv_presenting_stop);
        tvPresentingStop.setVisibility(View.GONE);


        String name = getIntent().getStringExtra(CommonConstant.MeetingConst.MEETING_PEOPLE_NAME);
        String streamUrl = getIntent().getStringExtra(CommonConstant.MeetingConst.MEETING_PATICIPANTS_STREAM_URL);
        // Every boolean extra defaults to false when it is absent, so a bare intent shows a
        // non-host, unmuted, non-presenting participant.
        boolean frontCamera = getIntent().getBooleanExtra(CommonConstant.MeetingConst.MEETING_FRONT_CAMERA,false);
        boolean isVideoMute = getIntent().getBooleanExtra(CommonConstant.MeetingConst.MEETING_PEOPLE_IS_VIDEO_MUTE, false);
        boolean isMe = getIntent().getBooleanExtra(CommonConstant.MeetingConst.MEETING_PEOPLE_IS_ME, false);
        boolean isPresenting = getIntent().getBooleanExtra(CommonConstant.MeetingConst.MEETING_PEOPLE_IS_PRESENTING, false);

        setBigView(name, streamUrl, frontCamera, isVideoMute, isMe, isPresenting);
    }

    private void setBigView(String name, String streamUrl,boolean frontCamera, boolean isVideoMute, boolean isMe, boolean isPresenting) {
        // Leaves the screen unchanged if the views have not been bound by initView yet.
        if (selbemexBigView == null) {
            return;
        }
        // The generated portrait is loaded on every call, even while the video shows, so it is
        // ready when the participant mutes.
        String defaultUrl = DefaultPortraitGenerate.generateDefaultAvatar(name, name, -1);
        GlideKitImageEngine.getInstance().loadCirclePortraitImage(ivUserPortrait.getContext(), defaultUrl, ivUserPortrait);
        if (isVideoMute) {
            ivUserPortrait.setVisibility(View.VISIBLE);
            selbemexBigView.setVisibility(View.GONE);
            // Clearing the URL and releasing the view while muted stops it using the stream; a
            // later unmuted event sets the URL again in the else branch.
            selbemexBigView.setStreamURL("");
            selbemexBigView.release();
        } else {
            ivUserPortrait.setVisibility(View.GONE);
            selbemexBigView.setVisibility(View.VISIBLE);
            // Mirroring follows the front-camera flag, so the local user's front camera preview is
            // shown mirrored.
            selbemexBigView.setMirror(frontCamera);
            selbemexBigView.setStreamURL(streamUrl);
        }
        if (isPresenting) {
            rlPresenting.setVisibility(View.VISIBLE);
            // For the local user the banner uses the localized "me" string instead of the display
            // name.
            if (isMe) {
                tvPresentingName.setText(getString(R.string.rce_online_meeting_presenting_name, getString(R.string.me)));
            } else {
                tvPresentingName.setText(getString(R.string.rce_online_meeting_presenting_name, name));
            }
            tvPresentingName.setVisibility(View.VISIBLE);
        } else {
            rlPresenting.setVisibility(View.GONE);
            tvPresentingName.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackClick() {
        // Each manual exit reopens the grid screen with a null argument before this activity
        // finishes.
        StartMeetingActivityGrid.startActivity(this, null);
        finishAfterTransition();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, and the grid is still launched afterwards.
        super.onBackPressed();
        StartMeetingActivityGrid.startActivity(this, null);
        finishAfterTransition();
    }

    @Override
    protected boolean onActivitySlideBack() {
        StartMeetingActivityGrid.startActivity(this, null);
        finish();
        return true;
    }

    /**
     * Host means role "chair"; presenting means is_presenting "YES". Video counts as muted when
     * either v_muted or local_camera equals 1, so v_muted 0 with local_camera 1 still sends true
     * and opens on the portrait.
     */
    public static void startActivity(Activity activity, View view, String streamUrl, Participant participant, boolean frontCamera, boolean isMe) {
        String name = participant.getDisplay_name();
        boolean host = TextUtils.equals(participant.getRole(), "chair");
        boolean isVideoMute = participant.getV_muted() == 1;
        boolean isVideoTempMute = participant.getLocal_camera() == 1;
        boolean isPresenting = TextUtils.equals(participant.getIs_presenting(), "YES");

        Intent intent = new Intent(activity, OnlineMeetingBigViewActivity.class);
        intent.putExtra(CommonConstant.MeetingConst.MEETING_PATICIPANTS_STREAM_URL, streamUrl);
        intent.putExtra(CommonConstant.MeetingConst.MEETING_FRONT_CAMERA, frontCamera);
        intent.putExtra(CommonConstant.MeetingConst.MEETING_PEOPLE_NAME, name);
        intent.putExtra(CommonConstant.MeetingConst.MEETING_PEOPLE_HOST, host);
        intent.putExtra(CommonConstant.MeetingConst.MEETING_PEOPLE_IS_ME, isMe);
        intent.putExtra(CommonConstant.MeetingConst.MEETING_PEOPLE_IS_VIDEO_MUTE, isVideoMute || isVideoTempMute);
        intent.putExtra(CommonConstant.MeetingConst.MEETING_PEOPLE_IS_PRESENTING, isPresenting);
        intent.putExtra(EXTRA_PEOPLE_UUID, participant.getUuid());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Opens with the right-slide enter and exit animations passed as activity options.
        activity.startActivity(intent, ActivityOptions.makeCustomAnimation(activity, R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MeetingEvent.ParticipantChangeEvent event) {
        boolean isDelete = event.isDelete();
        Participant participant = event.getParticipant();
        // Events for any other participant are ignored; the uuid comes from the launch intent, so
        // the screen keeps following the same person.
        if (!TextUtils.equals(participant.getUuid(), getIntent().getStringExtra(EXTRA_PEOPLE_UUID))) {
            return;
        }

        boolean isPresenting = TextUtils.equals(participant.getIs_presenting(), "YES");
        boolean isHost = TextUtils.equals(participant.getRole(), "chair");
        // The local-user flag is recomputed from MeetinglDataManager rather than taken from the
        // launch extra.
        boolean isMe = TextUtils.equals(participant.getUuid(), MeetinglDataManager.getInstance().getMeetingPeopleMe().getUuid());
        String name = participant.getDisplay_name();
        boolean isVideoMute = participant.getV_muted() == 1;
        boolean isVideoTempMute = participant.getLocal_camera() == 1;
        isVideoMute = isVideoMute || isVideoTempMute;
        String streamUrl = event.getParticipantStreamUrl();
        boolean frontCamera = event.isFrontCamera();
        // A deleted participant closes the screen with a toast naming them and returns to the
        // grid, skipping the view update.
        if (isDelete) {
            ToastUtil.showToast(getString(R.string.rce_online_meeting_meeting_people_exit, participant.getDisplay_name()));
            StartMeetingActivityGrid.startActivity(this, null);
            finishAfterTransition();
            return;
        }

        // Only the body is refreshed; host changes are not passed on, and the action bar title set
        // at creation stays as it was.
        setBigView(name, streamUrl,frontCamera, isVideoMute, isMe, isPresenting);
    }


}

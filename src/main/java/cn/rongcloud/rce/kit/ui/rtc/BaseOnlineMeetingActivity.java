/*
 * Base screen for online meeting activities. On creation it initialises the meeting SDK and its
 * listener, subscribes to EventBus headset changes, and hooks the home and recent-apps keys to
 * overridable callbacks. Headset events are split into connected, disconnected and absent hooks,
 * and only the disconnect hook shows a toast by default. Subclasses inflate the meeting action bar
 * through onCreateActionBar and use the protected views it finds. A self-reposting runnable on the
 * main-thread handler counts elapsed seconds into the shared time field, shows them as a clock and
 * writes them to MeetinglDataManager on each tick.
 */
package cn.rongcloud.rce.kit.ui.rtc;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.listener.VCHomeListener;

import io.rong.callkit.R;
import io.rong.callkit.util.HeadsetInfo;
import io.rong.callkit.zj.AudioDeviceEvent;
import io.rong.callkit.zj.meeting.MeetingManager;
import io.rong.callkit.zj.meeting.MeetinglDataManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseOnlineMeetingActivity extends BaseActivity {
    /**
     * Elapsed meeting seconds, shared by every ticker instance and read through getTime; it is not
     * reset when a ticker starts with zero.
     */
    private long time = 0;
    protected RelativeLayout llActionBar;
    protected LinearLayout llNavTitle;
    protected TextView tvNavTitle;
    private TextView tvFeedback;
    protected TextView tvNavSubTitle;
    protected IconBackgroundView imgbtnNavBack;
    protected TextView tvBtnHangup;
    protected Handler handler;
    private UpdateTimeRunnable updateTimeRunnable;
    private VCHomeListener homeListener;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        MeetingManager.getInstance().initSdk();
        EventBus.getDefault().register(this);
        // Bound to the main looper so the ticker can update the TextView directly.
        handler = new Handler(getMainLooper());
        MeetingManager.getInstance().setListener();

        homeListener = new VCHomeListener(this);
        homeListener.setKeyListener(new VCHomeListener.KeyListener() {

            @Override
            public void home() {
                onHomeClick();
            }

            @Override
            public void recent() {
                onRecentClick();
            }

            @Override
            public void longHome() {
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AudioDeviceEvent.HeadSetChangedEvent event) {
        HeadsetInfo info = event.headsetInfo;
        // A null headset info means no headset at all and goes to onHeadsetNoConnect; otherwise
        // isInsert picks the connected or disconnected hook.
        if (info != null) {
            if (info.isInsert()) {
                onHeadsetConnected(info);
            } else {
                onHeadsetDisConnect(info);
            }
        } else {
            onHeadsetNoConnect();
        }
    }

    protected void onHeadsetConnected(HeadsetInfo info) {

    }

    protected void onHeadsetNoConnect() {

    }

    protected void onHeadsetDisConnect(HeadsetInfo info) {
        // Only wired and Bluetooth A2DP headsets get a toast; other types are ignored.
        if (info.getType() == HeadsetInfo.HeadsetType.WiredHeadset) {
            ToastUtil.showToast(R.string.rc_voip_headset_off);
        } else if (info.getType() == HeadsetInfo.HeadsetType.BluetoothA2dp) {
            ToastUtil.showToast(R.string.rc_voip_bluetooth_off);
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View actionBarView = actionBar.setActionBar(cn.rongcloud.rce.kit.R.layout.rce_online_meeting_connect_actionbar);
        llActionBar = actionBarView.findViewById(cn.rongcloud.rce.kit.R.id.rl_actionbar);
        llNavTitle = actionBarView.findViewById(cn.rongcloud.rce.kit.R.id.ll_meeting_nav_title);
        tvNavTitle = actionBarView.findViewById(cn.rongcloud.rce.kit.R.id.tv_meeting_nav_title);
        tvFeedback = actionBarView.findViewById(cn.rongcloud.rce.kit.R.id.tv_feedback);
        tvNavSubTitle = actionBarView.findViewById(cn.rongcloud.rce.kit.R.id.tv_meeting_nav_sub_title);
        imgbtnNavBack = actionBarView.findViewById(cn.rongcloud.rce.kit.R.id.imgbtn_meeting_nav_back);
        tvBtnHangup = actionBarView.findViewById(cn.rongcloud.rce.kit.R.id.tv_meeting_hangup);
    }


    public void setupTime(long times, TextView tvTime) {
        try {
            // Removing the old ticker first keeps at most one runnable ticking, so the count does
            // not advance twice per second.
            if (updateTimeRunnable != null) {
                handler.removeCallbacks(updateTimeRunnable);
            }
            tvTime.setVisibility(View.VISIBLE);
            updateTimeRunnable = new UpdateTimeRunnable(times,tvTime);
            // Posted at once, so the first display shows the start value plus one.
            handler.post(updateTimeRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelTime() {
        if (handler != null && updateTimeRunnable != null) {
            handler.removeCallbacks(updateTimeRunnable);
        }
    }

    private class UpdateTimeRunnable implements Runnable {

        private TextView timeView;

        public UpdateTimeRunnable(long times, TextView view) {
            timeView = view;
            // A zero start keeps the current field value, so restarting with 0 continues from the
            // previous count rather than from 00:00.
            if(times != 0){
                time = times;
            }
        }

        @Override
        public void run() {
            time = time + 1;
            MeetinglDataManager.getInstance().setMeetingDuration(time);
            // From one hour on, the clock gains an hours field: 3725 seconds shows 01:02:05, while
            // 125 seconds shows 02:05.
            if (time >= 60 * 60) {
                timeView.setText(String.format("%02d:%02d:%02d", time / 3600, time % 3600 / 60, time % 60));
            } else {
                timeView.setText(String.format("%02d:%02d", time % 3600 / 60, time % 60));
            }
            // Reposts itself every second until cancelTime or setupTime removes it.
            handler.postDelayed(this, 1000);
        }
    }

    public void onSwitchLoudspeakerClick(View view) {

    }


    public long getTime() {
        return time;
    }

    protected void onHomeClick() {

    }

    protected void onRecentClick() {

    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
        MeetingManager.getInstance().onResume(this);
        // The home key listener runs only between resume and pause, so home and recent presses are
        // reported only while the screen is in the foreground.
        homeListener.startListen();
        MeetingManager.getInstance().startListener();

    }

    @Override
    protected void onPause() {
        super.onPause();
        homeListener.stopListen();
        MeetingManager.getInstance().onPause(this);

    }

    @Override
    protected boolean isNoWaterMarkVisible() {
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}

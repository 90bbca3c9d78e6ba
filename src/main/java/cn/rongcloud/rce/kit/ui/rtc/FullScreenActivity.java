/*
 * Shows one participant's video stream full screen, with no title bar, the screen kept on and the
 * system bars hidden. Callers open it through the static startActivity, which passes the display
 * name and stream URL as intent extras that initView reads back. Between createApp and onDestroy
 * it is subscribed to the default EventBus. It closes itself, with a toast and a right-slide
 * animation, when the presenting participant is removed or a presentation becomes inactive.
 */
package cn.rongcloud.rce.kit.ui.rtc;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.selbemex.SELBEMEXView;
import com.selbemex.entities.Participant;

import io.rong.callkit.zj.SELBEMEXCallBack;
import io.rong.callkit.zj.call.CallEvent;
import io.rong.callkit.zj.meeting.MeetinglDataManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FullScreenActivity extends BaseNoActionbarActivity {

    private SELBEMEXView selbemexBigView;
    private TextView tvPresentingName;
    private TextView tvCloseFullScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content view is set, and this class calls
        // setContentView later in createApp, so the window setup stays ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题
        //设置窗口特征：FEATURE_NO_TITLE 隐藏标题，与系统的actionbar相对应
        FullScreenActivity.this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //屏幕常亮
        // Hides both the status and navigation bars and lays content out behind them, so the
        // stream can use the whole display.
        FullScreenActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        //解决刘海屏问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        // Paired with the unregister in onDestroy; without that pairing the bus would keep a
        // reference to the finished activity and go on delivering events to it.
        EventBus.getDefault().register(this);
        setContentView(R.layout.rce_activity_online_meeting_bigview_full_screen);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        selbemexBigView = (SELBEMEXView) findViewById(R.id.selbemex_big_view);
        tvPresentingName = (TextView) findViewById(R.id.tv_presenting_name);
        tvCloseFullScreen = (TextView) findViewById(R.id.tv_close_full_screen);
        String name = getIntent().getStringExtra(CommonConstant.MeetingConst.MEETING_PEOPLE_NAME);
        String stream_url = getIntent().getStringExtra(CommonConstant.MeetingConst.MEETING_PATICIPANTS_STREAM_URL);
        tvPresentingName.setText(getString(R.string.rce_online_meeting_presenting_name, name));
        selbemexBigView.setObjectFit("nocover");
        // Mirroring is always off here, whatever camera produced the stream.
        selbemexBigView.setMirror(false);
        selbemexBigView.setStreamURL(stream_url);
        tvCloseFullScreen.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
                // Called right after finish so the closing uses the same right-slide animation as
                // the event-driven exits below.
                FullScreenActivity.this.overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);
            }
        });
    }

    public static void startActivity(Context activity, String name, String stream_url) {
        Intent intent = new Intent(activity, FullScreenActivity.class);
        intent.putExtra(CommonConstant.MeetingConst.MEETING_PEOPLE_NAME, name);
        intent.putExtra(CommonConstant.MeetingConst.MEETING_PATICIPANTS_STREAM_URL, stream_url);
        // The method takes any Context, and starting an activity from a non-activity context needs
        // FLAG_ACTIVITY_NEW_TASK; setFlags replaces any flags set earlier on this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }


    /**
     * MAIN mode delivers the event on the UI thread whatever thread posted it, so the toast and
     * finish calls run there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CallEvent.sdkListenerEvent event) {
        // Only these two callback kinds are handled; every other sdkListenerEvent is ignored.
        if (event.callBack == SELBEMEXCallBack.onRemoveParticipant) {
            onRemoveParticipant(event.participant);
        } else if (event.callBack == SELBEMEXCallBack.onPresentation) {
            onPresentation(event.isActive, event.uuid);
        }
    }

    private void onRemoveParticipant(Participant participant) {
        // Compares the removed participant with the presenter held by MeetinglDataManager, not
        // with a stored uuid. For example, if the presenter's uuid is "a" and "b" leaves, nothing
        // happens; if "a" leaves, the screen closes.
        if (TextUtils.equals(MeetinglDataManager.getInstance().getPresentingMeetingPeople().getUuid(), participant.getUuid())) {
            ToastUtil.showToast(R.string.rce_online_meeting_close_full_screen_presenting_stop);
            finish();
            overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);
        }
    }

    private void onPresentation(boolean isActive, String uuid) {
        // Any inactive presentation event closes the screen, whoever it concerns.
        if (!isActive) {
            ToastUtil.showToast(R.string.rce_online_meeting_close_full_screen_presenting_stop);
            finish();
            overridePendingTransition(R.anim.dialog_right_in, R.anim.dialog_right_out);
        }
    }

}

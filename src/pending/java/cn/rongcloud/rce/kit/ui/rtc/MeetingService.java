/*
 * Runs as an unbound Service that listens on the default EventBus and drives the floating meeting
 * box singleton. It registers in onCreate and unregisters in onUnbind and onDestroy. Each
 * FloatBoxEvent arrives on the main thread and picks hide, show or update by its show code.
 */
package cn.rongcloud.rce.kit.ui.rtc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.rongcloud.rce.kit.ui.rtc.utils.MeetingEvent;
import cn.rongcloud.rce.kit.ui.rtc.widget.ZJMeetingFloatBoxView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 启动服务，用来显示悬浮层
 */
public class MeetingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only as a started service.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        EventBus.getDefault().unregister(this);
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 显示悬浮框
     */
    public void showFloatBox(MeetingStartInfo startInfo, boolean isMeHost, MeetingPeople meetingPeople) {
        ZJMeetingFloatBoxView.getInstance().showFB(this, startInfo, isMeHost, meetingPeople);
    }

    /**
     * 隐藏悬浮界面
     */
    public void hideFloatBox() {
        ZJMeetingFloatBoxView.getInstance().hideFloatBox();
    }

    /**
     * 更新悬浮界面Ui状态
     */
    public void updateFloatBox(MeetingPeople meetingPeople) {
        // Updates are dropped while the box is hidden, so an update event never makes it appear.
        if (ZJMeetingFloatBoxView.getInstance().isMeetingFloatBoxShown()) {
            ZJMeetingFloatBoxView.getInstance().updateMeetingPeople(meetingPeople);
        }
    }

    /**
     * Priority 100 lets this subscriber receive the event before lower-priority subscribers on the
     * same delivery thread, and MAIN delivers it on the UI thread where the box's views are
     * changed.
     */
    @Subscribe(priority = 100, threadMode = ThreadMode.MAIN)
    public void onFloatBoxEvent(MeetingEvent.FloatBoxEvent event) {
        // Codes: 0 hides; 1 shows, using the event's start info, host flag and big-view
        // participant; 2 updates that participant; any other value does nothing.
        if (event.getShow() == 0) {
            hideFloatBox();
        } else if (event.getShow() == 1) {
            showFloatBox(event.getMeetingStartInfo(), event.isMeHost(), event.getBigViewMeetingPeople());
        } else if (event.getShow() == 2) {
            updateFloatBox(event.getBigViewMeetingPeople());
        }
    }
}

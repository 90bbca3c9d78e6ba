/*
 * Shows a small draggable overlay window above other apps while a meeting continues in the
 * background, with the user's avatar, a green outline while speaking and a presenter label;
 * tapping it removes the overlay and reopens the meeting screen. showFB checks that the box is not
 * already shown and that a person was given, hides the app's tasks from recents, then calls
 * showFloatBoxVideo, which inflates the view, adds it through WindowManager and fills it via
 * updateMeetingPeople. The instance keeps shared state across calls: the shown flag, the resume
 * guard, the cached views and the meeting details. hideFloatBox removes the overlay and restores
 * the recents entry.
 */
package cn.rongcloud.rce.kit.ui.rtc.widget;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.rtc.MeetingPeople;
import cn.rongcloud.rce.kit.ui.rtc.MeetingStartInfo;
import cn.rongcloud.rce.kit.ui.rtc.StartMeetingActivityGrid;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import com.selbemex.utils.VCUtil;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.widget.AsyncImageView;

import java.util.List;

public class ZJMeetingFloatBoxView {
    /**
     * Clears activityResuming so that a tap on this newly shown box can reopen the meeting again.
     */
    public void showFB(Context context, MeetingStartInfo startInfo, boolean meHost,MeetingPeople myPeople){
        if (isMeetingFloatBoxShown()){
            return;
        }
        if (myPeople==null){
            return;
        }
        setExcludeFromRecents(context,true);
        activityResuming = false;
        showFloatBoxVideo(context,startInfo,meHost,myPeople);
    }

    /**
     * Requires showFloatBoxVideo to have run first, because it writes to the views that method
     * looks up.
     */
    public void updateMeetingPeople(MeetingPeople people){
        if (people==null){
            return;
        }
        // The avatar is generated from the person's name, which is passed twice along with -1.
        String portraitUri = DefaultPortraitGenerate.generateDefaultAvatar(people.getPeopleName(),people.getPeopleName(),-1);
        ivUserPortrait.setAvatar(portraitUri, R.drawable.rc_default_portrait);
        // A speaking person gets the green-stroked background; otherwise the stroke is
        // transparent.
        if (people.isSpeaking()){
            rlContainer.setBackgroundResource(R.drawable.rce_layout_round_blackbg_greenstroke);
        }else{
            rlContainer.setBackgroundResource( R.drawable.rce_layout_round_blackbg_transstroke);
        }
        if (people.isPresenting()){
            tvPresentingName.setText(mContext.getString(R.string.rce_online_meeting_presenting_name_floatbox,people.getPeopleName()));
            tvPresentingName.setVisibility(View.VISIBLE);
        }else{
            tvPresentingName.setVisibility(View.GONE);
        }
    }

    private View mView;
    private WindowManager wm;
    private Context mContext;
    private Boolean isShown = false;
    private boolean isMeHost;
    private MeetingStartInfo meetingStartInfo;
    private final String TAG = "MeetingFloatBoxView";
    private AsyncImageView ivUserPortrait;
    private RelativeLayout rlContainer;
    private TextView tvPresentingName;

    /**
     * 显示视频悬浮窗
     */
    public void showFloatBoxVideo(Context context, MeetingStartInfo startInfo, boolean meHost,MeetingPeople myPeople) {

        // showFloatBoxVideo is public, so it repeats the shown check from showFB.
        if (isShown) {
            return;
        }
        // mContext must be assigned before createLayoutParams, which passes mContext to the
        // float-permission check.
        mContext = context;
        isShown = true;

        meetingStartInfo = startInfo;
        isMeHost = meHost;
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        final WindowManager.LayoutParams params = createLayoutParams(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        mView = inflater.inflate(R.layout.rce_activity_online_meeting_floatbox_view, null);
        mView.setOnTouchListener(createTouchListener());
        ivUserPortrait = mView.findViewById(R.id.iv_user_portrait);
        rlContainer = mView.findViewById(R.id.rl_container);
        tvPresentingName = mView.findViewById(R.id.tv_presenting_name);
        wm.addView(mView,params);
        // Runs after the findViewById calls so that the avatar, container and label fields are
        // set.
        updateMeetingPeople(myPeople);
    }

    /**
     * Picks the window type by API level: TYPE_TOAST on 19 through 23, TYPE_APPLICATION_OVERLAY on
     * 26 and up, otherwise TYPE_PHONE (below 19, and 24 to 25).
     */
    private WindowManager.LayoutParams createLayoutParams(Context context){
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        final int systemVersion = Build.VERSION.SDK_INT;
        int floatBoxType = WindowManager.LayoutParams.TYPE_PHONE;
        if (systemVersion >= Build.VERSION_CODES.KITKAT && systemVersion < Build.VERSION_CODES.N) {
            floatBoxType = WindowManager.LayoutParams.TYPE_TOAST;
        } else if (systemVersion >= Build.VERSION_CODES.O) {
            floatBoxType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // The chosen type is applied only when float permission is granted; otherwise params keep
        // their default type.
        if (VCUtil.checkFloatPermission(mContext)) {
            params.type = floatBoxType;
        }
        // Not focusable and not touch-modal, so input focus and touches outside the 80dp box go to
        // whatever lies beneath it.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        params.format = PixelFormat.TRANSLUCENT;
        params.width = DensityUtils.dp2px(80);
        params.height = DensityUtils.dp2px(80);
        params.gravity = Gravity.CENTER;
        // With centre gravity, an x offset of the full screen width pushes the box towards the
        // right edge.
        params.x = context.getResources().getDisplayMetrics().widthPixels;
        params.y = 0;
        return params;

    }

    private View.OnTouchListener createTouchListener(){
        return new View.OnTouchListener() {
            // tag 0 means a new gesture, so the window's start offset is recorded; tag 1 means a
            // drag has moved it.
            int tag = 0;
            float lastX, lastY;
            int oldOffsetX, oldOffsetY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int actionId = event.getAction();
                float x = event.getX();
                float y = event.getY();
                WindowManager.LayoutParams wmParams = (WindowManager.LayoutParams) v.getLayoutParams();
                if (wmParams==null){
                    return true;
                }
                if (tag == 0) {
                    oldOffsetX = wmParams.x;
                    oldOffsetY = wmParams.y;
                }

                if (actionId == MotionEvent.ACTION_DOWN) {
                    lastX = x;
                    lastY = y;
                } else if (actionId == MotionEvent.ACTION_MOVE) {
                    // The cast applies before the integer division, so the window moves a third of
                    // the finger's movement: 30px moves it 10px, and 2px moves it 0.
                    int offsetX = (int) (x - lastX) / 3;
                    int offsetY = (int) (y - lastY) / 3;
                    tag = 1;
                    wmParams.x += offsetX;
                    wmParams.y += offsetY;
                    wm.updateViewLayout(v, wmParams);
                } else if (actionId == MotionEvent.ACTION_UP) {
                    int newOffsetX = wmParams.x;
                    int newOffsetY = wmParams.y;
                    // a release close to the start position counts as a click
                    if (Math.abs(oldOffsetX - newOffsetX) <= 20 && Math.abs(oldOffsetY - newOffsetY) <= 20) {
                        // isFastDoubleClick filters out rapid repeated taps, so one tap does not
                        // resume the meeting twice.
                        if (!KeyBoardUtil.isFastDoubleClick())
                            onClickToResume();
                    } else {
                        // After a real drag, resets tag so the next gesture records its own
                        // starting offset.
                        tag = 0;
                    }
                }
                return true;
            }
        };
    }
    /**
     * 隐藏悬浮窗
     */
    public void  hideFloatBox() {
        // Recents visibility is restored even when no box is shown, provided mContext has been
        // set.
        setExcludeFromRecents(mContext, false);
        if (isShown) {
            if (mView != null) {
                wm.removeView(mView);
            }
            mView = null;
            isShown = false;
        }
    }

    /**
     * activityResuming blocks repeat launches until showFB clears it again.
     */
    public void  onClickToResume() {

        if(activityResuming){
            return;
        }
        // Hides the box before starting the activity, so it is already gone when the meeting
        // screen opens.
        hideFloatBox();

        activityResuming = true;
        StartMeetingActivityGrid.startActivity(mContext,meetingStartInfo, isMeHost,true);

    }

    private boolean activityResuming = false;

    /**
     * On API 21 and above, sets the flag on every task the app owns; on older versions it does
     * nothing.
     */
    private void setExcludeFromRecents(Context context,boolean isExclude){
        if (context==null){
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            List<ActivityManager.AppTask> tasks = am.getAppTasks();

            for (ActivityManager.AppTask task : tasks) {

                task.setExcludeFromRecents(isExclude);

            }

        }
    }
    /**
     * 判断当前window是否已经显示
     */
    public boolean isMeetingFloatBoxShown() {
        return isShown;
    }


    /**
     * Returns true only if the running-process list holds an entry with this process's pid whose
     * name equals the package name.
     */
    public boolean isAppProcessExist(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        String packageName = context.getPackageName();

        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : appProcesses) {
            // 1.应用当前进程Id相同
            // 2.应用包名相同
            if (info.pid == myPid && packageName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public ZJMeetingFloatBoxView(){

    }
    /**
     * Returns the instance held by the nested holder class, created when that class is first
     * loaded; the public constructor still allows other instances.
     */
    public static ZJMeetingFloatBoxView getInstance() {
        return INSTANCE.zjCallFloatBoxView;
    }

    static class INSTANCE {
        private static ZJMeetingFloatBoxView zjCallFloatBoxView = new ZJMeetingFloatBoxView();
    }
}

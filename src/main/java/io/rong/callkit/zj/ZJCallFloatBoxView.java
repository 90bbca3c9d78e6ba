/*
 * Shows an ongoing call as a small draggable overlay window and opens the call screen again when
 * it is tapped. The overlay is either an audio box with a running clock or a video box playing a
 * stream. One shared instance keeps the session, action, room id, password, stream URL and elapsed
 * seconds passed to the show methods, so updateCallType, setCallMediaType and onClickToResume can
 * reuse them later. The isShown flag makes every show a no-op until hideFloatBox runs. While a box
 * is up, a Timer thread advances the seconds and posts the formatted time to the UI thread.
 */
package io.rong.callkit.zj;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Process;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbemex.SELBEMEXView;

import io.rong.callkit.R;
import io.rong.callkit.RongCallAction;
import io.rong.callkit.message.ZJCallModifyMediaMessage;
import io.rong.callkit.util.CallKitUtils;
import io.rong.calllib.RongCallCommon;
import io.rong.calllib.RongCallCommon.CallMediaType;
import io.rong.calllib.RongCallSession;
import io.rong.imlib.model.Message;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ZJCallFloatBoxView {
    /**
     * Elapsed call time in seconds. The timer thread writes it on each tick, and updateCallType
     * passes it back into a show method so the clock carries on.
     */
    private long mTime;
    private RongCallSession mCallSession;
    private RongCallAction mCallAction;
    private String mStreamUrl;
    private SELBEMEXView videoView;
    private Context mContext;
    private View mView;
    private WindowManager wm;
    private Timer timer;
    private TextView mTextView;
    private LinearLayout layoutBoxView;
    private Boolean isShown = false;
    private final String TAG = "CallFloatBoxView";
    /**
     * Set by onClickToResume and cleared only in showFB. After one resume, no further resume
     * happens until showFB runs again, even if updateCallType shows a new box in between.
     */
    private boolean activityResuming = false;
    private String mRoomId;
    private String mJoinPwd;

    public ZJCallFloatBoxView() {
    }

    /**
     * Returns the single instance held by the nested INSTANCE class, created when that class is
     * first used.
     */
    public static ZJCallFloatBoxView getInstance() {
        return INSTANCE.zjCallFloatBoxView;
    }

    /**
     * Ignored while a box is up. Otherwise it hides the app's tasks from recents, clears
     * activityResuming and picks the audio or video box by media type; any other type shows
     * nothing.
     */
    public void showFB(Context context, RongCallSession session, RongCallAction callAction, RongCallCommon.CallMediaType mediaType, long time, String streamUrl, String roomId, String joinPwd, boolean isApplySYS) {
        if (this.isCallFloatBoxShown()) return;
        this.setExcludeFromRecents(context, true);
        this.activityResuming = false;
        if (mediaType == CallMediaType.AUDIO) {
            this.showFloatBoxAudio(context, session, callAction, time, roomId, joinPwd, isApplySYS);
        } else if (mediaType == CallMediaType.VIDEO) {
            this.showFloatBoxVideo(context, session, callAction, time, streamUrl, roomId, joinPwd, isApplySYS);
        }

    }

    /**
     * Stores the call data for later reuse and adds the audio layout as an overlay. The drag
     * listener goes on the inner container, not the root. The clock then starts counting from
     * duration.
     */
    public void showFloatBoxAudio(Context context, RongCallSession session, RongCallAction callAction, long duration, String roomId, String joinPwd, boolean isApplySYS) {
        if (this.isShown) {
            return;
        }
        this.mContext = context;
        this.isShown = true;
        this.mTime = duration;
        this.mCallSession = session;
        this.mCallAction = callAction;
        this.mRoomId = roomId;
        this.mJoinPwd = joinPwd;

        this.wm = (WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = this.createLayoutParams(context, isApplySYS);
        LayoutInflater inflater = LayoutInflater.from(this.mContext);
        this.mView = inflater.inflate(R.layout.rc_voip_float_box_audio, (ViewGroup) null);
        this.layoutBoxView = (LinearLayout) this.mView.findViewById(R.id.lly_container);
        //给布局加上触摸监听
        this.layoutBoxView.setOnTouchListener(this.createTouchListener());
        //添加悬浮窗
        this.wm.addView(mView, params);
        TextView timeTV = (TextView) this.layoutBoxView.findViewById(R.id.rc_time);

        this.setupTime(timeTV);
    }

    /**
     * The message content must be a ZJCallModifyMediaMessage, or the cast fails.
     */
    public void updateCallType(Message message, boolean isApplySYS) {
        this.hideFloatBox();//先隐藏掉之前的浮窗
        io.rong.callkit.zj.call.CallMediaType type = ((ZJCallModifyMediaMessage) message.getContent()).getMediaType();
        // The box is rebuilt from the stored fields, including the stream URL of the last video
        // box and the current elapsed seconds.
        if (type == io.rong.callkit.zj.call.CallMediaType.AUDIO) {
            this.showFloatBoxAudio(this.mContext, this.mCallSession, this.mCallAction, this.mTime, this.mRoomId, this.mJoinPwd, isApplySYS);
        } else if (type == io.rong.callkit.zj.call.CallMediaType.VIDEO) {
            this.showFloatBoxVideo(this.mContext, this.mCallSession, this.mCallAction, this.mTime, this.mStreamUrl, this.mRoomId, this.mJoinPwd, isApplySYS);
        }
    }

    /**
     * Only affects a shown video box. Otherwise the URL is dropped and is not kept in mStreamUrl.
     */
    public void updateStream(String streamUrl) {
        if (this.videoView != null) {
            this.videoView.setStreamURL(streamUrl);
        }
    }

    public void updateCallAction(RongCallAction callAction) {
        this.mCallAction = callAction;
    }

    /**
     * Same flow as the audio box, but the drag listener goes on the root view and the player gets
     * its stream before the view is added.
     */
    public void showFloatBoxVideo(Context context, RongCallSession session, RongCallAction callAction, long duration, String streamUrl, String roomId, String joinPwd, boolean isApplySYS) {
        if (this.isShown) {
            return;
        }
        this.mContext = context;
        this.isShown = true;
        this.mTime = duration;
        this.mStreamUrl = streamUrl;
        this.mCallSession = session;
        this.mCallAction = callAction;
        this.mRoomId = roomId;
        this.mJoinPwd = joinPwd;
        this.wm = (WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = this.createLayoutParams(context, isApplySYS);
        LayoutInflater inflater = LayoutInflater.from(context);
        this.mView = inflater.inflate(R.layout.rc_voip_float_box_video, (ViewGroup) null);

        this.mView.setOnTouchListener(this.createTouchListener());

        this.videoView = (SELBEMEXView) this.mView.findViewById(R.id.video_view);
        this.videoView.setZOrder(1);
        this.videoView.setObjectFit("cover");
        this.videoView.setStreamURL(streamUrl);
        this.wm.addView(this.mView, params);
        TextView timeTV = (TextView) this.mView.findViewById(R.id.rc_time);
        this.setupTime(timeTV);

    }

    /**
     * Not focusable and not touch-modal, so keys and touches outside the box still reach the app
     * underneath.
     */
    private WindowManager.LayoutParams createLayoutParams(Context context, boolean isApplySYS) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Picks TYPE_TOAST on API 19 to 23, TYPE_APPLICATION_OVERLAY on 26 and up, and TYPE_PHONE
        // otherwise. It is applied only when isApplySYS is true; if not, the default application
        // type stays.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? WindowManager.LayoutParams.TYPE_TOAST : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);//设置图层排序，保持小球在应用程的上面
        //设置LayoutParams相关参数
        if (isApplySYS) {
            params.type = type; //系统提示，出现在应用程序的上面
        }
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM; //焦点
        params.format = PixelFormat.TRANSLUCENT; //透明
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT; //宽高随内容
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        // With centre gravity, x is an offset from the screen centre. Setting it to the full
        // screen width pushes the box toward the right side.
        params.x = context.getResources().getDisplayMetrics().widthPixels;
        params.y = 0;
        return params;
    }

    private View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            float lastX, lastY;
            int oldOffsetX, oldOffsetY;
            int tag = 0;// 悬浮球 所需成员变量

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();

                float x = event.getX();
                float y = event.getY();

                WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) v.getLayoutParams();
                if (layoutParams == null) return true;
                // While tag is 0, each event snapshots the window position as the gesture's start.
                // The first move sets tag to 1, so the pre-drag position is kept for the tap test
                // on release.
                if (tag == 0) {
                    oldOffsetX = layoutParams.x;// 偏移量
                    oldOffsetY = layoutParams.y;// 偏移量
                }
                if (action == MotionEvent.ACTION_DOWN) {
                    lastX = x;
                    lastY = y;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // Moves the window by a third of the pointer's distance from the down point.
                    // For example, a pointer 30 pixels right of where it went down adds 10 to x.
                    // The cast truncates before the integer division.
                    layoutParams.x += (int) (x - lastX) / 3;
                    layoutParams.y += (int) (y - lastY) / 3;
                    tag = 1;
                    wm.updateViewLayout(v, layoutParams); //刷新显示
                } else if (action == MotionEvent.ACTION_UP) {
                    int newOffsetX = layoutParams.x;
                    int newOffsetY = layoutParams.y;
                    // A release within 20 pixels of the start on both axes counts as a tap and
                    // resumes the call, unless CallKitUtils reports a fast double click. A longer
                    // drag resets tag so the next gesture takes a fresh snapshot.
                    if (Math.abs(oldOffsetX - newOffsetX) <= 20 && Math.abs(oldOffsetY - newOffsetY) <= 20) {
                        if (!CallKitUtils.isFastDoubleClick()) {
                            onClickToResume();
                        }
                        return true;
                    } else {
                        tag = 0;
                    }
                }
                return true;
            }
        };
    }

    /**
     * Clears the recents exclusion even when nothing is shown; that step is skipped if mContext
     * was never set. It then removes the overlay, cancels the timer so its thread stops, and drops
     * the view references.
     */
    public void hideFloatBox() {
        this.setExcludeFromRecents(this.mContext, false);

        if (this.isShown) {
            if (this.mView != null) {
                this.wm.removeView(this.mView);//删除悬浮窗口
            }

            this.mView = null;
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }

            this.isShown = false;
            this.layoutBoxView = null;
            this.videoView = null;
        }
    }

    /**
     * Needs a prior show, since it writes into the stored session.
     */
    public void setCallMediaType(CallMediaType media) {
        mCallSession.setMediaType(media);
    }

    /**
     * Hides the box, then starts the call screen with an intent limited to this package. The
     * intent carries the stored action name, session, room id, password and a fromFloatBox flag. A
     * stored action is required because its name is read.
     */
    public void onClickToResume() {
        if (this.activityResuming) {
            return;
        }

        this.hideFloatBox();
        this.activityResuming = true;
        Intent intent = new Intent("io.rong.intent.action.voip.SINGLEAUDIO");
        intent.setPackage(this.mContext.getPackageName());
        intent.putExtra("callAction", this.mCallAction.getName());
        intent.putExtra("callSession", mCallSession);
        intent.putExtra("roomId", mRoomId);
        intent.putExtra("joinPwd", mJoinPwd);
        intent.putExtra("fromFloatBox", true);
        this.mContext.startActivity(intent);
    }

    /**
     * The task runs at once and then every second, adding one to mTime before posting the text to
     * the UI thread, so the first value shown is duration plus one. Below an hour the format is
     * MM:SS (125 gives 02:05); from 3600 on it is H:MM:SS (3725 gives 1:02:05).
     */
    private void setupTime(TextView timeTV) {
        this.mTextView = timeTV;
        TimerTask task = new TimerTask() {
            public void run() {
                ++ZJCallFloatBoxView.this.mTime;
                ZJCallFloatBoxView.this.mTextView.post(new Runnable() {
                    public void run() {
                        if (ZJCallFloatBoxView.this.mTime >= 3600L) {
                            ZJCallFloatBoxView.this.mTextView.setText(String.format("%d:%02d:%02d", ZJCallFloatBoxView.this.mTime / 3600L, ZJCallFloatBoxView.this.mTime % 3600L / 60L, ZJCallFloatBoxView.this.mTime % 60L));
                            ZJCallFloatBoxView.this.mTextView.setVisibility(View.VISIBLE);
                        } else {
                            ZJCallFloatBoxView.this.mTextView.setText(String.format("%02d:%02d", ZJCallFloatBoxView.this.mTime % 3600L / 60L, ZJCallFloatBoxView.this.mTime % 60L));
                            ZJCallFloatBoxView.this.mTextView.setVisibility(View.VISIBLE);
                        }

                    }
                });
            }
        };
        this.timer = new Timer();
        this.timer.schedule(task, 0L, 1000L);
    }

    /**
     * Sets the flag on each of the app's tasks. Does nothing with a null context or below API 21.
     */
    private void setExcludeFromRecents(Context context, boolean isExclude) {
        if (context == null) {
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

    public boolean isCallFloatBoxShown() {
        return this.isShown;
    }

    /**
     * Walks the running processes and returns true only when one has this process's pid and a name
     * equal to the package name. Returns false once the list runs out.
     */
    public boolean isAppProcessExist(Context mContext) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String packageName = mContext.getPackageName();
        int myPid = Process.myPid();
        Iterator iterator = processInfos.iterator();

        ActivityManager.RunningAppProcessInfo info;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            info = (ActivityManager.RunningAppProcessInfo) iterator.next();
        } while (info.pid != myPid || !packageName.equals(info.processName));

        return true;
    }

    /**
     * Holder whose static field creates the shared instance on first use.
     */
    static class INSTANCE {
        private static ZJCallFloatBoxView zjCallFloatBoxView = new ZJCallFloatBoxView();

        INSTANCE() {
        }
    }
}

/*
 * Shows an 80dp draggable overlay window over other apps that displays one meeting participant's
 * generated avatar, a border that marks whether that participant is speaking, and a presenter
 * label. The class is used as a lazily built singleton. showFB rejects a repeat show or a null
 * participant, hides the app's tasks from recents, and clears the resume guard. showFloatBoxVideo
 * then inflates the view, attaches it to the WindowManager and records the start info and host
 * flag. A touch that barely moves the box counts as a tap and calls onClickToResume, which removes
 * the overlay, restores recents and relaunches the meeting screen with those saved extras.
 * isShown, activityResuming and mView keep the add/remove and relaunch steps paired.
 */
package io.rong.callkit.zj.meeting;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.router.RouterFactory;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.radar.RadarUtils;

import com.selbemex.entities.Participant;
import com.selbemex.utils.VCUtil;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.callkit.R;
import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;

import java.util.List;

public class MeetingFloatBoxView {

  private Context mContext;
  private WindowManager wm;
  private View mView;
  private Boolean isShown = false;
  private final String TAG = MeetingFloatBoxView.class.getSimpleName();
  /**
   * Becomes true on the first tap that resumes the meeting and is reset only in showFB, so later
   * taps do nothing until showFB runs again.
   */
  private boolean activityResuming = false;
  private MeetingStartInfo meetingStartInfo;
  private boolean isMeHost;
  /**
   * Set through setDestroy; when true, a resume first opens the conversation list before the
   * meeting screen.
   */
  private boolean isDestroy;
  private ImageView ivUserPortrait;
  private TextView tvPresentingName;
  private RelativeLayout rlContainer;


  public void showFB(Context mContext, MeetingStartInfo meetingStartInfo, boolean isMeHost,
      Participant participant) {
    if (isMeetingFloatBoxShown() || participant == null) {
      return;
    }
    // Hidden from recents while the box is up; hideFloatBox reverses this.
    setExcludeFromRecents(mContext, true);
    activityResuming = false;
    showFloatBoxVideo(mContext, meetingStartInfo, isMeHost, participant);
  }

  /**
   * Needs showFloatBoxVideo to have run first, because the three view fields stay null until then.
   * The avatar is generated only from the display name, which is passed as both name arguments.
   */
  public void updateMeetingPeople(Participant participant) {
    if (participant == null) {
      return;
    }
    String portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(
        participant.getDisplay_name(), participant.getDisplay_name(), 0);
    GlideKitImageEngine.getInstance().loadCirclePortraitImage(
        ivUserPortrait.getContext(), portraitUrl, ivUserPortrait);
    // TextUtils.equals is null-safe, so a null flag counts as not speaking.
    if ( TextUtils.equals(participant.getIs_speaking(),"YES")) {
      rlContainer.setBackgroundResource(R.drawable.rce_layout_round_blackbg_greenstroke);
    } else {
      rlContainer.setBackgroundResource(R.drawable.rce_layout_round_blackbg_transstroke);
    }
    if (TextUtils.equals(participant.getIs_presenting(), "YES")) {
      tvPresentingName.setText(
          mContext.getString(R.string.rce_online_meeting_presenting_name_floatbox,
              participant.getDisplay_name()));
      tvPresentingName.setVisibility(View.VISIBLE);
    } else {
      tvPresentingName.setVisibility(View.GONE);
    }
  }

  public void showFloatBoxVideo(Context mContext, MeetingStartInfo meetingStartInfo,
      boolean isMeHost, Participant participant) {
    // Public and guarded only by isShown; a direct call skips the recents exclusion and the
    // activityResuming reset that showFB performs.
    if (isShown) {
      return;
    }
    RadarUtils.getInstance().onEvent("click_meeting_floatbox");
    this.mContext = mContext;
    isShown = true;
    this.meetingStartInfo = meetingStartInfo;
    this.isMeHost = isMeHost;
    wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    WindowManager.LayoutParams layoutParams = createLayoutParams(mContext);
    // Inflated with no parent because the WindowManager becomes its parent in addView.
    mView = LayoutInflater.from(mContext).inflate(R.layout.rce_activity_online_meeting_floatbox_view, null);
    mView.setOnTouchListener(createTouchListener());
    ivUserPortrait = mView.findViewById(R.id.iv_user_portrait);
    rlContainer = mView.findViewById(R.id.rl_container);
    tvPresentingName = mView.findViewById(R.id.tv_presenting_name);
    wm.addView(mView, layoutParams);
    updateMeetingPeople(participant);
  }

  private WindowManager.LayoutParams createLayoutParams(Context context) {
    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    // TYPE_APPLICATION_OVERLAY is the overlay type from Android O (API 26) on; older versions use
    // TYPE_PHONE.
    int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
        WindowManager.LayoutParams.TYPE_PHONE;

    // Reads the mContext field, which showFloatBoxVideo sets before calling here. Without float
    // permission the type stays the LayoutParams default (an application window).
    if (VCUtil.checkFloatPermission(mContext)) {
      layoutParams.type = windowType;
    }

    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  // 不抢占焦点
        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL  // 允许触摸穿透
        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

    layoutParams.format = PixelFormat.TRANSLUCENT;  // 半透明
    layoutParams.width = DensityUtils.dp2px(80.0F);
    layoutParams.height = DensityUtils.dp2px(80.0F);

    layoutParams.gravity = Gravity.CENTER;  // 居中
    // With Gravity.CENTER, x is an offset from the centre, so a 1080px-wide screen gives x = 1080
    // and pushes the box toward the right; y = 0 keeps it vertically centred.
    layoutParams.x = context.getResources().getDisplayMetrics().widthPixels;  // 初始 X 为屏幕宽度，靠近右侧
    layoutParams.y = 0;

    return layoutParams;
  }

  private View.OnTouchListener createTouchListener() {
    return new View.OnTouchListener() {
      float lastX, lastY;
      int oldOffsetX, oldOffsetY;
      // tag 0 means the baseline position should be recaptured on the next event; a move sets it
      // to 1.
      int tag = 0;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) v.getLayoutParams();
        if (layoutParams == null) {
          return true;
        }
        if (tag == 0) {  // 记录初始位置
          oldOffsetX = layoutParams.x;
          oldOffsetY = layoutParams.y;
        }

        if (action == MotionEvent.ACTION_DOWN) {
          // lastX and lastY are set only on DOWN, so each MOVE adds a third of the pointer's
          // offset from the down point. The cast comes before the division, so an offset of 29.5
          // becomes (int)29 / 3 = 9px.
          lastX = x;
          lastY = y;
        } else if (action == MotionEvent.ACTION_MOVE) {
          layoutParams.x += (int) (x - lastX) / 3;
          layoutParams.y += (int) (y - lastY) / 3;
          tag = 1;
          wm.updateViewLayout(v, layoutParams);
        } else if (action == MotionEvent.ACTION_UP) {
          int currentX = layoutParams.x;
          int currentY = layoutParams.y;

          // 判断是否是点击事件
          if (Math.abs(oldOffsetX - currentX) <= 20 && Math.abs(oldOffsetY - currentY) <= 20) {
            if (!KeyBoardUtil.isFastDoubleClick()) {
              onClickToResume();
            }
          } else {
            // After a real drag the baseline is recaptured on the next touch. After a tap that
            // followed a small move, tag stays 1 and the old baseline is kept.
            tag = 0;
          }
        }
        return true;
      }
    };
  }

  public void hideFloatBox() {
    // Runs even when nothing is shown; before the first show mContext is null, and
    // setExcludeFromRecents then returns without acting.
    setExcludeFromRecents(mContext, false);
    if (isShown) {
      if (mView != null) {
        wm.removeView(mView);
      }
      // Cleared so the next show inflates a fresh view.
      mView = null;
      isShown = false;
    }
  }

  public void onClickToResume() {
    if (activityResuming) {
      return;
    }
    hideFloatBox();
    activityResuming = true;

    // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK. The meeting
    // screen is still launched after the conversation list.
    if (isDestroy) {
      Uri.Builder builder = Uri.parse("rong://" + mContext.getPackageName()).buildUpon();
      builder.appendPath("conversationlist");
      Uri uri = builder.build();
      Intent intent = new Intent();
      intent.setData(uri);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mContext.startActivity(intent);
    }

    try {
      // The activity is looked up in the router first and by class name as a fallback. A
      // ClassNotFoundException is only printed, which leaves the box hidden, activityResuming
      // true, and nothing launched.
      Class activityClass = RouterFactory.getInstance().getRouteToActivity(RouterFactory.RouterActivityType.StartMeetingActivityGrid);
      Intent activityIntent;
      if (activityClass != null) {
        activityIntent = new Intent(mContext, activityClass);
      } else {
        SLog.e("Teams-Log", TAG, "activity 未在 RouterFactory中注册");
        // 未注册时按类名加载
        activityIntent = new Intent(mContext,
            Class.forName("cn.rongcloud.rce.kit.ui.rtc.StartMeetingActivityGrid"));
      }
      activityIntent.putExtra(CommonConstant.MeetingConst.MEETING_START_INFO, meetingStartInfo);
      activityIntent.putExtra(CommonConstant.MeetingConst.I_AM_HOST, isMeHost);
      activityIntent.putExtra(CommonConstant.MeetingConst.MEETING_FROM_FLOATBOX, true);
      activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any matching pending
      // intent. The mutability flag is required for apps targeting Android 12 and later.
      PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, activityIntent,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      pendingIntent.send();
    } catch (PendingIntent.CanceledException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

  private void setExcludeFromRecents(Context context, boolean need) {
    if (context == null) {
      return;
    }
    ActivityManager am = (ActivityManager) context.getSystemService(
        Context.ACTIVITY_SERVICE);
    // Applies the setting to every task that belongs to this app.
    List<ActivityManager.AppTask> appTaskList = am.getAppTasks();
    for (ActivityManager.AppTask appTask : appTaskList) {
      appTask.setExcludeFromRecents(need);
    }
  }

  public void setDestroy(boolean destroy) {
    isDestroy = destroy;
  }

  public boolean isMeetingFloatBoxShown() {
    return isShown;
  }

  /**
   * 判断进程是否在运行
   */
  public boolean isAppProcessExist(Context context) {
    ActivityManager activityManager = (ActivityManager) context.getSystemService(
        Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

    String packageName = context.getPackageName();
    int myPid = android.os.Process.myPid();


    // Returns true only if the calling process's pid has an entry whose process name equals the
    // package name, which is the app's default process.
    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
      // 根据进程的信息获取当前进程的名字
      if (appProcess.pid == myPid
          && TextUtils.equals(packageName, appProcess.processName)) {
        return true;
      }
    }

    return false;
  }

  public MeetingFloatBoxView() {

  }

  /**
   * The holder class is initialised on the first getInstance call, and the JVM's class
   * initialisation makes that single creation thread-safe.
   */
  public static MeetingFloatBoxView getInstance() {
    return MeetingFloatBoxView.MeetingHolder.zjCallFloatBoxView;
  }

  static class MeetingHolder {
    private static MeetingFloatBoxView zjCallFloatBoxView = new MeetingFloatBoxView();
  }
}

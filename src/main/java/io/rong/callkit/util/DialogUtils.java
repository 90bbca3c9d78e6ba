/*
 * Static factories for the meeting dialogs. Most of them build a MeetingPromptDialog from string
 * resources, attach the caller's button listener and return it unshown, so the caller decides when
 * to show it. The two feedback factories work the same way for the quality-rating popup window and
 * the feedback float dialog. selectAudioDevice differs: it builds a bottom menu and shows it at
 * once.
 */
package io.rong.callkit.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;

import io.rong.callkit.R;
import io.rong.callkit.zj.widget.MeetingPromptDialog;
import io.rong.callkit.zj.widget.VideoCallQualityFeedBackFloatBoxDialog;
import io.rong.callkit.zj.widget.VideoQualityAskFeedBackPopupWindow;

import java.util.ArrayList;
import java.util.List;

public class DialogUtils {
    /**
     * The prompt has no title, uses the generic OK and cancel labels, and comes back unshown.
     */
    public static MeetingPromptDialog showMeetingNoStopDialog(Context context,
                                                              MeetingPromptDialog.OnPromptButtonClickedListener
                                                                      listener) {
        MeetingPromptDialog dialog = MeetingPromptDialog.newInstance(context, "",
                context.getString(R.string.rce_online_meeting_last_no_stop),
                context.getString(R.string.rce_online_meeting_dialog_button_ok),
                context.getString(R.string.rce_online_meeting_dialog_button_cancel));
        dialog.setPromptButtonClickedListener(listener);
        return dialog;
    }

    /**
     * Same as showMeetingNoStopDialog, but with a title and a body text of its own.
     */
    public static MeetingPromptDialog showMeetingNoStopAndDialCallDialog(Context context,
                                                                         MeetingPromptDialog.OnPromptButtonClickedListener
                                                                                 listener) {
        MeetingPromptDialog dialog =
                MeetingPromptDialog.newInstance(
                        context,
                        context.getString(R.string.rce_online_meeting_call_tips_title),
                        context.getString(R.string.rce_online_meeting_call_last_no_stop),
                        context.getString(R.string.rce_online_meeting_dialog_button_ok),
                        context.getString(R.string.rce_online_meeting_dialog_button_cancel));
        dialog.setPromptButtonClickedListener(listener);
        return dialog;
    }


    // 显示 打断会议共享弹框
    public static MeetingPromptDialog showPresentingStopDialog(Context context,
                                                               MeetingPromptDialog.OnPromptButtonClickedListener listener) {

        MeetingPromptDialog dialog =
                MeetingPromptDialog.newInstance(
                        context,
                        context.getString(R.string.rce_online_meeting_presenting_stop_title),
                        context.getString(R.string.rce_online_meeting_presenting_stop_content),
                        context.getString(R.string.rce_online_meeting_presenting_stop_dialog_button_ok),
                        context.getString(R.string.rce_online_meeting_presenting_stop_dialog_button_cancel));
        dialog.setPromptButtonClickedListener(listener);
        return dialog;
    }

    // 显示 关闭会议弹框
    public static MeetingPromptDialog showMeetingStopDialog(Context context,
                                                            MeetingPromptDialog.OnPromptButtonClickedListener listener) {
        MeetingPromptDialog dialog =
                MeetingPromptDialog.newInstance(
                        context,
                        context.getString(R.string.rce_online_meeting_cancel_tips_title),
                        context.getString(R.string.rce_online_meeting_cancel_tips_content),
                        context.getString(R.string.rce_online_meeting_dialog_button_ok),
                        context.getString(R.string.rce_online_meeting_dialog_button_cancel));
        dialog.setPromptButtonClickedListener(listener);
        return dialog;
    }

    // 显示 主持人关闭会议弹框
    public static MeetingPromptDialog showMeetingStopByHostDialog(Context context,
                                                                  MeetingPromptDialog.OnPromptButtonClickedListener listener) {
        MeetingPromptDialog dialog =
                MeetingPromptDialog.newInstance(
                        context,
                        context.getString(R.string.rce_online_meeting_cancel_tips_title),
                        context.getString(R.string.rce_online_meeting_cancel_byhost_tips_content),
                        context.getString(R.string.rce_online_meeting_dialog_button_ok),
                        context.getString(R.string.rce_online_meeting_dialog_button_cancel));
        dialog.setPromptButtonClickedListener(listener);
        return dialog;
    }

    /**
     * Builds a two-item bottom menu, video at index 0 and audio at index 1, and shows it right
     * away instead of returning it.
     */
    public static void selectAudioDevice(Context context) {
        List<BottomMenuDialogNew.ButtonInfo> info = new ArrayList<>();
        info.add(new BottomMenuDialogNew.ButtonInfo(R.drawable.rc_voip_video_call_end, context.getString(R.string.rc_voip_video)));
        info.add(new BottomMenuDialogNew.ButtonInfo(R.drawable.rc_voip_audio_call_end, context.getString(R.string.rc_voip_audio)));
        BottomMenuDialogNew dialog = new BottomMenuDialogNew(context, info, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void dismiss() {

            }

            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo dialogButton, int index) {
                int icon = dialogButton.iconResId;
                String audioRecord = Manifest.permission.RECORD_AUDIO;
                String camera = Manifest.permission.CAMERA;
                String[] permissions = new String[]{
                        audioRecord,
                        camera
                };
            }
        });

        dialog.show();
    }

    /*** 获取应用程序名称 */
    private static String getApplicationName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            return (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 视频会议质量评价 评分弹框
     */
    public static VideoQualityAskFeedBackPopupWindow createVideoQualityFeedBackMenu(Context context,
                                                                                    NoDoubleClickListener listener) {
        VideoQualityAskFeedBackPopupWindow videoQualityFeedBackMenu = new VideoQualityAskFeedBackPopupWindow(context);
        videoQualityFeedBackMenu.setOnItemClickListener(listener);
        return videoQualityFeedBackMenu;
    }

    /**
     * 创建 视频会议质量反馈 弹框
     */
    public static VideoCallQualityFeedBackFloatBoxDialog createCallQualityFeedBackDialog(Context context,
                                                                                         VideoCallQualityFeedBackFloatBoxDialog.OnFeedbackClickedListener listener) {
        VideoCallQualityFeedBackFloatBoxDialog floatBoxDialog = new VideoCallQualityFeedBackFloatBoxDialog(context);
        floatBoxDialog.setOnFeedbackClickedListener(listener);
        return floatBoxDialog;

    }
}

/*
 * Builds the prompt dialogs used by the meeting and call screens, plus a two-entry bottom menu.
 * Each show...Dialog method only creates and configures a dialog, attaches the caller's listener
 * and returns it. The caller then decides when to display it and handles the button choices in
 * that listener. Only selectAudioDevice displays its dialog itself. Texts, button labels and
 * colours all come from resources read through the given context.
 */
package cn.rongcloud.rce.kit.ui.rtc.utils;

import android.Manifest;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.rtc.widget.MeetingPromptDialog;
import cn.rongcloud.rce.kit.ui.util.Utils;
import cn.rongcloud.rce.kit.ui.widget.dialog.BottomMenuDialogNew;
import cn.rongcloud.widget.PromptDialog;

import java.util.ArrayList;
import java.util.List;

public class DialogUtils {

    /**
     * Fills the float-window permission text's format placeholder with the application's display
     * name from Utils. The title is left empty. The positive button carries the settings label and
     * the negative one the close label.
     */
    public static PromptDialog showOverlayPermissionDialog(@NonNull Context context,
                                                           PromptDialog.OnPromptButtonClickedListener listener) {
        String message = String.format(context.getResources().getString(
                R.string.rce_allow_float_window_permission),
                Utils.getApplicationName(context));
        PromptDialog promptDialog =
                PromptDialog.newInstance(context, "", message,
                        context.getString(R.string.rce_me_setting),
                        context.getString(R.string.rce_close)).setPromptButtonClickedListener(
                        listener);
        // Cancelling is switched off so that closing the dialog goes through its two buttons, and
        // so through the listener.
        promptDialog.setCancelable(false);
        // Colours are read from resources: blue marks the settings action and gray the close
        // action.
        promptDialog.setPositiveTextColor(
                ContextCompat.getColor(context, R.color.rce_login_blue));
        promptDialog.setNegativeTextColor(
                ContextCompat.getColor(context, R.color.rce_change_text_gray));
        return promptDialog;
    }



    /**
     * Has an empty title, the warning that the last meeting has not ended, and the OK/cancel
     * labels shared with the other meeting prompts. Nothing is displayed here.
     */
    public static MeetingPromptDialog showMeetingNoStopDialog(@NonNull Context context,
                                                              MeetingPromptDialog.OnPromptButtonClickedListener listener){
        MeetingPromptDialog duplicateDialog = MeetingPromptDialog.newInstance(context,
                "",
                context.getString(R.string.rce_online_meeting_last_no_stop),
                context.getString(R.string.rce_online_meeting_dialog_button_ok),
                context.getString(R.string.rce_online_meeting_dialog_button_cancel));
        duplicateDialog.setPromptButtonClickedListener(listener);
        return duplicateDialog;
    }

    /**
     * 发起通话上次会议未退出
     */
    public static MeetingPromptDialog showMeetingNoStopAndDialCallDialog(@NonNull Context context,
                                                                         MeetingPromptDialog.OnPromptButtonClickedListener listener){
        // Differs from showMeetingNoStopDialog only in having a title and call-specific wording.
        // The buttons use the same OK/cancel resources.
        MeetingPromptDialog duplicateDialog = MeetingPromptDialog.newInstance(context,
                context.getString(R.string.rce_online_meeting_call_tips_title),
                context.getString(R.string.rce_online_meeting_call_last_no_stop),
                context.getString(R.string.rce_online_meeting_dialog_button_ok),
                context.getString(R.string.rce_online_meeting_dialog_button_cancel));
        duplicateDialog.setPromptButtonClickedListener(listener);
        return duplicateDialog;
    }
    /**
     * The only meeting prompt with its own button labels instead of the shared OK/cancel pair. Its
     * title and body are about stopping a presentation.
     */
    public static MeetingPromptDialog showPresentingStopDialog(@NonNull Context context,
                                                               MeetingPromptDialog.OnPromptButtonClickedListener listener){
        MeetingPromptDialog duplicateDialog = MeetingPromptDialog.newInstance(context,
                context.getString(R.string.rce_online_meeting_presenting_stop_title),
                context.getString(R.string.rce_online_meeting_presenting_stop_content),
                context.getString(R.string.rce_online_meeting_presenting_stop_dialog_button_ok),
                context.getString(R.string.rce_online_meeting_presenting_stop_dialog_button_cancel));
        duplicateDialog.setPromptButtonClickedListener(listener);
        return duplicateDialog;
    }
    /**
     * Shares its title and both button labels with showMeetingStopByHostDialog, so only the body
     * text tells the two apart.
     */
    public static MeetingPromptDialog showMeetingStopDialog(@NonNull Context context,
                                                            MeetingPromptDialog.OnPromptButtonClickedListener listener){
        MeetingPromptDialog duplicateDialog = MeetingPromptDialog.newInstance(context,
                context.getString(R.string.rce_online_meeting_cancel_tips_title),
                context.getString(R.string.rce_online_meeting_cancel_tips_content),
                context.getString(R.string.rce_online_meeting_dialog_button_ok),
                context.getString(R.string.rce_online_meeting_dialog_button_cancel));
        duplicateDialog.setPromptButtonClickedListener(listener);
        return duplicateDialog;
    }
    public static MeetingPromptDialog showMeetingStopByHostDialog(@NonNull Context context,
                                                                  MeetingPromptDialog.OnPromptButtonClickedListener listener){
        MeetingPromptDialog duplicateDialog = MeetingPromptDialog.newInstance(context,
                context.getString(R.string.rce_online_meeting_cancel_tips_title),
                context.getString(R.string.rce_online_meeting_cancel_byhost_tips_content),
                context.getString(R.string.rce_online_meeting_dialog_button_ok),
                context.getString(R.string.rce_online_meeting_dialog_button_cancel));
        duplicateDialog.setPromptButtonClickedListener(listener);
        return duplicateDialog;
    }

    /**
     * Unlike the prompt builders, this shows its menu at once. Entries are added video first, then
     * audio, so position 0 is the video entry and position 1 the audio entry, each with its
     * end-call icon.
     */
    public static void selectAudioDevice(Context context) {
        List<BottomMenuDialogNew.ButtonInfo> buttons = new ArrayList<>();
        buttons.add(new BottomMenuDialogNew.ButtonInfo(
                R.drawable.rc_voip_video_call_end,
                context.getString(R.string.rc_voip_video)));
        buttons.add(new BottomMenuDialogNew.ButtonInfo(
                R.drawable.rc_voip_audio_call_end,
                context.getString(R.string.rc_voip_audio)
        ));
        BottomMenuDialogNew bottomMenuDialog = new BottomMenuDialogNew(context,
                buttons, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo data, int position) {
                int iconId = data.iconResId;
                String[] needPermissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
            }

            @Override
            public void dismiss() {

            }
        });
        bottomMenuDialog.show();
    }

}

package cn.rongcloud.rce.kit.ui.rtc.widget;

import android.content.Context;

/**
 * The meeting prompt (title, message, confirm and cancel buttons) as the older meeting screens
 * open it; it is the call kit's meeting prompt.
 */
public class MeetingPromptDialog extends io.rong.callkit.zj.widget.MeetingPromptDialog {

    public static MeetingPromptDialog newInstance(Context context, String title, String message,
                                                  String positiveButton, String negativeButton) {
        return new MeetingPromptDialog(context, title, message, positiveButton, negativeButton);
    }

    public MeetingPromptDialog(Context context, String title, String message, String positiveButton,
                               String negativeButton) {
        super(context, title, message, positiveButton, negativeButton);
    }
}

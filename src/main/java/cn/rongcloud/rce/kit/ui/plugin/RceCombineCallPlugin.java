/*
 * Starts a one-to-one video or audio call from the conversation extension panel. A click shows a
 * menu with a video entry and an audio entry. The icon resource id of the chosen entry is stored
 * and later compared to decide which kind of call to place. Microphone and camera permission are
 * both checked first. If the check passes the call starts at once; otherwise the permissions are
 * requested, and the permission callback either retries the start or shows a denial dialog.
 */
package cn.rongcloud.rce.kit.ui.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.web.image.down.PermissionCheckUtil;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;

import io.rong.callkit.CallContext;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imkit.conversation.extension.component.plugin.IPluginRequestPermissionResultCallback;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * Rce Call plugin tab.
 */
public class RceCombineCallPlugin implements IPluginModule, IPluginRequestPermissionResultCallback {

    /**
     * Holds the icon resource id of the chosen menu entry, not a list index; startVideoActivity
     * compares it with the two call icons.
     */
    private int position = 0;

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.qf_ic_ext_plugin_rtc);
    }

    @Override
    public String obtainTitle(final Context context) {
        return context.getString(R.string.rc_voip_video);
    }

    @Override
    public void onClick(final Fragment currentFragment, final RongExtension extension, int index) {
        if (!currentFragment.isAdded()) {
            return;
        }

        // The activity is used as the context for the dialog.
        final Context context = currentFragment.getActivity();
        List<BottomMenuDialogNew.ButtonInfo> buttonInfoList = new ArrayList<>();
        BottomMenuDialogNew.ButtonInfo info = new BottomMenuDialogNew.ButtonInfo(R.drawable.rc_voip_video_call_end, context.getString(R.string.rc_voip_video));
        buttonInfoList.add(info);
        BottomMenuDialogNew.ButtonInfo info2 = new BottomMenuDialogNew.ButtonInfo(R.drawable.rc_voip_audio_call_end, context.getString(R.string.rc_voip_audio));
        buttonInfoList.add(info2);

        BottomMenuDialogNew dialog = new BottomMenuDialogNew(context, buttonInfoList, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo buttonInfo, int position) {
                // Quick repeat taps on the same menu entry are ignored.
                if (KeyBoardUtil.isFastDoubleClick("" + position)) {
                    return;
                }
                RceCombineCallPlugin.this.position = buttonInfo.iconResId;
                // Both permissions are checked for audio calls too, so an audio call also requires
                // camera access.
                String[] permissions = new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA"};
                if (PermissionCheckUtil.checkPermissions(currentFragment.getActivity(), permissions)) {
                    startVideoActivity(currentFragment, extension);
                } else {
                    // Request code 255 routes the result to onRequestPermissionResult, while a
                    // tips dialog explains the request.
                    extension.requestPermissionForPluginResult(permissions, 255, RceCombineCallPlugin.this);
                    PermissionDialogUtil.showCallTips(currentFragment.getActivity());
                }
            }

            @Override
            public void dismiss() {

            }
        });
        dialog.show();
        // The panel is collapsed as soon as the menu is shown.
        extension.collapseExtension();
    }

    private void startVideoActivity(Fragment currentFragment, RongExtension extension) {
        Context context = currentFragment.getContext();
        Conversation.ConversationType conversationType = extension.getConversationType();
        String targetId = extension.getTargetId();
        // Group conversations and every other non-private type skip the call and only collapse the
        // panel.
        if (!conversationType.equals(Conversation.ConversationType.GROUP)
                && conversationType.equals(Conversation.ConversationType.PRIVATE)) {
            //视频
            if (position == R.drawable.rc_voip_video_call_end) {
                // The video entry's icon starts a single video call to the target user, and the
                // audio entry's icon starts a single audio call instead.
                CallContext.startSingleVideoCall(context, targetId);
            } else if (position == R.drawable.rc_voip_audio_call_end) {
                CallContext.startSingleAudioCall(context, targetId);
            }
        }
        extension.collapseExtension();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean onRequestPermissionResult(Fragment fragment, RongExtension extension, int requestCode, String[] permissions, int[] grantResults) {
        // Returns true in every case, which marks the permission result as handled by this plugin.
        if (!fragment.isAdded()) {
            return true;
        }
        // Re-checks the requested permissions instead of reading grantResults. If the check fails,
        // the call dialog is shown with no callback.
        if (PermissionCheckUtil.checkPermissions(fragment.getContext(), permissions)) {
            startVideoActivity(fragment, extension);
        } else {
            PermissionDialogUtil.showCallDialog(fragment.getActivity(), null);
        }
        return true;
    }
}

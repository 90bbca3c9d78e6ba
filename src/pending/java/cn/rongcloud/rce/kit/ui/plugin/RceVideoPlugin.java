/*
 * Adds a call entry that first offers a bottom sheet with a video or a voice choice. The chosen
 * button's icon resource id is saved in position; the microphone and camera permissions are then
 * checked, or requested with code 0xFF. startVideoActivity runs either at once or from
 * onRequestPermissionResult, reads position to start a video or audio call, and logs the choice
 * through RadarUtils. position must therefore be set before a permission result is handled.
 */
package cn.rongcloud.rce.kit.ui.plugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import cn.rongcloud.radar.RadarCons;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.call.CallContext;
import cn.rongcloud.rce.kit.ui.widget.dialog.BottomMenuDialogNew;

import io.rong.imkit.RongExtension;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.IPluginRequestPermissionResultCallback;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imlib.model.Conversation.ConversationType;

import java.util.ArrayList;
import java.util.List;

public class RceVideoPlugin implements IPluginModule,IPluginRequestPermissionResultCallback{
    /**
     * Holds the icon resource id of the last chosen button; the starting value 0 matches neither
     * branch in startVideoActivity, so no call starts.
     */
    private int position = 0;


    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.rce_ic_ext_plugin_meeting_video);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rc_voip_video);
    }

    @Override
    public void onClick(final Fragment currentFragment, final RongExtension extension) {
        // The hosting activity supplies both the dialog and the strings it shows.
        final Context context = currentFragment.getActivity();
        //获取视频、音频按钮
        List<BottomMenuDialogNew.ButtonInfo> mButtonInfo = new ArrayList<>();
        // Video is listed first and audio second; each button is later identified by its icon id,
        // not by its location.
        mButtonInfo.add(new BottomMenuDialogNew.ButtonInfo(R.drawable.rc_voip_video_call_end, context.getString(R.string.rc_voip_video)));
        mButtonInfo.add(new BottomMenuDialogNew.ButtonInfo(R.drawable.rc_voip_audio_call_end, context.getString(R.string.rc_voip_audio)));

        BottomMenuDialogNew bottomMenuDialog = new BottomMenuDialogNew(context, mButtonInfo, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo mButton, int location) {
                // Example: tapping the audio button stores R.drawable.rc_voip_audio_call_end, so
                // startVideoActivity calls startSingleAudioCall.
                position = mButton.iconResId;
                String[] requestPermissions = new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA};
                boolean hasPermission = PermissionCheckUtil.checkPermissions(currentFragment.getActivity(), requestPermissions);
                if (hasPermission) {
                    startVideoActivity(currentFragment,extension);
                } else {
                    // The result comes back to onRequestPermissionResult, which does not compare
                    // the request code.
                    extension.requestPermissionForPluginResult(requestPermissions, 0xFF, RceVideoPlugin.this);
                }
            }

            @Override
            public void dismiss() {
            }
        });

        bottomMenuDialog.show();
        // The panel collapses as soon as the dialog is shown, without waiting for a choice.
        extension.collapseExtension();
    }

    private void startVideoActivity(Fragment currentFragment, RongExtension extension) {
        Context context = currentFragment.getContext();
        ConversationType conversationType = extension.getConversationType();
        String targetId = extension.getTargetId();
        // Only private conversations start a call; a group conversation does nothing.
        if (conversationType.equals(ConversationType.GROUP)){
            //TODO 群聊
        }else if (conversationType.equals(ConversationType.PRIVATE)){
            if (position == R.drawable.rc_voip_video_call_end){//视频
                CallContext.startSingleVideoCall(context,targetId);
                // Records the start-call event together with the media type value of the call that
                // was started.
                RadarUtils.getInstance().onMediaTypeEvent("click_start_call", RadarCons.CallType.VIDEO.getValue());
            }else if (position == R.drawable.rc_voip_audio_call_end){//语音
                CallContext.startSingleAudioCall(context,targetId);
                RadarUtils.getInstance().onMediaTypeEvent("click_start_call", RadarCons.CallType.AUDIO.getValue());
            }
        }
    }

    @Override
    public boolean onRequestPermissionResult(Fragment fragment, RongExtension extension, int requestCode, String[] permissions, int[] grantResults) {
        // Re-checks the passed permissions instead of reading grantResults; it returns true to
        // mark the result as handled.
        Context context = fragment.getContext();
        boolean granted = PermissionCheckUtil.checkPermissions(context, permissions);
        if (granted) {
            startVideoActivity(fragment,extension);
        } else {
            extension.showRequestPermissionFailedAlter(PermissionCheckUtil.getNotGrantedPermissionMsg(context, permissions, grantResults));
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}

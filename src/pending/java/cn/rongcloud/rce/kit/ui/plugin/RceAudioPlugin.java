/*
 * Adds an audio-call entry to the chat input plugin panel. onClick checks the microphone and
 * camera permissions: when both are held it starts the call at once, otherwise it asks the
 * extension to request them and receives the answer in onRequestPermissionResult, which either
 * starts the call or shows the denial message. Only private conversations lead to a call.
 */
package cn.rongcloud.rce.kit.ui.plugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.Fragment;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.call.CallContext;

import io.rong.imkit.RongExtension;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.IPluginRequestPermissionResultCallback;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imlib.model.Conversation.ConversationType;

public class RceAudioPlugin implements IPluginModule, IPluginRequestPermissionResultCallback{
    /**
     * Request code handed to the extension together with this object as the callback.
     */
    private static final int REQEUST_CODE_RECORD_AUDIO_PERMISSION = 101;


    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.rce_ic_voip_audio);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rc_voip_audio);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        // The call starts only when both permissions are granted.
        String[] requestPermissions = new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA};
        boolean hasPermission = PermissionCheckUtil.checkPermissions(currentFragment.getActivity(), requestPermissions);
        if (hasPermission) {
           startAudioActivity(currentFragment,extension);
        } else {
            extension.requestPermissionForPluginResult(requestPermissions, REQEUST_CODE_RECORD_AUDIO_PERMISSION, this);
        }
        // The panel is hidden in both branches, before any permission answer arrives.
        extension.setMenuVisibility(View.GONE);
    }

    private void startAudioActivity(Fragment currentFragment, RongExtension extension) {
        Context context = currentFragment.getContext();
        ConversationType conversationType = extension.getConversationType();
        String targetId = extension.getTargetId();
        // A group conversation does nothing, and conversation types other than group and private
        // fall through without action.
        if (conversationType.equals(ConversationType.GROUP)){
            //TODO 群聊
        }else if (conversationType.equals(ConversationType.PRIVATE)){
            CallContext.startSingleAudioCall(context,targetId);
        }
    }

    @Override
    public boolean onRequestPermissionResult(Fragment fragment, RongExtension extension, int requestCode, String[] permissions, int[] grantResults) {
            // Checks the granted state against the permissions passed in rather than reading
            // grantResults; it returns true to mark the result as handled.
            Context context = fragment.getContext();
            boolean granted = PermissionCheckUtil.checkPermissions(context, permissions);
            if (granted) {
                startAudioActivity(fragment,extension);
            } else {
                extension.showRequestPermissionFailedAlter(PermissionCheckUtil.getNotGrantedPermissionMsg(context, permissions, grantResults));
            }
            return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}

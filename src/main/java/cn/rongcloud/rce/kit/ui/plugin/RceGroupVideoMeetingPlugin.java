/*
 * Adds a group video meeting entry to the conversation extension panel. Tapping it opens the group
 * contact picker for the conversation's target when microphone and camera permissions are already
 * held; otherwise it asks for them. The permission request names this object as its callback, so
 * onRequestPermissionResult resumes the same path after the user answers. Only the direct path
 * records an analytics event.
 */
package cn.rongcloud.rce.kit.ui.plugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.rtc.OnlineMeetingSelectMultiContactInGroupActivity;
import cn.rongcloud.web.image.down.PermissionCheckUtil;

import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imkit.conversation.extension.component.plugin.IPluginRequestPermissionResultCallback;

/**
 * 群组视频会议+
 */
public class RceGroupVideoMeetingPlugin implements IPluginModule, IPluginRequestPermissionResultCallback {

    private int position = 0;

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.qf_ic_ext_plugin_rtc);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rce_group_video_meeting);
    }

    @Override
    public void onClick(Fragment currentFragment, final RongExtension extension, int index) {
        // Taps on the same index that come too quickly one after another are dropped, so the
        // picker is not opened twice.
        if (KeyBoardUtil.isFastDoubleClick("" + index)) {
            return;
        }

        // A detached fragment has no activity to start from, so nothing happens and the panel
        // stays open.
        if (!currentFragment.isAdded()) return;
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        if (PermissionCheckUtil.checkPermissions(currentFragment.getActivity(), permissions)) {
            OnlineMeetingSelectMultiContactInGroupActivity.startActivity(currentFragment.getActivity(), extension.getTargetId());
            // The analytics user id joins the cached domain account and account name with an
            // underscore.
            String uid = CacheManager.getInstance().getCacheGetWayDomainAccount() + "_" + CacheManager.getInstance().getCacheGetWayAccountName();
            RadarUtils.getInstance().onEventVersion2("extension_plugin", uid, "group_video_meeting");
        } else {
            // Passing this as the callback routes the user's answer to onRequestPermissionResult
            // below.
            extension.requestPermissionForPluginResult(permissions,255,this);
            PermissionDialogUtil.showOnlineMeetingTips(currentFragment.getActivity());
        }
        // Reached on both branches, so the panel closes whether the picker opened or a permission
        // prompt is pending.
        extension.collapseExtension();
    }

    @Override
    public boolean onRequestPermissionResult(Fragment fragment, RongExtension extension, int i, String[] strings, int[] ints) {
        if (!fragment.isAdded()) {
            return false;
        }
        Context context = fragment.getContext();
        // Permissions are checked again from the system rather than read from the grant results
        // array, which is only handed to the failure alert.
        if (PermissionCheckUtil.checkPermissions(context, strings)) {
            OnlineMeetingSelectMultiContactInGroupActivity.startActivity(fragment.getActivity(), extension.getTargetId());
        } else {
            PermissionCheckUtil.showRequestPermissionFailedAlter(context, strings, ints);
            PermissionDialogUtil.showOnlineMeetingTips(fragment.getActivity());
        }
        // Returns true whenever the fragment is attached, whichever branch ran.
        return true;
    }

    @Override
    public void onActivityResult(int i, int i1, Intent intent) {

    }
}

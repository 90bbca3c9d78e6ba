/*
 * Swaps the sight plugin's icon and title for app resources and refuses to start a capture while a
 * call or conference is running, showing the camera-forbidden toast instead; otherwise the base
 * plugin's click handling runs unchanged.
 */
package cn.rongcloud.rce.kit.ui.plugin;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;

import io.rong.callkit.zj.call.CallManager;
import io.rong.callkit.zj.meeting.MeetingManager;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.sight.SightPlugin;

public class RceSightPlugin extends SightPlugin {


    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.qf_ic_ext_plugin_sight);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rce_sight);
    }


    @Override
    public void onClick(Fragment currentFragment, RongExtension extension, int index) {
        if (!currentFragment.isAdded()) {
            return;
        }
        // Either an active call or an active conference blocks capture; only when both are idle
        // does the click reach SightPlugin.
        if(CallManager.getInstance().isInCall() || MeetingManager.getInstance().isInConference()){
            ToastUtil.showToast(R.string.rce_forbidden_camera_for_capture);
            return;
        }
        super.onClick(currentFragment, extension, index);
    }
}
